/*
 * Reads out one logger over the device link and stores the result in the local database while
 * showing progress. onCreateView looks the device up by the id given to setDeviceid and starts
 * connecting on its own thread. onResume then starts, at most once per fragment, a worker that
 * waits for the link and runs loadSetting, loadAlarm and download in that order. The worker writes
 * a download log row and its records through DbUtil, then, if the fragment is still attached,
 * shows an alert whose button leaves the screen. A second thread redraws a spinner and a
 * percentage once a second; the worker, this ticker and the UI thread share dev, saveRecords and
 * isRunning.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363.utils.SimpleAlertDialog;
import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FragmentReadOut extends Fragment {

    private LayoutInflater inflater;
    private LoggerDevice dev;
    static String TAG = "FragmentReadOut";
    String deviceid;
    /**
     * Must be called before the view is created, because onCreateView looks the device up by this
     * id; an id for which the manager returns no device leads to the not-found path.
     */
    public void setDeviceid(String deviceid){
        this.deviceid = deviceid;
    }

    TextView txtProgress ;
    TextView txtProgress2;
    /**
     * Keeps the progress ticker looping. onResume sets it from whether the worker is alive, and
     * both the worker's last step and onPause clear it.
     */
    boolean isRunning = true;
    /**
     * Spinner step, cycling 0 to 4 on the UI thread; step n fills n of the four boxes.
     */
    int count = 0;
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * One decimal place for the percentage label, so 1 of 3 shows as 33.3.
     */
    static DecimalFormat df = new DecimalFormat( "0.0" );
    /** The read-out's worker; it runs once, so a later resume starts no second read-out on the device. */
    Thread worker;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v;
        dev = DeviceMgr.getInstance().getDevice(deviceid);
        // With no device there is nothing to read, so the back stack is popped and a null view is
        // returned.
        if(dev == null){
            Toast.makeText(getActivity(), "Device Not Find ", Toast.LENGTH_SHORT).show();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.popBackStack();
            v = null;

        }else {
            v = inflater.inflate(R.layout.fragment_connect, container, false);
            txtProgress = v.findViewById(R.id.txtProgress);
            txtProgress.setText("□ □ □ □");
            TextView txtMessage = v.findViewById(R.id.txtMessage);
            txtMessage.setText("Reading out\nS/N:"+dev.getSnString()+"\n& generating\nreport");
            txtProgress2 = v.findViewById(R.id.txtProgress2);
            txtProgress2.setText("download 0 %");
            txtProgress2.setVisibility(View.VISIBLE);
            dev = DeviceMgr.getInstance().getDevice(deviceid);
            // connect runs off the UI thread so the view is returned at once; the worker started
            // in onResume runs alongside it and does its own wait for the link.
            new Thread(new Runnable() {
                public void run() {
                    dev.connect();
                }
            }).start();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An unknown device id leaves dev null; onCreateView has already queued the pop.
        if (dev == null) return;
        // The download counters are reset when the read-out starts so the percentage starts from
        // zero and does not carry over an earlier run.
        if (worker == null) {
            dev.resetDlTimes();
            txtProgress2.setText("download 0 %");
        }
        ((AppMainActivity)getActivity()).getTitleBarMgr().Mode_ShowBack("Loggers", new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Disconnecting before popping closes the link when the user leaves by the back
                // button; the worker is not stopped here.
                dev.disconnect();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
            }
        });
        // saveRecords picks the progress mode: zero means download progress, anything else means
        // save progress. It is set to zero here so the read-out starts in download mode.
        if (worker == null) saveRecords =0;
        // The activity is taken once: the worker saves with it and posts to it even after the user
        // has left this screen.
        final Activity activity = getActivity();
        if (worker == null) (worker = new Thread(new Runnable() {
            public void run() {
                DeviceMgr.getInstance().waitDeviceReady();
                // Only the ready status goes on to the read-out; any other status after
                // waitDeviceReady returns takes the Connect Fail branch at the end.
                if(DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {
                    // Each step runs only if the one before returned true, so a failure stops the
                    // chain at that step and shows its own alert.
                    boolean result = dev.loadSetting();
                    if (result){
                        result = dev.loadAlarm();
                        if(result){
                            result = dev.download();
                            if(result){
                                String strSn = dev.getSnString();
                                // Setting saveRecords to the record count switches the ticker from
                                // download to save progress before the database writes begin. With
                                // zero records it stays 0, and the label keeps showing download
                                // progress.
                                saveRecords = dev.getDownloadedRecords().size();
                                // Each alarm-flag bit becomes its own 0 or 1: 0x80 and 0x40 follow
                                // the Hi1/Lo1 values, 0x20 and 0x10 the Hi2/Lo2 values, and 0x08
                                // and 0x04 the Hi3/Lo3 values, so a flag of 0xA0 gives 1,0 then
                                // 1,0 then 0,0. The delay is 0 unless delayed logging is on and
                                // the start method is not 1; otherwise only its low byte is kept,
                                // so 0x0105 gives 5. The alarm count is 0 when the alarm mode is
                                // 0, and version 23 is written as V 2_3.
                                long logid = DbUtil.addDownloadLog(strSn
                                        ,dev.Hi1Enable ? 1:0
                                        ,dev.Hi1Value
                                        ,dev.Lo1Value
                                        ,(dev.getAlarmFlag() & 0x80) == 0 ? 0 : 1

                                        ,(dev.getAlarmFlag() & 0x40) == 0 ? 0 : 1

                                        ,dev.Hi2Enable ? 1:0
                                        ,dev.Hi2Value
                                        ,dev.Lo2Value
                                        ,(dev.getAlarmFlag() & 0x20) == 0 ? 0 : 1
                                        ,(dev.getAlarmFlag() & 0x10) == 0 ? 0 : 1
                                        ,dev.Hi3Enable ? 1:0
                                        ,dev.Hi3Value
                                        ,dev.Lo3Value
                                        ,(dev.getAlarmFlag() & 0x08) == 0 ? 0 : 1
                                        ,(dev.getAlarmFlag() & 0x04) == 0 ? 0 : 1
                                        ,dev.getSampleRate()
                                        ,dev.getIsDelayLogging() == 0 ? 0 : dev.getLoggingStartMethod() == 1 ? 0 :dev.getDelayStartTime() & 0xff
                                        ,dev.getAlarmMode() == 0 ? 0 : dev.getAlarmCountTime() & 0xFF
                                        ,dev.getAlarmMode()
                                        ,dev.getAlarmFlag()
                                        ,dev.getDeviceName()
                                        ,dev.getDegUnit()
                                        ,dev.getPressureUnit()
                                        ,dev.getMeterType()
                                        ,"V "+dev.getVer()/10+"_"+dev.getVer()%10,activity);

                                // The id returned for the log row ties the downloaded records to
                                // that row; from here on the ticker compares
                                // DbUtil.getNowSaveRecords with saveRecords.
                                DbUtil.addRecords(logid,strSn,dev.getDownloadedRecords(),activity);

                                Log.d(TAG, "download Success");
                                // disconnect comes before the attachment check so the link is
                                // closed even when the user has already left. The alert needs an
                                // attached fragment, so it is skipped when getActivity is null.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        dev.disconnect();
                                        if (getActivity() == null) return;
                                        Toast.makeText(getActivity(), "Download Success !!", Toast.LENGTH_SHORT).show();
                                        SimpleAlertDialog.showAlert(getActivity(),
                                                "","Donwload Success", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Each of the five alerts leaves the read-out screen
                                                        // through the same popBackStack when its button is
                                                        // pressed.
                                                        FragmentManager fragmentManager = getFragmentManager();
                                                        fragmentManager.popBackStack();
                                                    }
                                                });
                                    }
                                });
                            }else{
                                Log.d(TAG, "download Fail");
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        dev.disconnect();
                                        if (getActivity() == null) return;
                                        SimpleAlertDialog.showAlert(getActivity(),
                                                "","Download Fail", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        FragmentManager fragmentManager = getFragmentManager();
                                                        fragmentManager.popBackStack();
                                                    }
                                                });
                                    }
                                });
                            }
                        }else{
                            // A false from loadAlarm lands here and shows the same Load Setting
                            // Fail text as a false from loadSetting.
                            Log.d(TAG, "load Setting Fail");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    dev.disconnect();
                                    if (getActivity() == null) return;
                                    SimpleAlertDialog.showAlert(getActivity(),
                                            "",""+"Load Setting Fail ", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    FragmentManager fragmentManager = getFragmentManager();
                                                    fragmentManager.popBackStack();
                                                }
                                            });
                                }
                            });
                        }
                    }else{
                        Log.d(TAG, "load Setting Fail");
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                dev.disconnect();
                                if (getActivity() == null) return;
                                SimpleAlertDialog.showAlert(getActivity(),
                                        "","Load Setting Fail ", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                FragmentManager fragmentManager = getFragmentManager();
                                                fragmentManager.popBackStack();
                                            }
                                        });
                            }
                        });
                    }
                }else{
                    Log.d(TAG, "connect Fail");
                    try {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // This is the only failure path that checks dev for null.
                                if (dev != null) dev.disconnect();
                                if (getActivity() == null) return;
                                SimpleAlertDialog.showAlert(getActivity(),
                                        "","Connect Fail", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                FragmentManager fragmentManager = getFragmentManager();
                                                fragmentManager.popBackStack();
                                            }
                                        });
                            }
                        });
                    }catch (Exception ex){

                    }
                }
                // Reached after any of the branches above has posted its result, which stops the
                // ticker at its next check.
                isRunning = false;
            }
        })).start();

        // Ticker that wakes about once a second and redraws the four-box spinner and the
        // percentage label on the UI thread. It stops when isRunning goes false, either when the
        // worker finishes or in onPause; a resume while the worker still runs starts it again.
        isRunning = worker.isAlive();
        new Thread(new Runnable() {
            public void run() {
                while(isRunning){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // isRunning is checked again after the sleep, so a tick that wakes after
                    // onPause or after the worker has ended posts no redraw.
                    if(isRunning)activity.runOnUiThread(new Runnable() {
                        public void run() {
                            count++;
                            count = count%5;
                            if(count == 0){
                                txtProgress.setText("□ □ □ □");
                            }else if(count == 1){
                                txtProgress.setText("■ □ □ □");
                            }else if(count == 2){
                                txtProgress.setText("■ ■ □ □");
                            }else if(count == 3){
                                txtProgress.setText("■ ■ ■ □");
                            }else if(count == 4){
                                txtProgress.setText("■ ■ ■ ■");
                            }
                            // While saveRecords is 0, the label shows download progress from the
                            // device counters: 3 of 12 shows download 25.0 %. A dlTimes of 0 keeps
                            // the label at 0 % instead of dividing by zero.
                            if(saveRecords == 0) {
                                int dlTimes = dev.getDlTimes();
                                int nowDlTimes = dev.getNowDlTimes();
                                if (dlTimes == 0) {
                                    txtProgress2.setText("download 0 %");
                                } else {
                                    txtProgress2.setText("download " + df.format((float) nowDlTimes / dlTimes * 100.0) + " %");
                                }
                            }else{
                                // Once the record count is known, the label shows DbUtil's save
                                // counter against it: 150 of 600 shows save 25.0 %.
                                int nowSaveRecords = DbUtil.getNowSaveRecords();
                                txtProgress2.setText("save " + df.format((float) nowSaveRecords / saveRecords * 100.0) + " %");
                            }
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Written by the worker and read by the ticker's UI-thread runnable; onResume zeroes it only
     * before the worker is first created.
     */
    int saveRecords = 0;
    @Override
    public void onPause() {
        super.onPause();
        // Only the ticker stops here. The worker keeps going and reports through the activity it
        // captured, and a later resume restarts the ticker if the worker is still alive.
        isRunning = false;
    }

}
