/*
 * Defines the five connection states as an enum with fixed numeric codes 0 to 4; the abstract
 * class with a private constructor cannot be instantiated.
 */
package com.pelsanix.ble.service;

public abstract class Consts {
	
	public enum eBleState
	{
		eDisconnect(0x00),				//未连接
		eStartConnect(0x01),           //开始连接
		eConnecting(0x02),            //正在连接
		eConnectFail(0x03),           //连接失败
		eConnected(0x04);             //已经连接
		
		private final int state;

		eBleState(int state) {
	        this.state = state;
	    }

	    public int getState() {
	        return state;
	    }
	}

	// 将默认构造函数设为私有, 则该类不允许实例化, 只能使用此类定义的常量
	private Consts() {}
}
