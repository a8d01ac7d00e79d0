package com.solnevo.camera.capture

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Cheap on-device motion detection by frame differencing — the gate that decides whether a
 * segment is worth uploading at all.
 *
 * Algorithm: Y-plane → fixed downscaled grid → sum of absolute differences against the
 * previous frame → averaged over the grid cells. A window (one segment) uploads if any single
 * frame in it crosses the threshold.
 *
 * The threshold adapts to the scene: frames that do not fire pull an exponential baseline
 * towards their score, so slow background change raises the threshold gradually while a
 * sudden step still registers.
 *
 * [analyze] runs on the CameraX analysis executor and must close every frame; [shouldUpload]
 * is read when the window closes.
 */
class MotionGate(
    /**
     * The floor of the threshold. The adaptive baseline can only *raise* it, so this is also
     * the smallest change that opens the gate.
     */
    private val absoluteFloor: Float,
    /** When false [shouldUpload] is always true — the gate still measures, it just never cuts. */
    private val enabled: Boolean,
) : ImageAnalysis.Analyzer {

    /**
     * These two are read through shouldUpload and peak outside analyze, hence atomic and volatile.
     * The fields below are written by analyze.
     */
    private val motionSeen = AtomicBoolean(false)
    @Volatile private var peakScore: Float = 0f

    private var previous: IntArray? = null
    private var baseline: Float = 0f
    private var baselineInitialised = false
    private var framesInWindow = 0

    override fun analyze(image: ImageProxy) {
        try {
            val grid = sampleLumaGrid(image)
            val prev = previous
            // The grid is stored before any early return, so every diff compares consecutive
            // frames, including across warm-up.
            previous = grid
            // Counted before the warm-up check. After startWindow, frames 1 to 3 are skipped and
            // frame 4 is the first one judged.
            framesInWindow++

            // First frame has nothing to diff against, and the first few frames of a window
            // are not judged at all.
            if (prev == null || framesInWindow <= WARMUP_FRAMES) return

            var diff = 0L
            for (i in grid.indices) {
                // Cells hold 0–255. With 768 cells the sum is at most 195,840.
                diff += abs(grid[i] - prev[i])
            }
            // Mean change per cell. For example, a total of 1,536 over 32×24 = 768 cells scores
            // 2.0.
            val score = diff.toFloat() / grid.size

            if (score > peakScore) peakScore = score

            // The first judged frame after a reset only seeds the baseline and cannot fire itself.
            if (!baselineInitialised) {
                baseline = score
                baselineInitialised = true
                return
            }

            // Adapt the baseline only on frames that did NOT fire, so a long burst can't drag
            // the threshold up under itself and lose the tail of the event.
            val threshold = maxOf(absoluteFloor, baseline * BASELINE_MULTIPLE)
            // With floor 1.0 and baseline 0.5 the threshold is max(1.0, 1.5) = 1.5. With baseline
            // 0.2 it stays at the floor of 1.0.
            if (score >= threshold) {
                motionSeen.set(true)
            } else {
                // With baseline 1.0 and a quiet score of 2.0, the baseline becomes 1.0 + 0.02 ×
                // 1.0 = 1.02.
                baseline += BASELINE_ALPHA * (score - baseline)
            }
        } finally {
            // CameraX pauses the analysis stream until the frame is closed — leaking one
            // stalls everything behind it. This must run even when sampling throws.
            image.close()
        }
    }

    /** True if this window should be shipped. Read at the roll boundary. */
    fun shouldUpload(): Boolean = !enabled || motionSeen.get()

    /** Reset for the next window. Keeps the learned background. */
    fun startWindow() {
        motionSeen.set(false)
        peakScore = 0f
        framesInWindow = 0
    }

    /** Peak score this window. */
    fun peak(): Float = peakScore

    fun baseline(): Float = baseline

    /** Forget everything, including the background. */
    fun reset() {
        // Clearing the previous grid means the next frame only reseeds and is not diffed against
        // an old scene.
        previous = null
        baselineInitialised = false
        baseline = 0f
        startWindow()
    }

    /**
     * Average the luma plane into a [GRID_W]×[GRID_H] grid, reading every [SAMPLE_STEP]-th
     * pixel in both directions inside each cell. Returns an all-zero grid for frames too small
     * to cover one pixel per cell.
     */
    private fun sampleLumaGrid(image: ImageProxy): IntArray {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val width = image.width
        val height = image.height

        val grid = IntArray(GRID_W * GRID_H)
        val cellW = width / GRID_W
        val cellH = height / GRID_H
        // Frames under 32×24 all yield the same zero grid, so they score 0 and never fire.
        if (cellW == 0 || cellH == 0) return grid

        for (gy in 0 until GRID_H) {
            for (gx in 0 until GRID_W) {
                var sum = 0
                var count = 0
                val y0 = gy * cellH
                val x0 = gx * cellW
                var y = y0
                // Cell size is rounded down, so leftover pixels at the right and bottom edges are
                // never sampled. A 640×480 frame gives 20×20 cells, each read at 5×5 = 25 points.
                while (y < y0 + cellH && y < height) {
                    var x = x0
                    while (x < x0 + cellW && x < width) {
                        // Addressing through row and pixel stride handles padded rows and
                        // interleaved layouts. An absolute get leaves the buffer position
                        // unchanged.
                        val index = y * rowStride + x * pixelStride
                        // The final row may end before a full rowStride, so reads past the limit
                        // are skipped rather than thrown.
                        if (index < buffer.limit()) {
                            // The mask turns the signed byte into 0–255.
                            sum += buffer.get(index).toInt() and 0xFF
                            count++
                        }
                        x += SAMPLE_STEP
                    }
                    y += SAMPLE_STEP
                }
                grid[gy * GRID_W + gx] = if (count > 0) sum / count else 0
            }
        }
        return grid
    }

    private companion object {
        const val GRID_W = 32
        const val GRID_H = 24
        const val SAMPLE_STEP = 4
        // Frames skipped at the start of every window (after a reset or a window roll).
        const val WARMUP_FRAMES = 3
        // A frame fires when its score reaches this multiple of the learned background.
        const val BASELINE_MULTIPLE = 3f
        // Weight of each quiet frame in the exponential baseline.
        const val BASELINE_ALPHA = 0.02f
    }
}
