package com.galbenex.sync

/** Result of one batch of acks. */
data class PopBatchResult(
    /** ack ids the server accepted */
    val acked: List<String>,
    /** ack ids the server rejected */
    val rejected: List<String> = emptyList(),
)
