/*
 * Starts a private mosquitto broker process on a free loopback port, writing a config and, when
 * users are given, a password file into dir. The constructor blocks until the port accepts
 * connections, or fails with the broker's log. publisher opens a raw socket, sends CONNECT and
 * checks the CONNACK, and Publisher then writes QoS 0 PUBLISH frames by hand. close stops the
 * process.
 */
package com.galbenex.data

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Debian's mosquitto broker on 127.0.0.1 for one test, with the given users (none: anonymous),
 * and a publisher that speaks MQTT 3.1.1 over a plain socket.
 */
class Mosquitto(dir: File, users: Map<String, String> = emptyMap()) : Closeable {
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val url = "mqtt://127.0.0.1:$port"
    private val process: Process

    init {
        // Anonymous access is allowed exactly when no users are given.
        val conf = mutableListOf("listener $port 127.0.0.1", "user root", "allow_anonymous ${users.isEmpty()}")
        if (users.isNotEmpty()) {
            val file = File(dir, "passwd").apply { writeText("") }
            // mosquitto_passwd -b adds each user and password to the file without prompting.
            users.forEach { (u, p) -> run("/usr/bin/mosquitto_passwd", "-b", file.path, u, p) }
            conf += "password_file ${file.path}"
        }
        File(dir, "mosquitto.conf").writeText(conf.joinToString("\n", postfix = "\n"))
        process = ProcessBuilder("/usr/sbin/mosquitto", "-c", File(dir, "mosquitto.conf").path)
            .redirectErrorStream(true).redirectOutput(File(dir, "mosquitto.log")).start()
        var up = false
        // Polls for up to 50 × 100 ms = 5 s for the listener to come up.
        for (i in 1..50) {
            up = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
            if (up) break
            Thread.sleep(100)
        }
        // On failure the broker's own log becomes the error message.
        check(up) { File(dir, "mosquitto.log").readText() }
    }

    /** Connects a publisher; [retain] keeps the message for later subscribers. */
    fun publisher(username: String? = null, password: String? = null) = Publisher(
        Socket("127.0.0.1", port).also { s ->
            s.soTimeout = 5_000
            // Every publisher from one broker uses the client id pub-<port>, so a second one
            // connected at the same time would take over the first one's session.
            s.getOutputStream().write(MqttCodec.connect("pub-$port", 0, username, password))
            // The second byte of the CONNACK body is the return code; 0 means accepted.
            check(MqttCodec.read(s.getInputStream()).body[1].toInt() == 0) { "publisher refused" }
        },
    )

    class Publisher(private val socket: Socket) : Closeable {
        fun publish(topic: String, payload: String, retain: Boolean = false) {
            val t = topic.toByteArray()
            // Two-byte big-endian topic length, then the topic and the payload; QoS 0 frames carry
            // no packet id. For "pool/temp" the length bytes are 0x00 0x09.
            val body = byteArrayOf((t.size shr 8).toByte(), t.size.toByte()) + t + payload.toByteArray()
            // 0x30 is a PUBLISH header at QoS 0; the lowest bit sets retain.
            socket.getOutputStream().write(byteArrayOf((0x30 or if (retain) 1 else 0).toByte()) + MqttCodec.encodeLength(body.size) + body)
        }

        override fun close() {
            // Sends DISCONNECT before closing, so the broker treats it as a clean disconnect.
            socket.getOutputStream().write(MqttCodec.disconnect())
            socket.close()
        }
    }

    override fun close() {
        process.destroy()
        // Waits up to 5 s for the process to exit, so the next test can start its own broker.
        process.waitFor(5, TimeUnit.SECONDS)
    }

    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Fails if the command takes more than 10 s or exits non-zero, with its output as the
        // message.
        check(p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0) { p.inputStream.bufferedReader().readText() }
    }
}
