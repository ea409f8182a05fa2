/*
 * Per-sensor health state; unrecognised quality strings parse to OK.
 */
package com.galbenex.data

enum class SensorQuality { OK, DEGRADED, ERROR }
