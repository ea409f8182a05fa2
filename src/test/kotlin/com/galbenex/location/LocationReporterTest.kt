/*
 * Checks that, once coarse-location permission is granted and no fix is cached, the reporter
 * requests a network fix and sends it to the paired CMS. It also checks that a second report for
 * the same pairing sends nothing. The report blocks, so it runs on its own thread while the test
 * waits for a listener, injects a location and pumps the main looper to deliver it.
 */
package com.galbenex.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galbenex.PairedCms
import com.galbenex.sync.PrefsSyncStore
import kotlin.concurrent.thread
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationReporterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val paired by lazy { PairedCms(tmp.root) }

    @After
    fun stop() = paired.stop()

    @Test
    fun withConsentAFreshNetworkFixIsReportedOncePerPairing() {
        val store = PrefsSyncStore(app).apply { saveIdentity(paired.identity) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        // no cached fix, so the background report asks for one and waits
        val reporter = thread { LocationReporter.report(app, store, paired.transport) }
        // Waits up to 100 × 50 ms = 5 s for the reporter to register its listener; a location
        // simulated before then would reach nobody.
        for (i in 1..100) if (lm.locationUpdateListeners.isEmpty()) Thread.sleep(50)
        lm.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 42.5
            longitude = 23.25
            accuracy = 1200f
            time = System.currentTimeMillis()
        })
        // Location callbacks are delivered on the main looper, which Robolectric runs only when it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle()
        reporter.join(10_000)

        // Exactly one geo report must have arrived, carrying the fix's values as strings.
        val geo = paired.reports.geoReports().single()
        assertEquals(
            listOf("42.5", "23.25", "1200", "1.24-demo"),
            listOf("lat", "lng", "accuracyM", "appVersion").map { geo.getValue(it).jsonPrimitive.content },
        )
        // The store records that this pairing has reported.
        assertTrue(store.geoReported())
        LocationReporter.report(app, store, paired.transport)
        // The second call is made after geoReported is set, and the count stays at 1.
        assertEquals(1, paired.reports.geoReports().size)
    }
}
