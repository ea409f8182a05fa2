package com.galbenex

import com.galbenex.stubs.AndroidKeyStoreProvider
import com.galbenex.stubs.CmsDeviceReports
import com.galbenex.stubs.CmsStandIn
import com.galbenex.sync.DeviceKey
import com.galbenex.sync.HttpSyncTransport
import com.galbenex.sync.SyncIdentity
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The CMS stand-in with its device-report routes and this device approved on it, as the sync loop
 * finds it once paired. With [tls] it serves https, and this process trusts it until [stop].
 */
class PairedCms(val dir: File, tls: Boolean = false) {
    val cms = CmsStandIn(dir)
    val reports = CmsDeviceReports(cms)
    val transport = HttpSyncTransport(signer = DeviceKey::sign)
    val identity: SyncIdentity
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        AndroidKeyStoreProvider.install()
        write(CmsStandIn.DEVICES, "dev-1 tok-1 ${DeviceKey.publicKeyBase64()}\n")
        identity = SyncIdentity(cms.start(tlsHost = "127.0.0.1".takeIf { tls }), "dev-1", "tok-1", "venue", cms.signingPublicKey())
        if (tls) {
            val keys = KeyStore.getInstance("PKCS12").apply {
                File(dir, CmsStandIn.TLS_STORE).inputStream().use { load(it, CmsStandIn.TLS_PASSWORD.toCharArray()) }
            }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        }
    }

    fun write(name: String, text: String) = File(dir, name).apply { parentFile.mkdirs() }.writeText(text)

    /** The operator revokes the device. */
    fun revoke() = write(CmsStandIn.DEVICES, "")

    fun stop() {
        cms.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
    }
}
