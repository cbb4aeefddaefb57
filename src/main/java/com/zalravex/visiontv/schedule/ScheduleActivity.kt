/*
 * Shows a list of live match events for yesterday, today or tomorrow, and opens the chosen match
 * in the player. A background thread fetches every event once into the events field, and filter()
 * then picks the selected day's events and hands them to EventAdapter. The adapter puts an ad row
 * after every second match. EventHolder draws each match and loads its team logos on worker
 * threads, while AdHolder loads one banner per view. Tapping a match goes back to openEvent(),
 * which blocks ended or postponed matches and sends the decrypted stream URLs to PlayerActivity.
 */
package com.zalravex.visiontv.schedule

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalravex.visiontv.R
import com.zalravex.visiontv.ads.AdManager
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.api.CryptoService
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.common.BottomNavHelper
import com.zalravex.visiontv.common.HeartbeatTracker
import com.zalravex.visiontv.model.LiveEvent
import com.zalravex.visiontv.player.PlayerActivity
import com.google.gson.Gson
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread

class ScheduleActivity : AppCompatActivity() {
    private lateinit var adapter: EventAdapter
    /**
     * Stays empty until load() succeeds, so a tab tapped before then shows the empty view.
     */
    private var events: List<LiveEvent> = emptyList()
    /**
     * Day offset from the current date: -1, 0 or 1, set by the three tab listeners and read by
     * filter() and updateDayTabs().
     */
    private var selectedDay: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        adapter = EventAdapter(this) { openEvent(it) }
        findViewById<RecyclerView>(R.id.schedule_list).apply {
            layoutManager = LinearLayoutManager(this@ScheduleActivity)
            adapter = this@ScheduleActivity.adapter
        }

        // Each tab sets the offset first, then restyles the tabs and filters again, so the list
        // always matches the highlighted tab.
        findViewById<View>(R.id.yesterday).setOnClickListener {
            selectedDay = -1
            updateDayTabs()
            filter()
        }
        findViewById<View>(R.id.today).setOnClickListener {
            selectedDay = 0
            updateDayTabs()
            filter()
        }
        findViewById<View>(R.id.tomorrow).setOnClickListener {
            selectedDay = 1
            updateDayTabs()
            filter()
        }
        findViewById<View>(R.id.schedule_back).setOnClickListener { finish() }
        // The lookup is nullable, so a layout without this container simply gets no top banner.
        findViewById<FrameLayout?>(R.id.banner_schedule)?.let {
            AdManager.loadBanner(this, it, "Free", "schedule_top")
        }
        BottomNavHelper.setup(this, BottomNavHelper.TAB_MATCHES)
        // Highlights today's tab before the first fetch, since selectedDay starts at 0.
        updateDayTabs()
        load()
    }

    override fun onResume() {
        super.onResume()
        // Heartbeats run only while the screen is in the foreground and are stopped in onPause.
        HeartbeatTracker.start(this, "جدول المباريات")
    }

    override fun onPause() {
        super.onPause()
        HeartbeatTracker.stop()
    }

    /**
     * The network call runs on a new thread, and the list is only touched again through
     * runOnUiThread.
     */
    private fun load() = thread {
        runCatching { ApiService(SessionStore(this)).events() }
            .onSuccess { response ->
                events = response
                runOnUiThread { filter() }
            }
            .onFailure {
                runOnUiThread {
                    findViewById<TextView>(R.id.schedule_empty).text =
                        "تعذر تحميل جدول المباريات"
                }
            }
    }

    private fun filter() {
        // Calendar.add rolls over month and year ends, so -1 on the first day of a year gives the
        // last day of the previous year.
        val selectedDate = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, selectedDay)
        }
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedDate.time)
        // This is a prefix match on the local date in yyyy-MM-dd form, so event_date must start
        // with that form, and events with a null date never show.
        val filtered = events.filter { it.event_date?.startsWith(date) == true }
        adapter.submit(filtered)
        findViewById<TextView>(R.id.schedule_empty).visibility =
            if (filtered.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun updateDayTabs() {
        findViewById<View>(R.id.yesterday_bg).setBackgroundResource(
            if (selectedDay == -1) R.drawable.bg_schedule_tab_active
            else R.drawable.bg_schedule_tab
        )
        findViewById<View>(R.id.today_bg).setBackgroundResource(
            if (selectedDay == 0) R.drawable.bg_schedule_tab_active
            else R.drawable.bg_schedule_tab
        )
        findViewById<View>(R.id.tomorrow_bg).setBackgroundResource(
            if (selectedDay == 1) R.drawable.bg_schedule_tab_active
            else R.drawable.bg_schedule_tab
        )
    }

    /**
     * Applies the same status rules as EventHolder.bind. For example, status 0 with only
     * team1_score set is not postponed, because both scores must be null, so it counts as ended.
     * Status 1 or 2 passes both checks.
     */
    private fun openEvent(event: LiveEvent) {
        // Status 3, or status 0 without any score, means postponed; status 0 with a score means ended
        val postponed = event.status == 3 || (event.status == 0 && event.team1_score == null && event.team2_score == null)
        val ended = event.status == 0 && !postponed
        
        if (ended) {
            Toast.makeText(this, "هذه المباراة منتهية بالفعل", Toast.LENGTH_LONG).show()
            return
        }
        if (postponed) {
            Toast.makeText(this, "هذه المباراة مأجلة إلى موعد لاحق", Toast.LENGTH_LONG).show()
            return
        }

        // The event is opened only when the primary URL decrypts to a non-blank value, and the
        // servers list is not checked for this.
        val primaryUrl = CryptoService.decrypt(event.stream_url)
        if (primaryUrl.isNullOrBlank()) {
            Toast.makeText(this, "البث غير متاح حاليًا", Toast.LENGTH_LONG).show()
            return
        }
        // Copies are decrypted, so the event keeps its encrypted URLs for the next tap.
        val servers = event.servers?.map { it.copy(stream_url = CryptoService.decrypt(it.stream_url)) }
        // An empty or null servers list adds no servers_json extra at all.
        val serversJson = servers?.takeIf { it.isNotEmpty() }?.let { Gson().toJson(it) }
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra("url", primaryUrl)
            // Falls back to the event title when no channel name is set.
            putExtra("channel_name", event.channel_name ?: event.title)
            putExtra("channel_id", event.channel_id)
            putExtra("quality", event.quality)
            if (!serversJson.isNullOrBlank()) putExtra("servers_json", serversJson)
        })
    }

    /**
     * Rows of the merged list: a match or the single shared Ad marker.
     */
    private sealed class ScheduleItem {
        data class Match(val event: LiveEvent) : ScheduleItem()
        object Ad : ScheduleItem()
    }

    private class EventAdapter(
        private val activity: Activity,
        private val open: (LiveEvent) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items = listOf<ScheduleItem>()

        /**
         * Rebuilds the whole list on each call. For example, 5 events give M M Ad M M Ad M and 4
         * give M M Ad M M, so n events produce n + (n-1)/2 rows, and an empty list produces none.
         */
        fun submit(source: List<LiveEvent>) {
            val merged = mutableListOf<ScheduleItem>()
            // An ad slot after every second match, never at the end of the list
            source.forEachIndexed { index, event ->
                merged += ScheduleItem.Match(event)
                if ((index + 1) % 2 == 0 && index < source.size - 1) {
                    merged += ScheduleItem.Ad
                }
            }
            items = merged
            notifyDataSetChanged()
        }

        /**
         * The row kind decides the view type, and onBindViewHolder casts the holder on the same
         * kind, so the two must stay in step.
         */
        override fun getItemViewType(position: Int): Int =
            when (items[position]) {
                is ScheduleItem.Match -> TYPE_MATCH
                is ScheduleItem.Ad -> TYPE_AD
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any view type other than TYPE_MATCH inflates the ad layout.
            return if (viewType == TYPE_MATCH) {
                EventHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false)
                )
            } else {
                AdHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_schedule_ad, parent, false)
                )
            }
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is ScheduleItem.Match -> (holder as EventHolder).bind(item.event, open)
                is ScheduleItem.Ad -> (holder as AdHolder).bind(activity)
            }
        }

        companion object {
            private const val TYPE_MATCH = 0
            private const val TYPE_AD = 1
        }
    }

    private class EventHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(event: LiveEvent, open: (LiveEvent) -> Unit) {
            // A score is shown only when both scores are present, otherwise "VS".
            val score = if (event.team1_score != null && event.team2_score != null) {
                "${event.team1_score} - ${event.team2_score}"
            } else "VS"
            
            val postponed = event.status == 3 || (event.status == 0 && event.team1_score == null && event.team2_score == null)
            val ended = event.status == 0 && !postponed

            itemView.findViewById<TextView>(R.id.event_team1).text =
                event.team1_name ?: "الفريق الأول"
            itemView.findViewById<TextView>(R.id.event_team2).text =
                event.team2_name ?: "الفريق الثاني"
            itemView.findViewById<TextView>(R.id.event_score).text = score
            itemView.findViewById<TextView>(R.id.event_time).text = timeOf(event.event_date)
            
            val statusTv = itemView.findViewById<TextView>(R.id.event_status)
            // A live status is checked first, so status 1 never shows as postponed or ended.
            // Statuses other than 0, 1 and 3 fall through to the not-started label.
            if (event.status == 1) {
                statusTv.text = "جارية"
                statusTv.setBackgroundResource(R.drawable.bg_event_status_live)
            } else if (postponed) {
                statusTv.text = "مأجلة"
                statusTv.setBackgroundResource(R.drawable.bg_event_status_postponed)
            } else if (ended) {
                statusTv.text = "منتهية"
                statusTv.setBackgroundResource(R.drawable.bg_event_status_ended)
            } else {
                statusTv.text = "لم تبدأ"
                statusTv.setBackgroundResource(R.drawable.bg_event_status)
            }
            
            itemView.findViewById<TextView>(R.id.event_tournament).text =
                "🏆 " + (event.title ?: "")
            itemView.findViewById<TextView>(R.id.event_channel).text =
                "📺 " + (event.channel_name ?: "")
            loadLogo(
                itemView.findViewById<ImageView>(R.id.event_team1_logo),
                event.team1_logo,
            )
            loadLogo(
                itemView.findViewById<ImageView>(R.id.event_team2_logo),
                event.team2_logo,
            )
            itemView.setOnClickListener { open(event) }
        }

        /**
         * Takes the first HH:MM after a 'T' or whitespace. For example, a value ending in
         * T18:30:00 gives 18:30, and a value with no such time gives an empty string.
         */
        private fun timeOf(value: String?): String {
            if (value.isNullOrBlank()) return ""
            return Regex("(?:T|\\s)(\\d{2}:\\d{2})").find(value)?.groupValues?.get(1).orEmpty()
        }

        private fun loadLogo(image: ImageView, path: String?) {
            // Clears the image first, so a recycled row never shows the previous event's logo
            // while loading.
            image.setImageDrawable(null)
            // A download still running for the previous event sees another tag and is dropped.
            image.tag = path
            if (path.isNullOrBlank()) return
            // Full http(s) paths are used as given. A path starting with uploads/ gets only the
            // media base, and any other path gets the base plus uploads/.
            val url = when {
                path.startsWith("http", ignoreCase = true) -> path
                path.startsWith("uploads/") -> "https://media.example/live/$path"
                else -> "https://media.example/live/uploads/$path"
            }
            // Each bind starts a new download with no cache. A failed open or decode gives null,
            // and the image is then left empty.
            thread {
                val bitmap = runCatching {
                    URL(url).openStream().use(BitmapFactory::decodeStream)
                }.getOrNull()
                // post() brings the result back to the UI thread, because views may only be
                // changed there.
                image.post {
                    if (bitmap != null && image.tag == path) image.setImageBitmap(bitmap)
                }
            }
        }
    }

    private class AdHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val container: FrameLayout = view.findViewById(R.id.schedule_ad_container)
        /**
         * Set per holder, so a recycled ad row keeps the banner it already loaded instead of
         * requesting another one.
         */
        private var isLoaded = false

        fun bind(activity: Activity) {
            if (isLoaded) return
            isLoaded = true
            AdManager.loadBanner(activity, container, "Free", "schedule_between")
        }
    }
}
