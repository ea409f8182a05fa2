/*
 * Checks a signed config envelope before its config is used. verify uses the stored Ed25519 key to
 * check the signature over the CanonicalJson form of the payload. It then parses the payload into
 * a SignedPayload and compares its tenant, device, expiry, minimum version, config hash and media
 * names against a VerifyExpectation. Checks run in a fixed order, and the first failure returns
 * Rejected with a short reason. Any exception during parsing, including the require calls in
 * parseMedia, becomes Rejected("malformed"). Ok is returned, carrying the payload and the config
 * serialized as text, only after every check passes.
 */
package com.galbenex.sync

import com.galbenex.config.MediaLimits
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.security.MessageDigest
import java.util.Base64

/**
 * On-device verification of the signed config envelope: signature, tenant and
 * device binding, expiry, rollback, config hash and media listing. The envelope
 * carries the config itself; it is only handed back when every check passes.
 *
 * Canonicalization follows the CanonicalJson rules.
 */
class ConfigVerifier(signingKeyBase64: String) {
    /**
     * Null unless the text is valid base64 that decodes to exactly 32 bytes, the Ed25519 public
     * key length; a bad key makes every verify call reject before the envelope is parsed.
     */
    private val publicKey: ByteArray? = runCatching {
        Base64.getDecoder().decode(signingKeyBase64)
    }.getOrNull()?.takeIf { it.size == 32 }

    fun verify(envelopeText: String, expect: VerifyExpectation): Verification {
        val key = publicKey
            ?: return Verification.Rejected("invalid signing key")
        return try {
            val envelope = Json.parseToJsonElement(envelopeText).jsonObject
            val payloadJson = envelope.getValue("payload").jsonObject
            val config = envelope.getValue("config").jsonObject
            val signature = Base64.getDecoder().decode(
                envelope.getValue("signature").jsonPrimitive.content,
            )

            // 1. Signature over the canonical payload bytes (alg Ed25519).
            val verifier = Ed25519Signer().apply {
                init(false, Ed25519PublicKeyParameters(key, 0))
                // The signature covers the canonical bytes rather than the received text, so key
                // order or whitespace in the envelope does not affect the result.
                val msg = CanonicalJson.encode(payloadJson).toByteArray(Charsets.UTF_8)
                update(msg, 0, msg.size)
            }
            if (!verifier.verifySignature(signature)) {
                return Verification.Rejected("bad signature")
            }

            // 2. Parse the (authenticated) payload.
            val payload = SignedPayload(
                tenantId = payloadJson.getValue("tenantId").jsonPrimitive.content,
                deviceId = payloadJson.getValue("deviceId").jsonPrimitive.content,
                version = payloadJson.getValue("version").jsonPrimitive.long,
                issuedAt = payloadJson.getValue("issuedAt").jsonPrimitive.long,
                expiresAt = payloadJson.getValue("expiresAt").jsonPrimitive.long,
                configHash = payloadJson.getValue("configHash").jsonPrimitive.content,
                media = parseMedia(payloadJson),
                note = ((payloadJson["note"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "").take(200),
            )

            // 3. Binding + rollback + hash. Rollback is unconditional (a replayed
            // older-but-unexpired envelope is rejected regardless of checkExpiry).
            if (expect.tenantId != null && payload.tenantId != expect.tenantId) {
                return Verification.Rejected("wrong tenant")
            }
            // Unlike the tenant, the device ID is always compared; a null expected tenant skips
            // only the tenant check.
            if (payload.deviceId != expect.deviceId) {
                return Verification.Rejected("wrong device")
            }
            // Expiry is exclusive: with expiresAt 1000 and nowMs 1000, the envelope is already
            // rejected as expired.
            if (expect.checkExpiry && payload.expiresAt <= expect.nowMs) {
                return Verification.Rejected("expired")
            }
            // Equal versions pass, so the current version can be re-applied; only versions below
            // minVersion count as rollback.
            if (payload.version < expect.minVersion) {
                return Verification.Rejected("rollback")
            }
            // The hash is the lowercase hex SHA-256 of the canonical config text, so a configHash
            // written in uppercase hex never matches.
            if (sha256Hex(CanonicalJson.encode(config)) != payload.configHash) {
                return Verification.Rejected("hash mismatch")
            }

            // 4. Every file the config references must be in the signed manifest.
            val listed = payload.media.map { it.name }.toSet()
            // A name referenced in the config but absent from the manifest rejects the envelope;
            // listed but unreferenced files are allowed.
            if (!listed.containsAll(MediaRefs.collect(config))) {
                return Verification.Rejected("unlisted media")
            }
            Verification.Ok(payload, config.toString())
        } catch (e: Exception) {
            Verification.Rejected("malformed")
        }
    }

    private fun parseMedia(payload: JsonObject): List<MediaRef> {
        // A missing media key yields an empty manifest, which passes only if the config references
        // no media.
        val media = payload["media"] ?: return emptyList()
        val refs = media.jsonArray.map {
            val item = it.jsonObject
            MediaRef(
                name = item.getValue("name").jsonPrimitive.content,
                sha256 = item.getValue("sha256").jsonPrimitive.content,
                size = item.getValue("size").jsonPrimitive.long,
            ).also {
                // Fail closed: anything unsafe rejects the whole envelope.
                require(MediaRef.NAME.matches(it.name) && MediaRef.SHA256.matches(it.sha256))
                // Zero-byte files and sizes above MediaLimits.MAX_FILE_BYTES throw, and verify
                // turns that into malformed.
                require(it.size in 1..MediaLimits.MAX_FILE_BYTES)
            }
        }
        // Duplicate names in the manifest also throw.
        require(refs.map { it.name }.toSet().size == refs.size)
        return refs
    }

    /**
     * Each byte is formatted as two lowercase hex digits, giving 64 characters.
     */
    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
