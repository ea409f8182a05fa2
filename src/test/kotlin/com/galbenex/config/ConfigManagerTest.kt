/*
 * Exercises ConfigManager against the Robolectric application context. It covers the bundled
 * config.json asset, the runtime copy in deviceConfigFile, and synced text passed as a trailing
 * lambda. The tests show the first load seeding the runtime copy from the asset, synced text
 * taking precedence, and saved edits lasting until resetToBundled. They also show that unreadable
 * synced text fails the load.
 */
package com.galbenex.config

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galbenex.model.ScreenType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun firstStartLoadsTheBundledAssetAndSeedsTheRuntimeCopy() = runBlocking {
        val manager = ConfigManager(context)
        val config = manager.loadConfig().getOrThrow()
        assertTrue(config.zones.keys.containsAll(listOf("pool", "sauna")))
        assertEquals(listOf(ScreenType.INFO, ScreenType.SPA, ScreenType.SPA), config.playlist.map { it.type })
        // The seeded runtime copy matches the asset's text exactly, not a re-serialised form of
        // it.
        assertEquals(context.assets.open("config.json").bufferedReader().readText(), manager.deviceConfigFile.readText())
        assertEquals(config, manager.loadBundledConfig().getOrThrow())
    }

    @Test
    fun syncedTextWinsOverTheRuntimeCopy() = runBlocking {
        val synced = """{"version":7,"global":{},"zones":{},"playlist":[{"type":"ad","media":"a.jpg"}]}"""
        // The lambda supplies the synced text, and its version 7 and single ad screen replace the
        // bundled config.
        val config = ConfigManager(context) { synced }.loadConfig().getOrThrow()
        assertEquals(7, config.version)
        assertEquals(ScreenType.AD, config.playlist.single().type)
    }

    @Test
    fun anEditedRuntimeCopySurvivesWhileTheBundleIsUnchanged() = runBlocking {
        val manager = ConfigManager(context)
        val bundled = manager.loadConfig().getOrThrow()
        // The saved copy with version 42 is what the next load returns. resetToBundled brings back
        // the bundled version.
        manager.saveConfig(bundled.copy(version = 42)).getOrThrow()
        assertEquals(42, manager.loadConfig().getOrThrow().version)
        manager.resetToBundled().getOrThrow()
        assertEquals(bundled.version, manager.loadConfig().getOrThrow().version)
    }

    @Test
    fun aBrokenSyncedConfigFailsTheLoadInsteadOfFallingBack() = runBlocking {
        // Unparseable synced text gives a failed Result, not the runtime copy or the bundle.
        val result = ConfigManager(context) { "{ not json" }.loadConfig()
        assertTrue(result.isFailure)
        // the caller then falls back to the bundled file, and without one to the generated default
        assertEquals(0, ConfigManager(context).createDefaultConfig().playlist.size)
    }
}
