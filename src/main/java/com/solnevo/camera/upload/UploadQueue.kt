package com.solnevo.camera.upload

import android.content.Context
import android.util.Log
import com.solnevo.camera.data.DeviceStore
import com.solnevo.camera.data.XvisApi
import java.io.File
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Ordered upload of finished recording chunks to Xvis. One worker thread drains a queue of
 * finished .mp4 files front-to-back: mint an upload URL, PUT the file, retry with backoff,
 * discard on 409 (session no longer active). A chunk file is deleted once it has uploaded.
 *
 * Files in cacheDir/chunks are treated as complete and uploadable. [recoverSpool] re-enqueues
 * whatever a previous run left behind (oldest-first by ISO name).
 *
 * Backpressure: the queue is bounded by [MAX_QUEUE_BYTES] and [MAX_QUEUE_ITEMS]; beyond that the
 * OLDEST chunks are dropped and the drop is logged.
 *
 * Retry policy: 3 attempts with growing backoff; 401 invalidates the token before the next
 * attempt; 409 stops immediately.
 *
 * Chunks enqueued before the session id arrives wait for it, and recovered chunks from a
 * previous run wait too.
 */
class UploadQueue(
    context: Context,
    private val api: XvisApi,
    private val store: DeviceStore,
    private val onUploaded: () -> Unit = {},
) {
    data class PendingChunk(val file: File, val recordedAtIso: String)

    private val appContext = context.applicationContext
    private val queue = LinkedBlockingDeque<PendingChunk>()
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null

    /** Set once the session-start request returns. Null = park chunks in the queue. */
    @Volatile
    var sessionId: String? = null

    val spoolDir: File = spoolDir(appContext)

    /** Number of chunks waiting in the queue. */
    val depth: Int get() = queue.size
    // Missing files count as 0 bytes.
    val queuedBytes: Long get() = queue.sumOf { it.file.length() }

    fun start() {
        // A second start() while running is a no-op.
        if (!running.compareAndSet(false, true)) return
        worker = thread(name = "solnevo-upload", isDaemon = true) { drainLoop() }
    }

    fun stop() {
        running.set(false)
        worker?.interrupt()
        worker = null
    }

    /** Called by the recorder when a chunk file is finished. */
    fun enqueue(chunk: PendingChunk) {
        queue.addLast(chunk)
        // Each check re-sums file lengths. A single chunk larger than the byte cap evicts
        // everything, itself included; a deleted file counts as 0 bytes.
        while (queuedBytes > MAX_QUEUE_BYTES || queue.size > MAX_QUEUE_ITEMS) {
            val evicted = queue.pollFirst() ?: break
            Log.w(TAG, "queue full (${queue.size} items); dropping oldest ${evicted.file.name}")
            evicted.file.delete()
        }
    }

    /**
     * Rebuild the queue from chunks a previous run left in the spool, oldest ISO name first.
     */
    fun recoverSpool() {
        val files = spoolDir.listFiles { f -> f.isFile && f.name.endsWith(".mp4") } ?: return
        val sorted = files.sortedBy { it.name }
        for (f in sorted) {
            val iso = fileNameToIso(f.name)
            if (iso == null) {
                f.delete() // unparseable name: not something we wrote
                continue
            }
            // Recovered chunks skip the size and count eviction that enqueue applies. If chunks
            // were already enqueued, the older recovered ones land behind them.
            queue.addLast(PendingChunk(f, iso))
        }
        if (sorted.isNotEmpty()) Log.i(TAG, "recovered ${sorted.size} chunk(s) from a previous run")
    }

    private fun drainLoop() {
        while (running.get()) {
            val chunk = try {
                queue.takeFirst()
            } catch (e: InterruptedException) {
                // stop() interrupts a blocked takeFirst; the loop then sees running is false and
                // exits.
                continue // re-check running
            }
            val session = sessionId
            if (session == null) {
                // Session not confirmed yet — park this chunk and wait.
                queue.addFirst(chunk)
                sleep(2000L)
                continue
            }
            val ok = upload(chunk, session)
            if (!ok) {
                Log.e(TAG, "giving up on ${chunk.file.name}")
                chunk.file.delete()
            }
        }
    }

    /**
     * Returns true when the chunk is settled: uploaded, already gone, discarded on 409, or left
     * in place because the queue is stopping. False only when every attempt failed — the caller
     * then deletes the file.
     */
    private fun upload(chunk: PendingChunk, session: String): Boolean {
        // A file already gone, such as one evicted by enqueue, counts as settled.
        if (!chunk.file.exists()) return true
        for (attempt in 1..MAX_ATTEMPTS) {
            // Returning true stops drainLoop from deleting the file, so recoverSpool can pick it
            // up on the next run.
            if (!running.get()) return true // shutting down; the file stays in the spool
            try {
                val slot = api.uploadUrl(session, chunk.recordedAtIso)
                api.putChunk(slot.uploadUrl, chunk.file)
                chunk.file.delete()
                store.uploadedChunks += 1
                store.lastUploadAt = System.currentTimeMillis()
                onUploaded()
                return true
            } catch (e: XvisApi.ApiException) {
                when (e.code) {
                    409 -> { // session no longer active server-side
                        Log.w(TAG, "session no longer active; discarding ${chunk.file.name}")
                        chunk.file.delete()
                        return true
                    }
                    // A 401 still counts as a failed attempt and waits through the backoff before
                    // retrying.
                    401 -> api.invalidateToken() // next attempt mints a fresh one
                }
                Log.w(TAG, "upload attempt $attempt/$MAX_ATTEMPTS failed: ${e.message}")
            } catch (e: Exception) {
                Log.w(TAG, "upload attempt $attempt/$MAX_ATTEMPTS failed: ${e.message}")
            }
            // Backoff is 3 s, 6 s, then 9 s, including after the last failed attempt, so a chunk
            // is given up about 18 s after its first failure.
            sleep(RETRY_BASE_MS * attempt)
        }
        return false
    }

    private fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            // Restore the interrupt flag so the worker notices the stop request.
            Thread.currentThread().interrupt()
        }
    }

    companion object {
        private const val TAG = "SolnevoUploadQueue"
        private const val MAX_ATTEMPTS = 3
        private const val RETRY_BASE_MS = 3000L

        /** Backpressure cap — the largest the on-device backlog may grow. */
        const val MAX_QUEUE_BYTES: Long = 2L * 1024 * 1024 * 1024 // 2 GiB
        const val MAX_QUEUE_ITEMS = 2000

        fun spoolDir(context: Context): File =
            File(context.applicationContext.cacheDir, "chunks").apply { mkdirs() }

        /**
         * Drop every file in the spool. Used on sign-out.
         */
        fun clearSpool(context: Context) {
            val files = spoolDir(context).listFiles() ?: return
            // Counts only successful deletes. Every file in the spool is removed, not just .mp4
            // files.
            val n = files.count { it.delete() }
            if (n > 0) Log.i(TAG, "discarded $n spooled chunk(s) on sign-out")
        }

        /** `2026-07-09T10:15:42.000Z` → `2026-07-09T10-15-42-000Z.mp4` (no colons in file names). */
        fun isoToFileName(iso: String): String =
            iso.replace(":", "-").replace(".", "-") + ".mp4"

        /** Inverse of [isoToFileName]; null for names this app did not write. */
        fun fileNameToIso(name: String): String? {
            val stem = name.removeSuffix(".mp4")
            // date+time+ms: last two dashes before the ms→Z are the time colons.
            val restored = stem.replace(Regex("-(\\d{2})-(\\d{2})-(\\d{3})Z$"), ":$1:$2.$3Z")
            return if (restored.endsWith("Z") && restored.contains("T")) restored else null
        }
    }
}
