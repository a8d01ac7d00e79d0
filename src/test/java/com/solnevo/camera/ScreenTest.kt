package com.solnevo.camera

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import com.solnevo.camera.data.DeviceStore
import com.solnevo.camera.data.KeystoreSigner
import com.solnevo.camera.stubs.Host
import com.solnevo.camera.stubs.XvisStubServer
import com.solnevo.camera.upload.UploadQueue
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenTest {

    private lateinit var server: XvisStubServer

    @Before
    fun boot() {
        server = Host.boot()
    }

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    private fun grantSetup() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun chooseSetupItem(activity: MainActivity, position: Int) {
        activity.view<View>(R.id.setupCard).performClick()
        latestDialog().listView.let { it.performItemClick(null, position, it.getItemIdAtPosition(position)) }
    }

    @Test
    fun enrolledLaunchShowsTheCameraPanelAndRefreshesItsStats() {
        val store = enroll()
        store.uploadedChunks = 3
        store.droppedChunks = 2
        val main = launch()
        val activity = main.get()
        assertTrue(activity.view<View>(R.id.cameraPanel).isVisible)
        assertFalse(activity.view<View>(R.id.signInPanel).isVisible)
        assertEquals(XvisStubServer.ORGANIZER_NAME, activity.text(R.id.accountChip))
        assertEquals("Test phone", activity.text(R.id.cameraName))
        assertEquals(activity.getString(R.string.status_off), activity.text(R.id.statusText))
        assertEquals(activity.getString(R.string.start_monitoring), activity.text(R.id.toggleButton))
        assertEquals(listOf("3", "2", "—"), listOf(R.id.statUploaded, R.id.statSkipped, R.id.statLast).map { activity.text(it) })

        val last = System.currentTimeMillis()
        store.lastUploadAt = last
        store.uploadedChunks = 4
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("4", activity.text(R.id.statUploaded))
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(last)), activity.text(R.id.statLast))

        store.cameraName = null
        main.pause().resume()
        assertEquals(Build.MODEL, activity.text(R.id.cameraName))
    }

    @Test
    fun signOutFromTheAccountDialogClearsEverything() {
        val store = enroll()
        val spooled = File(UploadQueue.spoolDir(app), "2026-07-09T10-15-42-000Z.mp4").apply { writeText("chunk") }
        val main = launch()
        val activity = main.get()
        activity.view<View>(R.id.accountChip).performClick()
        val account = latestDialog()
        val details = account.findViewById<TextView>(android.R.id.message)!!.text.toString()
        listOf(XvisStubServer.ACCOUNT_EMAIL, XvisStubServer.ORGANIZER_NAME, "Test phone").forEach { assertTrue(details, it in details) }
        account.press(DialogInterface.BUTTON_NEGATIVE)
        val confirm = latestDialog()
        assertTrue(confirm.findViewById<TextView>(android.R.id.message)!!.text.contains("Test phone"))
        confirm.press(DialogInterface.BUTTON_POSITIVE)

        idleUntil { activity.view<View>(R.id.signInPanel).isVisible }
        assertTrue("/api/devices/sign-out" in server.calls)
        assertTrue(server.devices.isEmpty())
        assertFalse(spooled.exists())
        assertFalse(store.isEnrolled)
        assertNull(store.deviceId)
        assertFalse(KeystoreSigner.hasKey())
        assertTrue(store.forceReauth)

        // The next sign-in makes the account log in again, and completing it clears the request.
        activity.view<View>(R.id.signInButton).performClick()
        idleUntil { shadowOf(activity).nextStartedActivity != null }
        val enrollment = server.enrollments.last()
        assertEquals("login", enrollment.prompt)
        deliverRedirect(main, browse("${server.baseUrl}/authorize?enrollment_id=${enrollment.id}", "approve"))
        idleUntil { activity.view<View>(R.id.cameraPanel).isVisible }
        assertTrue(store.isEnrolled)
        assertFalse(store.forceReauth)
    }

    @Test
    fun renameStoresTheAppliedNameSkipsNoChangeAndRestoresOnFailure() {
        val store = enroll()
        val activity = launch().get()
        fun renameTo(name: String) {
            activity.view<View>(R.id.cameraNameRow).performClick()
            val dialog = latestDialog()
            fun find(view: View): EditText? = view as? EditText
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            find(dialog.window!!.decorView)!!.setText(name)
            dialog.press(DialogInterface.BUTTON_POSITIVE)
        }
        fun renameCalls() = server.calls.count { it == "/api/devices/camera-name" }

        renameTo("  Porch   camera ")
        idleUntil { activity.text(R.id.cameraName) == "Porch camera" }
        assertEquals("Porch camera", store.cameraName)
        assertEquals("Porch camera", server.devices.values.single().cameraName)

        renameTo("   ")
        renameTo("Porch camera ")
        assertEquals(1, renameCalls())

        server.devices.clear() // the service no longer knows this camera
        renameTo("Garage")
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.rename_failed) }
        assertEquals("Porch camera", activity.text(R.id.cameraName))
        assertEquals("Porch camera", store.cameraName)
    }

    @Test
    fun setupCardCountsItemsAndOpensTheirSettings() {
        enroll()
        val main = launch()
        val activity = main.get()
        assertTrue(activity.view<View>(R.id.setupCard).isVisible)
        assertEquals(activity.resources.getQuantityString(R.plurals.setup_needed, 2, 2), activity.text(R.id.setupText))
        val packageUri = Uri.parse("package:" + activity.packageName)

        chooseSetupItem(activity, 0)
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals(packageUri, it.data)
        }
        chooseSetupItem(activity, 1)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            assertEquals(packageUri, it.data)
        }

        grantSetup()
        main.pause().resume()
        assertFalse(activity.view<View>(R.id.setupCard).isVisible)
    }

    @Test
    fun vendorStepThatCannotOpenFallsBackToTheAppSettings() {
        ShadowBuild.setManufacturer("Xiaomi")
        grantSetup()
        enroll()
        val main = launch()
        val activity = main.get()
        assertEquals(activity.resources.getQuantityString(R.plurals.setup_needed, 1, 1), activity.text(R.id.setupText))
        // This phone has no vendor power screen; only the system's settings can be opened.
        val appSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(appSettings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppInfo" }
        })
        shadowOf(app).checkActivities(true)

        chooseSetupItem(activity, 0)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        main.pause().resume()
        assertFalse(activity.view<View>(R.id.setupCard).isVisible)
    }
}
