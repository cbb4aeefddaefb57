/*
 * Drives the news list and article screens under Robolectric against the backend that AppTest
 * provides, polling with waitUntil until asynchronous loads land. The list cases read rows through
 * the RecyclerView and find the ad slot with adSlot. Before each launch they change the backend's
 * ad data with deactivate or ad, so each new screen fills that slot with a different ad kind. The
 * article cases build NewsDetailActivity intents by hand, once with full extras and once with only
 * a message.
 */
package com.zalravex.visiontv

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.zalravex.visiontv.news.NewsActivity
import com.zalravex.visiontv.news.NewsDetailActivity
import com.zalravex.visiontv.subscriptions.SubscriptionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class NewsTest : AppTest() {
    /**
     * Reads a TextView's text as a String, so assertions compare plain strings rather than
     * CharSequence objects.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun NewsActivity.list() = findViewById<RecyclerView>(R.id.news_list)

    /** The ad slot after the third article, once its ad has been filled in. */
    private fun adSlot(screen: NewsActivity, badge: String): View {
        // Position 3 is read only after the adapter reports five rows, since the slot row does not
        // exist before then.
        waitUntil("the articles", 16) { screen.list().adapter?.itemCount == 5 }
        val slot = screen.list().row(3)
        // The badge text shows which ad kind filled the slot, so this wait covers both the fill
        // and the expected kind. If another kind fills the slot, the badge never matches and the
        // wait fails.
        waitUntil("the $badge slot") { slot.text(R.id.ad_badge) == badge }
        return slot
    }

    @Test
    fun newsListsArticlesWithANativeAdSlotAndOpensAnArticle() {
        val screen = launch<NewsActivity>()
        // In the native form the slot row itself is a NativeAdView, with a title, an action button
        // label and a visible media view filled from the ad.
        val slot = adSlot(screen, "إعلان مدمج")
        assertTrue(slot is NativeAdView)
        assertEquals("إعلان مروج", slot.text(R.id.ad_title))
        assertEquals("معرفة المزيد", slot.findViewById<Button>(R.id.ad_action_btn).text.toString())
        assertEquals(View.VISIBLE, slot.findViewById<View>(R.id.ad_media_view).visibility)

        val first = screen.list().row(0)
        assertEquals("انطلاق الموسم الجديد", first.text(R.id.news_title))
        // The date shows as a prefix character, two spaces, then the timestamp cut to date and
        // hours:minutes.
        assertEquals("\uf017  2026-12-10 09:30", first.text(R.id.news_date))
        // The tap comes only after the row's image has loaded, so the row is fully bound when it
        // opens the article.
        waitUntil("the image") { first.findViewById<ImageView>(R.id.news_image).drawable != null }
        first.performClick()
        // The article opens through an explicit intent whose extras carry the title, the HTML body
        // and the image, given as backend.root plus the upload path.
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(NewsDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("انطلاق الموسم الجديد", detail.getStringExtra("title"))
        assertTrue(detail.getStringExtra("html_content")!!.startsWith("<p>"))
        assertEquals(backend.root + "uploads/banner.png", detail.getStringExtra("image"))
    }

    @Test
    fun aRecycledArticleRowGetsNoLateImage() {
        // hold returns the function that later lets the held banner load finish, so row 0's image
        // request stays pending while the row is rebound.
        val release = hold("banner.png")
        val screen = launch<NewsActivity>()
        waitUntil("the articles", 16) { screen.list().adapter?.itemCount == 5 }
        // Binding row 0's holder to position 1 mimics recycling: the same view now shows the
        // second article while the first article's image is still outstanding.
        val holder = screen.list().getChildViewHolder(screen.list().row(0))
        // The cast is unchecked because the adapter's holder type is not known here; it is needed
        // only to call bindViewHolder.
        @Suppress("UNCHECKED_CAST")
        (screen.list().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, 1)
        // Once release(1) runs, the late image must not be drawn into a holder that now belongs to
        // another article.
        release(1)
        assertNull(holder.itemView.findViewById<ImageView>(R.id.news_image).drawable)
    }

    @Test
    fun newsAdSlotFallsBackFromCustomToBannerToThePromo() {
        // Each step changes the backend's ad data and launches a new screen, which must show the
        // next kind. First comes a custom slot with its own image, then a banner AdView inside
        // news_ad_container, and finally the promo badge.
        deactivate(8)
        val withCustom = launch<NewsActivity>()
        val custom = adSlot(withCustom, "إعلان ممول")
        waitUntil("the ad image") { custom.findViewById<ImageView>(R.id.ad_image).drawable != null }
        custom.findViewById<Button>(R.id.ad_action_btn).performClick()
        // The custom ad's action opens its link as intent data rather than as an explicit
        // activity.
        assertEquals("https://www.visiontv.example/promo", shadowOf(withCustom).nextStartedActivity.dataString)

        deactivate(9)
        val banner = adSlot(launch<NewsActivity>(), "إعلان جوجل")
        assertTrue(banner.findViewById<ViewGroup>(R.id.news_ad_container).getChildAt(0) is AdView)

        // A banner whose unit id is "broken" fails to load, and the slot then shows the promo
        // badge, whose tap opens SubscriptionsActivity.
        ad(10).addProperty("ad_unit_id", "broken")
        val failed = launch<NewsActivity>()
        adSlot(failed, "مميز").performClick()
        assertEquals(SubscriptionsActivity::class.java.name, shadowOf(failed).nextStartedActivity.component!!.className)

        deactivate(10)
        adSlot(launch<NewsActivity>(), "مميز")
    }

    @Test
    fun newsInLandscapeTakesTheLandscapeAdFirst() {
        // In portrait, the same deactivate(8) makes the custom slot win; with the "+land"
        // qualifier the native ad is taken first instead.
        deactivate(8)
        RuntimeEnvironment.setQualifiers("+land")
        assertTrue(adSlot(launch<NewsActivity>(), "إعلان مدمج") is NativeAdView)
    }

    /**
     * The shared helper gets a launcher, the data key "news", the status, retry and list ids, and
     * the expected empty and failure messages.
     */
    @Test
    fun newsSaysWhenThereIsNothingOrTheLoadFails() = checkEmptyAndFailure(
        { launch<NewsActivity>() }, "news", R.id.news_status, R.id.retry_news, R.id.news_list,
        "لا توجد أخبار منشورة حاليًا", "تعذر تحميل الأخبار",
    )

    @Test
    fun articleSplitsLongTextAroundTheBanner() {
        // The HTML comes from the backend's first news item, so the detail screen gets the same
        // body the list would pass.
        val html = backend.data["news"].asJsonArray[0].asJsonObject["html_content"].asString
        val article = launch<NewsDetailActivity>(
            Intent(app, NewsDetailActivity::class.java).putExtra("title", "انطلاق").putExtra("date", "2026-12-10T09:30:00")
                .putExtra("image", backend.root + "uploads/banner.png").putExtra("html_content", html)
        )
        val root = article.window.decorView
        assertEquals("انطلاق", root.text(R.id.news_detail_title))
        assertEquals("🕒  2026-12-10 09:30", root.text(R.id.news_detail_date))
        // A long body is split into a top part that begins with the first sentence and a bottom
        // part that holds only the last sentence, with the middle banner container between them.
        assertTrue(root.text(R.id.news_detail_content_top).startsWith("تنطلق اليوم"))
        assertEquals("كما سيتم تخصيص استوديو تحليلي قبل وبعد كل مباراة.", root.text(R.id.news_detail_content_bottom))
        val banner = article.findViewById<ViewGroup>(R.id.banner_article_middle)
        // The wait needs both the header image and the banner, which counts as present once its
        // container's first child is an ImageView.
        waitUntil("the image and banner") {
            article.findViewById<ImageView>(R.id.news_detail_image).drawable != null && banner.getChildAt(0) is ImageView
        }
        article.findViewById<View>(R.id.news_detail_back).performClick()
        assertTrue(article.isFinishing)

        // Given only a "message" extra, the screen uses a default title, hides the date and the
        // bottom part, and puts the whole message in the top part.
        val short = launch<NewsDetailActivity>(Intent(app, NewsDetailActivity::class.java).putExtra("message", "خبر قصير"))
        assertEquals("تفاصيل الخبر", short.window.decorView.text(R.id.news_detail_title))
        assertEquals(View.GONE, short.findViewById<View>(R.id.news_detail_date).visibility)
        assertEquals("خبر قصير", short.window.decorView.text(R.id.news_detail_content_top))
        assertEquals(View.GONE, short.findViewById<View>(R.id.news_detail_content_bottom).visibility)
    }
}
