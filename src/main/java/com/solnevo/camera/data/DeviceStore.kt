package com.solnevo.camera.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Persists what a camera needs between launches: its server-assigned identity, its credential
 * and its capture settings. Plain SharedPreferences for everything, except the credential which
 * is encrypted with an AES-GCM key held in the Android Keystore.
 */
class DeviceStore(context: Context) {

    /**
     * The application context keeps a long-lived store from holding an Activity. apply() writes to
     * disk later, but reads in this process see the new value at once.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Set once enrolled; nullable because a fresh install has no identity yet. */
    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(v) = prefs.edit().putString(KEY_DEVICE_ID, v).apply()

    var cameraId: String?
        get() = prefs.getString(KEY_CAMERA_ID, null)
        set(v) = prefs.edit().putString(KEY_CAMERA_ID, v).apply()

    var cameraName: String?
        get() = prefs.getString(KEY_CAMERA_NAME, null)
        set(v) = prefs.edit().putString(KEY_CAMERA_NAME, v).apply()

    var organizerId: String?
        get() = prefs.getString(KEY_ORG_ID, null)
        set(v) = prefs.edit().putString(KEY_ORG_ID, v).apply()

    /** The account the camera was paired under. */
    var accountEmail: String?
        get() = prefs.getString(KEY_ACCOUNT_EMAIL, null)
        set(v) = prefs.edit().putString(KEY_ACCOUNT_EMAIL, v).apply()

    var organizerName: String?
        get() = prefs.getString(KEY_ORG_NAME, null)
        set(v) = prefs.edit().putString(KEY_ORG_NAME, v).apply()

    /** The organiser to show on screen: its name when known, otherwise its id. */
    val organizerLabel: String?
        get() = organizerName ?: organizerId

    /** An enrollment that has been started but not yet completed. */
    var pendingEnrollmentId: String?
        get() = prefs.getString(KEY_PENDING_ENROLLMENT, null)
        set(v) = prefs.edit().putString(KEY_PENDING_ENROLLMENT, v).apply()

    /**
     * This decrypts the credential. One that can no longer be decrypted makes the device read as
     * not enrolled.
     */
    val isEnrolled: Boolean get() = deviceId != null && credential != null

    /** Stored encrypted; reads as null when missing or when it can no longer be decrypted. */
    var credential: String?
        get() = prefs.getString(KEY_CREDENTIAL, null)?.let(::decrypt)
        set(v) {
            prefs.edit().apply {
                // Null removes the entry instead of storing null. If encrypt throws, the editor is
                // never applied and the old value stays.
                if (v == null) remove(KEY_CREDENTIAL) else putString(KEY_CREDENTIAL, encrypt(v))
            }.apply()
        }

    var forceReauth: Boolean
        get() = prefs.getBoolean(KEY_FORCE_REAUTH, false)
        set(v) = prefs.edit().putBoolean(KEY_FORCE_REAUTH, v).apply()

    /** Drop identity, credential, session and upload counters, keeping the capture settings. */
    fun clearEnrollment() {
        // One editor, so every key is removed in a single apply. Capture settings and forceReauth
        // are not in this list and survive.
        prefs.edit()
            .remove(KEY_DEVICE_ID).remove(KEY_CAMERA_ID).remove(KEY_CAMERA_NAME)
            .remove(KEY_ORG_ID).remove(KEY_ACCOUNT_EMAIL).remove(KEY_ORG_NAME).remove(KEY_CREDENTIAL)
            .remove(KEY_PENDING_ENROLLMENT)
            .remove(KEY_SESSION_ID).remove(KEY_MONITORING)
            .remove(KEY_UPLOADED).remove(KEY_DROPPED).remove(KEY_LAST_UPLOAD)
            .apply()
    }

    /**
     * Cleared by clearEnrollment, so a re-enrolled device starts with monitoring off.
     */
    var monitoringEnabled: Boolean get() = prefs.getBoolean(KEY_MONITORING, false)
        set(v) = prefs.edit().putBoolean(KEY_MONITORING, v).apply()

    /** The session this device currently holds. */
    var sessionId: String?
        get() = prefs.getString(KEY_SESSION_ID, null)
        set(v) = prefs.edit().putString(KEY_SESSION_ID, v).apply()

    var useFrontCamera: Boolean get() = prefs.getBoolean(KEY_FRONT_CAMERA, false)
        set(v) = prefs.edit().putBoolean(KEY_FRONT_CAMERA, v).apply()

    /** Output height in pixels (720 / 1080). */
    var resolutionHeight: Int
        get() = prefs.getInt(KEY_RESOLUTION, 720)
        set(v) = prefs.edit().putInt(KEY_RESOLUTION, v).apply()

    /** Video bitrate, bits/sec; defaults to 4.5 Mbps at 1080p and above, 2.5 Mbps below. */
    var videoBitrate: Int
        get() = prefs.getInt(
            KEY_BITRATE,
            if (resolutionHeight >= 1080) 4_500_000 else 2_500_000,
        )
        set(v) = prefs.edit().putInt(KEY_BITRATE, v).apply()

    // ── Motion gating ──

    /** Upload a segment only if something moved during it. On by default. */
    var motionGateEnabled: Boolean
        get() = prefs.getBoolean(KEY_MOTION_GATE, true)
        set(v) = prefs.edit().putBoolean(KEY_MOTION_GATE, v).apply()

    /**
     * Sensitivity floor, as a mean luma difference per grid cell on a 0–255 scale. The lower
     * this is, the more readily the gate opens. The adaptive baseline can raise the effective
     * threshold above it, so this is the *minimum* threshold, not a fixed cut-off.
     */
    var motionFloor: Float
        get() = prefs.getFloat(KEY_MOTION_FLOOR, 1.0f)
        set(v) = prefs.edit().putFloat(KEY_MOTION_FLOOR, v).apply()

    /** Object-presence gating. Off by default. */
    var objectGateEnabled: Boolean
        get() = prefs.getBoolean(KEY_OBJECT_GATE, false)
        set(v) = prefs.edit().putBoolean(KEY_OBJECT_GATE, v).apply()

    // Running upload counters. Cleared by clearEnrollment().
    var uploadedChunks: Int
        get() = prefs.getInt(KEY_UPLOADED, 0)
        set(v) = prefs.edit().putInt(KEY_UPLOADED, v).apply()

    var droppedChunks: Int
        get() = prefs.getInt(KEY_DROPPED, 0)
        set(v) = prefs.edit().putInt(KEY_DROPPED, v).apply()

    var lastUploadAt: Long
        get() = prefs.getLong(KEY_LAST_UPLOAD, 0L)
        set(v) = prefs.edit().putLong(KEY_LAST_UPLOAD, v).apply()

    // ── At-rest encryption (credential only) ──

    private fun secretKey(): SecretKey {
        // load(null) is required before the Android Keystore can be queried.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(WRAP_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key is created only when the alias has no entry, and it stays inside the Keystore.
        // No user authentication is required, so the credential can be read without the user
        // unlocking.
        gen.init(
            KeyGenParameterSpec.Builder(
                WRAP_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return gen.generateKey()
    }

    // Stored form: Base64(iv || ciphertext+tag).
    private fun encrypt(plain: String): String {
        // No IV is passed, so the cipher generates a fresh one on every call. Storing it next to
        // the ciphertext is what lets decrypt rebuild the parameters.
        val cipher = Cipher.getInstance(AES_GCM).apply { init(Cipher.ENCRYPT_MODE, secretKey()) }
        // 12-byte IV plus ciphertext plus 16-byte tag. A 40-byte credential becomes 68 bytes, or
        // 92 Base64 characters.
        val combined = cipher.iv + cipher.doFinal(plain.toByteArray())
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    /**
     * Bad Base64, input shorter than the IV, a tag mismatch or a missing key all yield null
     * instead of throwing.
     */
    private fun decrypt(stored: String): String? = runCatching {
        val combined = Base64.decode(stored, Base64.NO_WRAP)
        // This must match the IV length the encrypting cipher produced, which is 12 bytes for GCM
        // here.
        val iv = combined.copyOfRange(0, GCM_IV_BYTES)
        val body = combined.copyOfRange(GCM_IV_BYTES, combined.size)
        Cipher.getInstance(AES_GCM)
            .apply { init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv)) }
            .doFinal(body)
            .decodeToString()
    }.getOrNull()

    private companion object {
        // Renaming this or the alias below orphans stored data. A new alias leaves the stored
        // credential undecryptable, so it reads as null.
        const val PREFS_NAME = "solnevo_account"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val WRAP_KEY_ALIAS = "solnevo_camera_credential_wrap"
        const val AES_GCM = "AES/GCM/NoPadding"
        const val GCM_IV_BYTES = 12
        const val GCM_TAG_BITS = 128

        // These strings are the stored key names. Changing one silently resets that value to its
        // default.
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_CAMERA_ID = "camera_id"
        const val KEY_CAMERA_NAME = "camera_name"
        const val KEY_ORG_ID = "org_id"
        const val KEY_ACCOUNT_EMAIL = "account_email"
        const val KEY_ORG_NAME = "org_name"
        const val KEY_CREDENTIAL = "credential"
        const val KEY_PENDING_ENROLLMENT = "pending_enrollment"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_MONITORING = "monitoring_enabled"
        const val KEY_FRONT_CAMERA = "front_camera"
        const val KEY_FORCE_REAUTH = "force_reauth"
        const val KEY_RESOLUTION = "resolution_height"
        const val KEY_BITRATE = "video_bitrate"
        const val KEY_MOTION_GATE = "motion_gate"
        const val KEY_MOTION_FLOOR = "motion_floor"
        const val KEY_OBJECT_GATE = "object_gate"
        const val KEY_UPLOADED = "uploaded_chunks"
        const val KEY_DROPPED = "dropped_chunks"
        const val KEY_LAST_UPLOAD = "last_upload_at"
    }
}
