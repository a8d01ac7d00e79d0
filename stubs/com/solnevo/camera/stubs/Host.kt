/*
 * Stand-in for the phone that the app runs on: Robolectric hosts the app, and this does the part
 * of a fresh app process that Robolectric leaves out. It installs the stand-in Keystore, points
 * the app at the stand-in XVis server on this machine (one per JVM, through the xvis.base.url
 * property that BuildConfig reads), and creates the manifest's androidx.startup provider, which
 * starts WorkManager (Robolectric creates no content providers).
 */
package com.solnevo.camera.stubs

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import java.security.Security
import org.robolectric.Robolectric

object Host {

    val server: XvisStubServer by lazy {
        XvisStubServer.start().also { System.setProperty("xvis.base.url", it.baseUrl) }
    }

    /** A new process on a new phone: an empty Keystore, a server that knows nothing of it. */
    fun boot(): XvisStubServer {
        Security.removeProvider(StubKeyStoreProvider.NAME)
        Security.addProvider(StubKeyStoreProvider())
        server.reset()
        // A new process has started nothing yet; Robolectric keeps the last test's in these statics.
        clearStatic(AppInitializer::class.java, "sInstance")
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solnevo.camera.androidx-startup")
        return server
    }

    private fun clearStatic(owner: Class<*>, field: String) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}
