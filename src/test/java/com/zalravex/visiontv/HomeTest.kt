/*
 * Covers the home screen: its greeting for each session state, the buttons, drawer and bottom tabs
 * that open other screens, banners, logout, screenshot blocking, the VPN lock, actions carried in
 * its launch Intent, and the heartbeat it posts while in front. opens clicks a view and removes
 * the next started activity, returning its class name or null, so each check sees only what that
 * click started. Intent-driven tests build their Intent with home, which puts Int values as Int
 * extras and everything else as strings. Tests that need later lifecycle steps keep the
 * Robolectric controller instead of the activity.
 */
package com.zalravex.visiontv

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.zalravex.visiontv.auth.LoginActivity
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.channels.ChannelsActivity
import com.zalravex.visiontv.model.ChannelServer
import com.zalravex.visiontv.news.NewsActivity
import com.zalravex.visiontv.notifications.NotificationsActivity
import com.zalravex.visiontv.player.ChannelServerListToken
import com.zalravex.visiontv.player.PlayerActivity
import com.zalravex.visiontv.profile.ProfileActivity
import com.zalravex.visiontv.schedule.ScheduleActivity
import com.zalravex.visiontv.search.SearchActivity
import com.zalravex.visiontv.subscriptions.SubscriptionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {
    private fun MainActivity.opens(button: Int): String? {
        findViewById<View>(button).performClick()
        return shadowOf(this).nextStartedActivity?.component?.className
    }

    @Test
    fun homeGreetsTheUserAndEveryButtonOpensItsScreen() {
        // With no token saved, the home screen greets the user as a guest.
        val guest = launch<MainActivity>()
        assertEquals("أنت تتصفح كزائر", guest.findViewById<TextView>(R.id.session_status).text.toString())
        // The greeting is read when the screen is created, so the token is saved before the second
        // launch.
        SessionStore(app).saveToken("token")
        val home = launch<MainActivity>()
        assertEquals("مرحبًا بك في VisionTv", home.findViewById<TextView>(R.id.session_status).text.toString())

        mapOf(
            R.id.open_channels to ChannelsActivity::class, R.id.open_schedule to ScheduleActivity::class,
            R.id.open_subscriptions to SubscriptionsActivity::class, R.id.open_news to NewsActivity::class,
            R.id.open_search to SearchActivity::class, R.id.open_notifications to NotificationsActivity::class,
        ).forEach { (button, screen) -> assertEquals(screen.java.name, home.opens(button)) }

        val drawer = home.findViewById<View>(R.id.drawer_overlay)
        // A null target means the item only closes the drawer and starts nothing.
        mapOf(
            R.id.drawer_close to null, R.id.drawer_home to null, R.id.drawer_channels to ChannelsActivity::class,
            R.id.drawer_schedule to ScheduleActivity::class, R.id.drawer_subscriptions to SubscriptionsActivity::class,
            R.id.drawer_profile to ProfileActivity::class,
        ).forEach { (item, screen) ->
            home.findViewById<View>(R.id.open_profile).performClick()
            // The profile button opens the drawer before each item is tried.
            assertEquals(View.VISIBLE, drawer.visibility)
            assertEquals(screen?.java?.name, home.opens(item))
            assertEquals(View.GONE, drawer.visibility)
        }

        // The first back closes the open drawer and keeps home open; only the second back finishes
        // it.
        home.findViewById<View>(R.id.open_profile).performClick()
        home.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, drawer.visibility)
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun homeLoadsItsBannersAndLogsOut() {
        val home = launch<MainActivity>()
        val top = home.findViewById<ViewGroup>(R.id.banner_home_top)
        val bottom = home.findViewById<ViewGroup>(R.id.banner_home_bottom)
        // Both slots become visible once their ads load: a custom image on top and an AdMob banner
        // below.
        waitUntil("both banners") { top.visibility == View.VISIBLE && bottom.visibility == View.VISIBLE }
        assertTrue(top.getChildAt(0) is ImageView)
        assertTrue(bottom.getChildAt(0) is AdView)

        SessionStore(app).saveToken("token")
        // Logout clears the token, opens login and finishes home.
        assertEquals(LoginActivity::class.java.name, home.opens(R.id.logout))
        assertNull(SessionStore(app).token())
        assertTrue(home.isFinishing)
    }

    @Test
    fun homeBlocksScreenshotsFromSettingsAndLocksOnVpn() {
        // The setting is read from the backend after launch, so FLAG_SECURE is polled for.
        setting("screenshot_block", true)
        val home = launch<MainActivity>()
        // Infix and binds tighter than !=, so this tests (flags and FLAG_SECURE) != 0.
        waitUntil("FLAG_SECURE") { home.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }

        vpn(true)
        // Seeing a VPN on launch, home starts the lock screen and finishes itself.
        val locked = launch<MainActivity>()
        assertEquals(SecurityLockActivity::class.java.name, shadowOf(locked).nextStartedActivity.component!!.className)
        assertTrue(locked.isFinishing)
    }

    private fun home(vararg extras: Pair<String, Any>): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        // Int values stay Int extras, such as channel_id; everything else is put as a string.
        extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
        return launch(intent)
    }

    @Test
    fun homeOpensWebLinksAndChannelsFromItsIntent() {
        // A web_link action opens its value with ACTION_VIEW.
        val link = home("action_type" to "web_link", "action_value" to "https://www.visiontv.example/offer")
        val view = shadowOf(link).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.visiontv.example/offer", view.dataString)

        val channel = home("action_type" to "play_channel", "action_value" to "1")
        // play_channel shows a progress dialog while the channel's details load.
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("جارٍ فتح القناة…", shadowOf(progress).message.toString())
        val player = started(channel)
        // The dialog is dismissed by the time the player is started.
        assertFalse(progress.isShowing)
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(backend.root + "streams/sport1/main.m3u8", player.getStringExtra("url"))
        assertEquals(1, player.getIntExtra("channel_id", 0))
        assertEquals("FHD", player.getStringExtra("quality"))
        assertEquals("Referer", player.getStringExtra("header_keys"))
        val servers = Gson().fromJson<List<ChannelServer>>(player.getStringExtra("servers_json"), ChannelServerListToken().type)
        assertEquals(listOf("سيرفر 1", "سيرفر 2"), servers.map { it.name })
        assertTrue(player.getStringExtra("channel_json")!!.contains("Sport One"))

        // Channel 4 has no source of its own; its event today has one, encrypted by the backend.
        val event = started(home("channel_id" to 4))
        assertEquals(backend.root + "streams/match/main.m3u8", event.getStringExtra("url"))
        assertEquals("Match Channel", event.getStringExtra("channel_name"))

        // action_value alone is taken as a channel id; id 99 gives the not-available toast and
        // starts nothing.
        val missing = home("action_value" to "99")
        waitUntil("the not-available toast") { toast() == "عذراً، القناة غير متاحة حالياً أو البث متوقف" }
        assertNull(shadowOf(missing).nextStartedActivity)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Because started returns the first start in the queue, the non-numeric value must have
        // started nothing for the cinema URL to come first.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("action_value", "not-a-number"))
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("action_value", "3"))
        assertEquals(backend.root + "streams/cinema/main.m3u8", started(controller.get()).getStringExtra("url"))
    }

    @Test
    fun heartbeatPostsEveryThirtySecondsWhileTheScreenIsInFront() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val session = SessionStore(app)
        // One from onCreate, one as the tracker starts.
        waitUntil("the first heartbeats") { backend.heartbeats.size == 2 }
        // One more heartbeat follows after 30 s of clock.
        runFor(30_000)
        waitUntil("the next heartbeat") { backend.heartbeats.size == 3 }
        // Each heartbeat carries the page name and the session and device ids from SessionStore.
        val beat = backend.heartbeats.last()
        assertEquals("الرئيسية", beat["current_page"].asString)
        assertEquals(session.sessionId(), beat["session_token"].asString)
        assertEquals(session.deviceId(), beat["device_id"].asString)

        // After pause, 60 s of clock bring no new heartbeat.
        controller.pause()
        runFor(60_000)
        assertEquals(3, backend.heartbeats.size)
    }

    @Test
    fun bottomNavigationOpensTheOtherTabsAndMarksTheCurrentOne() {
        val channels = launch<ChannelsActivity>()
        val red = Color.parseColor("#FF3B30")
        // The current tab's text and icon are shown in red, and the other tabs in gray.
        assertEquals(red, channels.findViewById<TextView>(R.id.nav_live_text).currentTextColor)
        assertEquals(red, channels.findViewById<TextView>(R.id.nav_live_icon).currentTextColor)
        assertEquals(Color.parseColor("#6B7280"), channels.findViewById<TextView>(R.id.nav_home_text).currentTextColor)

        // Tapping the current tab starts nothing.
        channels.findViewById<View>(R.id.nav_live).performClick()
        assertNull(shadowOf(channels).nextStartedActivity)
        channels.findViewById<View>(R.id.nav_home).performClick()
        val home = shadowOf(channels).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // Home is reached with CLEAR_TOP and SINGLE_TOP, and the channels screen finishes itself.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, home.flags)
        assertTrue(channels.isFinishing)

        val main = launch<MainActivity>()
        mapOf(
            R.id.nav_live to ChannelsActivity::class, R.id.nav_matches to ScheduleActivity::class,
            R.id.nav_subscriptions to SubscriptionsActivity::class, R.id.nav_profile to ProfileActivity::class,
        ).forEach { (tab, screen) -> assertEquals(screen.java.name, main.opens(tab)) }
        // Tabs opened from home leave home running.
        assertFalse(main.isFinishing)
    }
}
