/*
 * Runs one of several deferred steps chosen by an integer type code, covering AMPS channel calls
 * and a Bluetooth printer's classic SPP connect, read and write flow. Type 7 does the blocking
 * RFCOMM connect and hands its outcome to the plugin's main handler as type 8 on success or type 9
 * on failure. Type 8 builds an ActiveSession, completes the pending result and starts a type 10
 * reader on the plugin executor, which posts each received block as a type 11 notify event. Steps
 * share the plugin's connectOperation and session fields and compare them by identity, so work for
 * a replaced operation or session is dropped. Type 13 writes a ClassicPlan's chunks, and type 14
 * advances descriptor writes for a GATT operation.
 */
package ads.amps.bridge

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothSocket
import app.bluetooth.printer.BluetoothPrinterPlugin
import app.bluetooth.printer.BluetoothWriteJob
import app.bluetooth.printer.ClassicPlan
import app.bluetooth.printer.ConnectOperation
import app.bluetooth.printer.ActiveSession
import app.bluetooth.printer.TimeoutTask
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * Runnable that performs one of several deferred actions, selected by [type].
 */
class ActionTask(val type: Int, val target: Any?, val payload: Any?, val extra: Any?) :
    Runnable {

    override fun run() {
        // Each branch casts target, payload and extra to the types its code expects, so an
        // ActionTask built with the wrong objects for its type throws here.
        when (type) {
            // Type 0 sends payload as the method name and extra as the arguments over the AMPS
            // plugin channel; nothing is sent when the channel is null.
            0 -> (target as AmpsPlugin).channel?.invokeMethod(payload as String, extra)
            7 -> {
                target as ConnectOperation
                payload as UUID
                extra as BluetoothPrinterPlugin
                // Declared outside the try so the catch can close a socket that was created but
                // failed to connect.
                var socket: BluetoothSocket? = null
                try {
                    socket = target.device.createRfcommSocketToServiceRecord(payload)
                    // Stored on the operation before connect() so the socket is reachable through
                    // the operation while connect() blocks.
                    target.socket = socket
                    socket.connect()
                    // Only the connected socket reaches type 8; on failure the socket is closed
                    // first and type 9 gets the exception.
                    extra.mainHandler.post(ActionTask(8, extra, target, socket))
                } catch (error: Exception) {
                    BluetoothPrinterPlugin.closeQuietly(socket)
                    extra.mainHandler.post(ActionTask(9, extra, target, error))
                }
            }
            8 -> {
                target as BluetoothPrinterPlugin
                extra as BluetoothSocket
                // Drops a late connect: if the plugin was disposed or a newer ConnectOperation
                // replaced this one, the socket is closed and no session is made.
                if (target.disposed || target.connectOperation !== payload as ConnectOperation) {
                    BluetoothPrinterPlugin.closeQuietly(extra)
                    return
                }
                val connection = payload
                val device = payload.device
                val session = ActiveSession(
                    type = "classic",
                    device = device,
                    token = BluetoothPrinterPlugin.newSessionToken(),
                    socket = extra,
                    stream = extra.outputStream,
                )
                // Session is installed before the reader starts, since the type 10 loop runs only
                // while target.session is this exact session.
                target.session = session
                target.connectOperation = null

                val details = mapOf(
                    "operationId" to connection.operationId,
                    "deviceId" to device.address,
                    "bluetoothType" to "classic",
                    "status" to "connected",
                    "transport" to "spp",
                    "sessionToken" to session.token,
                    "resolvedClassicProfile" to mapOf(
                        "profileId" to connection.profileId,
                        "profileRevision" to "android-spp-legacy-write-v10-zero-grace-test",
                        "sppUuid" to BluetoothPrinterPlugin.sppUuid.toString(),
                        "secure" to true,
                        "nativeChunkSize" to 0,
                        "interChunkDelayMs" to 0L,
                        "normalPostWriteGraceMs" to 0,
                        "largePayloadThresholdBytes" to 50000,
                        "largePayloadExtraGraceMs" to 0,
                        "connectTimeoutCapMs" to 10000,
                        "writeTimeoutCapMs" to 180000,
                    ),
                )
                // closed makes result.success run at most once, and its pending timeout is
                // cancelled at the same time.
                if (!connection.closed) {
                    connection.closed = true
                    val plugin = connection.plugin
                    plugin.mainHandler.removeCallbacks(connection.timeoutTask)
                    if (plugin.connectOperation === connection) {
                        plugin.connectOperation = null
                    }
                    connection.result.success(details)
                }
                // Sent even when the operation was already closed, so listeners still learn the
                // session token.
                target.sendConnectionState(connection, "connected", session.token)

                // Without an input stream no reader starts, but the session stays installed.
                val input = session.socket?.inputStream ?: return
                // read() blocks, so the reader runs on the executor rather than the main handler.
                target.executor.execute(ActionTask(10, target, session, input))
            }
            9 -> {
                target as BluetoothPrinterPlugin
                val connection = payload as ConnectOperation
                // Only the current operation is failed; a failure for a replaced operation is
                // ignored.
                if (target.connectOperation === connection) {
                    val error = extra as Exception
                    // SocketTimeoutException maps to spp_connect_timeout and any other exception
                    // to spp_connect_failed; a null message falls back to a fixed text.
                    val code = if (error is SocketTimeoutException) "spp_connect_timeout" else "spp_connect_failed"
                    connection.fail(code, error.message ?: "SPP connection failed")
                }
            }
            10 -> {
                target as BluetoothPrinterPlugin
                val input = extra as InputStream
                val session = payload as ActiveSession
                // At most 1024 bytes per read, so a larger incoming burst arrives as several
                // notify events.
                val buffer = ByteArray(1024)
                // The loop ends when the plugin is disposed, the session is replaced, read reports
                // end of stream with -1, or read throws an IOException.
                while (!target.disposed && target.session === session) {
                    try {
                        val count = input.read(buffer)
                        if (count <= 0) {
                            break
                        }
                        // The buffer is reused by the next read while the posted task waits, so
                        // each block is copied; a count of 3 yields a 3-byte array.
                        val bytes = buffer.copyOf(count)
                        target.mainHandler.post(ActionTask(11, target, session, bytes))
                    } catch (_: IOException) {
                        break
                    }
                }
            }
            11 -> {
                target as BluetoothPrinterPlugin
                // Bytes read for a session that is no longer current are dropped.
                if (target.session !== payload as ActiveSession) {
                    return
                }
                val session = payload
                // notifySequence counts per session, so the first notify sends 1.
                session.notifySequence += 1
                target.sendEvent(
                    "onBluetoothPrinterNotify",
                    mapOf(
                        "deviceId" to session.device.address,
                        "bluetoothType" to "classic",
                        "transport" to "spp",
                        "sessionToken" to session.token,
                        "sequence" to session.notifySequence,
                        "bytes" to (extra as ByteArray).toList(),
                    ),
                )
            }
            12 -> {
                target as BluetoothPrinterPlugin
                // Event calls are dropped once the plugin is disposed.
                if (!target.disposed) {
                    target.channel?.invokeMethod(
                        payload as String,
                        extra as Map<String, Any?>?,
                    )
                }
            }
            13 -> {
                target as ClassicPlan
                payload as BluetoothWriteJob
                extra as BluetoothPrinterPlugin
                try {
                    // finished is checked before each chunk, so a job finished elsewhere stops
                    // between chunks, while a write already in progress still completes.
                    for (index in 0 until target.chunks.size) {
                        if (payload.finished.get()) return
                        val output = payload.session.stream
                            ?: throw IOException("SPP output is closed")
                        // Set before write(), so it is true even when that write throws.
                        payload.nativeWriteInvoked = true
                        output.write(target.chunks[index])
                        output.flush()
                        // Running total of bytes written and flushed; chunks of 512 and 200 bytes
                        // give 512 and then 712.
                        payload.bytesAccepted += target.chunks[index].size
                        extra.mainHandler.post(TimeoutTask(payload, 5))
                        // The delay falls only between chunks, never after the last one, and a
                        // value of 0 skips it.
                        if (target.interChunkDelayMs > 0 && index + 1 < target.chunks.size) {
                            Thread.sleep(target.interChunkDelayMs)
                        }
                    }
                    // Reached only after every chunk was written without the job finishing.
                    extra.mainHandler.post(DispatchRunnable(21, payload, target))
                } catch (_: InterruptedException) {
                    // An interrupt posts a TimeoutTask instead of the error path, unless the job
                    // already finished.
                    if (!payload.finished.get()) {
                        extra.mainHandler.post(
                            TimeoutTask(payload, 6),
                        )
                    }
                } catch (error: Exception) {
                    // Other exceptions go to the main handler with the error, again only if the
                    // job has not finished.
                    if (!payload.finished.get()) {
                        extra.mainHandler.post(DispatchRunnable(20, payload, error))
                    }
                }
            }
            14 -> {
                target as BluetoothPrinterPlugin;
                // The next descriptor is written only while this operation is still current and
                // the callback's gatt is the one the operation holds.
                if (target.connectOperation === payload as ConnectOperation && payload.gatt === extra as BluetoothGatt) {
                    payload.writeNextDescriptor(extra);
                }
            }
        }
    }
}
