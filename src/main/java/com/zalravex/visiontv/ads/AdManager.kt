/*
 * Picks, loads and shows ads for the app's screens, either through Google Mobile Ads or as image
 * ads that the app draws itself. For splash screens and banners, it asks ApiService on a worker
 * thread for the ads of a plan and placement, keeps the first active one, and routes it on its
 * provider and type to an AdMob format or to the image path. The full-screen paths end by calling
 * the caller's callback once the ad is dismissed, fails or cannot be shown, so the caller can move
 * on. The loaders call init first, so MobileAds is set up lazily on first use.
 */
package com.zalravex.visiontv.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.model.Ad
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object AdManager {
    private const val TAG = "AdManager"
    /**
     * Becomes true only when the MobileAds initialization callback runs, not when init returns.
     */
    private var isInitialized = false

    fun init(context: Context) {
        if (isInitialized) return
        try {
            // The configuration below marks requests from devices in this list as test requests.
            val testDeviceIds = listOf(
                "8E64429AF8800475EE39D7C17305C117",
                "9C0D3749065B227477D2A9B168DCDAA2",
                "6690679A8B8113E8A389CC51358EFFAC",
                "B3EEABB8EE11C2BE770B684D95219ECB"
            )
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            // The request configuration is set before initialize so that it covers every request
            // made afterwards.
            MobileAds.setRequestConfiguration(configuration)
            MobileAds.initialize(context) {
                isInitialized = true
                Log.d(TAG, "MobileAds initialized with test device IDs")
            }
        } catch (e: Exception) {
            // Setup errors are logged and swallowed, which leaves isInitialized false so a later
            // call tries again.
            Log.e(TAG, "Failed to initialize MobileAds", e)
        }
    }

    /** True for debuggable builds and for known test devices. */
    fun isTestDevice(context: Context): Boolean {
        // A debuggable build returns true without reading the model or the stored device id.
        val debuggable = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (debuggable) return true
        val model = Build.MODEL ?: ""
        // If building SessionStore or reading deviceId throws, the id becomes empty, so only the
        // model checks can match.
        val deviceId = runCatching { SessionStore(context).deviceId() }.getOrDefault("")
        // Matching is by case-insensitive substring, so any model or id that contains one of these
        // fragments counts.
        return model.contains("SM-N975", true) ||
                model.contains("Emulator", true) ||
                deviceId.contains("f6c316212980087d", true) ||
                deviceId.contains("0443085ffdc6d9a6", true)
    }

    fun showSplashAd(activity: Activity, plan: String, onFinished: () -> Unit) {
        init(activity.applicationContext)
        // Makes the fallback, the ad callbacks and the error paths call onFinished at most once
        // between them; for example, an ad dismissed at 9 s does nothing because the 7 s fallback
        // already fired.
        val finished = AtomicBoolean(false)
        fun finishOnce() {
            if (finished.compareAndSet(false, true)) {
                // finishOnce is also reached from the worker thread, so the caller's callback is
                // moved onto the UI thread.
                activity.runOnUiThread { onFinished() }
            }
        }
        // Fallback: finish after 7 seconds regardless of the ad.
        Handler(Looper.getMainLooper()).postDelayed({ finishOnce() }, 7000L)

        // The ad list is fetched off the main thread, and its result alone decides which display
        // path runs.
        thread {
            try {
                val service = ApiService(SessionStore(activity))
                // Only the first active splash_screen ad is used; an empty list or no active entry
                // ends the splash at once.
                val ad = service.ads(plan, "splash_screen").filter { it.is_active }.firstOrNull()
                if (ad == null) {
                    finishOnce()
                    return@thread
                }

                // A null provider or type becomes an empty string, matches no branch and falls
                // through to finishing.
                val provider = ad.provider?.lowercase() ?: ""
                val type = ad.type?.lowercase() ?: ""

                // Any of these three markers sends the ad to the app-drawn dialog, which has to be
                // built on the UI thread.
                if (provider == "internal" || provider == "custom_image" || type == "custom_image") {
                    activity.runOnUiThread {
                        showCustomFullscreenAd(activity, ad) { finishOnce() }
                    }
                } else if (provider == "admob") {
                    // A blank unit id is treated the same as a missing one.
                    val adUnitId = ad.ad_unit_id?.takeIf { it.isNotBlank() }
                    if (adUnitId == null) {
                        finishOnce()
                    } else if (type == "app_open") {
                        loadAndShowAppOpen(activity, adUnitId) { finishOnce() }
                    } else {
                        loadAndShowInterstitial(activity, adUnitId) { finishOnce() }
                    }
                } else {
                    finishOnce()
                }
            } catch (e: Exception) {
                // Any exception, including one from the ads fetch, ends the splash now instead of
                // waiting for the fallback.
                finishOnce()
            }
        }
    }

    /**
     * onClosed runs when loading fails, when the activity is finishing or destroyed by load time,
     * or when the shown ad is dismissed or fails to show.
     */
    fun loadAndShowAppOpen(activity: Activity, adUnitId: String, onClosed: () -> Unit) {
        init(activity.applicationContext)
        // The load is posted to the main thread because callers such as showSplashAd reach here
        // from a worker thread.
        activity.runOnUiThread {
            val request = AdRequest.Builder().build()
            AppOpenAd.load(activity, adUnitId, request, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    Log.d(TAG, "AppOpenAd loaded: $adUnitId")
                    // An ad that arrives after its screen has moved on is not shown.
                    if (activity.isFinishing || activity.isDestroyed) return onClosed()
                    ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() = onClosed()
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) = onClosed()
                    })
                    ad.show(activity)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.w(TAG, "AppOpenAd failed to load ($adUnitId): ${adError.code} ${adError.message}")
                    onClosed()
                }
            })
        }
    }

    /**
     * Follows the same flow and the same onClosed rules as loadAndShowAppOpen, with an
     * InterstitialAd.
     */
    fun loadAndShowInterstitial(activity: Activity, adUnitId: String, onClosed: () -> Unit) {
        init(activity.applicationContext)
        activity.runOnUiThread {
            val request = AdRequest.Builder().build()
            InterstitialAd.load(activity, adUnitId, request, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d(TAG, "InterstitialAd loaded: $adUnitId")
                    if (activity.isFinishing || activity.isDestroyed) return onClosed()
                    ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() = onClosed()
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) = onClosed()
                    })
                    ad.show(activity)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.w(TAG, "InterstitialAd failed to load ($adUnitId): ${adError.code} ${adError.message}")
                    onClosed()
                }
            })
        }
    }

    /**
     * onClosed runs on load failure, on dismissal or on a failure to show.
     */
    fun loadAndShowRewarded(activity: Activity, adUnitId: String, onClosed: () -> Unit) {
        init(activity.applicationContext)
        activity.runOnUiThread {
            val request = AdRequest.Builder().build()
            RewardedAd.load(activity, adUnitId, request, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(TAG, "RewardedAd loaded: $adUnitId")
                    ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() = onClosed()
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) = onClosed()
                    })
                    // The reward listener is empty, so a reward earned has no effect here; only
                    // dismissal or show failure reaches onClosed.
                    ad.show(activity) { }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.w(TAG, "RewardedAd failed to load ($adUnitId): ${adError.code} ${adError.message}")
                    onClosed()
                }
            })
        }
    }

    /**
     * Fetches the first active ad for the placement off the main thread, then fills the container
     * on the UI thread with either an app-drawn image or an AdMob banner.
     */
    fun loadBanner(activity: Activity, container: ViewGroup, plan: String, placement: String) {
        init(activity.applicationContext)
        thread {
            try {
                val service = ApiService(SessionStore(activity))
                val ad = service.ads(plan, placement).filter { it.is_active }.firstOrNull()
                
                val adUnitId = ad?.ad_unit_id?.takeIf { it.isNotBlank() }
                val provider = ad?.provider?.lowercase() ?: ""
                // With no ad, type defaults to banner and provider to empty, so neither branch
                // below runs and the container is only cleared.
                val type = ad?.type?.lowercase() ?: "banner"
                
                activity.runOnUiThread {
                    // Clearing first replaces any earlier banner, even when nothing new is added.
                    container.removeAllViews()
                    
                    if (provider == "internal" || provider == "custom_image" || type == "custom_image") {
                        // content_url is preferred, and ad_unit_id is the fallback image source.
                        val imageUrl = ad?.content_url ?: ad?.ad_unit_id
                        if (!imageUrl.isNullOrBlank()) {
                            val resolved = service.resolveImage(imageUrl)
                            val imageView = ImageView(activity)
                            // The height is 60 dp converted to pixels; for example, at a density
                            // of 2.0 it is 120 px.
                            imageView.layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (60 * activity.resources.displayMetrics.density).toInt() // ~60dp height
                            )
                            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                            
                            // Load bitmap from URL in background
                            loadBitmapInto(imageView, resolved)
                            
                            val targetUrl = ad?.redirect_url
                            if (!targetUrl.isNullOrBlank()) {
                                // runCatching swallows a failing startActivity, for example when
                                // no app can open the link.
                                imageView.setOnClickListener {
                                    runCatching {
                                        val intent = Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(ad?.redirect_url)
                                        )
                                        activity.startActivity(intent)
                                    }
                                }
                            }
                            container.addView(imageView)
                            // The container is shown only once the image is added; with a blank
                            // image URL it keeps its current visibility.
                            container.visibility = android.view.View.VISIBLE
                        }
                    } else if (provider == "admob" && adUnitId != null) {
                        loadAdMobBanner(activity, container, adUnitId)
                    }
                }
            } catch (e: Exception) {
                // Errors are only logged, and the container stays as it was.
                Log.e(TAG, "Error in loadBanner", e)
            }
        }
    }

    /**
     * The container's visibility follows the load result: VISIBLE on success, GONE on failure.
     */
    private fun loadAdMobBanner(activity: Activity, container: ViewGroup, unitId: String) {
        val adView = AdView(activity)
        adView.setAdSize(AdSize.BANNER)
        adView.setAdUnitId(unitId)
        
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Log.d(TAG, "Banner loaded successfully: $unitId")
                container.visibility = android.view.View.VISIBLE
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.w(TAG, "Banner failed to load ($unitId): ${adError.code} ${adError.message}")
                container.visibility = android.view.View.GONE
            }
        }

        container.removeAllViews()
        container.addView(adView)
        
        val adRequest = AdRequest.Builder().build()
        // The listener was attached before loadAd, so both outcomes reach it.
        adView.loadAd(adRequest)
    }

    /**
     * Shows the image in a full-screen dialog with a skip button that unlocks after 5 seconds;
     * onClosed runs once the dialog is dismissed, or directly when it cannot be shown.
     */
    fun showCustomFullscreenAd(activity: Activity, ad: Ad, onClosed: () -> Unit) {
        // A finishing or destroyed activity cannot host the dialog, so the caller is released at
        // once.
        if (activity.isFinishing || activity.isDestroyed) {
            onClosed()
            return
        }
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))

        val root = FrameLayout(activity)
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        root.setBackgroundColor(Color.BLACK)

        // Ad image - centered, fitted
        val imageView = ImageView(activity)
        imageView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        root.addView(imageView)

        // The image source order matches the banner's, so resolveImage gets ad_unit_id when
        // content_url is null.
        val imageUrl = ad.content_url ?: ad.ad_unit_id
        val resolved = ApiService(SessionStore(activity)).resolveImage(imageUrl)
        loadBitmapInto(imageView, resolved)

        // Click to open redirect_url
        val targetUrl = ad.redirect_url
        if (!targetUrl.isNullOrBlank()) {
            // The listener is attached only for a non-blank redirect_url, and a failing
            // startActivity is swallowed.
            imageView.setOnClickListener {
                runCatching {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(ad.redirect_url)
                    )
                    activity.startActivity(intent)
                }
            }
        }

        // Skip button - disabled for first 5s
        val skipBtn = Button(activity)
        skipBtn.text = "تخطي (5)"
        skipBtn.setTextColor(Color.WHITE)
        skipBtn.textSize = 14f
        skipBtn.setBackgroundColor(0x99000000.toInt())
        val btnParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        btnParams.gravity = Gravity.TOP or Gravity.START
        btnParams.setMargins(40, 60, 40, 40)
        skipBtn.layoutParams = btnParams
        // The button stays disabled until the timer's onFinish enables it.
        skipBtn.isEnabled = false
        root.addView(skipBtn)

        // The timer counts down 5000 ms in 1000 ms ticks, and each tick shows millis / 1000 + 1;
        // for example, 4990 ms left shows 5 and 990 ms shows 1, so the label runs from 5 down to
        // 1.
        val timer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millis: Long) {
                val s = (millis / 1000) + 1
                skipBtn.text = "تخطي ($s)"
            }
            override fun onFinish() {
                skipBtn.text = "تخطي ✕"
                skipBtn.isEnabled = true
                skipBtn.setBackgroundColor(0xE6FF3B30.toInt())
            }
        }
        timer.start()

        // The dismissal releases the caller through the listener below, or here if it throws.
        skipBtn.setOnClickListener {
            // The timer is cancelled here and in the dismiss listener so that it stops updating
            // the button after the dialog closes.
            timer.cancel()
            runCatching { dialog.dismiss() }.onFailure { onClosed() }
        }
        // Every dismissal passes through here, including one from the back key, so this listener
        // is what normally releases the caller.
        dialog.setOnDismissListener {
            timer.cancel()
            onClosed()
        }

        dialog.setContentView(root)
        // If the dialog cannot be shown, no dismissal will follow, so the caller is released here.
        runCatching { dialog.show() }.onFailure { onClosed() }
    }

    /**
     * A blank URL is ignored; otherwise the download and decode run on their own thread with 6 s
     * connect and read timeouts.
     */
    private fun loadBitmapInto(view: ImageView, url: String?) {
        if (url.isNullOrBlank()) return
        thread {
            val bmp = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 6000
                connection.readTimeout = 6000
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            if (bmp != null) {
                // The bitmap is built on the worker thread and set through view.post on the UI
                // thread.
                view.post { view.setImageBitmap(bmp) }
            }
        }
    }
}
