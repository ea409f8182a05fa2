/*
 * Checks the rules the live data passes through before a screen shows a value. SensorPayloadParser
 * turns the CMS feed into sensors and reports, keeping values only inside their ranges. The
 * registry's generic-json and shelly-gen2 decoders read LAN payloads. SourceHealthTracker
 * debounces failures into the events Diagnostics keeps. ZoneValueResolver picks each metric's
 * value and state from readings, manual entries, clocks and demo profiles.
 */
package com.galbenex.data

import com.galbenex.adapters.AdapterRegistry
import com.galbenex.model.DataMode
import com.galbenex.model.DemoConfig
import com.galbenex.model.DemoMode
import com.galbenex.model.GlobalConfig
import com.galbenex.model.LocalizedText
import com.galbenex.model.ManualEntry
import com.galbenex.model.ManualMode
import com.galbenex.model.MetricMapping
import com.galbenex.model.MetricType
import com.galbenex.model.MountainFacility
import com.galbenex.model.PollenReading
import com.galbenex.model.SeaConditions
import com.galbenex.model.SeaFlag
import com.galbenex.model.SensorSourceType
import com.galbenex.model.SourceConfig
import com.galbenex.model.WeatherConfig
import com.galbenex.model.WeatherDetailsConfig
import com.galbenex.model.ZoneConfig
import com.galbenex.model.ZoneType
import com.galbenex.sensor.DemoSensorEmulator
import com.galbenex.sensor.ResolvedValue
import com.galbenex.sensor.ValueState
import com.galbenex.sensor.ZoneValueResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveDataRulesTest {
    /**
     * A zone with only a name, type and data mode. Tests add sensors, sources and manual values by
     * copy.
     */
    private fun zone(type: ZoneType, dataMode: DataMode = DataMode.AUTO) = ZoneConfig(LocalizedText("З", "Z"), type = type, dataMode = dataMode)

    @Test
    fun feedConvertsFahrenheitAndSkipsIncompleteSensors() {
        // Feed cases covered here: a serverTime given as a string; Fahrenheit air temperature; a
        // humidity tagged "F"; a metric outside MetricType; a sensor without measuredAt; a sensor
        // with no values; and a flagged sea sensor.
        val feed = SensorPayloadParser.parse(
            """{"serverTime":"1000","sensors":[
              {"sensorId":"a","measuredAt":900,"values":[{"metric":"air_temp","value":50,"unit":"F"},{"metric":"humidity","value":50,"unit":"F"},{"metric":"ph","value":7}],
               "manual":[{"metric":"water_temp","value":86,"unit":"f","mode":"override","validUntil":2000}]},
              {"sensorId":"b","values":[{"metric":"air_temp","value":20}]},
              {"sensorId":"c","measuredAt":900,"values":[]},
              {"sensorId":"sea","measuredAt":950,"flag":{"level":"red"},"values":[{"metric":"water_temp","value":21.5}]}]}""",
        )!!
        assertEquals(1000L, feed.serverTimeMs)
        // Sensors b (no measuredAt) and c (no values) are dropped. The flagged sensor "sea" stays
        // a sensor and also fills feed.sea.
        assertEquals(setOf("a", "sea"), feed.sensors.keys)
        val a = feed.sensors.getValue("a")
        // Air temperature 50 °F becomes (50 - 32) × 5 / 9 = 10. Humidity keeps 50 despite its "F"
        // unit, and ph is left out.
        assertEquals(mapOf(MetricType.AIR_TEMP to 10.0, MetricType.HUMIDITY to 50.0), a.values)
        // The manual override's lowercase "f" is converted too, so 86 becomes 30.
        assertEquals(ManualEntry(30.0, ManualMode.OVERRIDE, 2000), a.manual[MetricType.WATER_TEMP])
        assertEquals(900L, a.receivedAtMs)
        assertEquals(SeaConditions(950, 21.5, flag = SeaFlag.RED), feed.sea)
        // A feed without serverTime gives null.
        assertNull(SensorPayloadParser.parse("""{"sensors":[]}"""))
    }

    @Test
    fun feedReportsKeepOnlyValuesInsideTheirRanges() {
        // Each report below mixes values inside and outside their ranges. The assertions show
        // which fields are dropped, rounded or clamped.
        val feed = SensorPayloadParser.parse(
            """{"serverTime":1,"sensors":[],
              "air":{"measuredAt":1,"pm25":-1,"pm10":18,"aqi":7,"kind":"model","levels":{"pm10":2,"o3":9},"pollen":{"birch":80,"cedar":5},"pollenLevels":{"birch":3.9,"cedar":2}},
              "seaConditions":{"measuredAt":1,"waterC":41,"waveM":0.6,"moon":{"phase":"blue"},"hours":[{"time":"3pm"},{"time":"15:00","waveM":31}]},
              "mountainConditions":{"measuredAt":1,"season":"winter","base":{"tempC":-61,"snowCm":40.4},
                "facilities":{"readAt":1,"liftsOpen":600,"liftsTotal":-3,"pistes":[{"n":"Томба","s":"shut","d":"black","k":"road"},{"s":"open"}]}}}""",
        )!!
        val air = feed.air!!
        // pm25 -1 and aqi 7 are dropped, pm10 18 stays. The o3 level 9 is dropped. Pollen keeps
        // birch only, with level 3.9 cut to 3. kind "model" sets isModel.
        assertEquals(listOf(null, 18.0, null), listOf(air.pm25, air.pm10, air.index))
        assertEquals(mapOf("pm10" to 2), air.levels)
        assertEquals(listOf(PollenReading("birch", 80.0, 3)), air.pollen)
        assertTrue(air.isModel)
        val sea = feed.seaConditions!!
        // Water 41 °C and the moon phase "blue" are dropped. The hour "3pm" is dropped whole, and
        // the 31 m wave of the "15:00" hour is dropped.
        assertEquals(listOf(null, 0.6, null), listOf(sea.waterC, sea.waveM, sea.moonPhase))
        assertEquals(listOf("15:00" to null), sea.hours.map { it.time to it.waveM })
        val mountain = feed.mountainConditions!!
        // Base -61 °C is dropped, and the snow depth 40.4 becomes 40.
        assertEquals(listOf(null, 40), listOf(mountain.base!!.tempC, mountain.base!!.snowCm))
        // 600 open lifts are clamped to 500, and -3 total lifts to 0.
        assertEquals(listOf(500, 0), listOf(mountain.facilities!!.liftsOpen, mountain.facilities!!.liftsTotal))
        // The unnamed piste is dropped. The status "shut" becomes "unknown", and k "road" sets
        // road.
        assertEquals(listOf(MountainFacility("Томба", null, "unknown", "black", road = true)), mountain.facilities!!.pistes)
        // A report whose only value is out of range, pm25 10001, leaves air null.
        assertNull(SensorPayloadParser.parse("""{"serverTime":1,"sensors":[],"air":{"measuredAt":1,"pm25":10001}}""")!!.air)
    }

    @Test
    fun genericJsonMapsPathsScalesAndUnits() {
        // The body supplies a padded numeric string, an array element, a key that needs bracket
        // syntax, a "NaN" string and a quality field.
        val body = """{"a":{"b":"  86 "},"arr":[1,{"rh":"48.5"}],"t-1":214,"bad":"NaN","quality":"degraded"}"""
        fun read(vararg mapping: Pair<String, MetricMapping>) =
            AdapterRegistry.decoder("generic-json")!!.decode(body, SourceConfig("s", "generic-json", mapping = mapping.toMap()), 7)

        val r = read(
            "water_temp" to MetricMapping("$.a.b", unit = "F"),
            "humidity" to MetricMapping("$.arr[1].rh"),
            "air_temp" to MetricMapping("$['t-1']", scale = 0.1),
        )!!
        // "  86 " is trimmed, then read as Fahrenheit: 30 °C.
        assertEquals(30.0, r.values.getValue(MetricType.WATER_TEMP), 1e-9)
        assertEquals(48.5, r.values.getValue(MetricType.HUMIDITY), 0.0)
        // 214 × 0.1 = 21.4.
        assertEquals(21.4, r.values.getValue(MetricType.AIR_TEMP), 1e-9)
        assertEquals(listOf(SensorQuality.DEGRADED, 7L, 7L), listOf(r.quality, r.measuredAtMs, r.receivedAtMs))
        // Each bad path makes the whole decode null: no leading $, an index past the end,
        // recursive descent, a NaN value, an object value, an unclosed bracket, and a negative
        // index.
        for (path in listOf("a.b", "$.arr[2]", "$..a", "$.bad", "$.a", "$['t-1'", "$.arr[-1]")) {
            assertNull(path, read("air_temp" to MetricMapping(path)))
        }
    }

    @Test
    fun shellyComponentErrorsDegradeOrFailTheReading() {
        // Each metric maps to a component and its field, for example "temperature:0.tC".
        val map = mapOf("water_temp" to "temperature:0.tC", "air_temp" to "temperature:100.tC", "humidity" to "humidity:0.rh")
        fun decode(payload: String, topic: String? = null) =
            AdapterRegistry.decoder("shelly-gen2")!!.decode(payload, SourceConfig("s", "shelly-gen2", map = map), 1, topic)

        // The component that reports errors loses its value and degrades the reading. The humidity
        // given as the string "60" is left out.
        val degraded = decode("""{"id":1,"result":{"temperature:0":{"tC":28.5},"temperature:100":{"tC":21.0,"errors":["read"]},"humidity:0":{"rh":"60"}}}""")!!
        assertEquals(SensorQuality.DEGRADED to mapOf(MetricType.WATER_TEMP to 28.5), degraded.quality to degraded.values)
        // In a NotifyStatus neither value is kept, and the reading comes back as ERROR with no
        // values rather than as null.
        val failed = decode("""{"method":"NotifyStatus","params":{"temperature:0":{"tC":75.0},"humidity:0":{"rh":null}}}""")!!
        assertEquals(SensorQuality.ERROR to emptyMap<MetricType, Double>(), failed.quality to failed.values)
        // With a topic that names the component, a bare payload's rh is read for it.
        assertEquals(mapOf(MetricType.HUMIDITY to 55.0), decode("""{"id":0,"rh":55.0}""", "spa/status/humidity:0")!!.values)
        // An RPC error reply and a NotifyEvent both give null.
        assertNull(decode("""{"id":1,"error":{"code":404}}"""))
        assertNull(decode("""{"method":"NotifyEvent","params":{"temperature:0":{"tC":20}}}"""))
    }

    @Test
    fun healthIsDebouncedAndRecoveryFollowsOnlyAReportedFailure() {
        var now = 0L
        val events = mutableListOf<SourceHealthEvent>()
        // A 60 000 ms debounce window, with the clock read from `now`.
        val health = SourceHealthTracker(60_000, { now }) { events += it }

        // Timeline: spa fails at 0 and again at 30 000, still inside the window, so nothing is
        // reported. At 61 000 the spa failure is reported once, with its first detail "login
        // rejected". Pool's success follows no reported failure, so it raises nothing. Spa's
        // repeated success raises one recovery event.
        health.failure("spa", SensorSourceType.MQTT, "login rejected", "b")
        now = 30_000
        health.failure("spa", SensorSourceType.MQTT, "disconnected", "b")
        health.failure("pool", SensorSourceType.HTTP, "timeout", "c")
        assertEquals(emptyList<SourceHealthEvent>(), events)
        now = 61_000
        health.failure("spa", SensorSourceType.MQTT, "disconnected", "b")
        health.failure("spa", SensorSourceType.MQTT, "disconnected", "b")
        health.success("pool", SensorSourceType.HTTP, "c")
        health.success("spa", SensorSourceType.MQTT, "b")
        health.success("spa", SensorSourceType.MQTT, "b")
        assertEquals(
            listOf(
                SourceHealthEvent("spa", SensorSourceType.MQTT, false, "login rejected", "b"),
                SourceHealthEvent("spa", SensorSourceType.MQTT, true, "", "b"),
            ),
            events,
        )

        // Diagnostics keeps failures per zone and source type, showing the HTTP failure from time
        // 5 over the later MQTT one. Once HTTP recovers, the MQTT failure from time 9 shows.
        Diagnostics.resetSourceIssues()
        Diagnostics.onHealth(SourceHealthEvent("spa", SensorSourceType.HTTP, false, "timeout", "x"), nowMs = 5)
        Diagnostics.onHealth(SourceHealthEvent("spa", SensorSourceType.MQTT, false, "disconnected", "y"), nowMs = 9)
        assertEquals(mapOf("spa" to SourceIssue(SensorSourceType.HTTP, "timeout", 5)), Diagnostics.sourceIssues.value)
        Diagnostics.onHealth(SourceHealthEvent("spa", SensorSourceType.HTTP, true, "", "x"))
        assertEquals(mapOf("spa" to SourceIssue(SensorSourceType.MQTT, "disconnected", 9)), Diagnostics.sourceIssues.value)
    }

    @Test
    fun resolverStatesFollowTheReadingsAges() {
        // The CMS clock runs 60 s ahead, and readings are stamped on it.
        val now = 50_000_000L
        val offset = 60_000L
        val server = now + offset
        val global = GlobalConfig(staleAfterSeconds = 600, sensorHardExpireSeconds = 3600)
        val pool = zone(ZoneType.POOL).copy(sensorId = "s", manual = mapOf(MetricType.HUMIDITY to ManualEntry(55.0)))
        fun cms(ageMs: Long, quality: SensorQuality = SensorQuality.OK, manual: Map<MetricType, ManualEntry> = emptyMap()) =
            LiveSensor(mapOf(MetricType.AIR_TEMP to 21.0), server - ageMs, server - ageMs, quality, manual)
        fun resolve(sensor: LiveSensor?, z: ZoneConfig = pool, lan: Map<String, LiveSensor> = emptyMap()) = ZoneValueResolver.resolve(
            z, global, 0.0, LiveDataState(sensors = listOfNotNull(sensor?.let { "s" to it }).toMap(), lan = lan, serverOffsetMs = offset), now, "pool",
        )

        // Ages are in seconds. At 120 s the air reading is LIVE. The zone's manual humidity is a
        // FALLBACK beside a sensor, and water has no data.
        val fresh = resolve(cms(120_000))
        assertEquals(ResolvedValue(21.0, ValueState.LIVE, 120), fresh[MetricType.AIR_TEMP])
        assertEquals(ResolvedValue(55.0, ValueState.FALLBACK, 120), fresh[MetricType.HUMIDITY])
        assertEquals(ResolvedValue(null, ValueState.NO_DATA, 120), fresh[MetricType.WATER_TEMP])
        // 900 s is past staleAfterSeconds 600, so the value is OUTDATED.
        assertEquals(ResolvedValue(21.0, ValueState.OUTDATED, 900), resolve(cms(900_000))[MetricType.AIR_TEMP])
        // A DEGRADED reading is OUTDATED even when one second old.
        assertEquals(ValueState.OUTDATED, resolve(cms(1_000, SensorQuality.DEGRADED))[MetricType.AIR_TEMP]!!.state)
        // 3601 s is past sensorHardExpireSeconds 3600, so the value is dropped.
        assertEquals(ResolvedValue(null, ValueState.NO_DATA, 3601), resolve(cms(3_601_000))[MetricType.AIR_TEMP])

        val override = { until: Long -> mapOf(MetricType.AIR_TEMP to ManualEntry(30.0, ManualMode.OVERRIDE, until)) }
        // An override valid until one millisecond after the server's now wins, with no age. One
        // valid until exactly that time has expired, so the live value shows.
        assertEquals(ResolvedValue(30.0, ValueState.OVERRIDE), resolve(cms(1_000, manual = override(server + 1)))[MetricType.AIR_TEMP])
        assertEquals(ValueState.LIVE, resolve(cms(1_000, manual = override(server)))[MetricType.AIR_TEMP]!!.state)
        // The zone's override wins over the sensor's own valid manual value.
        val sensorManual = mapOf(MetricType.AIR_TEMP to ManualEntry(25.0))
        assertEquals(ResolvedValue(30.0, ValueState.OVERRIDE), resolve(cms(1_000, manual = sensorManual), pool.copy(manual = override(server + 1)))[MetricType.AIR_TEMP])
        // Without a sensor, the zone's manual humidity is MANUAL.
        assertEquals(ResolvedValue(55.0, ValueState.MANUAL), resolve(null, pool.copy(sensorId = null))[MetricType.HUMIDITY])

        // A LAN reading ages by this device's clock, not the server's.
        val lanZone = pool.copy(sensorId = null, sources = listOf(SourceConfig("gw")))
        // The LAN reading is keyed by zone and source id. It is stamped 5 000 ms before this
        // device's now and is 5 s old.
        val lan = mapOf(LanSources.key("pool", "gw") to LiveSensor(mapOf(MetricType.AIR_TEMP to 23.0), now - 5_000, now - 5_000))
        assertEquals(ResolvedValue(23.0, ValueState.LIVE, 5), resolve(null, lanZone, lan)[MetricType.AIR_TEMP])
    }

    @Test
    fun demoValuesStayInsideTheZoneProfiles() {
        val globalDemo = GlobalConfig(demo = DemoConfig(enabled = true, mode = DemoMode.RANDOM))
        fun check(range: ClosedFloatingPointRange<Double>, v: ResolvedValue?) =
            assertTrue("$v not in $range", v!!.state == ValueState.DEMO && v.value!! in range)
        // Fifty phases, 13 apart, each checked under global demo with AUTO zones and under
        // per-zone DEMO mode.
        for (i in 0 until 50) {
            for ((global, mode) in listOf(globalDemo to DataMode.AUTO, GlobalConfig() to DataMode.DEMO)) {
                val pool = ZoneValueResolver.resolve(zone(ZoneType.POOL, mode), global, i * 13.0)
                check(24.0..28.0, pool[MetricType.WATER_TEMP])
                check(24.0..30.0, pool[MetricType.AIR_TEMP])
                check(50.0..70.0, pool[MetricType.HUMIDITY])
                val sauna = ZoneValueResolver.resolve(zone(ZoneType.SAUNA, mode), global, i * 13.0)
                check(80.0..95.0, sauna[MetricType.AIR_TEMP])
                check(10.0..20.0, sauna[MetricType.HUMIDITY])
                assertNull(sauna[MetricType.WATER_TEMP])
                check(90.0..98.0, ZoneValueResolver.resolve(zone(ZoneType.STEAM, mode), global, i * 13.0)[MetricType.HUMIDITY])
            }
        }
        // A ROOM zone's profile key maps to the 20 to 30 range.
        assertEquals(DemoSensorEmulator.Profile(20.0..30.0), DemoSensorEmulator.profileFor(DemoSensorEmulator.profileKey(ZoneType.ROOM)))
        // The demo weather icon depends on the phase passed: 0 and 480 give sunny, 120 gives
        // partly-cloudy.
        assertEquals(listOf("sunny", "partly-cloudy", "sunny"), listOf(0.0, 120.0, 480.0).map { ZoneValueResolver.weather(globalDemo, it)!!.icon })

        val details = globalDemo.copy(weather = WeatherConfig(details = WeatherDetailsConfig(true, air = true, seaConditions = true, mountainConditions = true)))
        // With every weather detail on, the demo reports come from the fixed values asserted here,
        // and both mountain timestamps take nowMs 7.
        assertEquals(18.0, ZoneValueResolver.seaConditions(details, nowMs = 7)!!.windKmh)
        assertEquals(2, ZoneValueResolver.airQuality(details, nowMs = 7)!!.index)
        val mountain = ZoneValueResolver.mountainConditions(details, nowMs = 7)!!
        assertEquals(listOf(7L, 7L), listOf(mountain.report!!.atMs, mountain.facilities!!.readAtMs))
        assertTrue(mountain.facilities!!.pistes.single { it.name == "Ски път 1" }.road)
    }
}
