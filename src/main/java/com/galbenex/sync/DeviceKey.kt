package com.galbenex.sync

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The per-device EC signing key, generated once inside the Android Keystore.
 */
object DeviceKey {
    private const val ALIAS = "venue_device_key"

    /** Signs `data` with the Keystore key; returns the DER signature in base64. */
    fun sign(data: ByteArray): String {
        // Without this call, getKey finds no key on first use and the PrivateKey cast fails.
        publicKeyBase64() // ensure the key exists
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val sig = Signature.getInstance("SHA256withECDSA")
        // Keystore keys take no password, hence the null.
        sig.initSign(store.getKey(ALIAS, null) as PrivateKey)
        sig.update(data)
        // NO_WRAP keeps the signature on one line with no line breaks.
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    /** Base64 SPKI public key, generated on first use. */
    fun publicKeyBase64(): String {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is generated only when the alias is absent; later calls reuse it.
        if (!store.containsAlias(ALIAS)) {
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            gen.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
            gen.generateKeyPair()
        }
        // The public key is read from the certificate the Keystore stores under the alias.
        val cert = store.getCertificate(ALIAS)
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }
}
