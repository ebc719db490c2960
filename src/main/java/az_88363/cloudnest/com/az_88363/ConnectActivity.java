/*
 * Runs one device operation chosen by the launching intent: set time, name, password and unit
 * (optionally followed by a new SN), load settings and alarms, or start/stop logging. It shows a
 * progress animation while the work runs and reports the outcome through the activity result code.
 * The static helpers at the end build that intent and start it from a Fragment, using the action
 * number as the request code. onCreate resolves the device through DeviceMgr. onResume starts a
 * one-second animation thread and, on the first resume only, a worker thread for the action. Each
 * worker connects, waits for DeviceMgr to become ready, retries the device calls, disconnects, and
 * posts setResult plus finish to the UI thread.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363.utils.FileLoggerUtil;

public class ConnectActivity extends Activity{

    public static final String TAG = "ConnectActivity";

    /**
     * Key for the action number. When the extra is missing it reads as 0, and onResume then
     * finishes with NoAction.
     */
    public static final String ExtraKey_ACTION = "act";
    public static final int ACTION__SetName = 1;
    public static final int ACTION__LoadAlarm = 2;
    public static final int ACTION__StartStopLog = 3;

    public static final String ExtraKey_DeviceId = "devId";
    public static final String ExtraKey_DeviceName  = "devName";
    public static final String ExtraKey_Unit  = "unit";
    public static final String ExtraKey_Password  = "password";
    public static final String ExtraKey_IsUsePassword  = "isUsePassword";

    /**
     * Result codes passed to setResult. NoAction is set as the default in onCreate, and each
     * worker overwrites it on completion.
     */
    public static final int ResultCode__NoAction = 1;
    public static final int ResultCode__ConnectFail = 2;
    public static final int ResultCode__SetNameFail = 3;
    public static final int ResultCode__LoadAlarmFail = 4;
    public static final int ResultCode__StartStopLogFail = 5;
    public static final int ResultCode__SetSnFail = 6;
    public static final int ResultCode__Success = 0;

    TextView txtProgress;
    TextView txtMessage;
    /**
     * Loop flag for the animation thread. onPause clears it and onResume sets it again before
     * starting a fresh thread.
     */
    boolean isRunning = true;
    /**
     * Ensures the worker thread is started once per activity instance, even if the activity is
     * paused and resumed.
     */
    boolean isStarted = false;
    /**
     * Animation step from 0 to 4. It is only touched inside runOnUiThread callbacks.
     */
    int count=0;

    private LoggerDevice dev;



    int action;
    String name;
    String deviceid;
    int unit;
    int password;
    boolean isUsePassword;

    /**
     * Optional new serial. When it is null or empty, the setSn step at the end of setName is
     * skipped.
     */
    String newSn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        action = getIntent().getIntExtra(ExtraKey_ACTION, 0);
        deviceid = getIntent().getStringExtra(ExtraKey_DeviceId);
        // Returns null for an unknown id, which is handled right below.
        dev = DeviceMgr.getInstance().getDevice(deviceid);

        if (dev == null){
            Intent mIntent = new Intent();
            // Calling finish inside onCreate skips onStart and onResume, so no worker thread ever
            // runs with a null dev.
            setResult(ResultCode__ConnectFail, mIntent);
            finish();
        } else {
            // Default result, kept if the user backs out before the operation ends; 0 would read
            // as success.
            setResult(ResultCode__NoAction, new Intent());
            txtProgress = findViewById(R.id.txtProgress2);
            txtMessage = findViewById(R.id.txtMessage);
            txtMessage.setText("Connect to \nS/N:" + dev.getSnString());

            View content_frame = findViewById(R.id.content_frame);
            // Setting a listener makes the frame clickable, so taps on it are consumed and do
            // nothing.
            content_frame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (action == 0){
            Intent mIntent = new Intent();
            setResult(ResultCode__NoAction, mIntent);
            finish();
        } else {
            //---- Start Animation -----
            isRunning = true;
            // A new thread is started on each resume. After onPause it exits within about one
            // second, once its current sleep ends.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Rechecked after the sleep, so no UI update is posted once the activity
                        // has paused.
                        if (isRunning)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    count ++;
                                    // Steps through 1, 2, 3, 4, 0, filling the squares one by one
                                    // and then clearing them all.
                                    count = count % 5;
                                    if (count == 0)
                                        txtProgress.setText("□ □ □ □");
                                    else if (count == 1)
                                        txtProgress.setText("■ □ □ □");
                                    else if (count == 2)
                                        txtProgress.setText("■ ■ □ □");
                                    else if (count == 3)
                                        txtProgress.setText("■ ■ ■ □");
                                    else if (count == 4)
                                        txtProgress.setText("■ ■ ■ ■");
                                }
                            });
                    }
                }
            }).start();


            // The operation runs once; a later resume only restarts the animation.
            if (isStarted) return;
            isStarted = true;
            // Any other non-zero action starts no worker, so the animation runs and the NoAction
            // result stays in place.
            if (action == ACTION__SetName){
                setName();
            } else if (action == ACTION__LoadAlarm){
                loadAlarm();
            } else if (action == ACTION__StartStopLog){
                startStopLog();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops only the animation. A worker that is already running keeps going and still
        // finishes the activity.
        isRunning = false;
    }

    void setName(){
        // Reads all extras on the UI thread before the worker starts, and the worker then uses
        // these fields.
        name = getIntent().getStringExtra(ExtraKey_DeviceName);
        newSn = getIntent().getStringExtra("newSn");
        unit = getIntent().getIntExtra(ExtraKey_Unit, 0);
        password = getIntent().getIntExtra(ExtraKey_Password, 0);
        isUsePassword = getIntent().getBooleanExtra(ExtraKey_IsUsePassword, false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // connect is followed by a blocking wait on DeviceMgr, and only then is the ready
                // status checked.
                dev.connect();
                DeviceMgr.getInstance().waitDeviceReady();

                if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {

                    // retryCount runs 3, 2, 1, 0, giving up to four attempts. A failure on any
                    // attempt except the last restarts the whole sequence from setTime.
                    for (int retryCount = 3; retryCount >= 0; retryCount--) {
                        Log.d(TAG, "[setTime] retryCount = " + retryCount);
                        // For every device call in this sequence, a result of 0 means success. Any
                        // other value counts as failure.
                        int res = dev.setTime();
                        FileLoggerUtil.saveToFile("setTime Result  [" + res + "] ", DeviceMgr.getInstance().ctx);

                        if (res == 0) {

                            Log.d(TAG, "[setName] retryCount = " + retryCount);
                            res = dev.setName(name);
                            Log.d(TAG, "[setName] res = " + res);
                            FileLoggerUtil.saveToFile("setName Result  [" + res + "] ", DeviceMgr.getInstance().ctx);

                            if (res == 0) {

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {}

                                // The second byte is the inverse flag of unit. For example, unit 1
                                // sends (1, 0) and unit 0 sends (0, 1). The password flag is sent
                                // as 1 or 0.
                                res = dev.setPasswordAndUnit((byte) unit, (byte) (unit==0?1:0), (byte) (isUsePassword ? 1 : 0), password);
                                FileLoggerUtil.saveToFile("setPasswordAndUnit  Result  [" + res + "] ", DeviceMgr.getInstance().ctx);

                                if (res == 0) {

                                    // With no new serial, the three steps so far are enough to
                                    // report success.
                                    if (newSn == null || "".equals(newSn)) {
                                        dev.disconnect();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent mIntent = new Intent();
                                                setResult(ResultCode__Success, mIntent);
                                                dev.setSkipTime();
                                                finish();
                                            }
                                        });
                                        return;
                                    }

                                    // Waits a second before writing the serial, the same pause
                                    // used between setName and setPasswordAndUnit.
                                    try { Thread.sleep(1000); } catch (Exception e) {}

                                    Log.d(TAG, "[setSn] newSn = " + newSn);
                                    res = dev.setSn(newSn);
                                    Log.d(TAG, "[setSn] res = " + res);
                                    if (res == 0) {
                                        dev.disconnect();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent mIntent = new Intent();
                                                setResult(ResultCode__Success, mIntent);
                                                dev.setSkipTime();
                                                finish();
                                            }
                                        });
                                        return;
                                    } else if (retryCount == 0) {
                                        dev.disconnect();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent mIntent = new Intent();
                                                setResult(ResultCode__SetSnFail, mIntent);
                                                finish();
                                            }
                                        });
                                        return;
                                    }
                                } else {
                                    // A setPasswordAndUnit failure is also reported as
                                    // SetNameFail.
                                    if (retryCount == 0) {
                                        dev.disconnect();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent mIntent = new Intent();
                                                setResult(ResultCode__SetNameFail, mIntent);
                                                finish();
                                            }
                                        });
                                        return;
                                    }
                                }
                            } else {
                                // This branch handles a failed setName on the last attempt.
                                if (retryCount == 0) {
                                    dev.disconnect();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent mIntent = new Intent();
                                            setResult(ResultCode__SetNameFail, mIntent);
                                            finish();
                                        }
                                    });
                                    return;
                                }
                            }
                        } else {
                            // This branch handles a failed setTime on the last attempt, which is
                            // also reported as SetNameFail.
                            if (retryCount == 0) {
                                dev.disconnect();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent mIntent = new Intent();
                                        setResult(ResultCode__SetNameFail, mIntent);
                                        finish();
                                    }
                                });
                                return;
                            }
                        }
                    }
                } else {
                    // The device never reached the ready status, so no device commands are sent.
                    Log.d(TAG, "connect Fail");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent mIntent = new Intent();
                            setResult(ResultCode__ConnectFail, mIntent);
                            finish();
                        }
                    });

                    // Here disconnect comes after finish is posted, while the other branches
                    // disconnect before posting.
                    dev.disconnect();
                }
            }
        }).start();
    }


    void loadAlarm(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                dev.connect();
                DeviceMgr.getInstance().waitDeviceReady();

                if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {
                    int retryCount;

                    // retryCount runs 3, 2, 1, giving up to three loadSetting tries. Success
                    // breaks out of the loop, and a failure on the try with retryCount 1 ends with
                    // LoadAlarmFail.
                    for (retryCount = 3; retryCount > 0; retryCount--) {
                        boolean res = dev.loadSetting();
                        Log.d(TAG, "[loadSetting] res = " + res);
                        if (res)
                            break;
                        else {
                            if (res == false && retryCount == 1) {
                                dev.disconnect();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent mIntent = new Intent();
                                        setResult(ResultCode__LoadAlarmFail, mIntent);
                                        finish();
                                    }
                                });
                                return;
                            }

                        }
                    }

                    // The alarm load is reached only after loadSetting has succeeded, with a
                    // one-second pause in between.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}

                    // Here retryCount runs 3 down to 0, giving up to four loadAlarm tries.
                    for (retryCount = 3; retryCount >= 0; retryCount--) {
                        boolean res = dev.loadAlarm();
                        Log.d(TAG, "[loadAlarm] res = " + res);
                        if (res) {
                            dev.disconnect();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent mIntent = new Intent();
                                    setResult(ResultCode__Success, mIntent);
                                    finish();
                                }
                            });
                            return;
                        } else {
                            if (retryCount <= 0) {
                                dev.disconnect();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent mIntent = new Intent();
                                        setResult(ResultCode__LoadAlarmFail, mIntent);
                                        finish();
                                    }
                                });
                                return;
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "connect Fail");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent mIntent = new Intent();
                            setResult(ResultCode__ConnectFail, mIntent);
                            finish();
                        }
                    });

                    dev.disconnect();
                }
            }
        }).start();
    }

    void startStopLog(){
        new Thread(new Runnable() {
            // Local to this runnable. It is set false before each return and also checked by the
            // loop condition.
            boolean running = true;
            @Override
            public void run() {
                dev.connect();
                DeviceMgr.getInstance().waitDeviceReady();

                if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {
                    int retryCount;
                    // Up to four attempts, with retryCount going from 3 down to 0.
                    for (retryCount = 3; retryCount >= 0 && running; retryCount--) {
                        // Passes false when getMode is 0 or 1 and true for any other mode. For
                        // example, mode 2 passes true.
                        boolean res = dev.startStopLogging(dev.getMode()==0||dev.getMode()==1 ? false:true);
                        Log.d(TAG, "[startStopLog] res = "+res + "  retryCount="+retryCount);
                        if (res)
                        {
                            dev.disconnect();
                            running = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent mIntent = new Intent();
                                    setResult(ResultCode__Success, mIntent);
                                    // setSkipTime is called only on success paths, here and in
                                    // setName.
                                    dev.setSkipTime();
                                    finish();
                                }
                            });
                            return;
                        } else if (res == false && retryCount == 0) {
                            Log.d(TAG, "[startStopLog] disconnect &  finish ");
                            dev.disconnect();
                            running = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent mIntent = new Intent();
                                    setResult(ResultCode__StartStopLogFail, mIntent);
                                    finish();
                                }
                            });
                            return;
                        }
                    }
                } else {
                    Log.d(TAG, "connect Fail");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent mIntent = new Intent();
                            setResult(ResultCode__ConnectFail, mIntent);
                            finish();
                        }
                    });

                    dev.disconnect();
                }

            }
        }).start();
    }



    // ---- Tools ----

    public static void setName(Fragment fragment, String devid, String name, String newSn, int unit, boolean isUsePassword, int password){
        // Starts the set-name operation from a fragment. The request code equals the action
        // number, so the fragment's onActivityResult can tell operations apart by requestCode and
        // read the outcome from resultCode.
        Intent mIntent = new Intent();
        mIntent.putExtra(ConnectActivity.ExtraKey_ACTION, ConnectActivity.ACTION__SetName);
        mIntent.putExtra(ConnectActivity.ExtraKey_DeviceId, devid);
        mIntent.putExtra(ConnectActivity.ExtraKey_DeviceName, name);
        mIntent.putExtra(ConnectActivity.ExtraKey_Unit, unit);
        mIntent.putExtra(ConnectActivity.ExtraKey_Password, password);
        mIntent.putExtra(ConnectActivity.ExtraKey_IsUsePassword, isUsePassword);
        // Uses a literal key that must match the one read in the instance setName method.
        mIntent.putExtra("newSn", newSn);
        mIntent.setClass(fragment.getActivity(), ConnectActivity.class);
        fragment.startActivityForResult(mIntent, ConnectActivity.ACTION__SetName);
    }
    /**
     * Needs only the device id, because loadAlarm reads no other extras.
     */
    public static void loadAlarm(Fragment fragment, String devid){
        Intent mIntent = new Intent();
        mIntent.putExtra(ConnectActivity.ExtraKey_ACTION, ConnectActivity.ACTION__LoadAlarm);
        mIntent.putExtra(ConnectActivity.ExtraKey_DeviceId, devid);
        mIntent.setClass(fragment.getActivity(), ConnectActivity.class);
        fragment.startActivityForResult(mIntent, ConnectActivity.ACTION__LoadAlarm);
    }
    /**
     * Needs only the device id. The start or stop direction is decided later from the device's
     * mode.
     */
    public static void startStopLog(Fragment fragment, String devid){
        Intent mIntent = new Intent();
        mIntent.putExtra(ConnectActivity.ExtraKey_ACTION, ConnectActivity.ACTION__StartStopLog);
        mIntent.putExtra(ConnectActivity.ExtraKey_DeviceId, devid);
        mIntent.setClass(fragment.getActivity(), ConnectActivity.class);
        fragment.startActivityForResult(mIntent, ConnectActivity.ACTION__StartStopLog);
    }
}
