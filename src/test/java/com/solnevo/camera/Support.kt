package com.solnevo.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.solnevo.camera.data.DeviceStore
import com.solnevo.camera.data.XvisApi
import com.solnevo.camera.enroll.Enrollment
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done], for work that comes back from background threads. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The user's choice on the sign-in page, as the browser follows it: the redirect's target. */
fun browse(authorizeUrl: String, decision: String): Uri {
    val connection = URL("$authorizeUrl&decision=$decision").openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    return Uri.parse(connection.getHeaderField("Location")).also { connection.disconnect() }
}

/** The browser opens the redirect: the activity the manifest routes it to passes it on. */
fun deliverRedirect(main: ActivityController<MainActivity>, redirect: Uri) {
    val view = Intent(Intent.ACTION_VIEW, redirect)
    val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
    @Suppress("UNCHECKED_CAST")
    val receiver = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, view).create().get()
    main.newIntent(shadowOf(receiver).nextStartedActivity)
}

/** Pairs the phone with the stand-in server the way sign-in does, without the screen. */
fun enroll(): DeviceStore {
    val api = XvisApi(app)
    val store = DeviceStore(app)
    val start = api.enrollStart("Test phone")
    val code = browse(start.authorizeUrl, "approve").getQueryParameter("code")!!
    check(Enrollment.complete(api, store, code, start.enrollmentId) == Enrollment.Result.Success)
    return store
}

fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)

fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun <T : View> Activity.view(id: Int): T = findViewById(id)

/** The dialog on top, as MaterialAlertDialogBuilder shows it. */
fun latestDialog(): AlertDialog {
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/** A dialog button's click arrives through the main looper. */
fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
