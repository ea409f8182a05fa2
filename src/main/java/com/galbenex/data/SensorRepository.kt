/*
 * Keeps the latest SensorReading per zone in a StateFlow. startUsbReading visits each attached USB
 * device. It reads at once from devices that already have permission; for the others it asks for
 * permission and starts reading only when it is granted. Each device gets its own daemon thread,
 * which cuts the bulk-transfer bytes into newline-terminated lines, parses them and merges each
 * reading into the map. Manual readings and stale marks write into the same map. stopUsbReading,
 * or cleanup, interrupts the threads, and each thread closes its own connection.
 */
package com.galbenex.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import com.galbenex.model.SensorReading
import com.galbenex.sensor.UsbLineParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Repository for sensor readings, keyed by zone id. Readings come from
 * USB serial devices, one line per reading, or from manual overrides.
 */
class SensorRepository(
    private val context: Context,
) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Device threads and callers all write through update, which re-runs its lambda if the map
     * changed in between, so each write adds to the latest snapshot.
     */
    private val mutableReadings = MutableStateFlow<Map<String, SensorReading>>(emptyMap())
    val readings: StateFlow<Map<String, SensorReading>> = mutableReadings

    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Covers threads started here and ones started later from a permission reply, so
     * stopUsbReading can interrupt them.
     */
    private val usbReadingThreads = mutableListOf<Thread>()

    fun startUsbReading() {
        val devices = usbManager.deviceList.values
        for (device in devices) {
            if (usbManager.hasPermission(device)) {
                readFromDevice(device)
            } else {
                requestPermission(device)
            }
        }
    }

    /**
     * A thread may sit in bulkTransfer for up to its 1000 ms timeout before it notices the
     * interrupt.
     */
    fun stopUsbReading() {
        usbReadingThreads.forEach { it.interrupt() }
        usbReadingThreads.clear()
    }

    /**
     * zoneId is taken from the line's sensorId, and the timestamp is the local receipt time.
     * "temp" and "air_temp" both feed airTemp, so the key iterated last wins. Unrecognised keys
     * are ignored.
     */
    private fun parseUsbLine(line: String): SensorReading? {
        val usbLine = UsbLineParser.parse(line) ?: return null

        val zoneId = usbLine.sensorId
        var airTemp: Double? = null
        var waterTemp: Double? = null
        var humidity: Double? = null

        for ((key, value) in usbLine.values) {
            when (key) {
                "airtemp", "air_temp" -> airTemp = value
                "watertemp", "water_temp" -> waterTemp = value
                "temp", "temperature" -> airTemp = value
                "humidity" -> humidity = value
            }
        }
        return SensorReading(zoneId, waterTemp, airTemp, humidity, System.currentTimeMillis(), isStale = false, isManual = false)
    }

    private fun requestPermission(device: UsbDevice) {
        val permissionIntentString = context.packageName + ".USB_PERMISSION"
        val permissionReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Every device's request shares this action; a reply for another device is left
                // to that device's receiver.
                val replied = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                // A reply without a device extra is treated as belonging to this device.
                if (replied != null && replied != device) return
                // Unregistered after the first matching reply, even a denial. A denied device is
                // only asked again on the next startUsbReading.
                context.unregisterReceiver(this)
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    readFromDevice(device)
                }
            }
        }

        ContextCompat.registerReceiver(
            context,
            permissionReceiver,
            IntentFilter(permissionIntentString),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        val permissionIntent = PendingIntent.getBroadcast(
            context,
            device.deviceId,
            Intent(permissionIntentString).setPackage(context.packageName),
            // Mutable, so the system can fill in EXTRA_PERMISSION_GRANTED and EXTRA_DEVICE.
            PendingIntent.FLAG_MUTABLE
        )
        usbManager.requestPermission(device, permissionIntent)
    }

    private fun readFromDevice(device: UsbDevice) {
        // Only interface 0 and its first IN endpoint are used. A device lacking either is silently
        // skipped.
        if (device.interfaceCount == 0) return
        val usbInterface = device.getInterface(0)

        val inEndpoint = (0 until usbInterface.endpointCount)
            .map(usbInterface::getEndpoint)
            .firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            ?: return

        val connection = usbManager.openDevice(device) ?: return
        // Force-claiming detaches any kernel driver. On failure the connection is closed so it is
        // not left open.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close()
            return
        }

        val thread = Thread {
            // At least 64 bytes, even when the endpoint reports a smaller packet size.
            val buffer = ByteArray(maxOf(inEndpoint.maxPacketSize, 64))
            val pending = StringBuilder()

            while (!Thread.currentThread().isInterrupted) {
                val transferred = connection.bulkTransfer(inEndpoint, buffer, buffer.size, 1000)
                if (transferred > 0) {
                    // pending keeps a partial line across transfers until its newline arrives.
                    pending.append(buffer.decodeToString(0, transferred))
                    var newlineIndex = pending.indexOf("\n")
                    while (newlineIndex >= 0) {
                        // The line excludes the newline. Lines the parser rejects are dropped, but
                        // still removed from pending.
                        val line = pending.substring(0, newlineIndex)
                        parseUsbLine(line)?.let { mutableReadings.update { readings -> readings + (it.zoneId to it) } }
                        pending.delete(0, newlineIndex + 1)
                        newlineIndex = pending.indexOf("\n")
                    }
                } else {
                    // Zero or a negative count, meaning a timeout or an error, waits 10 ms and
                    // then polls again.
                    try {
                        Thread.sleep(10)
                    } catch (err: InterruptedException) {
                        // Sleep clears the interrupt flag when it throws, so the loop has to be
                        // left explicitly.
                        break
                    }
                }
            }
            connection.close()
        }
        // Daemon, so a reader thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
        usbReadingThreads += thread
    }

    /**
     * Stored under the zoneId argument, not reading.zoneId. A later USB line for the same zone
     * replaces it.
     */
    fun setManualReading(zoneId: String, reading: SensorReading) {
        mutableReadings.update {
            it + (zoneId to reading.copy(isManual = true))
        }
    }

    /**
     * Does nothing for an unknown zone. The next USB reading for the zone arrives with isStale
     * false.
     */
    fun markAsStale(zoneId: String) {
        mutableReadings.update { readings ->
            val reading = readings[zoneId]
            if (reading != null) {
                readings + (zoneId to reading.copy(isStale = true))
            } else {
                readings
            }
        }
    }

    /**
     * Stops the reader threads and cancels repositoryScope.
     */
    fun cleanup() {
        stopUsbReading()
        repositoryScope.cancel()
    }
}
