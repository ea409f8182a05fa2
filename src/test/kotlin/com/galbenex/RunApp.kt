package com.galbenex

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.galbenex.model.VenueConfig
import com.galbenex.stubs.CmsDeviceReports
import com.galbenex.stubs.CmsLiveData
import com.galbenex.stubs.CmsStandIn
import com.galbenex.stubs.LanDeviceStandIn
import com.galbenex.stubs.OpenMeteoStandIn
import com.galbenex.stubs.TlsRouter
import com.galbenex.stubs.serveWidgets
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The run command, not a test (surefire leaves it out of `mvn test`; see the README): starts the
 * stand-ins on the data folder `run.data`, then the app as its host does, a TV box with a
 * landscape 1920×1080 screen (`run.portrait=true`: portrait), and keeps the main looper in step
 * with real time for `run.seconds`, printing the app's log and saving the screen as a PNG every
 * `run.shotSeconds` in `target/run/screens/`.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends: Open-Meteo's stand-in answers no handshake under Conscrypt
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RunApp {
    private val stops = mutableListOf<() -> Unit>()

    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "60").toLong()
        val shotMs = System.getProperty("run.shotSeconds", "5").toLong() * 1000
        val data = File(System.getProperty("run.data", "target/run/data"))
        val shots = File("target/run/screens").apply { deleteRecursively(); mkdirs() }
        if (System.getProperty("run.portrait") == "true") RuntimeEnvironment.setQualifiers("w540dp-h960dp-port-television-xhdpi")
        ShadowLog.stream = System.out
        try {
            startStandIns(data)
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            val screen = AppHost.launch(KioskModeActivity::class.java)
            val looper = shadowOf(Looper.getMainLooper())
            val start = System.currentTimeMillis()
            var last = start
            var shot = 0
            var connect = System.getProperty("run.connect", "true") == "true"
            while (System.currentTimeMillis() - start < seconds * 1000) {
                Thread.sleep(100)
                val now = System.currentTimeMillis()
                looper.idleFor(Duration.ofMillis(now - last))
                last = now
                if (connect && now - start > 3_000) {
                    // the operator's way out of the demo's offline start: the info panel's connect
                    // (a tap opens it, a tap turns to its CMS page), then a long press closes it
                    screen.tap()
                    screen.tap()
                    runCatching { screen.click("Connect") }
                    screen.tap(holdMs = 1_000)
                    connect = false
                }
                if (now - start >= shot * shotMs) {
                    val root = screen.window.decorView
                    val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(picture))
                    val file = File(shots, "screen-%03d.png".format(shot++))
                    file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("RUN saved ${file.path}")
                }
            }
            AppHost.closeAll()
        } finally {
            stops.asReversed().forEach { runCatching(it) }
        }
    }

    /**
     * The CMS (with its device reports, live data and widgets) on `data/cms`, seeded with the bundled
     * config and approving every pairing; Open-Meteo on `data/weather` and the LAN devices on
     * `data/lan` (port `run.lanPort`) when those folders exist; mosquitto on each 127.0.0.1 broker
     * port the config's MQTT sources name. Both https stand-ins answer on 443 through [TlsRouter].
     */
    private fun startStandIns(data: File) {
        val cmsDir = File(data, "cms")
        if (!File(cmsDir, CmsStandIn.CONFIG).exists()) {
            cmsDir.mkdirs()
            File("src/main/assets/config.json").copyTo(File(cmsDir, CmsStandIn.CONFIG))
            File(cmsDir, CmsStandIn.SETTINGS).writeText("autoApprove=true\n")
        }
        val cms = CmsStandIn(cmsDir)
        CmsDeviceReports(cms)
        CmsLiveData.addTo(cms)
        cms.serveWidgets()
        val routes = mutableMapOf(AppHost.CMS_HOST to URI(cms.start(0, AppHost.CMS_HOST)).port)
        stops += cms::stop
        val stores = mutableListOf(File(cmsDir, CmsStandIn.TLS_STORE))
        File(data, "weather").takeIf { it.isDirectory }?.let { dir ->
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            val weather = OpenMeteoStandIn(dir).also { it.start(port) }
            stops += weather::stop
            routes[OpenMeteoStandIn.HOST] = port
            stores += File(dir, "tls.p12") // where it keeps its certificate
        }
        File(data, "lan").takeIf { it.isDirectory }?.let { dir ->
            val lan = LanDeviceStandIn(dir)
            println("RUN LAN devices at " + lan.start(System.getProperty("run.lanPort", "8088").toInt()))
            stops += lan::stop
        }
        val config = Json { ignoreUnknownKeys = true }.decodeFromString<VenueConfig>(File(cmsDir, CmsStandIn.CONFIG).readText())
        config.zones.values.flatMap { it.sources }.mapNotNull { it.mqtt?.brokerUrl?.let(::URI) }
            .filter { it.host == "127.0.0.1" }.map { if (it.port > 0) it.port else 1883 }.distinct().forEach { port ->
                val conf = File("target/run/mosquitto-$port.conf").apply { writeText("listener $port 127.0.0.1\nallow_anonymous true\nuser root\n") }
                val broker = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path).inheritIO().start()
                stops += { broker.destroy() }
            }
        val router = TlsRouter(routes).also { it.start() }
        stops += router::stop
        AppHost.trust(stores)
    }
}
