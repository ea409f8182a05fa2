package com.galbenex.ui

/** High-level sync status. */
enum class SyncKind { NOT_CONFIGURED, OFFLINE, AWAITING_PAIRING, SYNCED, REJECTED, UNPAIRED, FAILED, TRIAL_ENDED }
