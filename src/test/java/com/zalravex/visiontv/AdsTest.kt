/*
 * Checks how the splash screen and home banners choose between the backend's custom ads and AdMob
 * ads, and how a rewarded ad reports that it closed. Tests change the ads list in the backend data
 * with ad and deactivate before launching, so each launch sees the changed list. splash runs the
 * clock 900 ms so routing can begin; continuesBeforeTheFallback then waits for exactly one start
 * of MainActivity and runs 8 s more to show the fallback timer starts nothing else.
 */
package com.zalravex.visiontv

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.google.android.gms.ads.AdView
import com.zalravex.visiontv.ads.AdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AdsTest : AppTest() {
    /** Lets the splash route after its own delay; the clock then stands still. */
    private fun splash() = launch<SplashActivity>().also { runFor(900) }

    /** The splash goes on to the home screen before its 7-second fallback, and only once. */
    private fun continuesBeforeTheFallback(splash: SplashActivity) {
        var next: Intent? = null
        // nextStartedActivity removes what it returns, so the null check after the long run sees
        // only starts made after this one.
        waitUntil("the home screen") { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // 8000 ms passes the 7-second fallback, so a second start of home would be caught.
        runFor(8000)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun splashShowsTheCustomAdWithASkipAfterFiveSeconds() {
        val splash = splash()
        var dialog: Dialog? = null
        waitUntil("the splash ad") { dialog = ShadowDialog.getLatestDialog(); dialog?.isShowing == true }
        val root = dialog!!.window!!.decorView
        // The helper at the end of the class collects views whose text contains "تخطي"; single
        // fails unless exactly one view matches.
        val skip = root.findViewsWithText("تخطي").single() as Button
        // The ad image is taken to be the first child of the layout that holds the skip button.
        val image = (skip.parent as ViewGroup).getChildAt(0) as ImageView
        assertFalse(skip.isEnabled)
        waitUntil("the ad image") { image.drawable != null }
        image.performClick()
        // Clicking the image opens the ad's link while the dialog stays up; the URL is the started
        // Intent's data.
        assertEquals("https://www.visiontv.example/promo", shadowOf(splash).nextStartedActivity.dataString)

        // After 5000 ms of clock the skip button becomes enabled and its label gains the ✕ mark.
        runFor(5000)
        assertTrue(skip.isEnabled)
        assertEquals("تخطي ✕", skip.text.toString())
        skip.performClick()
        assertFalse(dialog!!.isShowing)
        continuesBeforeTheFallback(splash)
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case, and
     * adds it to the list.
     */
    private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun splashShowsAdMobAdsAndContinuesOnDismissal() {
        // With ad 1 off, the splash falls back to ad 2, and the home screen must still open
        // whether ad 2 is shown as is or as an interstitial.
        deactivate(1)
        continuesBeforeTheFallback(splash())
        ad(2).addProperty("type", "interstitial")
        continuesBeforeTheFallback(splash())
    }

    @Test
    fun splashContinuesAtOnceWithoutAUsableAd() {
        deactivate(1)
        // An ad unit id of "broken" makes the load fail, and a blank id is not usable; in both
        // cases the splash goes straight on.
        ad(2).addProperty("ad_unit_id", "broken")
        continuesBeforeTheFallback(splash())
        ad(2).addProperty("ad_unit_id", " ")
        continuesBeforeTheFallback(splash())
        // With no active splash ad left, the splash continues without showing anything.
        deactivate(2)
        continuesBeforeTheFallback(splash())
    }

    @Test
    fun bannersShowTheCustomImageOrTheAdMobBannerOrNothing() {
        val home = launch<MainActivity>()
        val top = home.findViewById<ViewGroup>(R.id.banner_home_top)
        waitUntil("the custom banner") { top.childCount == 1 }
        val image = top.getChildAt(0) as ImageView
        // Height is 60 dp turned into pixels and truncated; at density 2.0 it is 120 px.
        assertEquals((60 * home.resources.displayMetrics.density).toInt(), image.layoutParams.height)
        image.performClick()
        assertEquals("https://www.visiontv.example/promo", shadowOf(home).nextStartedActivity.dataString)

        deactivate(3)
        // With the custom banner off, ad 17's AdMob banner is tried with a unit id that cannot
        // load.
        ad(17).addProperty("ad_unit_id", "broken")
        val failed = launch<MainActivity>().findViewById<ViewGroup>(R.id.banner_home_top)
        waitUntil("the failed AdMob banner") { failed.childCount == 1 }
        runFor(200)
        assertTrue(failed.getChildAt(0) is AdView)
        // The AdView stays as the child, but the container is hidden once the load fails.
        assertEquals(View.GONE, failed.visibility)

        deactivate(17)
        val requests = backend.requests.size
        val none = launch<MainActivity>().findViewById<ViewGroup>(R.id.banner_home_top)
        // drop skips requests from earlier launches, so this waits until two GET api/ads requests
        // made after this launch are recorded before checking that nothing was added.
        waitUntil("the ads requests") { backend.requests.drop(requests).count { it == "GET api/ads" } >= 2 }
        runFor(200)
        assertEquals(0, none.childCount)
    }

    @Test
    fun rewardedAdCallsBackOnClose() {
        val home = launch<MainActivity>()
        var closed = 0
        // The callback runs once the rewarded ad is closed.
        AdManager.loadAndShowRewarded(home, ad(14)["ad_unit_id"].asString) { closed++ }
        waitUntil("the close") { closed == 1 }
        // A failed load calls the same callback, so the caller goes on whether the ad was shown or
        // not.
        AdManager.loadAndShowRewarded(home, "broken") { closed++ }
        waitUntil("the failed load") { closed == 2 }
    }
}
