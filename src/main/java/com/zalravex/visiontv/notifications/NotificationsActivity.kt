/*
 * Shows the user's notifications in a list and turns a tap on a row into an action: opening a web
 * link, or finding a playable channel and starting PlayerActivity. onCreate wires the views and
 * calls load. load fetches on a worker thread and switches between a status panel and the
 * RecyclerView. Adapter and Holder draw the rows and pass each tapped item to handle. Every
 * network call runs off the main thread, and every view change is posted back with runOnUiThread.
 */
package com.zalravex.visiontv.notifications

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalravex.visiontv.R
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.common.BottomNavHelper
import com.zalravex.visiontv.common.HeartbeatTracker
import com.zalravex.visiontv.model.AppNotification
import com.zalravex.visiontv.model.Channel
import com.zalravex.visiontv.model.LiveEvent
import com.zalravex.visiontv.player.PlayerActivity
import com.google.gson.Gson

import kotlin.concurrent.thread

class NotificationsActivity : AppCompatActivity() {
    /**
     * Created on first access, which happens inside load's worker thread; Kotlin's default lazy is
     * synchronized, so racing first accesses still share one instance.
     */
    private val api by lazy { ApiService(SessionStore(this)) }
    private lateinit var list: RecyclerView
    private lateinit var emptyContainer: View
    private lateinit var status: TextView
    private lateinit var retry: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        // The safe call means nothing is wired if the layout has no back view.
        findViewById<View>(R.id.notifications_back)?.setOnClickListener { finish() }
        BottomNavHelper.setup(this, "")
        list = findViewById(R.id.notifications_list)
        emptyContainer = findViewById(R.id.notifications_empty_container)
        status = findViewById(R.id.notifications_status)
        retry = findViewById(R.id.retry_notifications)
        list.layoutManager = LinearLayoutManager(this)
        // Retry reruns the whole load, so the panel is reset to its loading state before each new
        // fetch.
        retry.setOnClickListener { load() }
        load()
    }

    /**
     * The tracker is started in onResume and stopped in onPause, so each start pairs with a stop
     * around every visible period.
     */
    override fun onResume() { super.onResume(); HeartbeatTracker.start(this, "صندوق الإشعارات") }
    override fun onPause() { super.onPause(); HeartbeatTracker.stop() }

    /**
     * Resets to the loading state first, so an earlier list or retry button is hidden while the
     * new request runs.
     */
    private fun load() {
        emptyContainer.visibility = View.VISIBLE
        status.text = "جارٍ تحميل الإشعارات…"
        retry.visibility = View.GONE
        list.visibility = View.GONE
        thread {
            // runCatching catches any Throwable from the fetch, so a network or parse failure
            // reaches onFailure instead of ending the thread with an exception.
            runCatching { api.notifications() }.onSuccess { items: List<AppNotification> ->
                runOnUiThread {
                    // An empty result still shows retry, letting the user poll again.
                    if (items.isEmpty()) {
                        emptyContainer.visibility = View.VISIBLE
                        status.text = "لا توجد إشعارات حالياً"
                        retry.visibility = View.VISIBLE
                        list.visibility = View.GONE
                    } else {
                        emptyContainer.visibility = View.GONE
                        list.visibility = View.VISIBLE
                        // A fresh Adapter is built on each successful load; ::handle is bound to
                        // this activity.
                        list.adapter = Adapter(items, ::handle)
                    }
                }
            }.onFailure { runOnUiThread { emptyContainer.visibility = View.VISIBLE; status.text = "تعذر تحميل الإشعارات"; retry.visibility = View.VISIBLE; list.visibility = View.GONE } }
        }
    }

    private fun handle(item: AppNotification) {
        // Any other action_type, including null, does nothing on tap.
        when (item.action_type) {
            "web_link" -> item.action_value?.let { url ->
                // Only links starting with "http" are opened.
                if (url.startsWith("http")) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            "play_channel", "play_match" -> {
                // A missing or non-numeric value, such as "abc" giving null, returns before any
                // dialog is shown.
                val channelId = item.action_value?.toIntOrNull() ?: return
                // Cancelling only hides the dialog; the worker thread keeps running and still
                // shows the toast or starts the player afterwards.
                val progress = ProgressDialog(this).apply {
                    setMessage("جارٍ فتح القناة…")
                    setCancelable(true)
                    show()
                }
                thread {
                    // A failed channels() call is treated like "not found": getOrNull gives null,
                    // which leads into the event fallback.
                    var channel: Channel? = runCatching {
                        api.channels().firstOrNull { it.id == channelId }
                    }.getOrNull()

                    // Fall back to a live event on the same channel when the channel has no playable source.
                    if (channel == null || (channel.stream_url.isNullOrBlank() && channel.servers.isNullOrEmpty())) {
                        // Takes the first event whose channel_id matches and applies the same
                        // playable test used for the channel.
                        val event: LiveEvent? = runCatching {
                            api.events().firstOrNull { it.channel_id == channelId }
                        }.getOrNull()
                        if (event != null && !(event.stream_url.isNullOrBlank() && event.servers.isNullOrEmpty())) {
                            // Only these five fields are passed; the rest take whatever defaults
                            // Channel declares, so DRM and header extras come from those defaults.
                            channel = Channel(
                                id = event.channel_id,
                                name = event.channel_name ?: event.title,
                                stream_url = event.stream_url,
                                quality = event.quality ?: "Auto",
                                servers = event.servers
                            )
                        }
                    }

                    runOnUiThread {
                        // Wrapped because dismiss can throw if the activity's window is already
                        // gone.
                        runCatching { if (progress.isShowing) progress.dismiss() }
                        // Copying the var into a val lets the null check below smart-cast inside
                        // this lambda.
                        val resolvedChannel = channel
                        // Checked again because the fallback may have found no playable event,
                        // which leaves channel null or without a source.
                        if (resolvedChannel == null || (resolvedChannel.stream_url.isNullOrBlank() && resolvedChannel.servers.isNullOrEmpty())) {
                            Toast.makeText(this, "القناة غير متاحة حالياً", Toast.LENGTH_SHORT).show()
                            return@runOnUiThread
                        }
                        startActivity(Intent(this, PlayerActivity::class.java).apply {
                            putExtra("url", resolvedChannel.stream_url)
                            putExtra("channel_name", resolvedChannel.name)
                            putExtra("channel_id", resolvedChannel.id)
                            putExtra("quality", resolvedChannel.quality ?: "Auto")
                            putExtra("drm_scheme", resolvedChannel.drm_scheme)
                            putExtra("drm_license_url", resolvedChannel.drm_license_url)
                            putExtra("header_keys", resolvedChannel.header_keys)
                            putExtra("header_values", resolvedChannel.header_values)
                            // Added only for a non-empty server list; otherwise the extra is left
                            // out entirely.
                            resolvedChannel.servers?.takeIf { it.isNotEmpty() }?.let { putExtra("servers_json", Gson().toJson(it)) }
                            putExtra("channel_json", Gson().toJson(resolvedChannel))
                        })
                    }
                }
            }
        }
    }

    /**
     * Holds a fixed list with no diffing, so new data is shown by replacing the adapter.
     */
    private class Adapter(
        private val items: List<AppNotification>,
        private val click: (AppNotification) -> Unit
    ) : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))

        override fun getItemCount(): Int = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position], click)
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.notification_title)
        private val message: TextView = view.findViewById(R.id.notification_message)
        private val date: TextView = view.findViewById(R.id.notification_date)
        private val actionBadge: TextView = view.findViewById(R.id.notification_action_badge)

        fun bind(item: AppNotification, click: (AppNotification) -> Unit) {
            // A null title falls back to a default label; a null message or date becomes blank.
            title.text = item.title ?: "إشعار"
            message.text = item.message ?: ""
            date.text = item.sent_at ?: ""

            // The badge cases match the action types that handle acts on, so only actionable rows
            // show a badge.
            when (item.action_type) {
                "play_channel", "play_match" -> {
                    actionBadge.visibility = View.VISIBLE
                    actionBadge.text = "▶ اضغط للمشاهدة"
                }

                "web_link" -> {
                    actionBadge.visibility = View.VISIBLE
                    actionBadge.text = "🔗 فتح الرابط"
                }

                else -> {
                    actionBadge.visibility = View.GONE
                }
            }

            // The listener is set again on every bind, so a recycled row always reports the item
            // it currently shows.
            itemView.setOnClickListener { click(item) }
        }
    }
}
