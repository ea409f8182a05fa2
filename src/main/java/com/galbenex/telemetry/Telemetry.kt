/*
 * Declares an empty Telemetry singleton in the telemetry package, with no members.
 */
package com.galbenex.telemetry

object Telemetry
