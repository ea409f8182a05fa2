package com.galbenex.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Properties

/**
 * Stand-in for the sensor devices on a venue's LAN (a pool controller, a room gateway, a Shelly
 * Gen2 relay): an HTTP server on 127.0.0.1 that answers `GET <path>` with the data folder's file
 * at that path, as the device would answer its status URL. A user writes the files in the shape
 * the source's adapter reads: canonical `{"values": [...]}`, any JSON for generic-json, or a
 * Shelly Gen2 RPC answer such as `rpc/Shelly.GetStatus`.
 *
 * `device.properties` in the folder may ask for a login: `token` (Bearer) or `username` and
 * `password` (Basic); a request without it gets 401. A missing file answers 404.
 */
class LanDeviceStandIn(private val dataDir: File) {
    private var server: HttpServer? = null

    /** Starts serving (on [port], or any free one) and returns the base URL, e.g. `http://127.0.0.1:41234`. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex ->
            ex.use {
                val file = File(dataDir, ex.requestURI.path.trimStart('/')).takeIf { it.isFile && !ex.requestURI.path.contains("..") }
                val code = when {
                    !loggedIn(ex.requestHeaders.getFirst("Authorization")) -> 401
                    file == null -> 404
                    else -> 200
                }
                val body = if (code == 200) file!!.readBytes() else ByteArray(0)
                ex.responseHeaders.set("Content-Type", "application/json")
                ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) ex.responseBody.write(body)
            }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun loggedIn(authorization: String?): Boolean {
        val p = Properties().apply { File(dataDir, "device.properties").takeIf { it.exists() }?.reader()?.use { load(it) } }
        val token = p.getProperty("token")
        val user = p.getProperty("username")
        return when {
            token != null -> authorization == "Bearer $token"
            user != null -> authorization == "Basic " + Base64.getEncoder()
                .encodeToString("$user:${p.getProperty("password").orEmpty()}".toByteArray())
            else -> true
        }
    }
}
