package com.galbenex.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galbenex.model.DemoMode
import com.galbenex.model.SensorReading
import com.galbenex.sensor.DemoSensorEmulator
import com.galbenex.stubs.UsbSerialSensor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbSerialSensor::class])
class UsbSensorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A serial sensor with one bulk IN endpoint, as the USB host lists it at [path]. */
    private fun sensorDevice(path: String): UsbDevice {
        val serial = UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val config = UsbConfiguration(1, "sensor", 0, 50).apply { setInterfaces(arrayOf(serial)) }
        return UsbDevice.Builder(path, 0x2341, 0x43, 0, 0, 0, "Galbe", "Sensor", "1.0", arrayOf(config), "S1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "S1" })
    }

    /** The system's answer to the permission request for [device]: the device and the grant, filled in. */
    private fun reply(device: UsbDevice, granted: Boolean) {
        val asked = Intent("${context.packageName}.USB_PERMISSION").setPackage(context.packageName)
        val request = listOf(PendingIntent.FLAG_MUTABLE, PendingIntent.FLAG_IMMUTABLE)
            .firstNotNullOf { PendingIntent.getBroadcast(context, device.deviceId, asked, PendingIntent.FLAG_NO_CREATE or it) }
        request.send(context, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted).putExtra(UsbManager.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aGrantedSensorStreamsItsLinesUntilStopped() {
        val usb = context.getSystemService(UsbManager::class.java)!!
        val (refused, granted) = listOf("/dev/bus/usb/001/002", "/dev/bus/usb/001/003").map(::sensorDevice)
        listOf(refused, granted).forEach { shadowOf(usb).addOrUpdateUsbDevice(it, false) }
        val repository = SensorRepository(context)
        repository.startUsbReading()

        // Each reply reaches the request for its own device: one is refused, the other granted.
        reply(refused, granted = false)
        usb.grantPermission(granted)
        reply(granted, granted = true)

        UsbSerialSensor.send(DemoSensorEmulator.usbLine(DemoSensorEmulator.reading("steam", "steam_room", DemoMode.WAVE, 0.0)) + "\n")
        val reading = runBlocking { withTimeout(5_000) { repository.readings.first { "steam" in it } } }.getValue("steam")
        assertEquals(SensorReading("steam", null, 45.0, 94.0, reading.timestamp), reading)

        // Started again once both are granted, each sensor gets a reader, and stopping ends them all.
        repository.stopUsbReading()
        usb.grantPermission(refused)
        repository.startUsbReading()
        // A transfer already under way may still deliver; what the sensor sends after that is not read.
        repository.stopUsbReading()
        Thread.sleep(200)
        UsbSerialSensor.send("steam temperature=60\n")
        Thread.sleep(300)
        assertEquals(reading, repository.readings.value.getValue("steam"))
    }
}
