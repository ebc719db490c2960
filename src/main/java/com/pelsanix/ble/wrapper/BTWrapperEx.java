/*
 * Binds a BLE background service and relays its broadcast results to overridable hooks. The
 * constructor registers a broadcast receiver, initalBTWrapper checks BLE support and binds
 * BluetoothLeService, and when the binding arrives the service is stored and either
 * onInitBTWrapperOk or onInitBTWrapperFail runs. The do* methods forward to that service and
 * report false, -2 or null while no service is held. Broadcasts from the service are unpacked from
 * their extras and passed to the empty on* hooks, which subclasses override. freeBTWrapper calls
 * closeAll on the service, unbinds it and unregisters the receiver, so it should be called once
 * when the wrapper is finished.
 */
package com.pelsanix.ble.wrapper;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelsanix.ble.service.AbstractBLeService;
import com.pelsanix.ble.service.BLEObj;
import com.pelsanix.ble.service.BluetoothLeService;

import java.util.ArrayList;

public abstract class BTWrapperEx {

	private static final String TAG = "BTWrapper";
	
	/**
	 * The receiver is registered on this context, while binding and unbinding both go through its
	 * application context; unbindService has to use the same context that bindService used.
	 */
	private final Context mContext;
	public static final int  REQUEST_ENABLE_BT = 1;

	private AlertDialog.Builder dialog = null;
	/**
	 * Null until onServiceConnected delivers the binder, and null again after
	 * onServiceDisconnected or stopServices; every public operation checks it before use.
	 */
	private AbstractBLeService mBluetoothLeService = null;
	/**
	 * Set as soon as bindService is requested, before any connection arrives, so stopServices
	 * still unbinds when the service never connected.
	 */
	private boolean mBound = false;
	
	public BTWrapperEx(Context context)
	{
		Log.e(TAG, "BTWrapper V1.4");
		this.mContext = context;
		// Because the receiver is registered here, broadcasts can reach the hooks even before
		// initalBTWrapper is called; each construction needs exactly one freeBTWrapper, since
		// unregistering the same receiver twice throws IllegalArgumentException.
		registBleWrapper();
	}
	
	//外部调用获取扫描的设备列表
	public ArrayList<BLEObj> getScanBTList()
	{
		// Returns null rather than an empty list until the service has connected.
		if (mBluetoothLeService == null)
			return null;
		
		return mBluetoothLeService.GetBTDeviceList();
	}
	//设置有效的蓝牙名称
	protected void setValidBTName(String name)
	{
		if (mBluetoothLeService == null)
			return;
		
		mBluetoothLeService.setValidBTName(name);
	}
	
	//初始化
	public boolean initalBTWrapper()
	{
		// True means only that the checks passed and binding was requested; the service can be
		// used once onInitBTWrapperOk has run.
		return initBluetoothInform();
	}
	//资源释放
	public void freeBTWrapper()
	{
		// closeAll has to run before stopServices, because stopServices clears the service
		// reference.
		if (mBluetoothLeService != null)
			mBluetoothLeService.closeAll();
		
		stopServices();
        unregistBleWrapper();
	}
	
	private void registBleWrapper()
	{
		// On Android 13 and later the flagged overload is used, and RECEIVER_NOT_EXPORTED limits
		// the receiver to broadcasts sent from within the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mServerReceiver, makeServerIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mServerReceiver, makeServerIntentFilter());
		}
	}
	
	//广播接收器来自service返回
	private final BroadcastReceiver mServerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Each action compared here must also be added in makeServerIntentFilter; missing
            // extras become null for strings and arrays and -1 for ints, and those values reach
            // the hooks unchanged.
            if ("com.dzcy.bt.ACTION_BT_SCAN_END".equals(action)) {
            	onBTScanEnd();
            } else if ("com.dzcy.bt.ACTION_BT_SCAN_RESULT".equals(action)) {
            	String address = intent.getStringExtra("key_address");
            	String name = intent.getStringExtra("key_name");
            	byte[] scanRecode = intent.getByteArrayExtra("key_scanrecode");
            	onBleScanResult(address, name, scanRecode);
            } else if ("com.dzcy.bt.ACTION_BT_SCANING".equals(action)) {
            	int times = intent.getIntExtra("key_times",  -1);
            	onBTScaning(times);
            } else if ("com.dzcy.bt.ACTION_BT_RECIEVE_DATA".equals(action)) {
            	byte[] data = intent.getByteArrayExtra("key_rx_data");
            	String address = intent.getStringExtra("key_address");
            	onBTData(address, data);
            } else if ("com.dzcy.bt.ACTION_BT_WRITE_DATA_OK".equals(action)) {
            	byte[] data = intent.getByteArrayExtra("key_rx_data");
            	String address = intent.getStringExtra("key_address");
            	onBTWriteDataOk(address, data);
            } else if ("com.dzcy.bt.ACTION_BT_DEVICE_STATE".equals(action)) {
            	int state = intent.getIntExtra("key_dev_state", -1);
            	String address = intent.getStringExtra("key_address");
            	onBTDeviceState(address, state);
            }
        }
    };
    
    /**
     * This action list has to stay in step with the branches in onReceive: an action added only
     * here is received but ignored, and one handled only there is never delivered.
     */
    private IntentFilter makeServerIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dzcy.bt.ACTION_BT_SCAN_END");
        intentFilter.addAction("com.dzcy.bt.ACTION_BT_SCAN_RESULT");
        intentFilter.addAction("com.dzcy.bt.ACTION_BT_SCANING");
        intentFilter.addAction("com.dzcy.bt.ACTION_BT_RECIEVE_DATA");
        intentFilter.addAction("com.dzcy.bt.ACTION_BT_WRITE_DATA_OK");
        intentFilter.addAction("com.dzcy.bt.ACTION_BT_DEVICE_STATE");
        return intentFilter;
    }
    
    private void unregistBleWrapper()
    {
        mContext.unregisterReceiver(mServerReceiver);
    }
    
    //判断蓝牙模块是否可用
    public boolean isBluetoothEnable()
    {
    	// Unlike initBluetoothInform, this also requires the adapter to be switched on, and it
    	// returns false when the manager or the adapter is absent.
    	final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    	if (bluetoothManager == null) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null ||!bluetoothAdapter.isEnabled()) {
            return false;
        }
        
        return true;
    }
    
    private void ShowFinishDialog(String msg)
    {
    	dialog = new AlertDialog.Builder(mContext);	 
  		dialog.setTitle("Warning");
  		dialog.setMessage(msg);
  		dialog.setIcon(android.R.drawable.ic_dialog_alert);
  		dialog.setCancelable(false);
  		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog,int which) {	
  			}  
  		});
  		dialog.show();
    }
    
    private boolean initBluetoothInform()
    {
    	// JELLY_BEAN_MR2 is Android 4.3, the first level that offers the BLE APIs.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		Log.e(TAG, "Only support Android version is 4.3 or above.");
            return false;
        }
    	
    	if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
    		Log.e(TAG, "This cell phone is not support BLE features.");
            return false;
        }
    	
    	final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    	BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    	// An adapter that exists but is switched off still passes; only a missing adapter stops
    	// initialisation.
    	if (bluetoothAdapter == null) {
    		Log.e(TAG, "mBluetoothAdapter == null .");
            return false;
        }
    	
    	initServices();
    	
    	return true;
    }
    
    private void stopServices()
    {
    	if (!mBound)
    		return;
    	// The flags are cleared first so that a repeated call returns early; Android does not call
    	// onServiceDisconnected after an explicit unbind, so the reference is cleared here
    	// instead.
    	mBound = false;
    	mBluetoothLeService = null;
    	
    	mContext.getApplicationContext().unbindService(mServiceConnection);  
    }
    
    private void initServices()
    {
    	if (mBluetoothLeService != null)
    		return;
    	
    	Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);  
    	gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// BIND_AUTO_CREATE creates the service if it is not running; the result arrives later and
    	// asynchronously in mServiceConnection, so mBound is true while the service is still null.
    	mContext.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE); 
    	mBound = true;
    }
    
    private final ServiceConnection mServiceConnection = new ServiceConnection() 
    {  

        @Override  
        public void onServiceConnected(ComponentName componentName, IBinder service) 
        {  
        	// The cast requires the service to run in this process and to return
        	// AbstractBLeService.LocalBinder, otherwise a ClassCastException is thrown; the result
        	// of initialize decides which hook fires.
        	mBluetoothLeService = ((AbstractBLeService.LocalBinder) service).getService();  
            if (!mBluetoothLeService.initialize()) {  
            	Log.e(TAG, "Unable to initialize Bluetooth");  
                onInitBTWrapperFail();
            } else {
            	onInitBTWrapperOk();
            }
        }  
       
        @Override  
        public void onServiceDisconnected(ComponentName componentName) {  
        	// This runs when the service's process is lost; mBound stays true, so a later
        	// stopServices still unbinds.
        	mBluetoothLeService = null;  
        }  
    };
    
    ///////////////////////////////////////////////////////////////////////////////////////
    /////常用操作接口
    //设置服务UUID、读UUID、写UUID
	public boolean doSetBleUUID(String service, String read, String write)
	{
		// Fails until the service is connected, so onInitBTWrapperOk is the earliest point at
		// which setting the UUIDs can succeed.
		if (mBluetoothLeService == null)
			return false;
		
		return mBluetoothLeService.setBleUUID(service, read, write);
	}
	//扫描BLE设备{timeout:超时时间}
	public boolean doStartScan(int timeout)
	{
		if (mBluetoothLeService == null)
			return false;
		
		// True only reports that the request was forwarded; scan progress and the end of the scan
		// arrive later as broadcasts handled in onReceive.
		mBluetoothLeService.startScanBleDevice(timeout);
		
		return true;
	}
	//停止扫描
	public boolean doStopScan()
	{
		if (mBluetoothLeService == null)
			return false;
		
		mBluetoothLeService.stopScanBleDevice();
		
		return true;
	}
	//发送数据
	public boolean doSendData(String address, byte[] data)
	{
		if (mBluetoothLeService == null)
			return false;
		return mBluetoothLeService.WriteData(address, data);  
	}
	//断开设备
	public boolean doDisconnect(String address)
	{
		if (mBluetoothLeService == null)
			return false;
		// Only addresses for which getBleObjItem returns an entry can be disconnected or
		// connected; an unknown address returns false without contacting the service.
		BLEObj bleObj = mBluetoothLeService.getBleObjItem(address);
		if (bleObj == null)
			return false;
		mBluetoothLeService.doDisconnectBT(bleObj); 
		
		return true;
	}
	//连接设备
	public boolean doConnect(String address)
	{
		if (mBluetoothLeService == null)
			return false;
		BLEObj bleObj = mBluetoothLeService.getBleObjItem(address);
		if (bleObj == null)
			return false;
		mBluetoothLeService.doConnectBT(bleObj); 
		
		return true;
	}
	//判断设备工作状态
	public int isDevConnected(String address)
	{
		if (mBluetoothLeService == null)
			return -2;
		return mBluetoothLeService.isDeviceConnected(address); 
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//初始化成功，可以做一些过滤参数设置等
    public void onInitBTWrapperOk()
    {
    	
    }
    //初始化失败。
    public void onInitBTWrapperFail()
    {
    	
    }
    //扫描结束
    public void onBTScanEnd()
    {
    	
    }
    //扫描结果返回
    public void onBleScanResult(String address, String name, byte[] data)
    {
    	
    }
    //扫描中
    public void onBTScaning(int time)
    {
    	
    }
    //BLE模块返回的数据
    public void onBTData(String address, byte[] data)
    {
    	
    }
    //BLE模块写数据成功
    public void onBTWriteDataOk(String address, byte[] data)
    {
    	
    }
    //设备状态
    public void onBTDeviceState(String address, int state)
    {
    	
    }
}
