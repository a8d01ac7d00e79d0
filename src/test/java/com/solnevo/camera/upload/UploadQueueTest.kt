/*
 * Tests UploadQueue's on-disk spool and upload worker against XvisStubServer; each test starts
 * from an enrolled device and an open session. Chunks are files in UploadQueue.spoolDir, named
 * from their ISO recording time. recoverSpool rebuilds the queue from those files, and start runs
 * uploads that wait until sessionId is set. Progress is read from DeviceStore.uploadedChunks and
 * the server's uploads map. Each queue made by queue() is remembered so that stop() can end its
 * worker after the test.
 */
package com.solnevo.camera.upload

import com.solnevo.camera.app
import com.solnevo.camera.data.DeviceStore
import com.solnevo.camera.data.XvisApi
import com.solnevo.camera.enroll
import com.solnevo.camera.idleUntil
import com.solnevo.camera.stubs.Host
import com.solnevo.camera.stubs.XvisStubServer
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadQueueTest {

    private lateinit var server: XvisStubServer
    private lateinit var store: DeviceStore
    private lateinit var api: XvisApi
    private lateinit var session: String
    private val queues = mutableListOf<UploadQueue>()

    @Before
    fun boot() {
        server = Host.boot()
        store = enroll()
        api = XvisApi(app)
        session = api.sessionStart(null)
    }

    @After
    fun stop() = queues.forEach { it.stop() }

    private fun queue() = UploadQueue(app, api, store).also { queues += it }

    /**
     * Writes the timestamp as the file body, so each chunk has non-empty content of its own.
     */
    private fun spooled(recordedAt: String) =
        File(UploadQueue.spoolDir(app), UploadQueue.isoToFileName(recordedAt)).apply { writeText(recordedAt) }

    @Test
    fun fileNamesRoundTripAndForeignNamesAreRefused() {
        val iso = "2026-07-09T10:15:42.123Z"
        // Colons and the dot become hyphens and .mp4 is appended; fileNameToIso reverses this.
        assertEquals("2026-07-09T10-15-42-123Z.mp4", UploadQueue.isoToFileName(iso))
        assertEquals(iso, UploadQueue.fileNameToIso(UploadQueue.isoToFileName(iso)))
        assertNull(UploadQueue.fileNameToIso("holiday.mp4"))
    }

    @Test
    fun recoveredSpoolWaitsForTheSessionThenUploadsOldestFirst() {
        val newer = spooled("2026-07-09T10:16:12.000Z")
        val older = spooled("2026-07-09T10:15:42.000Z")
        val foreign = File(UploadQueue.spoolDir(app), "holiday.mp4").apply { writeText("x") }
        val queue = queue()
        queue.recoverSpool()
        assertEquals(2, queue.depth)
        // recoverSpool counts only the two names that parse as timestamps and deletes the foreign
        // file.
        assertFalse(foreign.exists())

        queue.start()
        Thread.sleep(500)
        // Without a sessionId nothing is sent, even after half a second.
        assertTrue(server.uploads.isEmpty())
        queue.sessionId = session
        idleUntil { store.uploadedChunks == 2 }
        // Uploads are keyed by session and recording time, and the older chunk arrives first even
        // though it was written second.
        assertEquals(listOf("$session/2026-07-09T10:15:42.000Z.mp4", "$session/2026-07-09T10:16:12.000Z.mp4"), server.uploads.keys.toList())
        assertFalse(older.exists() || newer.exists())
    }

    @Test
    fun rejectedTokenIsReMintedAndAnEndedSessionDiscards() {
        val queue = queue().apply { sessionId = session; start() }
        val mints = server.tokenMints.get()
        server.revokeTokens()
        queue.enqueue(UploadQueue.PendingChunk(spooled("2026-07-09T10:15:42.000Z"), "2026-07-09T10:15:42.000Z"))
        idleUntil { store.uploadedChunks == 1 }
        // Revoked tokens make the first upload attempt fail; exactly one extra mint shows the
        // queue re-minted the token and retried.
        assertEquals(mints + 1, server.tokenMints.get())

        server.endSession(session, "ended")
        val late = spooled("2026-07-09T10:16:12.000Z")
        queue.enqueue(UploadQueue.PendingChunk(late, "2026-07-09T10:16:12.000Z"))
        idleUntil { !late.exists() }
        assertEquals(1, store.uploadedChunks)
        assertEquals(1, server.uploads.size)
    }

    @Test
    fun fullQueueEvictsTheOldestChunk() {
        fun sparse(recordedAt: String) = spooled(recordedAt).apply {
            // Each sparse file is three fifths of the cap, so two together exceed MAX_QUEUE_BYTES
            // without writing that much data.
            RandomAccessFile(this, "rw").use { it.setLength(UploadQueue.MAX_QUEUE_BYTES * 3 / 5) }
        }
        val queue = queue()
        val oldest = sparse("2026-07-09T10:15:42.000Z")
        val newest = sparse("2026-07-09T10:16:12.000Z")
        queue.enqueue(UploadQueue.PendingChunk(oldest, "2026-07-09T10:15:42.000Z"))
        queue.enqueue(UploadQueue.PendingChunk(newest, "2026-07-09T10:16:12.000Z"))
        assertEquals(1, queue.depth)
        assertFalse(oldest.exists())
        assertTrue(newest.exists())
        newest.delete()
    }
}
