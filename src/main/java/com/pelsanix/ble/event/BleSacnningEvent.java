/*
 * Immutable holder for one integer scan timer value, exposed through getScanTimer.
 */
package com.pelsanix.ble.event;

public class BleSacnningEvent {

    private final int _timer;

    public BleSacnningEvent(int timer)
    {
        this._timer = timer;
    }

    public int getScanTimer()
    {
        return this._timer;
    }

}
