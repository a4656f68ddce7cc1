/*
 * Lets a uni-app JavaScript layer drive a Bluetooth LE printer-style device, with an
 * image-processing call and remote log upload alongside. openBleBluetoothAdapter caches the
 * adapter and LE scanner. startBleBluetoothDevicesDiscovery posts each newly seen named device as
 * a JSON event on the "ble" channel of MyEventManager. getConnectedBleBlutooth tears down earlier
 * links and opens two GATT connections to one address. sendObject and sendb64 check connection
 * state, then hand bytes to writeData, which cuts them into mtuLength chunks and sends one chunk
 * per write acknowledgement through sendData and onCharacteristicWrite. Progress, connection
 * changes and errors reach the script as JSON events; errors are also uploaded through
 * exceptionReporting.
 */
package com.example.km_blue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class KmblueBle extends UniModule {
    /**
     * With uiThread set to false, the bridge runs this method off the UI thread, as it does for
     * every exported method here that sets it.
     */
    @JSMethod(uiThread = false)
    public void getVersion(JSCallback callback) {

        // Returns a fixed build label so the script side can tell which native build it is talking
        // to.
        callback.invoke("2023-11-21-11:39");
    }

    @JSMethod(uiThread = false)
    public void opencvHandleImage(String b64, JSCallback callback) {
        // The callback fires only when the instance's context is an Activity; otherwise this call
        // returns without answering.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mWXSDKInstance.getContext();
            // OpenCVHandle.handleBitMap runs on its own thread so the bridge thread is not held
            // during image work, and the callback is invoked from that worker thread with the
            // returned string.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String s = OpenCVHandle.handleBitMap(b64);
                    callback.invoke(s);
                }
            }).start();

        }
    }

    /**
     * Set by openBleBluetoothAdapter; getConnectedBleBlutooth and sendOnece read it, so
     * openBleBluetoothAdapter must run first.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Context handed to connectGatt for both connections.
     */
    Activity activity;

    /**
     * Checks location services and whether Bluetooth is on, reporting each problem through the
     * callback, then caches the LE scanner and reports success. The callback can be invoked once
     * per failed check plus once at the end.
     */
    @JSMethod(uiThread = false)
    public void openBleBluetoothAdapter(JSCallback callback) {
        OpenCVHandle.OpenCVHandleinit((Activity) mWXSDKInstance.getContext());
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            activity = (Activity) mWXSDKInstance.getContext();

            // BLE scans on recent Android versions return no results while location services are
            // off, so the location settings screen is opened first.
            if (!isLocationOpen(mWXSDKInstance.getContext())) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1);
                onActivityResult(1, 1, intent);
                callback.invoke("位置信息需要开启");
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                onActivityResult(1, 1, intent);
                callback.invoke("蓝牙未开启");
            }
            // The scanner is fetched once and reused. getBluetoothLeScanner returns null while
            // Bluetooth is off, and in that case startBleBluetoothDevicesDiscovery takes its early
            // return.
            if (mBluetoothLeScanner == null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            callback.invoke("蓝牙已经开启");
        } else {
            callback.invoke("开启失败");
        }
    }

    /**
     * Counts location as on when either the GPS or the network provider is enabled.
     */
    public boolean isLocationOpen(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //gps定位
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        //网络定位
        boolean isNetWorkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsProvider || isNetWorkProvider;
    }

    /**
     * Picks the branch of startBleBluetoothDevicesDiscovery: false starts a scan, true stops and
     * restarts it.
     */
    private boolean mScanning;

    /**
     * Behaves as start-or-restart. The first call clears the device list and starts scanning. A
     * call while already scanning stops the scan, waits a second, then calls itself, which now
     * takes the start branch, so the list is cleared and every device is reported again.
     */
    @JSMethod(uiThread = false)
    public void startBleBluetoothDevicesDiscovery() {
        if (!mScanning) {
            // The flag is set before the scanner check. With no scanner, the next call therefore
            // goes through the stop branch, then retries the start.
            mScanning = true;

            if (mBluetoothLeScanner == null) {
                System.out.println("null");
                return;
            }
            System.out.println("true");
            bluetoothDevices.clear();
            //开始实时扫描
            mBluetoothLeScanner.startScan(leScanCallback);
        } else {
            System.out.println("2");
            mScanning = false;
            if (mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(leScanCallback);
            }
            try {
                // Blocks the calling thread for a second before the recursive restart.
                Thread.sleep(1000);
                startBleBluetoothDevicesDiscovery();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Devices already reported in the current scan. BluetoothDevice equality compares addresses,
     * so each address is posted once per scan.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    /**
     * Receives each advertisement while scanning. Unnamed devices are skipped. Each new device is
     * posted as JSON with name, adress and type "device".
     */
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result.getDevice().getName() == null) {
                return;
            }

            if (result.getDevice().getName() == null) {
                return;
            }


            if (!bluetoothDevices.contains(result.getDevice())) {
                bluetoothDevices.add(result.getDevice());
                String BLENAME = result.getDevice().getName();
                String adress = result.getDevice().getAddress();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", BLENAME);
                    jsonObject.put("adress", adress);
                    jsonObject.put("type", "device");
                    MyEventManager.postMsg(jsonObject.toString(), "ble");
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    };

    /**
     * Set to true on the first status-133 failure and not reset anywhere in this class, so only
     * one 133 failure per module instance gets the retry or failure-event handling.
     */
    private boolean isRetry = false;
    @JSMethod(uiThread = false)
    public void getConnectedBleBlutooth(String adress) {
        // Drops any unsent payload so a new transfer starts at offset zero on the new link.
        kmData = new byte[0];
        System.out.println("连接111");
        // stopBluetoothDevicesDiscovery sleeps a second when a scanner exists, so connecting is
        // delayed by that much.
        stopBluetoothDevicesDiscovery();
        // Closes both earlier connections. serviceId, characterId and seleteBleTooth are cleared
        // only when an mGatt connection existed.
        closeBluetoothAdapter();
        mGatt = null;
        gattCharacteristic = null;
        // getRemoteDevice throws IllegalArgumentException for a malformed address string, and
        // nothing here catches it.
        seleteBleTooth = mBluetoothAdapter.getRemoteDevice(adress);
        if (seleteBleTooth == null) {
            Log.d("connectDevice", "this device is not exist");
            return;
        }
        // This connection uses gattCallback, which picks gattCharacteristic for writeData and
        // writes it through mGatt. The second connectGatt below, kept in mIdGatt, uses the local
        // callback, which sets serviceId and characterId; sendObject and sendb64 refuse to send
        // while either is null.
        mGatt = seleteBleTooth.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // Asks for an MTU of 185 once connected, then discovers services and records the service
        // and characteristic UUIDs that sendObject and sendb64 check for.
        BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                // Subtracts the 3-byte ATT header: an MTU of 185 gives 182.
                maxPackgeSize = mtu - 3;
                gatt.discoverServices();
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                System.out.println("连接状态回传----" + status + "state" + newState);
                // Shared with gattCallback, so whichever connection reports last sets the state
                // that sendObject, sendb64 and getBleBluetoothAdapterState see.
                connectState = newState;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        System.out.println("连接成功");
                        mIdGatt = gatt;
                        mIdGatt.requestMtu(185);
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        System.out.println("断开连接");
                    }
                } else {
                    gatt.disconnect();
                    gatt.close();
                    // Only the first status-133 failure posts a connect-failure event for this
                    // address. Other failure statuses only close the connection.
                    if (status == 133) {
                        System.out.println("133——需要重连");
                        if (!isRetry) {
                            isRetry = true;
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("message", "连接失败");
                                // adress is the method argument captured by this callback.
                                jsonObject.put("adress", adress);
                                jsonObject.put("type", "connect");
                                MyEventManager.postMsg(jsonObject.toString(), "ble");

                            } catch (Exception e) {
                                e.getStackTrace();
                            }

                        }
                    }

                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.e("TAG", "onServicesDiscovered: **********************************");
                List<BluetoothGattService> services = gatt.getServices();
                System.out.println("services:" + services.size());
                service_loop:
                for (int i = 0; i < services.size(); i++) {
                    BluetoothGattService service = services.get(i);

                    for (int j = 0; j < service.getCharacteristics().size(); j++) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(j);
                        System.out.println(characteristic.getProperties());

                        // The test is equality, not a mask: only a characteristic whose properties
                        // are exactly write plus write-without-response matches. One that also has
                        // notify does not.
                        if (characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                            serviceId = service.getUuid();
                            characterId = characteristic.getUuid();
                            System.out.println("连接成功");
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("message", "连接成功");
                                jsonObject.put("adress", adress);
                                jsonObject.put("type", "connect");
                                MyEventManager.postMsg(jsonObject.toString(), "ble");
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            System.out.println("serviceId:" + service.getUuid());
                            System.out.println("characterId:" + characteristic.getUuid());
                            // The labelled break leaves both loops at the first match, so later
                            // services cannot overwrite the chosen UUIDs.
                            break service_loop;
                        }
                    }
                }
            }
        };
        System.out.println("开始连接");
        // Both connections use autoConnect false, so each tries a direct connection once instead
        // of waiting for the device to appear.
        mIdGatt = seleteBleTooth.connectGatt(activity, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Stops the scan and then sleeps a second, but only when a scanner exists. writeData calls
     * this too, so each writeData blocks for a second whenever a scanner has been created.
     */
    @JSMethod(uiThread = false)
    public void stopBluetoothDevicesDiscovery() {
        System.out.println("2");
        if (mBluetoothLeScanner != null) {
            mScanning = false;
            mBluetoothLeScanner.stopScan(leScanCallback);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the latest newState from either connection callback. It starts as, and is reset to,
     * STATE_DISCONNECTED.
     */
    private int connectState = BluetoothGatt.STATE_DISCONNECTED;

    /**
     * Connection used for chunked data writes and for sendOnece. It is set again inside
     * gattCallback once connected.
     */
    BluetoothGatt mGatt;
    /**
     * Connection opened with the local callback in getConnectedBleBlutooth; closeBluetoothAdapter
     * closes it on its own check.
     */
    BluetoothGatt mIdGatt;
    /**
     * Set only by the second connection's MTU callback. The chunking in sendData uses mtuLength
     * instead.
     */
    int maxPackgeSize = 20;
    /**
     * A null value means no device is selected; writeData returns early and the send methods
     * report an error in that case.
     */
    BluetoothDevice seleteBleTooth;
    UUID serviceId;
    UUID characterId;


    /**
     * Write target picked by gattCallback.onServicesDiscovered. writeData and sendData call
     * methods on it, so services must have been discovered before any data is sent.
     */
    BluetoothGattCharacteristic gattCharacteristic;

    /**
     * Callback for the mGatt connection: it negotiates the MTU, enables notifications, picks
     * gattCharacteristic, and drives chunked sending through write acknowledgements.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Chunk size follows the negotiated MTU less the 3-byte ATT write header, capped at
            // 182. Until this callback runs, mtuLength stays at its initial 80.
            mtuLength = mtu - 3;
            if (mtuLength > 182) {
                mtuLength = 182;
            }
            gatt.discoverServices();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Recorded before the status check, so a failed connection also updates the shared
            // state.
            connectState = newState;
            // status 8 is handled like a successful status
            if (status == BluetoothGatt.GATT_SUCCESS || status == 8) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    mGatt = gatt;
                    // Requesting an MTU triggers onMtuChanged, which then starts service
                    // discovery.
                    mGatt.requestMtu(182);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("message", "断开连接");
                        jsonObject.put("adress", seleteBleTooth.getAddress());
                        jsonObject.put("type", "connect");
                        MyEventManager.postMsg(jsonObject.toString(), "ble");
                    } catch (Exception e) {
                    }
                }
            } else {
                gatt.disconnect();
                gatt.close();
                // On the first 133 failure it reconnects to the same address through
                // getConnectedBleBlutooth, which rebuilds both connections.
                if (status == 133 && !isRetry) {
                    isRetry = true;
                    getConnectedBleBlutooth(seleteBleTooth.getAddress());
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        /**
         * 发送数据回调
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // WRITE_TYPE_DEFAULT writes are acknowledged, so each successful acknowledgement sends
            // the next chunk. On a non-zero status the chain stops and kmData is emptied, so the
            // next writeData starts over.
            if (characteristic == gattCharacteristic && status == BluetoothGatt.GATT_SUCCESS) {
                writeCount++;
                try {
                    // Integer percentage of bytes acknowledged. Example: mtuLength 179 and 1000
                    // queued bytes after 3 acknowledgements gives 3*179*100/1000 = 53. Values of
                    // 100 or more are not posted here; sendData posts the final 100.
                    int i = writeCount * mtuLength * 100 / kmData.length;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("progress", i);
                    jsonObject.put("code", 200);
                    jsonObject.put("type", "write");
                    if (i < 100) {
                        MyEventManager.postMsg(jsonObject.toString(), "ble");
                    }
                } catch (Exception e) {
                }
                sendData();
            } else {
                MyEventManager.postMsg("发送异常抛出", "ble");
                kmData = new byte[0];
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            super.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Runs three passes over all services: first it enables notifications, then it looks
            // for the preferred write characteristic, then for a fallback.
            List<BluetoothGattService> services = gatt.getServices();

            for (int i = 0; i < services.size(); i++) {
                BluetoothGattService service = services.get(i);
                for (int j = 0; j < service.getCharacteristics().size(); j++) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(j);
                    //开启通知
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
            for (int i = 0; i < services.size(); i++) {

                BluetoothGattService service = services.get(i);
                for (int j = 0; j < service.getCharacteristics().size(); j++) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(j);

                    // 12 is PROPERTY_WRITE (8) plus PROPERTY_WRITE_NO_RESPONSE (4), matched
                    // exactly. The first match is used and the connect-success event is posted.
                    if (characteristic.getProperties() == 12) {
                        gattCharacteristic = characteristic;
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("message", "连接成功");
                            jsonObject.put("adress", seleteBleTooth.getAddress());
                            jsonObject.put("type", "connect");
                            MyEventManager.postMsg(jsonObject.toString(), "ble");
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        return;

                    }
                }
            }

            // Fallback for characteristics whose properties are exactly PROPERTY_WRITE, skipping
            // any UUID whose text contains either listed fragment. If neither pass matches,
            // gattCharacteristic stays null and no success event is posted.
            for (int i = 0; i < services.size(); i++) {
                BluetoothGattService service = services.get(i);
                for (int j = 0; j < service.getCharacteristics().size(); j++) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(j);
                    if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE && !characteristic.getUuid().toString().contains("0000fff2")
                            && !characteristic.getUuid().toString().contains("29bb3")) {
                        gattCharacteristic = characteristic;
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("message", "连接成功");
                            jsonObject.put("adress", seleteBleTooth.getAddress());
                            jsonObject.put("type", "connect");
                            MyEventManager.postMsg(jsonObject.toString(), "ble");
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        return;

                    }
                }
            }
        }
    };

    /**
     * Queues bytes for chunked sending. When nothing is pending it starts a new transfer;
     * otherwise it appends to kmData so the data goes out in the running acknowledgement chain.
     * Being synchronized with sendData keeps the append and the chunk reads from interleaving.
     */
    public synchronized void writeData(byte[] data) {

        stopBluetoothDevicesDiscovery();
        if (seleteBleTooth == null) {
            return;
        }
        // Acknowledged writes are required because each onCharacteristicWrite success is what
        // triggers the next chunk.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (kmData == null || kmData.length == 0) {
            kmData = data;
            writeCount = 0;
            // An empty data array makes sendData see offset 0 >= length 0, so it posts progress
            // 100 at once.
            sendData();
        } else {
            kmData = HexUtils.byteMerger(kmData, data);
        }
    }

    /**
     * Bytes of the current transfer; an empty array means idle. The next chunk starts at byte
     * writeCount*mtuLength.
     */
    byte[] kmData = new byte[0];
    /**
     * Number of chunks acknowledged so far in the current transfer.
     */
    int writeCount = 0;
    int mtuLength = 80;

    /**
     * Sends the chunk at offset writeCount*mtuLength, or finishes when that offset reaches the
     * end. Example with 400 bytes and mtuLength 179: the offsets are 0, 179 and 358, the sizes
     * 179, 179 and 42; at writeCount 3 the offset 537 >= 400, so progress 100 is posted and the
     * buffer is emptied.
     */
    public synchronized void sendData() {
        if (writeCount * mtuLength >= kmData.length) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("progress", 100);
                jsonObject.put("code", 200);
                jsonObject.put("type", "write");
                MyEventManager.postMsg(jsonObject.toString(), "ble");
            } catch (Exception e) {
                e.getStackTrace();
            }
            kmData = new byte[0];
            return;
        }
        int writeSize;
        // A full chunk is used when more than mtuLength bytes remain; otherwise only the remainder
        // is sent.
        if ((kmData.length - writeCount * mtuLength) > mtuLength) {
            writeSize = mtuLength;
        } else {
            writeSize = kmData.length - writeCount * mtuLength;
        }
        byte[] chunk = new byte[writeSize];
        System.arraycopy(kmData, writeCount * mtuLength, chunk, 0, writeSize);
        gattCharacteristic.setValue(chunk);
        mGatt.writeCharacteristic(gattCharacteristic);
    }

    @JSMethod(uiThread = false)
    public void sendObject(String base64Str) {
        try {
            JSONObject jsonObject = new JSONObject(base64Str);
            userName = jsonObject.getJSONObject("conf").getString("userName");

        } catch (Exception e) {
            exceptionReporting("blesendObjectuserName不存在");
        }
        try {
            // Uploads the raw request when the remote log switch is on.
            logSwitchCheck(base64Str);
        } catch (Exception e) {
            exceptionReporting("接收数据上报异常");
        }
        // Sending needs a selected device, a connected state and both UUIDs from the second
        // connection's discovery; the first missing one is reported and ends the call.
        if (seleteBleTooth == null) {
            exceptionReporting("ble蓝牙不存在");
            return;
        } else if (connectState != BluetoothGatt.STATE_CONNECTED) {
            exceptionReporting("ble蓝牙未连接");
            return;
        } else if (serviceId == null) {
            exceptionReporting("serviceId为空");
            return;
        } else if (characterId == null) {
            exceptionReporting("characterId为空");
            return;
        }
        try {
            byte[] b = TsplCmd.toBytesWith(base64Str);
            // The compressed Base64 form is built only for the log upload; writeData gets the
            // uncompressed bytes.
            String s = Base64.encodeToString(ZLibUtils.compress(b), Base64.NO_PADDING);
            s = s.replace(" ", "").replace("\n", "");
            logSwitchCheck(s);
            writeData(b);
        } catch (Exception e) {
            exceptionReporting("ble网络请求异常");
        }
    }

    @JSMethod(uiThread = false)
    public void sendb64(String jsonstr) {
        //解析对象
        String b64 = "";//模版b64
        try {
            JSONObject jsonObject = new JSONObject(jsonstr);
            // A parse failure is reported and ends the call.
            userName = jsonObject.getString("userName");
            b64 = jsonObject.getString("b64");
        } catch (Exception e) {
            exceptionReporting("参数错误");
            return;
        }
        try {
            logSwitchCheck(jsonstr);
        } catch (Exception e) {
            exceptionReporting("接收数据上报异常");
        }
        if (seleteBleTooth == null) {
            exceptionReporting("ble蓝牙不存在");
            return;
        } else if (connectState != BluetoothGatt.STATE_CONNECTED) {
            exceptionReporting("ble蓝牙未连接");
            return;
        } else if (serviceId == null) {
            exceptionReporting("serviceId为空");
            return;
        } else if (characterId == null) {
            exceptionReporting("characterId为空");
            return;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // and reported here.
            writeData(Base64.decode(b64, Base64.NO_PADDING));
        } catch (Exception e) {
            exceptionReporting("ble模版解析异常");
        }
    }

    /**
     * Posts the message to the script as a JSON error with code 202, then uploads it through
     * sendErrorLog. sendErrorLog runs without the switch check used by logSwitchCheck.
     */
    public void exceptionReporting(String errorMsg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", errorMsg);
            jsonObject.put("code", 202);
            jsonObject.put("type", "error");
            MyEventManager.postMsg(jsonObject.toString(), "ble");
            sendErrorLog(errorMsg);
        } catch (Exception e) {
        }
    }

    /**
     * Writes one value to the characteristic found by serviceId and characterId on mGatt, choosing
     * the pause length by PHY support. It blocks until the write is accepted.
     */
    public void sendOnece(byte[] data) {
        BluetoothGattCharacteristic cha = mGatt.getService(serviceId).getCharacteristic(characterId);
        cha.setValue(data);
        // 2M PHY support can only be queried from API 26 (O). Adapters with it use the shorter
        // pause in sendOn2MPhy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mBluetoothAdapter.isLe2MPhySupported()) {
                sendOn2MPhy(cha);
            } else {
                sendOn1MPhy(cha);
            }
        } else {
            sendOn1MPhy(cha);
        }
    }

    public void sendOn2MPhy(BluetoothGattCharacteristic cha) {
        // Retries every 6 ms until the stack accepts the write, with no upper limit. Afterwards it
        // pauses 3 ms; sendOn1MPhy pauses 25 ms.
        while (!mGatt.writeCharacteristic(cha)) {
            Log.e("TAG", "sendOnece: 发送失败");
            try {
                Thread.sleep(6);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same retry loop as sendOn2MPhy, with a longer 25 ms pause after the write is accepted.
     */
    public void sendOn1MPhy(BluetoothGattCharacteristic cha) {
        while (!mGatt.writeCharacteristic(cha)) {
            Log.e("TAG", "sendOnece: 发送失败");
            try {
                Thread.sleep(6);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @JSMethod(uiThread = false)
    public void closeBluetoothAdapter() {
        if (mGatt != null) {
            seleteBleTooth = null;
            serviceId = null;
            characterId = null;
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
            connectState = BluetoothGatt.STATE_DISCONNECTED;
        }
        if (mIdGatt != null) {
            mIdGatt.disconnect();
            mIdGatt.close();
            mIdGatt = null;
        }
    }

    @JSMethod(uiThread = false)
    public void getBleBluetoothAdapterState(String adress, JSCallback callback) {
        // Returns the last newState seen by either connection callback; 0 (STATE_DISCONNECTED)
        // before any callback has run and after closeBluetoothAdapter.
        callback.invoke(connectState);
    }

    /**
     * Sent with every log request. userName keeps its initial value until sendObject or sendb64
     * overwrites it.
     */
    String appId = "123456789";
    String userName = "01234567890";

    /**
     * Asks the switch endpoint whether logging is on for this appId and userName. Only a response
     * whose "data" field is Boolean true leads to sendLog with the given content. Both requests
     * are asynchronous, so this returns at once.
     */
    public void logSwitchCheck(String logentrant) {
        if (userName == null) {
            return;
        }
        JSONObject requestModel = new JSONObject();
        try {
            requestModel.put("appId", appId);
            requestModel.put("userName", userName);
        } catch (Exception e) {
        }
        KmHttpUtil.httpPost("https://iot-console.example/open/api/switch", requestModel.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("返回异常1");
                e.getStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads the whole body and closes it. It runs on the HTTP client's
                // callback thread.
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing or non-Boolean "data" throws, and the empty catch then skips the
                    // upload.
                    boolean switchFlag = (Boolean) jsonObject.get("data");
                    if (switchFlag) {
                        sendLog(logentrant);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Uploads the content as an info-level entry with fixed requestId, applyId and method name.
     * The outcome is only printed or ignored.
     */
    public void sendLog(String logentrant) {
        JSONObject requestModel = new JSONObject();
        try {
            requestModel.put("appId", appId);
            requestModel.put("userName", userName);
            requestModel.put("requestId", "10000000000");
            requestModel.put("applyId", "1001");
            requestModel.put("logType", "info");
            requestModel.put("methodName", "sendObject");
            requestModel.put("logContent", logentrant);
        } catch (Exception e) {
        }
        KmHttpUtil.httpPost("https://iot-console.example/open/api/uploadCloudLog", requestModel.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //回调的方法执行的是子线程。
                String result = response.body().string();
                System.out.println("日志上报请求返回" + result);
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    /**
     * Same upload as sendLog but marked as an error from sendErrorLog. exceptionReporting calls it
     * directly, so it runs whatever the switch says.
     */
    public void sendErrorLog(String logentrant) {
        JSONObject requestModel = new JSONObject();
        try {
            requestModel.put("appId", appId);
            requestModel.put("userName", userName);
            requestModel.put("requestId", "10000000000");
            requestModel.put("applyId", "1001");
            requestModel.put("logType", "error");
            requestModel.put("methodName", "sendErrorLog");
            requestModel.put("logContent", logentrant);
        } catch (Exception e) {
        }
        KmHttpUtil.httpPost("https://iot-console.example/open/api/uploadCloudLog", requestModel.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //回调的方法执行的是子线程。
                String result = response.body().string();
                System.out.println("日志上报请求返回" + result);
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }
}
