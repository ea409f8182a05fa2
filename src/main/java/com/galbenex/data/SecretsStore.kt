/*
 * Keeps one raw secrets text in encrypted preferences and returns its parsed form. Saving parses
 * the text first, and loading parses the stored text again.
 */
package com.galbenex.data

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stores [SourceSecret] entries encrypted at rest.
 */
class SecretsStore(private val context: Context) {

    /**
     * Lazy, so the master key and the encrypted file are only created on the first load or save.
     */
    private val prefs by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "venue_source_secrets",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun load(): Map<String, SourceSecret> =
        prefs.getString(KEY, null)?.let(SourceSecretsParser::parse) ?: emptyMap()

    /**
     * Text that does not parse is not stored, so the previous value is kept, and null is returned.
     * Stored text is written asynchronously by apply.
     */
    fun save(body: String): Map<String, SourceSecret>? {
        val parsed = SourceSecretsParser.parse(body)
        if(parsed != null) {
            prefs.edit().putString(KEY, body).apply()
        }
        return parsed
    }

    private companion object {
        const val KEY = "secrets"
    }
}
