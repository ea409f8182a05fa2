/*
 * Keeps one blocking MQTT session. runWithTopic parses the broker URI, connects a plain or TLS
 * socket, sends CONNECT and waits for CONNACK, subscribes and waits for SUBACK, and then calls
 * onConnected. After that it loops: it reads packets, sends PINGREQ whenever it has sent none
 * for half the keep-alive, and acks each QoS-1 publish before handing it over. The volatile
 * socket field is shared with close(), which another thread can call. Closing the socket ends
 * the read loop, and run then returns normally.
 */
package com.galbenex.data

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Holds one MQTT connection: connect, subscribe, deliver every matching
 * message, and ack QoS-1 deliveries so the broker releases them.
 */
class MqttSubscriber(
    private val brokerUrl: String, // mqtt:// or mqtts://
    private val topic: String,
    private val qos: Int,
    private val username: String? = null,
    private val password: String? = null,
    private val clientId: String = "galbenex-" + Integer.toHexString((System.nanoTime() and 0xFFFFFF).toInt()),
    private val keepAliveSeconds: Int = 30,
    private val socketFactory: () -> Socket = { Socket() },
) {
    // Set first to the raw socket and then to the TLS wrapper, so close() reaches whichever one is
    // current.
    @Volatile
    private var socket: Socket? = null

    /**
     * Blocks until the connection drops. Returns normally only after
     * [onConnected] fired; failures before that throw.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun run(onConnected: () -> Unit, onMessage: (ByteArray) -> Unit) =
        runWithTopic(onConnected) { _, payload -> onMessage(payload) }

    // Same as run, but passes each message's topic along with its payload.
    @Throws(IOException::class, URISyntaxException::class)
    fun runWithTopic(onConnected: () -> Unit, onMessage: (topic: String, payload: ByteArray) -> Unit) {
        val uri = URI(brokerUrl)
        val tls = uri.scheme.equals("mqtts", ignoreCase = true)
        require(tls || uri.scheme.equals("mqtt", ignoreCase = true)) { "Unsupported broker scheme" }
        // A URI without a port reports -1, so the default ports apply.
        val port = if (uri.port > 0) uri.port else if (tls) 8883 else 1883

        val raw = socketFactory()
        socket = raw
        raw.connect(InetSocketAddress(uri.host, port), CONNECT_TIMEOUT_MS)

        // With autoClose set to true, closing the TLS wrapper also closes the connected raw socket
        // underneath it.
        val sock: Socket = if (tls) {
            (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, uri.host, port, true)
        } else raw
        socket = sock

        try {
            if (sock is SSLSocket) {
                // The default SSLSocket checks the certificate chain but not the
                // host name; enable endpoint identification so the broker's name
                // is verified too.
                sock.sslParameters = sock.sslParameters.also { it.endpointIdentificationAlgorithm = "HTTPS" }
                // The handshake gets its own timeout so a stalled link can't
                // hang in startHandshake().
                sock.soTimeout = HANDSHAKE_TIMEOUT_MS
                sock.startHandshake()
            }
            val input = sock.getInputStream()
            val output = sock.getOutputStream()
            // The CONNACK and SUBACK waits are also bounded by this 10 s timeout.
            sock.soTimeout = HANDSHAKE_TIMEOUT_MS
            output.write(MqttCodec.connect(clientId, keepAliveSeconds, username, password))
            output.flush()

            val connack = MqttCodec.read(input)
            if (connack.type != MqttCodec.CONNACK || connack.body.size < 2)
                throw IOException("No CONNACK")
            // The second CONNACK byte is the return code, and 0 means accepted.
            if (connack.body[1].toInt() != 0)
                throw IOException("Broker refused the connection (code ${connack.body[1]})")

            // QoS is clamped to 0–1 because the loop answers only QoS 1, with PUBACK. Packet id 1
            // is fixed, since each connection sends only one SUBSCRIBE.
            output.write(MqttCodec.subscribe(1, topic, qos.coerceIn(0, 1)))
            output.flush()
            val suback = MqttCodec.read(input)
            // The SUBACK body is the two-byte packet id followed by the granted QoS, where bit
            // 0x80 marks a refusal.
            if (suback.type != MqttCodec.SUBACK || suback.body.size < 3 || suback.body[2].toInt() and 0x80 != 0)
                throw IOException("Subscription refused")

            onConnected()

            // Idle reads time out at half the keep-alive, so a ping goes out before the broker's
            // deadline. For example, 30 s gives 15000 ms.
            val keepAliveMs = keepAliveSeconds * 500
            var lastReceivedAt = System.currentTimeMillis()
            var lastPingAt = lastReceivedAt
            while (!sock.isClosed) {
                sock.soTimeout = keepAliveMs
                val packet =
                    try {
                        // Once a packet has started, the rest of it is read under the fixed 10 s
                        // timeout instead of the idle timeout.
                        MqttCodec.read(input) { sock.soTimeout = HANDSHAKE_TIMEOUT_MS }
                    } catch (_: SocketTimeoutException) {
                        // A timeout only ends the session after 1.5 times the keep-alive without
                        // any packet, which is 45000 ms for 30 s. Until then, each timeout sends
                        // PINGREQ.
                        if (System.currentTimeMillis() - lastReceivedAt > keepAliveSeconds * 1500L)
                            throw IOException("Broker silent")
                        output.write(MqttCodec.pingReq())
                        output.flush()
                        lastPingAt = System.currentTimeMillis()
                        continue
                    } catch (e: IOException) {
                        // A read failure after close() has shut the socket counts as a normal end.
                        if (sock.isClosed) break
                        throw e
                    }
                // Every packet counts as proof of life, including PINGRESP.
                lastReceivedAt = System.currentTimeMillis()
                // The broker's keep-alive counts what this client sends, so steady inbound
                // traffic still needs a ping once half the keep-alive has passed without one.
                if (lastReceivedAt - lastPingAt >= keepAliveMs) {
                    output.write(MqttCodec.pingReq())
                    output.flush()
                    lastPingAt = lastReceivedAt
                }
                if (packet.type == MqttCodec.PUBLISH) {
                    val publish = MqttCodec.parsePublish(packet)
                    if (publish.qos == 1 && publish.packetId != null) {
                        // The ack is written before onMessage runs, so it goes out even if the
                        // handler throws.
                        output.write(MqttCodec.puback(publish.packetId))
                        output.flush()
                    }
                    onMessage(publish.topic, publish.payload)
                }
            }
        } finally {
            // The socket is closed on every exit, whether the session ends normally or throws.
            runCatching { sock.close() }
        }
    }

    fun close() {
        val sock = socket ?: return
        // DISCONNECT is best effort and any failure is ignored. Closing the socket then unblocks
        // the read in runWithTopic.
        runCatching { sock.getOutputStream().write(MqttCodec.disconnect()) }
        runCatching { sock.close() }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 8_000
        const val HANDSHAKE_TIMEOUT_MS = 10_000
    }
}
