/*
 * Holds one read packet: the type nibble, the flag nibble and the remaining bytes.
 */
package com.galbenex.data

class MqttPacket(val type: Int, val flags: Int, val body: ByteArray)
