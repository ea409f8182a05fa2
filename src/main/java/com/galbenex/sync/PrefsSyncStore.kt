/*
 * Persists sync state on the device: the device identity, a pairing in progress and the last
 * synced config. The identity, the pairing fields and the config version and etag are entries in
 * an encrypted preferences store that is built on first use. The config envelope text is kept in a
 * file. Saving or clearing an identity also resets the geo-reported flag.
 */
package com.galbenex.sync

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File

/**
 * [SyncStore] backed by EncryptedSharedPreferences (AES256-GCM master key) for identity,
 * pending pairing and config metadata, with the config envelope text kept in a plain file.
 */
class PrefsSyncStore(private val context: Context) : SyncStore {

    /**
     * Built on first access, so constructing the store does not create the master key. Every later
     * call reuses this instance, and both keys and values are encrypted.
     */
    private val prefs by lazy {
        EncryptedSharedPreferences.create(
            context,
            PREFS,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private val configFile get() = File(context.filesDir, CONFIG_FILE)

    /**
     * Returns an identity only when all five entries are present. If any one of them is missing,
     * signingKey included, the result is null rather than a partial identity.
     */
    override fun identity(): SyncIdentity? {
        val id = prefs.getString("deviceId", null) ?: return null
        val base = prefs.getString("baseUrl", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        val tenant = prefs.getString("tenantId", null) ?: return null
        val signingKey = prefs.getString("signingKey", null) ?: return null
        return SyncIdentity(base, id, token, tenant, signingKey)
    }

    override fun saveIdentity(identity: SyncIdentity) {
        // A new identity has not reported its coordinates yet.
        prefs.edit()
            .putString("baseUrl", identity.baseUrl)
            .putString("deviceId", identity.deviceId)
            .putString("token", identity.token)
            .putString("tenantId", identity.tenantId)
            .putString("signingKey", identity.signingKey)
            .remove("geoReported")
            .apply()
    }

    override fun clearIdentity() {
        prefs.edit()
            .remove("baseUrl")
            .remove("deviceId")
            .remove("token")
            .remove("tenantId")
            .remove("signingKey")
            .remove("geoReported")
            .apply()
    }

    /** Whether this stored identity's coordinates have been reported.
     *  Internal bookkeeping, not part of [SyncStore]. Cleared with the identity. */
    fun geoReported(): Boolean = prefs.getBoolean("geoReported", false)

    fun markGeoReported() {
        prefs.edit().putBoolean("geoReported", true).apply()
    }

    override fun pending(): PendingPairing? {
        val id = prefs.getString("pairingId", null) ?: return null
        val code = prefs.getString("pairingCode", null) ?: return null
        // A missing expiry reads as 0 while the id and code are present.
        return PendingPairing(id, code, prefs.getLong("pairingExpires", 0))
    }

    /**
     * Null removes all three pairing entries in one edit. Otherwise all three are written in the
     * same edit, so they change together.
     */
    override fun savePending(pending: PendingPairing?) {
        prefs.edit().apply {
            if (pending == null) {
                remove("pairingId"); remove("pairingCode"); remove("pairingExpires")
            } else {
                putString("pairingId", pending.pairingId)
                putString("pairingCode", pending.code)
                putLong("pairingExpires", pending.expiresAt)
            }
        }.apply()
    }

    override fun storedConfig(): StoredConfig? {
        // The file alone decides whether a config exists. With the file present but no metadata,
        // version reads as 0 and etag as null.
        if (!configFile.exists()) return null
        return StoredConfig(
            envelopeText = configFile.readText(),
            version = prefs.getLong("configVersion", 0),
            etag = prefs.getString("configEtag", null),
        )
    }

    override fun saveConfig(config: StoredConfig) {
        // Write-swap: the config file never holds partial JSON.
        val tmp = File(context.filesDir, "$CONFIG_FILE.tmp")
        tmp.outputStream().use {
            it.write(config.envelopeText.toByteArray())
            it.fd.sync() // fsync before the rename
        }
        // If the swap fails, the check throws before version and etag are written, so they keep
        // their previous values.
        if (!tmp.renameTo(configFile)) {
            // Rename over an existing target can fail; delete it and retry.
            check(configFile.delete() && tmp.renameTo(configFile)) { "config swap failed" }
        }
        prefs.edit()
            .putLong("configVersion", config.version)
            .putString("configEtag", config.etag)
            .apply()
    }

    private companion object {
        const val CONFIG_FILE = "synced_config.json"
        const val PREFS = "sync_secure"
    }
}
