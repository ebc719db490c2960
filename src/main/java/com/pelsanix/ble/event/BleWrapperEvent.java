package com.pelsanix.ble.event;

import com.pelsanix.ble.service.Consts;

/**
 * 蓝牙包装器提供的回调事件。
 */

public interface BleWrapperEvent {

    //初始化失败
    void onInitBleWrapperFail();

    //扫描到符合条件的设备
    void onBleScanResult(String name);

    //返回扫描倒计时
    void onBleScanTimes(int times);

    //扫描结束。
    void onScanEnd();

    //返回蓝牙设备状态.
    void onBleDeviceState(Consts.eBleState state);

    //返回蓝牙设备数据。
    void onBleData(String name, byte[] data);
}
