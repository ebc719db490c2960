/*
 * Exposes static entry points that a Unity game calls to drive a BLE wrapper, and reports the
 * wrapper's events back to a Unity game object through reflective UnitySendMessage calls. The
 * activity is read from UnityPlayer and cached, and each entry point posts its work to that
 * activity's UI thread. initBleService replaces any existing wrapper with a new one whose
 * callbacks turn addresses, states and payload bytes into text messages. Calls made while no
 * wrapper exists return without acting, and the connected flag blocks new scans.
 */
package com.solvenex.blemeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.pelsanix.ble.service.BluetoothLeService;
import com.pelsanix.ble.wrapper.BTWrapper;
import com.pelsanix.ble.wrapper.BTWrapperEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BleMeter {
	/**
	 * These are passed to doSetBleUUID only when initialisation succeeds, so changing them later
	 * has no effect until the wrapper is initialised again.
	 */
	public static String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";//BLE模块服务
	public static String UUID_READ = "0000fff2-0000-1000-8000-00805f9b34fb";	//BLE模块的读句柄
	public static String UUID_WRITE = "0000fff1-0000-1000-8000-00805f9b34fb";	//BLE模块的写句柄
	
	private static BTWrapper mBTWrapper = null;//连接模块
    
    /**
     * Reflects only the latest device-state event for any address: STATE_CONNECTED sets it and any
     * other state except -1 clears it, so with several devices it follows whichever one reported
     * last.
     */
    private static boolean bConnected = false;
    
    /**
     * Every message is sent to the game object with this exact name, and it must match the object
     * on the Unity side.
     */
    private static String UnityObject = "BleMeterPlugin#";
    
    private static Activity _unityActivity;
    /**
     * Reads UnityPlayer.currentActivity lazily by reflection; any failure is swallowed and returns
     * null, and the lookup is tried again on the next call.
     */
    static Activity getActivity() {
        if (_unityActivity == null) {
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                _unityActivity = (Activity) classtype.getDeclaredField("currentActivity").get(classtype);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    }
    
    /**
     * Calls the static UnitySendMessage(String, String, String) reflectively; if reflection fails,
     * the stack trace is printed and the message is dropped.
     */
    static void SendMessage(String gameObject, String methodName, String message){
    	try {
			Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
			Method method = classtype.getDeclaredMethod ("UnitySendMessage", String.class,String.class,String.class);
			method.invoke (null, gameObject, methodName, message);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    }
	
	private static void initBleService(){
		if (mBTWrapper != null)
		{
			mBTWrapper.freeBTWrapper();
			mBTWrapper = null;
		}
		// After the block above this check is always true, so every call builds a fresh wrapper.
		if (mBTWrapper == null){
			mBTWrapper = new BTWrapper(getActivity(),new BTWrapperEvent() {
				
				@Override
				public void onBTWriteDataOk(String address, byte[] data) {
					Log.d("UnityPlugin", "onBTWriteDataOk : " + address);
				}
				
				@Override
				public void onBTScanEnd() {
					Log.d("UnityPlugin", "onBTScanEnd");
				}
				
				@Override
				public void onBTScaning(int times) {
					String msg = Integer.toString(times);
					Log.d("ScanTimer", "ScanTimer" + times);
					SendMessage(UnityObject, "ScanTimer", msg);
				}
				
				@Override
				public void onBTData(String address, byte[] data) {
					// For example, address AA:BB with bytes {0x01, 0xAB} gives "AA:BB|,01,AB",
					// which is delivered to the Unity method named OnWriteDataOk.
					String msg = address + "|," + ParseData(data);
					
					Log.d("UnityPlugin", "onBTData :" + msg);
					
					//回传收到的资料到U3D
					SendMessage(UnityObject, "OnWriteDataOk", msg);	
				}
				
				@Override
				public void onBleScanResult(String address, String name, byte[] data) {
					// For example, name Meter with bytes {0x02} gives "AA:BB-Meter|02"; a null
					// name appears as the text null.
					String msg = address + "-" + name  + "|" + ParseData(data);
					
					Log.d("UnityPlugin-BLEScan", "onBleScanResult : " + msg);
					//回传扫描到的设备到U3D
					SendMessage(UnityObject, "BleScanResult", msg);
				}
				
				@Override
				public void onBleStateChanged(boolean state) {
					Log.d("UnityPlugin", "onBleStateChanged : " + state);
					SendMessage(UnityObject, "DeviceBleState", state ? "Yes" : "No");
				}
				
				@Override
				public void onBTDeviceState(String address, int state) {
					Log.d("UnityPlugin", "onBTDeviceState : state = " + state);
					
					// A state of -1 neither changes bConnected nor reaches Unity.
					if(state == -1){
						return;
					}
					bConnected = state == BluetoothLeService.STATE_CONNECTED;
					
					// For example, address AA:BB with state 2 gives "AA:BB|2".
					String data = address + "|" + state;
					
					//回传设备状态到U3D
					SendMessage(UnityObject, "DeviceState", data);
				}
				
				@Override
				public void onInitBTWrapperOk() {
					// The UUIDs are configured before Unity hears init|ok, so a scan or connect
					// sent in response already uses them.
					mBTWrapper.doSetBleUUID(UUID_SERVICE, UUID_READ, UUID_WRITE);
					Log.d("UnityPlugin", "onInitBTWrapperOk");
					SendMessage(UnityObject, "DeviceState", "init|ok");
				}
				
				@Override
				public void onInitBTWrapperFail() {					
					SendMessage(UnityObject, "DeviceState", "init|fail");
				}
			});
			mBTWrapper.initalBTWrapper();
		}
	}
	
	public static void onUnityStartScan()
	{
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.d("UnityPlugin", "onUnityStartScan : Wrapper is Null ? " +  (mBTWrapper == null) + ", bConnected ? " + bConnected);
				
				if (mBTWrapper == null)
					return;
				
				// No new scan is started while a device is reported as connected.
				if (bConnected)
					return;

				Log.d("UnityPlugin", "onUnityStartScan : doStopScan");
				// Stopping first means an already running scan is restarted rather than doubled;
				// the timeout is passed to the wrapper as is.
				mBTWrapper.doStopScan();
				Log.d("UnityPlugin", "onUnityStartScan : doStartScan");
				mBTWrapper.doStartScan(2600000);
			}
		});
	}
	
	public static void onUnityStopScan()
	{
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.d("UnityPlugin", "onUnityStopScan : Wrapper is Null ? " +  (mBTWrapper == null));
				
				if (mBTWrapper == null)
					return;
				
				mBTWrapper.doStopScan();
			}
		});
	}
	
	public static void onUnityDoConnect(final String address)
	{
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mBTWrapper == null)
					return;
				
				Log.d("UnityPlugin", "onUnityDoConnect : " + address);
				mBTWrapper.doConnect(address);
			}
		});
	}
	
	public static void DisConnect(final String address)
	{
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mBTWrapper == null)
					return;
				mBTWrapper.doDisconnect(address);
			}
		});
		
	}
	
	public static void doSendData(final String address_data)
	{
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mBTWrapper == null)
					return;
				
				Log.d("doSendDataInput: ", "doSendDataInput: " + address_data);
				// The input is the address followed by comma-separated hex bytes; for example,
				// "AA:BB,01,FF" gives address AA:BB and data {0x01, 0xFF}, and an address alone
				// gives an empty array.
				String[] parts = address_data.split(",");
				String address = parts[0];
				Log.d("doSendData", "Lenth: " + parts.length + ", Item0:" + parts[0]);
				
				byte[] data = new byte[parts.length-1];
				
				for (int i = 1; i < parts.length; i++)
				{
					// Each part after the address must be valid hex, otherwise parseInt throws
					// NumberFormatException on the UI thread.
					int r =Integer.parseInt(parts[i],16);
					// The cast keeps only the low eight bits, so "1FF" is sent as 0xFF.
					data[i-1] = (byte)r;
					Log.d("doSendData", "doSendData r: " + r + "byte: " + String.format("%02X",0xFF&data[i-1]));
				}
				Log.d("doSendData", "doSendData address: " + parts[0]);
				
				mBTWrapper.doSendData(address, data); 
			}
		});
	}
	
	public static void BLEManager() {
	    getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// Uses the default adapter directly, whether or not a wrapper exists; a missing
	        	// adapter and a disabled one both report No.
	        	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    		if (bluetoothAdapter == null) { 
	    			Log.d("BleManager", "null");
	    			SendMessage(UnityObject, "DeviceBleState", "No");
	    		} else if (!bluetoothAdapter.isEnabled()) {
	    			SendMessage(UnityObject, "DeviceBleState", "No");
	    		}else{
	    			SendMessage(UnityObject, "DeviceBleState", "Yes");
	    		}
	        }
	    });
	}
	
	/**
	 * Builds two-digit uppercase hex joined by commas, for example {0x0A, 0xFF} gives "0A,FF", and
	 * an empty array gives an empty string; masking with 0xFF keeps a negative byte such as -1
	 * from printing as FFFFFFFF.
	 */
	public static String ParseData(byte[] Data)
	{
		String msg = "";
		for (int i = 0; i < Data.length; i++)
		{
			if (i == 0)
				msg = String.format("%02X", 0xFF&Data[i]);
			else if(i > 0){
				msg  = String.format("%s,%02X", msg, 0xFF&Data[i]);
			}
		}
		return msg;
	}
}
