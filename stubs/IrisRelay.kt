package de.bellevan.iris.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the push relay server (IrisRelay), which these machines lack: a small working server
 * on 127.0.0.1 (a free port), built on okhttp's mockwebserver.
 *
 * - POST /push/register {device_id, package_name} issues a token for that pair -> {"token": ...}
 * - POST /push/installed {token, component} records the report (see [installed])
 * - a WebSocket upgrade at /iris/connect/{token} is accepted for issued tokens only; "ping" gets "pong"
 * - [push] sends {"type":"push","title","body","data"} to the open sockets of a token
 */
class IrisRelay : Closeable {
    private val gson = Gson()
    private val server = MockWebServer()
    private val tokens = ConcurrentHashMap<Pair<String, String>, String>()
    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    /** The bodies of POST /push/installed, in order. */
    val installed = CopyOnWriteArrayList<JsonObject>()

    /** The server URL that the app's "Push-Server" field takes. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): IrisRelay {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun tokenOf(packageName: String): String? = tokens.entries.firstOrNull { it.key.second == packageName }?.value

    fun openSockets(token: String): Int = sockets[token]?.size ?: 0

    /** Sends a push to every open socket of [token]; returns how many it reached. */
    fun push(token: String, title: String, body: String, data: Map<String, Any?>): Int =
        send(token, gson.toJson(mapOf("type" to "push", "title" to title, "body" to body, "data" to data)))

    /** Sends one text frame to every open socket of [token]; returns how many it reached. */
    fun send(token: String, text: String): Int = sockets[token].orEmpty().count { it.send(text) }

    override fun close() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        val json = runCatching { gson.fromJson(request.body.readUtf8(), JsonObject::class.java) }.getOrNull()
        return when {
            request.method == "POST" && path == "/push/register" -> {
                val deviceId = json?.get("device_id")?.asString
                val pkg = json?.get("package_name")?.asString
                if (deviceId.isNullOrBlank() || pkg.isNullOrBlank()) return MockResponse().setResponseCode(400)
                val token = tokens.getOrPut(deviceId to pkg) { UUID.randomUUID().toString() }
                MockResponse().setBody(gson.toJson(mapOf("token" to token)))
            }
            request.method == "POST" && path == "/push/installed" -> {
                if (json?.get("token")?.asString !in tokens.values) return MockResponse().setResponseCode(404)
                installed += json
                MockResponse().setBody("{}")
            }
            path.startsWith("/iris/connect/") && path.removePrefix("/iris/connect/") in tokens.values ->
                MockResponse().withWebSocketUpgrade(socketListener(path.removePrefix("/iris/connect/")))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun socketListener(token: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.computeIfAbsent(token) { ConcurrentHashMap.newKeySet() } += webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text == "ping") webSocket.send("pong")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets[token]?.remove(webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets[token]?.remove(webSocket)
        }
    }
}
