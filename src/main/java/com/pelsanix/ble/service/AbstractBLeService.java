/*
 * Runs Bluetooth LE discovery and connections for subclasses, which receive every result through
 * the abstract on* callbacks. A scan started by startScanBleDevice records each matching
 * advertiser once in mBleObjList, keyed by address, and a main-looper Runnable counts the timeout
 * down one second at a time until it stops the scan. Connecting a listed BLEObj attaches a
 * GattCallback that discovers the configured service, picks its write and notify characteristics,
 * asks for notifications and then reports eConnected; any drop or missing characteristic goes
 * through closeGatt. initialize and setBleUUID must run before scanning and connecting, since the
 * adapter and the UUIDs are set only there.
 */
package com.pelsanix.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The BLE work behind BluetoothLeService: an LE scan with a countdown in seconds, the list of the
 * devices seen, and one GATT link per device with its write and notify characteristics. Results
 * go to the abstract on* callbacks.
 */
public abstract class AbstractBLeService extends Service {

    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications for its
     * characteristic.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returned from onBind so a client bound in the same process can call this service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public AbstractBLeService getService()
        {
            return AbstractBLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One entry per address seen while scanning, in order of first sighting; entries are removed
     * only by closeAll, so connection state survives rescans.
     */
    private final ArrayList<BLEObj> mBleObjList = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private String mValidName;
    private UUID mServiceUuid, mNotifyUuid, mWriteUuid;
    /**
     * Seconds of scan left; set by startScanBleDevice and decremented once per tick by mScanTimer.
     */
    private int mScanRemain;

    public abstract void onBleDataReceive(String address, byte[] data);

    public abstract void onBleDataSented(String address, byte[] data, boolean isSent);

    public abstract void onScanInfoUpdate(String address, String name, int rssi, byte[] scanRecord);

    public abstract void onBleScanEnd();

    public abstract void onBleScanTimer(int timer);

    public abstract void onBleDevState(Consts.eBleState state, String address);

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    public void onLog(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    /**
     * Returns false when there is no BluetoothManager or adapter; in that case startScanBleDevice
     * returns without scanning.
     */
    public boolean initialize()
    {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** Only devices whose name starts with this, or whose address is this, are reported; null or empty reports all. */
    public void setValidBTName(String name)
    {
        mValidName = name;
    }

    /** The UUIDs the next connections use: service, notify (read) and write characteristic. */
    public boolean setBleUUID(String serviceUuid, String notifyUuid, String writeUuid)
    {
        try {
            // All three strings are parsed before any field is assigned, so one bad or null string
            // returns false and leaves the previous UUIDs in place.
            UUID service = UUID.fromString(serviceUuid), notify = UUID.fromString(notifyUuid), write = UUID.fromString(writeUuid);
            mServiceUuid = service;
            mNotifyUuid = notify;
            mWriteUuid = write;
            return true;
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /** Scans for timeout seconds, reporting the seconds left once a second, then the end. */
    public void startScanBleDevice(int timeout)
    {
        // Stopping first removes any pending tick, so a second call restarts the countdown instead
        // of running two timers.
        stopScanBleDevice();
        if (mBluetoothAdapter == null) {
            return;
        }
        // With a timeout of 3, the ticks report 2, 1 and 0 about a second apart, and the scan then
        // ends; a timeout of 0 reports -1 once and ends after one second.
        mScanRemain = timeout;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        mHandler.postDelayed(mScanTimer, 1000);
    }

    public void stopScanBleDevice()
    {
        // Removing the tick before stopping means a manual stop never calls onBleScanEnd; only the
        // countdown reaching zero does.
        mHandler.removeCallbacks(mScanTimer);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private final Runnable mScanTimer = new Runnable() {
        @Override
        public void run()
        {
            onBleScanTimer(--mScanRemain);
            if (mScanRemain > 0) {
                mHandler.postDelayed(this, 1000);
            } else {
                stopScanBleDevice();
                onBleScanEnd();
            }
        }
    };

    /** Every advertisement that passes the name filter is reported, as the loggers carry live readings in it. */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            String name = device.getName();
            // A device passes when no filter is set, when its address equals the filter ignoring
            // case, or when its name starts with the filter (case-sensitive); a device with no
            // name passes only by address.
            if (mValidName != null && !mValidName.isEmpty() && !mValidName.equalsIgnoreCase(device.getAddress())
                    && (name == null || !name.startsWith(mValidName))) {
                return;
            }
            // Later advertisements from the same address update the existing entry, so its GATT
            // link and state are kept.
            BLEObj obj = getBleObjItem(device.getAddress());
            if (obj == null) {
                obj = new BLEObj();
                obj.m_BluetoothDevice = device;
                mBleObjList.add(obj);
            }
            obj.m_rssi = rssi;
            // Copies at most m_scancode's length; a shorter record leaves the tail of the previous
            // advertisement in place.
            System.arraycopy(scanRecord, 0, obj.m_scancode, 0, Math.min(scanRecord.length, obj.m_scancode.length));
            onScanInfoUpdate(device.getAddress(), name, rssi, scanRecord);
        }
    };

    public ArrayList<BLEObj> GetBTDeviceList()
    {
        // A new list, so callers can iterate while scanning adds entries; the BLEObj items
        // themselves are shared.
        return new ArrayList<>(mBleObjList);
    }

    /** The scanned device with this address, or null. */
    public BLEObj getBleObjItem(String address)
    {
        for (BLEObj obj : mBleObjList) {
            if (obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(address)) {
                return obj;
            }
        }
        return null;
    }

    /** Reports eStartConnect and eConnecting, then eConnected once notifications are on, or eConnectFail. */
    public void doConnectBT(BLEObj obj)
    {
        // An already connected device is only reported as connected again; no second GATT link is
        // opened.
        if (obj.m_state == Consts.eBleState.eConnected) {
            setState(obj, Consts.eBleState.eConnected);
            return;
        }
        setState(obj, Consts.eBleState.eStartConnect);
        // autoConnect false asks for a direct connection attempt; the outcome arrives in
        // GattCallback.onConnectionStateChange.
        obj.m_BluetoothGatt = obj.m_BluetoothDevice.connectGatt(this, false, new GattCallback(obj));
        setState(obj, Consts.eBleState.eConnecting);
    }

    public void doDisconnectBT(BLEObj obj)
    {
        // With no link there is nothing to wait for, so eDisconnect is reported at once; otherwise
        // closeGatt runs when the disconnection is reported.
        if (obj.m_BluetoothGatt == null) {
            setState(obj, Consts.eBleState.eDisconnect);
        } else {
            obj.m_BluetoothGatt.disconnect();
        }
    }

    public boolean WriteData(String address, byte[] data)
    {
        BLEObj obj = getBleObjItem(address);
        // Unknown or not fully connected devices are refused; true only means the write was
        // started, and the result comes through onBleDataSented.
        if (obj == null || obj.m_state != Consts.eBleState.eConnected) {
            return false;
        }
        obj.m_WriteCharacteristic.setValue(data);
        return obj.m_BluetoothGatt.writeCharacteristic(obj.m_WriteCharacteristic);
    }

    /** The state code 0..4 of eBleState, or -1 for an address never scanned. */
    public int isDeviceConnected(String address)
    {
        BLEObj obj = getBleObjItem(address);
        return obj == null ? -1 : obj.m_state.getState();
    }

    /**
     * Leaves no entries behind, so a device must be scanned again before it can be connected; no
     * state callbacks are sent here.
     */
    public void closeAll()
    {
        stopScanBleDevice();
        for (BLEObj obj : mBleObjList) {
            BluetoothGatt gatt = obj.m_BluetoothGatt;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }
        mBleObjList.clear();
    }

    private void setState(BLEObj obj, Consts.eBleState state)
    {
        obj.m_state = state;
        onBleDevState(state, obj.m_BluetoothDevice.getAddress());
    }

    private void closeGatt(BLEObj obj, boolean failed)
    {
        // A failed attempt is reported as eConnectFail and then eDisconnect, so the listener
        // always ends on eDisconnect.
        if (failed) {
            setState(obj, Consts.eBleState.eConnectFail);
        }
        if (obj.m_BluetoothGatt != null) {
            obj.m_BluetoothGatt.close();
        }
        obj.m_BluetoothGatt = null;
        // The characteristics belong to the closed link, and clearing them keeps WriteData from
        // reaching a stale GATT object.
        obj.m_WriteCharacteristic = obj.m_ReadCharacteristic = obj.m_NotifyCharacteristic = null;
        setState(obj, Consts.eBleState.eDisconnect);
    }

    private class GattCallback extends BluetoothGattCallback {
        private final BLEObj mObj;

        GattCallback(BLEObj obj)
        {
            mObj = obj;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // The state stays eConnecting through service discovery; eConnected comes only once
            // the characteristics are in place.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // A drop before eConnected was reached counts as a failed connect; a drop of a
                // connected link reports only eDisconnect.
                closeGatt(mObj, mObj.m_state != Consts.eBleState.eConnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Characteristics are taken only when discovery succeeded and the configured service
            // exists.
            BluetoothGattService service = gatt.getService(mServiceUuid);
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                mObj.m_WriteCharacteristic = service.getCharacteristic(mWriteUuid);
                mObj.m_NotifyCharacteristic = mObj.m_ReadCharacteristic = service.getCharacteristic(mNotifyUuid);
            }
            BluetoothGattCharacteristic notify = mObj.m_NotifyCharacteristic;
            if (mObj.m_WriteCharacteristic == null || notify == null) {
                closeGatt(mObj, true); // close() also drops the link
                return;
            }
            // Notifications are enabled locally first; the descriptor write then asks the
            // peripheral to send them.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The descriptor write completes asynchronously, and onDescriptorWrite reports
                // eConnected; without a descriptor, or when the write cannot start, the link is
                // reported connected at once.
                if (gatt.writeDescriptor(cccd)) {
                    return;
                }
            }
            setState(mObj, Consts.eBleState.eConnected);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            setState(mObj, Consts.eBleState.eConnected);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // The write counts as sent only when the GATT status is GATT_SUCCESS.
            onBleDataSented(mObj.m_BluetoothDevice.getAddress(), characteristic.getValue(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // A copy is handed on so later notifications cannot change it; m_data keeps only as
            // many leading bytes as it holds, and m_rxTime is the arrival time in milliseconds.
            byte[] data = characteristic.getValue().clone();
            System.arraycopy(data, 0, mObj.m_data, 0, Math.min(data.length, mObj.m_data.length));
            mObj.m_rxTime = System.currentTimeMillis();
            onBleDataReceive(mObj.m_BluetoothDevice.getAddress(), data);
        }
    }
}
