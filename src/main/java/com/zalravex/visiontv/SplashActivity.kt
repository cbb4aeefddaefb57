/*
 * Shows the splash screen with the installed version name, initialises ads, and after a short
 * delay fetches remote settings on a background thread. Back on the UI thread, the settings pick
 * one destination in a fixed order: maintenance screen, security lock when a sniffer or VPN is
 * detected, update screen when the server's version code is higher, and otherwise the main screen
 * after a splash ad. A failed settings fetch gives null, which skips the maintenance and update
 * branches but still runs the sniffer check and the guest fallback.
 */
package com.zalravex.visiontv

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalravex.visiontv.ads.AdManager
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.common.AntiSniffer
import kotlin.concurrent.thread

class SplashActivity : AppCompatActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_splash)
        // If the package lookup throws, the label falls back to a fixed version string so the
        // splash still renders.
        val versionName = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Throwable) { "3.0" }
        findViewById<TextView>(R.id.splash_version)?.text = "v$versionName"

        AdManager.init(this)
        // The 800 ms delay keeps the splash visible before routing, and route() starts its own
        // thread so the settings request stays off the main thread.
        Handler(Looper.getMainLooper()).postDelayed({ route() }, 800)
    }

    private fun route() = thread {
        val store = SessionStore(this)
        // Any failure collapses to null, and every later check uses a safe call or a null guard,
        // so null means that no flag is set.
        val settings = try { ApiService(store).settings() } catch (e: Throwable) { null }
        runOnUiThread {
            // Apply screenshot protection (FLAG_SECURE) from backend
            if (settings?.screenshot_block == true) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

            // Maintenance Mode Check
            if (settings?.app_maintenance == true) {
                startActivity(Intent(this, MaintenanceActivity::class.java))
                finish()
                // This returns only from the runOnUiThread lambda, and each branch finishes the
                // splash so that exactly one destination is started.
                return@runOnUiThread
            }

            // VPN/Sniffer Check
            if (AntiSniffer.isSnifferOrVpnActive(this)) {
                val intent = Intent(this, SecurityLockActivity::class.java)
                startActivity(intent)
                finish()
                return@runOnUiThread
            }

            // Force Update check using real app version code
            val currentVc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long version code is narrowed to Int to compare with new_app_version_code;
                // for example, server 42 against installed 41 opens the update screen.
                packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionCode
            }
            if (settings != null && settings.update_on_off && settings.new_app_version_code > currentVc) {
                val intent = Intent(this, UpdateRequiredActivity::class.java)
                intent.putExtra("description", settings.update_description)
                intent.putExtra("url", settings.update_app_link)
                intent.putExtra("is_mandatory", settings.is_mandatory)
                startActivity(intent)
                finish()
                return@runOnUiThread
            }

            // Fall back to a guest session when there is no token
            val token = store.token()
            // Guest mode is set only when there is no usable token and guest mode is not already
            // set, so repeat launches leave the store unchanged.
            if (token.isNullOrBlank() && !store.isGuest()) {
                store.setGuest()
            }

            AdManager.showSplashAd(this, "Free") {
                val intent = Intent(this, MainActivity::class.java)
                // Extras and the action from the intent that launched the splash are copied so
                // MainActivity receives them unchanged.
                this.intent.extras?.let { intent.putExtras(it) }
                intent.action = this.intent.action
                startActivity(intent); finish()
            }
        }
    }

    private fun isVpnActive(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net)
        return caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }
}
