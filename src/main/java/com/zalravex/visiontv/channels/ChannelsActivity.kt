/*
 * Shows live channels in two stages: first a tree of channel packages loaded once, then the
 * channel grid of a chosen leaf package, from which the player is started. Packages are kept only
 * if active, sorted by sort_order and shown one level at a time by parent_id, while packagePath
 * records the opened packages so that back navigation and retry know the current position. Network
 * calls run on plain threads and post their results to the UI thread; channel loads carry a
 * navigationVersion stamp so that a reply arriving after the user has moved on is dropped. Before
 * the player opens, stream URLs go through CryptoService.decrypt. A companion-level cache and
 * thread pool load downscaled images for both grids.
 */
package com.zalravex.visiontv.channels

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalravex.visiontv.R
import com.zalravex.visiontv.ads.AdManager
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.api.CryptoService
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.common.BottomNavHelper
import com.zalravex.visiontv.common.HeartbeatTracker
import com.zalravex.visiontv.model.Channel
import com.zalravex.visiontv.model.ChannelPackage
import com.zalravex.visiontv.model.ChannelServer
import com.zalravex.visiontv.player.PlayerActivity
import com.zalravex.visiontv.search.SearchActivity
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class ChannelsActivity : AppCompatActivity() {
    private lateinit var list: RecyclerView
    private lateinit var packages: RecyclerView
    private lateinit var status: TextView
    private lateinit var retry: Button
    /**
     * Every active package from the last successful load, already sorted; empty means packages
     * have not loaded yet, which is how retry decides what to reload.
     */
    private var allPackages: List<ChannelPackage> = emptyList()
    /**
     * Stack of opened packages, root first; the last entry is the parent of the shown level or,
     * when channels are shown, the package whose channels they are.
     */
    private val packagePath = mutableListOf<ChannelPackage>()
    // Bumped on every navigation so that stale channel loads are ignored
    private var navigationVersion = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels)
        list = findViewById(R.id.recycler_channels)
        status = findViewById(R.id.channels_status)
        retry = findViewById(R.id.retry_channels)
        packages = findViewById(R.id.packages_list)
        val landscape = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // Both grids share one column count: 5 in landscape, 3 in portrait. It is chosen once per
        // creation.
        val spanCount = if (landscape) 5 else 3
        list.layoutManager = GridLayoutManager(this, spanCount)
        packages.layoutManager = GridLayoutManager(this, spanCount)
        findViewById<View>(R.id.channels_back).setOnClickListener { navigateBack() }
        // The system back gesture takes the same path as the on-screen back button, so both pop
        // packagePath the same way.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { navigateBack() }
        })
        retry.setOnClickListener {
            // Retry goes back to whichever load last failed: packages if none are held, else the
            // channels of the last opened package, or the plain channels endpoint when the path is
            // empty.
            if (allPackages.isEmpty()) loadPackages() else loadChannels(packagePath.lastOrNull()?.let { "channels?package_id=${it.id}" } ?: "channels")
        }
        findViewById<View>(R.id.channels_search).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        // The banner is only requested when the layout has a container for it, as the lookup may
        // return null.
        findViewById<FrameLayout?>(R.id.banner_channels)?.let { AdManager.loadBanner(this, it, "Free", "channels_list") }
        BottomNavHelper.setup(this, BottomNavHelper.TAB_LIVE)
        loadPackages()
    }

    override fun onResume() {
        super.onResume()
        // Heartbeats are bracketed by onResume and onPause, so they run only while this screen is
        // in the foreground.
        HeartbeatTracker.start(this, "قائمة القنوات")
    }

    override fun onPause() {
        super.onPause()
        HeartbeatTracker.stop()
    }

    private fun navigateBack() {
        // Raising the counter first makes any channel load still in flight fail its stamp check,
        // so its result cannot overwrite the level shown next.
        navigationVersion++
        if (list.visibility == View.VISIBLE) {
            list.visibility = View.GONE
            packagePath.removeLastOrNull()
            showPackageLevel(packagePath.lastOrNull()?.id)
        } else if (packagePath.isNotEmpty()) {
            packagePath.removeAt(packagePath.lastIndex)
            showPackageLevel(packagePath.lastOrNull()?.id)
        } else {
            // Already at the root level with nothing to pop, so back leaves the screen.
            finish()
        }
    }

    private fun loadPackages() {
        packages.visibility = View.GONE
        list.visibility = View.GONE
        retry.visibility = View.GONE
        status.visibility = View.VISIBLE
        status.text = "جارٍ تحميل الأقسام…"
        thread {
            // A new ApiService and SessionStore are built for each load, on the worker thread.
            runCatching { ApiService(SessionStore(this)).packages() }.onSuccess { data ->
                runOnUiThread {
                    // Inactive packages are removed before any level is built, so an inactive
                    // parent can never be opened and its children stay unreachable.
                    allPackages = data.filter { it.is_active }.sortedBy { it.sort_order }
                    showPackageLevel(null)
                }
            }.onFailure { runOnUiThread { status.text = "تعذر تحميل الأقسام. تحقق من الإنترنت ثم أعد المحاولة."; retry.visibility = View.VISIBLE } }
        }
    }

    private fun showPackageLevel(parentId: Int?) {
        list.visibility = View.GONE
        packages.visibility = View.VISIBLE
        retry.visibility = View.GONE
        // A level is every package whose parent_id equals the given id; root packages are those
        // with a null parent_id.
        val level = allPackages.filter { it.parent_id == parentId }
        packages.adapter = PackageAdapter(level) { pkg -> openPackage(pkg) }
        status.visibility = View.VISIBLE
        status.text = if (level.isEmpty()) "لا توجد أقسام متوفرة" else if (parentId == null) "اختر باقة لعرض القنوات" else "اختر باقة فرعية"
    }

    private fun openPackage(selectedPackage: ChannelPackage) {
        // A package with no children among the loaded packages is treated as a leaf and loads
        // channels instead of another level.
        val children = allPackages.filter { it.parent_id == selectedPackage.id }
        // Pushed before either branch, so navigateBack has an entry to pop whether a sub-level or
        // channels are shown.
        packagePath.add(selectedPackage)
        if (children.isNotEmpty()) showPackageLevel(selectedPackage.id)
        else loadChannels("channels?package_id=${selectedPackage.id}")
    }

    private fun loadChannels(endpoint: String = intent.getStringExtra("endpoint") ?: "channels") {
        // Each load takes a new stamp; the callbacks apply results only if no navigation or newer
        // load has happened since.
        val requestVersion = ++navigationVersion
        packages.visibility = View.GONE
        list.visibility = View.GONE
        retry.visibility = View.GONE
        status.visibility = View.VISIBLE
        status.text = "جارٍ تحميل القنوات…"
        thread {
            runCatching { ApiService(SessionStore(this)).channels(endpoint) }
                .onSuccess { channels -> runOnUiThread { if (requestVersion == navigationVersion && !isFinishing) showChannels(channels) } }
                .onFailure { error -> runOnUiThread { if (requestVersion == navigationVersion && !isFinishing) showError(error) } }
        }
    }

    private fun showChannels(channels: List<Channel>) {
        // An empty reply keeps the status text visible and offers retry instead of showing an
        // empty grid.
        if (channels.isEmpty()) {
            status.text = "لا توجد قنوات متاحة حاليًا"
            retry.visibility = View.VISIBLE
            return
        }
        status.visibility = View.GONE
        list.visibility = View.VISIBLE
        list.adapter = ChannelAdapter(channels) { openChannel(it) }
    }

    private fun showError(error: Throwable) {
        status.text = "تعذر تحميل القنوات. تحقق من اتصال الإنترنت ثم أعد المحاولة."
        retry.visibility = View.VISIBLE
        error.printStackTrace()
    }

    private fun openChannel(channel: Channel) {
        if (isFinishing || isDestroyed) return
        // Servers with a null or blank stream_url are skipped; the first usable one, if any,
        // becomes the stream, otherwise the channel's own fields are used.
        val variants = channel.servers.orEmpty().filter { !it.stream_url.isNullOrBlank() }
        launchPlayer(channel, variants.firstOrNull())
    }

    private fun launchPlayer(channel: Channel, server: ChannelServer?) {
        // The server URL wins over the channel URL; the Toast below covers the case where the
        // decrypted result is blank.
        val url = CryptoService.decrypt(server?.stream_url ?: channel.stream_url)
        if (url.isBlank()) {
            Toast.makeText(this, "رابط البث غير متاح لهذه القناة", Toast.LENGTH_LONG).show()
            return
        }
        // Every listed server is decrypted, including blank ones skipped above, so the player
        // receives the full server list with usable URLs.
        val decryptedServers = channel.servers?.map { it.copy(stream_url = CryptoService.decrypt(it.stream_url)) }
        // The copy sent as channel_json carries the decrypted URL in place of the stored one.
        val safeChannel = channel.copy(stream_url = url, servers = decryptedServers)
        val playerIntent = Intent(this, PlayerActivity::class.java)
            .putExtra("url", url)
            .putExtra("channel_name", channel.name)
            .putExtra("channel_id", channel.id)
            .putExtra("quality", channel.quality)
            .putExtra("drm_scheme", channel.drm_scheme)
            .putExtra("drm_license_url", channel.drm_license_url)
            .putExtra("header_keys", server?.header_keys ?: channel.header_keys)
            .putExtra("header_values", server?.header_values ?: channel.header_values)
        // servers_json is added only when the channel has at least one server.
        if (!decryptedServers.isNullOrEmpty()) playerIntent.putExtra("servers_json", Gson().toJson(decryptedServers))
        playerIntent.putExtra("channel_json", Gson().toJson(safeChannel))
        startActivity(playerIntent)
    }

    private class ChannelAdapter(private val channels: List<Channel>, private val open: (Channel) -> Unit) : RecyclerView.Adapter<ChannelHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
            return ChannelHolder(view)
        }
        override fun getItemCount() = channels.size
        override fun onBindViewHolder(holder: ChannelHolder, position: Int) = holder.bind(channels[position], open)
    }

    private class ChannelHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(channel: Channel, open: (Channel) -> Unit) {
            // A missing name falls back to a label built from the channel id.
            itemView.findViewById<TextView>(R.id.channel_name).text = channel.name ?: "Channel ${channel.id}"
            loadImage(itemView.findViewById(R.id.channel_logo), channel.logo)
            itemView.setOnClickListener { open(channel) }
        }
    }

    private class PackageAdapter(private val items: List<ChannelPackage>, private val select: (ChannelPackage) -> Unit) : RecyclerView.Adapter<PackageHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_package, parent, false)
            return PackageHolder(view)
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: PackageHolder, position: Int) = holder.bind(items[position], select)
    }

    private class PackageHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: ChannelPackage, select: (ChannelPackage) -> Unit) {
            itemView.findViewById<TextView>(R.id.package_name).text = item.name ?: "باقة"
            // The text fallback is shown only when no image path exists; a failed download leaves
            // the image empty without showing it.
            itemView.findViewById<TextView>(R.id.package_fallback_icon).visibility =
                if (item.image.isNullOrBlank()) View.VISIBLE else View.GONE
            loadImage(itemView.findViewById(R.id.package_image), item.image)
            itemView.setOnClickListener { select(item) }
        }
    }

    companion object {
        /**
         * No sizeOf override, so the limit counts entries: up to 120 bitmaps of any size, shared
         * by both grids and every instance of the activity.
         */
        private val imageCache = LruCache<String, Bitmap>(120)
        /**
         * At most three image downloads run at once; the pool lives as long as the process.
         */
        private val imageExecutor = Executors.newFixedThreadPool(3)

        private fun loadImage(image: ImageView, path: String?) {
            // Relative paths are resolved against the media host
            val url = when {
                path.isNullOrBlank() -> null
                // Paths starting with http are used as they are; other relative paths are put
                // under the media host's uploads folder, so "logo.png" and "uploads/logo.png"
                // resolve to the same URL.
                path.startsWith("http", ignoreCase = true) -> path
                path.startsWith("uploads/", ignoreCase = true) -> "https://www.media-host.example/live/$path"
                else -> "https://www.media-host.example/live/uploads/$path"
            }
            // Clearing the tag also stops any earlier download for this recycled view from being
            // applied.
            if (url == null) { image.setImageDrawable(null); image.tag = null; return }
            // A cache hit is shown at once and still sets the tag, so a slower earlier download
            // for this view is ignored.
            imageCache.get(url)?.let { image.setImageBitmap(it); image.tag = url; return }
            image.setImageDrawable(null)
            // The tag is set before the download starts; the posted result checks it to detect
            // that the view was rebound.
            image.tag = url
            imageExecutor.execute {
                val bitmap = runCatching {
                    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 6000
                        readTimeout = 6000
                    }
                    connection.inputStream.use { input ->
                        val bytes = input.readBytes()
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // A bounds-only decode fills outWidth and outHeight without allocating the
                        // bitmap.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                        // Downsample large images to roughly 200px
                        var sample = 1
                        // Example 1000x800: halves are 500x400; sample 1 passes, sample 2 gives
                        // 250x200 and passes, sample 4 gives 125 and stops, so the image decodes
                        // at 250x200.
                        if (bounds.outHeight > 200 || bounds.outWidth > 200) {
                            val halfHeight = bounds.outHeight / 2
                            val halfWidth = bounds.outWidth / 2
                            while (halfHeight / sample >= 200 && halfWidth / sample >= 200) sample *= 2
                        }
                        val options = BitmapFactory.Options().apply { inSampleSize = sample }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    }
                }.getOrNull() ?: return@execute
                // Cached even if the view has since been rebound, so a later bind of the same URL
                // hits the cache.
                imageCache.put(url, bitmap)
                // Only apply if the view has not been rebound to another image
                image.post { if (image.tag == url) image.setImageBitmap(bitmap) }
            }
        }
    }
}
