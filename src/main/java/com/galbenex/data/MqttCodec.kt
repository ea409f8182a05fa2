/*
 * Builds the few MQTT 3.1.1 packets a subscriber sends (CONNECT, SUBSCRIBE, PUBACK, PINGREQ,
 * DISCONNECT) and reads incoming packets off a stream into MqttPacket. parsePublish then splits a
 * PUBLISH body into topic, packet id and payload. Every frame is a first byte holding type and
 * flags, a variable-length remaining length, and then the body. packet builds that frame and read
 * takes it apart again.
 */
package com.galbenex.data

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Minimal MQTT 3.1.1 subset: the handful of packets a subscribe-only client
 * needs, without an external client library.
 */
object MqttCodec {
    /**
     * Packet type numbers as they appear in the high four bits of the first byte; read exposes
     * them as MqttPacket.type.
     */
    const val CONNECT = 1
    const val CONNACK = 2
    const val PUBLISH = 3
    const val PUBACK = 4
    const val SUBSCRIBE = 8
    const val SUBACK = 9
    const val PINGREQ = 12
    const val PINGRESP = 13
    const val DISCONNECT = 14

    /** MQTT's variable-length "remaining length" field (7 bits per byte). */
    fun encodeLength(length: Int): ByteArray {
        // The upper bound is the largest value that four 7-bit groups can hold.
        require(length in 0..268_435_455)
        var x = length
        val out = ByteArrayOutputStream()
        do {
            // The low 7 bits go first, and the top bit marks that another byte follows. For
            // example, 321 gives 65 with 2 left, so the bytes are 0xC1 and then 0x02.
            var b = x % 128
            x /= 128
            if (x > 0) b = b or 0x80
            out.write(b)
        } while (x > 0)
        return out.toByteArray()
    }

    private fun str(s: String): ByteArray {
        val b = s.toByteArray(Charsets.UTF_8)
        // A two-byte big-endian length prefix, then the UTF-8 bytes.
        return byteArrayOf((b.size shr 8).toByte(), b.size.toByte()) + b
    }

    private fun packet(firstByte: Int, body: ByteArray): ByteArray =
        byteArrayOf(firstByte.toByte()) + encodeLength(body.size) + body

    fun connect(clientId: String, keepAliveSeconds: Int, username: String?, password: String?): ByteArray {
        var flags = 0x02 // clean session
        if (username != null) flags = flags or 0x80
        // The password bit is set only together with a username, and the payload below appends
        // clientId, username and password in that same order.
        if (username != null && password != null) flags = flags or 0x40
        // Protocol name, level 4, the flag byte, and then the keep-alive as two big-endian bytes.
        var body = str("MQTT") + byteArrayOf(4, flags.toByte(), (keepAliveSeconds shr 8).toByte(), keepAliveSeconds.toByte()) +
            str(clientId)
        if (username != null) body += str(username)
        if (username != null && password != null) body += str(password)
        return packet(0x10, body)
    }

    /**
     * 0x82 is type 8 with the fixed flag bits 0010. The body is the packet id, the length-prefixed
     * topic filter and the requested QoS.
     */
    fun subscribe(packetId: Int, topic: String, qos: Int): ByteArray =
        packet(
            0x82,
            byteArrayOf((packetId shr 8).toByte(), packetId.toByte()) + str(topic) + byteArrayOf(qos.toByte()),
        )

    /**
     * A fixed four bytes: type 4, remaining length 2 and the big-endian packet id.
     */
    fun puback(packetId: Int): ByteArray =
        byteArrayOf(0x40, 2, (packetId shr 8).toByte(), packetId.toByte())

    /**
     * This packet and disconnect are a single header byte followed by a zero remaining length.
     */
    fun pingReq(): ByteArray = byteArrayOf(0xC0.toByte(), 0)

    fun disconnect(): ByteArray = byteArrayOf(0xE0.toByte(), 0)

    /** Reads one whole packet from a stream. Blocks until it arrives. */
    @Throws(IOException::class)
    fun read(
        input: InputStream,
        afterFirstByte: () -> Unit = {}, // lets the caller swap the read timeout mid-packet
    ): MqttPacket {
        val first = input.read()
        if (first < 0) throw java.io.EOFException("connection closed")
        afterFirstByte()
        // Decodes the remaining length, where each byte adds 7 more bits, lowest group first.
        var length = 0
        var shift = 0
        while (true) {
            val b = input.read()
            if (b < 0) throw java.io.EOFException("connection closed")
            length += (b and 127) shl shift
            if (b and 128 == 0) break
            shift += 7
            // Allows at most four length bytes, at shifts 0, 7, 14 and 21.
            if (shift > 21) throw IOException("malformed remaining length")
        }
        // The length is checked against MAX_PACKET before the body is allocated.
        if (length > MAX_PACKET) throw IOException("packet too large")
        val body = ByteArray(length)
        // readFully blocks until the whole body has arrived, or throws EOFException.
        DataInputStream(input).readFully(body)
        return MqttPacket(first shr 4, first and 0xF, body)
    }

    class Publish(val topic: String, val payload: ByteArray, val qos: Int, val packetId: Int?)

    fun parsePublish(p: MqttPacket): Publish {
        require(p.type == PUBLISH)
        /**
         * QoS sits in flag bits 1 and 2.
         */
        val qos = (p.flags shr 1) and 3
        val topicLen = ((p.body[0].toInt() and 0xFF) shl 8) or (p.body[1].toInt() and 0xFF)
        val topic = String(p.body, 2, topicLen, Charsets.UTF_8)
        var offset = 2 + topicLen
        /**
         * Only publishes with QoS above 0 carry a two-byte packet id, and the payload starts after
         * it.
         */
        val packetId =
            if (qos > 0) {
                ((p.body[offset].toInt() and 0xFF) shl 8) or (p.body[offset + 1].toInt() and 0xFF)
                    .also { offset += 2 }
            } else null
        return Publish(topic, p.body.copyOfRange(offset, p.body.size), qos, packetId)
    }

    private const val MAX_PACKET = 1_000_000
}
