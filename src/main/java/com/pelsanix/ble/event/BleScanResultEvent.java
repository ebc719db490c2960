/*
 * Immutable pair of a discovered BluetoothDevice and its raw advertisement bytes; the constructor
 * takes the device first, and the array is kept as passed in.
 */
package com.pelsanix.ble.event;

import android.bluetooth.BluetoothDevice;

public class BleScanResultEvent {
    private final byte[] _scanRecord;
    private final BluetoothDevice _device;

    public BleScanResultEvent(BluetoothDevice device, byte[] scanRecord)
    {
        this._scanRecord = scanRecord;
        this._device = device;
    }

    public byte[] getScanRecord()
    {
        return this._scanRecord ;
    }

    public BluetoothDevice getDevice()
    {
        return this._device;
    }
}
