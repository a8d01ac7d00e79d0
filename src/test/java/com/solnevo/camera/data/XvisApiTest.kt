/*
 * Exercises XvisApi and the storage and signing it relies on, against the reset XvisStubServer and
 * the in-memory Keystore that Host.boot installs. The token test counts server mints around
 * renameCamera calls. The session test forces a 409 through the server's proxyAnswers. The signing
 * test checks KeystoreSigner's compact JWS output against the registered public key. The
 * credential test reads DeviceStore's raw shared preference and then deletes its wrapping key.
 */
package com.solnevo.camera.data

import com.solnevo.camera.app
import com.solnevo.camera.enroll
import com.solnevo.camera.stubs.Host
import com.solnevo.camera.stubs.XvisStubServer
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XvisApiTest {

    private lateinit var server: XvisStubServer

    @Before
    fun boot() {
        server = Host.boot()
    }

    @Test
    fun tokenIsReusedUntilAMinuteBeforeItExpiresAndReMintedWhenInvalidated() {
        enroll()
        val api = XvisApi(app)
        val mints = server.tokenMints.get()
        api.renameCamera("Porch")
        api.renameCamera("Garage")
        // Two calls, one mint: the second call reuses the cached token.
        assertEquals(mints + 1, server.tokenMints.get())
        api.invalidateToken()
        api.renameCamera("Porch")
        assertEquals(mints + 2, server.tokenMints.get())

        // A token that lives only 60 s is never reused.
        server.tokenLifetimeSeconds = 60
        api.invalidateToken()
        api.renameCamera("Garage")
        api.renameCamera("Porch")
        // With a 60 s lifetime the token is already inside the one-minute margin when it is
        // minted, so each of the two calls mints again.
        assertEquals(mints + 4, server.tokenMints.get())
    }

    @Test
    fun sessionConflictReusesTheOpenSessionAndAConflictWithoutJsonStaysAnApiException() {
        enroll()
        val api = XvisApi(app)
        val session = api.sessionStart(null)
        // The second start meets the session that is already open and returns the same id instead
        // of throwing.
        assertEquals(session, api.sessionStart("Porch"))
        server.proxyAnswers["/api/devices/session/start"] = 409 to ""
        assertEquals(409, assertThrows(XvisApi.ApiException::class.java) { api.sessionStart(null) }.code)
    }

    @Test
    fun assertionsCarryJoseSignaturesThatTheRegisteredKeyVerifies() {
        KeystoreSigner.ensureKey(app)
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(KeystoreSigner.publicKeyBase64())))
        val decoder = Base64.getUrlDecoder()
        // Enough signatures that some r or s values are shorter than 32 bytes or carry a sign byte.
        repeat(200) {
            val (header, payload, signature) = KeystoreSigner.signAssertion("post", "https://x.example/api").split(".")
            val raw = decoder.decode(signature)
            // A JOSE ES256 signature is r and s, each left-padded to 32 bytes and concatenated;
            // the P1363 format verifies exactly that layout.
            assertEquals(64, raw.size)
            val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
                initVerify(key)
                update("$header.$payload".toByteArray())
            }
            assertTrue(verifier.verify(raw))
        }
        val payload = JSONObject(decoder.decode(KeystoreSigner.signAssertion("post", "u").split(".")[1]).decodeToString())
        // The htm claim carries the HTTP method in upper case, even though it was passed in lower
        // case.
        assertEquals("POST", payload.getString("htm"))
    }

    @Test
    fun credentialIsStoredEncryptedAndUnreadableOnceItsKeyIsGone() {
        val store = DeviceStore(app)
        store.deviceId = "device-1"
        store.credential = "secret-credential"
        val stored = app.getSharedPreferences("solnevo_account", 0).getString("credential", null)!!
        assertFalse("secret" in stored)
        assertEquals("secret-credential", store.credential)
        assertTrue(store.isEnrolled)

        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("solnevo_camera_credential_wrap")
        // Without the AES key the stored ciphertext cannot be decrypted, and credential reads as
        // null rather than throwing.
        assertNull(store.credential)
        assertFalse(store.isEnrolled)
    }
}
