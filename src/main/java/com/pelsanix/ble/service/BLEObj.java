/*
 * Mutable per-device record whose public fields are read and written directly by other code: the
 * GATT handles, the last known connection state, and buffers for received and advertised bytes.
 * clear() drops every handle, resets the state to eDisconnect and sets m_bAck to false. It keeps
 * m_rxTime, m_data, m_scancode, m_rssi and m_delay, so a reused record still carries its last
 * values there.
 */
package com.pelsanix.ble.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BLEObj
{
	public BluetoothDevice          m_BluetoothDevice = null;
	public BluetoothGatt            m_BluetoothGatt = null;
	public BluetoothGattCharacteristic  m_WriteCharacteristic = null;
	public BluetoothGattCharacteristic  m_ReadCharacteristic = null;
	public BluetoothGattCharacteristic  m_NotifyCharacteristic = null;
	
	public long			m_rxTime;						   //接收数据时刻
	public Consts.eBleState			m_state = Consts.eBleState.eDisconnect;				   //蓝牙状态
	public byte[]       m_data = new byte[20];             //接收到的数据。
	public byte[]       m_scancode = new byte[60];              //广播数据。
	public int          m_rssi;                                  //设备信号值
	public int          m_delay;                                //延时包计数
	public boolean   m_bAck = false;

	public BLEObj()
	{
		m_BluetoothDevice = null;
		m_BluetoothGatt = null;
		m_WriteCharacteristic = null;
		m_ReadCharacteristic = null;
		m_NotifyCharacteristic = null;		
		m_state = Consts.eBleState.eDisconnect;
	}

	public void clear()
	{
		m_BluetoothDevice = null;
		m_BluetoothGatt = null;
		m_WriteCharacteristic = null;
		m_ReadCharacteristic = null;
		m_NotifyCharacteristic = null;
		m_state = Consts.eBleState.eDisconnect;
		m_bAck = false;
	}
}
