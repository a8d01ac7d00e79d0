/*
 * Drives MainActivity's sign-in screen under Robolectric against the XvisStubServer that Host.boot
 * resets before each test. Each test launches the activity and taps Sign in. The signIn helper
 * waits for the browser VIEW intent, browse replays the user's decision on the server's authorize
 * page, and deliverRedirect passes the resulting redirect through the manifest's receiving
 * activity into MainActivity as a new intent. Assertions then read the panels, the message text
 * and a fresh DeviceStore, which reads the same app storage.
 */
package com.solnevo.camera

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.solnevo.camera.data.DeviceStore
import com.solnevo.camera.stubs.Host
import com.solnevo.camera.stubs.StubKeyStoreProvider
import com.solnevo.camera.stubs.XvisStubServer
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var server: XvisStubServer

    @Before
    fun boot() {
        server = Host.boot()
    }

    private fun MainActivity.message() = view<TextView>(R.id.signInMessage).text.toString()

    /** Taps Sign in and returns the page the browser was sent to. */
    private fun MainActivity.signIn(): String {
        view<View>(R.id.signInButton).performClick()
        var browser: Intent? = null
        // The click's work finishes off the main thread, so the browser intent appears only after
        // some looper turns; the loop captures it as soon as it is started.
        idleUntil { shadowOf(this).nextStartedActivity?.also { browser = it } != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        return browser!!.dataString!!
    }

    @Test
    fun launchShowsTheSignInPanel() {
        val activity = launch().get()
        assertTrue(activity.view<View>(R.id.signInPanel).isVisible)
        assertFalse(activity.view<View>(R.id.cameraPanel).isVisible)
        assertFalse(activity.view<View>(R.id.accountChip).isVisible)
    }

    @Test
    fun signInPairsThroughTheBrowserRedirect() {
        val main = launch()
        val activity = main.get()
        val page = activity.signIn()
        // single() also checks that the tap started exactly one enrollment.
        val enrollment = server.enrollments.single()
        assertEquals(enrollment.id, DeviceStore(app).pendingEnrollmentId)
        assertNull(enrollment.prompt)

        deliverRedirect(main, browse(page, "approve"))
        // The redirect is handled asynchronously; the camera panel becoming visible marks that
        // pairing finished.
        idleUntil { activity.view<View>(R.id.cameraPanel).isVisible }
        val store = DeviceStore(app)
        assertFalse(activity.view<View>(R.id.signInPanel).isVisible)
        assertEquals(server.devices.values.single().credential, store.credential)
        assertNull(store.pendingEnrollmentId)
        assertEquals(XvisStubServer.ORGANIZER_NAME, activity.view<TextView>(R.id.accountChip).text.toString())
        assertEquals("", activity.message())
    }

    @Test
    fun refusedOrRejectedSignInIsCancelled() {
        val main = launch()
        val activity = main.get()
        val cancelled = activity.getString(R.string.sign_in_cancelled)
        deliverRedirect(main, browse(activity.signIn(), "deny"))
        assertEquals(cancelled, activity.message())

        // Cleared so that the wait below cannot pass on the first attempt's leftover text.
        activity.view<TextView>(R.id.signInMessage).text = ""
        val approved = browse(activity.signIn(), "approve")
        // Keeps the real enrollment_id but replaces the server-issued code with one the server
        // never issued, so completion must be rejected.
        val forged = approved.buildUpon().clearQuery()
            .appendQueryParameter("code", "forged")
            .appendQueryParameter("enrollment_id", approved.getQueryParameter("enrollment_id")).build()
        deliverRedirect(main, forged)
        idleUntil { activity.message() == cancelled }
        assertFalse(DeviceStore(app).isEnrolled)
        assertTrue(activity.view<View>(R.id.signInButton).isEnabled)
    }

    @Test
    fun failureToStartShowsTheOfflineMessage() {
        // No identity key can be made: enrollment cannot start.
        Security.removeProvider(StubKeyStoreProvider.NAME)
        val activity = launch().get()
        activity.view<View>(R.id.signInButton).performClick()
        idleUntil { activity.message() == activity.getString(R.string.sign_in_offline) }
        assertTrue(activity.view<View>(R.id.signInButton).isEnabled)
        assertTrue(server.enrollments.isEmpty())
    }
}
