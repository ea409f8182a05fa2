package com.galbenex.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galbenex.model.ForecastDay
import com.galbenex.model.GlobalConfig
import com.galbenex.model.HttpSourceConfig
import com.galbenex.model.LocalizedText
import com.galbenex.model.MetricMapping
import com.galbenex.model.MetricType
import com.galbenex.model.MqttSourceConfig
import com.galbenex.model.SensorApiConfig
import com.galbenex.model.SensorSourceType
import com.galbenex.model.SourceConfig
import com.galbenex.model.VenueConfig
import com.galbenex.model.WeatherConfig
import com.galbenex.model.WeatherData
import com.galbenex.model.WeatherProvider
import com.galbenex.model.ZoneConfig
import com.galbenex.model.ZoneType
import com.galbenex.sensor.ValueState
import com.galbenex.sensor.ZoneValueResolver
import com.galbenex.stubs.AndroidKeyStoreProvider
import com.galbenex.stubs.CmsLiveData
import com.galbenex.stubs.CmsStandIn
import com.galbenex.stubs.LanDeviceStandIn
import com.galbenex.stubs.OpenMeteoStandIn
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.DeviceRequestAuth
import com.galbenex.sync.HttpSyncTransport
import com.galbenex.sync.PrefsSyncStore
import com.galbenex.sync.SyncIdentity
import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The live-data jobs joined as rememberLiveData joins them, against the stand-ins and mosquitto. */
@RunWith(RobolectricTestRunner::class)
class LiveDataTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val syncStore by lazy { PrefsSyncStore(context) }
    /**
     * Reads the identity on every request rather than once, so it signs with whatever pairedCms
     * saved, even though it is built before that.
     */
    private val auth by lazy { DeviceRequestAuth({ syncStore.identity() }, DeviceKey::sign) }
    /**
     * Cleanups in start order; each test that starts a server or swaps a global adds one here.
     */
    private val closers = mutableListOf<() -> Unit>()

    @After
    fun close() = closers.forEach { it() }

    /** The CMS stand-in with its live-data routes, this device paired to it. */
    private fun pairedCms(): CmsStandIn {
        // Installed before DeviceKey is touched below.
        AndroidKeyStoreProvider.install()
        val cms = CmsStandIn(tmp.newFolder("cms"))
        CmsLiveData.addTo(cms)
        val base = cms.start().also { closers += cms::stop }
        File(cms.dataDir, CmsStandIn.DEVICES).writeText("dev-1 tok ${DeviceKey.publicKeyBase64()}\n")
        syncStore.saveIdentity(SyncIdentity(base, "dev-1", "tok", "venue", cms.signingPublicKey()))
        return cms
    }

    private fun lanDevice(files: Map<String, String>): String {
        val dir = tmp.newFolder()
        // Creates parent folders so nested paths such as api/data or rpc/Shelly.GetStatus are
        // served.
        files.forEach { (path, body) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(body) }
        // Returns the started device's base URL.
        return LanDeviceStandIn(dir).let { d -> d.start().also { closers += d::stop } }
    }

    private fun zone(type: ZoneType, sensorId: String? = null, vararg sources: SourceConfig) =
        ZoneConfig(LocalizedText("Зона", "Zone"), type = type, sensorId = sensorId, sources = sources.toList())

    private fun venue(global: GlobalConfig = GlobalConfig(), vararg zones: Pair<String, ZoneConfig>) =
        VenueConfig(1, global, zones.toMap(), emptyList())

    /** Runs [loop] in the background until [done] holds for what it handed on; returns that. */
    private fun <T> until(done: (T) -> Boolean = { true }, loop: suspend ((T) -> Unit) -> Unit): T = runBlocking {
        // Only the first complete call counts; later emissions that also satisfy done are ignored.
        val got = CompletableDeferred<T>()
        // Runs on IO so a blocking or never-ending loop does not hold the runBlocking thread.
        val job = CoroutineScope(Dispatchers.IO).launch { loop { if (done(it)) got.complete(it) } }
        try {
            // Fails the test after 20 s if no emission ever satisfies done.
            withTimeout(20_000) { got.await() }
        } finally {
            // The pollers never return on their own, so they are stopped here whether the wait
            // succeeded or timed out.
            job.cancel()
        }
    }

    @Test
    fun cmsSensorFeedShowsOnTheZoneAsLive() {
        val cms = pairedCms()
        // The weather block's measuredAt is the current time, so the feed counts as fresh.
        File(cms.dataDir, CmsLiveData.SENSORS).writeText(
            """{"sensors":[{"sensorId":"pool-1","values":[{"metric":"water_temp","value":82.4,"unit":"F"}]}],
               "weather":{"measuredAt":${System.currentTimeMillis()},"windKmh":12,"gustKmh":20,"daily":{"gustMax":31}}}""",
        )
        val pool = zone(ZoneType.POOL, sensorId = "pool-1")
        val global = GlobalConfig(sensorApi = SensorApiConfig("${syncStore.identity()!!.baseUrl}/api/v1/devices/any/sensors"))
        // Pairs each response with the device clock at the moment it arrived, for the offset
        // below.
        val (response, deviceNow) = until<Pair<SensorResponse, Long>> { emit ->
            LivePoller.pollSensors(venue(global, "pool" to pool), auth) { r, now -> emit(r to now) }
        }
        // The offset is the server's time minus the device's, taken from the same response.
        val live = LiveDataState(sensors = response.sensors, serverOffsetMs = response.serverTimeMs - deviceNow, weatherDetails = response.weather)

        val water = ZoneValueResolver.resolve(pool, global, 0.0, live, deviceNow, "pool").getValue(MetricType.WATER_TEMP)
        // The feed reports 82.4 F; (82.4 − 32) × 5 / 9 = 28.0 °C.
        assertEquals(28.0, water.value!!, 1e-9)
        assertEquals(ValueState.LIVE, water.state)
        // The feed's own gustKmh is 20, but the test expects the daily gustMax of 31.
        assertEquals(31.0, response.weather!!.gustKmh!!, 0.0)
    }

    /** The JDK's TLS runs the client here: with Robolectric's Conscrypt it fails to start. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun weatherComesFromOpenMeteoAndIsCachedForTheNextStart() {
        val dir = tmp.newFolder()
        val day = { code: Int, min: Int, max: Int -> """{"weather_code":$code,"temperature_2m_min":$min,"temperature_2m_max":$max}""" }
        // Four days are served, but the expected forecast below has three entries, matching the
        // second to fourth days; the first day does not appear.
        File(dir, OpenMeteoStandIn.FORECAST).writeText(
            """{"current":{"temperature_2m":21.37,"weather_code":61},"days":[${day(0, 9, 20)},${day(3, 11, 19)},${day(73, -2, 3)},${day(96, 14, 22)}]}""",
        )
        val meteo = OpenMeteoStandIn(dir).apply { start() }
        val trust = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(meteo.clientSocketFactory())
        closers += { meteo.stop(); HttpsURLConnection.setDefaultSSLSocketFactory(trust) }
        val global = GlobalConfig(weather = WeatherConfig("Varna", latitude = 43.2, longitude = 27.9, provider = WeatherProvider.OPEN_METEO))

        val live = until<WeatherData> { LivePoller.pollWeather(context, venue(global), it) }
        val forecast = listOf(ForecastDay("+1", 11.0, 19.0, "cloudy"), ForecastDay("+2", -2.0, 3.0, "snow"), ForecastDay("+3", 14.0, 22.0, "storm"))
        // The current temperature of 21.37 is expected back rounded to 21.4.
        assertEquals(WeatherData("Varna", 21.4, "Rain", "Дъжд", "rain", forecast), live)
        // Given live weather, the resolver returns it unchanged.
        assertEquals(live, ZoneValueResolver.weather(global, 0.0, LiveDataState(weather = live)))

        // With the server gone, the second poll can only return what the first one stored through
        // context.
        meteo.stop()
        assertEquals(live, until<WeatherData> { LivePoller.pollWeather(context, venue(global), it) })
    }

    @Test
    fun lanHttpSourcesDecodeThroughEachAdapter() {
        // device.properties holds the token the secrets lambda below supplies for credentialRef
        // "lan".
        val base = lanDevice(
            mapOf(
                "status.json" to """{"values":[{"metric":"water_temp","value":80.6,"unit":"F"}],"quality":"ok"}""",
                "api/data" to """{"sensors":{"t-1":"214"}}""",
                "rpc/Shelly.GetStatus" to """{"temperature:0":{"id":0,"tC":38.2},"humidity:0":{"id":0,"rh":70.5}}""",
                "device.properties" to "token=t0k",
            ),
        )
        val http = { id: String, adapter: String, path: String -> SourceConfig(id, adapter, http = HttpSourceConfig("$base/$path", credentialRef = "lan")) }
        val zones = arrayOf(
            "pool" to zone(ZoneType.POOL, null, http("ctl", "canonical", "status.json")),
            "room" to zone(ZoneType.ROOM, null, http("gw", "generic-json", "api/data").copy(mapping = mapOf("air_temp" to MetricMapping("$.sensors['t-1']", 0.1)))),
            "spa" to zone(ZoneType.STEAM, null, http("relay", "shelly-gen2", "rpc/Shelly.GetStatus").copy(map = mapOf("air_temp" to "temperature:0.tC", "humidity" to "humidity:0.rh"))),
        )
        // Keyed by zone and source, so each of the three zones fills one slot.
        val lan = HashMap<String, LiveSensor>()
        // Stops once all three sources have reported.
        until<Int>({ it == 3 }) { emit ->
            LanSources.run(venue(GlobalConfig(), *zones), { mapOf("lan" to SourceSecret(token = "t0k")) }) { z, s, r ->
                synchronized(lan) { lan[LanSources.key(z, s)] = r; emit(lan.size) }
            }
        }
        val live = LiveDataState(lan = lan)
        // pool: 80.6 F → (80.6 − 32) × 5 / 9 = 27.0; room: 214 × 0.1 = 21.4; spa: humidity 70.5
        // passes through.
        for ((zoneId, metric, value) in listOf(Triple("pool", MetricType.WATER_TEMP, 27.0), Triple("room", MetricType.AIR_TEMP, 21.4), Triple("spa", MetricType.HUMIDITY, 70.5))) {
            val shown = ZoneValueResolver.resolve(zones.toMap().getValue(zoneId), GlobalConfig(), 0.0, live, System.currentTimeMillis(), zoneId).getValue(metric)
            assertEquals(ValueState.LIVE, shown.state)
            assertEquals(value, shown.value!!, 1e-9)
        }
    }

    @Test
    fun cmsSecretsLogTheMqttSourceIntoItsBroker() {
        val cms = pairedCms()
        // Maps credentialRef "broker" to the user the broker below accepts.
        File(cms.dataDir, CmsLiveData.SECRETS).writeText("""{"secrets":{"broker":{"username":"venue","password":"s3cret"}}}""")
        // With a user configured, the broker turns off anonymous access, so the source can only
        // connect once the secret arrives.
        val broker = Mosquitto(tmp.newFolder(), mapOf("venue" to "s3cret")).also { b -> closers += b::close }
        broker.publisher("venue", "s3cret").use {
            // Retained, so the subscriber still gets both values although it connects after the
            // publisher has gone.
            it.publish("spa-relay/status/temperature:0", """{"id":0,"tC":41.5}""", retain = true)
            it.publish("spa-relay/status/humidity:0", """{"id":0,"rh":92.0}""", retain = true)
        }
        // The single-level wildcard matches both status topics published above.
        val source = SourceConfig(
            "relay", "shelly-gen2", SensorSourceType.MQTT,
            mqtt = MqttSourceConfig(broker.url, "spa-relay/status/+", credentialRef = "broker"),
            map = mapOf("air_temp" to "temperature:0.tC", "humidity" to "humidity:0.rh"),
        )
        val config = venue(GlobalConfig(), "spa" to zone(ZoneType.STEAM, null, source))
        val store = SecretsStore(context)
        // run reads this through a lambda, so credentials delivered later by syncSecrets are used
        // on later connection attempts.
        var secrets = emptyMap<String, SourceSecret>()

        // Waits for a reading that carries both metrics.
        val reading = until<LiveSensor>({ it.values.size == 2 }) { emit ->
            coroutineScope {
                launch { LanSources.syncSecrets(config, { syncStore.identity() }, auth, store) { secrets = it } }
                LanSources.run(config, { secrets }) { _, _, r -> emit(r) }
            }
        }
        assertEquals(mapOf(MetricType.AIR_TEMP to 41.5, MetricType.HUMIDITY to 92.0), reading.values)
        // The fetched secret is also persisted in the secrets store.
        assertEquals(SourceSecret("venue", "s3cret"), store.load()["broker"])
    }

    @Test
    fun sourceHealthIsDebouncedIntoDiagnosticsAndCmsEvents() {
        val cms = pairedCms()
        val dir = tmp.newFolder()
        // The device starts with no status.json, so the first poll gets an HTTP 404.
        val base = LanDeviceStandIn(dir).let { d -> d.start().also { closers += d::stop } }
        val config = venue(GlobalConfig(), "lobby" to zone(ZoneType.ROOM, null, SourceConfig("gw", http = HttpSourceConfig("$base/status.json", pollSeconds = 5))))
        val reporter = SourceHealthReporter(syncStore, HttpSyncTransport(DeviceKey::sign))
        // Diagnostics is shared state; clearing it keeps issues from other tests out of the check
        // below.
        Diagnostics.resetSourceIssues()
        val events = mutableListOf<SourceHealthEvent>()

        until<Int>({ it == 2 }) { emit ->
            val health = SourceHealthTracker(debounceMs = 0) { e ->
                Diagnostics.onHealth(e)
                reporter.report(e)
                // Creating status.json after the failure makes the next poll succeed, which
                // produces the recovery event.
                if (!e.ok) File(dir, "status.json").writeText("""{"values":[{"metric":"air_temp","value":22.5}]}""")
                events += e
                emit(events.size)
            }
            // No secrets are needed, and readings are ignored; only health events matter here.
            LanSources.run(config, { emptyMap() }, health) { _, _, _ -> }
        }
        assertEquals(listOf(false to "HTTP 404", true to ""), events.map { it.ok to it.reason })
        // The recovery event clears the issue the failure had recorded.
        assertEquals(emptyMap<String, SourceIssue>(), Diagnostics.sourceIssues.value)
        // Turns each event the CMS received into a type and detail pair; the recovered detail
        // carries no reason.
        val sent = cms.events().map { it.getValue("type").jsonPrimitive.content to it.getValue("detail").jsonPrimitive.content }
        assertEquals(
            listOf("source_degraded" to """{"zone":"lobby","source":"http","sourceId":"gw","reason":"HTTP 404"}""", "source_recovered" to """{"zone":"lobby","source":"http","sourceId":"gw"}"""),
            sent,
        )
    }

    @Test
    fun anUnsupportedAdapterIsReportedOnceTheDebounceHasPassed() {
        // The "modbus" adapter is the case under test; no device is started for this source.
        val config = venue(GlobalConfig(), "lobby" to zone(ZoneType.ROOM, null, SourceConfig("plc", "modbus", http = HttpSourceConfig("http://127.0.0.1:9/"))))
        // The tracker emits only after the failure has lasted the 300 ms debounce.
        val event = until<SourceHealthEvent> { emit ->
            LanSources.run(config, { emptyMap() }, SourceHealthTracker(debounceMs = 300, emit = emit)) { _, _, _ -> }
        }
        assertEquals(SourceHealthEvent("lobby", SensorSourceType.HTTP, false, "unsupported adapter", "plc"), event)
    }

    @Test
    fun mqttSessionOutlivesTheKeepAliveUnderSteadyQos0Traffic() {
        val broker = Mosquitto(tmp.newFolder()).also { b -> closers += b::close }
        // A 2 s keep-alive is far shorter than the publishing run below.
        val subscriber = MqttSubscriber(broker.url, "pool/temp", qos = 0, keepAliveSeconds = 2)
        var received = 0
        // runCatching absorbs the exception that close raises in the session thread.
        val session = Thread { runCatching { subscriber.runWithTopic({}) { _, _ -> received++ } } }.apply { start() }
        broker.publisher().use { pub ->
            repeat(24) { pub.publish("pool/temp", """{"values":[]}"""); Thread.sleep(250) }
        }
        // The broker ends a session that stays silent past its keep-alive, so the thread would
        // have returned.
        assertTrue("the broker dropped the session after $received messages", session.isAlive)
        subscriber.close()
        session.join(5_000)
        // Above 15 of 24 leaves room for messages published before the subscription took effect.
        assertTrue(received > 15)
    }
}
