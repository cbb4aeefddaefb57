/*
 * Receives Firebase Cloud Messaging callbacks. On each token refresh it subscribes the device to
 * the shared topic. On each incoming message it builds a title, body, action and image, preferring
 * the notification payload and falling back to several data-map keys, then hands them to
 * NotificationHelper to post. Failures in either path are only logged.
 */
package com.zalravex.visiontv.notifications

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random

/**
 * Entry-point service for Firebase Cloud Messages.
 * Handles token renewal and foreground message display.
 */
class VisionFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Firebase calls this when the registration token changes. The subscription is asynchronous
     * and its listener only logs the outcome, so a failed subscription is not retried here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM Token received: $token")
        
        // Ensure all users are subscribed to the global "all_users" topic
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALL_USERS)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Successfully subscribed to topic: $TOPIC_ALL_USERS")
                } else {
                    Log.e(TAG, "Failed to subscribe to topic: $TOPIC_ALL_USERS", task.exception)
                }
            }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val from = remoteMessage.from
        Log.d(TAG, "From: $from")

        try {
            val data = remoteMessage.data
            val notification = remoteMessage.notification

            // Best-effort parsing of fields
            val title = notification?.title ?: data["title"] ?: "🚨 Vision TV" // Fallback
            val body = notification?.body ?: data["message"] ?: data["body"] ?: ""
            
            // An explicit action_type wins; otherwise a channel_id alone implies "play_channel".
            // For example, data {channel_id=7} gives actionType "play_channel" and actionValue
            // "7".
            val actionType = data["action_type"] ?: if (data.containsKey("channel_id")) "play_channel" else null
            val actionValue = data["action_value"] ?: data["channel_id"]
            val imageUrl = notification?.imageUrl?.toString() ?: data["image"] ?: data["image_url"]
            
            // Generate a deterministic or random notification ID
            val notificationId = data["notification_id"]?.toIntOrNull()
                ?: data["id"]?.toIntOrNull()
                ?: Random.nextInt(1000, 99999)

            Log.d(TAG, "Displaying notification: title=$title, actionType=$actionType, actionValue=$actionValue")

            // Show Android notification
            NotificationHelper.showNotification(
                applicationContext,
                notificationId,
                title,
                body,
                actionType,
                actionValue,
                imageUrl
            )
            
        } catch (e: Exception) {
            // Any parsing or display exception is caught here, so one malformed message cannot
            // crash the service.
            Log.e(TAG, "Error handling FCM message", e)
        }
    }

    companion object {
        private const val TAG = "VisionFCM"
        const val TOPIC_ALL_USERS = "all_users"
    }
}
