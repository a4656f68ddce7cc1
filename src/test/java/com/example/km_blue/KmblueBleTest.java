/*
 * Tests KmblueBle as its callers use it. Method answers are collected through the callback into
 * answers, and posted events arrive through MyEventManager as JSON strings in events. Printer
 * records the bytes each connection delivers. connectToPrinter and send idle the main looper so
 * that connection callbacks and queued writes run before a test checks anything. The listener is
 * added before each test and removed after it, so the shared manager does not pass events into the
 * next test.
 */
package com.example.km_blue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import host.Printer;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KmblueBleTest {
    /**
     * Kept in arrival order; the copy-on-write lists keep additions from any thread visible to the
     * assertions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * Only the event's message text is kept, and it is compared as a whole JSON string.
     */
    private final MyListener listener = event -> events.add(event.getMsg());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final KmblueBle ble = new KmblueBle();

    @Before
    public void setUp() {
        MyEventManager.addListener(listener);
        // KmblueBle gets its SDK instance, built around a freshly set-up activity, before any test
        // method runs.
        ble.mWXSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        MyEventManager.removeListener(listener);
    }

    @Test
    public void openAdapterReportsBluetoothOffThenReady() {
        ble.openBleBluetoothAdapter(answers::add);
        // The adapter starts disabled here, so opening it answers twice: first the off message,
        // then the ready message.
        assertEquals(List.of("蓝牙未开启", "蓝牙已经开启"), answers);
    }

    @Test
    public void scanPostsEachNamedDeviceOnce() {
        shadowOf(adapter).setEnabled(true);
        ble.openBleBluetoothAdapter(answers::add);
        ble.startBleBluetoothDevicesDiscovery();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("KM-118");
        BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:66");
        // The test takes the scan callback that discovery registered and feeds it results
        // directly.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The named printer is reported twice and the nameless device once, yet only one event is
        // posted. Its key is spelled "adress" exactly as the app sends it.
        for (BluetoothDevice device : List.of(printer, nameless, printer)) {
            scan.onScanResult(1, new ScanResult(device, null, -40, 0));
        }
        assertEquals(List.of("{\"name\":\"KM-118\",\"adress\":\"00:11:22:33:44:55\",\"type\":\"device\"}"), events);
    }

    @Test
    public void stateAndVersionAnswerThroughTheCallback() {
        ble.getBleBluetoothAdapterState("", answers::add);
        ble.getVersion(answers::add);
        // With no connection the state answers 0, and the version is a fixed string.
        assertEquals(List.of(0, "2023-11-21-11:39"), answers);
    }

    @Test
    public void closeForgetsTheDeviceSoSendingReportsItMissing() {
        ble.openBleBluetoothAdapter(answers::add);
        // No idling follows the connect, so the first send reports not connected. After
        // closeBluetoothAdapter the device itself is gone, so the second send reports it missing.
        ble.getConnectedBleBlutooth("00:11:22:33:44:55");
        ble.sendb64("{\"userName\":\"u\",\"b64\":\"AAE\"}");
        ble.closeBluetoothAdapter();
        ble.sendb64("{\"userName\":\"u\",\"b64\":\"AAE\"}");
        assertEquals(List.of("{\"message\":\"ble蓝牙未连接\",\"code\":202,\"type\":\"error\"}",
                "{\"message\":\"ble蓝牙不存在\",\"code\":202,\"type\":\"error\"}"), events);
    }

    @Test
    public void connectAndSendb64ReachThePrinterStandIn() {
        connectToPrinter();
        byte[] label = "SIZE 40 mm,30 mm\r\nCLS\r\nPRINT 1\r\n".getBytes();
        send(label);
        assertArrayEquals(label, Printer.INSTANCE.getReceived().toByteArray());
        ble.getBleBluetoothAdapterState("", answers::add);
        // After a send, the state query answers with the GATT connected state.
        assertEquals(BluetoothProfile.STATE_CONNECTED, answers.get(answers.size() - 1));
    }

    @Test
    public void aLabelLongerThanOneChunkArrivesWhole() {
        connectToPrinter();
        // Bytes count up from 0 and wrap every 256, so any lost or reordered chunk changes the
        // array.
        byte[] label = new byte[500];
        for (int i = 0; i < label.length; i++) {
            label[i] = (byte) i;
        }
        send(label);
        assertArrayEquals(label, Printer.INSTANCE.getReceived().toByteArray());
    }

    @Test
    public void chunksLeaveRoomForTheAttHeader() {
        connectToPrinter();
        List<Integer> chunks = new CopyOnWriteArrayList<>();
        // The third space-separated word of each Printer report line is read as that chunk's byte
        // count; the hook is reset right after the send.
        Printer.INSTANCE.setReport(text -> {
            chunks.add(Integer.valueOf(text.split(" ")[2]));
            return Unit.INSTANCE;
        });
        send(new byte[400]);
        Printer.INSTANCE.setReport(text -> Unit.INSTANCE);
        // 400 bytes go out in chunks of at most 179: 179 + 179 + 42.
        assertEquals(List.of(179, 179, 42), chunks);
    }

    @Test
    public void aRejectedChunkDoesNotHoldBackTheNextLabel() {
        connectToPrinter();
        // Printer rejects the next write with this status; the first label is lost, and the check
        // shows that only the second label arrives, whole.
        Printer.INSTANCE.getFailWrites().add(132);
        send("SIZE 40 mm,30 mm\r\n".getBytes());
        byte[] label = "CLS\r\nPRINT 1\r\n".getBytes();
        send(label);
        assertArrayEquals(label, Printer.INSTANCE.getReceived().toByteArray());
    }

    @Test
    public void aTimedOutConnectionIsReportedAsADisconnect() {
        ble.openBleBluetoothAdapter(answers::add);
        ble.getConnectedBleBlutooth("00:11:22:33:44:55");
        // A disconnect with status 8 is reported exactly like an ordinary disconnect, together
        // with the device address.
        ble.gattCallback.onConnectionStateChange(ble.mGatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("{\"message\":\"断开连接\",\"adress\":\"00:11:22:33:44:55\",\"type\":\"connect\"}"), events);
    }

    @Test
    public void reconnectingClosesTheEarlierConnections() {
        connectToPrinter();
        // Copies the connections that exist before reconnecting, because reconnecting is what must
        // close both of them.
        List<BluetoothGatt> gatts = new ArrayList<>(shadowOf(ble.seleteBleTooth).getBluetoothGatts());
        ble.getConnectedBleBlutooth(Printer.ADDRESS);
        assertEquals(List.of(true, true), List.of(shadowOf(gatts.get(0)).isClosed(), shadowOf(gatts.get(1)).isClosed()));
    }

    private void connectToPrinter() {
        // Printer is switched on with no PIN and the permissions are granted before the connect;
        // idling then runs the connection callbacks.
        Printer.INSTANCE.switchOn(null);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        ble.openBleBluetoothAdapter(answers::add);
        ble.getConnectedBleBlutooth(Printer.ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(byte[] label) {
        // The label is sent as NO_WRAP base64 inside the JSON, alongside userName, and idling lets
        // the queued chunks reach Printer.
        ble.sendb64("{\"userName\":\"u\",\"b64\":\"" + Base64.encodeToString(label, Base64.NO_WRAP) + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opencvHandleImageAnswersWithTheProcessedImage() throws Exception {
        ble.openBleBluetoothAdapter(answers::add);
        Bitmap bitmap = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffb4b4b4);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String b64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        CompletableFuture<Object> answer = new CompletableFuture<>();
        // The answer is awaited through a future for up to 20 s, so the test does not depend on
        // which thread completes it. The id and the 24x16 size must come back unchanged.
        ble.opencvHandleImage("{\"id\":7,\"b64\":\"" + b64 + "\"}", answer::complete);
        JSONObject json = new JSONObject((String) answer.get(20, TimeUnit.SECONDS));
        byte[] jpeg = Base64.decode(json.getString("b64"), Base64.DEFAULT);
        Bitmap out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(List.of(7, 24, 16), List.of(json.getInt("id"), out.getWidth(), out.getHeight()));
    }
}
