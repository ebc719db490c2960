/*
 * Immutable carrier for a chunk of bytes tied to a device address, with a flag telling whether the
 * bytes were received or not.
 */
package com.pelsanix.ble.event;

public class BleDataReceiveEvent
{
    private final byte[] _data;
    private final String _address;
    private final boolean _bRx;

    public BleDataReceiveEvent(byte[] data, String address, boolean bRx)
    {
        this._data = data;
        this._address = address;
        this._bRx = bRx;
    }

    public byte[] getData()
    {
        return this._data;
    }

    public boolean isRx() {
        return _bRx;
    }


    public String getDevAddress(){
        return _address;
    }
}
