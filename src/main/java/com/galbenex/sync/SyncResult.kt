package com.galbenex.sync

/**
 * The outcome of a sync attempt.
 */
sealed interface SyncResult {
    /** No sync target is configured. */
    data object NotConfigured : SyncResult
    /** The device has not been paired yet. */
    data object Unpaired : SyncResult
    /** Pairing is pending; [code] is the pairing code to display. */
    data class AwaitingPairing(val code: String) : SyncResult
    /** A new config was applied. */
    data class Updated(val version: Long) : SyncResult
    /** The config did not change. */
    data object Unchanged : SyncResult
    /** The received config was rejected. */
    data class Rejected(val reason: String) : SyncResult
    /** The trial has ended; [officialApp] may name the app to switch to. */
    data class TrialEnded(val officialApp: String?) : SyncResult
    /** The sync attempt failed. */
    data class Failed(val message: String) : SyncResult
}
