package com.zalravex.visiontv.api

import android.os.Build
import com.zalravex.visiontv.auth.SessionStore
import com.zalravex.visiontv.model.Ad
import com.zalravex.visiontv.model.AppNotification
import com.zalravex.visiontv.model.AppSetting
import com.zalravex.visiontv.model.Channel
import com.zalravex.visiontv.model.ChannelPackage
import com.zalravex.visiontv.model.LiveEvent
import com.zalravex.visiontv.model.NewsArticle
import com.zalravex.visiontv.model.SubscriptionPlan
import com.zalravex.visiontv.model.UserProfile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiService(private val session: SessionStore) {
    companion object {
        // The system property visiontv.api.base points the app at another backend.
        val BASE_URL: String get() = System.getProperty("visiontv.api.base", "https://www.tvservice.example/live/api/")
        // Base for media files stored in the uploads directory.
        const val MEDIA_BASE_URL = "https://www.tvservice.example/live/uploads/"
    }

    private val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    private fun req(path: String): Request {
        val b = Request.Builder().url(BASE_URL + path).get()
        session.token()?.let { b.header("Authorization", "Bearer $it") }
        return b.build()
    }

    // JSON POST helper with optional bearer token (mirrors req()).
    private fun post(path: String, body: String): Request {
        val b = Request.Builder().url(BASE_URL + path)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        session.token()?.let { b.header("Authorization", "Bearer $it") }
        return b.build()
    }

    // ── Auth ──────────────────────────────────────────────────────────────────
    // Returns true when the server answers successfully with a token; stores it.
    fun login(email: String, password: String): Boolean {
        val json = gson.toJson(mapOf("email" to email, "password" to password))
        client.newCall(post("login", json)).execute().use { res ->
            if (!res.isSuccessful) return false
            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(res.body?.string(), Map::class.java) as Map<String, Any?>
            val token = map["token"] as? String ?: return false
            session.saveToken(token)
            return true
        }
    }

    // Registers a new account. Returns true on a successful HTTP response.
    fun register(fullName: String, email: String, password: String): Boolean {
        val json = gson.toJson(
            mapOf("full_name" to fullName, "email" to email, "password" to password)
        )
        client.newCall(post("register", json)).execute().use { res ->
            return res.isSuccessful
        }
    }

    // Signs in with a Google account id. Returns true when the server answers
    // successfully with a token, which is then stored.
    fun googleLogin(googleId: String, email: String, fullName: String): Boolean {
        val json = gson.toJson(
            mapOf("google_id" to googleId, "email" to email, "full_name" to fullName)
        )
        client.newCall(post("google-login", json)).execute().use { res ->
            if (!res.isSuccessful) return false
            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(res.body?.string(), Map::class.java) as Map<String, Any?>
            val token = map["token"] as? String ?: return false
            session.saveToken(token)
            return true
        }
    }

    // ── Schedule & events ─────────────────────────────────────────────────────
    fun events(): List<LiveEvent> = client.newCall(req("events")).execute().use { res ->
        if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
        val list = gson.fromJson<List<LiveEvent>>(
            res.body!!.string(), object : TypeToken<List<LiveEvent>>() {}.type
        )
        list?.forEach { e -> 
            e.stream_url = CryptoService.decrypt(e.stream_url)
            // Decrypt fallback servers too
            e.servers?.forEach { it.stream_url = CryptoService.decrypt(it.stream_url) }
        }
        list ?: emptyList()
    }

    // ── Subscriptions & payments ──────────────────────────────────────────────
    fun plans(): List<SubscriptionPlan> = client.newCall(req("plans")).execute().use { res ->
        if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
        gson.fromJson<List<SubscriptionPlan>>(
            res.body!!.string(), object : TypeToken<List<SubscriptionPlan>>() {}.type
        )
    }

    fun settings(): AppSetting? = client.newCall(req("settings")).execute().use { res ->
        if (!res.isSuccessful) return null
        gson.fromJson(res.body!!.string(), AppSetting::class.java)
    }

    fun profile(): UserProfile? = client.newCall(req("profile")).execute().use { res ->
        if (!res.isSuccessful) return null
        gson.fromJson(res.body!!.string(), UserProfile::class.java)
    }

    // ── Content lists ─────────────────────────────────────────────────────────
    fun news(): List<NewsArticle> = client.newCall(req("news")).execute().use { res ->
        if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
        gson.fromJson<List<NewsArticle>>(
            res.body!!.string(), object : TypeToken<List<NewsArticle>>() {}.type
        )
    }

    fun notifications(): List<AppNotification> =
        client.newCall(req("notifications")).execute().use { res ->
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
            gson.fromJson<List<AppNotification>>(
                res.body!!.string(), object : TypeToken<List<AppNotification>>() {}.type
            )
        }

    fun packages(): List<ChannelPackage> = client.newCall(req("packages")).execute().use { res ->
        if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
        gson.fromJson<List<ChannelPackage>>(
            res.body!!.string(), object : TypeToken<List<ChannelPackage>>() {}.type
        )
    }

    // Submits a payment request for a plan via the WhatsApp method.
    // Returns true on a successful HTTP response.
    fun submitPayment(planId: Int): Boolean {
        val json = gson.toJson(mapOf("plan_id" to planId, "method" to "WhatsApp"))
        client.newCall(post("pay", json)).execute().use { res ->
            return res.isSuccessful
        }
    }

    // ── Heartbeat ─────────────────────────────────────────────────────────────
    // Reports this device, the current page and channel. Returns true on a
    // successful HTTP response.
    fun heartbeat(page: String, channelId: Int? = null): Boolean {
        val json = gson.toJson(mapOf(
            "session_token" to session.sessionId(),
            "device_id" to session.deviceId(),
            "device_info" to "Android ${Build.VERSION.RELEASE}",
            "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "current_page" to page,
            "channel_id" to channelId
        ))
        client.newCall(post("heartbeat", json)).execute().use { res ->
            return res.isSuccessful
        }
    }

    // ── Channel list ──────────────────────────────────────────────────────────
    // stream_url values arrive encrypted; decrypted here so the player always
    // gets a plain URL.
    fun channels(path: String = "channels"): List<Channel> =
        client.newCall(req(path)).execute().use { res ->
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
            val list = gson.fromJson<List<Channel>>(
                res.body!!.string(), object : TypeToken<List<Channel>>() {}.type
            )
            list?.forEach { ch -> 
                ch.stream_url = CryptoService.decrypt(ch.stream_url) 
                // Decrypt fallback servers too
                ch.servers?.forEach { it.stream_url = CryptoService.decrypt(it.stream_url) }
            }
            list ?: emptyList()
        }

    // ── Advertisements for a plan and placement ───────────────────────────────
    // Any failure yields an empty list.
    fun ads(plan: String = "Free", placement: String = ""): List<Ad> = try {
        client.newCall(req("ads?plan=$plan&placement=$placement")).execute().use { res ->
            if (!res.isSuccessful) emptyList() else
                gson.fromJson<List<Ad>>(
                    res.body!!.string(), object : TypeToken<List<Ad>>() {}.type
                ) ?: emptyList()
        }
    } catch (e: Exception) { emptyList() }

    // Paths may be relative to the uploads dir ("agents/x.jpg"), carry the
    // "uploads/" prefix ("uploads/agents/x.jpg") or already be absolute.
    // Returns a full URL, or the input unchanged when it is null or blank.
    fun resolveImage(path: String?): String? {
        if (path.isNullOrBlank()) return path
        if (path.startsWith("http", true)) return path
        val root = if (path.startsWith("uploads/", true))
            "https://www.tvservice.example/live/"  // already contains uploads/ prefix
        else "https://www.tvservice.example/live/uploads/"
        return root + path
    }
}
