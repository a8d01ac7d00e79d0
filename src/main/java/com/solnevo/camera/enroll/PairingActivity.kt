package com.solnevo.camera.enroll

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.solnevo.camera.MainActivity

/**
 * Receives the browser's redirect to solnevo-camera://paired at the end of sign-in and hands its
 * query to MainActivity as the extras that its handleIntent reads, then closes without a window.
 */
class PairingActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        startActivity(
            Intent(this, MainActivity::class.java)
                // Brings the running screen forward so that the extras arrive in onNewIntent.
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("pairing_code", uri?.getQueryParameter("code"))
                .putExtra("enrollment_id", uri?.getQueryParameter("enrollment_id"))
                .putExtra("pairing_error", uri?.getQueryParameter("error")),
        )
        finish()
    }
}
