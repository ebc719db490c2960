/*
 * Client-side facade over BluetoothLeService: it binds to the service, forwards scan, connect,
 * disconnect and write requests to it, and turns the service's package broadcasts back into
 * BTWrapperEvent callbacks. The constructor registers the receiver at once. The service reference
 * exists only after initalBTWrapper has passed its checks and the asynchronous bind has reached
 * onServiceConnected. Until then, and after freeBTWrapper or a service disconnect, request methods
 * return false, -2 or null instead of acting. freeBTWrapper must be the last call, because it
 * unregisters the receiver the constructor registered.
 */
package com.pelsanix.ble.wrapper;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelsanix.ble.service.AbstractBLeService;
import com.pelsanix.ble.service.BLEObj;
import com.pelsanix.ble.service.BluetoothLeService;

import java.util.ArrayList;

public class BTWrapper {
    private static final String TAG = "BTWrapper";
    private final Context mContext;
    private final BTWrapperEvent mEvent;
    private AlertDialog.Builder dialog = null;
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Null until onServiceConnected stores the bound service; stopServices and
     * onServiceDisconnected set it back to null, and every request method checks it first.
     */
    private AbstractBLeService mBluetoothLeService = null;
    /**
     * Becomes true as soon as bindService is called and stays true until stopServices, so
     * unbinding happens only after a bind was requested.
     */
    private boolean mBound = false;

    /**
     * The receiver is registered here, before any service exists, so adapter on and off changes
     * reach mEvent even if initalBTWrapper is never called.
     */
    public BTWrapper(Context context, BTWrapperEvent event) {
        Log.e(TAG, "BTWrapper " + "V1.4");
        mContext = context;
        mEvent = event;
        registBleWrapper();
    }

    /**
     * Returns null rather than an empty list while the service is not bound; otherwise it returns
     * whatever list the service hands back.
     */
    public ArrayList<BLEObj> getScanBTList() {
        if (mBluetoothLeService == null) {
            return null;
        } else {
            return mBluetoothLeService.GetBTDeviceList();
        }
    }

    /**
     * Silently ignored while the service is not bound, so a value set before onInitBTWrapperOk is
     * lost.
     */
    public void setValidBTName(String mac) {
        if (mBluetoothLeService == null) {
            return;
        }
        mBluetoothLeService.setValidBTName(mac);
    }

    /**
     * True only means the checks passed and binding began; whether the service initialized is
     * reported later through onInitBTWrapperOk or onInitBTWrapperFail.
     */
    public boolean initalBTWrapper() {
        return initBluetoothInform();
    }

    /**
     * Order matters: closeAll runs while the service reference is still held, stopServices then
     * clears it and unbinds, and the receiver goes last. A second call makes unregisterReceiver
     * throw IllegalArgumentException, because the receiver is no longer registered.
     */
    public void freeBTWrapper() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.closeAll();
        }
        stopServices();
        unregistBleWrapper();
    }

    private void registBleWrapper() {
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps cannot
        // send to it; the service's package-scoped broadcasts and system adapter-state broadcasts
        // still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            mContext.registerReceiver(mServerReceiver, makeServerIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mServerReceiver, makeServerIntentFilter());
        }
    }

    /**
     * Lists every action that onReceive tests for: the six service actions plus the adapter state
     * change.
     */
    private IntentFilter makeServerIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothLeService.ACTION_BT_SCAN_END);
        intentFilter.addAction(BluetoothLeService.ACTION_BT_SCAN_RESULT);
        intentFilter.addAction(BluetoothLeService.ACTION_BT_SCANING);
        intentFilter.addAction(BluetoothLeService.ACTION_BT_RECIEVE_DATA);
        intentFilter.addAction(BluetoothLeService.ACTION_BT_WRITE_DATA_OK);
        intentFilter.addAction(BluetoothLeService.ACTION_BT_DEVICE_STATE);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.EXTRA_STATE);
        return intentFilter;
    }

    private void unregistBleWrapper() {
        mContext.unregisterReceiver(mServerReceiver);
    }

    /**
     * 蓝牙是否已开启
     */
    public boolean isBluetoothEnable() {
        // Returns false for a missing manager, a missing adapter or an adapter that is switched
        // off, and reads the live adapter state on every call.
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    private void ShowFinishDialog(String message) {
        dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("Warning");
        dialog.setMessage(message);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Checks run in this order: API level 18 or higher, the BLE system feature, then a non-null
     * adapter. Any failure logs and returns false without binding. An adapter that is switched off
     * still passes, and isBluetoothEnable is the separate check for that.
     */
    private boolean initBluetoothInform() {
        // Use this check to determine whether BLE is supported on the device.
        // Then you can
        // selectively disable BLE-related features.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.e(TAG, "Only support Android version is 4.3 or above.");
            return false;
        }

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "This cell phone is not support BLE features.");
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "mBluetoothAdapter == null .");
            return false;
        }
        initServices();
        return true;
    }

    /**
     * Clears the reference before unbinding, because unbindService does not trigger
     * onServiceDisconnected, the only other place where the reference is reset.
     */
    private void stopServices() {
        if (!mBound) {
            return;
        }
        mBound = false;
        mBluetoothLeService = null;
        // Unbinds through the application context, the same one initServices bound with, since
        // Android requires the binding context for unbinding.
        mContext.getApplicationContext().unbindService(mServiceConnection);
    }

    /**
     * Returns early once a service is held; BIND_AUTO_CREATE creates the service if needed, and
     * the binder arrives later in onServiceConnected.
     */
    private void initServices() {
        if (mBluetoothLeService != null) {
            return;
        }
        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((AbstractBLeService.LocalBinder) service).getService();
            // The reference is stored before initialize runs, so even after a failed
            // initialization it stays set and the request methods still call into the service.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                if (mEvent != null) {
                    mEvent.onInitBTWrapperFail();
                }
            } else {
                if (mEvent != null) {
                    mEvent.onInitBTWrapperOk();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service's process is lost unexpectedly; clearing the reference makes
            // requests return false, while mBound stays true so stopServices still unbinds.
            mBluetoothLeService = null;
        }
    };

    // Handles various events fired by the Service.
    private final BroadcastReceiver mServerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A missing EXTRA_STATE reads as 0, which matches neither case. Intermediate states
            // such as turning on or turning off are ignored, so onBleStateChanged fires only when
            // the adapter is fully off or fully on.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int action_extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Log.d("OLD_ETEK_BLE", "BTWrapper (onReceive) : action_extra = " + action_extra);
                switch (action_extra) {
                    /****
                     * BLE service unavaluble
                     *
                     */
                    case BluetoothAdapter.STATE_OFF:
                        if (mEvent != null) {
                            mEvent.onBleStateChanged(false);
                        }
                        break;
                    /**
                     * BLE service avaluble
                     */
                    case BluetoothAdapter.STATE_ON:
                        if (mEvent != null) {
                            mEvent.onBleStateChanged(true);
                        }
                        break;
                }
            }

            // Service actions are matched in an else-if chain, and extras are read with the keys
            // BluetoothLeService writes; a missing byte array comes back as null, and a missing
            // scan count comes back as -1.
            if (BluetoothLeService.ACTION_BT_SCAN_END.equals(action)) {
                if (mEvent != null) {
                    mEvent.onBTScanEnd();
                }
            } else if (BluetoothLeService.ACTION_BT_SCAN_RESULT.equals(action)) {
                String address = intent.getStringExtra(BluetoothLeService.KEY_ADDRESS);
                String name = intent.getStringExtra(BluetoothLeService.KEY_NAME);
                byte[] scanRecode = intent.getByteArrayExtra(BluetoothLeService.KEY_SCANRECODE);
                if (mEvent != null) {
                    mEvent.onBleScanResult(address, name, scanRecode);
                }
            } else if (BluetoothLeService.ACTION_BT_SCANING.equals(action)) {
                int times = intent.getIntExtra(BluetoothLeService.KEY_TIMES, -1);
                if (mEvent != null) {
                    mEvent.onBTScaning(times);
                }
            } else if (BluetoothLeService.ACTION_BT_RECIEVE_DATA.equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.KEY_RX_DATA);
                String address = intent.getStringExtra(BluetoothLeService.KEY_ADDRESS);
                if (mEvent != null) {
                    mEvent.onBTData(address, data);
                }
            } else if (BluetoothLeService.ACTION_BT_WRITE_DATA_OK.equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.KEY_RX_DATA);
                String address = intent.getStringExtra(BluetoothLeService.KEY_ADDRESS);
                if (mEvent != null) {
                    mEvent.onBTWriteDataOk(address, data);
                }
            } else if (BluetoothLeService.ACTION_BT_DEVICE_STATE.equals(action)) {
                // -1 marks a missing state, which BluetoothLeService produces for a state it has
                // no code for; otherwise the value is 0 to 4, as in its STATE_* constants.
                final int devState = intent.getIntExtra(BluetoothLeService.KEY_DEV_STATE, -1);
                final String address = intent.getStringExtra(BluetoothLeService.KEY_ADDRESS);

                if (mEvent != null) {
                    mEvent.onBTDeviceState(address, devState);
                }

            }
        }
    };

    /**
     * 设置服务、通知和写入的UUID
     *
     * @param _service_uuid
     * @param _notify_uuid
     * @param _write_uuid
     */
    public boolean doSetBleUUID(String _service_uuid, String _notify_uuid, String _write_uuid) {

        if (mBluetoothLeService == null) {
            return false;
        }
        return mBluetoothLeService.setBleUUID(_service_uuid, _notify_uuid, _write_uuid);
    }


    /**
     * True only means the request was handed to the service; countdown and end of scan arrive
     * through onBTScaning and onBTScanEnd.
     */
    public boolean doStartScan(int second) {

        if (mBluetoothLeService == null) {
            return false;
        }

        mBluetoothLeService.startScanBleDevice(second);

        return true;
    }


    public boolean doStopScan() {

        if (mBluetoothLeService == null) {
            return false;
        }

        mBluetoothLeService.stopScanBleDevice();

        return true;
    }

    /**
     * Passes the service's write result straight through; confirmation of the write comes
     * separately as onBTWriteDataOk.
     */
    public boolean doSendData(String address, byte[] _data) {

        if (mBluetoothLeService == null) {
            return false;
        }

        return mBluetoothLeService.WriteData(address, _data);

    }


    /**
     * Only an address the service already holds, as found through getBleObjItem, can be
     * disconnected; an unknown address returns false.
     */
    public boolean doDisconnect(String address) {

        if (mBluetoothLeService == null) {
            return false;
        }

        final BLEObj ble_obj = mBluetoothLeService.getBleObjItem(address);

        if (ble_obj == null) {
            return false;
        }

        mBluetoothLeService.doDisconnectBT(ble_obj);

        return true;
    }


    /**
     * Works only for a device the service already holds; true means the request was made, and the
     * outcome arrives as onBTDeviceState codes.
     */
    public boolean doConnect(String address) {

        if (mBluetoothLeService == null) {
            return false;
        }

        final BLEObj ble_obj = mBluetoothLeService.getBleObjItem(address);

        if (ble_obj == null) {
            return false;
        }

        mBluetoothLeService.doConnectBT(ble_obj);

        return true;
    }

    /*
     *
     *
     * @return int返回设备连接状态
     *   = -2 Service 未初始化
     *
     * */
    public int isDevConnected(String address) {
        // -2 is kept for an unbound service; every other value comes from the service's
        // isDeviceConnected.
        if (mBluetoothLeService == null) {
            return -2;
        }

        return mBluetoothLeService.isDeviceConnected(address);
    }
}
