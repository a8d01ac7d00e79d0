/*
 * Runs the app's single screen, showing a sign-in panel or a camera panel depending on whether
 * DeviceStore says the device is enrolled. Sign-in has two steps: beginSignIn starts enrollment,
 * and a later intent carrying a pairing code reaches handleIntent and calls completeSignIn. The
 * camera is shared with the capture service through LivePreview. While monitoring, the service
 * owns the camera and only borrows the view's surface; otherwise the activity binds its own
 * CameraX preview. The started flag, set from onStart to onStop, gates every bind, including
 * asynchronous ones. pendingStart carries an action across the permission prompt, and a
 * main-thread ticker refreshes the upload stats while the screen is started.
 */
package com.solnevo.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.solnevo.camera.boot.WatchdogWorker
import com.solnevo.camera.capture.CaptureService
import com.solnevo.camera.capture.LivePreview
import com.solnevo.camera.data.DeviceStore
import com.solnevo.camera.data.KeystoreSigner
import com.solnevo.camera.data.XvisApi
import com.solnevo.camera.enroll.Enrollment
import com.solnevo.camera.ui.PowerSetup
import com.solnevo.camera.upload.UploadQueue
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The single app screen: sign in, the camera preview with upload stats,
 * and the control to start or stop monitoring.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Persisted device state and the source of truth for enrollment, the monitoring flag, the
     * camera name and the stats; render reads it again on every call instead of caching.
     */
    private lateinit var store: DeviceStore
    private lateinit var api: XvisApi

    // Sign-in
    private lateinit var signInPanel: View
    private lateinit var signInButton: Button
    private lateinit var signInMessage: TextView
    /**
     * True while an enrollment call is in flight, so onResume does not re-enable the sign-in
     * button in the middle of a call.
     */
    private var signInBusy = false

    // Camera screen
    private lateinit var cameraPanel: View
    private lateinit var accountChip: TextView
    private lateinit var statusDot: View
    private lateinit var statusText: TextView
    private lateinit var cameraName: TextView
    private lateinit var statUploaded: TextView
    private lateinit var statSkipped: TextView
    private lateinit var statLast: TextView
    private lateinit var previewView: PreviewView
    private lateinit var monitoringHint: View
    private lateinit var setupCard: View
    private lateinit var setupText: TextView
    private lateinit var toggleButton: Button

    /**
     * Set only once a provider has actually been obtained in bindOwnPreview; unbindOwnPreview
     * needs it to release ownPreview and does nothing while it is null.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var ownPreview: Preview? = null
    /**
     * Asynchronous callbacks (the provider listener and the service-release hook) check this so
     * they never bind the camera after onStop.
     */
    private var started = false
    /**
     * The action waiting on the permission result; the launcher callback runs it at most once and
     * then clears it.
     */
    private var pendingStart: (() -> Unit)? = null

    // Stats are re-read periodically while the screen is started.
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself after STATS_REFRESH_MS, so the stats refresh about every 2 seconds until
     * onStop removes the callback.
     */
    private val tick = object : Runnable {
        override fun run() {
            renderStats()
            ticker.postDelayed(this, STATS_REFRESH_MS)
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The start goes ahead if the camera is granted, either in this
     * result or already held. A denied notification permission alone does not block it. For
     * example, {CAMERA: true, POST_NOTIFICATIONS: false} runs pendingStart. A request for
     * notifications only has no CAMERA key, so result[CAMERA] is null, but hasCameraPermission()
     * is true, so the start still goes ahead.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result[Manifest.permission.CAMERA] != true && !hasCameraPermission()) {
            setStatus(getString(R.string.status_permission), R.color.error)
            Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show()
        } else {
            pendingStart?.invoke()
        }
        // Cleared on both branches so a later, unrelated permission result cannot replay an old
        // action.
        pendingStart = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = DeviceStore(this)
        api = XvisApi(this)

        val root = findViewById<View>(R.id.root)
        // Captured once from the layout so that repeated inset passes keep the original side
        // padding while top and bottom track the system bars.
        val sidePadding = root.paddingLeft
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sidePadding, bars.top, sidePadding, bars.bottom)
            insets
        }

        signInPanel = findViewById(R.id.signInPanel)
        signInButton = findViewById(R.id.signInButton)
        signInMessage = findViewById(R.id.signInMessage)
        cameraPanel = findViewById(R.id.cameraPanel)
        accountChip = findViewById(R.id.accountChip)
        statusDot = findViewById(R.id.statusDot)
        statusText = findViewById(R.id.statusText)
        cameraName = findViewById(R.id.cameraName)
        statUploaded = findViewById(R.id.statUploaded)
        statSkipped = findViewById(R.id.statSkipped)
        statLast = findViewById(R.id.statLast)
        previewView = findViewById(R.id.previewView)
        monitoringHint = findViewById(R.id.monitoringHint)
        setupCard = findViewById(R.id.setupCard)
        setupText = findViewById(R.id.setupText)
        toggleButton = findViewById(R.id.toggleButton)

        signInButton.setOnClickListener { beginSignIn() }
        accountChip.setOnClickListener { showAccount() }
        findViewById<View>(R.id.cameraNameRow).setOnClickListener { showRename() }
        setupCard.setOnClickListener { showSetup() }
        toggleButton.setOnClickListener {
            // Reads the persisted flag rather than the button label. Only starting goes through
            // the permission check, because stopping needs no permission.
            if (store.monitoringEnabled) stopMonitoring() else withCameraPermission(::startMonitoring)
        }

        // When the service lets go of the camera, take it back for the preview.
        LivePreview.onServiceReleased = { runOnUiThread { if (started) bindOwnPreview() } }

        // Handles the launch intent before the first render; both sign-in paths and the auto-start
        // path call render again themselves.
        handleIntent(intent)
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means that the extras handleIntent removes are removed from
        // the intent the activity now reports.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Must be set before connectPreview, because bindOwnPreview returns immediately while
        // started is false.
        started = true
        connectPreview()
        ticker.post(tick)
    }

    override fun onResume() {
        super.onResume()
        // Re-enables the button when returning to the screen, unless a sign-in call is still
        // running.
        if (!signInBusy) signInButton.isEnabled = true
        render()
    }

    override fun onStop() {
        // Cleared first so that any provider listener still pending bails out. Then the service
        // stops drawing into previewView, and the activity's own preview releases the camera.
        started = false
        ticker.removeCallbacks(tick)
        LivePreview.detach()
        unbindOwnPreview()
        super.onStop()
    }

    override fun onDestroy() {
        LivePreview.onServiceReleased = null
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    //  Rendering
    // ------------------------------------------------------------------

    private fun render() {
        val enrolled = store.isEnrolled
        signInPanel.isVisible = !enrolled
        cameraPanel.isVisible = enrolled
        accountChip.isVisible = enrolled
        accountChip.text = store.organizerLabel.orEmpty()

        if (!enrolled) return

        val monitoring = store.monitoringEnabled

        cameraName.text = store.cameraName ?: Build.MODEL

        if (monitoring) {
            setStatus(getString(R.string.status_monitoring), R.color.blue)
        } else if (!hasCameraPermission()) {
            // Keeps the permission-denied status that permissionLauncher may have set rather than
            // overwriting it with "off"; without that status, "off" is shown.
            if (statusText.text != getString(R.string.status_permission)) {
                setStatus(getString(R.string.status_off), R.color.off)
            }
        } else {
            setStatus(getString(R.string.status_off), R.color.off)
        }

        monitoringHint.isVisible = monitoring
        toggleButton.setText(
            if (monitoring) R.string.stop_monitoring else R.string.start_monitoring,
        )
        toggleButton.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, if (monitoring) R.color.paper_recessed else R.color.navy),
        )
        toggleButton.setTextColor(
            ContextCompat.getColor(this, if (monitoring) R.color.navy else R.color.paper),
        )

        renderSetupCard()
        renderStats()
    }

    private fun renderStats() {
        if (!store.isEnrolled) return
        statUploaded.text = store.uploadedChunks.toString()
        statSkipped.text = store.droppedChunks.toString()
        val last = store.lastUploadAt
        // lastUploadAt is taken as epoch milliseconds, and 0 or less means no upload yet, shown as
        // a dash. Otherwise it is shown as HH:mm in the default locale.
        statLast.text = if (last > 0) TIME.format(Date(last)) else "—"
    }

    private fun setStatus(text: String, colorRes: Int) {
        statusText.text = text
        statusDot.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
    }

    // ------------------------------------------------------------------
    //  Live preview
    // ------------------------------------------------------------------

    private fun connectPreview() {
        // While monitoring, the service holds the camera, so the activity drops its own preview
        // and hands the view's surface to LivePreview; otherwise it binds its own preview.
        if (!store.isEnrolled || !hasCameraPermission()) return
        if (store.monitoringEnabled) {
            unbindOwnPreview()
            LivePreview.attach(previewView.surfaceProvider)
        } else {
            bindOwnPreview()
        }
    }

    private fun bindOwnPreview() {
        if (!started || !store.isEnrolled || store.monitoringEnabled) return
        if (!hasCameraPermission()) return
        // The provider arrives asynchronously, and the listener runs on the main executor, so view
        // and field access inside it stay on the main thread.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // If the provider cannot be obtained, the preview stays empty and nothing is reported.
            val provider = runCatching { future.get() }.getOrNull() ?: return@addListener
            // Asked again after the get — the answer can have changed while
            // the provider was coming up.
            if (!started || store.monitoringEnabled || LivePreview.serviceHasCamera) return@addListener
            // Stored even when the bind below fails, so a later unbind still has a provider to
            // call.
            cameraProvider = provider
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            val selector =
                if (store.useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA
            runCatching {
                // Unbind the previous preview before binding the new one.
                ownPreview?.let { provider.unbind(it) }
                // Binding to this activity's lifecycle means CameraX also stops the camera when
                // the activity stops.
                provider.bindToLifecycle(this, selector, preview)
            }.onSuccess { ownPreview = preview }
            // A failed bind is ignored; the rest of the screen still works.
        }, ContextCompat.getMainExecutor(this))
    }

    private fun unbindOwnPreview() {
        val preview = ownPreview ?: return
        // ownPreview is cleared whether or not unbind throws, so a failed unbind is not retried.
        runCatching { cameraProvider?.unbind(preview) }
        ownPreview = null
    }

    // ------------------------------------------------------------------
    //  Permissions
    // ------------------------------------------------------------------

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Requests only the permissions that are missing. POST_NOTIFICATIONS is requested only on API
     * 33 (TIRAMISU) and above; on older versions only the camera is checked.
     */
    private fun withCameraPermission(then: () -> Unit) {
        val missing = buildList {
            if (!hasCameraPermission()) add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // With nothing missing, the action runs immediately on this call rather than through the
        // launcher.
        if (missing.isEmpty()) then() else {
            pendingStart = then
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    // ------------------------------------------------------------------
    //  Monitoring
    // ------------------------------------------------------------------

    private fun startMonitoring() {
        // Persisted first: unbindOwnPreview, render and any pending provider listener all read
        // this flag, and the listener bails out once it is true.
        store.monitoringEnabled = true
        // Release the camera so the service can take it over.
        unbindOwnPreview()
        // Attaches the view only while visible; otherwise onStart attaches it later through
        // connectPreview.
        if (started) LivePreview.attach(previewView.surfaceProvider)
        CaptureService.start(this)
        // The worker is scheduled only here and cancelled in stopMonitoring, so it follows the
        // monitoring flag.
        WatchdogWorker.schedule(this)
        render()
    }

    private fun stopMonitoring() {
        // Does not rebind the preview itself; the activity's own preview comes back when the
        // service fires LivePreview.onServiceReleased.
        store.monitoringEnabled = false
        CaptureService.stop(this)
        WatchdogWorker.cancel(this)
        render()
    }

    // ------------------------------------------------------------------
    //  Sign in
    // ------------------------------------------------------------------

    private fun beginSignIn() {
        // On success the button stays disabled here; it is re-enabled by onResume or by
        // completeSignIn.
        signInBusy = true
        signInButton.isEnabled = false
        signInMessage.text = ""
        lifecycleScope.launch {
            val ready = withContext(Dispatchers.IO) {
                // Any exception, offline or otherwise, counts as not ready and shows the offline
                // message.
                runCatching { Enrollment.begin(this@MainActivity, api, store) }.isSuccess
            }
            signInBusy = false
            if (!ready) {
                signInButton.isEnabled = true
                signInMessage.text = getString(R.string.sign_in_offline)
            }
        }
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        // Only the presence of the error extra matters; its value is never read. Removing it keeps
        // a second pass over this intent from repeating the message.
        if (intent.getStringExtra("pairing_error") != null) {
            intent.removeExtra("pairing_error")
            signInMessage.text = getString(R.string.sign_in_cancelled)
            return
        }
        // A pairing code wins over the auto-start flag, and auto-start is ignored in the same
        // intent. enrollment_id may be absent and is passed on as null.
        intent.getStringExtra("pairing_code")?.let { code ->
            val enrollmentId = intent.getStringExtra("enrollment_id")
            intent.removeExtra("pairing_code")
            completeSignIn(code, enrollmentId)
            return
        }
        // A launch asking for monitoring to resume.
        if (intent.getBooleanExtra(EXTRA_AUTO_START, false)) {
            intent.removeExtra(EXTRA_AUTO_START)
            // No permission prompt is shown here, so auto-start only happens when the device is
            // enrolled and the camera is already granted; otherwise the request is dropped.
            if (store.isEnrolled && hasCameraPermission()) startMonitoring()
        }
    }

    private fun completeSignIn(code: String, enrollmentId: String?) {
        signInBusy = true
        signInButton.isEnabled = false
        signInMessage.text = getString(R.string.signing_in)

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                Enrollment.complete(api, store, code, enrollmentId)
            }
            signInBusy = false
            // Re-enabled on both outcomes; once enrollment succeeds, render hides the sign-in
            // panel anyway.
            signInButton.isEnabled = true
            signInMessage.text = when (result) {
                is Enrollment.Result.Success -> ""
                is Enrollment.Result.Failure -> getString(R.string.sign_in_cancelled)
            }
            render()
            // Connect the preview now that the device may be enrolled.
            if (started) connectPreview()
        }
    }

    // ------------------------------------------------------------------
    //  Operator controls
    // ------------------------------------------------------------------

    private fun showAccount() {
        // A dash stands in for any value the store does not hold.
        val account = store.accountEmail ?: "—"
        val who = store.organizerLabel ?: "—"
        val camera = store.cameraName ?: "—"
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.account_title)
            .setMessage(getString(R.string.account_details, account, who, camera))
            .setPositiveButton(R.string.close, null)
            .setNegativeButton(R.string.sign_out) { _, _ -> confirmSignOut() }
            .show()
    }

    private fun confirmSignOut() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.sign_out_title)
            .setMessage(getString(R.string.sign_out_body, store.cameraName ?: getString(R.string.camera_label)))
            .setPositiveButton(R.string.sign_out) { _, _ -> signOut() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun signOut() {
        // Monitoring is stopped first so the service and watchdog end before the enrollment they
        // rely on is cleared.
        stopMonitoring()
        unbindOwnPreview()
        lifecycleScope.launch {
            // The server sign-out is wrapped in runCatching, so the local cleanup after it runs
            // even when the call fails. forceReauth is set last, after the enrollment and key are
            // gone.
            withContext(Dispatchers.IO) {
                // Best effort: local sign-out goes on even if this fails.
                runCatching { api.signOut() }
                api.invalidateToken()
                // Drop anything still spooled for upload.
                UploadQueue.clearSpool(applicationContext)
                store.clearEnrollment()
                KeystoreSigner.deleteKey()
                store.forceReauth = true
            }
            // Runs back on the main thread, after the IO block, so render sees the cleared
            // enrollment and shows the sign-in panel.
            signInMessage.text = ""
            render()
        }
    }

    private fun showRename() {
        val input = EditText(this).apply {
            setText(store.cameraName ?: "")
            setSingleLine()
            // Places the caret at the end of the current name.
            setSelection(text.length)
        }
        // 20dp horizontal inset around the field.
        val container = FrameLayout(this)
        // Converts 20 dp to pixels; for example, a density of 2.75 gives 55 px.
        val pad = (20 * container.resources.displayMetrics.density).toInt()
        container.setPadding(pad, 0, pad, 0)
        container.addView(input)

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.rename_title)
            .setMessage(R.string.rename_body)
            .setView(container)
            .setPositiveButton(R.string.save) { _, _ -> rename(input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun rename(value: String) {
        // Trimmed and capped at 80 characters. An empty or unchanged name returns without any
        // network call.
        val name = value.trim().take(80)
        val previous = store.cameraName
        if (name.isEmpty() || name == previous) return
        // Shows the new name at once, and reverts to the previous name, or to the device model
        // when there is none, if the call fails.
        cameraName.text = name
        lifecycleScope.launch {
            val sent = withContext(Dispatchers.IO) {
                runCatching { api.renameCamera(name) }.isSuccess
            }
            if (!sent) {
                cameraName.text = previous ?: Build.MODEL
                Toast.makeText(this@MainActivity, R.string.rename_failed, Toast.LENGTH_LONG).show()
            }
            // render reads the name back from the store, so after it runs the label shows whatever
            // the store holds.
            render()
        }
    }

    // ------------------------------------------------------------------

    private data class SetupItem(val label: String, val action: () -> Unit)

    /** Device settings that still need the operator's attention. */
    private fun setupItems(): List<SetupItem> = buildList {
        /**
         * Settings are queried live on each call, so the list always reflects the current device
         * state.
         */
        if (!PowerSetup.isIgnoringBatteryOptimizations(this@MainActivity)) {
            add(SetupItem(getString(R.string.setup_battery)) {
                PowerSetup.requestIgnoreBatteryOptimizations(this@MainActivity)
            })
        }
        val step = PowerSetup.vendorStep()
        /**
         * The vendor step is hidden once the operator has opened settings from its dialog, even if
         * they changed nothing there.
         */
        if (step != null && !vendorStepSeen) {
            add(SetupItem(step.title) { showVendorStep(step) })
        }
        if (!PowerSetup.canDrawOverlays(this@MainActivity)) {
            add(SetupItem(getString(R.string.setup_overlay)) {
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle(R.string.setup_overlay)
                    .setMessage(R.string.setup_overlay_hint)
                    .setPositiveButton(R.string.open_settings) { _, _ ->
                        PowerSetup.requestOverlayPermission(this@MainActivity)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            })
        }
    }

    private fun renderSetupCard() {
        val items = setupItems()
        setupCard.isVisible = items.isNotEmpty()
        // The count is passed twice: once to pick the plural form and once as the format argument.
        setupText.text = resources.getQuantityString(
            R.plurals.setup_needed, items.size, items.size,
        )
    }

    private fun showSetup() {
        // Recomputed rather than reused from the card, because settings may have changed since the
        // card was drawn.
        val items = setupItems()
        if (items.isEmpty()) {
            // Nothing left to do; re-render to hide the card.
            render()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setup_title)
            .setItems(items.map { it.label }.toTypedArray<CharSequence>()) { _, which ->
                items[which].action()
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun showVendorStep(step: PowerSetup.VendorStep) {
        MaterialAlertDialogBuilder(this)
            .setTitle(step.title)
            .setMessage(step.instructions)
            .setPositiveButton(R.string.open_settings) { _, _ ->
                vendorStepSeen = true
                // Falls back to the app's settings page when the vendor-specific screen cannot be
                // opened.
                if (!step.open(this)) PowerSetup.openAppSettings(this)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Kept in its own preferences file, not in DeviceStore, and read from disk on every access.
     */
    private var vendorStepSeen: Boolean
        get() = getSharedPreferences(UI_PREFS, MODE_PRIVATE).getBoolean(KEY_VENDOR_SEEN, false)
        set(value) = getSharedPreferences(UI_PREFS, MODE_PRIVATE)
            .edit().putBoolean(KEY_VENDOR_SEEN, value).apply()

    companion object {
        private const val UI_PREFS = "solnevo_ui"
        private const val KEY_VENDOR_SEEN = "vendor_step_seen"

        // Interval between stats refreshes while the screen is started.
        private const val STATS_REFRESH_MS = 2_000L

        // SimpleDateFormat is not thread-safe; here it is used only in renderStats, which runs on
        // the main thread.
        private val TIME = SimpleDateFormat("HH:mm", Locale.getDefault())

        /** Asks the activity to resume monitoring when it is launched. */
        const val EXTRA_AUTO_START = "auto_start"
    }
}
