package com.pelsanix.ble;

public final class R
{
    private R() {}
}
