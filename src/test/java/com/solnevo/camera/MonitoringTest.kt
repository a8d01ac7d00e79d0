package com.solnevo.camera

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.solnevo.camera.boot.WatchdogWorker
import com.solnevo.camera.capture.CaptureService
import com.solnevo.camera.data.DeviceStore
import com.solnevo.camera.stubs.Host
import com.solnevo.camera.stubs.XvisStubServer
import com.solnevo.camera.upload.UploadQueue
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {

    private lateinit var server: XvisStubServer
    private lateinit var store: DeviceStore
    private val services = mutableListOf<ServiceController<CaptureService>>()

    @Before
    fun boot() {
        server = Host.boot()
        store = enroll()
        grantCamera()
    }

    @After
    fun stopServices() = services.forEach { it.destroy() }

    private val workManager get() = WorkManager.getInstance(app)

    private fun watchdog() = workManager.getWorkInfosForUniqueWork("solnevo_watchdog").get().single().state

    // A periodic work's first run starts at once.
    private fun assertScheduled() = assertTrue(watchdog() in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))

    /** What the system does with a start request: creates the service and starts it. */
    private fun runService(started: Intent = Intent(app, CaptureService::class.java)): CaptureService {
        assertEquals(CaptureService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(CaptureService::class.java, started).create().startCommand(0, 1)
        services += service
        idleUntil { store.sessionId != null }
        return service.get()
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun chunk(service: CaptureService, recordedAt: String): File {
        val file = File(UploadQueue.spoolDir(app), UploadQueue.isoToFileName(recordedAt))
        file.writeBytes(CHUNK)
        service.chunkEnded(file, recordedAt)
        return file
    }

    @Test
    fun toggleStartsAndStopsMonitoring() {
        val main = launch()
        val activity = main.get()
        val toggle = activity.view<Button>(R.id.toggleButton)
        toggle.performClick()
        assertTrue(store.monitoringEnabled)
        assertEquals(activity.getString(R.string.stop_monitoring), toggle.text.toString())
        assertEquals(activity.getString(R.string.status_monitoring), activity.view<TextView>(R.id.statusText).text.toString())
        val service = runService(shadowOf(app).nextStartedService)
        assertTrue(CaptureService.isRunning)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val session = server.sessions.values.single()
        assertEquals(session.id, store.sessionId)
        // This host has no camera: the bind fails, and an alert says so while the session runs on.
        idleUntil { notifications().any { it.channelId == "alerts" } }
        assertScheduled()

        toggle.performClick()
        assertFalse(store.monitoringEnabled)
        assertEquals(activity.getString(R.string.start_monitoring), toggle.text.toString())
        assertEquals(CaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        services.removeAt(0).destroy()
        assertFalse(CaptureService.isRunning)
        idleUntil { session.status == "stopped" }
        idleUntil { watchdog() == WorkInfo.State.CANCELLED }
    }

    @Test
    fun chunkWithMotionUploadsAndStillChunkIsDroppedAndReported() {
        store.motionGateEnabled = false // the gate lets every chunk through
        val moving = chunk(runService(), "2026-07-09T10:15:42.000Z")
        idleUntil { store.lastUploadAt > 0 }
        assertEquals(1, store.uploadedChunks)
        assertFalse(moving.exists())
        assertEquals("${store.sessionId}/2026-07-09T10:15:42.000Z.mp4", server.uploads.keys.single())
        assertArrayEquals(CHUNK, server.uploads.values.single())
        services.removeAt(0).destroy()

        store.motionGateEnabled = true // no frame has moved
        val service = runService()
        val still = chunk(service, "2026-07-09T10:16:12.000Z")
        assertFalse(still.exists())
        assertEquals(1, store.droppedChunks)
        idleUntil { server.droppedReports.isNotEmpty() }
        val report = server.droppedReports.single()
        assertEquals(store.sessionId, report.getString("session_id"))
        assertEquals("2026-07-09T10:16:12.000Z", report.getString("recorded_at"))
        assertEquals(0.0, report.getDouble("motion_score"), 0.0)
        assertEquals(1, server.uploads.size)
        assertEquals(1, store.uploadedChunks)
    }

    @Test
    fun heartbeatReportingAnEndedSessionStopsMonitoring() {
        store.monitoringEnabled = true
        val service = runService()
        service.beat()
        assertTrue(server.heartbeats.single().getJSONObject("health").has("queue_depth"))
        assertTrue(store.monitoringEnabled)

        server.endSession(store.sessionId!!, "Camera removed by the organiser")
        service.beat()
        idleUntil { !store.monitoringEnabled }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(notifications().any { it.extras.getString(Notification.EXTRA_TEXT) == "Camera removed by the organiser" })
    }

    @Test
    fun watchdogRelaunchesMonitoringOnlyWhileItIsOn() {
        fun runWatchdog() {
            val request = OneTimeWorkRequest.from(WatchdogWorker::class.java)
            workManager.enqueue(request)
            idleUntil { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        }
        runWatchdog()
        assertNull(shadowOf(app).nextStartedActivity)

        // Monitoring is on, but the system has killed the service.
        store.monitoringEnabled = true
        runWatchdog()
        val relaunch = shadowOf(app).nextStartedActivity
        assertTrue(relaunch.getBooleanExtra(MainActivity.EXTRA_AUTO_START, false))
        Robolectric.buildActivity(MainActivity::class.java, relaunch).setup()
        assertEquals(CaptureService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertScheduled()
    }

    private companion object {
        val CHUNK = ByteArray(4096) { it.toByte() }
    }
}
