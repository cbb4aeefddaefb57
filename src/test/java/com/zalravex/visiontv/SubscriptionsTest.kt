/*
 * Robolectric tests for the subscriptions screen, seen by a guest, by the seeded member and by a
 * newly registered member on the free plan. Each test reads the plans list through cards(), which
 * joins the texts of each row's six views, then clicks a row's subscribe button and checks the
 * toast, the started activity and the payments the backend recorded. Login and registration go
 * through ApiService with a SessionStore, which the screen reads afterwards; replacing the saved
 * token mid-test makes the next payment request fail.
 */
package com.zalravex.visiontv

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.LoginActivity
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.subscriptions.SubscriptionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SubscriptionsTest : AppTest() {
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SubscriptionsActivity.plans() = findViewById<RecyclerView>(R.id.plans_list)

    /** Each plan as "name | price | duration | ads | features | button". */
    private fun SubscriptionsActivity.cards(): List<String> = plans().texts(R.id.plan_name).indices.map { position ->
        val card = plans().row(position)
        // The fields are joined in this fixed order, so a changed order or a missing view breaks
        // every expected card string.
        listOf(R.id.plan_name, R.id.plan_price, R.id.plan_duration, R.id.plan_ads, R.id.plan_features, R.id.subscribe)
            .joinToString(" | ") { card.text(it) }
    }

    @Test
    fun aGuestSeesTheActivePlansWithTheFreeOneCurrentAndMustLogInToSubscribe() {
        val screen = launch<SubscriptionsActivity>()
        // Exactly two plans are expected, in this order; for a guest the free card is marked as
        // the current default plan and the premium card offers WhatsApp.
        assertEquals(listOf(
            "Free | 0 د.ج | ✓  صلاحية غير محدودة (دائمة) | ✓  مع إعلانات | ✓  القنوات المجانية | باقتك الحالية (افتراضية)",
            "Premium | 1500 د.ج | ✓  صلاحية 30 يوم | ✓  بدون إعلانات | ✓  كل القنوات بجودة عالية | اشترك الآن عبر واتساب",
        ), screen.cards())
        val free = screen.plans().row(0).findViewById<TextView>(R.id.subscribe)
        // The free button is checked by the drawable resource its background was created from, and
        // it still takes clicks to show a toast.
        assertEquals(R.drawable.bg_subscribe_disabled, shadowOf(free.background).createdFromResId)
        free.performClick()
        assertEquals("الباقة المجانية مفعلة تلقائياً ولا تتطلب اشتراكاً إضافياً", toast())

        screen.plans().row(1).findViewById<View>(R.id.subscribe).performClick()
        assertEquals("يرجى تسجيل الدخول أولاً للاشتراك في الباقة", toast())
        // A guest is sent to login, and no request ending in pay reaches the backend.
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(backend.requests.none { it.endsWith("pay") })
    }

    @Test
    fun aMemberPaysThenOpensWhatsAppWithTheContactPhone() {
        // For the logged-in member the free row shows the subscribe text rather than the current
        // plan, yet pressing it only gives a toast.
        assertTrue(ApiService(SessionStore(app)).login("member@visiontv.example", "secret123"))
        val screen = launch<SubscriptionsActivity>()
        assertEquals("اشترك الآن عبر واتساب", screen.plans().row(0).text(R.id.subscribe))
        screen.plans().row(0).findViewById<View>(R.id.subscribe).performClick()
        assertEquals("أنت تستخدم الباقة المجانية بالفعل", toast())

        screen.plans().row(1).findViewById<View>(R.id.subscribe).performClick()
        val whatsApp = started(screen)
        // Exactly one payment is recorded, for plan 2, user 1 and the WhatsApp method, before the
        // chat opens.
        val payment = backend.payments.single()
        assertEquals(2, payment["plan_id"].asInt)
        assertEquals(1, payment["user_id"].asInt)
        assertEquals("WhatsApp", payment["method"].asString)
        assertEquals(Intent.ACTION_VIEW, whatsApp.action)
        val uri = Uri.parse(whatsApp.dataString)
        // The query is cleared to compare only the base link with the contact phone; the message
        // carries the plan name, its id and a price printed as 1500.0.
        assertEquals("https://wa.me/213612345678", uri.buildUpon().clearQuery().build().toString())
        assertEquals("طلب اشتراك: Premium (#2)\nالسعر: 1500.0 د.ج", uri.getQueryParameter("text"))
    }

    @Test
    fun aFreeMemberSeesTheFreePlanCurrentAndARefusedPaymentOpensNothing() {
        val api = ApiService(SessionStore(app))
        assertTrue(api.register("Free Viewer", "free@visiontv.example", "pass1"))
        assertTrue(api.login("free@visiontv.example", "pass1"))
        val screen = launch<SubscriptionsActivity>()
        // The member's current plan shows up after the list is loaded, so the test waits until the
        // list is shown and the free row reads as current.
        waitUntil("the member's current plan") { screen.plans().isShown && screen.plans().row(0).text(R.id.subscribe) == "باقتك الحالية" }

        // A replaced token makes the payment request fail; the screen then shows a toast, starts
        // nothing and the backend records no payment.
        SessionStore(app).saveToken("expired")
        screen.plans().row(1).findViewById<View>(R.id.subscribe).performClick()
        waitUntil("the refusal toast") { toast() == "تعذر إرسال طلب الاشتراك. سجل الدخول أولاً ثم أعد المحاولة." }
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(backend.payments.isEmpty())
    }

    @Test
    fun plansSayWhenThereAreNoneOrTheLoadFails() = checkEmptyAndFailure(
        { launch<SubscriptionsActivity>() }, "plans", R.id.plans_status, R.id.retry_plans, R.id.plans_list,
        "لا توجد باقات متاحة حاليًا", "تعذر تحميل الباقات",
    )
}
