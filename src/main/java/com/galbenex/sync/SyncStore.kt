package com.galbenex.sync

import java.io.IOException

/** Durable local state kept across runs. */
interface SyncStore {
    /**
     * Null means the device holds no saved identity.
     */
    fun identity(): SyncIdentity?
    fun saveIdentity(identity: SyncIdentity)
    fun clearIdentity()

    /**
     * Null when no pairing is pending.
     */
    fun pending(): PendingPairing?
    fun savePending(pending: PendingPairing?)

    /** The last accepted config, or null. */
    @Throws(IOException::class)
    fun storedConfig(): StoredConfig?

    @Throws(IOException::class)
    fun saveConfig(config: StoredConfig)
}
