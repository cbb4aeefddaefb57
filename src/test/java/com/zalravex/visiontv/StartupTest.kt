/*
 * Robolectric tests for the launch flow: the splash screen, the security lock and the update
 * screen. Each test builds the activity under test, drives it by clicking its views, and checks
 * the intents it starts, its toasts and whether it is finishing. Settings and the VPN state are
 * changed between launches inside one test, so each later launch in the routing test depends on
 * the values the earlier steps left in place. The update tests first give the package manager
 * signing info for the downloaded archive and for the installed app, then poll the action button's
 * text while the download runs.
 */
package com.zalravex.visiontv

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zalravex.visiontv.auth.SessionStore
import java.io.File
import java.util.jar.JarFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartupTest : AppTest() {
    /**
     * setup() takes the activity through create, start, resume and visible before returning it;
     * the default intent carries no action or extras.
     */
    private fun splash(intent: Intent = Intent(app, SplashActivity::class.java)) =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    @Test
    fun splashShowsVersionThenOpensHomeAsGuestWithTheLaunchExtras() {
        // The test expects this action and extra to reach MainActivity unchanged after the splash
        // finishes.
        val launch = Intent(app, SplashActivity::class.java).setAction("OPEN_PLAYER_ACTIVITY").putExtra("action_value", "2")
        val splash = splash(launch)
        assertEquals("v3.0", splash.findViewById<TextView>(R.id.splash_version).text.toString())

        val home = started(splash)
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals("OPEN_PLAYER_ACTIVITY", home.action)
        assertEquals("2", home.getStringExtra("action_value"))
        // A launch with no prior login leaves the session marked as guest.
        assertTrue(SessionStore(app).isGuest())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashRoutesByTheSettingsInTheirOrder() {
        // Maintenance and VPN are both on and the maintenance screen wins, so maintenance is
        // checked before the VPN.
        setting("app_maintenance", true)
        vpn(true)
        val maintenance = open(started(splash()))
        assertTrue(maintenance is MaintenanceActivity)
        assertTrue(maintenance.window.decorView.findViewsWithText("صيانة").isNotEmpty())

        // With maintenance off but the VPN still on, the lock screen is chosen next.
        setting("app_maintenance", false)
        assertEquals(SecurityLockActivity::class.java.name, started(splash()).component!!.className)

        // With no VPN and the update switch on, the update screen opens; is_mandatory is read with
        // a default of true, so the false result proves the extra is present and false.
        vpn(false)
        setting("update_on_off", true)
        val update = started(splash())
        assertEquals(UpdateRequiredActivity::class.java.name, update.component!!.className)
        assertEquals(backend.root + "uploads/visiontv_update.apk", update.getStringExtra("url"))
        assertEquals("إصلاحات وتحسينات في المشغل", update.getStringExtra("description"))
        assertFalse(update.getBooleanExtra("is_mandatory", true))

        // After setting new_app_version_code to 30, the update screen is no longer chosen although
        // update_on_off is still on, so the version code also takes part in the update decision.
        setting("new_app_version_code", 30)
        setting("screenshot_block", true)
        val secured = splash()
        assertEquals(MainActivity::class.java.name, started(secured).component!!.className)
        // FLAG_SECURE is tested with a bitwise and, since the window carries other flags as well.
        assertTrue(secured.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun splashSkipsTheBackendChecksWhenSettingsFail() {
        setting("app_maintenance", true)
        // With the backend stopped the settings cannot load, and the splash goes straight to
        // MainActivity even though maintenance was set to on.
        backend.stop()
        assertEquals(MainActivity::class.java.name, started(splash()).component!!.className)
    }

    /**
     * The call inside resolves to View's three-argument member overload, not to this one-argument
     * extension, so it fills the list with every view whose text contains the given text.
     */
    private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun securityLockRetriesUntilTheVpnIsOffAndCloses() {
        vpn(true)
        val lock = launch<SecurityLockActivity>()
        lock.findViewById<View>(R.id.retry_security).performClick()
        // A retry while the VPN is still on gives a toast and keeps the lock screen open.
        assertTrue(toast()!!.startsWith("ما زال"))
        assertFalse(lock.isFinishing)

        vpn(false)
        lock.findViewById<View>(R.id.retry_security).performClick()
        val restart = shadowOf(lock).nextStartedActivity
        // Once the VPN is off, a retry restarts the splash with exactly CLEAR_TOP and NEW_TASK,
        // and the lock finishes.
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)
        assertTrue(lock.isFinishing)

        // A second lock instance checks the close button apart from the retry path.
        val other = launch<SecurityLockActivity>()
        other.findViewById<View>(R.id.close_app).performClick()
        assertTrue(other.isFinishing)
    }

    /**
     * Launches the update screen with the same three extras the splash passes; the empty defaults
     * let tests reach the screen's fallback texts.
     */
    private fun update(url: String, mandatory: Boolean = false, description: String = "") = launch<UpdateRequiredActivity>(
        Intent(app, UpdateRequiredActivity::class.java).putExtra("url", url)
            .putExtra("is_mandatory", mandatory).putExtra("description", description)
    )

    @Test
    fun updateScreenOffersLaterOnlyWhenNotMandatoryAndChecksTheLink() {
        // An empty url and description: the screen shows its default description, the action
        // button gives a toast rather than a download, and the later button opens MainActivity.
        val optional = update("")
        assertTrue(optional.findViewById<TextView>(R.id.update_description).text.startsWith("يتوفر إصدار جديد"))
        optional.findViewById<Button>(R.id.update_action).performClick()
        assertEquals("رابط التحديث غير متوفر حالياً", toast())
        optional.findViewById<Button>(R.id.update_later).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(optional).nextStartedActivity.component!!.className)

        // An ftp link is refused with its own toast, distinct from the empty-link one, and a
        // mandatory update hides the later button.
        val mandatory = update("ftp://www.visiontv.example/update.apk", mandatory = true, description = "جديد")
        assertEquals("جديد", mandatory.findViewById<TextView>(R.id.update_description).text.toString())
        assertEquals(View.GONE, mandatory.findViewById<Button>(R.id.update_later).visibility)
        mandatory.findViewById<Button>(R.id.update_action).performClick()
        assertEquals("رابط التحديث غير صحيح", toast())
    }

    /**
     * Robolectric's package parser cannot collect an archive's certificates, so the test does the
     * device's part: it reads the signer of the file the stand-in serves and gives it to the
     * downloaded archive, and gives the installed app the signer a device would have.
     */
    private fun signers(installedLikeServed: Boolean) {
        val served = JarFile("stubs/backend/files/visiontv_update.apk").use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            // JarFile fills an entry's code signers only after the entry's stream has been read to
            // its end, so this read has to come before codeSigners is used.
            jar.getInputStream(entry).use { it.readBytes() }
            // single() requires exactly one signer; the first certificate in its path is the
            // signer's own, and its encoded bytes become the Signature.
            Signature(entry.codeSigners!!.single().signerCertPath.certificates.first().encoded)
        }
        fun signedBy(signer: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        val archive = PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy(served) }
        // The archive info is keyed by the path in the cache dir that the downloaded file is
        // checked at, so the two paths must match.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "visiontv_update.apk").path, archive)
        // Otherwise the installed app gets a signature that differs from the served file's signer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            signedBy(if (installedLikeServed) served else Signature("0102"))
    }

    @Test
    fun updateRefusesAFileNotSignedLikeTheAppAndFallsBackToTheBrowser() {
        signers(installedLikeServed = false)
        val url = backend.root + "uploads/visiontv_update.apk"
        val screen = update(url)
        val action = screen.findViewById<Button>(R.id.update_action)
        action.performClick()
        // The download runs off the main thread, so the test polls until the button switches to
        // the browser fallback.
        waitUntil("the browser fallback") { action.text == "تحميل عبر المتصفح" }
        // Progress at 100 shows the file was downloaded in full before the signature check refused
        // it and deleted it.
        assertEquals(100, screen.findViewById<ProgressBar>(R.id.update_progress_bar).progress)
        assertTrue(toast()!!.contains("لا يطابق توقيع التطبيق"))
        assertFalse(File(app.cacheDir, "visiontv_update.apk").exists())

        // A second click opens the same url in a browser.
        action.performClick()
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(url, browser.dataString)
    }

    @Test
    fun updateInstallsAFileSignedLikeTheInstalledApp() {
        signers(installedLikeServed = true)
        val screen = update(backend.root + "uploads/visiontv_update.apk")
        val action = screen.findViewById<Button>(R.id.update_action)
        action.performClick()
        // With a matching signer the button moves to the install step, but since installs from
        // unknown sources are not yet allowed, the screen first opens that system setting.
        waitUntil("the install step") { action.text == "تثبيت التحديث" }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).nextStartedActivity.action)

        // Once installs are allowed, the same button starts the installer with a FileProvider
        // content uri under the updates path, the package-archive type and read permission
        // granted.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        action.performClick()
        val install = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.zalravex.visiontv.fileprovider/updates/visiontv_update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
