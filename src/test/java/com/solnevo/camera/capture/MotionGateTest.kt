/*
 * Tests MotionGate by feeding it synthetic uniform-luma frames, built as dynamic proxies of
 * CameraX's ImageProxy, so no camera is needed. As traced in these tests, the first three frames
 * after construction or startWindow are warm-up and are not judged. Each later frame is judged by
 * its change from the previous one. shouldUpload reports whether a judged change reached the
 * threshold, and peak holds the largest change seen in the window.
 */
package com.solnevo.camera.capture

import androidx.camera.core.ImageProxy
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MotionGateTest {

    /**
     * Counts close() calls across every proxied frame, so a test can check that each analyzed
     * frame was released.
     */
    private var closed = 0

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    /** A 64×48 frame of one luma value, so every grid cell reads [luma]. */
    private fun frame(luma: Int): ImageProxy {
        val plane = proxy<ImageProxy.PlaneProxy> {
            // Rows are packed at 64 bytes; any other plane method, such as pixel stride, answers
            // 1.
            when (it) {
                "getBuffer" -> ByteBuffer.wrap(ByteArray(64 * 48) { luma.toByte() })
                "getRowStride" -> 64
                else -> 1
            }
        }
        return proxy {
            when (it) {
                "getPlanes" -> arrayOf(plane)
                "getWidth" -> 64
                "getHeight" -> 48
                "close" -> closed++.let { null }
                else -> error("unexpected $it")
            }
        }
    }

    private fun MotionGate.feed(vararg lumas: Int) = lumas.forEach { analyze(frame(it)) }

    @Test
    fun warmUpFramesOfEachWindowAreNotJudgedAndEveryFrameIsClosed() {
        val gate = MotionGate(1f, true)
        gate.feed(0, 0, 0, 0)
        gate.startWindow()
        gate.feed(200, 0, 200)
        assertFalse(gate.shouldUpload())
        assertEquals(0f, gate.peak())
        gate.feed(0)
        assertTrue(gate.shouldUpload())
        assertEquals(200f, gate.peak())
        // Four frames before the window, three warm-up frames and one judged frame: eight frames,
        // each closed once.
        assertEquals(8, closed)
        gate.startWindow()
        assertFalse(gate.shouldUpload())
        assertEquals(0f, gate.peak())
    }

    @Test
    fun thresholdIsTheFloorOrThreeTimesTheLearnedBaselineWhicheverIsHigher() {
        // Over a still scene the floor rules: a change of 9 stays shut, 10 opens.
        val still = MotionGate(10f, true)
        still.feed(0, 0, 0, 0, 9)
        assertFalse(still.shouldUpload())
        // 19 after 9 is a change of 10, which meets the floor.
        still.feed(19)
        assertTrue(still.shouldUpload())

        // The first judged frame seeds the baseline; a steady flicker of 10 stays under 3 × 10.
        val flicker = MotionGate(1f, true)
        flicker.feed(0, 0, 0, 10)
        assertEquals(10f, flicker.baseline())
        flicker.feed(0, 10, 0, 10, 0)
        assertFalse(flicker.shouldUpload())
        flicker.feed(40)
        assertTrue(flicker.shouldUpload())
    }

    @Test
    fun disabledGateUploadsEveryWindowButStillMeasures() {
        val gate = MotionGate(1f, false)
        assertTrue(gate.shouldUpload())
        gate.feed(0, 0, 0, 0, 50)
        assertEquals(50f, gate.peak())
    }
}
