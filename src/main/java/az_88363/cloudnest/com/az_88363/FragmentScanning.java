/*
 * Waits on a spinner screen until the device manager knows of at least one logger, then replaces
 * itself with the logger list. onResume starts a once-a-second ticker that steps the four-box
 * spinner. It then either switches at once, when DeviceMgr already lists a device, or registers
 * this fragment as a callback; the first onAddDevice unregisters it and switches. onPause stops
 * the ticker and removes the callback.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;

public class FragmentScanning extends Fragment implements IDeviceCallback{
    static String TAG = "FragmentScanning";
    private LayoutInflater inflater;
    TextView txtProgress ;
    boolean isRunning = true;
    int count = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_scan, container, false);
        // In this layout the spinner is the view with id txtProgress2.
        txtProgress = v.findViewById(R.id.txtProgress2);
        txtProgress.setText("□ □ □ □");
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset here because onPause clears it; without this, a resumed screen would start a
        // ticker that exits on its first check.
        isRunning = true;
        new Thread(new Runnable() {
            public void run() {
                while(isRunning){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(isRunning)getActivity().runOnUiThread(new Runnable() {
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
                        }
                    });
                }
            }
        }).start();

        // Checking the list first covers devices the manager already holds; the callback is
        // registered only when there are none.
        if(DeviceMgr.getInstance().listDevice().size() > 0){
            changeToLoggerListPage();
        }else{
            DeviceMgr.getInstance().addCallback(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
        DeviceMgr.getInstance().removeCallback(this);
    }

    @Override
    public void onDataUpdate(LoggerDevice device) {

    }

    @Override
    public void onAddDevice(LoggerDevice device) {
        // Unregistering first means a later onAddDevice does not start a second replace.
        DeviceMgr.getInstance().removeCallback(this);
        changeToLoggerListPage();
    }

    @Override
    public void onRemoveDevice(LoggerDevice device) {

    }

    void changeToLoggerListPage(){
        Fragment fragment = new FragmentListLogger();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The transaction is not added to the back stack, so Back does not return to this scanning
        // screen.
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }
}
