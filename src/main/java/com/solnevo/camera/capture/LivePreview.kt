package com.solnevo.camera.capture

import androidx.camera.core.Preview

/**
 * Lets the recording service host a viewfinder in the UI without owning a second camera.
 *
 * A [Preview] is just a use case, so the service can bind one alongside its own use cases and
 * the screen only supplies the surface to draw into. The service publishes the `Preview` it
 * created; the UI hands this singleton any surface provider that appears. Either order works:
 * a provider that arrives before the first bind is applied when the preview is published.
 */
object LivePreview {

    /**
     * Fired when the service's preview is released (a rebind or the service stopping), so the
     * UI can dispose the viewfinder whose surface was attached to it.
     */
    var onServiceReleased: (() -> Unit)? = null

    /**
     * The last provider is kept even while no preview is held, so a later serviceBound can still
     * attach it. detach clears it so a new bind never draws into a surface that is gone.
     */
    private var surfaceProvider: Preview.SurfaceProvider? = null
    private var servicePreview: Preview? = null

    /** True while the service holds a preview that the UI may draw from. */
    val serviceHasCamera: Boolean get() = servicePreview != null

    /** UI side: the on-screen surface now exists and wants frames. */
    fun attach(provider: Preview.SurfaceProvider) {
        surfaceProvider = provider
        servicePreview?.setSurfaceProvider(provider)
    }

    /** UI side: the on-screen surface is going away. */
    fun detach() {
        surfaceProvider = null
        servicePreview?.setSurfaceProvider(null)
    }

    /** Service side: a session is bound; hand over its preview. */
    internal fun serviceBound(preview: Preview) {
        servicePreview = preview
        // If no provider has arrived yet, the new preview stays without a surface until attach
        // supplies one.
        surfaceProvider?.let(preview::setSurfaceProvider)
    }

    /**
     * Service side: whatever was bound is unbound. Only a preview that was actually held is
     * reported as released; a repeated unbind does nothing.
     */
    internal fun serviceUnbound() {
        if (servicePreview == null) return
        servicePreview = null
        // Fires only on a real transition from held to released, so the UI is told to dispose a
        // viewfinder once per bind.
        onServiceReleased?.invoke()
    }
}
