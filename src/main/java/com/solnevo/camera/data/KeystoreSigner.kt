package com.solnevo.camera.data

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.json.JSONObject

/**
 * The device identity signer: an ECDSA P-256 keypair held in the Android
 * Keystore — StrongBox where available, otherwise a regular Keystore key.
 * It signs per-request assertions, and its public half is the device
 * identity whose possession those signatures prove.
 *
 * Assertions are compact JWS (ES256): header {alg, typ}, payload
 * {htm, htu, iat, jti}, and the raw r||s signature (Keystore emits DER;
 * we convert to the JOSE form).
 */
object KeystoreSigner {

    private const val KEY_ALIAS = "solnevo_camera_identity"
    private const val PROVIDER = "AndroidKeyStore"

    /**
     * AndroidKeyStore must be loaded before any lookup.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(PROVIDER).apply { load(null) }

    /**
     * Any Keystore failure counts as "no key", so ensureKey will try to generate one.
     */
    fun hasKey(): Boolean = runCatching { keyStore().containsAlias(KEY_ALIAS) }
        .getOrDefault(false)

    /**
     * Generate the device keypair if absent, preferring StrongBox-backed
     * keys. If StrongBox is unavailable or its generation fails, a
     * non-StrongBox key is generated instead.
     */
    fun ensureKey(context: Context) {
        // An existing key is never replaced, so the registered identity stays stable across calls.
        if (hasKey()) return
        val strongBox = context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        // A StrongBox generation that throws falls through to a regular Keystore key.
        if (strongBox && runCatching { generate(strongBoxBacked = true) }.isSuccess) return
        generate(strongBoxBacked = false)
    }

    /** Delete the device keypair, ignoring any failure. */
    fun deleteKey() {
        runCatching { keyStore().deleteEntry(KEY_ALIAS) }
    }

    private fun generate(strongBoxBacked: Boolean) {
        val specBuilder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
        if (strongBoxBacked) specBuilder.setIsStrongBoxBacked(true)
        val spec = specBuilder.build()
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
            .run {
                initialize(spec)
                generateKeyPair()
            }
    }

    /**
     * The registration value: standard-base64 DER SubjectPublicKeyInfo.
     */
    fun publicKeyBase64(): String {
        val certificate = keyStore().getCertificate(KEY_ALIAS)
            ?: error("device identity key missing")
        return Base64.encodeToString(certificate.publicKey.encoded, Base64.NO_WRAP)
    }

    /** Sign a compact JWS assertion for one request. */
    fun signAssertion(method: String, url: String): String {
        val header = JSONObject().put("alg", "ES256").put("typ", "JWT").toString()
        // JWT times are in seconds.
        val iat = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("htm", method.uppercase())
            .put("htu", url)
            .put("iat", iat)
            .put("jti", UUID.randomUUID().toString())
            .toString()
        val signingInput = b64url(header.toByteArray()) + "." +
            b64url(payload.toByteArray())
        // Throws if the key has not been generated.
        val entry = keyStore().getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(entry.privateKey)
            update(signingInput.toByteArray())
            sign()
        }
        return signingInput + "." + b64url(derToJose(signature))
    }

    private fun b64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * DER ECDSA signature -> fixed-width r||s (JOSE form). DER integers
     * are minimal big-endian and may carry a leading 0x00 sign byte,
     * which must be stripped before copying to the 32-byte field.
     */
    private fun derToJose(der: ByteArray): ByteArray {
        var offset = 0
        require(der[offset++] == 0x30.toByte()) { "not a DER sequence" }
        // 0x81 means one more length byte follows. The length value itself is not needed, because
        // r and s carry their own lengths.
        if (der[offset] == 0x81.toByte()) offset++ // long-form length
        offset++ // skip total length
        require(der[offset++] == 0x02.toByte()) { "expected INTEGER for r" }
        // Read as a signed byte. This is enough for P-256, where each integer is at most 33 bytes.
        val rLength = der[offset++].toInt()
        val r = der.copyOfRange(offset, offset + rLength); offset += rLength
        require(der[offset++] == 0x02.toByte()) { "expected INTEGER for s" }
        val sLength = der[offset++].toInt()
        val s = der.copyOfRange(offset, offset + sLength)

        val out = ByteArray(64)
        copyRightAligned(r, out, 0)
        copyRightAligned(s, out, 32)
        return out
    }

    private fun copyRightAligned(src: ByteArray, dest: ByteArray, destOffset: Int) {
        // Drops the 0x00 sign byte, so a 33-byte DER integer fits the 32-byte field.
        val trimmed = src.dropWhile { it == 0.toByte() }.toByteArray()
        // Right-aligns into the 32-byte field, so a value shorter than 32 bytes keeps the zero
        // padding from the fresh output array. For example, a 31-byte r lands at offset 1 and a
        // 32-byte s at offset 32.
        trimmed.copyInto(dest, destOffset + 32 - trimmed.size)
    }
}
