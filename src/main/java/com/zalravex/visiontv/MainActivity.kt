/*
 * Serves as the home screen. onCreate ensures a session exists, falling back to guest mode, then
 * starts notification syncing, the topic subscription and a periodic worker, loads two banners,
 * and wires buttons, a drawer overlay and the back key. A background thread reads server settings
 * to decide on FLAG_SECURE and sends one heartbeat. Intents carrying an action, at launch or
 * through onNewIntent, go through handleIntent, which either opens a web link or resolves a
 * channel on a worker thread and starts PlayerActivity. onResume runs the AntiSniffer check before
 * anything else, and onPause stops the heartbeat that onResume started.
 */
package com.zalravex.visiontv

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.zalravex.visiontv.ads.AdManager
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.channels.ChannelsActivity
import com.zalravex.visiontv.common.AntiSniffer
import com.zalravex.visiontv.common.BottomNavHelper
import com.zalravex.visiontv.common.HeartbeatTracker
import com.zalravex.visiontv.news.NewsActivity
import com.zalravex.visiontv.notifications.NotificationSyncService
import com.zalravex.visiontv.notifications.NotificationWorker
import com.zalravex.visiontv.notifications.NotificationsActivity
import com.zalravex.visiontv.notifications.VisionFirebaseMessagingService
import com.zalravex.visiontv.player.PlayerActivity
import com.zalravex.visiontv.profile.ProfileActivity
import com.zalravex.visiontv.schedule.ScheduleActivity
import com.zalravex.visiontv.search.SearchActivity
import com.zalravex.visiontv.subscriptions.SubscriptionsActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val session = SessionStore(this)
        // A missing or blank token without guest mode marks the session as guest, so the status
        // text set further down shows the guest message instead of the welcome one.
        if (session.token().isNullOrBlank() && !session.isGuest()) {
            session.setGuest()
        }
        setContentView(R.layout.activity_main)
        // Prompts only on Android 13 and later, and only while the permission is not yet granted.
        requestNotificationPermission()
        NotificationSyncService.syncAndNotify(this)
        // runCatching keeps a Firebase setup failure from crashing the home screen; the result is
        // ignored.
        runCatching { FirebaseMessaging.getInstance().subscribeToTopic(VisionFirebaseMessagingService.TOPIC_ALL_USERS) }
        runCatching {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work, and
            // the CONNECTED constraint holds each run until a network is available.
            val periodicRequest = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an already scheduled job under the same name untouched, so recreating
            // this activity does not reset the schedule.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                NotificationWorker.WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicRequest
            )
        }
        // The nullable lookup lets this run with a layout that lacks either container; both
        // banners pass the fixed "Free" string with a different slot name.
        findViewById<ViewGroup?>(R.id.banner_home_top)?.let { container ->
            AdManager.loadBanner(this, container, "Free", "home_top")
        }
        findViewById<ViewGroup?>(R.id.banner_home_bottom)?.let { container ->
            AdManager.loadBanner(this, container, "Free", "home_bottom")
        }
        // Covers the launching intent once; a screen recreated from saved state has handled it
        // already. onNewIntent handles intents that reach an already running instance.
        if (b == null) handleIntent(intent)

        // Network calls must stay off the main thread; runCatching swallows any failure, so a
        // settings or heartbeat error leaves the screen unchanged.
        thread {
            runCatching {
                val api = ApiService(session)
                val settings = api.settings()
                if (settings?.screenshot_block == true) {
                    // Window flags are changed on the UI thread. The flag is set only when
                    // screenshot_block is exactly true, so null settings or a null field leave
                    // screenshots allowed, and nothing here clears it again.
                    runOnUiThread { window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE) }
                }
                // A single heartbeat for this screen label; onResume also starts HeartbeatTracker
                // with the same label.
                api.heartbeat("الرئيسية")
            }
        }

        val sessionStatus = findViewById<android.widget.TextView>(R.id.session_status)
        sessionStatus.text = if (session.isGuest()) {
            "أنت تتصفح كزائر"
        } else {
            "مرحبًا بك في VisionTv"
        }

        findViewById<android.widget.Button>(R.id.open_channels).setOnClickListener {
            startActivity(Intent(this, ChannelsActivity::class.java))
        }
        findViewById<android.widget.Button>(R.id.open_schedule).setOnClickListener {
            startActivity(Intent(this, ScheduleActivity::class.java))
        }
        findViewById<android.widget.Button>(R.id.open_subscriptions).setOnClickListener {
            startActivity(Intent(this, SubscriptionsActivity::class.java))
        }
        // The drawer is an overlay toggled by visibility. Tapping the overlay, the close button or
        // the home entry hides it, and every other drawer entry hides it before navigating, so it
        // is closed when the user comes back.
        val drawerOverlay = findViewById<android.view.View>(R.id.drawer_overlay)
        drawerOverlay.setOnClickListener {
            drawerOverlay.visibility = android.view.View.GONE
        }
        findViewById<android.widget.Button>(R.id.open_profile).setOnClickListener {
            drawerOverlay.visibility = android.view.View.VISIBLE
        }
        findViewById<android.widget.Button>(R.id.drawer_close).setOnClickListener {
            drawerOverlay.visibility = android.view.View.GONE
        }
        findViewById<android.widget.Button>(R.id.drawer_home).setOnClickListener {
            drawerOverlay.visibility = android.view.View.GONE
        }
        findViewById<android.widget.Button>(R.id.drawer_channels).setOnClickListener {
            drawerOverlay.visibility = android.view.View.GONE
            startActivity(Intent(this, ChannelsActivity::class.java))
        }
        findViewById<android.widget.Button>(R.id.drawer_schedule).setOnClickListener {
            drawerOverlay.visibility = android.view.View.GONE
            startActivity(Intent(this, ScheduleActivity::class.java))
        }
        findViewById<android.widget.Button>(R.id.drawer_subscriptions).setOnClickListener {
            drawerOverlay.visibility = android.view.View.GONE
            startActivity(Intent(this, SubscriptionsActivity::class.java))
        }
        findViewById<android.widget.Button>(R.id.drawer_profile).setOnClickListener {
            drawerOverlay.visibility = android.view.View.GONE
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        findViewById<android.widget.Button>(R.id.open_news).setOnClickListener {
            startActivity(Intent(this, NewsActivity::class.java))
        }
        findViewById<android.widget.Button>(R.id.open_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        findViewById<android.widget.Button>(R.id.open_notifications).setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }
        BottomNavHelper.setup(this, BottomNavHelper.TAB_HOME)
        // Finishing here means back from the login screen does not return to the home screen after
        // the session was cleared.
        findViewById<android.widget.Button>(R.id.logout).setOnClickListener {
            session.clear()
            startActivity(Intent(this, com.zalravex.visiontv.auth.LoginActivity::class.java))
            finish()
        }

        // While the drawer is visible, back only hides it. Otherwise the callback disables itself
        // and re-dispatches, so the default back handling runs instead of looping into this
        // callback again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerOverlay.visibility == android.view.View.VISIBLE) {
                    drawerOverlay.visibility = android.view.View.GONE
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, before sync and heartbeat start. On a true result the home screen
        // hands off to the lock screen, finishes, and return skips the rest of onResume.
        if (AntiSniffer.isSnifferOrVpnActive(this)) {
            startActivity(Intent(this, SecurityLockActivity::class.java))
            finish()
            return
        }
        // Repeats the sync on each return to the screen, in addition to the call in onCreate.
        NotificationSyncService.syncAndNotify(this)
        HeartbeatTracker.start(this, "الرئيسية")
    }

    override fun onPause() {
        super.onPause()
        // Pairs with start in onResume, so the tracker runs only between resume and pause of this
        // screen.
        HeartbeatTracker.stop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Routes intents that reach an existing instance through the same handling as the launch
        // intent.
        handleIntent(intent)
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // 101 is the request code that identifies this prompt in a permission result.
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // The channel id comes from the first source present, in order: string action_value,
        // string channel_id, positive int channel_id, positive int action_value. For example, with
        // no string extras and an int channel_id of 7, the result is "7". An int of 0 or below
        // counts as absent.
        val actionType = intent.getStringExtra("action_type")
        val channelIdFromValue = intent.getStringExtra("action_value")
            ?: intent.getStringExtra("channel_id")
            ?: intent.getIntExtra("channel_id", 0).takeIf { it > 0 }?.toString()
            ?: intent.getIntExtra("action_value", 0).takeIf { it > 0 }?.toString()

        // A URL counts only if it starts with "http" in any letter case, which also covers https;
        // action_value is checked first, then url.
        val directUrl = intent.getStringExtra("action_value")?.takeIf { it.startsWith("http", true) }
            ?: intent.getStringExtra("url")?.takeIf { it.startsWith("http", true) }

        // Web links open in an external viewer and return before channel handling, and runCatching
        // absorbs the case where no app can handle the URL. A web_link action without a valid URL
        // falls through to the channel path.
        if (actionType == "web_link" && !directUrl.isNullOrBlank()) {
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(directUrl)))
            }
            return
        }

        // Non-numeric ids and ids of zero or below stop here silently; for example "abc" or "-3"
        // opens nothing.
        val channelId = channelIdFromValue?.toIntOrNull() ?: return
        if (channelId <= 0) return
        openChannelById(channelId)
    }

    private fun openChannelById(channelId: Int) {
        // The dialog can be cancelled, but cancelling does not stop the lookup thread, which still
        // starts the player when it finishes.
        val dialog = ProgressDialog(this).apply {
            setMessage("جارٍ فتح القناة…")
            setCancelable(true)
            show()
        }
        thread {
            val session = SessionStore(this)
            val api = ApiService(session)
            // A channel is playable when it has a non-blank stream_url or a non-empty servers
            // list. If it is absent from api.channels() or lacks both, the first event with the
            // same channel_id is tried instead. A network failure at either step yields null.
            var channel = runCatching { api.channels().firstOrNull { it.id == channelId } }.getOrNull()
            if (channel == null || (channel.stream_url.isNullOrBlank() && channel.servers.isNullOrEmpty())) {
                val event = runCatching { api.events().firstOrNull { it.channel_id == channelId } }.getOrNull()
                if (event != null && (!event.stream_url.isNullOrBlank() || !event.servers.isNullOrEmpty())) {
                    // Uses channel_name or else the event title, with quality defaulting to
                    // "Auto"; fields not passed here take the Channel defaults.
                    channel = com.zalravex.visiontv.model.Channel(
                        id = event.channel_id,
                        name = event.channel_name ?: event.title,
                        stream_url = event.stream_url,
                        quality = event.quality ?: "Auto",
                        servers = event.servers
                    )
                }
            }
            // The dismissal is wrapped in runCatching because the activity may already be gone
            // when the lookup returns.
            runOnUiThread {
                runCatching { if (dialog.isShowing) dialog.dismiss() }
                // The same playability test as above, so a missing channel whose fallback event
                // also had no stream ends in the toast.
                if (channel == null || (channel.stream_url.isNullOrBlank() && channel.servers.isNullOrEmpty())) {
                    Toast.makeText(this, "عذراً، القناة غير متاحة حالياً أو البث متوقف", Toast.LENGTH_LONG).show()
                } else {
                    // servers_json is added only for a non-empty list, while channel_json always
                    // carries the whole channel, servers included.
                    val serversJson = channel.servers?.takeIf { it.isNotEmpty() }?.let { Gson().toJson(it) }
                    startActivity(Intent(this, PlayerActivity::class.java).apply {
                        putExtra("url", channel.stream_url)
                        putExtra("channel_name", channel.name)
                        putExtra("channel_id", channel.id)
                        putExtra("quality", channel.quality ?: "Auto")
                        putExtra("drm_scheme", channel.drm_scheme)
                        putExtra("drm_license_url", channel.drm_license_url)
                        putExtra("header_keys", channel.header_keys)
                        putExtra("header_values", channel.header_values)
                        if (!serversJson.isNullOrBlank()) {
                            putExtra("servers_json", serversJson)
                        }
                        putExtra("channel_json", Gson().toJson(channel))
                    })
                }
            }
        }
    }
}
