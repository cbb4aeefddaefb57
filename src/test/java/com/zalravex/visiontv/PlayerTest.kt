/*
 * Exercises PlayerActivity under Robolectric, opened from intents that tapSportChannel builds or
 * from bare channel_id extras. Meanwhile the AppTest backend serves m3u8 playlists and records
 * each stream request with its headers, as well as each heartbeat. Server fallback, channel
 * switching from the drawer and ad overlays are checked by waiting on those records, on toasts and
 * on view visibility, because playback and loading finish asynchronously. Other cases drive the
 * on-screen controls, touch swipes on the gesture overlay and picture-in-picture, and deactivate
 * calls before a launch change which ads the player meets.
 */
package com.zalravex.visiontv

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import com.zalravex.visiontv.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PlayerTest : AppTest() {
    /**
     * The cast assumes the intent opens PlayerActivity.
     */
    private fun player(intent: Intent) = open(intent) as PlayerActivity
    private fun PlayerActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun PlayerActivity.playerView() = findViewById<PlayerView>(R.id.player_view)

    /**
     * Waits until any request for path has been recorded, then returns the headers of the latest
     * one with lower-cased keys. Lookups such as "x-server" therefore do not depend on how the
     * header name was sent.
     */
    private fun streamRequested(path: String): Map<String, String> {
        waitUntil("a request for $path", 20) { backend.streamRequests.any { it.first == path } }
        return backend.streamRequests.last { it.first == path }.second.mapKeys { it.key.lowercase() }
    }

    @Test
    fun playerPlaysEachServerWithItsHeadersAndMovesOnAfterAnError() {
        // Channel 0 has two servers, and each request carries that server's own x-server header.
        // The first server's playlist is missing, so the player shows the fallback toast and moves
        // to the second, whose button takes the active background.
        val screen = player(tapSportChannel(0))
        val servers = screen.findViewById<LinearLayout>(R.id.player_servers_container)
        assertEquals(listOf("سيرفر 1", "سيرفر 2"), (0 until servers.childCount).map { (servers.getChildAt(it) as Button).text.toString() })
        assertEquals("Sport One", screen.findViewById<TextView>(R.id.player_chip_name).text.toString())

        assertEquals("one", streamRequested("streams/missing.m3u8")["x-server"])
        assertEquals("two", streamRequested("streams/sport1/backup.m3u8")["x-server"])
        assertTrue(ShadowToast.showedToast("تعذر تشغيل السيرفر. جار\u064d الانتقال إلى السيرفر التالي..."))
        assertEquals(R.drawable.bg_player_server_active, shadowOf(servers.getChildAt(1).background).createdFromResId)
        assertEquals(R.drawable.bg_player_server_inactive, shadowOf(servers.getChildAt(0).background).createdFromResId)

        // Marking the backup playlist offline makes both servers fail. before records where the
        // new requests start, so only requests made after the tap are checked for both paths.
        backend.data["offline_streams"].asJsonArray.add(JsonPrimitive("streams/sport1/backup.m3u8"))
        val before = backend.streamRequests.size
        servers.getChildAt(0).performClick()
        waitUntil("both servers to fail", 20) { toast() == "تعذر الاتصال بسيرفر البث (الرابط غير متاح حالياً)" }
        assertTrue(backend.streamRequests.drop(before).map { it.first }
            .containsAll(listOf("streams/missing.m3u8", "streams/sport1/backup.m3u8")))
    }

    @Test
    fun playerControlsMuteResizeLockQualityPipAndLive() {
        // Channel 1 has a single server, shown under the primary-server label.
        val screen = player(tapSportChannel(1))
        streamRequested("streams/sport2/main.m3u8")
        val view = screen.playerView()
        val servers = screen.findViewById<LinearLayout>(R.id.player_servers_container)
        assertEquals("السيرفر الأساسي", (servers.getChildAt(0) as Button).text.toString())
        assertEquals(1, servers.childCount)

        // The volume button toggles the player's volume between 0 and 1 and shows the mute text in
        // the swipe indicator.
        screen.click(R.id.player_volume)
        assertEquals(0f, view.player!!.volume)
        assertEquals("كتم الصوت", screen.findViewById<TextView>(R.id.swipe_text).text.toString())
        screen.click(R.id.player_volume)
        assertEquals(1f, view.player!!.volume)

        // Each tap on the fullscreen button moves to the next resize mode (zoom, then fit, then
        // fill), and the last tap's toast names fill.
        val modes = (1..3).map { screen.click(R.id.player_fullscreen); view.resizeMode }
        assertEquals(listOf(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL), modes)
        assertEquals("ملء الشاشة (Fill)", toast())

        // Locking hides the controls behind an overlay with its own unlock button; unlocking
        // brings the bottom controls back and hides the overlay.
        screen.click(R.id.player_lock)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.player_top_controls).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.player_lock_overlay).visibility)
        screen.click(R.id.player_unlock)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.player_bottom_controls).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.player_lock_overlay).visibility)

        // For a stream without alternative qualities, the quality button only shows a toast naming
        // the current HD quality.
        screen.click(R.id.player_top_quality)
        assertEquals("الجودة الحالية: HD (البث لا يدعم جودات متعددة)", toast())

        // Tapping the live badge jumps to the live edge, after which the seek bar reads 1000 and a
        // toast confirms the jump.
        screen.click(R.id.player_live_badge)
        assertEquals(1000, screen.findViewById<SeekBar>(R.id.player_seek_bar).progress)
        assertEquals("البث المباشر (الآن)", toast())

        screen.click(R.id.player_pip)
        assertTrue(screen.isInPictureInPictureMode)
    }

    @Test
    fun playerShowsThePreRollImageWithASkipAfterFiveSeconds() {
        // The skip button counts down from five and does nothing while the countdown runs.
        val screen = player(tapSportChannel(1))
        val overlay = screen.findViewById<View>(R.id.player_custom_ad_overlay)
        val skip = screen.findViewById<Button>(R.id.custom_ad_skip_button)
        waitUntil("the pre-roll ad") { overlay.visibility == View.VISIBLE }
        assertEquals("تخطي بعد 5", skip.text.toString())
        skip.performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        // runFor(5000) lets the countdown finish; the label then changes, and skipping hides the
        // overlay and lets playback start.
        runFor(5000)
        assertEquals("تخطي الإعلان", skip.text.toString())
        skip.performClick()
        assertEquals(View.GONE, overlay.visibility)
        assertTrue(screen.playerView().player!!.playWhenReady)
    }

    @Test
    fun playerResumesAfterARewardedPreRoll() {
        deactivate(13)
        val screen = player(tapSportChannel(1))
        // The wait needs both the ads request and playWhenReady. The extra runFor(500) then checks
        // that playback is not paused again and that the custom overlay stays hidden.
        waitUntil("the ad to close and play to resume") {
            backend.requests.contains("GET api/ads") && screen.playerView().player?.playWhenReady == true
        }
        runFor(500)
        assertTrue(screen.playerView().player!!.playWhenReady)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.player_custom_ad_overlay).visibility)
    }

    @Test
    fun playerDrawerSwitchesChannelsAndHeartbeatCarriesTheChannel() {
        val screen = player(tapSportChannel(0))
        // Heartbeats sent while watching carry the channel id and a current_page text that names
        // the channel.
        waitUntil("the channel heartbeat") { backend.heartbeats.any { it["channel_id"]?.asInt == 1 } }
        assertEquals("مشاهدة قناة Sport One", backend.heartbeats.last { it["channel_id"]?.asInt == 1 }["current_page"].asString)

        // previous is tapped once, then next is tapped on every poll until the chip shows Sport
        // Two, which also triggers that channel's stream request.
        screen.click(R.id.player_previous)
        // Next works once the player has its channel list.
        waitUntil("the next channel") {
            screen.click(R.id.player_next)
            screen.findViewById<TextView>(R.id.player_chip_name).text.toString() == "Sport Two"
        }
        streamRequested("streams/sport2/main.m3u8")

        // The drawer lists packages and the selected package's channels. Choosing a package
        // changes the title and the list; choosing a channel closes the drawer, plays the channel
        // and moves heartbeats to its id.
        screen.click(R.id.player_channels)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.player_channel_overlay).visibility)
        val packages = screen.findViewById<RecyclerView>(R.id.player_packages_list)
        val channels = screen.findViewById<RecyclerView>(R.id.player_channels_list)
        // Four package rows are expected, while only the first two are read by name.
        waitUntil("the packages") { packages.adapter?.itemCount == 4 }
        assertEquals(listOf("الرياضة", "الأفلام"), (0..1).map { packages.row(it).findViewById<TextView>(R.id.pkg_name).text.toString() })
        assertEquals(listOf("Sport One", "Sport Two"), channels.texts(R.id.player_list_channel_name))
        packages.row(1).performClick()
        assertEquals("الأفلام", screen.findViewById<TextView>(R.id.player_drawer_channels_title).text.toString())
        assertEquals(listOf("Cinema", "Match Channel"), channels.texts(R.id.player_list_channel_name))
        channels.row(0).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.player_channel_overlay).visibility)
        assertEquals("Cinema", screen.findViewById<TextView>(R.id.player_chip_name).text.toString())
        streamRequested("streams/cinema/main.m3u8")
        waitUntil("the new channel's heartbeat") { backend.heartbeats.any { it["channel_id"]?.asInt == 3 } }
    }

    @Test
    fun playerDrawerWithoutPackagesListsTheChannelsAfterOneLoad() {
        // The intent is built before packages are emptied, and the baseline is counted afterwards.
        // loads therefore expects exactly two more package requests: one from onCreate and one
        // from opening the drawer.
        val intent = tapSportChannel(0)
        backend.data.add("packages", JsonArray())
        val loads = backend.requests.count { it == "GET api/packages" } + 2
        val screen = player(intent)
        screen.click(R.id.player_channels)
        val channels = screen.findViewById<RecyclerView>(R.id.player_channels_list)
        // With no packages, the drawer lists all channels directly.
        assertEquals(listOf("Sport One", "Sport Two"), channels.texts(R.id.player_list_channel_name))
        waitUntil("the loads of onCreate and the drawer") { backend.requests.count { it == "GET api/packages" } >= loads }
        // runFor(1000) gives any repeated load time to happen, and the equality check shows the
        // drawer did not keep reloading.
        runFor(1000)
        assertEquals(loads, backend.requests.count { it == "GET api/packages" })
    }

    /**
     * Sends a down at y 400 and a move to y 100 at the same x and timestamp, an upward drag of 300
     * pixels; x picks the side of the overlay.
     */
    private fun swipe(screen: PlayerActivity, x: Float) {
        val overlay = screen.findViewById<View>(R.id.gesture_overlay)
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 100f).forEach { (action, y) ->
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }

    @Test
    fun playerSwipesChangeVolumeOnTheRightAndBrightnessOnTheLeft() {
        val screen = player(tapSportChannel(1))
        val audio = app.getSystemService(android.media.AudioManager::class.java)
        // Volume starts at 0, so any rise from the right-side swipe is visible; the indicator then
        // shows a percentage.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 0, 0)
        val width = screen.findViewById<View>(R.id.gesture_overlay).width.toFloat()
        swipe(screen, width * 0.9f)
        assertTrue(audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) > 0)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.swipe_indicator).visibility)
        assertTrue(screen.findViewById<TextView>(R.id.swipe_text).text.endsWith("%"))

        swipe(screen, width * 0.1f)
        // A left-side upward swipe raises the window brightness above 0.5.
        assertTrue(screen.window.attributes.screenBrightness > 0.5f)
    }

    @Test
    fun playerLoadsAChannelByIdOrLeaves() {
        // A channel_id extra alone is enough, because the player looks the channel up and plays
        // its stream. An unknown id instead gives a toast and finishes the screen.
        val byId = player(Intent(app, PlayerActivity::class.java).putExtra("channel_id", 4))
        streamRequested("streams/match/main.m3u8")
        assertEquals("Match Channel", byId.findViewById<TextView>(R.id.player_chip_name).text.toString())

        val missing = player(Intent(app, PlayerActivity::class.java).putExtra("channel_id", 99))
        waitUntil("the toast") { toast() == "عذراً، رابط البث غير متاح حالياً" }
        assertTrue(missing.isFinishing)

        // After vpn(true), the player starts SecurityLockActivity and finishes without requesting
        // the channel's stream.
        vpn(true)
        val locked = player(tapSportChannel(1))
        assertEquals(SecurityLockActivity::class.java.name, shadowOf(locked).nextStartedActivity.component!!.className)
        assertTrue(locked.isFinishing)
        assertFalse(backend.streamRequests.any { it.first == "streams/sport2/main.m3u8" })
    }

    @Test
    fun pausingALiveStreamShowsThePauseAd() {
        // Waits until the stream really plays, then checks the live badge and the position within
        // the live window.
        deactivate(13, 14)
        val screen = player(tapSportChannel(1))
        waitUntil("playback", 50) { screen.playerView().player?.isPlaying == true }
        runFor(1000)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.player_live_badge).visibility)
        // The live window has a length, so the bar shows the position inside it.
        assertTrue(screen.findViewById<SeekBar>(R.id.player_seek_bar).progress in 1..999)
        // Leaving the activity while a stream plays enters picture-in-picture.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(screen)
        assertTrue(screen.isInPictureInPictureMode)

        // Pausing a live stream shows the pause ad. Closing it hides the overlay without resuming,
        // and pressing play sets playWhenReady again.
        screen.click(R.id.player_play_pause)
        val pauseAd = screen.findViewById<View>(R.id.player_pause_ad_overlay)
        assertFalse(screen.playerView().player!!.playWhenReady)
        assertEquals(View.VISIBLE, pauseAd.visibility)
        screen.click(R.id.pause_ad_close)
        assertEquals(View.GONE, pauseAd.visibility)
        screen.click(R.id.player_play_pause)
        assertTrue(screen.playerView().player!!.playWhenReady)
    }
}
