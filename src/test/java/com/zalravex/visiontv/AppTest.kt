package com.zalravex.visiontv

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalravex.visiontv.channels.ChannelsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** Runs each test against a fresh backend stand-in that the app is pointed at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = Backend().start()
        System.setProperty("visiontv.api.base", backend.root + "api/")
        // The user has allowed notifications, so the home screen does not ask again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * Runs the main looper until the condition holds, while the app's threads do their work; with a
     * tick, the app's clock moves on by that much each round.
     */
    fun waitUntil(what: String, tickMillis: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMillis))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    inline fun <reified T : Activity> launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** The next activity the given one started, waiting for it while the app's clock runs. */
    fun started(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil("an activity to start", 50) { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** Opens the activity an intent names, as Android does for a started activity. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Starts the content providers the manifest declares, as Android does before the app runs. */
    fun startProviders() {
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        app.packageManager.getPackageInfo(app.packageName, flags).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    /** Lets the app's clock run for the given time, in small steps, while its threads work. */
    fun runFor(millis: Long) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /**
     * Holds the downloads of an uploaded file; the call returned waits for that many of them, lets
     * them go and lets the app handle what they bring.
     */
    fun hold(file: String): (downloads: Int) -> Unit {
        val path = "uploads/$file"
        val gate = CountDownLatch(1).also { backend.held[path] = it }
        return { downloads ->
            waitUntil("$downloads downloads of $file") { backend.requests.count { it == "GET $path" } >= downloads }
            gate.countDown()
            waitUntil("$file to be answered") { backend.answered.count { it == path } >= downloads }
            Thread.sleep(300)
            runFor(300)
        }
    }

    /** The network the app sees runs through a VPN, or no longer does. */
    fun vpn(active: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (active) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** An ad of the stand-in's data, to change. */
    fun ad(id: Int): JsonObject = backend.data["ads"].asJsonArray.map { it.asJsonObject }.first { it["id"].asInt == id }

    fun deactivate(vararg ads: Int) = ads.forEach { ad(it).addProperty("is_active", false) }

    fun setting(name: String, value: Any) {
        val settings = backend.data["settings"].asJsonObject
        when (value) {
            is Boolean -> settings.addProperty(name, value)
            is Number -> settings.addProperty(name, value)
            else -> settings.addProperty(name, value.toString())
        }
    }

    /** The row at a position of a list, scrolled to and laid out. */
    fun RecyclerView.row(position: Int): View {
        var row: View? = null
        waitUntil("row $position", 16) {
            scrollToPosition(position)
            row = findViewHolderForAdapterPosition(position)?.itemView
            row != null
        }
        return row!!
    }

    /** The texts a list shows, row by row, once it shows any. */
    fun RecyclerView.texts(id: Int): List<String> {
        waitUntil("the list", 16) { (adapter?.itemCount ?: 0) > 0 && isShown }
        return (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }
    }

    /** Opens the first sports package and taps a channel in it. */
    fun tapSportChannel(position: Int): Intent {
        val screen = launch<ChannelsActivity>()
        val packages = screen.findViewById<RecyclerView>(R.id.packages_list)
        val channels = screen.findViewById<RecyclerView>(R.id.recycler_channels)
        packages.row(1).performClick()
        packages.row(0).performClick()
        channels.texts(R.id.channel_name)
        channels.row(position).performClick()
        return shadowOf(screen).nextStartedActivity
    }

    /**
     * A list screen with no items shows its empty text with retry; when loading fails it shows its
     * failure text, and retry then loads the list.
     */
    fun checkEmptyAndFailure(screen: () -> Activity, items: String, status: Int, retry: Int, list: Int, empty: String, failure: String) {
        backend.data.add(items, JsonArray())
        val none = screen()
        waitUntil("the empty text") { none.findViewById<TextView>(status).text.toString() == empty }
        assertEquals(View.VISIBLE, none.findViewById<View>(retry).visibility)

        backend.stop()
        val failed = screen()
        waitUntil("the failure text") { failed.findViewById<TextView>(status).text.toString() == failure }
        startBackend()
        failed.findViewById<View>(retry).performClick()
        waitUntil("the list") { failed.findViewById<View>(list).visibility == View.VISIBLE }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
