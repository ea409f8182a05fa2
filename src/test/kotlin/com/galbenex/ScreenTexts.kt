package com.galbenex

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test helper for the screens: composes [content] in a Robolectric-built activity, runs the main
 * looper until idle and hands the activity back for [screenTexts] and [views].
 */
fun composeScreen(content: @Composable () -> Unit): ComponentActivity {
    resetComposeMainDispatcher()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent(content = content)
    idle()
    return activity
}

/**
 * Robolectric empties the main looper between tests. Work an earlier test's composition queued on
 * Compose's main dispatcher as that test ended loses its wake-up message, and the dispatcher, which
 * posts one only when none is pending, then never runs effects or frames again. Drops that work.
 */
internal fun resetComposeMainDispatcher() {
    val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    synchronized(field("lock").get(d)) {
        (field("toRunTrampolined").get(d) as MutableCollection<*>).clear()
        (field("toRunOnFrame").get(d) as MutableCollection<*>).clear()
        field("scheduledTrampolineDispatch").setBoolean(d, false)
        field("scheduledFrameDispatch").setBoolean(d, false)
    }
}

/** Runs the tasks due on the main looper (effects, recompositions, posted work). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Every view in the activity's window, the Compose host and [androidx.compose.ui.viewinterop.AndroidView]s included. */
fun ComponentActivity.views(): List<View> {
    fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    return walk(window.decorView)
}

/** The texts of the composed screen, in semantics-tree order. */
fun ComponentActivity.screenTexts(): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
    return views().filterIsInstance<ViewRootForTest>().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}
