// Stand-in for the VisionTV backend (https://www.tvservice.example/live/api/), which can't be had
// here: a small HTTP server on loopback that does the backend's work for every endpoint ApiService
// calls, from the data in stubs/backend/data.json, and serves the files the app downloads from
// stubs/backend/files. It runs inside the JVM of the tests and of the start (see README).
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Backend(private val dir: File = File("stubs/backend")) {
    /** The content the answers are computed from; a test may change it. */
    val data: JsonObject = JsonParser.parseString(File(dir, "data.json").readText()).asJsonObject
    /** What the app sent: every request, payments, heartbeats and the stream requests with their headers. */
    val requests = CopyOnWriteArrayList<String>()
    val payments = CopyOnWriteArrayList<JsonObject>()
    val heartbeats = CopyOnWriteArrayList<JsonObject>()
    val streamRequests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    /** Paths whose answer waits until a test opens their latch, and the paths answered so far. */
    val held = ConcurrentHashMap<String, CountDownLatch>()
    val answered = CopyOnWriteArrayList<String>()

    private val gson = Gson()
    private val tokens = ConcurrentHashMap<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Root of every URL it serves; the API is under root + "api/". */
    val root: String get() = "http://127.0.0.1:${server.address.port}/live/"

    fun start(): Backend {
        server.createContext("/live/") { exchange ->
            exchange.use { runCatching { handle(it) }.onFailure { e -> reply(exchange, error(e.toString())) } }
            answered += exchange.requestURI.path.removePrefix("/live/")
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/live/")
        requests += "${exchange.requestMethod} $path"
        held[path]?.await()
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = if (exchange.requestMethod == "POST")
            JsonParser.parseString(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }).asJsonObject else null
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val reply = when {
            path.startsWith("uploads/") -> file(path.removePrefix("uploads/"))
            path.startsWith("streams/") -> stream(path, exchange)
            body != null -> post(path.removePrefix("api/"), body, user)
            else -> get(path.removePrefix("api/"), query, user)
        }
        reply(exchange, reply)
    }

    private fun get(endpoint: String, query: Map<String, String>, user: JsonObject?): Reply = when (endpoint) {
        "settings" -> json(200, published(data["settings"]))
        "profile" -> if (user == null) error("unauthorized", 401) else json(200, profileOf(user))
        "packages", "news", "notifications", "plans" -> json(200, published(data[endpoint]))
        "channels" -> json(200, published(list("channels").filter { channel ->
            query["package_id"]?.let { channel["package_id"].asString == it } ?: true
        }))
        "events" -> json(200, published(list("events").map { event ->
            event.deepCopy().apply {
                val day = LocalDate.now().plusDays(remove("day").asLong)
                addProperty("event_date", "$day ${remove("time").asString}:00")
            }
        }))
        "ads" -> json(200, published(list("ads").filter { ad ->
            ad["placement"].asString == query["placement"] &&
                ad.text("target_plans")?.split(",")?.any { it.trim().equals(query["plan"], true) } != false
        }))
        else -> error("not found", 404)
    }

    private fun post(endpoint: String, body: JsonObject, user: JsonObject?): Reply = when (endpoint) {
        "login" -> list("users").firstOrNull {
            it.text("email").equals(body.text("email"), true) && it.text("password") == body.text("password")
        }?.let { token(it) } ?: error("wrong email or password", 401)
        "register" -> when {
            listOf("full_name", "email", "password").any { body.text(it).isNullOrBlank() } -> error("missing field", 422)
            list("users").any { it.text("email").equals(body.text("email"), true) } -> error("email taken", 409)
            else -> json(201, addUser(body))
        }
        "google-login" -> token(list("users").firstOrNull {
            it.text("google_id") == body.text("google_id") || it.text("email").equals(body.text("email"), true)
        } ?: addUser(body))
        "pay" -> when {
            user == null -> error("unauthorized", 401)
            list("plans").none { it["id"].asInt == body["plan_id"]?.asInt && it["is_active"].asBoolean } ->
                error("no such plan", 404)
            else -> json(201, body.deepCopy().apply { add("user_id", user["id"]) }.also { payments += it })
        }
        "heartbeat" -> json(200, body.also { heartbeats += it })
        else -> error("not found", 404)
    }

    private fun stream(path: String, exchange: HttpExchange): Reply {
        streamRequests += path to exchange.requestHeaders.mapValues { it.value.joinToString(",") }
        if (data["offline_streams"].asJsonArray.any { it.asString == path }) return error("stream offline", 404)
        // A live HLS stream whose segments carry WebVTT captions: the host has no video decoders,
        // and a text track needs none to play.
        if (path.endsWith(".vtt")) {
            val cue = "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:900000,LOCAL:00:00:00.000\n\n00:00:00.000 --> 00:00:06.000\nVision TV\n"
            return Reply(200, cue.toByteArray(), "text/vtt")
        }
        val segments = (1..3).joinToString("") { "#EXTINF:6.0,\nsegment-$it.vtt\n" }
        val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1\n$segments"
        return Reply(200, playlist.toByteArray(), "application/vnd.apple.mpegurl")
    }

    private fun file(name: String): Reply {
        val file = File(dir, "files/$name")
        if (name.contains("..") || !file.isFile) return error("not found", 404)
        val type = if (name.endsWith(".png")) "image/png" else "application/vnd.android.package-archive"
        return Reply(200, file.readBytes(), type)
    }

    private fun addUser(body: JsonObject): JsonObject {
        val user = body.deepCopy()
        user.addProperty("id", (list("users").maxOfOrNull { it["id"].asInt } ?: 0) + 1)
        user.addProperty("plan_name", "Free")
        data["users"].asJsonArray.add(user)
        return profileOf(user)
    }

    private fun token(user: JsonObject): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return json(200, JsonObject().apply { addProperty("token", token) })
    }

    private fun profileOf(user: JsonObject) = JsonObject().apply {
        listOf("id", "full_name", "email", "plan_name", "expiry_date", "profile_image").forEach { key ->
            user[key]?.let { add(key, it) }
        }
    }

    /** A copy as the app receives it: file paths made absolute URLs, flagged stream URLs encrypted. */
    private fun published(element: JsonElement): JsonElement = element.deepCopy().also { copy ->
        fun visit(e: JsonElement) {
            if (e is JsonArray) e.forEach(::visit)
            if (e !is JsonObject) return
            for (key in listOf("logo", "image", "team1_logo", "team2_logo", "content_url", "update_app_link", "stream_url")) {
                val value = e.text(key)
                if (!value.isNullOrBlank() && !value.startsWith("http")) e.addProperty(key, root + value)
            }
            if (e.remove("encrypted")?.asBoolean == true) e.text("stream_url")?.let { e.addProperty("stream_url", encrypt(it)) }
            e.entrySet().forEach { visit(it.value) }
        }
        visit(copy)
    }

    private fun published(items: List<JsonObject>) = published(JsonArray().apply { items.forEach(::add) })

    /** AES-256-CBC with the key and IV hashed from the shared secrets, as CryptoService decrypts. */
    private fun encrypt(plain: String): String {
        val key = MessageDigest.getInstance("SHA-256").digest(data.text("secret_key")!!.toByteArray())
        val iv = MessageDigest.getInstance("MD5").digest(data.text("secret_iv")!!.toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()))
    }

    private fun list(name: String): List<JsonObject> = data[name].asJsonArray.map { it.asJsonObject }

    private fun JsonObject.text(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun json(status: Int, element: JsonElement) = Reply(status, gson.toJson(element).toByteArray())

    private fun error(message: String, status: Int = 500) =
        json(status, JsonObject().apply { addProperty("error", message) })

    private fun reply(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.write(reply.body)
    }
}
