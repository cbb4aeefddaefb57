/*
 * Drives the sign-in, registration, profile and session code under Robolectric against the
 * per-test backend that AppTest starts, typing and clicking through three small Activity
 * extensions. Each test launches a screen, acts on it, then checks the latest toast, the next
 * started activity, the backend's recorded requests and data, and what SessionStore holds. Results
 * that depend on a backend reply are checked through waitUntil or started, which keep running the
 * main looper until the condition holds or ten seconds pass. SessionStore objects are made freely,
 * because each one reads the state the others wrote.
 */
package com.zalravex.visiontv

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import android.view.View
import androidx.activity.ComponentActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.zalravex.visiontv.auth.LoginActivity
import com.zalravex.visiontv.auth.RegisterActivity
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountsTest : AppTest() {
    /**
     * setText replaces the whole field, so typing a field again in the same test overwrites it;
     * the password steps below rely on this.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * performClick runs the listener at once, but anything that waits on a backend reply still
     * needs waitUntil or started afterwards.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun loginChecksFieldsRefusesWrongPasswordAndOpensHomeWithTheToken() {
        val login = launch<LoginActivity>()
        login.type(R.id.email, "member@visiontv.example")
        // The password is still empty, so the screen answers at once with its missing-fields toast
        // and no wait is needed.
        login.click(R.id.login)
        assertEquals("يرجى إدخال البريد الإلكتروني وكلمة المرور", toast())
        // Requests are recorded as method and path, such as "GET api/ads"; endsWith("login") also
        // matches "google-login", which is fine because none may be sent here.
        assertTrue(backend.requests.none { it.endsWith("login") })

        login.type(R.id.password, "wrong")
        login.click(R.id.login)
        // The refusal comes back asynchronously, so the toast is polled; toast()!! cannot throw
        // here because the empty-fields toast stays the latest until the new one replaces it.
        waitUntil("the failure toast") { toast()!!.startsWith("تعذر تسجيل الدخول") }
        assertNull(SessionStore(app).token())

        login.type(R.id.password, "secret123")
        login.click(R.id.login)
        // started polls with a 50 ms tick until the login screen has started something, then
        // returns that Intent.
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)
        assertNotNull(SessionStore(app).token())
        // The login screen finishes itself, so pressing back from home does not return to it.
        assertTrue(login.isFinishing)
    }

    @Test
    fun loginOffersGuestEntryAndRegistration() {
        val login = launch<LoginActivity>()
        login.click(R.id.register)
        // nextStartedActivity removes the entry it returns, so the next call sees only what the
        // guest button starts.
        assertEquals(RegisterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        login.click(R.id.guest)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(SessionStore(app).isGuest())
    }

    @Test
    fun registerChecksFieldsAndTakenEmailThenTheNewUserCanLogIn() {
        val register = launch<RegisterActivity>()
        register.type(R.id.full_name, "New Viewer")
        register.type(R.id.email, "member@visiontv.example")
        // Both password fields are still empty, which triggers the required-fields toast before
        // any other check.
        register.click(R.id.register)
        assertEquals("يرجى ملء جميع الحقول المطلوبة", toast())

        register.type(R.id.password, "pass1")
        register.type(R.id.confirm_password, "pass2")
        register.click(R.id.register)
        // The match check runs only once every field is filled: "pass1" against "pass2" fails it.
        assertEquals("كلمتا المرور غير متطابقتين", toast())

        register.type(R.id.confirm_password, "pass1")
        register.click(R.id.register)
        // This email already belongs to the account the login test signs in with, so the backend
        // refuses to create it.
        waitUntil("the taken-email toast") { toast()!!.startsWith("تعذر إنشاء الحساب") }

        register.type(R.id.email, "viewer@visiontv.example")
        register.click(R.id.register)
        // Success finishes the register screen, and the success toast is shown by then.
        waitUntil("the account to be made") { register.isFinishing }
        assertEquals("تم إنشاء الحساب. يمكنك تسجيل الدخول الآن.", toast())

        val login = launch<LoginActivity>()
        login.type(R.id.email, "viewer@visiontv.example")
        login.type(R.id.password, "pass1")
        login.click(R.id.login)
        // Logging in with the new credentials proves the registration was stored in the backend
        // data.
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)

        val other = launch<RegisterActivity>()
        // This link finishes the register screen and goes back instead of only starting another
        // screen.
        other.click(R.id.login)
        assertTrue(other.isFinishing)
    }

    /** Presses the Google button and answers the sign-in screen it opens, as the sign-in service does. */
    private fun googleSignIn(screen: Activity, button: Int, resultCode: Int) {
        screen.click(button)
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Screens started without a result (request code -1) are passed over.
        waitUntil("the sign-in screen") {
            // Each poll removes one entry from the started queue, so a start dropped here is not
            // seen again.
            request = shadowOf(screen).nextStartedActivityForResult?.takeIf { it.requestCode != -1 }
            request != null
        }
        // Clearing what is left means a later started(screen) returns the home screen started
        // after the result, not an earlier start.
        shadowOf(screen).clearNextStartedActivities()
        // The account name goes into the result Intent and reaches the backend as google_id, as
        // the checks below show.
        val account = GoogleSignInAccount.fromAccount(Account("fan@visiontv.example", "com.google"))
        (screen as ComponentActivity).activityResultRegistry
            .dispatchResult(request!!.requestCode, resultCode, Intent().putExtra("googleSignInAccount", account))
    }

    @Test
    fun googleSignInOnBothScreensSendsTheAccountAndOpensHome() {
        val login = launch<LoginActivity>()
        // A cancelled result must send nothing; 500 ms of clock gives any wrongly sent request
        // time to show up.
        googleSignIn(login, R.id.google_login, Activity.RESULT_CANCELED)
        runFor(500)
        assertTrue(backend.requests.none { it.endsWith("google-login") })

        googleSignIn(login, R.id.google_login, Activity.RESULT_OK)
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)
        assertNotNull(SessionStore(app).token())
        // The newest entry in the users array is the account created by this sign-in.
        val user = backend.data["users"].asJsonArray.last().asJsonObject
        assertEquals("fan@visiontv.example", user["google_id"].asString)
        assertEquals("مستخدم Google", user["full_name"].asString)

        // With the backend stopped, the register screen's Google call fails, so it shows the
        // failure toast and stays open.
        backend.stop()
        val register = launch<RegisterActivity>()
        googleSignIn(register, R.id.google_register, Activity.RESULT_OK)
        waitUntil("the failure toast") { toast() == "تعذر التسجيل عبر Google. حاول مجدداً." }
        assertFalse(register.isFinishing)
    }

    @Test
    fun profileShowsTheGuestWithTheFreePlanAndOpensLogin() {
        // The guest flag must be set before launch, because the profile reads the session when it
        // is created.
        SessionStore(app).setGuest()
        val profile = launch<ProfileActivity>()
        assertEquals("زائر", profile.text(R.id.profile_name))
        // The plan arrives asynchronously, and once it is shown it has also been saved in the
        // session cache.
        waitUntil("the free plan") { profile.text(R.id.profile_plan) == "Free (مجانية)" }
        assertEquals("غير محدودة (دائمة)", profile.text(R.id.profile_expiry))
        assertEquals("Free (مجانية)", SessionStore(app).cachedPlanName())
        // For a guest, the action button opens the login screen.
        profile.click(R.id.profile_action)
        assertEquals(LoginActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
    }

    @Test
    fun profileShowsTheMemberAndLogsOut() {
        val session = SessionStore(app)
        val api = com.zalravex.visiontv.api.ApiService(session)
        // ApiService.login saves the token into the session it was given, so the profile launched
        // next loads as this member.
        assertTrue(api.login("member@visiontv.example", "secret123"))
        val profile = launch<ProfileActivity>()
        waitUntil("the member's name") { profile.text(R.id.profile_name) == "Demo Member" }
        assertEquals("member@visiontv.example", profile.text(R.id.profile_email))
        assertEquals("Premium", profile.text(R.id.profile_plan))
        assertEquals("2027-06-30", profile.text(R.id.profile_expiry))
        assertEquals("Premium", session.cachedPlanName())

        profile.click(R.id.profile_action)
        val login = shadowOf(profile).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // NEW_TASK with CLEAR_TASK removes the old back stack, so back from login cannot return to
        // the signed-out profile; the token is cleared as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertNull(session.token())
    }

    @Test
    fun profileKeepsTheCachedPlanWhenTheProfileFails() {
        val session = SessionStore(app)
        // The backend rejects this token, so the profile call fails while the plan saved here
        // stays available.
        session.saveToken("expired")
        session.savePlan("Premium", "2027-01-01")
        val profile = launch<ProfileActivity>()
        waitUntil("the error line") { profile.text(R.id.profile_email) == "تعذر جلب بيانات الحساب" }
        // A token is present but the profile did not load, so the name line shows its member
        // placeholder and the plan and expiry come from the cache.
        assertEquals("مشترك", profile.text(R.id.profile_name))
        assertEquals("Premium", profile.text(R.id.profile_plan))
        assertEquals("2027-01-01", profile.text(R.id.profile_expiry))
    }

    @Test
    fun sessionPersistsAcrossInstancesUntilCleared() {
        val first = SessionStore(app)
        first.saveToken("token-1")
        first.savePlan("Premium", "2027-06-30")
        val second = SessionStore(app)
        assertEquals("token-1", second.token())
        assertFalse(second.isGuest())
        // Session and device ids are kept in shared storage, so a second instance reads the same
        // values as the first.
        assertEquals(first.sessionId(), second.sessionId())
        assertEquals(first.deviceId(), second.deviceId())
        // The device id contains no hyphens.
        assertFalse(second.deviceId().contains("-"))
        assertEquals("Premium", second.cachedPlanName())

        // setGuest on one instance removes the token the other saved, which shows they share one
        // store.
        second.setGuest()
        assertNull(first.token())
        assertTrue(first.isGuest())
        // clear also removes the guest flag, leaving a new instance with neither a token nor guest
        // mode.
        first.clear()
        assertFalse(SessionStore(app).isGuest())
    }
}
