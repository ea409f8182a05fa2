package com.galbenex.config

import android.content.Context
import com.galbenex.model.GlobalConfig
import com.galbenex.model.VenueConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Loads the single [VenueConfig] from one of three sources:
 *  1. USB stick (/dailyinfo/config.json) — overrides everything when present.
 *  2. The synced config supplied by [syncedConfig], when it returns one.
 *  3. The on-image default bundled in assets/ (config.json), seeded into
 *     internal storage where the app can later modify it.
 *
 * The seed is applied whenever the *bundled* file changes (not just when the
 * runtime copy is missing), so a changed bundled config is picked up, while a
 * copy the app edited itself survives as long as the bundled file is unchanged.
 */
class ConfigManager(
    private val context: Context,
    private val usbEnabled: Boolean = false,
    /** Synced venue config JSON, or null when there is none. */
    private val syncedConfig: () -> String? = { null },
) {
    // Unknown keys are ignored, so config files carrying extra fields still parse.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    val deviceConfigFile: File
        get() = File(context.filesDir, CONFIG_FILE_NAME)

    private val usbConfigFile: File
        get() = File("/dailyinfo", CONFIG_FILE_NAME)

    /** Load the active config (USB if present, else synced, else the runtime file seeded from bundle). */
    suspend fun loadConfig(): Result<VenueConfig> = withContext(Dispatchers.IO) {
        runCatching {
            when {
                // A USB file that fails to parse makes the whole load fail rather than falling
                // back to the synced or runtime config.
                usbEnabled && usbConfigFile.exists() -> json.decodeFromString<VenueConfig>(usbConfigFile.readText())
                else -> syncedConfig()?.let { json.decodeFromString<VenueConfig>(it) }
                    ?: run {
                    // First run, or the bundled file changed → copy it over.
                    val bundled = readAssetText(CONFIG_FILE_NAME)
                    // String.hashCode is defined by the Java spec, so this signature stays stable
                    // across restarts. A changed bundled file that keeps both length and hash
                    // would not be reseeded.
                    val signature = "${bundled.length}:${bundled.hashCode()}"
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    // On first run no signature is stored, so null never equals the signature and
                    // the seed is written.
                    if (!deviceConfigFile.exists() || prefs.getString(KEY_SEED_SIGNATURE, null) != signature) {
                        deviceConfigFile.writeText(bundled)
                        // The signature is stored only after the write succeeds, so a failed write
                        // is retried on the next load.
                        prefs.edit().putString(KEY_SEED_SIGNATURE, signature).apply()
                    }
                    json.decodeFromString<VenueConfig>(deviceConfigFile.readText())
                }
            }
        }
    }

    /** Load the bundled default shipped with the image. */
    suspend fun loadBundledConfig(): Result<VenueConfig> = withContext(Dispatchers.IO) {
        runCatching { json.decodeFromString<VenueConfig>(readAssetText(CONFIG_FILE_NAME)) }
    }

    /** Persist config to the runtime file. */
    suspend fun saveConfig(config: VenueConfig): Result<Unit> = withContext(Dispatchers.IO) {
        // Saved edits last until the bundled file's signature changes, which reseeds over them.
        runCatching { deviceConfigFile.writeText(json.encodeToString(config)) }
    }

    /** Overwrite the runtime file with the bundled default. */
    suspend fun resetToBundled(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { seedFromAssets() }
    }

    fun isUsbConfigActive(): Boolean = usbEnabled && usbConfigFile.exists()

    fun createDefaultConfig(): VenueConfig = VenueConfig(1, GlobalConfig(), emptyMap(), emptyList())

    private fun seedFromAssets() {
        deviceConfigFile.writeText(readAssetText(CONFIG_FILE_NAME))
    }

    private fun readAssetText(name: String): String =
        context.assets.open(name).bufferedReader().use { it.readText() }

    companion object {
        const val CONFIG_FILE_NAME = "config.json"
        private const val PREFS_NAME = "config_seed"
        private const val KEY_SEED_SIGNATURE = "bundled_signature"
    }
}
