package com.galbenex.sensor

/**
 * One line of the USB sensor stream:
 *
 *     indoor temperature=21.4 humidity=48
 *     outdoor temperature=-3.5
 *
 * The first token is the sensor id (lowercased); the rest are key=value pairs.
 */
data class UsbLine(val sensorId: String, val values: Map<String, Double>) {
    /**
     * Null when the line carried no numeric temperature pair.
     */
    val temperature: Double? get() = values["temperature"]
    val humidity: Double? get() = values["humidity"]
}
