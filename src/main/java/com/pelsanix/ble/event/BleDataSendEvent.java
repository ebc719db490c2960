/*
 * Immutable carrier pairing outgoing bytes with the target device's name and address; the
 * constructor takes name before address, unlike the field order.
 */
package com.pelsanix.ble.event;

public class BleDataSendEvent {
    private final byte[] _data;
    private final String _address;
    private final String _name;

    public BleDataSendEvent(byte[] data, String name, String address)
    {
        this._data = data;
        this._address = address;
        this._name = name;
    }

    public byte[] getData()
    {
        return this._data;
    }

    public String getDevName(){
        return _name;
    }

    public String getDevAddress(){
        return _address;
    }
}
