package com.galbenex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.galbenex.model.GlobalConfig
import com.galbenex.showcase.ContentValidity
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

/**
 * The current time in the venue's zone, shifted by [serverOffsetMs].
 *
 * The value is refreshed every 30 seconds. It restarts whenever the zone or
 * the offset changes.
 */
@Composable
fun rememberVenueNow(
    global: GlobalConfig,
    serverOffsetMs: Long = 0L,
): ZonedDateTime {
    val zone = ContentValidity.zoneOf(global)
    // The first composition needs a value now — not after a delay.
    val initial = ZonedDateTime.now(zone).plusNanos(serverOffsetMs * 1_000_000)
    // The loop is cancelled when the caller leaves composition.
    val now by produceState(initial, zone, serverOffsetMs) {
        while (true) {
            // Milliseconds become nanoseconds: an offset of 1500 ms adds 1_500_000_000 ns, and a
            // negative offset moves the clock back.
            value = ZonedDateTime.now(zone).plusNanos(serverOffsetMs * 1_000_000)
            delay(30_000)
        }
    }
    return now
}
