package com.galbenex.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Stand-in for the Open-Meteo forecast API (`https://api.open-meteo.com/v1/forecast`): an HTTPS
 * server on 127.0.0.1:443 with a certificate for [HOST] that it makes with the JDK's keytool.
 * The run points the host name at this machine (the tests' JVM hosts file,
 * `src/test/resources/hosts`), and a client trusts the certificate through [clientSocketFactory].
 *
 * It answers from `forecast.json` in its data folder, which a user edits:
 * `{"current": {"temperature_2m": 21.4, "weather_code": 2, …}, "days": [{"weather_code": 3,
 * "temperature_2m_max": 24, "temperature_2m_min": 15, …}, …]}` (day 0 is today). A reply holds the
 * variables the query names in `current` and `daily` (null where the file has none) for
 * `forecast_days` days (default 7), with their times; a query without latitude and longitude
 * gets 400.
 */
class OpenMeteoStandIn(private val dataDir: File) {
    private var server: HttpsServer? = null
    private val keyStore by lazy { keyStore() }

    fun start(port: Int = 443) {
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, PASS) }
        ssl.init(kmf.keyManagers, null, null)
        // Other https stand-ins on this machine use port 443 too: wait up to 30 s for it.
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
        val s = (1..60).firstNotNullOfOrNull { runCatching { HttpsServer.create(address, 0) }.onFailure { Thread.sleep(500) }.getOrNull() }
            ?: HttpsServer.create(address, 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/v1/forecast") { ex ->
            ex.use {
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                val (code, reply) = try {
                    200 to forecast(query)
                } catch (e: IllegalArgumentException) {
                    400 to buildJsonObject { put("error", true); put("reason", e.message) }
                }
                val body = reply.toString().toByteArray()
                ex.responseHeaders.set("Content-Type", "application/json")
                ex.sendResponseHeaders(code, body.size.toLong())
                ex.responseBody.write(body)
            }
        }
        s.start()
        server = s
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** An SSL socket factory that trusts this stand-in's certificate, for the client side. */
    fun clientSocketFactory(): SSLSocketFactory {
        val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(keyStore) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, tmf.trustManagers, null) }.socketFactory
    }

    private fun forecast(query: Map<String, String>): JsonObject {
        val lat = query["latitude"]?.toDoubleOrNull()
        val lon = query["longitude"]?.toDoubleOrNull()
        require(lat != null && lon != null) { "Parameter 'latitude' and 'longitude' are required" }
        val days = (query["forecast_days"] ?: "7").toIntOrNull()?.takeIf { it in 1..16 }
            ?: throw IllegalArgumentException("forecast_days must be 1 to 16")
        val data = Json.parseToJsonElement(File(dataDir, FORECAST).readText()).jsonObject
        val current = data["current"] as? JsonObject ?: JsonObject(emptyMap())
        val rows = data["days"] as? JsonArray ?: JsonArray(emptyList())
        fun vars(name: String) = query[name]?.split(',')?.filter { it.isNotBlank() }.orEmpty()
        val today = LocalDate.now()
        return buildJsonObject {
            put("latitude", lat)
            put("longitude", lon)
            put("timezone", "GMT")
            if (vars("current").isNotEmpty()) put("current", JsonObject(
                mapOf("time" to JsonPrimitive(LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).toString()), "interval" to JsonPrimitive(900)) +
                    vars("current").associateWith { current[it] ?: JsonNull },
            ))
            if (vars("daily").isNotEmpty()) put("daily", JsonObject(
                mapOf("time" to JsonArray((0 until days).map { JsonPrimitive(today.plusDays(it.toLong()).toString()) })) +
                    vars("daily").associateWith { v -> JsonArray((0 until days).map { ((rows.getOrNull(it) as? JsonObject)?.get(v)) ?: JsonNull }) },
            ))
        }
    }

    /** The PKCS12 store with this server's key and certificate, made once per data folder. */
    private fun keyStore(): KeyStore {
        val file = File(dataDir, "tls.p12")
        if (!file.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(
                keytool, "-genkeypair", "-alias", HOST, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=$HOST", "-ext", "san=dns:$HOST", "-validity", "30",
                "-keystore", file.path, "-storetype", "PKCS12", "-storepass", String(PASS),
            ).redirectErrorStream(true).start()
            check(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) { "keytool: " + p.inputStream.bufferedReader().readText() }
        }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS) } }
    }

    companion object {
        const val HOST = "api.open-meteo.com"
        const val FORECAST = "forecast.json"
        private val PASS = "stand-in".toCharArray()
    }
}
