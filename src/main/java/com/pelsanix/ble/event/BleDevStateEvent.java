/*
 * Immutable snapshot of one device's connection state, given as a Consts.eBleState value, together
 * with its name and address; the constructor order is state, name, address.
 */
package com.pelsanix.ble.event;

import com.pelsanix.ble.service.Consts;

public class BleDevStateEvent
{
    private final Consts.eBleState _devState;
    private final String _devName;
    private final String _devAdd;

    public BleDevStateEvent(Consts.eBleState devState, String name, String address)
    {
        this._devState = devState;
        this._devAdd = address;
        this._devName = name;
    }

    public Consts.eBleState getState()
    {
        return this._devState;
    }

    public String getDevName()
    {
        return this._devName;
    }

    public String getDevAdd()
    {
        return this._devAdd;
    }
}
