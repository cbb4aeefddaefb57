/*
 * Loads news articles and ad entries off the main thread and shows them in a RecyclerView, with an
 * ad slot after every third article. onCreate picks the list layout by orientation and calls load.
 * load fetches data and hands it to NewsAdapter, which interleaves the items. AdHolder renders
 * each slot as a custom image, an AdMob native or banner ad, or an in-app subscriptions promo.
 * NewsHolder binds the article text and downloads its image. Both holders use the view tag to drop
 * image downloads that finish after the view was rebound, and tapping an article opens
 * NewsDetailActivity.
 */
package com.zalravex.visiontv.news

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalravex.visiontv.R
import com.zalravex.visiontv.api.ApiService
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.common.BottomNavHelper
import com.zalravex.visiontv.common.HeartbeatTracker
import com.zalravex.visiontv.model.Ad
import com.zalravex.visiontv.model.NewsArticle
import com.zalravex.visiontv.subscriptions.SubscriptionsActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class NewsActivity : AppCompatActivity() {
    /**
     * status and retry carry the loading, empty and error states; list stays hidden until articles
     * arrive.
     */
    private lateinit var status: TextView
    private lateinit var retry: Button
    private lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        status = findViewById(R.id.news_status)
        retry = findViewById(R.id.retry_news)
        list = findViewById(R.id.news_list)
        // Landscape gets a two-column grid and portrait a single column; load repeats the same
        // check to choose the ad placement and the native-versus-banner choice.
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        list.layoutManager = if (isLandscape) GridLayoutManager(this, 2) else LinearLayoutManager(this)
        // Retry reruns the whole load, ads included, and ends with a new adapter each time.
        retry.setOnClickListener { load() }
        findViewById<View>(R.id.news_back).setOnClickListener { finish() }
        BottomNavHelper.setup(this, "")
        load()
    }

    override fun onResume() {
        super.onResume()
        // Started here and stopped in onPause, so tracking is paired with the visible period of
        // the screen.
        HeartbeatTracker.start(this, "قسم الأخبار")
    }

    override fun onPause() {
        super.onPause()
        HeartbeatTracker.stop()
    }

    private fun load() {
        // Each attempt resets to the loading state, so a retry hides the previous error and its
        // button.
        status.visibility = View.VISIBLE
        status.text = "جارٍ تحميل الأخبار…"
        retry.visibility = View.GONE
        list.visibility = View.GONE

        // تحديد ما إذا كانت الشاشة أفقية
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // Network work runs on a plain thread, and every view change is posted back with
        // runOnUiThread. Ads are fetched after the news call whatever its outcome.
        thread {
            val api = ApiService(SessionStore(this))
            // Any exception from api.news() is held in the result and reported by the onFailure
            // branch instead of crashing the thread.
            val newsResult = runCatching { api.news() }
            
            // مواضع إعلانات مخصصة للشاشة العريضة، مع الرجوع للمواضع العادية إذا لم يتوفر منها شيء
            val ads = if (isLandscape) {
                // Landscape tries the wide placement first and keeps only active ads. If that list
                // is empty, from an error or from no active entries, ifEmpty falls back to the
                // regular placement. Ad errors always collapse to an empty list, so they never
                // fail the news load.
                runCatching { api.ads("Free", "news_between_land").filter { it.is_active } }.getOrElse { emptyList() }
                    .ifEmpty {
                        runCatching { api.ads("Free", "news_between").filter { it.is_active } }.getOrElse { emptyList() }
                    }
            } else {
                runCatching { api.ads("Free", "news_between").filter { it.is_active } }.getOrElse { emptyList() }
            }

            // Exactly one of onSuccess and onFailure runs for a given result.
            newsResult.onSuccess { articles ->
                runOnUiThread {
                    // With zero articles the status stays visible with retry shown, and the list
                    // stays hidden.
                    if (articles.isEmpty()) {
                        status.text = "لا توجد أخبار منشورة حاليًا"
                        retry.visibility = View.VISIBLE
                    } else {
                        status.visibility = View.GONE
                        list.visibility = View.VISIBLE
                        // The adapter gets the orientation captured when load started, not the one
                        // at display time.
                        val adapter = NewsAdapter(this, isLandscape) { openDetail(it) }
                        adapter.submit(articles, ads)
                        list.adapter = adapter
                    }
                }
            }
            newsResult.onFailure {
                runOnUiThread {
                    status.text = "تعذر تحميل الأخبار"
                    retry.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Each article field is copied into its own extra under a string key, so renaming a key
     * changes what the receiving screen gets.
     */
    private fun openDetail(article: NewsArticle) {
        val intent = Intent(this, NewsDetailActivity::class.java).apply {
            putExtra("id", article.id)
            putExtra("title", article.title)
            putExtra("date", article.date)
            putExtra("image", article.image)
            putExtra("html_content", article.html_content)
            putExtra("message", article.message)
        }
        startActivity(intent)
    }

    /**
     * An AdItem with a null ad marks a slot with no server ad; AdHolder renders it as the promo
     * fallback.
     */
    private sealed class NewsListItem {
        data class ArticleItem(val article: NewsArticle) : NewsListItem()
        data class AdItem(val ad: Ad?) : NewsListItem()
    }

    private class AdHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nativeAdView: NativeAdView = view.findViewById(R.id.news_native_ad_view)
        private val adBadge: TextView = view.findViewById(R.id.ad_badge)
        private val adTitle: TextView = view.findViewById(R.id.ad_title)
        private val adImage: ImageView = view.findViewById(R.id.ad_image)
        private val adMediaView: MediaView = view.findViewById(R.id.ad_media_view)
        private val adContainer: FrameLayout = view.findViewById(R.id.news_ad_container)
        private val adMessage: TextView = view.findViewById(R.id.ad_message)
        private val adActionBtn: Button = view.findViewById(R.id.ad_action_btn)
        private val adSponsorNote: TextView = view.findViewById(R.id.ad_sponsor_note)

        /**
         * Set before the first AdMob request from this holder. Once true, later native or banner
         * binds on the same holder skip issuing a new request.
         */
        private var isLoaded = false

        fun bind(activity: Activity, ad: Ad?, isLandscape: Boolean) {
            if (ad == null) {
                showPromoFallback(activity)
                return
            }

            // Null fields become empty strings and are lowercased, so matching ignores case; a
            // provider of "AdMob" matches "admob".
            val provider = ad.provider?.lowercase() ?: ""
            val type = ad.type?.lowercase() ?: ""
            val placement = ad.placement?.lowercase() ?: ""

            when {
                // This branch is checked first, so an admob provider whose type is custom_image
                // still renders as a custom image.
                provider == "internal" || provider == "custom_image" || type == "custom_image" -> {
                    bindCustomImage(activity, ad)
                }
                provider == "admob" -> {
                    // Native ad for native type, landscape placement or landscape screen, unless the type is banner
                    if ((type == "native" || placement == "news_between_land" || isLandscape) && type != "banner") {
                        bindNativeAd(activity, ad)
                    } else {
                        bindBannerAd(activity, ad)
                    }
                }
                else -> {
                    showPromoFallback(activity)
                }
            }
        }

        private fun bindNativeAd(activity: Activity, ad: Ad) {
            adBadge.text = "إعلان مدمج"
            adSponsorNote.text = "Google AdMob"

            // A null or blank unit id falls back to the built-in id.
            val adUnitId = ad.ad_unit_id?.takeIf { it.isNotBlank() } ?: "ca-app-pub-3940256099942544/2247696110"

            if (!isLoaded) {
                isLoaded = true
                val adLoader = AdLoader.Builder(activity, adUnitId)
                    .forNativeAd { nativeAd: NativeAd ->
                        if (activity.isDestroyed || activity.isFinishing) {
                            nativeAd.destroy()
                            return@forNativeAd
                        }

                        // The asset views are registered on the NativeAdView before setNativeAd,
                        // so the SDK attaches the ad's interactions to them.
                        nativeAdView.headlineView = adTitle
                        nativeAdView.bodyView = adMessage
                        nativeAdView.callToActionView = adActionBtn
                        nativeAdView.mediaView = adMediaView

                        adTitle.text = nativeAd.headline ?: "إعلان مروج"
                        adMessage.visibility = View.VISIBLE
                        adMessage.text = nativeAd.body ?: ""
                        adActionBtn.visibility = View.VISIBLE
                        adActionBtn.text = nativeAd.callToAction ?: "معرفة المزيد"

                        // The media view is shown and the image and banner container are hidden,
                        // so views left from an earlier custom-image or banner bind do not show
                        // through.
                        adMediaView.visibility = View.VISIBLE
                        adImage.visibility = View.GONE
                        adContainer.visibility = View.GONE

                        nativeAdView.setNativeAd(nativeAd)
                    }
                    .withAdListener(object : AdListener() {
                        // If the load fails, the slot is replaced by the promo fallback.
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            showPromoFallback(activity)
                        }
                    })
                    .build()

                adLoader.loadAd(AdRequest.Builder().build())
            }
        }

        /**
         * The slot is switched to a container-only layout before the banner request.
         */
        private fun bindBannerAd(activity: Activity, ad: Ad) {
            adBadge.text = "إعلان جوجل"
            adTitle.text = "إعلان مروج"
            adImage.visibility = View.GONE
            adMediaView.visibility = View.GONE
            adContainer.visibility = View.VISIBLE
            adMessage.visibility = View.GONE
            adActionBtn.visibility = View.GONE
            adSponsorNote.text = "Google AdMob"

            if (!isLoaded) {
                isLoaded = true
                // Any view left in the container is removed before the new AdView is added.
                adContainer.removeAllViews()
                val adUnitId = ad.ad_unit_id?.takeIf { it.isNotBlank() } ?: "ca-app-pub-3940256099942544/6300978111"
                val adView = AdView(activity).apply {
                    adSize = AdSize.BANNER
                    this.adUnitId = adUnitId
                    adListener = object : AdListener() {
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            showPromoFallback(activity)
                        }
                    }
                }
                adContainer.addView(adView)
                adView.loadAd(AdRequest.Builder().build())
            }
        }

        private fun bindCustomImage(activity: Activity, ad: Ad) {
            adBadge.text = "إعلان ممول"
            adTitle.text = "مساحة إعلانية"
            adMessage.visibility = View.VISIBLE
            adMessage.text = "انقر هنا لمشاهدة التفاصيل والاستفادة من أفضل العروض الحصرية."
            adActionBtn.visibility = View.VISIBLE
            adActionBtn.text = "زيارة الرابط"
            adSponsorNote.text = "شريك رسمي"
            adMediaView.visibility = View.GONE
            adContainer.visibility = View.GONE

            // content_url wins and ad_unit_id is used only when content_url is null. A blank
            // content_url is not replaced, so it hides the image below.
            val imagePath = ad.content_url ?: ad.ad_unit_id
            // The previous ad's image is cleared, and a download still running for it is dropped.
            adImage.setImageDrawable(null)
            adImage.tag = imagePath
            if (!imagePath.isNullOrBlank()) {
                adImage.visibility = View.VISIBLE
                val api = ApiService(SessionStore(activity))
                val fullUrl = api.resolveImage(imagePath)
                // Runs on a new thread with 6-second connect and read timeouts. Any failure leaves
                // bmp null and the image blank.
                thread {
                    val bmp = runCatching {
                        val conn = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 6000
                            readTimeout = 6000
                        }
                        conn.inputStream.use { BitmapFactory.decodeStream(it) }
                    }.getOrNull()
                    if (bmp != null) {
                        // The bitmap is applied on the UI thread only if the tag still equals this
                        // path, meaning the holder was not rebound to another image meanwhile.
                        adImage.post { if (adImage.tag == imagePath) adImage.setImageBitmap(bmp) }
                    }
                }
            } else {
                adImage.visibility = View.GONE
            }

            // Opens redirect_url with ACTION_VIEW. A null or blank url does nothing, and
            // runCatching swallows a failed launch, such as no app being able to handle the url.
            val clickListener = View.OnClickListener {
                val url = ad.redirect_url
                if (!url.isNullOrBlank()) {
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
            // The whole ad card and the button share one listener, so either tap opens the link.
            nativeAdView.setOnClickListener(clickListener)
            adActionBtn.setOnClickListener(clickListener)
        }

        /**
         * Used for a null ad, an unknown provider and failed AdMob loads. It hides the image,
         * media and banner views and links both the card and the button to SubscriptionsActivity.
         */
        private fun showPromoFallback(activity: Activity) {
            adBadge.text = "مميز"
            adTitle.text = "باقات واشتراكات Vision TV"
            adMessage.visibility = View.VISIBLE
            adMessage.text = "استمتع بمشاهدة بدون إعلانات وبجودة 4K فائقة وسيرفرات فائقة السرعة لجميع القنوات الرياضية والترفيهية."
            adActionBtn.visibility = View.VISIBLE
            adActionBtn.text = "عرض الاشتراكات"
            adSponsorNote.text = "Vision TV VIP"
            adImage.visibility = View.GONE
            adMediaView.visibility = View.GONE
            adContainer.visibility = View.GONE

            val listener = View.OnClickListener {
                activity.startActivity(Intent(activity, SubscriptionsActivity::class.java))
            }
            nativeAdView.setOnClickListener(listener)
            adActionBtn.setOnClickListener(listener)
        }
    }

    private class NewsAdapter(
        private val activity: Activity,
        private val isLandscape: Boolean,
        private val onClick: (NewsArticle) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var items: List<NewsListItem> = emptyList()

        /**
         * Example: seven articles and ads [A, B] give slots after indexes 2 and 5, filled with A
         * then B. Index 6 is last, so no slot follows it. A third slot would reuse A through the
         * modulo, and with no ads each slot holds null. Six articles give only one slot, because
         * index 5 is last.
         */
        fun submit(articles: List<NewsArticle>, ads: List<Ad>) {
            val mixed = mutableListOf<NewsListItem>()
            var adIndex = 0
            articles.forEachIndexed { index, article ->
                mixed.add(NewsListItem.ArticleItem(article))
                // أضف خانة إعلان بعد كل 3 أخبار ما لم يكن الخبر الأخير؛ بدون إعلانات تبقى الخانة للعرض الترويجي
                if ((index + 1) % 3 == 0 && index < articles.size - 1) {
                    val adToInsert = if (ads.isNotEmpty()) ads[adIndex % ads.size] else null
                    mixed.add(NewsListItem.AdItem(adToInsert))
                    adIndex++
                }
            }
            items = mixed
            // The whole list is replaced, so the full data set is reported as changed.
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            // The view type comes from the item class. onCreateViewHolder and the casts in
            // onBindViewHolder rely on this mapping staying consistent.
            return when (items[position]) {
                is NewsListItem.ArticleItem -> TYPE_ARTICLE
                is NewsListItem.AdItem -> TYPE_AD
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_ARTICLE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
                NewsHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news_ad, parent, false)
                AdHolder(view)
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * The holder cast is safe only because the holder was created from getItemViewType for the
         * same position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is NewsListItem.ArticleItem -> {
                    (holder as NewsHolder).bind(item.article, onClick)
                }
                is NewsListItem.AdItem -> {
                    (holder as AdHolder).bind(activity, item.ad, isLandscape)
                }
            }
        }

        companion object {
            private const val TYPE_ARTICLE = 0
            private const val TYPE_AD = 1
        }
    }

    private class NewsHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up with findViewById on each bind, since the holder keeps no
         * references.
         */
        fun bind(article: NewsArticle, onClick: (NewsArticle) -> Unit) {
            itemView.findViewById<TextView>(R.id.news_title).text = article.title ?: "خبر"
            itemView.findViewById<TextView>(R.id.news_message).text = article.message ?: ""
            // The timestamp's T becomes a space and it is cut to 16 characters, which keeps the
            // date through the minutes. It is prefixed with a fixed glyph and two spaces.
            itemView.findViewById<TextView>(R.id.news_date).text = "\uf017  " + (article.date?.replace("T", " ")?.take(16) ?: "")
            val imageView = itemView.findViewById<ImageView>(R.id.news_image)
            // The image is hidden and cleared first, so a recycled view never shows the previous
            // article's picture.
            imageView.visibility = View.GONE
            imageView.setImageDrawable(null)
            val url = article.image
            // A download still running for the previous article sees another tag and is dropped.
            imageView.tag = url
            if (!url.isNullOrBlank()) {
                imageView.visibility = View.VISIBLE
                // An http or https url, in any case, is used as is. A path starting with uploads/
                // is appended to the media base, and any other path gets uploads/ inserted first;
                // for example, a.jpg becomes the base plus uploads/a.jpg.
                val full = if (url.startsWith("http", true)) url else if (url.startsWith("uploads/")) "https://media.example/live/$url" else "https://media.example/live/uploads/$url"
                thread {
                    // A failed download yields null, and the posted block then leaves the view
                    // empty.
                    val bitmap = runCatching { URL(full).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
                    // The post runs even for a null bitmap; the guard checks both the bitmap and
                    // that the tag still matches this article's url.
                    imageView.post { if (bitmap != null && imageView.tag == url) imageView.setImageBitmap(bitmap) }
                }
            }
            // The tap passes the bound article to the adapter's callback, which leads to
            // openDetail.
            itemView.setOnClickListener { onClick(article) }
        }
    }
}
