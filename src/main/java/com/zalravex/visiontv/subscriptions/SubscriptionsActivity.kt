/*
 * Lists the backend's active subscription plans and turns a tap on a paid plan into a WhatsApp
 * message to the contact number from the backend settings. `load` runs on a worker thread, reads
 * the profile and plans through `ApiService`, then hands the result to `show` on the UI thread.
 * `PlanAdapter` and `PlanHolder` render each plan and call back into `subscribe`. `subscribe`
 * checks the plan and login state first, then submits the payment request, and only after that
 * reads the phone number and opens the link.
 */
package com.zalravex.visiontv.subscriptions

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalravex.visiontv.R
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.LoginActivity
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.common.BottomNavHelper
import com.zalravex.visiontv.common.HeartbeatTracker
import com.zalravex.visiontv.model.SubscriptionPlan
import kotlin.concurrent.thread

/** Fetches plans from the backend and sends subscription requests to WhatsApp. */
class SubscriptionsActivity : AppCompatActivity() {
    /**
     * Lazy, so the store is built on first use after the activity exists; `api` shares this same
     * session for its token.
     */
    private val session by lazy { SessionStore(this) }
    private val api by lazy { ApiService(session) }
    private lateinit var status: TextView
    private lateinit var retry: Button
    private lateinit var list: RecyclerView
    /**
     * Holds the plan name read by the latest `load`; it falls back to "Free" when the user is a
     * guest or the profile call fails.
     */
    private var currentPlanName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscriptions)
        status = findViewById(R.id.plans_status)
        retry = findViewById(R.id.retry_plans)
        list = findViewById(R.id.plans_list)
        // Landscape uses a two-column grid and portrait a single column; this is chosen once, when
        // the activity is created.
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        list.layoutManager = if (isLandscape) GridLayoutManager(this, 2) else LinearLayoutManager(this)
        retry.setOnClickListener { load() }
        findViewById<android.view.View>(R.id.subscriptions_back).setOnClickListener { finish() }
        BottomNavHelper.setup(this, BottomNavHelper.TAB_SUBSCRIPTIONS)
        load()
    }

    /**
     * Heartbeat tracking starts here and stops in `onPause`, so it runs only while the screen is
     * visible; the reload also refreshes plans after returning from login.
     */
    override fun onResume() { super.onResume(); HeartbeatTracker.start(this, "باقات الاشتراك"); load() }
    override fun onPause() { super.onPause(); HeartbeatTracker.stop() }

    /**
     * Resets the screen to its loading state before the network work, so a retry hides any old
     * list and the retry button.
     */
    private fun load() {
        status.visibility = android.view.View.VISIBLE; status.text = "جارٍ تحميل الباقات…"; retry.visibility = android.view.View.GONE; list.visibility = android.view.View.GONE
        thread {
            // The user counts as a guest either when flagged as one or when no usable token
            // exists; the profile request is then skipped entirely.
            val isGuest = session.isGuest() || session.token().isNullOrBlank()
            val userProfile = if (isGuest) null else runCatching { api.profile() }.getOrNull()
            currentPlanName = userProfile?.plan_name ?: "Free"
            val plans = runCatching { api.plans() }
            if (plans.isSuccess) {
                // Inactive plans are dropped here, so an all-inactive response reaches `show` as
                // an empty list.
                val activePlans = plans.getOrThrow().filter { it.is_active }
                runOnUiThread { show(activePlans, currentPlanName, isGuest) }
            }
            // Runs only when fetching the plans threw; the status text stays visible with the
            // retry button shown.
            if (plans.exceptionOrNull() != null) {
                runOnUiThread { status.text = "تعذر تحميل الباقات"; retry.visibility = android.view.View.VISIBLE }
            }
        }
    }
    private fun show(plans: List<SubscriptionPlan>, userPlanName: String, isGuest: Boolean) {
        // An empty list keeps the status view and offers retry instead of showing a blank list.
        if (plans.isEmpty()) { status.text = "لا توجد باقات متاحة حاليًا"; retry.visibility = android.view.View.VISIBLE; return }
        status.visibility = android.view.View.GONE; list.visibility = android.view.View.VISIBLE
        // A new adapter is built on every load, carrying the user's plan name and guest flag into
        // each row.
        list.adapter = PlanAdapter(plans, userPlanName, isGuest, ::subscribe)
    }
    fun subscribe(plan: SubscriptionPlan) {
        // Same free-plan test as `PlanHolder.bind`, for example a price of 0.0 or the name "FREE",
        // compared case-insensitively.
        val isFree = plan.price <= 0.0 || plan.name?.equals("Free", true) == true || plan.name?.contains("مجان") == true
        if (isFree) {
            Toast.makeText(this, "أنت تستخدم الباقة المجانية بالفعل", Toast.LENGTH_SHORT).show()
            return
        }

        // Guests or users without a token are sent to login before any request is made.
        if (session.token().isNullOrBlank() || session.isGuest()) {
            Toast.makeText(this, "يرجى تسجيل الدخول أولاً للاشتراك في الباقة", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }

        thread {
            // Only a result of exactly `true` continues; `false`, `null` or a thrown exception all
            // end at the failure toast.
            val response = runCatching { api.submitPayment(plan.id) }.getOrNull()
            if (response != true) {
                runOnUiThread {
                    Toast.makeText(this, "تعذر إرسال طلب الاشتراك. سجل الدخول أولاً ثم أعد المحاولة.", Toast.LENGTH_LONG).show()
                }
                return@thread
            }

            // If the settings call fails, the phone becomes empty and the link is built without a
            // number.
            val contactPhone = runCatching { api.settings()?.contact_phone }.getOrNull()
            val cleanPhone = contactPhone.orEmpty().filter { it.isDigit() }
            // A local 10-digit number starting with 0 is turned into international form
            val finalPhone = if (cleanPhone.startsWith("0") && cleanPhone.length == 10) "213${cleanPhone.drop(1)}" else cleanPhone

            // Encoded so the newline, `#` and Arabic text survive as a single query value in the
            // URL.
            val text = java.net.URLEncoder.encode("طلب اشتراك: ${plan.name} (#${plan.id})\nالسعر: ${plan.price} د.ج", "UTF-8")
            runOnUiThread {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$finalPhone?text=$text")))
            }
        }
    }

    /**
     * Only passes the shared flags and the callback to each holder; rows have a single view type.
     */
    private class PlanAdapter(private val plans: List<SubscriptionPlan>, private val userPlanName: String, private val isGuest: Boolean, private val onSub: (SubscriptionPlan) -> Unit) : RecyclerView.Adapter<PlanHolder>() {        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanHolder = PlanHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_plan, parent, false))
        override fun getItemCount() = plans.size
        override fun onBindViewHolder(holder: PlanHolder, position: Int) = holder.bind(plans[position], userPlanName, isGuest, onSub)
    }
    private class PlanHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {        fun bind(plan: SubscriptionPlan, userPlanName: String, isGuest: Boolean, onSub: (SubscriptionPlan) -> Unit) {
            val isFree = plan.price <= 0.0 || plan.name?.equals("Free", true) == true || plan.name?.contains("مجان") == true
            // Substring match, ignoring case, so names like "Free Plan" also count as free.
            val userIsFree = userPlanName.contains("free", true) || userPlanName.contains("مجان", true)

            itemView.findViewById<TextView>(R.id.plan_name).text = plan.name ?: "باقة"
            itemView.findViewById<TextView>(R.id.plan_price).text = "${formatPrice(plan.price)} د.ج"
            // A duration is shown only for non-free plans with 1 to 3649 days; for example, 30
            // shows 30 days, while 0 or 3650 shows the unlimited text.
            itemView.findViewById<TextView>(R.id.plan_duration).text = if (plan.duration_days > 0 && plan.duration_days < 3650 && !isFree) "✓  صلاحية ${plan.duration_days} يوم" else "✓  صلاحية غير محدودة (دائمة)"
            // Blank or null values fall back to default text.
            itemView.findViewById<TextView>(R.id.plan_ads).text = "✓  " + (plan.ads_level?.takeIf { it.isNotBlank() } ?: "مشاهدة بدون تقطيع")
            itemView.findViewById<TextView>(R.id.plan_features).text = "✓  " + (plan.features?.takeIf { it.isNotBlank() } ?: "الوصول إلى القنوات والخدمات المتاحة")

            val button = itemView.findViewById<TextView>(R.id.subscribe)
            // The disabled look appears only when both the plan and the user are free, or the user
            // is a guest; a free plan shown to a paid user keeps the active button, and
            // `subscribe` then answers with a toast.
            if (isFree && (isGuest || userIsFree)) {
                button.text = if (isGuest) "باقتك الحالية (افتراضية)" else "باقتك الحالية"
                button.setBackgroundResource(R.drawable.bg_subscribe_disabled)
                button.setTextColor(0xFF9CA3AF.toInt())
                button.setOnClickListener {
                    Toast.makeText(itemView.context, "الباقة المجانية مفعلة تلقائياً ولا تتطلب اشتراكاً إضافياً", Toast.LENGTH_SHORT).show()
                }
            } else {
                button.text = "اشترك الآن عبر واتساب"
                button.setBackgroundResource(R.drawable.bg_subscribe)
                button.setTextColor(Color.WHITE)
                button.setOnClickListener { onSub(plan) }
            }
        }

        private fun formatPrice(price: Double): String {
            // Whole prices drop the decimal, so 500.0 shows as "500" while 499.5 stays "499.5".
            return if (price % 1.0 == 0.0) price.toInt().toString() else price.toString()
        }
    }

}
