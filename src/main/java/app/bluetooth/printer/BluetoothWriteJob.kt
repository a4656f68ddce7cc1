/*
 * Sends one byte payload to a printer as a series of GATT characteristic writes, reports progress
 * as events and answers the method-channel result at most once. sendNext drives the job and stops
 * while any of three waits is open: a with-response write callback, a query-state reply, or
 * flow-control credits. writeChunk issues each piece. After a no-response write it records the
 * piece and schedules sendNext again after the pacing delay; a with-response write sets
 * awaitingWriteCallback and keeps pendingBytes. onNotification feeds credits, a chunk-size
 * announcement and free-space replies back into the loop. Rejected writes go to retry with delays,
 * then to shrinkChunks, then to fail. The timers run on plugin.mainHandler, and complete, fail and
 * cancel share the finished flag.
 */
package app.bluetooth.printer

import android.bluetooth.BluetoothGattCharacteristic
import io.flutter.plugin.common.MethodChannel

internal class BluetoothWriteJob(
    val plugin: BluetoothPrinterPlugin,
    val session: ActiveSession,
    val jobId: String,
    val jobIndex: Int,
    val data: ByteArray,
    totalBytes: Int,
    chunkCount: Int,
    writeProfile: String,
    val preferNoResponse: Boolean,
    val interChunkDelayMs: Int,
    timeoutMs: Int,
    val result: MethodChannel.Result,
) {
    /**
     * complete, fail and cancel each compareAndSet this flag, so only the first terminal call
     * removes timers and answers result, and any later call does nothing.
     */
    @JvmField val finished = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Each terminal path (cancel, fail and complete) removes this timeout, so it cannot fire after
     * the job has ended.
     */
    val timeoutRunnable = Runnable { fail("bluetooth_timeout", "write_delivery_timeout") }
    var chunks: List<ByteArray> = emptyList()
    var chunkIndex = 0
    /**
     * Counts the bytes of chunks[chunkIndex] already accepted, because a query-state window can
     * split one chunk into several native writes.
     */
    var chunkOffset = 0
    var chunkSize = 0
    var flowControl = false
    /**
     * Capped at 3 in onNotification, taken before each write and given back when the write is
     * rejected or throws.
     */
    var credits = 0
    /**
     * Free printer buffer in bytes in query-state mode; when it reaches zero or below, sendNext
     * asks for the state again.
     */
    var remainingWindow = 0
    @JvmField var awaitingCredit = false
    var stateTimer: Runnable? = null
    var creditTimer: Runnable? = null
    var pendingTask: java.util.concurrent.Future<*>? = null
    var pendingBytes: ByteArray? = null
    var awaitingWriteCallback = false
    @JvmField var awaitingQueryState = false
    var useQueryState = false
    var withoutResponse = false
    /**
     * Data writes and state queries keep separate retry counts, each reset after an accepted write
     * of its kind.
     */
    var retryCount = 0
    var queryRetries = 0
    /**
     * Set before every native call, even one that is rejected, so error reports treat delivery as
     * unknown from the first attempt.
     */
    @Volatile var nativeWriteInvoked = false
    @Volatile var bytesAccepted = 0
    var nativeChunkCount = 0
    var maxNativeChunk = 0
    var reportedChunkSize = 0

    /**
     * When a native write was attempted, the GATT link and the socket are torn down because the
     * printer may hold part of the payload. With rejected false the job ends without answering
     * result. For example, with 1000 bytes and 400 accepted after a write, partialWrite is true
     * and retrySafe is false.
     */
    fun cancel(reason: String, rejected: Boolean) {
        if (finished.compareAndSet(false, true)) {
            plugin.mainHandler.removeCallbacks(timeoutRunnable)
            stateTimer?.let { plugin.mainHandler.removeCallbacks(it) }
            creditTimer?.let { plugin.mainHandler.removeCallbacks(it) }
            pendingTask?.cancel(true)
            // Read once so the teardown and the reported fields use the same value.
            val invoked = nativeWriteInvoked
            if (invoked) {
                try {
                    session.gatt?.disconnect()
                    session.gatt?.close()
                } catch (ignored: Exception) {
                }
                BluetoothPrinterPlugin.closeQuietly(session.socket)
            }
            // Clears the plugin slot only while it still holds this job, so a newer job stored
            // there is kept.
            if (plugin.writeJob === this) {
                plugin.writeJob = null
            }
            if (rejected) {
                result.error(
                    "bluetooth_operation_cancelled",
                    "Bluetooth write cancelled",
                    mapOf(
                        "jobId" to jobId,
                        "sessionToken" to session.token,
                        "bytesAcceptedByApi" to bytesAccepted,
                        "nativeWriteInvoked" to invoked,
                        "sessionInvalidated" to invoked,
                        "partialWrite" to (invoked && bytesAccepted < data.size),
                        "retrySafe" to !invoked,
                        "reason" to reason,
                    ),
                )
            }
        }
    }

    /**
     * Answers result with an error, then disconnects the plugin session if a native write was
     * attempted and that session is still current. Because the error is sent first,
     * sessionInvalidated reflects the state before the disconnect.
     */
    fun fail(code: String, message: String) {
        if (finished.compareAndSet(false, true)) {
            plugin.mainHandler.removeCallbacks(timeoutRunnable)
            stateTimer?.let { plugin.mainHandler.removeCallbacks(it) }
            creditTimer?.let { plugin.mainHandler.removeCallbacks(it) }
            pendingTask?.cancel(true)
            if (plugin.writeJob === this) {
                plugin.writeJob = null
            }
            val invoked = nativeWriteInvoked
            result.error(
                code,
                message,
                mapOf(
                    "jobId" to jobId,
                    "sessionToken" to session.token,
                    "bytesAcceptedByApi" to bytesAccepted,
                    "nativeWriteInvoked" to invoked,
                    "sessionInvalidated" to (invoked && plugin.session === session),
                    "partialWrite" to (invoked && bytesAccepted < data.size),
                    "retrySafe" to false,
                    "delivery" to if (invoked) "unknown" else "notInvoked",
                ),
            )
            if (invoked && plugin.session === session) {
                plugin.disconnectSession("bluetooth_write_failed")
            }
        }
    }

    fun complete(resultMap: Map<String, Any?>) {
        if (finished.compareAndSet(false, true)) {
            plugin.mainHandler.removeCallbacks(timeoutRunnable)
            stateTimer?.let { plugin.mainHandler.removeCallbacks(it) }
            creditTimer?.let { plugin.mainHandler.removeCallbacks(it) }
            if (plugin.writeJob === this) {
                plugin.writeJob = null
            }
            result.success(resultMap)
        }
    }

    /**
     * The preferred characteristic is used only in no-response or query-state mode; if it is absent,
     * the default write characteristic is used.
     */
    fun pickCharacteristic() =
        (if (preferNoResponse || useQueryState) session.preferredCharacteristic else null) ?: session.writeCharacteristic

    fun sendNext() {
        if (finished.get() || awaitingWriteCallback || awaitingQueryState || awaitingCredit) return
        // All chunks are written. The reported nativeChunkSize is the larger of the biggest single
        // write and the current chunkSize, so a job limited to 120-byte windows with chunkSize 180
        // reports 180.
        if (chunkIndex >= chunks.size) {
            val largestObservedWrite = maxOf(maxNativeChunk, chunkSize)
            complete(
                mapOf(
                    "jobId" to jobId,
                    "chunkIndex" to jobIndex,
                    "sessionToken" to session.token,
                    "status" to "success",
                    "writeType" to if (useQueryState) "queryState" else if (withoutResponse) "withoutResponse" else "withResponse",
                    "delivery" to "acceptedByOsTransport",
                    "bytesSent" to data.size,
                    "bytesAcceptedByApi" to bytesAccepted,
                    "nativeChunkCount" to nativeChunkCount,
                    "nativeChunkSize" to largestObservedWrite,
                    "partialWrite" to false,
                    "retrySafe" to false,
                    "mtu" to session.mtu,
                ),
            )
            return
        }
        if (useQueryState && remainingWindow <= 0) {
            sendQueryState()
            return
        }
        // Arms a one-second credit timeout. The early return at the top of sendNext keeps this
        // from being armed twice while the wait is open.
        if (flowControl && credits <= 0) {
            if (!awaitingCredit && !finished.get()) {
                awaitingCredit = true
                val timeout = Runnable { fail("bluetooth_timeout", "credit_delivery_timeout") }
                creditTimer = timeout
                plugin.mainHandler.postDelayed(timeout, 1_000L)
            }
            return
        }
        val source = chunks[chunkIndex]
        // Takes the part of the current chunk from chunkOffset to its end, that is, what is still
        // unsent.
        val piece = source.copyOfRange(chunkOffset, source.size)
        // Writes only what fits in the window. For example, with a 180-byte piece and a window of
        // 100, 100 bytes go out, chunkOffset moves to 100, the window drops to 0 and the next
        // sendNext sends a state query.
        if (useQueryState && piece.size > remainingWindow) {
            writeChunk(piece.copyOf(maxOf(1, remainingWindow)))
            return
        }
        writeChunk(piece)
    }

    /**
     * Fails at once when the GATT link or a writable characteristic is missing; otherwise it makes
     * one native write of the piece.
     */
    fun writeChunk(piece: ByteArray) {
        val gatt = session.gatt
        if (gatt == null) {
            fail("bluetooth_not_connected", "GATT session is closed")
            return
        }
        val characteristic = pickCharacteristic()
        if (characteristic == null) {
            fail("bluetooth_characteristic_not_found", "No writable GATT characteristic")
            return
        }
        // The credit is taken before the call and given back below on rejection or exception, so a
        // failed attempt does not use up the window.
        if (flowControl) {
            credits -= 1
        }
        try {
            nativeWriteInvoked = true
            characteristic.writeType = if (withoutResponse) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
            characteristic.value = piece
            val accepted = gatt.writeCharacteristic(characteristic)
            if (!accepted) {
                if (flowControl) {
                    credits += 1
                }
                retry("GATT rejected the write", false)
                return
            }
            retryCount = 0
            // A with-response write is counted only when its callback arrives, so the piece is
            // kept and the loop waits on awaitingWriteCallback.
            if (!withoutResponse) {
                pendingBytes = piece
                awaitingWriteCallback = true
            } else {
                // A no-response write counts as accepted as soon as the API takes it.
                recordWritten(piece)
                // Writes without response are paced before the next piece goes out.
                val delay = interChunkDelayMs.toLong()
                if (!finished.get()) {
                    // interChunkDelayMs is the pacing gap between unacknowledged writes.
                    plugin.mainHandler.postDelayed({ sendNext() }, maxOf(0L, delay))
                }
            }
        } catch (error: Exception) {
            if (flowControl) {
                credits += 1
            }
            fail("bluetooth_write_failed", error.message ?: "GATT write failed")
        }
    }

    /**
     * Returns false when chunkSize is already 20 or less, or when every byte has been accepted.
     * For example, 25 drops to 20 and 20 cannot drop further.
     */
    fun shrinkChunks(): Boolean {
        // Step the chunk size down by 10 bytes, never below 20.
        val current = chunkSize
        val smaller = if (current > 20) maxOf(20, current - 10).takeIf { it < current } else null
        if (smaller == null || bytesAccepted >= data.size) {
            return false
        }
        pendingBytes = null
        chunkSize = smaller
        // The shared session limit only ever decreases, so later jobs start from the smaller size.
        session.maxChunkSize = session.maxChunkSize?.let { minOf(it, smaller) } ?: smaller
        // Re-splits only the unaccepted tail and starts it from index 0. With 1000 bytes, 360
        // accepted and a size change from 180 to 170, the 640 remaining bytes become chunks of
        // 170, 170, 170 and 130.
        chunks = splitWriteBytes(data.copyOfRange(bytesAccepted, data.size), smaller)
        chunkIndex = 0
        chunkOffset = 0
        return true
    }

    /**
     * Writes a fixed three-byte query without response and then waits up to two seconds for
     * onNotification to report the free buffer space.
     */
    fun sendQueryState() {
        if (finished.get() || awaitingQueryState) return
        val gatt = session.gatt
        if (gatt == null) {
            fail("bluetooth_not_connected", "GATT session is closed")
            return
        }
        val characteristic = pickCharacteristic()
        if (characteristic == null) {
            fail("bluetooth_characteristic_not_found", "No writable GATT characteristic")
            return
        }
        try {
            nativeWriteInvoked = true
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            characteristic.value = byteArrayOf(0x1B, 0x1A, 0x01)
            if (!gatt.writeCharacteristic(characteristic)) {
                retry("GATT rejected the query-state write", true)
                return
            }
            queryRetries = 0
            awaitingQueryState = true
            // Removes any earlier state timer before arming the new one, so only one timeout is
            // pending.
            stateTimer?.let { plugin.mainHandler.removeCallbacks(it) }
            // A missing reply re-sends the query under the retry limit, rather than failing at
            // once. The query is no longer awaited, so sendQueryState sends it again.
            val timeout = Runnable {
                awaitingQueryState = false
                retry("bluetooth_state_timeout", true)
            }
            stateTimer = timeout
            plugin.mainHandler.postDelayed(timeout, 2_000L)
        } catch (error: Exception) {
            fail("bluetooth_write_failed", error.message ?: "GATT query-state write failed")
        }
    }

    /**
     * Acts only while a query is awaited, which drops duplicate or unrequested replies. A free
     * size of zero or less falls back to one chunk; with chunkSize 180, a reply of 0 opens a
     * 180-byte window.
     */
    fun onCreditReceived(freeBytes: Int) {
        if (!awaitingQueryState || finished.get()) return
        awaitingQueryState = false
        stateTimer?.let { plugin.mainHandler.removeCallbacks(it) }
        stateTimer = null
        remainingWindow = if (freeBytes > 0) freeBytes else chunkSize
        sendNext()
    }

    fun onNotification(notificationGatt: android.bluetooth.BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // Notifications from any GATT object other than this session's are ignored.
        if (finished.get() || session.gatt !== notificationGatt) return
        val uuid = characteristic.uuid.toString().lowercase(java.util.Locale.ROOT)
        // Flow-control notifications: 1 grants credits, 2 announces a chunk size.
        if (flowControl && uuid.contains("ff03") && value.isNotEmpty()) {
            when (value[0].toInt() and 0xff) {
                1 -> if (value.size >= 2) {
                    // A grant cannot raise credits above 3; with 1 credit, a grant of 5 leaves 3.
                    credits = minOf(3, credits + (value[1].toInt() and 0xff))
                    if (awaitingCredit && credits > 0) {
                        awaitingCredit = false
                        creditTimer?.let { plugin.mainHandler.removeCallbacks(it) }
                        creditTimer = null
                        sendNext()
                    }
                }
                2 -> if (value.size >= 3) {
                    // Reads a little-endian 16-bit size, so the bytes 2, 0xB4, 0x00 give 180.
                    val size = (value[1].toInt() and 0xff) or ((value[2].toInt() and 0xff) shl 8)
                    // The size is applied only before anything has been written, so re-splitting
                    // the whole payload cannot send any byte twice.
                    if (size > 0 && chunkIndex == 0 && bytesAccepted == 0) {
                        chunkSize = size
                        session.maxChunkSize = session.maxChunkSize?.let { minOf(it, size) } ?: size
                        chunks = splitWriteBytes(data, chunkSize)
                    }
                }
            }
        }
        if (useQueryState) {
            // State replies carry the free buffer space, counted in chunks (0x00) or in bytes (0x01).
            var marker = PayUtils.indexOf(value, intArrayOf(0x1B, 0x1A, 0x00))
            // The marker must be followed by at least two more bytes, because the count sits at
            // offsets 3 and 4 after it.
            if (marker >= 0 && value.size >= marker + 5) {
                // The count is in chunks, so 3 chunks with chunkSize 180 give a 540-byte window.
                onCreditReceived(((value[marker + 3].toInt() and 0xff) or ((value[marker + 4].toInt() and 0xff) shl 8)) * chunkSize)
                return
            }
            marker = PayUtils.indexOf(value, intArrayOf(0x1B, 0x1A, 0x01))
            if (marker >= 0 && value.size >= marker + 5) {
                onCreditReceived((value[marker + 3].toInt() and 0xff) or ((value[marker + 4].toInt() and 0xff) shl 8))
                return
            }
            // On that one characteristic, a reply containing this two-byte sequence opens a window
            // of one chunk.
            if (uuid.contains("49535343-1e4d-4bd9-ba61-23c647249616") && PayUtils.indexOf(value, intArrayOf(0x1D, 0x99)) >= 0) {
                onCreditReceived(0)
            }
        }
    }

    fun retry(message: String, queryState: Boolean) {
        val attempts = if (queryState) queryRetries else retryCount
        // Data writes and state queries keep separate counters. The attempt count indexes
        // PayUtils.retryDelaysMs, so that table needs at least 8 entries.
        if (attempts < 8) {
            // attempts is taken before the increment, so the delay indices run from 0 to 7.
            if (queryState) queryRetries++ else retryCount++
            plugin.mainHandler.postDelayed({ if (queryState) sendQueryState() else sendNext() }, PayUtils.retryDelaysMs[attempts])
        } else if (!queryState && shrinkChunks()) {
            retryCount = 0
            plugin.mainHandler.post { sendNext() }
        } else {
            fail("bluetooth_write_failed", message)
        }
    }

    /**
     * Advances the write position and, in query-state mode, shrinks the window. If chunkIndex is
     * past the end, getOrNull gives size 0, so the index still moves on.
     */
    fun recordWritten(piece: ByteArray) {
        bytesAccepted += piece.size
        nativeChunkCount += 1
        maxNativeChunk = maxOf(maxNativeChunk, piece.size)
        if (useQueryState) {
            remainingWindow -= piece.size
        }
        chunkOffset += piece.size
        if (chunkOffset >= chunks.getOrNull(chunkIndex)?.size ?: 0) {
            chunkIndex += 1
            chunkOffset = 0
        }
        reportProgress()
    }

    fun reportProgress() {
        plugin.sendEvent(
            "onBluetoothPrinterWriteProgress",
            mapOf(
                "jobId" to jobId,
                "deviceId" to session.device.address,
                "bluetoothType" to session.type,
                "sessionToken" to session.token,
                "jobBytesAcceptedByApi" to bytesAccepted,
                "bytesAcceptedByApi" to bytesAccepted,
                "totalBytes" to data.size,
            ),
        )
    }

    private fun splitWriteBytes(bytes: ByteArray, size: Int): List<ByteArray> {
        require(size > 0) { "chunkSize must be positive" }
        if (bytes.isEmpty()) {
            return emptyList()
        }
        // The capacity is the ceiling of the byte count over the size; 1000 bytes at size 180 give
        // 6 chunks, the last one 100 bytes long.
        val pieces = ArrayList<ByteArray>((bytes.size + size - 1) / size)
        var start = 0
        while (start < bytes.size) {
            val end = minOf(bytes.size, start + size)
            pieces.add(bytes.copyOfRange(start, end))
            start = end
        }
        return pieces
    }
}
