/*
 * Checks the match schedule screen: day tabs, match rows with status text and styling, and ad
 * slots both inside and above the list. It also covers what tapping a match does for each status,
 * late logo loads on rebound rows, and the empty and failure messages. rows() turns the shown day
 * into strings, so a whole day compares in one assertion. A tab's state is read from the resource
 * id its background was created from, and the data comes from the backend's events array, edited
 * before launch where a case needs it.
 */
package com.zalravex.visiontv

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.zalravex.visiontv.player.PlayerActivity
import com.zalravex.visiontv.schedule.ScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScheduleTest : AppTest() {
    private fun ScheduleActivity.list() = findViewById<RecyclerView>(R.id.schedule_list)
    private fun ScheduleActivity.tabIsActive(tab: Int) =
        shadowOf(findViewById<View>(tab).background).createdFromResId == R.drawable.bg_schedule_tab_active
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The rows of the day shown: a match as "team1 score team2 time status", an ad slot as "ad". */
    private fun ScheduleActivity.rows(): List<String> {
        // Ad rows are recognised by having no event_team1 view. The wait needs at least one row,
        // so an empty day never passes it; that is why the empty-day case reads schedule_empty
        // directly.
        waitUntil("the day's matches", 16) { list().adapter!!.itemCount > 0 }
        return (0 until list().adapter!!.itemCount).map { list().row(it) }.map { row ->
            if (row.findViewById<View>(R.id.event_team1) == null) "ad"
            else listOf(R.id.event_team1, R.id.event_score, R.id.event_team2, R.id.event_time, R.id.event_status).joinToString(" ") { row.text(it) }
        }
    }

    @Test
    fun scheduleShowsEachDayWithStatusesAndAdSlots() {
        val screen = launch<ScheduleActivity>()
        assertTrue(screen.tabIsActive(R.id.today_bg))
        // Today shows a live match with its score and two upcoming ones that show VS instead of a
        // score, with an ad slot at position 2.
        assertEquals(
            listOf("الفرسان 1 - 0 الأسود 17:30 جارية", "الشروق VS الغروب 20:00 لم تبدأ", "ad", "الصقور VS الأسود 22:00 لم تبدأ"),
            screen.rows(),
        )
        val live = screen.list().row(0)
        assertEquals("🏆 الدوري", live.text(R.id.event_tournament))
        assertEquals("📺 Match Channel", live.text(R.id.event_channel))
        // The live status gets the live background. The banner above the list is an AdView, while
        // the slot inside the list ends up holding an ImageView.
        assertEquals(R.drawable.bg_event_status_live, shadowOf(live.findViewById<View>(R.id.event_status).background).createdFromResId)
        waitUntil("the logo") { live.findViewById<ImageView>(R.id.event_team1_logo).drawable != null }
        waitUntil("the top banner") { screen.findViewById<ViewGroup>(R.id.banner_schedule).getChildAt(0) is AdView }
        val slot = screen.list().row(2) as ViewGroup
        waitUntil("the banner between matches") { slot.getChildAt(0) is ImageView }

        // Switching tabs moves the active background and replaces the rows with that day's
        // matches, including finished and postponed ones.
        screen.findViewById<View>(R.id.yesterday).performClick()
        assertTrue(screen.tabIsActive(R.id.yesterday_bg) && !screen.tabIsActive(R.id.today_bg))
        assertEquals(listOf("النجوم 2 - 1 الأبطال 18:00 منتهية", "الصقور VS النسور 21:00 مأجلة"), screen.rows())
        screen.findViewById<View>(R.id.tomorrow).performClick()
        assertTrue(screen.tabIsActive(R.id.tomorrow_bg))
        assertEquals(listOf("النجوم VS الفرسان 19:00 لم تبدأ"), screen.rows())
    }

    @Test
    fun tappingAMatchPlaysItOrSaysWhyNot() {
        val screen = launch<ScheduleActivity>()
        screen.rows()
        // An upcoming match only shows a toast that the stream is unavailable. The live match
        // starts PlayerActivity with its stream URL, channel name, channel id 4, quality and a
        // servers_json that contains the same URL.
        screen.list().row(1).performClick()
        assertEquals("البث غير متاح حاليًا", toast())
        screen.list().row(0).performClick()
        val player = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(backend.root + "streams/match/main.m3u8", player.getStringExtra("url"))
        assertEquals("Match Channel", player.getStringExtra("channel_name"))
        assertEquals(4, player.getIntExtra("channel_id", 0))
        assertEquals("HD", player.getStringExtra("quality"))
        assertTrue(player.getStringExtra("servers_json")!!.contains(backend.root + "streams/match/main.m3u8"))

        // Finished and postponed matches each explain themselves in a toast. nextStartedActivity
        // was already consumed above, so null here means neither tap started anything.
        screen.findViewById<View>(R.id.yesterday).performClick()
        screen.rows()
        screen.list().row(0).performClick()
        assertEquals("هذه المباراة منتهية بالفعل", toast())
        screen.list().row(1).performClick()
        assertEquals("هذه المباراة مأجلة إلى موعد لاحق", toast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aRowThatNowShowsAnotherDayGetsNoLateLogo() {
        // Gives each event with day 0 a team2 logo and holds that image. Switching to tomorrow
        // then rebinds row 0 to another match before release(4) lets the logo through, and the
        // rebound row must keep no team2 logo.
        backend.data["events"].asJsonArray.map { it.asJsonObject }.filter { it["day"].asInt == 0 }
            .forEach { it.addProperty("team2_logo", "uploads/logo.png") }
        val release = hold("logo.png")
        val screen = launch<ScheduleActivity>()
        screen.rows()
        screen.findViewById<View>(R.id.tomorrow).performClick()
        val row = screen.list().row(0)
        release(4)
        assertNull(row.findViewById<ImageView>(R.id.event_team2_logo).drawable)
    }

    @Test
    fun scheduleSaysWhenADayIsEmptyOrTheLoadFails() {
        // Removing every day-1 event empties tomorrow's tab, so day 1 is tomorrow here, and the
        // empty view appears.
        backend.data["events"].asJsonArray.removeAll { it.asJsonObject["day"].asInt == 1 }
        val screen = launch<ScheduleActivity>()
        screen.rows()
        screen.findViewById<View>(R.id.tomorrow).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.schedule_empty).visibility)

        // With the backend stopped, a new screen puts the load failure text into the same
        // schedule_empty view.
        backend.stop()
        val failed = launch<ScheduleActivity>()
        waitUntil("the failure text") { failed.findViewById<TextView>(R.id.schedule_empty).text == "تعذر تحميل جدول المباريات" }
    }
}
