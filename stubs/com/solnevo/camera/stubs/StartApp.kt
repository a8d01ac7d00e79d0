/*
 * The app's start command here (README): the stand-in phone launches the app through its
 * manifest's launcher intent against the stand-in XVis server, prints what the screen shows, and
 * writes a screenshot to target/screenshot.png.
 */
package com.solnevo.camera.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        Host.boot()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val root = activity.window.decorView
        println("Launched ${screen.simpleName} against ${Host.server.baseUrl}")
        printTexts(root, "")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else null
        when {
            view is TextView -> if (view.text.isNotEmpty()) println("$indent${name ?: "text"}: ${view.text}")
            name != null && view is ViewGroup -> println("$indent[$name]")
        }
        if (view is ViewGroup) {
            val inner = if (name != null) "$indent  " else indent
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i), inner)
        }
    }
}
