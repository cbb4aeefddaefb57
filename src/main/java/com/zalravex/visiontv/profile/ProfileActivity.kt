/*
 * Shows the account screen in one of two modes, chosen by whether the session is a guest or has a
 * blank token: guests get placeholder text and a login button, signed-in users get profile data
 * and a logout button. Cached plan name and expiry from SessionStore fill the screen at once. A
 * background thread then fetches the plans or the profile and writes the result to the cache and,
 * on the UI thread, to the views. load runs from both onCreate and onResume, so every return to
 * the screen refetches.
 */
package com.zalravex.visiontv.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalravex.visiontv.R
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.LoginActivity
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.common.BottomNavHelper
import com.zalravex.visiontv.common.HeartbeatTracker
import kotlin.concurrent.thread

class ProfileActivity : AppCompatActivity() {
    private val session by lazy { SessionStore(this) }
    private lateinit var name: TextView
    private lateinit var email: TextView
    private lateinit var plan: TextView
    private lateinit var expiry: TextView
    private lateinit var action: Button

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_profile)
        name = findViewById(R.id.profile_name)
        email = findViewById(R.id.profile_email)
        plan = findViewById(R.id.profile_plan)
        expiry = findViewById(R.id.profile_expiry)
        action = findViewById(R.id.profile_action)
        action.setOnClickListener {
            // Uses the same guest-or-blank-token test as load, so the button's label and behaviour
            // stay in step.
            if (session.isGuest() || session.token().isNullOrBlank()) startActivity(Intent(this, LoginActivity::class.java)) else logout()
        }
        findViewById<View>(R.id.profile_back)?.setOnClickListener { finish() }
        BottomNavHelper.setup(this, BottomNavHelper.TAB_PROFILE)
        load()
    }

    override fun onResume() {
        super.onResume()
        // Heartbeat tracking runs only while the screen is in front; onPause stops it.
        HeartbeatTracker.start(this, "الملف الشخصي")
        load()
    }

    override fun onPause() {
        super.onPause()
        HeartbeatTracker.stop()
    }

    private fun load() {
        if (session.isGuest() || session.token().isNullOrBlank()) {
            name.text = "زائر"
            email.text = "سجل الدخول للوصول إلى كافة المميزات"
            plan.text = session.cachedPlanName() ?: "مجانية (Free)"
            expiry.text = session.cachedExpiryDate() ?: "غير محدودة (دائمة)"
            action.text = "تسجيل الدخول"
            
            // Fetch the free plan from the server for guests
            thread {
                val plans = runCatching { ApiService(session).plans() }.getOrNull()
                // A plan counts as free if its price is zero or below, or its name contains "Free"
                // in any case; the first match in list order wins. A failed request yields null
                // and leaves the cached text.
                val freePlan = plans?.find { it.price <= 0.0 || it.name?.contains("Free", ignoreCase = true) == true }
                
                if (freePlan != null) {
                    val planName = freePlan.name?.let { "$it (مجانية)" } ?: "مجانية (Free)"
                    // Durations of 1 to 3649 days show as a day count, while zero, negative or
                    // 3650 and above show as unlimited. For example, 30 gives "30 يوم" and 3650
                    // gives the unlimited text.
                    val days = if (freePlan.duration_days > 0 && freePlan.duration_days < 3650) "${freePlan.duration_days} يوم" else "غير محدودة (دائمة)"
                    
                    session.savePlan(planName, days)
                    runOnUiThread {
                        // The state is checked again because the user may have logged in while the
                        // request ran; the cache has already been updated either way.
                        if (session.isGuest() || session.token().isNullOrBlank()) {
                            plan.text = planName
                            expiry.text = days
                        }
                    }
                }
            }
            return
        }
        name.text = "جارٍ التحميل…"
        email.text = ""
        plan.text = session.cachedPlanName() ?: "مجانية (Free)"
        expiry.text = session.cachedExpiryDate() ?: "غير محدودة (دائمة)"
        action.text = "تسجيل الخروج"
        thread {
            // A failed request or exception becomes null, which the UI branch shows as a fetch
            // error while keeping the cached plan.
            val p = runCatching { ApiService(session).profile() }.getOrNull()
            runOnUiThread {
                if (p == null) {
                    name.text = "مشترك"
                    email.text = "تعذر جلب بيانات الحساب"
                    plan.text = session.cachedPlanName() ?: "مجانية (Free)"
                    expiry.text = session.cachedExpiryDate() ?: "غير محدودة (دائمة)"
                } else {
                    val baseName = p.full_name?.takeIf { it.isNotBlank() } ?: "مشترك"
                    name.text = baseName
                    email.text = p.email ?: ""
                    val rawPlanName = p.plan_name?.takeIf { it.isNotBlank() } ?: "مجانية (Free)"
                    // Only the first ten characters are kept; a blank value or one starting with
                    // "0000" counts as no expiry and shows as unlimited.
                    val displayExpiry = p.expiry_date?.take(10)?.takeIf { it.isNotBlank() && !it.startsWith("0000") } ?: "غير محدودة (دائمة)"

                    // Cache the plan details in the session
                    session.savePlan(rawPlanName, displayExpiry)

                    plan.text = rawPlanName
                    expiry.text = displayExpiry
                }
            }
        }
    }

    /**
     * Clears the session first, then starts login with NEW_TASK and CLEAR_TASK, which empties the
     * back stack so Back cannot return to signed-in screens.
     */
    private fun logout() { session.clear(); startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
}
