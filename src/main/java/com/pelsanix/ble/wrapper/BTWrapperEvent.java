/*
 * Callbacks that BTWrapper invokes from its broadcast receiver and service connection; the state
 * passed to onBTDeviceState is a BluetoothLeService STATE_* code, or -1 when it is absent.
 */
package com.pelsanix.ble.wrapper;

public interface BTWrapperEvent {
    void onBleStateChanged(boolean enable);

    void onInitBTWrapperFail();

    void onInitBTWrapperOk();

    void onBleScanResult(String address, String name, byte[] scanRecode);

    void onBTScaning(int times);

    void onBTScanEnd();

    void onBTData(String address, byte[] data);

    void onBTWriteDataOk(String address, byte[] data);

    void onBTDeviceState(String address, int state);
}
