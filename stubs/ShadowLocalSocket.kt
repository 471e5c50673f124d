package de.bellevan.iris.stubs

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.nio.file.Path
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's reserved local sockets, which Robolectric can't reach: a shadow of
 * android.net.LocalSocket (registered in robolectric.properties) that connects an address of the
 * RESERVED namespace to the Unix-domain socket of that name in [socketDir]. With nothing listening
 * there, connect throws an IOException, as on a device.
 */
@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private var channel: SocketChannel? = null
    private var selector: Selector? = null
    private var timeoutMs = 0

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        // Only RESERVED addresses connect here; ABSTRACT and FILESYSTEM ones throw, unlike
        // Android's LocalSocket, which connects in all three namespaces.
        if (endpoint.namespace != LocalSocketAddress.Namespace.RESERVED) {
            throw IOException("only the RESERVED namespace is mapped here")
        }
        val ch = SocketChannel.open(StandardProtocolFamily.UNIX)
        try {
            ch.connect(UnixDomainSocketAddress.of(socketPath(endpoint.name)))
            ch.configureBlocking(false)
            selector = Selector.open().also { ch.register(it, SelectionKey.OP_READ) }
        } catch (e: IOException) {
            ch.close()
            throw e
        }
        channel = ch
    }

    @Implementation
    fun setSoTimeout(n: Int) {
        timeoutMs = n
    }

    @Implementation
    fun getInputStream(): InputStream {
        val ch = connected()
        return object : InputStream() {
            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val buf = ByteBuffer.wrap(b, off, len)
                while (true) {
                    val n = ch.read(buf)
                    if (n != 0 || len == 0) return n
                    // 0 = ohne Timeout, wie bei Android
                    if (selector!!.select(timeoutMs.toLong()) == 0 && timeoutMs > 0) {
                        throw SocketTimeoutException("Read timed out")
                    }
                    selector!!.selectedKeys().clear()
                }
            }
        }
    }

    @Implementation
    fun getOutputStream(): OutputStream {
        val ch = connected()
        return object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                val buf = ByteBuffer.wrap(b, off, len)
                // Writes here ignore the timeout and loop until every byte is out, unlike Android,
                // where setSoTimeout bounds sends too.
                while (buf.hasRemaining()) {
                    if (ch.write(buf) == 0) Thread.yield()
                }
            }
        }
    }

    @Implementation
    fun close() {
        selector?.close()
        channel?.close()
    }

    private fun connected(): SocketChannel = channel ?: throw IOException("socket not connected")

    companion object {
        /** The folder of the sockets: system property iris.socket.dir, else iris-sockets in the temp folder. */
        fun socketDir(): Path =
            Path.of(System.getProperty("iris.socket.dir") ?: "${System.getProperty("java.io.tmpdir")}/iris-sockets")

        fun socketPath(name: String): Path = socketDir().resolve(name)
    }
}
