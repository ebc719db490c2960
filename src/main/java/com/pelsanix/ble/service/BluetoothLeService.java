/*
 * Bound service that turns each callback it overrides from AbstractBLeService into a broadcast
 * limited to this app's package. Scan progress, scan end, scan results, received data, finished
 * writes and device state each get their own action string. Their payloads travel under the shared
 * KEY_* extras. BTWrapper registers a receiver for these actions and reads the same keys, so a
 * renamed action or key must be changed on both sides.
 */
package com.pelsanix.ble.service;

import android.content.Intent;

public class BluetoothLeService extends AbstractBLeService {

    public final static String ACTION_BT_SCAN_END =
            "com.dzcy.bt.ACTION_BT_SCAN_END";


    public final static String ACTION_BT_SCANING =
            "com.dzcy.bt.ACTION_BT_SCANING";

    public final static String ACTION_BT_SCAN_RESULT =
            "com.dzcy.bt.ACTION_BT_SCAN_RESULT";

    public final static String ACTION_BT_RECIEVE_DATA =
            "com.dzcy.bt.ACTION_BT_RECIEVE_DATA";

    public final static String ACTION_BT_WRITE_DATA_OK =
            "com.dzcy.bt.ACTION_BT_WRITE_DATA_OK";

    public final static String ACTION_BT_DEVICE_STATE =
            "com.dzcy.bt.ACTION_BT_DEVICE_STATE";

    /**
     * These extra keys are read back by BTWrapper's receiver; if a key differs there, the receiver
     * gets null or its default value.
     */
    public final static String KEY_NAME = "key_name";

    public final static String KEY_TIMES = "key_times";

    public final static String KEY_SCANRECODE = "key_scanrecode";

    public final static String KEY_RX_DATA  = "key_rx_data";

    public final static String KEY_DEV_STATE = "key_dev_state";

    public final static String KEY_ADDRESS = "key_address";

    /**
     * Integer codes sent under KEY_DEV_STATE; they hold the same numbers as
     * Consts.eBleState.getState(), but broadcastDeviceState maps them explicitly instead of
     * calling getState.
     */
    public final static int STATE_DISCONNECT = 0x00;

    public final static int STATE_START_CONNECT = 0x01;

    public final static int STATE_CONNECTING = 0x02;

    public final static int STATE_CONNECT_FAIL = 0x03;

    public final static int STATE_CONNECTED = 0x04;


    @Override
    public void onCreate()
    {
        super.onCreate();
        onLog("BluetoothLeService", "BluetoothLeService " + "V1.0.1");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBleDataReceive(String address, byte[] data)
    {
        broadcastReceiveData(address, data);
    }

    @Override
    public void onBleDataSented(String address, byte[] data, boolean isSent)
    {
        broadcastSendDataOk(address,data);
    }

    /**
     * The rssi is not forwarded; receivers only get the address, name and raw scan record.
     */
    @Override
    public void onScanInfoUpdate(String address, String name, int rssi, byte[] scanRecord)
    {
        broadcastScanResult(address, name, scanRecord);
    }

    @Override
    public void onBleScanEnd()
    {
        broadcastScanEnd();
    }

    @Override
    public void onBleScanTimer(int timer)
    {
        broadcastScaning(timer);
    }

    @Override
    public void onBleDevState(Consts.eBleState state, String address)
    {
        broadcastDeviceState(address, state);
    }

    /**
     * Each broadcast helper builds a fresh Intent and calls setPackage with this app's package
     * name, so the broadcast is delivered only to receivers inside the app.
     */
    private void broadcastScaning(int timer)
    {
        final Intent _intent = new Intent(ACTION_BT_SCANING);

        // BTWrapper reads this count with a default of -1 when it is absent.
        _intent.putExtra(KEY_TIMES,timer);

        _intent.setPackage(getPackageName());
        this.sendBroadcast(_intent);
    }

    private void broadcastScanEnd()
    {
        final Intent _intent = new Intent(ACTION_BT_SCAN_END);

        _intent.setPackage(getPackageName());
        this.sendBroadcast(_intent);
    }

    /*
    * 扫描到一个新的设备。
    * */
    private void broadcastScanResult(String address, String name, byte[] scanRecode)
    {
        final Intent _intent = new Intent(ACTION_BT_SCAN_RESULT);

        _intent.putExtra(KEY_ADDRESS, address);

        _intent.putExtra(KEY_NAME, name);

        _intent.putExtra(KEY_SCANRECODE, scanRecode);
        _intent.setPackage(getPackageName());
        this.sendBroadcast(_intent);
    }

    private void broadcastReceiveData(String address,byte[] rx_data)
    {
        final Intent _intent = new Intent(ACTION_BT_RECIEVE_DATA);

        _intent.putExtra(KEY_ADDRESS, address);

        _intent.putExtra(KEY_RX_DATA, rx_data);

        _intent.setPackage(getPackageName());
        this.sendBroadcast(_intent);
    }

    /**
     * The written bytes travel under KEY_RX_DATA, the same key used for received data, and
     * BTWrapper reads the write-complete payload with that key too.
     */
    private void broadcastSendDataOk(String address,byte[] send_data)
    {
        final Intent _intent = new Intent(ACTION_BT_WRITE_DATA_OK);

        _intent.putExtra(KEY_ADDRESS, address);

        _intent.putExtra(KEY_RX_DATA, send_data);

        _intent.setPackage(getPackageName());
        this.sendBroadcast(_intent);
    }

    /**
     * Maps the enum to the STATE_* codes; for example eConnectFail becomes STATE_CONNECT_FAIL, 3,
     * which BTWrapper passes on as onBTDeviceState(address, 3).
     */
    private void broadcastDeviceState(String address,Consts.eBleState state)
    {
        final Intent _intent = new Intent(ACTION_BT_DEVICE_STATE);

        _intent.putExtra(KEY_ADDRESS, address);

        // A state that matches none of these branches, such as null, leaves KEY_DEV_STATE unset
        // while the broadcast still goes out, so BTWrapper reports -1 for it.
        if( state == Consts.eBleState.eDisconnect){
            _intent.putExtra(KEY_DEV_STATE, STATE_DISCONNECT);
        }else if(state == Consts.eBleState.eStartConnect ){
            _intent.putExtra(KEY_DEV_STATE, STATE_START_CONNECT);

        }else if( state == Consts.eBleState.eConnecting ){

            _intent.putExtra(KEY_DEV_STATE, STATE_CONNECTING);
        }
        else if( state == Consts.eBleState.eConnectFail ){

            _intent.putExtra(KEY_DEV_STATE, STATE_CONNECT_FAIL);
        }else if(state == Consts.eBleState.eConnected){

            _intent.putExtra(KEY_DEV_STATE, STATE_CONNECTED);
        }
        _intent.setPackage(getPackageName());
        this.sendBroadcast(_intent);
    }
}
