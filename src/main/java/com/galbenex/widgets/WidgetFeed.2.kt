package com.galbenex.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.galbenex.model.VenueConfig
import com.galbenex.model.WidgetEntry
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.DeviceRequestAuth
import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncIdentity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Cihaza gelen widget akışını çeker ve yayımlanan widget'larla birleştirir.
 */
object WidgetFeed {

    data class Answer(val widgets: Map<String, WidgetEntry>, val off: Set<String>)

    suspend fun sync(
        context: Context,
        config: VenueConfig,
        identity: () -> SyncIdentity,
        deviceAuth: DeviceRequestAuth,
    ): Answer? {
        /**
         * No cloud config → null, and no request is made.
         */
        val cloud = config.cloud ?: return null
        return withContext(Dispatchers.IO) {
            try {
                val video = identity().location.videoId
                val sync = WidgetSyncClient(cloud.apiBase, video)
                // A null enrolment ends the sync with null before any download.
                val answer = WidgetEnroller(sync, identity, deviceAuth).request()
                    ?: return@withContext null
                Answer(
                    widgets = sync.downloadPending(
                        device = answer.device, privateKey = answer.privateKey,
                        revision = answer.revision, downloadToken = answer.downloadToken,
                    ),
                    off = answer.off,
                )
            } catch (cancelled: CancellationException) {
                // Cancellation must escape; otherwise the catch-all below would swallow it and
                // poll would keep looping after its effect is cancelled.
                throw cancelled
            } catch (_: Exception) {
                // Any other failure yields null, so poll skips onUpdate and the last answer stays.
                null
            }
        }
    }

    suspend fun poll(
        context: Context,
        config: VenueConfig,
        identity: () -> SyncIdentity,
        deviceAuth: DeviceRequestAuth,
        onUpdate: (Answer) -> Unit,
    ) {
        while (true) {
            sync(context, config, identity, deviceAuth)?.let(onUpdate)
            // Floor of 5 minutes: a setting of 2 or none gives 5, i.e. 300,000 ms.
            val minutes = (config.cloud?.widgetPollMinutes ?: 5).coerceAtLeast(5)
            delay(minutes * 60L * 1000L)
        }
    }

    /**
     * On a shared key the feed entry replaces the published one; keys in off are dropped from
     * both.
     */
    fun merge(published: Map<String, WidgetEntry>, feed: Map<String, WidgetEntry>,
              off: Set<String> = emptySet()): Map<String, WidgetEntry> =
        (published + feed).filterKeys { it !in off }
}

/**
 * Yayımlanan widget'ları, imzalı cihaz kimliğiyle yoklanan akışla birleştirip döner; config değişince yoklama yeniden başlar.
 */
@Composable
fun rememberWidgets(config: VenueConfig): Map<String, WidgetEntry> {
    val context = LocalContext.current
    val store = remember { PrefsSyncStore(context.applicationContext) }
    val auth = remember { DeviceRequestAuth(store::identity, DeviceKey::sign) }
    // Keyed on config so a new config starts empty instead of showing the old feed.
    var fetched by remember(config) { mutableStateOf(WidgetFeed.Answer(emptyMap(), emptySet())) }
    LaunchedEffect(config) {
        WidgetFeed.poll(context.applicationContext, config, store::identity, auth) { fetched = it }
    }
    val published = config.global.widgets
    return remember(published, fetched) { WidgetFeed.merge(published, fetched.widgets, fetched.off) }
}
