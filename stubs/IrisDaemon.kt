package de.bellevan.iris.stubs

import com.google.gson.Gson
import java.io.Closeable
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Stand-in for the system daemon irisd, which these machines lack. It listens on the Unix-domain
 * socket that [ShadowLocalSocket] maps the reserved socket "iris_daemon" to. A connection that sends
 * "STATUS" gets one JSON line {daemon_version, apps:[{package_name, connected}]} from [setApp]'s state;
 * every other connection is a bridge and gets each [push] as one line
 * {package_name, title, body, data_json}.
 */
class IrisDaemon(private val version: String = "stand-in") : Closeable {
    private val gson = Gson()
    private val path = ShadowLocalSocket.socketPath("iris_daemon")
    private val apps = Collections.synchronizedMap(LinkedHashMap<String, Boolean>())
    private val bridges = CopyOnWriteArrayList<SocketChannel>()
    private lateinit var server: ServerSocketChannel

    fun start(): IrisDaemon {
        Files.createDirectories(path.parent)
        Files.deleteIfExists(path)
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
        thread(isDaemon = true, name = "irisd-accept") {
            while (server.isOpen) {
                val ch = runCatching { server.accept() }.getOrNull() ?: break
                bridges += ch
                thread(isDaemon = true, name = "irisd-conn") { serve(ch) }
            }
        }
        return this
    }

    fun setApp(packageName: String, connected: Boolean) {
        apps[packageName] = connected
    }

    fun bridgeCount(): Int = bridges.size

    /** Hands a push to every bridge; returns how many it reached. */
    fun push(packageName: String, title: String, body: String, data: Map<String, Any?>): Int =
        send(gson.toJson(mapOf("package_name" to packageName, "title" to title, "body" to body, "data_json" to data)))

    /** Sends one line to every bridge; returns how many it reached. */
    fun send(line: String): Int = bridges.count { write(it, line) }

    override fun close() {
        server.close()
        bridges.forEach { it.close() }
        Files.deleteIfExists(path)
    }

    private fun serve(ch: SocketChannel) {
        runCatching {
            val reader = Channels.newInputStream(ch).bufferedReader()
            while (true) {
                val line = reader.readLine() ?: break
                if (line.trim() == "STATUS") {
                    bridges -= ch
                    val list = synchronized(apps) { apps.map { (p, c) -> mapOf("package_name" to p, "connected" to c) } }
                    write(ch, gson.toJson(mapOf("daemon_version" to version, "apps" to list)))
                    break
                }
            }
        }
        bridges -= ch
        ch.close()
    }

    private fun write(ch: SocketChannel, line: String): Boolean = synchronized(ch) {
        runCatching {
            val buf = ByteBuffer.wrap("$line\n".toByteArray(Charsets.UTF_8))
            while (buf.hasRemaining()) ch.write(buf)
        }.isSuccess
    }
}
