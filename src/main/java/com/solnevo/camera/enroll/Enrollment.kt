package com.solnevo.camera.enroll

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.solnevo.camera.data.DeviceStore
import com.solnevo.camera.data.XvisApi

/**
 * Pairs this phone with an XVis account in two steps. [begin] registers the device's identity key
 * and sends the user to the service's sign-in page in the browser; the browser's redirect to
 * [XvisApi.PAIRING_REDIRECT_URI] reaches MainActivity through [PairingActivity], and [complete]
 * trades the code for the device's identity and credential.
 */
object Enrollment {

    sealed class Result {
        object Success : Result()
        object Failure : Result()
    }

    /**
     * Runs off the main thread. Throws on any failure, offline included; nothing is kept then.
     * After a sign-out the service is asked to show its login again instead of a remembered one.
     */
    fun begin(activity: Activity, api: XvisApi, store: DeviceStore) {
        val start = api.enrollStart(store.cameraName ?: Build.MODEL, forceLogin = store.forceReauth)
        // Kept so that a redirect carrying no enrollment id can still be completed.
        store.pendingEnrollmentId = start.enrollmentId
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(start.authorizeUrl)))
    }

    /** Runs off the main thread; every failure, a rejected code included, is [Result.Failure]. */
    fun complete(api: XvisApi, store: DeviceStore, code: String, enrollmentId: String?): Result {
        val id = enrollmentId ?: store.pendingEnrollmentId ?: return Result.Failure
        return runCatching { api.enrollComplete(id, code) }.fold(
            onSuccess = {
                store.forceReauth = false
                Result.Success
            },
            onFailure = { Result.Failure },
        )
    }
}
