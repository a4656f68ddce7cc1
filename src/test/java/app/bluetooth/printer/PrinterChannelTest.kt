/*
 * Drives the app's "tomato_label/printer" method channel the way Dart would, through RunningApp's
 * dart, and checks three things: the replies, the events the app sends back on the same channel,
 * and the bytes Printer received. A call made with waitMs 0 returns a reply that is still pending;
 * it fills in once the main looper is idled or DartSide settles. Every helper sends its arguments
 * on top of the same base map, so each test only adds what it varies. Printer is switched on, and
 * permissions are granted, before any call that needs the adapter.
 */
package app.bluetooth.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.km.flutter_label_app.MainActivity
import host.AndroidHost
import host.DartSide
import host.Printer
import host.RunningApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class PrinterChannelTest {
    /**
     * RunningApp starts the app for each test; the getters below read it on every use, so they
     * always see that run's objects.
     */
    @get:Rule
    val app = RunningApp()
    private val controller get() = app.controller
    private val activity get() = app.activity
    private val dart get() = app.dart

    /**
     * The seed 7 gives the same 600 bytes on every run, and the chunk counts checked below are
     * derived from that size.
     */
    private val payload = Random(7).nextBytes(600)

    /**
     * Scanning and connecting need both runtime permissions; deniedPermissionIsAnswered
     * deliberately skips this step.
     */
    private fun grant() = shadowOf(activity.application)
        .grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")

    /**
     * Every call carries contractVersion 2 and Printer's address. Because the right-hand map wins
     * in Map plus, a test can override either value, as the "nope" deviceId does in
     * harmlessMistakesAreAnswered.
     */
    private fun call(method: String, arguments: Map<String, Any?> = emptyMap(), waitMs: Long = 3000) =
        dart.call("tomato_label/printer", method, mapOf("contractVersion" to 2, "deviceId" to Printer.ADDRESS) + arguments, waitMs)

    /**
     * Advances the main looper's clock, so delayed work such as a discovery window or a pairing
     * timeout runs.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The messages the app sent to Dart on the printer channel, in order, filtered by method name.
     */
    private fun events(name: String) = dart.calls("tomato_label/printer").filter { it.method == name }.map { it.arguments as Map<*, *> }

    /**
     * The MTU is set on Printer before the connect call so that the session can use it. The
     * returned sessionToken must be sent back as expectedSessionToken on every later write.
     */
    private fun connect(type: String, mtu: Int = 247): String {
        Printer.switchOn()
        Printer.mtu = mtu
        grant()
        val reply = call("connectBluetoothPrinter", mapOf("bluetoothType" to type, "operationId" to "c1"))
        return (reply.value as Map<*, *>)["sessionToken"] as String
    }

    /**
     * jobId "j1" is the id that cancelBluetoothPrinterOperation targets in the cancel test.
     */
    private fun write(type: String, token: String, extra: Map<String, Any?> = emptyMap(), waitMs: Long = 5000) =
        call(
            "writeBluetoothPrinter",
            mapOf("bluetoothType" to type, "expectedSessionToken" to token, "jobId" to "j1", "bytes" to payload) + extra,
            waitMs,
        )

    @Test
    fun discoversThePrinterOverBleAndClassic() {
        Printer.switchOn()
        grant()
        // With waitMs 0 the call returns while the 1000 ms scan is still running; idle(1000) ends
        // the window, and only then is the reply's device list filled in.
        val ble = dart.call("tomato_label/printer", "discoverBluetoothPrinters", mapOf("timeoutMs" to 1000), waitMs = 0)
        idle(1000)
        val devices = (ble.value as Map<*, *>)["devices"] as List<*>
        assertEquals(listOf(Printer.NAME), devices.map { (it as Map<*, *>)["name"] })
        assertEquals("completed", events("onBluetoothDiscoveryState").last()["state"])

        // A requestId given to classic discovery is echoed on each onBluetoothPrinterFound event.
        val classic = call("discoverBluetoothPrinters", mapOf("bluetoothType" to "classic", "requestId" to "r1"))
        assertEquals("classic", ((classic.value as Map<*, *>)["devices"] as List<*>).map { (it as Map<*, *>)["bluetoothType"] }.single())
        assertEquals("r1", events("onBluetoothPrinterFound").last()["requestId"])
    }

    @Test
    fun pairedPrintersAreListedOnlyWhenAskedAndDiscoveryStops() {
        Printer.switchOn()
        grant()
        call("pairBluetoothPrinter", mapOf("bluetoothType" to "classic", "operationId" to "p1"))
        Printer.reset() // bonded, but no longer found by discovery
        // With includePaired false, the bonded printer that discovery no longer finds produces no
        // found event; the next call leaves the flag at its default and does report it as bonded.
        call("discoverBluetoothPrinters", mapOf("bluetoothType" to "classic", "includePaired" to false), waitMs = 0)
        assertEquals(emptyList<Any>(), events("onBluetoothPrinterFound"))
        val request = call("discoverBluetoothPrinters", mapOf("bluetoothType" to "classic"), waitMs = 0)
        assertEquals("bonded", events("onBluetoothPrinterFound").single()["pairState"])
        // Stopping answers the stop call itself and also completes the still-pending discovery
        // reply with the same status.
        assertEquals(mapOf("status" to "stopped"), call("stopBluetoothDiscovery").value)
        assertEquals("stopped", (request.value as Map<*, *>)["status"])
    }

    @Test
    fun pairsWithThePinThePrinterAsksFor() {
        Printer.switchOn(pin = "0000")
        grant()
        // Pairing waits for a PIN, so the reply has no kind yet; it stays unanswered until
        // submitBluetoothPairingPin supplies "0000".
        val pairing = call("pairBluetoothPrinter", mapOf("bluetoothType" to "classic", "operationId" to "p1"), waitMs = 0)
        assertEquals("p1", events("onBluetoothPrinterPinRequired").single()["operationId"])
        assertNull(pairing.kind)
        assertEquals("submitted", (call("submitBluetoothPairingPin", mapOf("operationId" to "p1", "pin" to "0000")).value as Map<*, *>)["status"])
        assertEquals("bonded", (pairing.value as Map<*, *>)["status"])
        // Once bonded, the operation p1 no longer exists, so a second PIN for it is refused.
        assertEquals("bluetooth_pairing_not_found", call("submitBluetoothPairingPin", mapOf("operationId" to "p1", "pin" to "0000")).code)
    }

    @Test
    fun pairingTimesOutWithoutAPin() {
        Printer.switchOn(pin = "0000")
        grant()
        // timeoutMs 1000 followed by idle(1000) lets the timer fire before any PIN arrives.
        val pairing = call("pairBluetoothPrinter", mapOf("bluetoothType" to "classic", "operationId" to "p1", "timeoutMs" to 1000), waitMs = 0)
        idle(1000)
        assertEquals("bluetooth_pairing_timeout", pairing.code)
    }

    @Test
    fun writesReachThePrinterOverBleInMtuSizedChunks() {
        val token = connect("ble", mtu = 100)
        val reply = write("ble", token).value as Map<*, *>
        assertArrayEquals(payload, Printer.received.toByteArray())
        // At MTU 100 the chunk is 97 bytes (100 − 3). 600 bytes then need 7 chunks: 6 × 97 = 582,
        // leaving 18 for the last chunk.
        assertEquals(97, reply["nativeChunkSize"])
        assertEquals(7, reply["nativeChunkCount"])
        // The final progress event counts the whole 600-byte payload as accepted.
        assertEquals(600, events("onBluetoothPrinterWriteProgress").last()["bytesAcceptedByApi"])
        val status = call("getBluetoothPrinterStatus").value as Map<*, *>
        assertEquals(listOf("connected", token), listOf(status["status"], status["sessionToken"]))
        // Disconnecting answers with the token of the session it closed, and the following status
        // query reports disconnected.
        assertEquals(token, (call("disconnectBluetoothPrinter").value as Map<*, *>)["sessionToken"])
        assertEquals("disconnected", (call("getBluetoothPrinterStatus").value as Map<*, *>)["status"])
    }

    @Test
    fun writesReachThePrinterOverClassicSpp() {
        val token = connect("classic")
        val reply = write("classic", token, mapOf("writeProfile" to "classicDlrleV4", "chunkIndex" to 3)).value as Map<*, *>
        // Over classic the chunk is 100 bytes whatever the MTU, so 600 bytes make 6 chunks; the
        // given chunkIndex 3 is echoed back unchanged.
        assertEquals(listOf(6, 100, 3), listOf(reply["nativeChunkCount"], reply["nativeChunkSize"], reply["chunkIndex"]))
        // The classic reply can arrive before every byte has landed, so settle waits up to 2000 ms
        // until all 600 bytes are received.
        DartSide.settle(2000) { Printer.received.size() == payload.size }
        assertArrayEquals(payload, Printer.received.toByteArray())
        // A write whose expectedSessionToken is not the current token is refused as stale.
        assertEquals("bluetooth_stale_session", write("classic", "old").code)
    }

    @Test
    fun aBusyWriteIsRetriedAndAFailedOneSentInSmallerChunks() {
        val token = connect("ble")
        // Printer fails the next three writes with these statuses, in this order.
        Printer.failWrites.addAll(listOf(132, 132, 133))
        val reply = write("ble", token, mapOf("writeMode" to "with_response"), waitMs = 0)
        idle(5000)
        // The final chunk size of 234 is below the 244 (247 − 3) that the default MTU gives, yet
        // the payload still arrives complete.
        assertEquals(234, (reply.value as Map<*, *>)["nativeChunkSize"])
        assertArrayEquals(payload, Printer.received.toByteArray())
    }

    @Test
    fun anUnansweredStateQueryIsSentAgainAndTheReplyOpensTheWindow() {
        val token = connect("ble")
        val reply = write("ble", token, mapOf("writeProfile" to "queryState"), waitMs = 0)
        // After 2100 ms without an answer, Printer holds only 6 bytes and none of the payload;
        // reset empties it, so the later check compares the payload alone.
        idle(2100)
        assertEquals(6, Printer.received.size())
        Printer.received.reset()
        // Printer's reply to the state query; 100 ms later the payload has been sent and the write
        // has been answered.
        Printer.send(byteArrayOf(0x1B, 0x1A, 0x01, 0, 0x58, 0x02))
        idle(100)
        assertEquals("queryState", (reply.value as Map<*, *>)["writeType"])
        assertArrayEquals(payload, Printer.received.toByteArray())
    }

    @Test
    fun aRunningWriteEndsWhenCancelledOrWhenBluetoothGoesOff() {
        val token = connect("ble")
        // A 50 ms pause between chunks keeps the write running long enough for the second write
        // and the cancel to reach it.
        val paced = mapOf("interChunkDelayMs" to 50)
        val cancelled = write("ble", token, paced, waitMs = 0)
        // A second write while the first is still running is refused as busy.
        assertEquals("bluetooth_busy", write("ble", token).code)
        assertEquals(mapOf("status" to "cancelled"), call("cancelBluetoothPrinterOperation", mapOf("jobId" to "j1")).value)
        // Cancelling completes the running write's pending reply with a cancelled error.
        assertEquals("bluetooth_operation_cancelled", cancelled.code)

        val running = write("ble", token, paced, waitMs = 0)
        // Switching the adapter off ends the running write with the reason in its error details,
        // sends exactly one error event, and leaves the status disconnected.
        Printer.switchBluetooth(false)
        DartSide.settle(0) { true }
        assertEquals("bluetooth_disabled", (running.details as Map<*, *>)["reason"])
        assertEquals("bluetooth_disabled", events("onBluetoothPrinterError").single()["code"])
        assertEquals("disconnected", (call("getBluetoothPrinterStatus").value as Map<*, *>)["status"])
    }

    @Test
    fun deniedPermissionIsAnswered() {
        Printer.switchOn()
        val discovery = call("discoverBluetoothPrinters", waitMs = 0)
        // The app requests the permissions with code 48021 and holds the discovery reply until the
        // permission answer arrives.
        assertEquals(48021, shadowOf(activity).lastRequestedPermission.requestCode)
        AndroidHost.answerPermissions(activity, granted = false)
        assertEquals("bluetooth_permission_denied", discovery.code)
    }

    @Test
    fun harmlessMistakesAreAnswered() {
        Printer.switchOn()
        grant()
        // This call goes through dart.call directly, so it lacks contractVersion and is rejected
        // before anything else is checked.
        assertEquals("bluetooth_contract_required", dart.call("tomato_label/printer", "pairBluetoothPrinter", mapOf("bluetoothType" to "classic")).code)
        assertEquals("bluetooth_device_not_found", call("pairBluetoothPrinter", mapOf("bluetoothType" to "classic", "operationId" to "p", "deviceId" to "nope")).code)
        // The connection fails because Printer does not answer at this address.
        assertEquals("spp_connect_failed", call("connectBluetoothPrinter", mapOf("bluetoothType" to "classic", "deviceId" to "00:11:22:33:44:55")).code)

        Printer.switchBluetooth(false)
        val off = call("discoverBluetoothPrinters", mapOf("bluetoothType" to "ble"), waitMs = 0)
        // With the adapter off, the app starts the enable request with code 48022; cancelling that
        // request ends discovery with a disabled error.
        val enable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE to 48022, enable.intent.action to enable.requestCode)
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null)
        assertEquals("bluetooth_disabled", off.code)
    }
}
