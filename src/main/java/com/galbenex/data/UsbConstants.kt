package com.galbenex.data

/** Android USB_DIR_IN (0x80): device-to-host direction bit for a control transfer. */
object UsbConstants {
    /**
     * This is ORed into bmRequestType for transfers that read from the device.
     */
    const val USB_DIR_IN = 0x80
}
