/*
 * Sends a heartbeat for the current page and optional channel every 30 seconds through a
 * main-thread Handler, running each network call on a new background thread. start cancels any
 * earlier loop before it posts a new one. stop removes the pending post.
 */
package com.zalravex.visiontv.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.SessionStore
import kotlin.concurrent.thread

object HeartbeatTracker {

    private val handler = Handler(Looper.getMainLooper())
    private var currentRunnable: Runnable? = null

    private var currentPage: String = ""
    private var currentChannelId: Int? = null

    fun start(context: Context, pageName: String, channelId: Int? = null) {
        stop()
        currentPage = pageName
        currentChannelId = channelId
        val appContext = context.applicationContext

        currentRunnable = object : Runnable {
            override fun run() {
                val page = currentPage
                val channel = currentChannelId
                // A blank page name skips the request, but the loop still reschedules itself.
                if (page.isNotBlank()) {
                    thread {
                        // Any failure in the call is swallowed, so the background thread does not
                        // crash.
                        runCatching {
                            ApiService(SessionStore(appContext)).heartbeat(page, channel)
                        }
                    }
                }
                handler.postDelayed(this, 30_000)
            }
        }
        handler.post(currentRunnable!!)
    }

    fun stop() {
        currentRunnable?.let { handler.removeCallbacks(it) }
        currentRunnable = null
    }
}
