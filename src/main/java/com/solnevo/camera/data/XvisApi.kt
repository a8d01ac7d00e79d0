package com.solnevo.camera.data

import android.content.Context
import android.os.Build
import com.solnevo.camera.BuildConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * XVis device endpoints under `/api/devices/...`.
 *
 * Authenticated calls use a short-lived token minted from the device
 * credential + a hardware-backed assertion signature.
 */
class XvisApi(context: Context) {
    private val appContext = context.applicationContext
    private val store = DeviceStore(appContext)
    private val client =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    /**
     * Trimmed so the "/api/..." paths appended below never produce a double slash.
     */
    val baseUrl: String = BuildConfig.XVIS_BASE_URL.trimEnd('/')

    // --- enrollment ---

    /**
     * Start enrollment: makes sure the hardware key exists, registers its public
     * key and returns the URL where the user approves the device in a browser.
     */
    fun enrollStart(
        deviceName: String,
        forceLogin: Boolean = false,
    ): EnrollStart {
        // The key must exist before its public half is read below.
        KeystoreSigner.ensureKey(appContext)
        val body =
            JSONObject()
                .put("public_key", KeystoreSigner.publicKeyBase64())
                .put("device_name", deviceName)
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("os_version", Build.VERSION.RELEASE)
                .put("platform", "android")
                .put("redirect_uri", PAIRING_REDIRECT_URI)
        if (forceLogin) body.put("prompt", "login")
        val url = "$baseUrl/api/devices/enroll/start"
        val json = postJson(url, body, auth = false)
        return EnrollStart(
            enrollmentId = json.getString("enrollment_id"),
            authorizeUrl = json.getString("authorize_url"),
        )
    }

    /** Finish enrollment once the user has approved on their browser. */
    fun enrollComplete(
        enrollmentId: String,
        code: String,
    ) {
        val url = "$baseUrl/api/devices/enroll/complete"
        val body =
            JSONObject()
                .put("enrollment_id", enrollmentId)
                .put("code", code)
                .put("assertion", KeystoreSigner.signAssertion("POST", url))
        val json = postJson(url, body, auth = false)
        store.deviceId = json.getString("device_id")
        store.cameraId = json.getString("camera_id")
        store.cameraName = json.stringOrNull("camera_name")
        store.organizerId = json.getString("organizer_id")
        store.accountEmail = json.stringOrNull("account_email")
        store.organizerName = json.stringOrNull("organizer_name")
        store.credential = json.getString("device_credential")
        // Cleared only after every required field parsed; a getString failure above leaves it set.
        store.pendingEnrollmentId = null
        // The completion response carries a first token, so the next authenticated call needs no
        // mint.
        accessToken = json.getString("access_token")
        // expires_in defaults to 900 s when absent; 900 gives now + 900 000 ms.
        accessTokenExpiry = System.currentTimeMillis() + json.optInt("expires_in", 900) * 1000L
    }

    /** Tell the service this device is signing out (authenticated call, empty body). */
    fun signOut() {
        postJson("$baseUrl/api/devices/sign-out", JSONObject())
    }

    /** Apply a renamed camera and persist the name the server returns. */
    fun renameCamera(name: String): String {
        val body = JSONObject().put("name", name)
        // Stores the name the server applied, which may differ from the one requested.
        val applied = postJson("$baseUrl/api/devices/camera-name", body).getString("camera_name")
        store.cameraName = applied
        return applied
    }

    // --- sessions ---

    /** Start a recording session; returns the session_id. Reuses an existing
     *  active session the service reports on conflict. */
    fun sessionStart(locationLabel: String?): String {
        val body = JSONObject()
        // A null or blank label is omitted from the body.
        if (!locationLabel.isNullOrBlank()) body.put("location_label", locationLabel)
        return try {
            postJson("$baseUrl/api/devices/session/start", body).getString("session_id")
        } catch (e: ApiException) {
            if (e.code == 409) {
                // postJson puts the error response body in the message, so a 409 body is parsed
                // here; a non-empty session_id is reused, otherwise (no JSON body, or none in it)
                // the 409 is rethrown.
                val existing =
                    runCatching { JSONObject(e.message ?: "{}").optString("session_id") }.getOrDefault("")
                if (existing.isNotEmpty()) return existing
            }
            throw e
        }
    }

    fun sessionStop(
        sessionId: String,
        errorMessage: String? = null,
    ) {
        val body = JSONObject().put("session_id", sessionId)
        if (errorMessage != null) body.put("error_message", errorMessage)
        // Best effort: any failure here is swallowed, so stopping never throws.
        runCatching { postJson("$baseUrl/api/devices/session/stop", body) }
    }

    // --- upload ---

    /** Mint a presigned R2 upload target for one chunk. */
    fun uploadUrl(
        sessionId: String,
        recordedAtIso: String,
    ): UploadTarget {
        val body =
            JSONObject()
                .put("session_id", sessionId)
                .put("recorded_at", recordedAtIso)
        val json = postJson("$baseUrl/api/devices/upload-url", body)
        return UploadTarget(json.getString("upload_url"), json.getString("key"))
    }

    /** PUT the chunk bytes straight to R2 (not through XVis). */
    fun putChunk(
        uploadUrl: String,
        file: File,
    ) {
        val req =
            Request.Builder()
                .url(uploadUrl)
                .put(file.asRequestBody(VIDEO_MP4))
                // Must match the presigned URL's signed Content-Type.
                .header("Content-Type", "video/mp4")
                .build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw ApiException(res.code, "R2 PUT failed: ${res.code}")
        }
    }

    /** Report a locally-dropped chunk (motion gate) to the service. */
    fun chunkDropped(
        sessionId: String,
        recordedAtIso: String,
        decision: String,
        motionScore: Float?,
    ) {
        val body =
            JSONObject()
                .put("session_id", sessionId)
                .put("recorded_at", recordedAtIso)
                .put("decision", decision)
        if (motionScore != null) body.put("motion_score", motionScore)
        // Best effort: a failed report is dropped and never interrupts recording.
        runCatching { postJson("$baseUrl/api/devices/chunk-dropped", body) }
    }

    // --- heartbeat ---

    data class HeartbeatResult(
        val sessionStatus: String,
        val errorMessage: String?,
    )

    fun heartbeat(
        sessionId: String,
        health: JSONObject,
    ): HeartbeatResult {
        val body =
            JSONObject()
                .put("session_id", sessionId)
                .put("health", health)
        val json = postJson("$baseUrl/api/devices/heartbeat", body)
        // Keep the cached labels fresh from the heartbeat response.
        json.stringOrNull("camera_name")?.let { store.cameraName = it }
        json.stringOrNull("account_email")?.let { store.accountEmail = it }
        json.stringOrNull("organizer_name")?.let { store.organizerName = it }
        return HeartbeatResult(
            sessionStatus = json.optString("session_status", "active"),
            errorMessage = json.stringOrNull("error_message"),
        )
    }

    // --- internals ---

    private var accessToken: String? = null
    private var accessTokenExpiry: Long = 0L

    /**
     * Synchronized so callers racing on an expired token wait for one mint instead of each posting
     * to the token endpoint.
     */
    @Synchronized
    private fun token(): String {
        val cached = accessToken
        // Reuse the cached token until 60 s before it expires; with expires_in 900, a token minted
        // at T is served until T+840 s.
        if (cached != null && System.currentTimeMillis() < accessTokenExpiry - 60_000) return cached
        // Missing enrollment data surfaces as a 401, like a rejected token.
        val deviceId = store.deviceId ?: throw ApiException(401, "not enrolled")
        val credential = store.credential ?: throw ApiException(401, "not enrolled")
        val url = "$baseUrl/api/devices/token"
        val body =
            JSONObject()
                .put("device_id", deviceId)
                .put("device_credential", credential)
                .put("assertion", KeystoreSigner.signAssertion("POST", url))
        // Minted with auth=false, because an authenticated call would call token() again from
        // inside itself.
        val json = postJson(url, body, auth = false)
        accessToken = json.getString("access_token")
        accessTokenExpiry = System.currentTimeMillis() + json.optInt("expires_in", 900) * 1000L
        return accessToken as String
    }

    private fun postJson(
        url: String,
        body: JSONObject,
        auth: Boolean = true,
    ): JSONObject {
        val builder = Request.Builder().url(url).post(body.toString().toRequestBody(APPLICATION_JSON))
        if (auth) builder.header("Authorization", "Bearer ${token()}")
        client.newCall(builder.build()).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // Any non-2xx status throws, carrying the body text, or "HTTP <code>" when the body is
            // empty.
            if (!res.isSuccessful) throw ApiException(res.code, text.ifEmpty { "HTTP ${res.code}" })
            // A successful empty body becomes an empty object; callers that use getString on it
            // then throw JSONException.
            return if (text.isEmpty()) JSONObject() else JSONObject(text)
        }
    }

    /** Drop a cached token (e.g. after an auth failure) to force a re-mint. */
    fun invalidateToken() {
        accessToken = null
        accessTokenExpiry = 0L
    }

    data class EnrollStart(
        val enrollmentId: String,
        val authorizeUrl: String,
    )

    data class UploadTarget(
        val uploadUrl: String,
        val key: String,
    )

    /**
     * Extends IOException, so callers catching IOException also get HTTP failures, with the status
     * in code.
     */
    class ApiException(
        val code: Int,
        message: String,
    ) : IOException(message)

    companion object {
        /** Redirect URI sent with the enrollment request. */
        const val PAIRING_REDIRECT_URI = "solnevo-camera://paired"

        private val APPLICATION_JSON = "application/json; charset=utf-8".toMediaType()
        private val VIDEO_MP4 = "video/mp4".toMediaType()
    }
}

/**
 * Null for a missing key, a JSON null or an empty string, since optString returns "" for a missing
 * key.
 */
private fun JSONObject.stringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }
