package com.zalravex.visiontv.notifications

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class NotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        const val WORK_NAME = "visiontv_notification_periodic_sync"
        private const val TAG = "NotificationWorker"
    }

    override suspend fun doWork(): Result {
        return try {
            Log.d(TAG, "Starting periodic notification background sync...")
            // The work waits for the sync's thread, so it ends only after the fetch. The sync's
            // failures are caught inside that thread and never reach this catch.
            NotificationSyncService.syncAndNotify(applicationContext).join()
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "NotificationWorker execution failed", e)
            Result.retry()
        }
    }
}
