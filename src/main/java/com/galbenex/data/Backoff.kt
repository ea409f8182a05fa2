/*
 * Returns doubling retry delays starting at minMs, capped at maxMs; reset restarts.
 */
package com.galbenex.data


class Backoff(private val minMs: Long = 1_000, private val maxMs: Long = 60_000) {
    private var next = minMs
    fun nextDelayMs(): Long {
        val d = next
        // Defaults yield 1000, 2000, … 32000, then 60000 forever.
        next = (next * 2).coerceAtMost(maxMs)
        return d
    }
    fun reset() { next = minMs }
}
