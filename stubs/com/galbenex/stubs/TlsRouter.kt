package com.galbenex.stubs

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Stand-in for the internet's routing of the app's https host names: one listener on
 * 127.0.0.1:[port] (443, where the app's URLs point) that reads the server name a TLS client
 * asks for in its ClientHello and passes the connection through, still encrypted, to the
 * 127.0.0.1 port of the https stand-in serving that name ([ports]). So the CMS and the weather
 * stand-in can both answer on 443 at once; each keeps its own certificate. A connection for an
 * unknown name is closed.
 */
class TlsRouter(private val ports: Map<String, Int>, private val port: Int = 443) {
    private var server: ServerSocket? = null

    fun start() {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        server = s
        thread(isDaemon = true, name = "tls-router") {
            while (!s.isClosed) {
                val client = runCatching { s.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { route(client) }; client.close() }
            }
        }
    }

    fun stop() {
        server?.close()
        server = null
    }

    private fun route(client: Socket) {
        client.soTimeout = IDLE_MS
        val input = DataInputStream(client.getInputStream())
        // The first TLS record: type 22 (handshake), version, length, then the ClientHello.
        val header = ByteArray(5).also { input.readFully(it) }
        require(header[0].toInt() == 22) { "not a TLS handshake" }
        val hello = ByteArray(((header[3].toInt() and 0xff) shl 8) or (header[4].toInt() and 0xff)).also { input.readFully(it) }
        val backend = ports[serverName(hello)] ?: return
        Socket(InetAddress.getLoopbackAddress(), backend).use { upstream ->
            upstream.soTimeout = IDLE_MS
            upstream.getOutputStream().apply { write(header); write(hello); flush() }
            val back = thread(isDaemon = true) { pump(upstream.getInputStream(), client.getOutputStream()) }
            pump(input, upstream.getOutputStream())
            back.join(IDLE_MS.toLong())
        }
    }

    private fun pump(from: InputStream, to: OutputStream) = runCatching {
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = from.read(buf)
            if (n < 0) break
            to.write(buf, 0, n)
            to.flush()
        }
        to.close()
    }

    companion object {
        /** A connection idle this long is dropped. */
        const val IDLE_MS = 60_000

        /** The host name of the server_name extension (RFC 6066) of a ClientHello handshake message, or null. */
        fun serverName(hello: ByteArray): String? {
            fun u8(i: Int) = hello[i].toInt() and 0xff
            fun u16(i: Int) = (u8(i) shl 8) or u8(i + 1)
            if (u8(0) != 1) return null
            var i = 4 + 2 + 32 // handshake header, client version, random
            i += 1 + u8(i) // session id
            i += 2 + u16(i) // cipher suites
            i += 1 + u8(i) // compression methods
            val end = minOf(hello.size, i + 2 + u16(i))
            i += 2
            while (i + 4 <= end) {
                val type = u16(i)
                val length = u16(i + 2)
                // the list: length, then entries of type (0 = host name), length, name
                if (type == 0 && length >= 5 && u8(i + 6) == 0) return String(hello, i + 9, u16(i + 7), Charsets.US_ASCII)
                i += 4 + length
            }
            return null
        }
    }
}
