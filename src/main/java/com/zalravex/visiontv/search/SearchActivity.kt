/*
 * Shows a searchable three-column grid of channels and opens the player for a tapped one. load
 * fetches the full list on a background thread into allChannels. Both that load and every text
 * change pass through filter, which narrows the list by name and hands it to ChannelAdapter. A tap
 * goes to onChannelClick, which picks a server and has launchPlayer decrypt stream URLs into
 * PlayerActivity extras.
 */
package com.zalravex.visiontv.search

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalravex.visiontv.R
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.api.CryptoService
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.common.HeartbeatTracker
import com.zalravex.visiontv.model.Channel
import com.zalravex.visiontv.model.ChannelServer
import com.zalravex.visiontv.player.PlayerActivity
import com.google.gson.Gson

import kotlin.concurrent.thread

class SearchActivity : AppCompatActivity() {
    private lateinit var status: TextView
    private lateinit var searchInput: EditText
    private lateinit var searchClear: TextView
    private lateinit var adapter: ChannelAdapter
    private val gson = Gson()
    /**
     * Stays empty until a load succeeds, which lets filter tell "still loading" apart from "no
     * matches".
     */
    private var allChannels: List<Channel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_search)
        val fa = ResourcesCompat.getFont(this, R.font.fontawesome)
        findViewById<TextView>(R.id.search_back).apply { typeface = fa; setOnClickListener { finish() } }
        status = findViewById(R.id.search_status); searchInput = findViewById(R.id.search_input)
        searchClear = findViewById<TextView>(R.id.search_clear).apply { typeface = fa; setOnClickListener { searchInput.setText("") } }
        adapter = ChannelAdapter(::onChannelClick)
        findViewById<RecyclerView>(R.id.search_list).apply { layoutManager = GridLayoutManager(this@SearchActivity, 3); adapter = this@SearchActivity.adapter }
        // Refilters on every keystroke, and the clear button shows only for non-blank text.
        searchInput.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit; override fun afterTextChanged(s: Editable?) = Unit; override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) { val q = s?.toString().orEmpty(); searchClear.visibility = if (q.isNotBlank()) View.VISIBLE else View.GONE; filter(q) } })
        load()
    }

    override fun onResume() { super.onResume(); HeartbeatTracker.start(this, "البحث عن قنوات") }
    override fun onPause() { super.onPause(); HeartbeatTracker.stop() }

    /**
     * On success the list is stored, then filtering with whatever the user has typed by then runs
     * on the UI thread. On failure only the status text changes.
     */
    private fun load() = thread { runCatching { ApiService(SessionStore(this)).channels() }.onSuccess { allChannels = it; runOnUiThread { filter(searchInput.text.toString()) } }.onFailure { runOnUiThread { status.text = "تعذر تحميل القنوات للبحث" } } }

    /**
     * A blank query keeps the whole list. Otherwise it does a case-insensitive substring match on
     * name, and channels with a null name never match; for example, " news " trims to "news" and
     * matches "World News". The status line shows only for an empty result, with its message
     * chosen by whether anything has loaded.
     */
    private fun filter(query: String) { val normalized = query.trim(); val filtered = if (normalized.isBlank()) allChannels else allChannels.filter { it.name?.contains(normalized, ignoreCase = true) == true }; adapter.submit(filtered); status.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE; if (filtered.isEmpty()) status.text = if (allChannels.isEmpty()) "جارٍ تحميل القنوات…" else "لا توجد قنوات مطابقة لبحثك" }

    /**
     * Takes the first server with a non-blank stream_url. If there is none, null makes
     * launchPlayer fall back to the channel's own stream_url.
     */
    private fun onChannelClick(channel: Channel) { if (isFinishing || isDestroyed) return; launchPlayer(channel, channel.servers.orEmpty().filter { !it.stream_url.isNullOrBlank() }.firstOrNull()) }

    /**
     * A blank decryption result shows a toast and returns without starting the player.
     */
    private fun launchPlayer(channel: Channel, server: ChannelServer?) { val decryptedUrl = CryptoService.decrypt(server?.stream_url ?: channel.stream_url); if (decryptedUrl.isBlank()) { Toast.makeText(this, "رابط البث غير متاح لهذه القناة", Toast.LENGTH_LONG).show(); return }
        // Decrypts every server's URL, not only the chosen one's, so the JSON extras carry
        // decrypted URLs.
        val decryptedServers = channel.servers?.map { it.copy(stream_url = CryptoService.decrypt(it.stream_url)) }; val decryptedChannel = channel.copy(stream_url = decryptedUrl, servers = decryptedServers)
        // Headers come from the chosen server when there is one, otherwise from the channel.
        // servers_json is added only when servers exist.
        startActivity(Intent(this, PlayerActivity::class.java).apply { putExtra("url", decryptedUrl); putExtra("channel_name", channel.name); putExtra("channel_id", channel.id); putExtra("quality", channel.quality); putExtra("drm_scheme", channel.drm_scheme); putExtra("drm_license_url", channel.drm_license_url); putExtra("header_keys", server?.header_keys ?: channel.header_keys); putExtra("header_values", server?.header_values ?: channel.header_values); if (!decryptedServers.isNullOrEmpty()) putExtra("servers_json", gson.toJson(decryptedServers)); putExtra("channel_json", gson.toJson(decryptedChannel)) })
    }

    private class ChannelAdapter(private val open: (Channel) -> Unit) : RecyclerView.Adapter<ChannelHolder>() { private var items: List<Channel> = emptyList()
        fun submit(value: List<Channel>) { items = value; notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder = ChannelHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))
        override fun onBindViewHolder(holder: ChannelHolder, position: Int) = holder.bind(items[position], open)
        override fun getItemCount(): Int = items.size }

    /**
     * The tag records which logo this row currently expects. Full http URLs are used as they are,
     * and other names get an uploads/ prefix unless they already start with it.
     */
    private class ChannelHolder(view: View) : RecyclerView.ViewHolder(view) { fun bind(channel: Channel, open: (Channel) -> Unit) { itemView.findViewById<TextView>(R.id.channel_name).text = channel.name ?: "Channel ${channel.id}"; val logoView = itemView.findViewById<ImageView>(R.id.channel_logo); logoView.setImageDrawable(null); val logo = channel.logo?.takeIf { it.isNotBlank() }; logoView.tag = logo; if (logo != null) { val url = when { logo.startsWith("http", true) -> logo; logo.startsWith("uploads/", true) -> "https://www.media-host.example/live/$logo"; else -> "https://www.media-host.example/live/uploads/$logo" }
                    // A failed download yields null and leaves the image cleared. The bitmap is
                    // applied only if the tag still matches, so late results for recycled rows are
                    // dropped.
                    thread { val bitmap = runCatching { java.net.URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull(); logoView.post { if (bitmap != null && logoView.tag == logo) logoView.setImageBitmap(bitmap) } } }
                itemView.setOnClickListener { open(channel) } } }
}
