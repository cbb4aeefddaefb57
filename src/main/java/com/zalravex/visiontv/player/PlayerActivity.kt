/*
 * Plays a live or on-demand TV channel full screen with ExoPlayer and wraps it in touch controls,
 * server switching, a quality picker, a channel drawer and ad overlays. The channel arrives as
 * JSON or as loose intent extras, or is fetched by id when no stream is present. Its stream URLs
 * are decrypted, and the chosen server's URL, headers and DRM settings are turned into a freshly
 * built player. The activity fields hold the shared state: current channel, server index,
 * manual-quality flag, lock and controls visibility, and the loaded channel and package lists.
 * Main-thread Handler runnables drive the auto-hide timer, the once-a-second progress loop and the
 * ad skip countdown, and the lifecycle methods stop them again.
 */
package com.zalravex.visiontv.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalravex.visiontv.R
import com.zalravex.visiontv.ads.AdManager
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.api.CryptoService
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.model.Ad
import com.zalravex.visiontv.model.Channel
import com.zalravex.visiontv.model.ChannelPackage
import com.zalravex.visiontv.model.ChannelServer
import com.google.gson.Gson

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.concurrent.thread

/**
 * Full-screen player screen. Every run of startup work, whether direct or after a fetch by id,
 * sets the header, builds the server buttons, checks for a pre-roll ad, loads the drawer lists,
 * starts playback, arms the hide timer and starts the heartbeat, in that order.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var api: ApiService
    private lateinit var playerView: PlayerView
    private lateinit var topControls: View
    private lateinit var bottomControls: View
    private lateinit var bottomFade: View
    private lateinit var playPauseButton: TextView
    private lateinit var chipTitle: TextView
    private lateinit var playerChipLogo: ImageView
    private lateinit var playerChipIcon: TextView
    private lateinit var topQualityButton: Button
    private lateinit var qualityActionButton: TextView
    private lateinit var volumeButton: TextView
    private lateinit var fullscreenButton: TextView
    private lateinit var serversContainer: LinearLayout
    private lateinit var playerSeekBar: SeekBar
    private lateinit var playerLiveBadge: View
    private lateinit var lockOverlay: View
    private lateinit var unlockButton: TextView

    // Swipe Gestures Indicator Views
    private lateinit var swipeIndicator: View
    private lateinit var swipeIcon: TextView
    private lateinit var swipeText: TextView
    /**
     * Right-hand swipes show the volume level in this bar and left-hand swipes the brightness
     * level, on a scale of 0 to 100.
     */
    private lateinit var swipeProgress: android.widget.ProgressBar

    // Ad Overlays Views
    private lateinit var pauseAdOverlay: View
    private lateinit var pauseAdImage: ImageView
    /**
     * First active ad returned for the player_pause placement, filled in by loadAdsAndCheckPreRoll
     * and read by showPauseAd when the user pauses.
     */
    private var pauseAd: Ad? = null

    private lateinit var customAdOverlay: View
    private lateinit var customAdImage: ImageView
    private lateinit var customAdSkipButton: Button
    /**
     * Seconds left before the pre-roll skip button works; reset to 5 by every showPreRollAd call.
     */
    private var skipSecondsRemaining = 5
    /**
     * Held so onDestroy can remove a countdown that is still pending.
     */
    private var skipAdTimerRunnable: Runnable? = null

    // Channel Overlay Views
    private lateinit var channelOverlay: View
    private lateinit var packagesRecyclerView: RecyclerView
    private lateinit var channelsRecyclerView: RecyclerView
    private lateinit var drawerChannelsTitle: TextView

    private var player: ExoPlayer? = null
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Mirrors whether the top and bottom bars are shown, so toggleControls and the auto-hide
     * runnable can decide without reading view visibility.
     */
    private var controlsVisible = true
    /**
     * While true, the gesture overlay ignores touches, toggleControls does nothing and the
     * auto-hide runnable leaves the controls alone.
     */
    private var isLocked = false

    private var currentChannel: Channel? = null
    /**
     * Index into currentChannel.servers; it resets to 0 on each channel switch and advances on
     * playback errors.
     */
    private var currentServerIndex = 0
    /**
     * Set when the user picks a fixed video track, so autoDetectResolution and
     * updateChannelHeaderUI keep the chosen label instead of writing an "Auto" label.
     */
    private var isManualQualitySelected = false

    // Channel Overlay lists
    private var allChannels: List<Channel> = emptyList()
    private var allPackages: List<ChannelPackage> = emptyList()
    /**
     * Channels keyed by package_id, rebuilt after every list load; channels without a package sit
     * under the null key.
     */
    private var groupedChannels: Map<Int?, List<Channel>> = emptyMap()
    /**
     * Package whose channels the drawer lists; 0 means none chosen yet, and the list load then
     * fills it from the channel or the first package.
     */
    private var currentPackageId = 0

    /**
     * Single progress loop runnable; startProgressUpdates cancels the old one first, so only one
     * loop posts at a time.
     */
    private var progressRunnable: Runnable? = null

    // Gestural Volume controls
    private lateinit var audioManager: AudioManager
    /**
     * At least 1, because the swipe code divides by it to get a percentage.
     */
    private var maxVolume = 1
    private var isMuted = false

    // Touch Gestures UI/Swipe states
    private var gestureStartY = 0f
    private var gestureStartX = 0f
    private var startVolume = 0
    /**
     * Window brightness at the start of a left-side swipe, from 0 to 1; each move adds to this
     * value rather than to the previous move.
     */
    private var startBrightness = 0.5f
    private var isVolumeGesture = false
    private var isBrightnessGesture = false



    /**
     * Security and window flags come first, and the sniffer check runs before any view or player
     * exists, so an early finish leaves nothing to release. The channel comes from JSON, else from
     * loose extras, and when it has neither a URL nor servers it is fetched by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // Keep screen on while playing
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Prevent taking screenshots or screen capture recordings
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )

        hideSystemBars()

        // 🔒 Check for Proxy / VPN / HTTP Sniffers immediately upon entry
        if (com.zalravex.visiontv.common.AntiSniffer.isSnifferOrVpnActive(this)) {
            startActivity(Intent(this, com.zalravex.visiontv.SecurityLockActivity::class.java))
            finish()
            return
        }

        api = ApiService(SessionStore(this))

        audioManager = getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)

        initViews()
        setupListeners()
        setupGestureDetector()

        val channelJson = intent.getStringExtra("channel_json")
        if (!channelJson.isNullOrBlank()) {
            // Malformed JSON gives null here rather than an exception, which drops through to the
            // loose extras below.
            currentChannel = runCatching { gson.fromJson(channelJson, Channel::class.java) }.getOrNull()
        }

        if (currentChannel == null) {
            val url = intent.getStringExtra("url")
            val channelName = intent.getStringExtra("channel_name") ?: "البث المباشر"
            // The id comes from the first source that yields one: a positive int extra, then
            // channel_id as a numeric string, then action_value as a numeric string, else 0.
            // Example: no int extra but channel_id "42" gives 42.
            val channelId = intent.getIntExtra("channel_id", 0).takeIf { it > 0 }
                ?: intent.getStringExtra("channel_id")?.toIntOrNull()
                ?: intent.getStringExtra("action_value")?.toIntOrNull() ?: 0
            val qualityStr = intent.getStringExtra("quality") ?: "Auto"
            val drmScheme = intent.getStringExtra("drm_scheme")
            val drmLicenseUrl = intent.getStringExtra("drm_license_url")
            val headerKeys = intent.getStringExtra("header_keys")
            val headerValues = intent.getStringExtra("header_values")
            val serversJson = intent.getStringExtra("servers_json")

            var parsedServers: List<ChannelServer>? = null
            if (!serversJson.isNullOrBlank()) {
                // A parse failure leaves the server list null, so the channel then relies on its
                // single stream_url.
                parsedServers = runCatching {
                    gson.fromJson<List<ChannelServer>>(
                        serversJson,
                        ChannelServerListToken().type
                    )
                }.getOrNull()
            }

            currentChannel = Channel(
                id = channelId,
                name = channelName,
                stream_url = url,
                drm_scheme = drmScheme,
                drm_license_url = drmLicenseUrl,
                header_keys = headerKeys,
                header_values = headerValues,
                quality = qualityStr,
                servers = parsedServers
            )
        }

        // Decrypt the stream URLs of the channel and its servers
        currentChannel?.let {
            // URLs are replaced inside the channel object itself, so later code reads the
            // decrypted values.
            it.stream_url = CryptoService.decrypt(it.stream_url)
            it.servers?.forEach { s ->
                s.stream_url = CryptoService.decrypt(s.stream_url)
            }
        }

        // With neither a URL nor any server, a positive id triggers the background fetch, which
        // reruns the startup steps; otherwise the user sees a toast and the screen closes.
        if (currentChannel?.stream_url.isNullOrBlank() && currentChannel?.servers.isNullOrEmpty()) {
            val channelId = intent.getIntExtra("channel_id", 0).takeIf { it > 0 }
                ?: intent.getStringExtra("channel_id")?.toIntOrNull()
                ?: intent.getStringExtra("action_value")?.toIntOrNull()

            if (channelId != null && channelId > 0) {
                loadChannelByIdAndPlay(channelId)
                return
            } else {
                Toast.makeText(this, "رابط البث غير متاح", Toast.LENGTH_LONG).show()
                finish()
                return
            }
        }

        // currentChannel is non-null here because the block above builds one whenever parsing gave
        // null.
        updateChannelHeaderUI(currentChannel!!)
        buildServersUI(currentChannel!!)
        loadAdsAndCheckPreRoll()

        loadChannelsAndPackagesAsync()
        playCurrentChannelServer()
        resetHideTimer()
        startHeartbeat()
    }

    /**
     * Looks up the channel in the full channel list and, failing that, in the events list. Network
     * errors are swallowed by runCatching, so a failed call counts the same as not found.
     */
    private fun loadChannelByIdAndPlay(channelId: Int) {
        Toast.makeText(this, "جار\u064d تجهيز القناة…", Toast.LENGTH_SHORT).show()
        thread {
            var loaded: Channel? = null
            runCatching {
                loaded = api.channels().find { it.id == channelId }
            }

            // A found channel with neither a URL nor servers also falls through to the event
            // lookup.
            if (loaded == null || (loaded!!.stream_url.isNullOrBlank() && loaded!!.servers.isNullOrEmpty())) {
                runCatching {
                    val event = api.events().find { it.channel_id == channelId }
                    if (event != null) {
                        // Only the fields the event carries are copied; quality defaults to "Auto"
                        // when the event has none.
                        loaded = Channel(
                            id = event.channel_id,
                            name = event.channel_name ?: event.title,
                            stream_url = event.stream_url,
                            quality = event.quality ?: "Auto",
                            servers = event.servers
                        )
                    }
                }
            }

            runOnUiThread {
                // The fetch can outlive the screen, so a finishing or destroyed activity skips all
                // UI and playback work.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (loaded == null || (loaded!!.stream_url.isNullOrBlank() && loaded!!.servers.isNullOrEmpty())) {
                    Toast.makeText(this, "عذراً، رابط البث غير متاح حالياً", Toast.LENGTH_LONG).show()
                    finish()
                    return@runOnUiThread
                }

                // Event and list data arrive with URLs as sent, so they are decrypted here just as
                // onCreate does for intent data.
                loaded!!.stream_url = CryptoService.decrypt(loaded!!.stream_url)
                loaded!!.servers?.forEach { s -> s.stream_url = CryptoService.decrypt(s.stream_url) }
                currentChannel = loaded
                updateChannelHeaderUI(loaded!!)
                buildServersUI(loaded!!)
                loadAdsAndCheckPreRoll()
                loadChannelsAndPackagesAsync()
                playCurrentChannelServer()
                resetHideTimer()
                startHeartbeat()
            }
        }
    }

    /**
     * Binds views and sets the icon font. Must run before setupListeners and setupGestureDetector,
     * which use these lateinit fields.
     */
    private fun initViews() {
        playerView = findViewById(R.id.player_view)
        topControls = findViewById(R.id.player_top_controls)
        bottomControls = findViewById(R.id.player_bottom_controls)
        bottomFade = findViewById(R.id.player_bottom_fade)
        playPauseButton = findViewById(R.id.player_play_pause)
        chipTitle = findViewById(R.id.player_chip_name)
        playerChipLogo = findViewById(R.id.player_chip_logo)
        playerChipIcon = findViewById(R.id.player_chip_icon)
        topQualityButton = findViewById(R.id.player_top_quality)
        qualityActionButton = findViewById(R.id.player_quality_action)
        volumeButton = findViewById(R.id.player_volume)
        fullscreenButton = findViewById(R.id.player_fullscreen)
        serversContainer = findViewById(R.id.player_servers_container)
        playerSeekBar = findViewById(R.id.player_seek_bar)
        playerLiveBadge = findViewById(R.id.player_live_badge)
        lockOverlay = findViewById(R.id.player_lock_overlay)
        unlockButton = findViewById(R.id.player_unlock)

        // Swipe gestures indicator mapping
        swipeIndicator = findViewById(R.id.swipe_indicator)
        swipeIcon = findViewById(R.id.swipe_icon)
        swipeText = findViewById(R.id.swipe_text)
        swipeProgress = findViewById(R.id.swipe_progress)

        // Pause Ad mapping
        pauseAdOverlay = findViewById(R.id.player_pause_ad_overlay)
        pauseAdImage = findViewById(R.id.pause_ad_image)

        // Custom Ad mapping
        customAdOverlay = findViewById(R.id.player_custom_ad_overlay)
        customAdImage = findViewById(R.id.custom_ad_image)
        customAdSkipButton = findViewById(R.id.custom_ad_skip_button)

        // Channel Drawer
        channelOverlay = findViewById(R.id.player_channel_overlay)
        packagesRecyclerView = findViewById(R.id.player_packages_list)
        channelsRecyclerView = findViewById(R.id.player_channels_list)
        drawerChannelsTitle = findViewById(R.id.player_drawer_channels_title)

        packagesRecyclerView.layoutManager = LinearLayoutManager(this)
        channelsRecyclerView.layoutManager = LinearLayoutManager(this)

        val iconTypeface = ResourcesCompat.getFont(this, R.font.fontawesome)
        // The same icon font goes on each glyph button; the safe call skips any view the layout
        // lacks.
        listOf(
            findViewById<TextView>(R.id.player_back),
            playerChipIcon,
            volumeButton,
            playPauseButton,
            findViewById<TextView>(R.id.player_previous),
            findViewById<TextView>(R.id.player_next),
            findViewById<TextView>(R.id.player_lock),
            qualityActionButton,
            findViewById<TextView>(R.id.player_pip),
            findViewById<TextView>(R.id.player_cast),
            fullscreenButton,
            findViewById<TextView>(R.id.player_channels),
            unlockButton,
            swipeIcon
        ).forEach { it?.typeface = iconTypeface }

        // Starts in FILL, the first state of the cycle in toggleAspectRatio.
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
    }

    /**
     * Wires every control. Each action that should keep the bars visible calls resetHideTimer
     * first so the 3.5 s countdown starts again.
     */
    private fun setupListeners() {
        val backBtn = findViewById<TextView>(R.id.player_back)
        backBtn.setOnClickListener {
            if (channelOverlay.visibility == View.VISIBLE) {
                hideChannelDrawer()
            } else {
                finish()
            }
        }

        // Channels Back Overlay clicks
        channelOverlay.setOnClickListener {
            hideChannelDrawer()
        }

        // An empty handler still consumes the click, so taps inside the panel don't reach
        // channelOverlay's close listener.
        findViewById<View>(R.id.player_drawer_panel)?.setOnClickListener {
            // Consume clicks on drawer to prevent closing when clicking internal elements
        }

        // Hardware Back button press handler: Close drawer if open or close activity
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (channelOverlay.visibility == View.VISIBLE) {
                    hideChannelDrawer()
                } else {
                    finish()
                }
            }
        })

        playPauseButton.setOnClickListener { 
            resetHideTimer()
            togglePlayPause() 
        }
        volumeButton.setOnClickListener { 
            resetHideTimer()
            toggleMute() 
        }
        findViewById<TextView>(R.id.player_previous).setOnClickListener {
            resetHideTimer()
            playPreviousChannel()
        }
        findViewById<TextView>(R.id.player_next).setOnClickListener {
            resetHideTimer()
            playNextChannel()
        }

        findViewById<TextView>(R.id.player_lock).setOnClickListener { lockScreen() }
        unlockButton.setOnClickListener { unlockScreen() }

        topQualityButton.setOnClickListener {
            resetHideTimer()
            showQualityDialog()
        }
        qualityActionButton.setOnClickListener {
            resetHideTimer()
            showQualityDialog()
        }

        fullscreenButton.setOnClickListener {
            resetHideTimer()
            toggleAspectRatio()
        }

        findViewById<TextView>(R.id.player_pip).setOnClickListener {
            enterPip()
        }

        findViewById<TextView>(R.id.player_cast).setOnClickListener {
            Toast.makeText(this, "جار\u064d البحث عن أجهزة العرض (Cast) القريبة…", Toast.LENGTH_LONG).show()
        }

        findViewById<TextView>(R.id.player_channels).setOnClickListener {
            toggleChannelDrawer()
        }

        findViewById<View>(R.id.channel_overlay_backdrop).setOnClickListener {
            hideChannelDrawer()
        }

        findViewById<Button>(R.id.pause_ad_close).setOnClickListener {
            pauseAdOverlay.visibility = View.GONE
        }

        // Playback live badge clicks
        playerLiveBadge.setOnClickListener {
            // Jumps to the live edge and sets the bar to its end, 1000 of 1000, without waiting
            // for the next progress tick.
            resetHideTimer()
            player?.seekToDefaultPosition()
            playerSeekBar.progress = 1000
            Toast.makeText(this, "البث المباشر (الآن)", Toast.LENGTH_SHORT).show()
        }

        // Seekbar Scrubbing Listener
        playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Records whether playback ran when scrubbing began, so releasing the bar resumes only
            // in that case.
            private var wasPlaying = false

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    resetHideTimer()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // The hide timer is cancelled during the drag so the bars stay put while the
                // finger is down.
                cancelHideTimer()
                wasPlaying = player?.isPlaying == true
                player?.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                resetHideTimer()
                val p = player ?: return
                // Treated as live when the item is live or dynamic or its duration is unknown.
                val isLive = p.isCurrentMediaItemLive || p.isCurrentMediaItemDynamic || p.duration == C.TIME_UNSET
                if (!isLive) {
                    val duration = p.duration
                    if (duration > 0 && duration != C.TIME_UNSET && seekBar != null) {
                        // Progress is out of 1000. Example: progress 500 on a 600000 ms file seeks
                        // to 300000 ms.
                        val seekPosition = (seekBar.progress * duration) / 1000
                        p.seekTo(seekPosition)
                    }
                } else {
                    // On live streams the last 5% of the bar (950 and up) snaps to the live edge
                    // instead of to a computed position.
                    if (seekBar != null && seekBar.progress >= 950) {
                        p.seekToDefaultPosition()
                    } else {
                        val duration = p.duration
                        if (duration > 0 && duration != C.TIME_UNSET && seekBar != null) {
                            val seekPosition = (seekBar.progress * duration) / 1000
                            p.seekTo(seekPosition)
                        } else {
                            p.seekToDefaultPosition()
                        }
                    }
                }
                if (wasPlaying) {
                    p.play()
                }
            }
        })
    }

    /**
     * Splits the screen into a right half for volume and a left half for brightness. A movement
     * under 15 px in both axes counts as a tap that closes the drawer or toggles the bars.
     */
    private fun setupGestureDetector() {
        val gestureOverlay = findViewById<View>(R.id.gesture_overlay)
        gestureOverlay.setOnTouchListener { v, event ->
            if (isLocked) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    gestureStartX = event.x
                    gestureStartY = event.y
                    isVolumeGesture = false
                    isBrightnessGesture = false

                    val width = v.width
                    // Determine if touch is on left or right screen side
                    if (event.x > width / 2) {
                        isVolumeGesture = true
                        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    } else {
                        isBrightnessGesture = true
                        val layoutParams = window.attributes
                        startBrightness = layoutParams.screenBrightness
                        // A negative window brightness means the window follows the system
                        // setting, so the start value is read from the system's 0–255 scale
                        // instead, with 0.5 when that read fails.
                        if (startBrightness < 0) {
                            // Current system brightness
                            startBrightness = try {
                                Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
                            } catch (e: Exception) {
                                0.5f
                            }
                        }
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaY = gestureStartY - event.y
                    val screenHeight = v.height.toFloat().coerceAtLeast(1f)
                    // A drag over three quarters of the view height spans the full range. Example:
                    // a 375 px upward drag on a 1000 px view gives 0.5.
                    val movePercent = deltaY / (screenHeight * 0.75f)

                    // Moves of 20 px or less change nothing, so a tap does not nudge volume or
                    // brightness.
                    if (Math.abs(deltaY) > 20) {
                        cancelHideTimer()

                        if (isVolumeGesture) {
                            // Example: maxVolume 15, startVolume 4 and movePercent 0.5 give 4 +
                            // 7.5 = 11.5, truncated to 11, then kept within 0..15.
                            val newVol = (startVolume + (movePercent * maxVolume)).toInt().coerceIn(0, maxVolume)
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0)
                            val vIcon = when {
                                newVol == 0 -> ""
                                newVol < maxVolume / 2 -> ""
                                else -> ""
                            }
                            showSwipeIndicator(vIcon, "${((newVol.toFloat() / maxVolume.toFloat()) * 100).toInt()}%", ((newVol.toFloat() / maxVolume.toFloat()) * 100).toInt())
                        } else if (isBrightnessGesture) {
                            // Example: start 0.3 plus 0.5 gives 0.8; the result stays between 0.01
                            // and 1.0.
                            val newBright = (startBrightness + movePercent).coerceIn(0.01f, 1.0f)
                            val params = window.attributes
                            params.screenBrightness = newBright
                            window.attributes = params
                            val brIcon = ""
                            val brPercent = (newBright * 100).toInt()
                            showSwipeIndicator(brIcon, "$brPercent%", brPercent)
                        }
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    hideSwipeIndicator()
                    resetHideTimer()
                    // Distances are measured from the ACTION_DOWN point, so a swipe that returns
                    // near its start also counts as a tap.
                    val dx = Math.abs(event.x - gestureStartX)
                    val dy = Math.abs(event.y - gestureStartY)
                    if (dx < 15 && dy < 15) {
                        if (channelOverlay.visibility == View.VISIBLE) {
                            hideChannelDrawer()
                        } else {
                            toggleControls()
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun showSwipeIndicator(iconUnicode: String, text: String, progress: Int) {
        swipeIndicator.visibility = View.VISIBLE
        swipeIcon.text = iconUnicode
        swipeText.text = text
        swipeProgress.progress = progress
    }

    /**
     * Waits 500 ms, fades over 250 ms, then hides the view and restores full alpha so the next
     * showSwipeIndicator is visible at once.
     */
    private fun hideSwipeIndicator() {
        mainHandler.postDelayed({
            swipeIndicator.animate().alpha(0f).setDuration(250).withEndAction {
                swipeIndicator.visibility = View.GONE
                swipeIndicator.alpha = 1f
            }.start()
        }, 500)
    }

    private fun toggleControls() {
        if (isLocked) return
        if (controlsVisible) hideControls() else showControls()
    }

    private fun showControls() {
        controlsVisible = true
        topControls.visibility = View.VISIBLE
        bottomControls.visibility = View.VISIBLE
        bottomFade.visibility = View.VISIBLE
        resetHideTimer()
    }

    private fun hideControls() {
        controlsVisible = false
        topControls.visibility = View.GONE
        bottomControls.visibility = View.GONE
        bottomFade.visibility = View.GONE
        cancelHideTimer()
    }

    private var autoHideRunnable: Runnable? = null

    /**
     * Restarts the 3.5 s countdown. The runnable checks state when it fires, so a lock or an open
     * drawer in the meantime still keeps the bars shown.
     */
    private fun resetHideTimer() {
        cancelHideTimer()
        autoHideRunnable = Runnable {
            if (controlsVisible && !isLocked && channelOverlay.visibility != View.VISIBLE) {
                hideControls()
            }
        }
        mainHandler.postDelayed(autoHideRunnable!!, 3500)
    }

    private fun cancelHideTimer() {
        autoHideRunnable?.let { mainHandler.removeCallbacks(it) }
        autoHideRunnable = null
    }

    /**
     * Hides the bars before the lock overlay appears; unlocking shows them again and restarts the
     * timer through showControls.
     */
    private fun lockScreen() {
        isLocked = true
        hideControls()
        lockOverlay.visibility = View.VISIBLE
    }

    private fun unlockScreen() {
        isLocked = false
        lockOverlay.visibility = View.GONE
        showControls()
    }

    /**
     * Cycles the resize mode FILL → ZOOM → FIT → FILL; any other mode goes back to FILL.
     */
    private fun toggleAspectRatio() {
        val currentMode = playerView.resizeMode
        when (currentMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                fullscreenButton.text = ""
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            }
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                fullscreenButton.text = ""
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            }
            else -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                fullscreenButton.text = ""
                Toast.makeText(this, "ملء الشاشة (Fill)", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Mutes through the player's own volume, not the system stream volume that the right-side
     * swipe changes, so the two are separate.
     */
    private fun toggleMute() {
        val p = player ?: return
        isMuted = !isMuted
        p.volume = if (isMuted) 0f else 1f
        volumeButton.text = if (isMuted) "" else ""
        showSwipeIndicator(volumeButton.text.toString(), if (isMuted) "كتم الصوت" else "تشغيل الصوت", if (isMuted) 0 else 100)
        hideSwipeIndicator()
    }

    /**
     * Pausing from this button also offers the pause ad; resuming hides any pause ad overlay.
     */
    private fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) {
            p.pause()
            playPauseButton.text = ""
            showPauseAd()
        } else {
            p.play()
            playPauseButton.text = ""
            pauseAdOverlay.visibility = View.GONE
        }
    }

    /**
     * An admob ad opens an interstitial with its unit id. Any other provider shows an image
     * overlay from content_url, or from ad_unit_id when that is null, and taps on the image open
     * redirect_url.
     */
    private fun showPauseAd() {
        val ad = pauseAd ?: return
        val providerLower = ad.provider?.lowercase(Locale.ROOT) ?: ""
        if (providerLower == "admob") {
            val unitId = ad.ad_unit_id
            if (!unitId.isNullOrBlank()) {
                AdManager.loadAndShowInterstitial(this, unitId) {}
            }
        } else {
            // Custom pause ad (Image Overlay)
            val url = ad.content_url ?: ad.ad_unit_id
            if (!url.isNullOrBlank()) {
                loadImage(pauseAdImage, url)
                pauseAdOverlay.visibility = View.VISIBLE
                pauseAdImage.setOnClickListener {
                    val rUrl = ad.redirect_url
                    if (!rUrl.isNullOrBlank()) {
                        // runCatching keeps a missing handler for the link from crashing the
                        // player.
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rUrl))) }
                    }
                }
            }
        }
    }

    /**
     * A null track group marks the Auto entry; otherwise the group and index name one fixed video
     * track.
     */
    private data class VideoTrackOption(val name: String, val mediaTrackGroup: androidx.media3.common.TrackGroup?, val trackIndex: Int?)

    /**
     * Lists Auto plus every video track of the current tracks. Auto clears the video override and
     * lets the player adapt; any other choice pins that single track and keeps its label on the
     * quality button.
     */
    private fun showQualityDialog() {
        val p = player ?: return
        val tracks = p.currentTracks
        val options = mutableListOf<VideoTrackOption>()

        options.add(VideoTrackOption("Auto (تلقائي)", null, null))

        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_VIDEO) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    val height = format.height
                    val width = format.width
                    val bitrate = format.bitrate
                    // The label is the first of height, width or bitrate in kbps that is positive,
                    // else the option's position in the list. Example: a track with height 720 is
                    // labelled "720".
                    val labelName = when {
                        height > 0 -> "$height"
                        width > 0 -> "$width"
                        bitrate > 0 -> "${bitrate / 1000}"
                        else -> "${options.size}"
                    }
                    options.add(VideoTrackOption(labelName, group.mediaTrackGroup, i))
                }
            }
        }

        /**
         * A count of 1 or less means only the Auto entry exists, so a toast shows the channel's
         * declared quality instead of a dialog.
         */
        if (options.size <= 1) {
            val quality = currentChannel?.quality ?: "Auto"
            Toast.makeText(this, "الجودة الحالية: $quality (البث لا يدعم جودات متعددة)", Toast.LENGTH_SHORT).show()
            return
        }

        val names = options.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("اختر جودة الفيديو")
            .setItems(names) { _, which ->
                val selected = options[which]
                if (selected.mediaTrackGroup == null) {
                    isManualQualitySelected = false
                    val builder = p.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    p.trackSelectionParameters = builder.build()
                    autoDetectResolution()
                } else {
                    isManualQualitySelected = true
                    topQualityButton.text = selected.name
                    val builder = p.trackSelectionParameters.buildUpon()
                        .setOverrideForType(
                            androidx.media3.common.TrackSelectionOverride(
                                selected.mediaTrackGroup,
                                listOf(selected.trackIndex!!)
                            )
                        )
                    p.trackSelectionParameters = builder.build()
                }
                Toast.makeText(this, "تم اختيار: ${selected.name}", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * Rebuilds the whole button row each time so the active server is the one drawn highlighted. A
     * channel without servers gets one button built from its stream_url.
     */
    private fun buildServersUI(channel: Channel) {
        serversContainer.removeAllViews()
        val serversList = mutableListOf<ChannelServer>()
        if (!channel.servers.isNullOrEmpty()) {
            serversList.addAll(channel.servers!!)
        } else {
            serversList.add(
                ChannelServer(
                    name = "السيرفر الأساسي",
                    stream_url = channel.stream_url
                )
            )
        }

        serversList.forEachIndexed { index, srv ->
            val itemBtn = Button(this)
            itemBtn.text = srv.name?.takeIf { it.isNotBlank() } ?: "${index + 1}"
            itemBtn.textSize = 12f
            itemBtn.isAllCaps = false
            itemBtn.setTextColor(android.graphics.Color.WHITE)
            itemBtn.background = getDrawable(
                if (index == currentServerIndex) R.drawable.bg_player_server_active else R.drawable.bg_player_server_inactive
            )
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                itemBtn.resources.getDimensionPixelSize(android.R.dimen.app_icon_size).coerceAtMost(70)
            )
            lp.marginEnd = 16
            itemBtn.layoutParams = lp
            itemBtn.setPadding(28, 0, 28, 0)

            itemBtn.setOnClickListener {
                // Tapping the active server does nothing; any other rebuilds the row and restarts
                // playback on that server.
                if (index != currentServerIndex) {
                    currentServerIndex = index
                    buildServersUI(channel)
                    playCurrentChannelServer()
                }
            }
            serversContainer.addView(itemBtn)
        }
    }

    /**
     * Picks the server at currentServerIndex, or the channel's own URL when the index is out of
     * range or there are no servers. Headers fall back field by field to the channel's, while the
     * DRM scheme and license always come from the channel.
     */
    private fun playCurrentChannelServer() {
        // 🔒 Check for sniffer before starting media playback
        if (com.zalravex.visiontv.common.AntiSniffer.isSnifferOrVpnActive(this)) {
            // Playback stops and the item list is cleared before the lock screen opens.
            player?.stop()
            player?.clearMediaItems()
            startActivity(Intent(this, com.zalravex.visiontv.SecurityLockActivity::class.java))
            finish()
            return
        }

        val channel = currentChannel ?: return
        val selectedServer = if (!channel.servers.isNullOrEmpty() && currentServerIndex in channel.servers!!.indices) {
            channel.servers!![currentServerIndex]
        } else {
            null
        }
        val streamUrl = selectedServer?.stream_url ?: channel.stream_url
        val serverDecryptedUrl = CryptoService.decrypt(streamUrl)
        // A blank result skips playback with a toast and leaves any previous player as it is.
        if (serverDecryptedUrl.isNullOrBlank()) {
            Toast.makeText(this, "رابط البث غير صالح لهذا السيرفر", Toast.LENGTH_SHORT).show()
            return
        }

        val serverDrmLicense = channel.drm_license_url
        val headerKeys = selectedServer?.header_keys ?: channel.header_keys
        val headerValues = selectedServer?.header_values ?: channel.header_values
        playStream(serverDecryptedUrl, channel.drm_scheme, serverDrmLicense, headerKeys, headerValues)
    }

    /**
     * Builds a new ExoPlayer for every stream because the HTTP headers and DRM manager are set on
     * the media source factory, which is fixed at build time. Any exception during setup ends in a
     * single toast.
     */
    private fun playStream(url: String, drmScheme: String?, drmLicense: String?, headerKeys: String?, headerValues: String?) {
        try {
            val decrypted = CryptoService.decrypt(url)
            // When decryption yields blank, the URL as given is played.
            val playableUrl = if (decrypted.isNullOrBlank()) url else decrypted

            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/115.0.0.0 Safari/537.36")
                .setAllowCrossProtocolRedirects(true)

            if (!headerKeys.isNullOrBlank() && !headerValues.isNullOrBlank()) {
                val keys = headerKeys.split(*charArrayOf())
                val values = headerValues.split(*charArrayOf())
                val map = mutableMapOf<String, String>()
                // Keys and values pair up by position; extra pieces on the longer side are
                // dropped, and pairs with a blank key or value are skipped.
                for (i in 0 until minOf(keys.size, values.size)) {
                    val k = keys[i].trim()
                    val v = values[i].trim()
                    if (k.isNotEmpty() && v.isNotEmpty()) {
                        map[k] = v
                    }
                }
                if (map.isNotEmpty()) {
                    dataSourceFactory.setDefaultRequestProperties(map)
                }
            }

            val mediaSourceFactory = DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dataSourceFactory)

            val mediaItemBuilder = MediaItem.Builder()
                .setUri(Uri.parse(playableUrl))

            val urlLower = playableUrl.lowercase(Locale.ROOT)
            // A MIME type set here lets the player pick an HLS or DASH source even when the URL
            // lacks a file extension it would recognise.
            if (urlLower.contains("") || urlLower.contains("")) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
            } else if (urlLower.contains("") || urlLower.contains("")) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD)
            }

            // Only the names widevine, playready and clearkey, in any letter case, map to a
            // scheme; anything else plays without DRM.
            val drmSchemeUuid = when (drmScheme?.lowercase(Locale.ROOT)) {
                "widevine" -> C.WIDEVINE_UUID
                "playready" -> C.PLAYREADY_UUID
                "clearkey" -> C.CLEARKEY_UUID
                else -> null
            }

            if (drmSchemeUuid != null && !drmLicense.isNullOrBlank()) {
                if (drmSchemeUuid == C.CLEARKEY_UUID) {
                    val trimmedLicense = drmLicense.trim()
                    // A keyId:key text that is not an http or data: URI and splits into exactly
                    // two parts has each part converted from hex to base64url before the license
                    // text is built.
                    val ckJson = if (trimmedLicense.contains(":") && !trimmedLicense.startsWith("http") && !trimmedLicense.startsWith("data:")) {
                        val parts = trimmedLicense.split(*charArrayOf())
                        if (parts.size == 2) {
                            // A non-hex key throws NumberFormatException inside the try, so the
                            // stream then fails with the general toast.
                            val b64KeyId = hexToBase64Url(parts[0].trim())
                            val b64Key = hexToBase64Url(parts[1].trim())
                            "" + b64Key + "" + b64KeyId + "\"}],\"type\":\"temporary\"}"
                        } else {
                            trimmedLicense
                        }
                    } else {
                        trimmedLicense
                    }

                    // License text starting with "{" is given to a local callback as the license
                    // response, so no license request goes out; any other text is used as the
                    // license URI.
                    if (ckJson.startsWith("{")) {
                        val drmCallback = androidx.media3.exoplayer.drm.LocalMediaDrmCallback(ckJson.toByteArray(Charsets.UTF_8))
                        val drmManager = androidx.media3.exoplayer.drm.DefaultDrmSessionManager.Builder()
                            .setUuidAndExoMediaDrmProvider(
                                drmSchemeUuid,
                                androidx.media3.exoplayer.drm.FrameworkMediaDrm.DEFAULT_PROVIDER
                            )
                            .build(drmCallback)

                        mediaSourceFactory.setDrmSessionManagerProvider { drmManager }

                        mediaItemBuilder.setDrmConfiguration(
                            MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                                .build()
                        )
                    } else {
                        mediaItemBuilder.setDrmConfiguration(
                            MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                                .setLicenseUri(drmLicense)
                                .build()
                        )
                    }
                } else {
                    mediaItemBuilder.setDrmConfiguration(
                        MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                            .setLicenseUri(drmLicense)
                            .build()
                    )
                }
            }

            // The old player is released before its replacement is built, so only one decoder set
            // is held.
            player?.release()

            val newPlayer = ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()

            newPlayer.setMediaItem(mediaItemBuilder.build())
            newPlayer.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // Also restarts the progress loop whenever playback starts again after a pause
                    // or a buffering stall.
                    playPauseButton.text = if (isPlaying) "" else ""
                    if (isPlaying) {
                        startProgressUpdates()
                    }
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            // Refreshes the quality label once the first format is known, and
                            // again on each track change below.
                            autoDetectResolution()
                            startProgressUpdates()
                        }
                        Player.STATE_ENDED -> {
                            stopProgressUpdates()
                        }
                    }
                }

                override fun onTracksChanged(tracks: Tracks) {
                    autoDetectResolution()
                }

                // Every playback error goes to the server failover below.
                override fun onPlayerError(error: PlaybackException) {
                    handlePlaybackError(error)
                }
            })

            newPlayer.prepare()
            newPlayer.play()

            // The player is stored and attached to the view only after prepare and play have been
            // called.
            player = newPlayer
            playerView.player = newPlayer
            playPauseButton.text = ""

        } catch (e: Exception) {
            Toast.makeText(this, "تعذر بدء تشغيل البث، يرجى المحاولة لاحقاً", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Moves to the next server while one remains, else shows a readable message. Example: with 3
     * servers, an error at index 0 or 1 moves on; at index 2 it stops at a toast.
     */
    private fun handlePlaybackError(error: PlaybackException) {
        val allServers = currentChannel?.servers
        if (!allServers.isNullOrEmpty() && currentServerIndex < allServers.size - 1) {
            currentServerIndex++
            Toast.makeText(
                this,
                "تعذر تشغيل السيرفر. جار\u064d الانتقال إلى السيرفر التالي...",
                Toast.LENGTH_SHORT
            ).show()
            currentChannel?.let { buildServersUI(it) }
            playCurrentChannelServer()
        } else {
            val errorMessage = getReadableErrorMessage(error)
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Maps known error codes to user messages; any other code searches the cause's lowercase
     * message for 403, 404, 5xx codes, timeout or connect, in that order.
     */
    private fun getReadableErrorMessage(error: PlaybackException): String {
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "فشل الاتصال بالإنترنت، يرجى التحقق من اتصالك"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "صيغة البث غير متوافقة أو تالفة"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "تعذر فك تشفير الفيديو على هذا الجهاز"
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED,
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "فشل ترخيص الحماية (DRM) الخاص بهذه القناة"
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "تعذر الاتصال بسيرفر البث (الرابط غير متاح حالياً)"
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "رابط البث غير متوفر أو منتهي الصلاحية"
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "غير مصرح بالوصول إلى هذا البث"
            else -> {
                val causeMessage = error.cause?.message?.lowercase(Locale.ROOT) ?: ""
                when {
                    causeMessage.contains("403") -> "الوصول إلى البث غير مصرح به (403)"
                    causeMessage.contains("404") -> "رابط البث غير متاح حالياً (404)"
                    causeMessage.contains("500") || causeMessage.contains("502") || causeMessage.contains("503") -> "سيرفر البث يواجه ضغطاً أو عطلاً مؤقتاً"
                    causeMessage.contains("timeout") -> "انتهت مهلة انتظار سيرفر البث"
                    causeMessage.contains("connect") -> "تعذر الاتصال بسيرفر القناة"
                    else -> "تعذر تشغيل البث، يرجى تجربة سيرفر آخر أو المحاولة لاحقاً"
                }
            }
        }
    }

    /**
     * Writes "Auto" plus the current video height only while no manual track is pinned; a height
     * of 0 or no format shows the plain Auto label.
     */
    private fun autoDetectResolution() {
        val p = player ?: return
        val videoFormat = p.videoFormat
        if (!isManualQualitySelected) {
            if (videoFormat != null && videoFormat.height > 0) {
                topQualityButton.text = "Auto (${videoFormat.height}"
            } else {
                topQualityButton.text = "Auto (تلقائي)"
            }
        }
    }

    /**
     * Updates the bar at once and then once per second until stopProgressUpdates removes the
     * runnable.
     */
    private fun startProgressUpdates() {
        stopProgressUpdates()
        progressRunnable = object : Runnable {
            override fun run() {
                updateProgressUI()
                mainHandler.postDelayed(this, 1000)
            }
        }
        mainHandler.post(progressRunnable!!)
    }

    private fun stopProgressUpdates() {
        progressRunnable?.let { mainHandler.removeCallbacks(it) }
        progressRunnable = null
    }

    /**
     * Progress is out of 1000. Example: position 90000 ms of 360000 ms gives 250. Live streams
     * show the badge and sit at 1000 unless both position and duration are known.
     */
    private fun updateProgressUI() {
        val p = player ?: return
        val isLive = p.isCurrentMediaItemLive || p.isCurrentMediaItemDynamic || p.duration == C.TIME_UNSET

        if (!isLive) {
            playerLiveBadge.visibility = View.GONE
            val duration = p.duration
            val position = p.currentPosition
            if (duration > 0 && duration != C.TIME_UNSET) {
                val prog = ((position.toDouble() / duration) * 1000).toInt().coerceIn(0, 1000)
                playerSeekBar.progress = prog
            }
        } else {
            playerLiveBadge.visibility = View.VISIBLE
            val duration = p.duration
            val position = p.currentPosition
            if (duration > 0 && duration != C.TIME_UNSET && position > 0) {
                val prog = ((position.toDouble() / duration) * 1000).toInt().coerceIn(0, 1000)
                playerSeekBar.progress = prog
            } else {
                playerSeekBar.progress = 1000
            }
            
            // Pulse LIVE badge dot to indicate active streaming
            val dotView = playerLiveBadge.findViewById<View>(R.id.player_live_dot) 
                ?: (playerLiveBadge as? ViewGroup)?.getChildAt(0)
            if (p.isPlaying && dotView != null) {
                dotView.animate().alpha(if (dotView.alpha < 0.5f) 1.0f else 0.35f).setDuration(800).start()
            }
        }
    }

    /**
     * Pads odd-length hex with a leading zero, then encodes the bytes as unpadded, unwrapped
     * base64url. Example: "abc" becomes "0abc", giving the bytes 0x0a and 0xbc.
     */
    private fun hexToBase64Url(hexStr: String): String {
        val cleanHex = hexStr.trim().let {
            if (it.length % 2 != 0) "0$it" else it
        }
        val data = ByteArray(cleanHex.length / 2)
        var i = 0
        while (i < cleanHex.length) {
            val hexByte = cleanHex.substring(i, i + 2)
            data[i / 2] = hexByte.toInt(16).toByte()
            i += 2
        }
        return android.util.Base64.encodeToString(data, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
    }

    // Channel Drawer Functionality
    private fun toggleChannelDrawer() {
        if (channelOverlay.visibility == View.VISIBLE) {
            hideChannelDrawer()
        } else {
            showChannelDrawer()
        }
    }

    /**
     * The hide timer is cancelled so the bars stay while the drawer is open; closing it restarts
     * the timer.
     */
    private fun showChannelDrawer() {
        channelOverlay.visibility = View.VISIBLE
        cancelHideTimer()
        populateDrawer()
    }

    private fun hideChannelDrawer() {
        channelOverlay.visibility = View.GONE
        resetHideTimer()
    }

    /**
     * New adapters are made on each call, so the selected package and the current channel are
     * redrawn from current state.
     */
    private fun populateDrawer(reload: Boolean = true) {
        // After a load the drawer is filled as it is, so an empty package list does not reload
        // again.
        if (reload && allPackages.isEmpty()) {
            loadChannelsAndPackagesAsync()
            return
        }

        packagesRecyclerView.adapter = PackageAdapter(allPackages, currentPackageId) { pkg ->
            currentPackageId = pkg.id
            drawerChannelsTitle.text = pkg.name ?: ""
            populateDrawer()
        }

        // A package with no channels under it shows the whole channel list instead of an empty
        // one.
        val listToShow = groupedChannels[currentPackageId] ?: allChannels
        channelsRecyclerView.adapter = ChannelAdapter(listToShow, currentChannel?.id ?: 0) { ch ->
            switchToChannel(ch)
            hideChannelDrawer()
        }
    }

    /**
     * Loads channels and active packages off the main thread, with a failed call giving an empty
     * list. It then groups channels by package on the UI thread and fills the drawer only if it is
     * still open.
     */
    private fun loadChannelsAndPackagesAsync() {
        thread {
            val loadedChannels = runCatching { api.channels() }.getOrNull() ?: emptyList()
            val loadedPackages = runCatching { api.packages().filter { it.is_active } }.getOrNull() ?: emptyList()

            runOnUiThread {
                allChannels = loadedChannels
                allPackages = loadedPackages
                
                val grouped = mutableMapOf<Int?, MutableList<Channel>>()
                for (ch in allChannels) {
                    grouped.getOrPut(ch.package_id) { mutableListOf() }.add(ch)
                }
                groupedChannels = grouped

                // The current channel's package is preferred; the first active package is used
                // only when that still leaves 0.
                if (currentPackageId == 0) {
                    currentChannel?.let { currentPackageId = it.package_id ?: 0 }
                }
                if (currentPackageId == 0 && allPackages.isNotEmpty()) {
                    currentPackageId = allPackages.first().id
                }

                if (channelOverlay.visibility == View.VISIBLE) {
                    // reload = false stops a second fetch when the packages came back empty.
                    populateDrawer(reload = false)
                }
            }
        }
    }

    /**
     * Resets the server index and manual quality so the new channel starts on its first server
     * with adaptive quality, then restarts the heartbeat under the new name.
     */
    private fun switchToChannel(picked: Channel) {
        // A decrypted copy plays, so the list keeps its URLs as sent for the next switch.
        val channel = picked.copy(stream_url = CryptoService.decrypt(picked.stream_url), servers = picked.servers?.map { it.copy(stream_url = CryptoService.decrypt(it.stream_url)) })
        currentChannel = channel
        currentServerIndex = 0
        isManualQualitySelected = false
        updateChannelHeaderUI(channel)
        buildServersUI(channel)
        playCurrentChannelServer()
        startHeartbeat()
    }

    /**
     * The quality label returns to Auto unless a manual track is pinned.
     */
    private fun updateChannelHeaderUI(channel: Channel) {
        chipTitle.text = channel.name ?: "البث المباشر"
        loadChannelLogo(playerChipLogo, playerChipIcon, channel.logo)
        if (!isManualQualitySelected) {
            topQualityButton.text = "Auto (تلقائي)"
        }
    }

    /**
     * Steps by position in allChannels; a current channel missing from the list gives index -1,
     * and neither direction moves. The first and last entries don't wrap around.
     */
    private fun playPreviousChannel() {
        if (allChannels.isEmpty()) return
        val currentId = currentChannel?.id ?: -1
        val idx = allChannels.indexOfFirst { it.id == currentId }
        if (idx > 0) {
            switchToChannel(allChannels[idx - 1])
        }
    }

    private fun playNextChannel() {
        if (allChannels.isEmpty()) return
        val currentId = currentChannel?.id ?: -1
        val idx = allChannels.indexOfFirst { it.id == currentId }
        if (idx >= 0 && idx < allChannels.size - 1) {
            switchToChannel(allChannels[idx + 1])
        }
    }

    /**
     * Fetches the pre-roll and pause ads for the Free tier on a background thread. An active admob
     * pre-roll pauses the player and resumes it when the rewarded ad's callback runs; any other
     * provider gets the image overlay.
     */
    private fun loadAdsAndCheckPreRoll() {
        thread {
            val adsBefore = api.ads("Free", "player_before")
            val adsPause = api.ads("Free", "player_pause")
            pauseAd = adsPause.firstOrNull { it.is_active }

            val active = adsBefore.firstOrNull { it.is_active }
            runOnUiThread {
                if (active != null) {
                    val prov = active.provider?.lowercase(Locale.ROOT) ?: ""
                    if (prov == "admob") {
                        val unitId = active.ad_unit_id
                        if (!unitId.isNullOrBlank()) {
                            player?.pause()
                            AdManager.loadAndShowRewarded(this, unitId) {
                                player?.play()
                            }
                        }
                    } else {
                        showPreRollAd(active)
                    }
                }
            }
        }
    }

    /**
     * Uses ad_unit_id first and content_url second, the reverse of showPauseAd. The skip button
     * starts working after five one-second ticks: 5 → 4 → … → 0.
     */
    private fun showPreRollAd(ad: Ad) {
        val url = ad.ad_unit_id ?: ad.content_url
        if (!url.isNullOrBlank()) {
            loadImage(customAdImage, url)
            customAdOverlay.visibility = View.VISIBLE
            player?.pause()

            skipSecondsRemaining = 5
            customAdSkipButton.text = "تخطي بعد $skipSecondsRemaining"
            skipAdTimerRunnable = object : Runnable {
                override fun run() {
                    skipSecondsRemaining--
                    if (skipSecondsRemaining <= 0) {
                        customAdSkipButton.text = "تخطي الإعلان"
                        customAdSkipButton.setOnClickListener {
                            customAdOverlay.visibility = View.GONE
                            player?.play()
                        }
                    } else {
                        customAdSkipButton.text = "تخطي بعد $skipSecondsRemaining"
                        mainHandler.postDelayed(this, 1000)
                    }
                }
            }
            // The first tick is delayed by a second, so the label shows the full 5 at first.
            mainHandler.postDelayed(skipAdTimerRunnable!!, 1000)

            customAdImage.setOnClickListener {
                val rUrl = ad.redirect_url
                if (!rUrl.isNullOrBlank()) {
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rUrl))) }
                }
            }
        }
    }

    /**
     * Clears the view first; a path that resolveImage cannot turn into a URL leaves it empty. A
     * failed download also leaves it empty.
     */
    private fun loadImage(imageView: ImageView, path: String) {
        imageView.setImageDrawable(null)
        val resolved = api.resolveImage(path) ?: return

        thread {
            val bitmap = runCatching {
                URL(resolved).openStream().use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            }.getOrNull()

            imageView.post {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * Enters picture-in-picture at 16:9 on Android O and later; runCatching swallows any failure
     * to enter.
     */
    private fun enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                val pipParams = android.app.PictureInPictureParams.Builder()
                    .setAspectRatio(android.util.Rational(16, 9))
                    .build()
                enterPictureInPictureMode(pipParams)
            }
        }
    }

    /**
     * In picture-in-picture every overlay and the bars are hidden; returning shows the bars, which
     * restarts the hide timer.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            hideControls()
            channelOverlay.visibility = View.GONE
            pauseAdOverlay.visibility = View.GONE
            lockOverlay.visibility = View.GONE
        } else {
            showControls()
        }
    }

    /**
     * Leaving the app, for example by pressing Home, while a stream plays moves the player into
     * picture-in-picture.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            player?.let {
                if (it.isPlaying) {
                    enterPip()
                }
            }
        }
    }

    /**
     * Immersive sticky mode lets a swipe show the system bars briefly before they hide again.
     */
    private fun hideSystemBars() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * An id of 0 is passed on as null.
     */
    private fun startHeartbeat() {
        val chName = currentChannel?.let { "مشاهدة قناة ${it.name ?: ""}" } ?: "مشاهدة قناة"
        com.zalravex.visiontv.common.HeartbeatTracker.start(this, chName, currentChannel?.id.takeIf { it != 0 })
    }

    private fun stopHeartbeat() {
        com.zalravex.visiontv.common.HeartbeatTracker.stop()
    }

    /**
     * The sniffer check runs again on every return to the screen; the progress loop and heartbeat
     * restart only when the check passes.
     */
    override fun onResume() {
        super.onResume()

        // 🔒 Check for VPN/Sniffer upon activity resume lifecycle
        if (com.zalravex.visiontv.common.AntiSniffer.isSnifferOrVpnActive(this)) {
            player?.stop()
            player?.clearMediaItems()
            startActivity(Intent(this, com.zalravex.visiontv.SecurityLockActivity::class.java))
            finish()
            return
        }

        if (player?.isPlaying == true) startProgressUpdates()
        startHeartbeat()
    }

    override fun onPause() {
        super.onPause()
        // From Android N on, the heartbeat keeps running while the player shrinks into
        // picture-in-picture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInPictureInPictureMode) {
            stopHeartbeat()
        }
    }

    override fun onStop() {
        super.onStop()
        stopProgressUpdates()
        stopHeartbeat()
        // Playback keeps going when the screen is stopped in picture-in-picture on N and later;
        // below N it always pauses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isInPictureInPictureMode) {
            player?.pause()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            player?.pause()
        }
    }

    /**
     * Removes every pending runnable before releasing the player, so none fires against a released
     * player or dead views.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopProgressUpdates()
        stopHeartbeat()
        cancelHideTimer()
        skipAdTimerRunnable?.let { mainHandler.removeCallbacks(it) }
        player?.release()
        player = null
    }

    // Recycler View Adapters
    private class PackageAdapter(
        private val items: List<ChannelPackage>,
        private val selectedId: Int,
        private val onSelect: (ChannelPackage) -> Unit
    ) : RecyclerView.Adapter<PackageAdapter.Holder>() {

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val container: FrameLayout = view.findViewById(R.id.pkg_container)
            val name: TextView = view.findViewById(R.id.pkg_name)

            fun bind(pkg: ChannelPackage, isSelected: Boolean, onSelect: (ChannelPackage) -> Unit) {
                name.text = pkg.name ?: ""
                container.setBackgroundResource(
                    if (isSelected) R.drawable.bg_player_drawer_card_selected else R.drawable.bg_player_drawer_card
                )
                itemView.setOnClickListener { onSelect(pkg) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_player_package, parent, false)
            return Holder(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.bind(item, item.id == selectedId, onSelect)
        }
    }

    /**
     * Lists channels with their logos and highlights the one whose id equals currentChannelId.
     */
    private class ChannelAdapter(
        private val items: List<Channel>,
        private val currentChannelId: Int,
        private val onSelect: (Channel) -> Unit
    ) : RecyclerView.Adapter<ChannelAdapter.Holder>() {

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.channel_container)
            val name: TextView = view.findViewById(R.id.player_list_channel_name)
            val logo: ImageView = view.findViewById(R.id.channel_logo)
            val fallbackIcon: TextView = view.findViewById(R.id.channel_icon)

            fun bind(ch: Channel, isSelected: Boolean, onSelect: (Channel) -> Unit) {
                name.text = ch.name ?: ""
                container.setBackgroundResource(
                    if (isSelected) R.drawable.bg_player_drawer_card_selected else R.drawable.bg_player_drawer_card
                )
                // Logo loading goes through the shared companion cache and pool, so recycled rows
                // reuse downloaded bitmaps.
                loadChannelLogo(logo, fallbackIcon, ch.logo)
                itemView.setOnClickListener { onSelect(ch) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_player_channel, parent, false)
            return Holder(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.bind(item, item.id == currentChannelId, onSelect)
        }
    }

    /**
     * Logo loading state is shared by every player instance: three download threads and an
     * LruCache of 120 bitmaps, counted by entry since no size function is given.
     */
    companion object {
        private val imageExecutor = Executors.newFixedThreadPool(3)
        private val imageCache = android.util.LruCache<String, Bitmap>(120)

        /**
         * Shows the fallback icon until a bitmap is ready. The view's tag holds the path it is
         * waiting for, so a recycled row that was rebound to another logo ignores a late bitmap.
         */
        fun loadChannelLogo(image: ImageView, fallbackIcon: TextView?, path: String?) {
            val cleanPath = path?.takeIf { it.isNotBlank() }?.let { p ->
                if (p.startsWith("http", ignoreCase = true)) p 
                else if (p.startsWith("uploads/", ignoreCase = true)) "${p}"
                else p 
            }

            // A null or blank path hides the image and clears the tag, so pending downloads for
            // this view are discarded.
            if (cleanPath == null) {
                image.setImageDrawable(null)
                image.visibility = View.GONE
                fallbackIcon?.visibility = View.VISIBLE
                image.tag = null
                return
            }

            val cached = imageCache.get(cleanPath)
            if (cached != null) {
                image.setImageBitmap(cached)
                image.visibility = View.VISIBLE
                fallbackIcon?.visibility = View.GONE
                image.tag = cleanPath
                return
            }

            image.setImageDrawable(null)
            image.tag = cleanPath
            image.visibility = View.GONE
            fallbackIcon?.visibility = View.VISIBLE

            imageExecutor.execute {
                val bitmap = runCatching {
                    val conn = URL(cleanPath).openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.inputStream.use { input ->
                        val bytes = input.readBytes()
                        
                        val options = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                        
                        var inSampleSize = 1
                        // Halves the sample size until either half dimension would drop below 120.
                        // Example: 500×400 gives halves 250 and 200; size 2 gives 125 and 100, so
                        // decoding uses 2 and yields about 250×200.
                        if (options.outHeight > 120 || options.outWidth > 120) {
                            val halfH = options.outHeight / 2
                            val halfW = options.outWidth / 2
                            while ((halfH / inSampleSize) >= 120 && (halfW / inSampleSize) >= 120) {
                                inSampleSize *= 2
                            }
                        }
                        
                        val finalOptions = BitmapFactory.Options().apply {
                            this.inSampleSize = inSampleSize
                        }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, finalOptions)
                    }
                }.getOrNull()

                if (bitmap != null) {
                    // Cached before the tag check, so a later row with the same path hits the
                    // cache even if this view moved on.
                    imageCache.put(cleanPath, bitmap)
                    image.post {
                        if (image.tag == cleanPath) {
                            image.setImageBitmap(bitmap)
                            image.visibility = View.VISIBLE
                            fallbackIcon?.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}
