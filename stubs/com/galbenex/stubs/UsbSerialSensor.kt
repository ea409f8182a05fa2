package com.galbenex.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Stand-in for a USB serial sensor under Robolectric (whose own connection shadow only takes
 * data out): a shadow of [UsbDeviceConnection] whose bulk IN transfers deliver the bytes the
 * device sent with [send], at most the transfer's length at a time, and time out (-1) when it
 * has sent nothing. Enable it with `@Config(shadows = [UsbSerialSensor::class])`.
 */
@Implements(UsbDeviceConnection::class)
class UsbSerialSensor : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout)
        // Like the real transfer, an interrupt does not end it early with an exception.
        val chunk = try {
            sent.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        } ?: return -1
        val n = minOf(length, chunk.size)
        chunk.copyInto(buffer, 0, 0, n)
        if (n < chunk.size) sent.putFirst(chunk.copyOfRange(n, chunk.size))
        return n
    }

    companion object {
        private val sent = LinkedBlockingDeque<ByteArray>()

        /** What the device sends next, e.g. one text line. */
        fun send(text: String) = sent.put(text.toByteArray())
    }
}
