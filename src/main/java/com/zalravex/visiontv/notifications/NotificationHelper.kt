/*
 * Posts high-priority alerts on one notification channel, which it creates again before each alert
 * is shown. On a worker thread, showNotification builds a tap intent for MainActivity that carries
 * the action extras. It adds the app icon as the large icon and, when an image path is given, a
 * downloaded picture that replaces the default big-text style. The caller's notificationId serves
 * as both the PendingIntent request code and the notification id, so a repeated id updates the
 * earlier alert instead of adding another.
 */
package com.zalravex.visiontv.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zalravex.visiontv.MainActivity
import com.zalravex.visiontv.R
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object NotificationHelper {
    const val CHANNEL_ID = "visiontv_alerts_channel"
    private val CHANNEL_NAME = "تنبيهات Vision TV"
    private val CHANNEL_DESC = "تنبيهات المباريات والقنوات والأخبار المباشرة"

    fun createNotificationChannel(context: Context) {
        // Channels exist only from API 26, so older devices skip this and rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                description = CHANNEL_DESC
                enableLights(true)
                enableVibration(true)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel with an existing id makes no duplicate, and the importance chosen
            // the first time stays in force.
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showNotification(
        context: Context,
        notificationId: Int,
        title: String,
        message: String,
        actionType: String? = null,
        actionValue: String? = null,
        imagePath: String? = null
    ) {
        createNotificationChannel(context)

        // Execute media fetch and notification delivery in background thread
        thread {
            // Create an intent to open MainActivity
            val intent = Intent(context, MainActivity::class.java).apply {
                action = "OPEN_PLAYER_ACTIVITY"
                // If MainActivity is already running in the task, the activities above it are
                // cleared and that instance gets the intent through onNewIntent.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("action_type", actionType)
                putExtra("action_value", actionValue)
                if (!actionValue.isNullOrBlank()) {
                    putExtra("channel_id", actionValue) // Also pass the value as a channel id
                }
            }

            // Intents that differ only in extras count as equal. Using the id as request code
            // keeps one PendingIntent per notification, so FLAG_UPDATE_CURRENT does not overwrite
            // another alert's extras. FLAG_IMMUTABLE satisfies the mutability flag that API 31
            // requires.
            val pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Decode branding app icon for the notification Large Icon
            val appIconBitmap = try {
                BitmapFactory.decodeResource(context.resources, R.mipmap.appicon)
            } catch (_: Throwable) {
                null
            }

            // BigTextStyle shows the whole message when the alert is expanded, and it stays in
            // place unless a picture loads.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification) // Standard drawable for status bar
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)

            // Set logo large icon if available
            if (appIconBitmap != null) {
                builder.setLargeIcon(appIconBitmap)
            }

            // If imagePath is provided, try fetching and displaying a BigPictureStyle
            if (!imagePath.isNullOrBlank()) {
                val fullImageUrl = if (imagePath.startsWith("http", ignoreCase = true)) {
                    imagePath
                } else {
                    // This prefix check ignores case, unlike the same URL rule in
                    // NewsDetailActivity.
                    if (imagePath.startsWith("uploads/", ignoreCase = true)) {
                        "https://www.media-host.example/live/$imagePath"
                    } else {
                        "https://www.media-host.example/live/uploads/$imagePath"
                    }
                }

                // Fetch bitmap safely off the main thread
                val bitmap = try {
                    val url = URL(fullImageUrl)
                    val connection = url.openConnection() as HttpURLConnection
                    // Each timeout caps its phase at 6 seconds. A slow host then ends in the
                    // catch, and the alert is posted without the picture.
                    connection.connectTimeout = 6000
                    connection.readTimeout = 6000
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } catch (_: Throwable) {
                    null
                }

                if (bitmap != null) {
                    // This replaces BigTextStyle, so the message moves to the summary line under
                    // the picture.
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setBigContentTitle(title)
                            .setSummaryText(message)
                    )
                }
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, builder.build())
        }
    }
}
