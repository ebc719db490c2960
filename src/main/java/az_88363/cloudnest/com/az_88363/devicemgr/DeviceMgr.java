/*
 * Keeps one Bluetooth LE link open and builds a list of nearby logger devices from scan results.
 * The constructor starts LE scanning and schedules a timer. Scan records whose advertised name
 * matches are checked by isValidMsg, stored in the devices map keyed by address, and announced
 * once to the registered IDeviceCallback listeners. connect stops scanning and opens GATT. Its
 * callback advances btStatus through connected, service discovery and ready, keeps the fff2 and
 * fff1 characteristics, forwards fff2 notifications to callbackDevice, and sendData writes to
 * fff1. btStatus is shared by the GATT callback thread, the timer thread and callers, and init
 * must run before getInstance returns anything.
 */
package az_88363.cloudnest.com.az_88363.devicemgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.support.annotation.RequiresApi;
import android.util.Log;

import az_88363.cloudnest.com.az_88363.utils.FileLoggerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One instance, created by init and reached through getInstance, owns the adapter, the scan
 * callback, the timer and at most one BluetoothGatt at a time.
 */
@RequiresApi(api = 21)
public class DeviceMgr {

    public final static String TAG = "DeviceMgr";
    // 单例
    static DeviceMgr instance;
    // 蓝牙连接设备
    BluetoothDevice connDev;
    // 蓝牙管理器
    BluetoothManager bluetoothManager;
    // 蓝牙适配器
    BluetoothAdapter bluetoothAdapter;
    /**
     * Set to the fff2 characteristic by onServicesDiscovered, which also enables its
     * notifications; disconnect leaves it in place until the next discovery overwrites it.
     */
    BluetoothGattCharacteristic readCharacteristic;
    /**
     * Set to the fff1 characteristic during discovery and used only by sendData; it stays null
     * until a discovery has found it, so sendData before then throws NullPointerException.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * The true argument makes the timer thread a daemon. It runs task and cannot be restarted once
     * stop cancels it.
     */
    Timer timer = new Timer(true);
    /**
     * Volatile because it is written on the GATT callback thread and by connect and disconnect,
     * and read by the timer thread and by waitDeviceReady's polling loop.
     */
    volatile int btStatus;
    // 持有ble连接的gatt
    BluetoothGatt bluetoothGatt;
    /**
     * Holds the application context rather than the one passed in, so the long-lived singleton
     * does not keep the caller's context alive.
     */
    public Context ctx;
    /**
     * Receives every notification from onCharacteristicChanged, whichever device sent it.
     * onCharacteristicRead looks up its target in devices by address instead.
     */
    LoggerDevice callbackDevice;

    /**
     * Connection progress values. A normal connection moves 1, 2, 3, 4, 5. Value 6 marks a
     * reconnect after a failed status. isConnected counts every value except 0 as connected.
     */
    public final static int btStatus__disconnected = 0;
    public final static int btStatus__connecting = 1;
    public final static int btStatus__connected = 2;
    public final static int btStatus__discoveryServices = 3;
    public final static int btStatus__listGattCharacteristic = 4;
    public final static int btStatus__ready = 5;
    public final static int btStatus__reconnected = 6;

    /**
     * This replaces any existing instance, stopping its scan and timer. If the adapter is missing
     * or disabled it stops the new instance's scan and timer, which the constructor has already
     * started, clears the instance and returns false.
     */
    public static boolean init(Context ctx) {
        if (instance != null) {
            instance.stop();
        }
        instance = new DeviceMgr(ctx);
        if (instance.isInit() == false) {
            instance.stop();
            instance = null;
            return false;
        }

        return true;
    }

    /**
     * Steps run in a fixed order: system manager, adapter, start of LE scanning, then the timer.
     * Scanning therefore begins before init has checked isInit.
     */
    private DeviceMgr(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        FileLoggerUtil.saveToFile("bluetoothManager : " + bluetoothManager, ctx);
        bluetoothAdapter = bluetoothManager.getAdapter();
        FileLoggerUtil.saveToFile("bluetoothAdapter : " + bluetoothAdapter, ctx);
        bluetoothAdapter.startLeScan(btLeScanCallback);
        // The first run is 3000 ms after construction, then every 5000 ms: at 3 s, 8 s, 13 s, and
        // so on.
        timer.schedule(task, 3000, 5000);

        FileLoggerUtil.saveToFile("bluetoothLeScanner.startScan", ctx);
    }

    /**
     * Returns null before init and after an init that returned false.
     */
    public static DeviceMgr getInstance() {
        return instance;
    }

    public boolean isInit() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so a stopped instance never runs task
     * again; init builds a new instance with a new timer.
     */
    public void stop() {
        timer.cancel();
        bluetoothAdapter.stopLeScan(btLeScanCallback);
    }

    /**
     * Calls disconnect on the gatt before close, then drops the reference and status and restarts
     * scanning so nearby devices are seen again. The GATT callback also calls it on a remote
     * disconnect and on status 8.
     */
    public void disconnect() {
        Log.d(TAG, "Call disconnect()");
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            FileLoggerUtil.saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] "
                    + "bluetoothGatt.disconnect()", ctx);
        }

        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Exception ex) {

            }
            FileLoggerUtil.saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] "
                    + "bluetoothGatt.close()", ctx);
        }

        bluetoothGatt = null;
        btStatus = btStatus__disconnected;
        bluetoothAdapter.startLeScan(btLeScanCallback);
    }

    public boolean isConnected() {
        if (btStatus == btStatus__disconnected) {
            return false;
        }
        return true;
    }

    /**
     * Scanning is stopped first and restarts only through disconnect or the timer's disconnected
     * branch. The device is looked up again by address through the adapter, and any earlier gatt
     * is disconnected and closed before the new connectGatt call.
     */
    public void connect(BluetoothDevice dev) {
        btStatus = btStatus__connecting;
        bluetoothAdapter.stopLeScan(btLeScanCallback);
        connDev = bluetoothAdapter.getRemoteDevice(dev.getAddress());
        if (connDev == null) {
            btStatus = btStatus__disconnected;
            Log.d(TAG, "No Device " + dev.getAddress());
            return;
        }

        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (Exception e) {
            }
        }
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Exception ex) {
            }
        }
        bluetoothGatt = null;
        Log.d(TAG, "Connect to " + connDev.getAddress());
        FileLoggerUtil.saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] "
                + "start Connect", ctx);
        // autoConnect false asks for a direct connection attempt. The result replaces
        // bluetoothGatt, which the callbacks below read instead of their gatt parameter.
        bluetoothGatt = connDev.connectGatt(ctx, false, new BluetoothGattCallback() {

            // The standard Client Characteristic Configuration descriptor; writing it tells the
            // peripheral to start sending notifications or indications.
            private final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int gattStatus, int newState) {
                Log.d(TAG, "onConnectionStateChange [" + (gatt == null ? "Null" : gatt)
                        + "] [" + gattStatus
                        + "]  [" + newState + "]");
                FileLoggerUtil.saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] "
                        + "onConnectionStateChange [" + (gatt == null ? "Null" : gatt)
                        + "] [" + gattStatus
                        + "]  [" + newState + "]", ctx);

                // On success the status goes to 2, then to 3 once discovery is requested, and
                // onServicesDiscovered later moves it to 4 and 5.
                if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        btStatus = btStatus__connected;
                        Log.d(TAG, "Connected");
                        FileLoggerUtil.saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] "
                                + "Connected", ctx);
                        // Attempts to discover services after successful connection.
                        bluetoothGatt.discoverServices();
                        btStatus = btStatus__discoveryServices;
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d(TAG, "Disconnect");
                        FileLoggerUtil.saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] "
                                + "Disconnect", ctx);
                        // disconnect() also sets status 0, closes the gatt and restarts scanning.
                        btStatus = btStatus__disconnected;
                        disconnect();
                    }
                } else if (gattStatus != 8) {
                    // Any failure other than status 8: drop the gatt and reconnect
                    Log.d(TAG, "onConnectionStateChange received: " + gattStatus);
                    // After close the reference is cleared, so connect skips its own teardown.
                    if (bluetoothGatt != null) {
                        try {
                            bluetoothGatt.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bluetoothGatt = null;

                    }
                    // connect sets status 1 and starts a new connectGatt to the same address. The
                    // next line then overwrites that with 6, which isConnected treats as
                    // connected, so the timer neither restarts scanning nor evicts devices while
                    // the retry is pending.
                    connect(connDev);
                    Log.d(TAG, "status != BluetoothGatt.GATT_SUCCESS");
                    btStatus = btStatus__reconnected;
                    return;
                } else {
                    // Status 8, the link supervision timeout: the link is lost, so it is closed and
                    // scanning restarts as on a remote disconnect.
                    disconnect();
                }
            }

            @Override

            public void onServicesDiscovered(BluetoothGatt gatt, int gattStatus) {
                // Status 4 is set on entry without checking gattStatus. Status 5 is set only if
                // service fff0 is among the services; otherwise it stays at 4 and waitDeviceReady
                // returns false after 30 s.
                btStatus = btStatus__listGattCharacteristic;
                for (BluetoothGattService gattService : gatt.getServices()) {
                    Log.d(TAG, "[ServicesDiscovered] " + gattService.getUuid());
                    FileLoggerUtil.saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] "
                            + "[ServicesDiscovered] " + gattService.getUuid(), ctx);
                    // 获取每个服务（Service）中的特征值（）

                    if (gattService.getUuid().toString().equals("0000fff0-0000-1000-8000-00805f9b34fb")) {
                        List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            Log.d(TAG, "characteristic : "
                                    + characteristic.getUuid());
                            if (characteristic.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb")) {
                                // setCharacteristicNotification only enables delivery on this
                                // side. enableNotifications repeats that call and writes the
                                // descriptor so the peripheral starts sending.
                                readCharacteristic = characteristic;
                                // 注册特征值的监听
                                gatt.setCharacteristicNotification(readCharacteristic, true);
                                enableNotifications(readCharacteristic);
                            } else if (characteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                                writeCharacteristic = characteristic;
                            }
                        }
                        // Ready is set after the loop whether or not fff1 and fff2 were both
                        // found.
                        btStatus = DeviceMgr.btStatus__ready;
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] data = characteristic.getValue();
                System.out.println("[onCharacteristicRead] [" + gatt.getDevice().getAddress() + "]"
                        + bytes2Str(data));
                FileLoggerUtil.saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] "
                        + "[onCharacteristicRead] [" + gatt.getDevice().getAddress() + "]"
                        + bytes2Str(data), ctx);
                // The data reaches a device only if its address is already in the devices map from
                // scanning; otherwise it is only logged.
                LoggerDevice loggerDev = devices.get(gatt.getDevice().getAddress());
                if (loggerDev != null) {
                    loggerDev.onRecvData(data);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();
                FileLoggerUtil.saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] "
                        + "[onCharacteristicChanged] [" + gatt.getDevice().getAddress() + "]"
                        + bytes2Str(data), ctx);

                // With no callback device set, notifications are only logged.
                if (callbackDevice != null) {
                    callbackDevice.onRecvData(data);
                }
            }

            // Returns false if there is no gatt, the characteristic is null, it lacks
            // PROPERTY_NOTIFY, or it has no 0x2902 descriptor. Otherwise it returns whether
            // writeDescriptor accepted the write of ENABLE_NOTIFICATION_VALUE.
            protected final boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
                BluetoothGatt gatt = bluetoothGatt;
                if (gatt == null || characteristic == null)
                    return false;

                // Check characteristic property
                final int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
                    return false;

                Log.d("BLE", "gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
                gatt.setCharacteristicNotification(characteristic, true);

                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                if (descriptor == null)
                    return false;

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                Log.v("BLE", "Enabling notifications for " + characteristic.getUuid());
                Log.d("BLE", "gatt.writeDescriptor(" + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + ", value=0x01-00)");
                return gatt.writeDescriptor(descriptor);
            }

            // Same steps as enableNotifications, but it needs PROPERTY_INDICATE and writes
            // ENABLE_INDICATION_VALUE, so the peripheral must acknowledge each value.
            protected final boolean enableIndications(BluetoothGattCharacteristic characteristic) {
                final BluetoothGatt gatt = bluetoothGatt;
                if (gatt == null || characteristic == null)
                    return false;

                // Check characteristic property
                final int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
                    return false;

                Log.d("BLE", "gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
                gatt.setCharacteristicNotification(characteristic, true);

                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                if (descriptor == null)
                    return false;

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                Log.v("BLE", "Enabling indications for " + characteristic.getUuid());
                Log.d("BLE", "gatt.writeDescriptor(" + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + ", value=0x02-00)");
                return gatt.writeDescriptor(descriptor);
            }

        });
    }

    public void setCallbackDevice(LoggerDevice dev) {
        callbackDevice = dev;
    }

    /**
     * Needs a completed discovery, because both writeCharacteristic and bluetoothGatt are
     * dereferenced without checks. It logs the bytes after the write call, whatever that call
     * returned.
     */
    public void sendData(byte[] value) {
        writeCharacteristic.setValue(value);
        bluetoothGatt.writeCharacteristic(writeCharacteristic);
        Log.d(TAG, "[writeCharacteristic] [" + bluetoothGatt.getDevice().getAddress() + "]"
                + bytes2Str(value));
        FileLoggerUtil.saveToFile("[writeCharacteristic] [" + bluetoothGatt.getDevice().getAddress() + "]"
                + bytes2Str(value), ctx);
    }

    /**
     * Logs every result, then logs matching devices again and passes them to onRecvMessage, the
     * same path as btLeScanCallback.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            FileLoggerUtil.saveToFile("onScanResult  [" + result.getDevice().getAddress() + "] ["
                    + result.getDevice().getName() + "] ["
                    + result.getRssi() + "] "
                    + bytes2Str(result.getScanRecord().getBytes()), ctx);

            if (isAzDevice(result.getDevice(), result.getScanRecord().getBytes())) {
                FileLoggerUtil.saveToFile("onScanResult  [" + result.getDevice().getAddress() + "] ["
                        + result.getDevice().getName() + "] ["
                        + result.getRssi() + "] "
                        + bytes2Str(result.getScanRecord().getBytes()), ctx);
                onRecvMessage(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

    };

    /**
     * Two uppercase hex digits and a space per byte, so {0x1B, (byte)0xFF} gives "1B FF " with a
     * trailing space. For 0xFF the byte is -1, and -1 >> 4 is still -1, but masking with 0xF gives
     * 15, which is 'F'. A null array throws NullPointerException.
     */
    public static String bytes2Str(byte[] bs) {
        StringBuffer sbf = new StringBuffer();
        for (byte b : bs) {
            sbf.append(hexDigits[(b >> 4) & 0xF]);
            sbf.append(hexDigits[b & 0xF]);
            sbf.append(' ');
        }
        return sbf.toString();
    }

    /**
     * Same encoding for one byte with no separator, e.g. 0x0A gives "0A".
     */
    public static String byte2Str(byte b) {
        StringBuffer sbf = new StringBuffer();
        sbf.append(hexDigits[(b >> 4) & 0xF]);
        sbf.append(hexDigits[b & 0xF]);
        return sbf.toString();
    }

    /**
     * Polls the singleton's status without sleeping until it is 5, which returns true after a
     * further 1 s pause, or 0, which returns false. Any other status keeps looping until 30000 ms
     * have passed, e.g. a device without service fff0 stays at 4 and gets false.
     */
    public boolean waitDeviceReady() {
        long startTime = System.currentTimeMillis();
        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;

            if (elapsed > 30 * 1000) {
                Log.d(TAG, "waitDeviceReady false2");
                return false;
            }

            if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {
                Log.d(TAG, "waitDeviceReady true");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return true;
            }
            if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__disconnected) {
                Log.d(TAG, "waitDeviceReady false1");
                return false;
            }
        }
    }

    public int getBtStatus() {
        return btStatus;
    }

    /**
     * Reads indices 3 and 4, so a record shorter than five bytes throws
     * ArrayIndexOutOfBoundsException. The (byte) cast is required: data[4] is signed, and 0xFF as
     * an int is 255, which would never equal the byte value -1.
     */
    boolean isValidMsg(byte[] data) {
        if (data[3] != 0x1B || data[4] != (byte) 0xFF) {
            return false;
        }

        return true;
    }

    /**
     * Adds a device on its first valid record and reuses the map entry after that. onScanResult
     * runs before notifyAddDevice, so listeners receive a device that already holds this record.
     */
    void onRecvMessage(BluetoothDevice dev, int rssi, byte[] data) {
        Log.d(TAG, "onRecvMessage  [" + dev.getAddress() + "] [" + dev.getName() + "] ["
                + rssi + "] "
                + bytes2Str(data));

        if (isValidMsg(data) == false) {
            Log.d(TAG, "Not Valide Msg");
            return;
        }

        boolean isNewDevice = false;
        LoggerDevice logger = devices.get(dev.getAddress());
        if (logger == null) {
            logger = new LoggerDevice(dev.getAddress(), dev);
            devices.put(dev.getAddress(), logger);
            isNewDevice = true;
        }

        logger.onScanResult(dev, rssi, data);
        if (isNewDevice) {
            notifyAddDevice(logger);
        }
    }

    /**
     * Returns a copy in ascending address order, so callers may change it without affecting the
     * map.
     */
    public List<LoggerDevice> listDevice() {
        return new ArrayList<>(devices.values());
    }

    /**
     * The key is the device's MAC address string as returned by getAddress.
     */
    public LoggerDevice getDevice(String deviceid) {
        return devices.get(deviceid);
    }

    /**
     * The map keeps listDevice() ordered by MAC address string. Scan callbacks and the timer thread
     * both use it, so it is a concurrent one.
     */
    ConcurrentSkipListMap<String, LoggerDevice> devices = new ConcurrentSkipListMap<>();

    /**
     * Matches only on the exact advertised name; a device with a null name fails both equals calls
     * and returns false.
     */
    static boolean isAzDevice(BluetoothDevice dev, byte[] data) {
        if ("SerialSPP".equals(dev.getName()) || "NiceLogger".equals(dev.getName())) {
            return true;
        }
        return false;
    }

    /**
     * This is the callback passed to startLeScan and stopLeScan throughout, so stopping and
     * restarting scanning refers to this object.
     */
    private BluetoothAdapter.LeScanCallback btLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice dev, int rssi, byte[] scanRecord) {
            if (isAzDevice(dev, scanRecord)) {
                onRecvMessage(dev, rssi, scanRecord);
            }
        }
    };

    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    Set<IDeviceCallback> callbacks = new HashSet<>();

    public void addCallback(IDeviceCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(IDeviceCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Iterates a copy, so a listener may add or remove callbacks during the call. Each listener's
     * exceptions are swallowed so the rest are still called.
     */
    public void notifyAddDevice(LoggerDevice device) {
        FileLoggerUtil.saveToFile("onAddDevice , Total Device : " + devices.size(), ctx);

        List<IDeviceCallback> listeners = new ArrayList<>(callbacks);
        for (IDeviceCallback callback : listeners) {
            try {
                callback.onAddDevice(device);
            } catch (Exception e) {
            }
        }
    }

    public void notifyRemoveDevice(LoggerDevice device) {
        FileLoggerUtil.saveToFile("notifyRemoveDevice , Total Device : " + devices.size(), ctx);

        List<IDeviceCallback> listeners = new ArrayList<>(callbacks);
        for (IDeviceCallback callback : listeners) {
            try {
                callback.onRemoveDevice(device);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Iterates the live set, unlike the two methods above, so a listener must not add or remove
     * callbacks from inside onDataUpdate, or the next iteration step throws
     * ConcurrentModificationException outside the try.
     */
    public void notifyDataUpdate(LoggerDevice device) {
        for (IDeviceCallback callback : callbacks) {
            try {
                callback.onDataUpdate(device);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the timer thread. While status is 0 it restarts scanning on each run and removes
     * devices whose lastUpdateTime is more than 30000 ms old, notifying listeners of each one. For
     * any other status it stamps every device with the current time, so the 30 s countdown only
     * starts once the link is down.
     */
    private TimerTask task = new TimerTask() {

        @Override
        public void run() {
            if (btStatus == DeviceMgr.btStatus__disconnected) {
                bluetoothAdapter.stopLeScan(btLeScanCallback);
                bluetoothAdapter.startLeScan(btLeScanCallback);
            }

            List<LoggerDevice> knownDevices = new ArrayList<LoggerDevice>(devices.values());
            if (btStatus == DeviceMgr.btStatus__disconnected) {
                for (LoggerDevice dev : knownDevices) {
                    // A device last updated at 0 ms that is still silent is removed on the first
                    // run after 30000 ms, e.g. the run at 33 s.
                    if (System.currentTimeMillis() - dev.lastUpdateTime > 30000) {
                        LoggerDevice removed = devices.remove(dev.getMac());
                        Log.d(TAG, "Timeout   [" + dev.getMac() + "]  " + (removed == null) + "  " + devices.values().size());

                        notifyRemoveDevice(removed);
                    }
                }
            } else {
                for (LoggerDevice dev : knownDevices) {
                    dev.lastUpdateTime = System.currentTimeMillis();
                }
            }
        }

    };

    /**
     * Maps a value from 0 to 15 to its uppercase hex character for bytes2Str and byte2Str.
     */
    static char[] hexDigits = "0123456789ABCDEF".toCharArray();
}
