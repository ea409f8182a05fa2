package com.galbenex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.galbenex.stubs.CmsStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The run command, not a test (surefire leaves it out of `mvn test`): starts the stand-ins, then
 * the app as its host does, on a TV-sized landscape screen, and keeps the main looper in step with
 * real time for `run.seconds`, printing the app's log and saving the screen as a PNG every
 * `run.shotSeconds` under `target/run/`. See the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RunApp {
    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "60").toLong()
        val shotMs = System.getProperty("run.shotSeconds", "5").toLong() * 1000
        val out = File("target/run").apply { mkdirs() }
        val data = File(System.getProperty("run.data", "target/run/cms"))
        if (System.getProperty("run.portrait") == "true") RuntimeEnvironment.setQualifiers("w540dp-h960dp-port-television-xhdpi")
        ShadowLog.stream = System.out
        // a fresh data folder starts from the bundled config, approving the first pairing
        if (!File(data, CmsStandIn.CONFIG).exists()) {
            data.mkdirs()
            File("src/main/assets/config.json").copyTo(File(data, CmsStandIn.CONFIG))
            File(data, CmsStandIn.SETTINGS).writeText("autoApprove=true\n")
        }
        val cms = AppHost.startCms(data)
        try {
            val screen = Robolectric.buildActivity(KioskModeActivity::class.java).setup().get()
            val looper = shadowOf(Looper.getMainLooper())
            val start = System.currentTimeMillis()
            var last = start
            var shot = 0
            var connected = System.getProperty("run.connect", "true") != "true"
            while (System.currentTimeMillis() - start < seconds * 1000) {
                Thread.sleep(100)
                val now = System.currentTimeMillis()
                looper.idleFor(Duration.ofMillis(now - last))
                last = now
                if (!connected && now - start > 3_000) {
                    // the operator's way out of the demo's offline start: the info panel's connect
                    screen.tap()
                    screen.tap()
                    screen.click("Connect")
                    screen.tap(holdMs = 1_000)
                    connected = true
                }
                if (now - start >= shot * shotMs) {
                    val root = screen.window.decorView
                    val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(picture))
                    File(out, "screen-%03d.png".format(shot++)).outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        } finally {
            cms.stop()
        }
    }
}
