/*
 * Covers the notifications inbox, the sync that turns backend entries into system notifications,
 * the periodic WorkManager job that runs it, and push messages, all against the AppTest backend.
 * Results are read from Robolectric's shadow NotificationManager, where posted waits for an exact
 * total; a total that overshoots never matches. Taps are followed through the activities they
 * start, or through the PendingIntent saved inside a notification, to see which screen and stream
 * URL they lead to.
 */
package com.zalravex.visiontv

import android.app.Notification
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.zalravex.visiontv.notifications.NotificationSyncService
import com.zalravex.visiontv.notifications.NotificationWorker
import com.zalravex.visiontv.notifications.NotificationsActivity
import com.zalravex.visiontv.notifications.VisionFirebaseMessagingService
import com.zalravex.visiontv.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class NotificationsTest : AppTest() {
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Waits until exactly count notifications are posted in total, then returns all of them.
     * Earlier notifications stay in that list, so counts within one case add up.
     */
    private fun posted(count: Int): List<Notification> {
        waitUntil("$count notifications") { shadowOf(manager).allNotifications.size == count }
        return shadowOf(manager).allNotifications
    }

    /**
     * Builds a backend entry whose title and message embed the id, so a title such as "إشعار 4"
     * identifies it both in the inbox and among posted notifications.
     */
    private fun notification(id: Int, action: String, value: String) = JsonObject().apply {
        addProperty("id", id); addProperty("title", "إشعار $id"); addProperty("message", "نص $id")
        addProperty("action_type", action); addProperty("action_value", value)
    }

    @Test
    fun inboxListsNotificationsAndOpensTheirActions() {
        // These are appended after the three existing entries, so the inbox shows them fourth and
        // fifth, in backend order.
        backend.data["notifications"].asJsonArray.add(notification(4, "play_channel", "99"))
        backend.data["notifications"].asJsonArray.add(notification(5, "info", "1"))
        val inbox = launch<NotificationsActivity>()
        val list = inbox.findViewById<RecyclerView>(R.id.notifications_list)
        assertEquals(listOf("عرض خاص", "المباراة بدأت", "مباراة اليوم", "إشعار 4", "إشعار 5"), list.texts(R.id.notification_title))
        val link = list.row(0)
        assertEquals("خصم على الباقة الممتازة", link.text(R.id.notification_message))
        assertEquals("2026-12-10 10:00", link.text(R.id.notification_date))
        // The badge follows the entry's action: a link badge for the entry that opens a web
        // address, a watch badge for channel playback, and no badge at all for the "info" entry in
        // row 4.
        assertEquals("🔗 فتح الرابط", link.text(R.id.notification_action_badge))
        assertEquals("▶ اضغط للمشاهدة", list.row(1).text(R.id.notification_action_badge))
        assertEquals(View.GONE, list.row(4).findViewById<View>(R.id.notification_action_badge).visibility)

        // Taps act by type. The link opens as intent data, and row 1 shows a progress dialog
        // before starting its channel's stream. Row 2 starts PlayerActivity for the match stream,
        // and row 3 names channel 99, which is unavailable, so only a toast appears.
        list.row(0).performClick()
        assertEquals("https://www.visiontv.example/offer", shadowOf(inbox).nextStartedActivity.dataString)
        list.row(1).performClick()
        assertEquals("جارٍ فتح القناة…", shadowOf(ShadowDialog.getLatestDialog() as ProgressDialog).message.toString())
        assertEquals(backend.root + "streams/sport1/main.m3u8", started(inbox).getStringExtra("url"))
        list.row(2).performClick()
        val match = started(inbox)
        assertEquals(PlayerActivity::class.java.name, match.component!!.className)
        assertEquals(backend.root + "streams/match/main.m3u8", match.getStringExtra("url"))
        list.row(3).performClick()
        waitUntil("the not-available toast") { toast() == "القناة غير متاحة حالياً" }
        list.row(4).performClick()
        // runFor(500) gives any delayed start the chance to happen before the check that nothing
        // was started.
        runFor(500)
        assertNull(shadowOf(inbox).nextStartedActivity)
    }

    @Test
    fun inboxSaysWhenThereIsNothingOrTheLoadFails() = checkEmptyAndFailure(
        { launch<NotificationsActivity>() }, "notifications", R.id.notifications_status, R.id.retry_notifications,
        R.id.notifications_list, "لا توجد إشعارات حالياً", "تعذر تحميل الإشعارات",
    )

    @Test
    fun syncPostsTheNewestFirstThenEachNewOneAndItsTapOpensTheAction() {
        // The first sync posts only the newest backend entry, on the alerts channel and with the
        // app's small icon.
        NotificationSyncService.syncAndNotify(app)
        val first = posted(1).single()
        assertEquals("visiontv_alerts_channel", first.channelId)
        assertEquals("مباراة اليوم", shadowOf(first).contentTitle.toString())
        assertEquals("الفرسان ضد الأسود", shadowOf(first).contentText.toString())
        assertEquals(R.drawable.ic_notification, first.smallIcon.resId)

        // A sync while the backend is stopped posts nothing. posted(3) below only matches if
        // nothing extra was posted and nothing already shown was posted again.
        backend.stop()
        NotificationSyncService.syncAndNotify(app)
        runFor(500)
        startBackend()
        backend.data["notifications"].asJsonArray.add(notification(4, "play_channel", "1"))
        backend.data["notifications"].asJsonArray.add(notification(5, "web_link", "https://www.visiontv.example/news"))
        // This sync posts only the two new entries, so three notifications show in total.
        NotificationSyncService.syncAndNotify(app)
        val all = posted(3)
        assertEquals(setOf("مباراة اليوم", "إشعار 4", "إشعار 5"), all.map { shadowOf(it).contentTitle.toString() }.toSet())

        // The notification's PendingIntent wraps an intent to MainActivity that carries
        // action_type and channel_id; opening it leads on to the player with that channel's stream
        // URL.
        val tap = shadowOf(all.first { shadowOf(it).contentTitle == "إشعار 4" }.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("play_channel", tap.getStringExtra("action_type"))
        assertEquals("1", tap.getStringExtra("channel_id"))
        assertEquals(backend.root + "streams/sport1/main.m3u8", started(open(tap)).getStringExtra("url"))
    }

    @Test
    fun homeSchedulesThePeriodicSyncWhoseRunPostsNotifications() {
        // Launching the home screen enqueues the unique periodic sync, tagged with the worker's
        // class name, and also posts the current newest entry.
        startProviders()
        launch<MainActivity>()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("visiontv_notification_periodic_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(work.tags.contains(NotificationWorker::class.java.name))
        posted(1)

        backend.data["notifications"].asJsonArray.add(notification(4, "play_match", "4"))
        // Runs NotificationWorker directly instead of waiting for the schedule. It must succeed
        // and post only the new entry, using backend id 4 as the notification id.
        val worker = TestListenableWorkerBuilder.from(app, NotificationWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        posted(2)
        assertEquals("إشعار 4", shadowOf(shadowOf(manager).getNotification(4)).contentTitle.toString())
    }

    @Test
    fun pushMessagesBecomeNotifications() {
        // The service is created through Robolectric so that onMessageReceived can be called with
        // hand-built data messages.
        val service = Robolectric.buildService(VisionFirebaseMessagingService::class.java).create().get()
        // notification_id becomes the notification's id and image becomes its big picture.
        // channel_id rides on the tap intent as action_value, with action_type play_channel.
        service.onMessageReceived(RemoteMessage.Builder("visiontv@fcm").setData(mapOf(
            "title" to "هدف!", "body" to "النجوم 1 - 0", "channel_id" to "2", "notification_id" to "77",
            "image" to backend.root + "uploads/banner.png",
        )).build())
        val goal = posted(1).single()
        assertEquals(goal, shadowOf(manager).getNotification(77))
        assertEquals("هدف!", shadowOf(goal).contentTitle.toString())
        assertTrue(goal.extras.containsKey(Notification.EXTRA_PICTURE))
        val tap = shadowOf(goal.contentIntent).savedIntent
        assertEquals("play_channel", tap.getStringExtra("action_type"))
        assertEquals("2", tap.getStringExtra("action_value"))

        // A message with only "message" and "id" still posts under id 78, with a default title and
        // the message as its text.
        service.onMessageReceived(RemoteMessage.Builder("visiontv@fcm").setData(mapOf("message" to "تذكير", "id" to "78")).build())
        posted(2)
        val reminder = shadowOf(manager).getNotification(78)!!
        assertEquals("🚨 Vision TV", shadowOf(reminder).contentTitle.toString())
        assertEquals("تذكير", shadowOf(reminder).contentText.toString())
    }
}
