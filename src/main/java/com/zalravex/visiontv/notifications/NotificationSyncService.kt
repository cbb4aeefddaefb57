/*
 * Runs a notification sync on a new thread and returns that thread so a caller can join it. The
 * sync fetches the server's notifications and keeps only those whose id is above the highest id
 * stored in private preferences. It saves the new highest id and passes each kept item to
 * NotificationHelper. When no id has been stored yet, only the newest item is shown.
 */
package com.zalravex.visiontv.notifications

import android.content.Context
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.SessionStore
import kotlin.concurrent.thread

object NotificationSyncService {
    private const val PREFS_NAME = "visiontv_notifications_prefs"
    private const val KEY_LAST_ID = "last_notified_id"

    fun syncAndNotify(context: Context): Thread {
        return thread {
            try {
                val store = SessionStore(context)
                val apiService = ApiService(store)
                // A failed fetch counts as empty, so the stored id stays unchanged and the next
                // sync tries again.
                val items = try { apiService.notifications() } catch (_: Throwable) { null }
                if (items.isNullOrEmpty()) return@thread

                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val lastId = prefs.getInt(KEY_LAST_ID, 0)

                // Filter and sort new notifications that arrived after the last displayed id
                val newItems = items.filter { it.id > lastId }.sortedBy { it.id }
                if (newItems.isEmpty()) return@thread

                // Update the last notified id to the highest new notification id
                val maxFetchedId = newItems.maxOf { it.id }
                // The id is saved before the alerts are posted, so an item is never shown twice
                // even if posting fails.
                prefs.edit().putInt(KEY_LAST_ID, maxFetchedId).apply()

                // Trigger OS notifications
                val toShow = if (lastId == 0) {
                    // A stored value of 0 also means the key is missing. Items with ids of 0 or
                    // below are never shown.
                    listOf(newItems.last()) // Just show the latest notification on first run
                } else {
                    newItems
                }

                toShow.forEach { item ->
                    NotificationHelper.showNotification(
                        context = context,
                        notificationId = item.id,
                        title = item.title ?: "🚨 Vision TV",
                        message = item.message ?: "",
                        actionType = item.action_type,
                        actionValue = item.action_value,
                        imagePath = item.image
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
