package com.solnevo.camera.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * The device settings that keep monitoring alive in the background, and the screens that change
 * them: the system's battery optimisation, a vendor's own power manager, and drawing over other
 * apps (what lets the watchdog bring the camera screen back from the background).
 */
object PowerSetup {

    /** A manufacturer's own power step and the vendor's screen where it is taken. */
    class VendorStep(
        val title: String,
        val instructions: String,
        private val screen: ComponentName,
    ) {
        /** False when the vendor's screen cannot be opened on this device. */
        fun open(context: Context): Boolean = runCatching {
            context.startActivity(Intent().setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)

    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(activity)),
        )
    }

    /** The step for makers whose own power managers stop background apps; null for the rest. */
    fun vendorStep(): VendorStep? = when (Build.MANUFACTURER.lowercase()) {
        "xiaomi", "redmi", "poco" -> VendorStep(
            "Allow autostart",
            "In Autostart, turn on Solnevo Camera so that it may start again on its own.",
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        )
        "huawei", "honor" -> VendorStep(
            "Allow launching in the background",
            "In App launch, set Solnevo Camera to manage manually and allow it to run in the background.",
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        )
        "oppo", "realme", "oneplus" -> VendorStep(
            "Allow auto-launch",
            "In Auto-launch, turn on Solnevo Camera.",
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        )
        "vivo" -> VendorStep(
            "Allow background start",
            "In Background start-up, turn on Solnevo Camera.",
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        )
        "samsung" -> VendorStep(
            "Never put the app to sleep",
            "In Battery, remove Solnevo Camera from sleeping apps and add it to never sleeping apps.",
            ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        )
        else -> null
    }

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun requestOverlayPermission(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(activity)))
    }

    fun openAppSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun packageUri(context: Context): Uri = Uri.parse("package:" + context.packageName)
}
