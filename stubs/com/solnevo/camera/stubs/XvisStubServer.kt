/*
 * Stand-in for the XVis device service and its upload storage: a small HTTP server on loopback
 * with real state in memory. It registers device keys (enroll/start), plays the account's sign-in
 * page (/authorize, whose approval redirects to the app's solnevo-camera://paired), checks ES256
 * assertions against the registered keys, mints bearer tokens and checks them on every
 * authenticated call, keeps sessions (409 while one is open), hands out upload URLs back on
 * itself and keeps the bytes PUT there, and records dropped chunks and heartbeats. The account
 * and organiser it pairs with are fixed ones; there is no real sign-in.
 */
package com.solnevo.camera.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

class XvisStubServer private constructor(private val http: HttpServer) {

    class Enrollment(val id: String, val publicKey: PublicKey, val deviceName: String,
                     val redirectUri: String, val prompt: String?) {
        @Volatile var code: String? = null
    }

    class Device(val id: String, val publicKey: PublicKey, val credential: String, var cameraName: String)

    class Session(val id: String, val deviceId: String) {
        @Volatile var status = "active"
        @Volatile var errorMessage: String? = null
    }

    private class Token(val deviceId: String, val expiresAt: Long)

    private class HttpError(val status: Int, message: String) : Exception(message)

    val baseUrl = "http://127.0.0.1:${http.address.port}"
    val enrollments = CopyOnWriteArrayList<Enrollment>()
    val devices = ConcurrentHashMap<String, Device>()
    val sessions = ConcurrentHashMap<String, Session>()
    /** The paths called, in order. */
    val calls = CopyOnWriteArrayList<String>()
    /** Chunk bytes by storage key, in the order they were PUT to the upload URLs. */
    val uploads: MutableMap<String, ByteArray> = Collections.synchronizedMap(LinkedHashMap())
    val droppedReports = CopyOnWriteArrayList<JSONObject>()
    val heartbeats = CopyOnWriteArrayList<JSONObject>()
    val tokenMints = AtomicInteger()
    /** Lifetime of the tokens minted from now on. */
    @Volatile var tokenLifetimeSeconds = 900
    /** The next call to a path gets this status and plain-text body, as a proxy in front of the service may answer. */
    val proxyAnswers = ConcurrentHashMap<String, Pair<Int, String>>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val uploadSlots = ConcurrentHashMap.newKeySet<String>()
    private val seenAssertions = ConcurrentHashMap.newKeySet<String>()

    init {
        http.createContext("/") { exchange ->
            val (status, body) = try {
                200 to route(exchange)
            } catch (e: HttpError) {
                e.status to (e.message ?: "")
            } catch (e: JSONException) {
                400 to (e.message ?: "bad request")
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    /** Forgets every enrollment, device, session, token and upload. */
    fun reset() {
        listOf(calls, enrollments, droppedReports, heartbeats).forEach { it.clear() }
        listOf(devices, sessions, uploads, tokens, proxyAnswers).forEach { it.clear() }
        listOf(uploadSlots, seenAssertions).forEach { it.clear() }
        tokenMints.set(0)
        tokenLifetimeSeconds = 900
    }

    /** Every token minted so far stops working, as when the service rotates its signing keys. */
    fun revokeTokens() = tokens.clear()

    /** The server ends a session, as an operator or the organiser would; the next heartbeat says so. */
    fun endSession(id: String, message: String) {
        sessions.getValue(id).apply { status = "ended"; errorMessage = message }
    }

    private fun route(exchange: HttpExchange): String {
        val path = exchange.requestURI.path
        calls += path
        proxyAnswers.remove(path)?.let { (status, text) -> throw HttpError(status, text) }
        if (exchange.requestMethod == "GET" && path == "/authorize") return authorize(exchange)
        if (exchange.requestMethod == "PUT" && path.startsWith("/storage/")) {
            val key = URLDecoder.decode(path.removePrefix("/storage/"), "UTF-8")
            if (key !in uploadSlots) throw HttpError(403, "no upload URL for $key")
            uploads[key] = exchange.requestBody.readBytes()
            return ""
        }
        if (exchange.requestMethod != "POST") throw HttpError(405, "method not allowed")
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" })
        val url = baseUrl + path
        return when (path) {
            "/api/devices/enroll/start" -> enrollStart(body)
            "/api/devices/enroll/complete" -> enrollComplete(body, url)
            "/api/devices/token" -> {
                val device = devices[body.getString("device_id")]
                if (device == null || device.credential != body.getString("device_credential")) {
                    throw HttpError(401, "unknown device or credential")
                }
                checkAssertion(body.getString("assertion"), device.publicKey, url)
                mint(device.id).toString()
            }
            else -> authenticated(path, body, device(exchange)).toString()
        }
    }

    private fun enrollStart(body: JSONObject): String {
        val key = runCatching {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("public_key"))))
        }.getOrElse { throw HttpError(400, "public_key is not an EC key") }
        val enrollment = Enrollment(UUID.randomUUID().toString(), key, body.getString("device_name"),
            body.getString("redirect_uri"), body.optString("prompt").ifEmpty { null })
        enrollments += enrollment
        return JSONObject()
            .put("enrollment_id", enrollment.id)
            .put("authorize_url", "$baseUrl/authorize?enrollment_id=${enrollment.id}")
            .toString()
    }

    /** The account's sign-in page: a plain page, and its Approve or Deny redirect to the app. */
    private fun authorize(exchange: HttpExchange): String {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val enrollment = enrollments.firstOrNull { it.id == query["enrollment_id"] }
            ?: throw HttpError(404, "unknown enrollment")
        val target = when (query["decision"]) {
            "approve" -> {
                val code = UUID.randomUUID().toString()
                enrollment.code = code
                "${enrollment.redirectUri}?code=$code&enrollment_id=${enrollment.id}"
            }
            "deny" -> "${enrollment.redirectUri}?error=access_denied"
            else -> {
                exchange.responseHeaders["Content-Type"] = listOf("text/html; charset=utf-8")
                val base = "/authorize?enrollment_id=${URLEncoder.encode(enrollment.id, "UTF-8")}"
                return "<html><body><h1>Pair ${enrollment.deviceName}</h1>" +
                    "<a href=\"$base&decision=approve\">Approve</a> <a href=\"$base&decision=deny\">Deny</a></body></html>"
            }
        }
        exchange.responseHeaders["Location"] = listOf(target)
        throw HttpError(302, "")
    }

    private fun enrollComplete(body: JSONObject, url: String): String {
        val enrollment = enrollments.firstOrNull { it.id == body.getString("enrollment_id") }
            ?: throw HttpError(404, "unknown enrollment")
        if (enrollment.code == null || enrollment.code != body.getString("code")) throw HttpError(400, "invalid code")
        checkAssertion(body.getString("assertion"), enrollment.publicKey, url)
        enrollment.code = null
        val device = Device(UUID.randomUUID().toString(), enrollment.publicKey, UUID.randomUUID().toString(), enrollment.deviceName)
        devices[device.id] = device
        return mint(device.id)
            .put("device_id", device.id)
            .put("camera_id", "camera-" + device.id)
            .put("camera_name", device.cameraName)
            .put("organizer_id", ORGANIZER_ID)
            .put("account_email", ACCOUNT_EMAIL)
            .put("organizer_name", ORGANIZER_NAME)
            .put("device_credential", device.credential)
            .toString()
    }

    private fun device(exchange: HttpExchange): Device {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val token = bearer?.let(tokens::get)
        if (token == null || token.expiresAt < System.currentTimeMillis()) throw HttpError(401, "invalid token")
        return devices[token.deviceId] ?: throw HttpError(401, "device signed out")
    }

    private fun authenticated(path: String, body: JSONObject, device: Device): JSONObject = when (path) {
        "/api/devices/sign-out" -> {
            devices.remove(device.id)
            tokens.values.removeIf { it.deviceId == device.id }
            sessions.values.filter { it.deviceId == device.id }.forEach { it.status = "ended" }
            JSONObject()
        }
        "/api/devices/camera-name" -> {
            // Applied as the organiser sees it: trimmed and with its spaces collapsed.
            device.cameraName = body.getString("name").trim().replace(Regex("\\s+"), " ").take(64)
            JSONObject().put("camera_name", device.cameraName)
        }
        "/api/devices/session/start" -> {
            val open = sessions.values.firstOrNull { it.deviceId == device.id && it.status == "active" }
            if (open != null) throw HttpError(409, JSONObject().put("session_id", open.id).put("error", "session already active").toString())
            val session = Session(UUID.randomUUID().toString(), device.id)
            sessions[session.id] = session
            JSONObject().put("session_id", session.id)
        }
        "/api/devices/session/stop" -> {
            session(body, device).apply {
                status = "stopped"
                errorMessage = body.optString("error_message").ifEmpty { null }
            }
            JSONObject()
        }
        "/api/devices/upload-url" -> {
            val session = session(body, device)
            if (session.status != "active") throw HttpError(409, "session not active")
            val key = "${session.id}/${body.getString("recorded_at")}.mp4"
            uploadSlots += key
            JSONObject().put("upload_url", "$baseUrl/storage/" + URLEncoder.encode(key, "UTF-8")).put("key", key)
        }
        "/api/devices/chunk-dropped" -> {
            session(body, device)
            droppedReports += body
            JSONObject()
        }
        "/api/devices/heartbeat" -> {
            val session = session(body, device)
            heartbeats += body
            JSONObject()
                .put("session_status", session.status)
                .put("error_message", session.errorMessage ?: JSONObject.NULL)
                .put("camera_name", device.cameraName)
                .put("account_email", ACCOUNT_EMAIL)
                .put("organizer_name", ORGANIZER_NAME)
        }
        else -> throw HttpError(404, "no such endpoint")
    }

    private fun session(body: JSONObject, device: Device): Session =
        sessions[body.getString("session_id")]?.takeIf { it.deviceId == device.id }
            ?: throw HttpError(404, "unknown session")

    private fun mint(deviceId: String): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = Token(deviceId, System.currentTimeMillis() + tokenLifetimeSeconds * 1000L)
        tokenMints.incrementAndGet()
        return JSONObject().put("access_token", token).put("expires_in", tokenLifetimeSeconds)
    }

    /** A compact ES256 JWS for this request, signed by the registered key, used once, and fresh. */
    private fun checkAssertion(assertion: String, key: PublicKey, url: String) {
        val parts = assertion.split(".")
        if (parts.size != 3 || !seenAssertions.add(assertion)) throw HttpError(401, "bad or replayed assertion")
        val decoder = Base64.getUrlDecoder()
        val header = JSONObject(decoder.decode(parts[0]).decodeToString())
        val payload = JSONObject(decoder.decode(parts[1]).decodeToString())
        val verified = header.optString("alg") == "ES256" && Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initVerify(key)
            update("${parts[0]}.${parts[1]}".toByteArray())
            verify(decoder.decode(parts[2]))
        }
        val fresh = Math.abs(System.currentTimeMillis() / 1000 - payload.optLong("iat")) < 300
        if (!verified || !fresh || payload.optString("htm") != "POST" || payload.optString("htu") != url) {
            throw HttpError(401, "assertion rejected")
        }
    }

    companion object {
        const val ACCOUNT_EMAIL = "operator@example.com"
        const val ORGANIZER_ID = "org-1"
        const val ORGANIZER_NAME = "Example Organiser"

        /** Listens on a free loopback port. */
        fun start(): XvisStubServer = XvisStubServer(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
    }
}
