/*
 * Shows the action screen for one logger, looked up by id in DeviceMgr, and routes its four tiles
 * to readout, logger id, configuration and start/stop logging. The id is set through setDeviceid
 * before display and kept across recreation in the saved state under "devId". onResume builds a
 * DeviceView, wires the tiles and registers this fragment as a DeviceMgr callback. onPause shuts
 * the DeviceView down and unregisters, so device events only reach a screen that is showing. A
 * device update refreshes the start/stop button; removal of this device, or a device that cannot
 * be found, sends the user back to the logger list.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.devicemgr.DeviceView;
import az_88363.cloudnest.com.az_88363.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363.utils.SimpleAlertDialog;

public class FragmentDeviceAction extends Fragment implements IDeviceCallback {
    /**
     * Looked up again from DeviceMgr in each onCreateView; null when DeviceMgr has no device for
     * deviceid.
     */
    private LoggerDevice dev;
    /**
     * Compared with getMac() in the device callbacks and handed on to every screen opened from
     * here.
     */
    String deviceid;
    TextView txtStartSrop;
    static String TAG = "FragmentDeviceAction";
    View v;
    private View layoutReadout;
    private View layoutStopLogging;
    private View layoutLoggerId;
    private View layoutConfigure;
    /**
     * A new one is made in each onResume and shut down in onPause or exitView.
     */
    DeviceView viewDev;
    ImageView imgStartStop;
    private LayoutInflater inflater;

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    /**
     * Modes 0 and 1 both show the stop image and "Stop", and mode 2 shows the start image and
     * "Start". Any other mode leaves the button as it was, so on first display it keeps its layout
     * default. Needs dev to be non-null and the view to exist.
     */
    void setStartStopBtn() {
        if (dev.getMode() == 0) {
            imgStartStop.setImageResource(R.drawable.p16);
            txtStartSrop.setText("Stop");
        } else if (dev.getMode() == 1) {
            imgStartStop.setImageResource(R.drawable.p16);
            txtStartSrop.setText("Stop");
        } else if (dev.getMode() == 2) {
            imgStartStop.setImageResource(R.drawable.p6x);
            txtStartSrop.setText("Start");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        v = inflater.inflate(R.layout.fragment_action, container, false);
        // deviceid must be set through setDeviceid before the view is created, otherwise the
        // lookup runs with null; a fragment the system recreates gets it back from its saved state.
        if (savedInstanceState != null) deviceid = savedInstanceState.getString("devId");
        dev = DeviceMgr.getInstance().getDevice(deviceid);
        layoutConfigure = v.findViewById(R.id.layoutConfigure);
        layoutReadout = v.findViewById(R.id.layoutReadout);
        layoutStopLogging = v.findViewById(R.id.layoutStopLogging);
        layoutLoggerId = v.findViewById(R.id.layoutLoggerId);
        imgStartStop = v.findViewById(R.id.imgStartStop);
        txtStartSrop = v.findViewById(R.id.txtStartSrop);
        // Without a device the button is left alone here; onResume then leaves the screen.
        if (dev != null) setStartStopBtn();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView so that a recreated fragment finds its device again.
        outState.putString("devId", deviceid);
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (viewDev != null) viewDev.shutdown();
        // Paired with onResume, which makes a new DeviceView and registers again each time the
        // screen returns.
        DeviceMgr.getInstance().removeCallback(this);
    }

    public void onResume() {
        super.onResume();
        if (dev != null) Log.d(TAG, "onResume  getDegUnit[" + dev.getDegUnit() + "][" + dev.getPressureUnit() + "]");
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_ShowBack("Loggers", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitView();
            }
        });
        // A device DeviceMgr no longer has, e.g. after recreation with an id that has gone, sends
        // the user straight back to the logger list.
        if (dev == null) {
            exitView();
        } else {
            viewDev = new DeviceView(v, dev, getActivity());
            layoutReadout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With no logged points the readout screen is not opened.
                    if (dev.getLogPoint() == 0) {
                        Toast.makeText(getActivity(),"No Log Data",Toast.LENGTH_SHORT).show();
                    }else {
                        FragmentReadOut nextFrag= new FragmentReadOut();
                        nextFrag.setDeviceid(deviceid);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, nextFrag);
                        // Kept on the back stack under "device" so back returns here; the other
                        // screens opened from this one are added the same way.
                        fragmentTransaction.addToBackStack("device");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
            });

            layoutLoggerId.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FragmentLoggerId nextFrag= new FragmentLoggerId();
                    nextFrag.setDeviceid(deviceid);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, nextFrag);
                    fragmentTransaction.addToBackStack("device");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                }
            });

            layoutConfigure.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Configuration first loads the alarm settings; onActivityResult opens
                    // FragmentConfigure only when that load reports success.
                    ConnectActivity.loadAlarm(FragmentDeviceAction.this, deviceid);
                }
            });
            layoutStopLogging.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // In mode 0 or 2 with getIsSettingLogging() equal to 0 the user is asked to
                    // configure first. In mode 1, or once it is non-zero, the start/stop request
                    // goes ahead.
                    if( (dev.getMode()==0||dev.getMode()==2)&&dev.getIsSettingLogging()==0) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Please config before start logging" );
                    }else{
                        ConnectActivity.startStopLog(FragmentDeviceAction.this, deviceid);
                    }
                }
            });

            // Set again here because the mode may have changed while the screen was paused.
            setStartStopBtn();
            DeviceMgr.getInstance().addCallback(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and result codes not listed fall through each switch
        // with nothing shown.
        if (requestCode == ConnectActivity.ACTION__LoadAlarm) {
            switch (resultCode) {
                case ConnectActivity.ResultCode__Success:
                    FragmentConfigure nextFrag= new FragmentConfigure();
                    nextFrag.setDeviceid(deviceid);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, nextFrag);
                    fragmentTransaction.addToBackStack("device");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                    break;
                case ConnectActivity.ResultCode__NoAction:
                    Toast.makeText(getActivity(),"No Action ",Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__ConnectFail:
                    Toast.makeText(getActivity(),"Connect Fail ",Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__LoadAlarmFail:
                    Toast.makeText(getActivity(),"Load alarm fail ",Toast.LENGTH_SHORT).show();
                    break;
            }
        }else if (requestCode == ConnectActivity.ACTION__StartStopLog) {
            switch (resultCode) {
                // A successful start or stop shows nothing here; the button changes only when
                // setStartStopBtn runs again, from onDataUpdate or onResume.
                case ConnectActivity.ResultCode__Success:
                    break;
                case ConnectActivity.ResultCode__NoAction:
                    Toast.makeText(getActivity(),"No Action ",Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__ConnectFail:
                    SimpleAlertDialog.showAlert(getActivity(),"","Connect Fail ");
                    break;
                case ConnectActivity.ResultCode__StartStopLogFail:
                    SimpleAlertDialog.showAlert(getActivity(),"","Connect Fail ");
                    break;
            }
        }
    }

    @Override
    public void onAddDevice(LoggerDevice dev) {
    }

    @Override
    public void onRemoveDevice(LoggerDevice dev) {
        // Only the removal of this screen's own device matters; dismissing the alert then leaves
        // through exitView.
        if (deviceid.equals(dev.getMac())) {
            SimpleAlertDialog.showAlert(getActivity(), "", "Device is offline",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    exitView();
                }
            });
        }
    }

    /**
     * Stops the DeviceView first so it does no more work for a screen being left. Then it replaces
     * this screen with the logger list without adding the change to the back stack.
     */
    void exitView() {
        if (viewDev != null) viewDev.shutdown();
        FragmentListLogger nextFrag= new FragmentListLogger();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, nextFrag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    @Override
    public void onDataUpdate(LoggerDevice dev) {
        if (deviceid.equals(dev.getMac())) {
            setStartStopBtn();
        }
    }
}
