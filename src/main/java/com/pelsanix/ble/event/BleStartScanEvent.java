/*
 * Immutable holder for one integer supplied when a scan is started.
 */
package com.pelsanix.ble.event;

public class BleStartScanEvent {
    private final int _accountTime;

    public BleStartScanEvent(int accountTime)
    {
       _accountTime = accountTime;
    }

    public int getAccountTimes()
    {
        return _accountTime;
    }
}
