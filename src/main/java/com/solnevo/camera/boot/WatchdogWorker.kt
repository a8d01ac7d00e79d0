package com.solnevo.camera.boot

import android.content.Context
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.solnevo.camera.MainActivity
import com.solnevo.camera.capture.CaptureService
import com.solnevo.camera.data.DeviceStore
import java.util.concurrent.TimeUnit

/**
 * Brings monitoring back after the system or a vendor's power manager has killed the capture
 * service: while the monitoring flag is on and the device is enrolled but the service is not
 * running, it relaunches MainActivity asking it to resume (EXTRA_AUTO_START). Scheduled while
 * monitoring is on; drawing over other apps is what lets the launch start from the background.
 */
class WatchdogWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val store = DeviceStore(applicationContext)
        if (store.monitoringEnabled && store.isEnrolled && !CaptureService.isRunning) {
            applicationContext.startActivity(
                Intent(applicationContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(MainActivity.EXTRA_AUTO_START, true),
            )
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "solnevo_watchdog"

        // The shortest period WorkManager allows.
        private const val PERIOD_MINUTES = 15L

        /** Keeps an already scheduled watchdog rather than restarting its period. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(WatchdogWorker::class.java, PERIOD_MINUTES, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
