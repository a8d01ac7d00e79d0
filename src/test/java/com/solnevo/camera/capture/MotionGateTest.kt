package com.solnevo.camera.capture

import androidx.camera.core.ImageProxy
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MotionGateTest {

    private var closed = 0

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    /** A 64×48 frame of one luma value, so every grid cell reads [luma]. */
    private fun frame(luma: Int): ImageProxy {
        val plane = proxy<ImageProxy.PlaneProxy> {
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
        assertEquals(8, closed)
        gate.startWindow()
        assertFalse(gate.shouldUpload())
        assertEquals(0f, gate.peak())
    }

    @Test
    fun firstJudgedFrameSeedsTheBaselineThatRaisesTheThresholdAboveTheFloor() {
        val gate = MotionGate(1f, true)
        gate.feed(0, 0, 0, 10)
        assertFalse(gate.shouldUpload())
        assertEquals(10f, gate.baseline())
        // Steady flicker of 10 stays under three times the learned background.
        gate.feed(0, 10, 0, 10, 0)
        assertFalse(gate.shouldUpload())
        gate.feed(40)
        assertTrue(gate.shouldUpload())
    }

    @Test
    fun floorIsTheSmallestChangeThatOpensTheGate() {
        val gate = MotionGate(10f, true)
        gate.feed(0, 0, 0, 0, 9)
        assertFalse(gate.shouldUpload())
        gate.feed(19)
        assertTrue(gate.shouldUpload())
    }

    @Test
    fun disabledGateUploadsEveryWindowButStillMeasures() {
        val gate = MotionGate(1f, false)
        assertTrue(gate.shouldUpload())
        gate.feed(0, 0, 0, 0, 50)
        assertEquals(50f, gate.peak())
    }
}
