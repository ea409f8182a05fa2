package com.galbenex

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.galbenex.stubs.AndroidKeyStoreProvider
import com.galbenex.stubs.CmsStandIn
import java.io.File
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Test and run helper: hosts the app the way its device does. The CMS stand-in serves https as
 * the app's own CMS host name on port 443 (the JVM's hosts file, set in the pom, sends that name
 * to 127.0.0.1) and its certificate is trusted, so the app's URLs stay as written.
 */
object AppHost {
    const val CMS_HOST = "cms.signage.example"

    /** Starts the CMS stand-in on [dataDir] as the app's CMS, with the Keystore stand-in installed. */
    fun startCms(dataDir: File): CmsStandIn {
        AndroidKeyStoreProvider.install()
        return CmsStandIn(dataDir).also {
            // other https stand-ins (another test run on this machine) may hold 443 a while: wait up to 30 s
            (1..60).firstOrNull { _ -> runCatching { it.start(443, CMS_HOST) }.onFailure { Thread.sleep(500) }.isSuccess }
                ?: it.start(443, CMS_HOST)
            trust(listOf(File(dataDir, CmsStandIn.TLS_STORE)))
        }
    }

    private val launched = mutableListOf<ActivityController<out Activity>>()

    /**
     * Starts [T] (the kiosk activity, or a bare one for [content]) with the Keystore stand-in in
     * place. Robolectric gives each test a new Application while AndroidViewModelFactory keeps the
     * first one it was handed, so that one is forgotten first.
     */
    fun <T : ComponentActivity> launch(type: Class<T>, content: (@Composable () -> Unit)? = null): T {
        AndroidKeyStoreProvider.install()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        resetComposeMainDispatcher()
        val controller = Robolectric.buildActivity(type).setup()
        launched += controller
        content?.let { controller.get().setContent(content = it) }
        idle()
        return controller.get()
    }

    /** Ends what [launch] started, so no view-model sync loop outlives its test. */
    fun closeAll() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        idle()
    }

    /** Makes the app's https connections trust the certificates in the https stand-ins' [stores] (all kept under one password). */
    fun trust(stores: List<File>, password: String = CmsStandIn.TLS_PASSWORD) {
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null) }
        for (store in stores) {
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
            keys.aliases().toList().forEach { trusted.setCertificateEntry("${store.path}/$it", keys.getCertificate(it)) }
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }
}

/**
 * Runs the main looper [stepMs] of its clock at a time (with a short real pause for the app's
 * IO threads) until [done] holds; fails after [seconds] of real time, telling [seen].
 */
fun waitFor(seconds: Int = 20, stepMs: Long = 500, seen: () -> Any? = { null }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (done()) return
        Thread.sleep(50)
    }
    fail("not reached within $seconds s; seen: ${seen()}")
}

/** Clicks the composed node that shows [text] (or its clickable parent), as a touch on it would. */
fun ComponentActivity.click(text: String) {
    fun find(n: SemanticsNode): SemanticsNode? =
        n.takeIf { n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            ?: n.children.firstNotNullOfOrNull(::find)
    var node = views().filterIsInstance<ViewRootForTest>().firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
    while (SemanticsActions.OnClick !in node.config) node = node.parent!!
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** A finger held [holdMs] in the middle of the screen: a tap, or with a second a long press. */
fun ComponentActivity.tap(holdMs: Long = 50) {
    val root = window.decorView
    val (x, y) = root.width / 2f to root.height / 2f
    val down = SystemClock.uptimeMillis()
    root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    // the long-press timeout runs on the real clock and resumes on the main looper: both advance together
    repeat((holdMs / 10).toInt()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    root.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMs, MotionEvent.ACTION_UP, x, y, 0))
    idle()
}
