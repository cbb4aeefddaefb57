/*
 * Exercises the channels screen's package tree, its empty and failure states, the player launch a
 * channel tap produces, and the search screen's filter. Lists are read through AppTest's
 * RecyclerView.texts and row, which scroll to each position and wait until it is bound, so checks
 * on rows run only after loading is done. The backend data sets the content: the top level holds
 * two packages, the second of them opens two sub-packages, and the first of those holds two
 * channels. Stopping and restarting the backend partway through a test drives the failure texts
 * and the retry buttons.
 */
package com.zalravex.visiontv

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zalravex.visiontv.channels.ChannelsActivity
import com.zalravex.visiontv.model.Channel
import com.zalravex.visiontv.player.ChannelServerListToken
import com.zalravex.visiontv.player.PlayerActivity
import com.zalravex.visiontv.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChannelsTest : AppTest() {
    private fun ChannelsActivity.status() = findViewById<TextView>(R.id.channels_status).text.toString()
    private fun ChannelsActivity.packages() = findViewById<RecyclerView>(R.id.packages_list)
    private fun ChannelsActivity.channels() = findViewById<RecyclerView>(R.id.recycler_channels)

    @Test
    fun channelsWalkThePackageTreeAndBack() {
        val screen = launch<ChannelsActivity>()
        // Until a package is chosen, the status line asks the user to pick one.
        assertEquals(listOf("الأفلام", "الرياضة"), screen.packages().texts(R.id.package_name))
        assertEquals("اختر باقة لعرض القنوات", screen.status())
        val banner = screen.findViewById<View>(R.id.banner_channels)
        // The banner appears only after its ad request returns, so it is polled.
        waitUntil("the banner") { banner.isShown }

        // Row 1 has sub-packages, so the list is replaced by them instead of showing channels.
        screen.packages().row(1).performClick()
        assertEquals(listOf("رياضة 1", "رياضة 2"), screen.packages().texts(R.id.package_name))
        assertEquals("اختر باقة فرعية", screen.status())
        screen.packages().row(0).performClick()
        assertEquals(listOf("Sport One", "Sport Two"), screen.channels().texts(R.id.channel_name))
        // The channels come from GET api/channels.
        assertTrue(backend.requests.contains("GET api/channels"))

        // Back goes up one level of the tree instead of finishing the screen.
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("رياضة 1", "رياضة 2"), screen.packages().texts(R.id.package_name))
        // The second sub-package has no channels, so the empty text and the retry button are
        // shown.
        screen.packages().row(1).performClick()
        waitUntil("the empty text") { screen.status() == "لا توجد قنوات متاحة حاليًا" }
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.retry_channels).visibility)

        // The first back leaves the empty channel list for the sub-packages, and the second
        // returns to the top level.
        screen.onBackPressedDispatcher.onBackPressed()
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("الأفلام", "الرياضة"), screen.packages().texts(R.id.package_name))
        screen.findViewById<View>(R.id.channels_search).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Back at the top level finishes the screen.
        screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun channelsOfferRetryWhenLoadingFails() {
        backend.stop()
        // Started with an endpoint, each package still lists its own channels.
        val screen = launch<ChannelsActivity>(Intent(app, ChannelsActivity::class.java).putExtra("endpoint", "channels"))
        // Package loading fails because the backend is down, and the status line shows the
        // sections failure text.
        waitUntil("the failure text") { screen.status() == "تعذر تحميل الأقسام. تحقق من الإنترنت ثم أعد المحاولة." }
        // startBackend starts a new backend and points the app at it, so retry can reach it.
        startBackend()
        screen.findViewById<Button>(R.id.retry_channels).performClick()
        assertEquals(listOf("الأفلام", "الرياضة"), screen.packages().texts(R.id.package_name))

        screen.packages().row(0).performClick()
        assertEquals(listOf("Cinema", "Match Channel"), screen.channels().texts(R.id.channel_name))
        // The channel list is fetched again each time a package is opened, so reopening one after
        // the backend stops shows the channels failure text.
        backend.stop()
        screen.onBackPressedDispatcher.onBackPressed()
        screen.packages().row(0).performClick()
        waitUntil("the failure text") { screen.status().startsWith("تعذر تحميل القنوات") }
        startBackend()
        screen.findViewById<Button>(R.id.retry_channels).performClick()
        assertEquals(listOf("Cinema", "Match Channel"), screen.channels().texts(R.id.channel_name))
        // Even with an endpoint given, the channels still come from api/channels.
        assertTrue(backend.requests.contains("GET api/channels"))
    }

    @Test
    fun tappingAChannelStartsThePlayerWithItsFirstServerDecrypted() {
        // tapSportChannel opens the sports package, then its first sub-package, then taps the
        // channel at this position.
        val sportOne = tapSportChannel(0)
        assertEquals(PlayerActivity::class.java.name, sportOne.component!!.className)
        // url is the first server's stream URL, and its headers travel as separate key and value
        // strings.
        assertEquals(backend.root + "streams/missing.m3u8", sportOne.getStringExtra("url"))
        assertEquals("X-Server", sportOne.getStringExtra("header_keys"))
        assertEquals("one", sportOne.getStringExtra("header_values"))
        // The server list is passed as JSON; ChannelServerListToken supplies the generic list type
        // Gson needs.
        val servers = Gson().fromJson<List<com.zalravex.visiontv.model.ChannelServer>>(
            sportOne.getStringExtra("servers_json"), ChannelServerListToken().type)
        assertEquals(backend.root + "streams/sport1/backup.m3u8", servers[1].stream_url)
        // The whole channel also travels as JSON; here its id is 1.
        assertEquals(1, Gson().fromJson(sportOne.getStringExtra("channel_json"), Channel::class.java).id)

        // The backend sends this channel's stream URL encrypted; the player gets it plain.
        val encrypted = backend.requests.size
        val sportTwo = tapSportChannel(1)
        // A larger request count shows that tapping this channel made a request to the backend.
        assertTrue(backend.requests.size > encrypted)
        assertEquals(backend.root + "streams/sport2/main.m3u8", sportTwo.getStringExtra("url"))
        // This channel sends the player no server list.
        assertNull(sportTwo.getStringExtra("servers_json"))
    }

    @Test
    fun aChannelWithoutAStreamShowsItsToast() {
        val screen = launch<ChannelsActivity>()
        // The first package's second channel has no stream, so the tap shows a toast and starts
        // nothing.
        screen.packages().row(0).performClick()
        screen.channels().texts(R.id.channel_name)
        screen.channels().row(1).performClick()
        assertEquals("رابط البث غير متاح لهذه القناة", toast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun searchFiltersByNameAndOpensTheResult() {
        val search = launch<SearchActivity>()
        val list = search.findViewById<RecyclerView>(R.id.search_list)
        val input = search.findViewById<EditText>(R.id.search_input)
        val clear = search.findViewById<TextView>(R.id.search_clear)
        val status = search.findViewById<TextView>(R.id.search_status)
        // With no query, search lists every channel and hides the clear button.
        assertEquals(listOf("Sport One", "Sport Two", "Cinema", "Match Channel"), list.texts(R.id.channel_name))
        assertEquals(View.GONE, clear.visibility)

        // Matching ignores case: "SPORT" finds both Sport channels.
        input.setText("SPORT")
        assertEquals(listOf("Sport One", "Sport Two"), list.texts(R.id.channel_name))
        assertEquals(View.VISIBLE, clear.visibility)
        input.setText("xyz")
        // When nothing matches, the status line is shown with the no-results text.
        assertEquals("لا توجد قنوات مطابقة لبحثك", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        // Clear empties the field, hides itself and brings back all four channels.
        clear.performClick()
        assertEquals("", input.text.toString())
        assertEquals(View.GONE, clear.visibility)
        assertEquals(4, list.adapter!!.itemCount)

        // The filtered first row is Sport Two, and the player gets its plain stream URL.
        input.setText("two")
        list.row(0).performClick()
        val player = shadowOf(search).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(backend.root + "streams/sport2/main.m3u8", player.getStringExtra("url"))
        // Logos load asynchronously, so the check waits for a drawable.
        waitUntil("the logos") { list.row(0).findViewById<ImageView>(R.id.channel_logo).drawable != null }
    }

    @Test
    fun aSearchRowThatNowShowsAnotherChannelGetsNoLateLogo() {
        // Downloads of logo.png are held until release is called.
        val release = hold("logo.png")
        val search = launch<SearchActivity>()
        val list = search.findViewById<RecyclerView>(R.id.search_list)
        list.texts(R.id.channel_name)
        // Filtering to "cinema" rebinds row 0 to Cinema while the held logo downloads for the
        // earlier rows are still pending.
        search.findViewById<EditText>(R.id.search_input).setText("cinema")
        val row = list.row(0)
        // Release waits for two downloads, lets them finish, and runs the clock so their results
        // arrive.
        release(2)
        // The row now shows another channel, so the late logo must not be put on it.
        assertNull(row.findViewById<ImageView>(R.id.channel_logo).drawable)
    }
}
