/*
 * Shows the device list as pages of up to three loggers, with a row of dot images for switching
 * pages. The device list comes from DeviceMgr when the fragment resumes. It is fetched again when
 * a device is added or removed, and each time showPage rebuilds the three slots and the dots.
 * Tapping an item may go through a password screen before opening the device action fragment.
 * Tapping an item's info icon starts an alarm load and opens the details fragment when that load
 * succeeds. Both flows store the tapped device id in a field and read it back in onActivityResult.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.devicemgr.DeviceView;
import az_88363.cloudnest.com.az_88363.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;

import java.util.List;

public class FragmentListLogger extends Fragment implements IDeviceCallback {
    static String TAG="FragmentListLogger";
    public FragmentListLogger()
    {
        super();
    }

    private LayoutInflater inflater;

    /**
     * Zero-based index of the page on screen. showPage clamps it into range each time it runs.
     */
    int nowPage=0;
    /**
     * Recomputed from the list size by every showPage call. goPage relies on it to reject bad
     * pages.
     */
    int totalPages=0;
    LinearLayout layoutLogget1;
    LinearLayout layoutLogget2;
    LinearLayout layoutLogget3;
    LinearLayout layoutPages;
    /**
     * Each slot keeps its DeviceView so it can be shut down before its layout is reused or the
     * fragment leaves.
     */
    DeviceView viewDev1;
    DeviceView viewDev2;
    DeviceView viewDev3;

    /**
     * The current device list from DeviceMgr. It is replaced on resume and in the add and remove
     * callbacks, and showPage reads it.
     */
    List<LoggerDevice> devs;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){
        // Kept for inflateView, which builds each item view later, outside this method.
        this.inflater=inflater;
        View v =inflater.inflate(R.layout.fragment_list_logger, container, false);
        layoutLogget1=v.findViewById(R.id.layoutLogget1);
        layoutLogget2=v.findViewById(R.id.layoutLogget2);
        layoutLogget3=v.findViewById(R.id.layoutLogget3);
        layoutPages=v.findViewById(R.id.layoutPages);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_ShowBack("Loggers", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        // Registered here and removed in onPause, so add and remove callbacks only reach the
        // fragment while it is resumed.
        DeviceMgr.getInstance().addCallback(this);
        // The list is fetched before showPage because showPage reads its size right away.
        devs = DeviceMgr.getInstance().listDevice();
        showPage();
    }

    /**
     * Page numbers outside 0 to totalPages-1 are ignored and leave the current page as it is.
     */
    public void goPage(int page){
        if(page>=0 && page<totalPages){
            this.nowPage=page;
            showPage();
        }
    }

    // Shows up to three devices per page and rebuilds the page indicator
    void showPage(){
        // Works on one list throughout, as device callbacks may replace the field meanwhile.
        List<LoggerDevice> devs = this.devs;
        // Rounds the page count up. For example, 7 devices give 7/3 = 2 full pages plus 1 page for
        // the remainder of 1, so 3 pages in all.
        this.totalPages= (devs.size()/3)+(  ((devs.size()%3)==0)?0:1);
        // If the list shrinks below the current page, this moves back to the last page. With an
        // empty list totalPages is 0, so nowPage becomes -1 here and the next check sets it to 0.
        if(nowPage>=totalPages){
            nowPage=totalPages-1;
        }
        if(nowPage<0){
            nowPage=0;
        }
        // Old item views are removed and their DeviceView shut down before new ones are inflated,
        // so no slot keeps a view for a device it no longer shows.
        layoutLogget1.removeAllViews();
        if(viewDev1!=null){
            viewDev1.shutdown();
            viewDev1=null;
        }
        layoutLogget2.removeAllViews();
        if(viewDev2!=null){
            viewDev2.shutdown();
            viewDev2=null;
        }
        layoutLogget3.removeAllViews();
        if(viewDev3!=null){
            viewDev3.shutdown();
            viewDev3=null;
        }

        // A slot is filled only if the list reaches its index. For example, with 7 devices on page
        // 2 only index 6 exists: 7 >= 7 fills slot 1, but 7 >= 8 fails, so slots 2 and 3 stay
        // empty.
        if(devs.size()>=nowPage*3+1){
            viewDev1=inflateView(devs.get(nowPage*3));
            layoutLogget1.addView(viewDev1.getView());
        }
        if(devs.size()>=nowPage*3+2){
            viewDev2=inflateView(devs.get(nowPage*3+1));
            layoutLogget2.addView(viewDev2.getView());
        }
        if(devs.size()>=nowPage*3+3){
            viewDev3=inflateView(devs.get(nowPage*3+2));
            layoutLogget3.addView(viewDev3.getView());
        }

        layoutPages.removeAllViews();
        // Adds one dot per page. Only the dots of the other pages get a click listener, so tapping
        // the current page's dot does nothing.
        for(int page=0;page<totalPages;page++){
            ImageView v=new ImageView(getActivity());
            if(page==nowPage){
                v.setImageResource(R.drawable.p13_1);
                layoutPages.addView(v);
            }
            else{
                v.setImageResource(R.drawable.p13_2);
                layoutPages.addView(v);
                v.setOnClickListener(new ChangePageClick(page));
            }
        }
    }

    class ChangePageClick implements View.OnClickListener {
        int page;

        public ChangePageClick(int page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            // The page number was fixed when the dots were built. If the list has shrunk since
            // then, the clamping in showPage keeps this value in range.
            nowPage = page;
            showPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceMgr.getInstance().removeCallback(this);
        // The page's device views stop with the list; onResume builds them again in showPage.
        if(viewDev1!=null) viewDev1.shutdown();
        if(viewDev2!=null) viewDev2.shutdown();
        if(viewDev3!=null) viewDev3.shutdown();
    }

    DeviceView inflateView(LoggerDevice device){
        // Each item's click listeners carry the device MAC rather than the device object, so a
        // later click looks the device up again.
        View v = inflater.inflate(R.layout.item_logger, null);
        DeviceView deviceView=new DeviceView(v,device,getActivity());
        v.setOnClickListener(new ViewClickListener(device.getMac()));
        ImageView imageInfo= v.findViewById(R.id.imageInfo);
        imageInfo.setOnClickListener(new InfoClickListener(device.getMac()));
        return deviceView;
    }

    @Override
    public void onAddDevice(final LoggerDevice device) {
        // The list is refreshed first, then showPage is posted to the UI thread so that the view
        // changes happen there.
        devs = DeviceMgr.getInstance().listDevice();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPage();
            }
        });
    }

    @Override
    public void onRemoveDevice(final LoggerDevice device) {
        devs = DeviceMgr.getInstance().listDevice();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPage();
            }
        });
    }

    @Override
    public void onDataUpdate(LoggerDevice device) {

    }

    class ViewClickListener implements View.OnClickListener {
        String deviceid;

        public ViewClickListener(String deviceid) {
            this.deviceid = deviceid;
        }

        @Override
        public void onClick(View view) {
            // If the device is no longer known to DeviceMgr, the click is ignored.
            LoggerDevice dev=DeviceMgr.getInstance().getDevice(deviceid);
            if(dev!=null){
                // Kept for onActivityResult, which opens this device after the password screen
                // returns result 0.
                clickedDeviceId=deviceid;
                // All three slot views are shut down before leaving the list.
                if(viewDev1!=null){
                    viewDev1.shutdown();
                    layoutLogget1.removeAllViews();
                    viewDev1=null;
                }
                if(viewDev2!=null){
                    viewDev2.shutdown();
                    layoutLogget2.removeAllViews();
                    viewDev2=null;
                }
                if(viewDev3!=null){
                    viewDev3.shutdown();
                    layoutLogget3.removeAllViews();
                    viewDev3=null;
                }
                // Devices that use a password first open PasswordActivity with request code 4.
                // onActivityResult handles what it returns.
                if(dev.getUsePassword()==1){
                    Intent mIntent = new Intent();
                    mIntent.putExtra("devId", deviceid);
                    mIntent.setClass(getActivity(), PasswordActivity.class);
                    startActivityForResult(mIntent, 4);
                }else{
                    goDeviceAction(deviceid);
                }

            }
        }
    }

    class InfoClickListener implements View.OnClickListener {
        String deviceid;

        public InfoClickListener(String deviceid) {
            this.deviceid = deviceid;
        }

        @Override
        public void onClick(View view) {
            // Kept for onActivityResult, which gives this id to FragmentDetails on a successful
            // alarm load.
            infoDeviceId=deviceid;
            ConnectActivity.loadAlarm(FragmentListLogger.this, deviceid);
        }
    }

    String clickedDeviceId;
    /**
     * Swaps content_frame for the device's action fragment. The transaction goes on the back stack
     * under "device", so going back returns to this list.
     */
    void goDeviceAction(String devId){
        FragmentDeviceAction fragment =new FragmentDeviceAction();
        fragment.setDeviceid(devId);
        FragmentManager fragmentManager=getFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame,fragment);
        fragmentTransaction.addToBackStack("device");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }
    String infoDeviceId;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the alarm load started by InfoClickListener. Failure codes only show a toast,
        // and Success opens the details fragment.
        if(requestCode==ConnectActivity.ACTION__LoadAlarm){
            switch (resultCode){
                case ConnectActivity.ResultCode__NoAction:
                    Toast.makeText(getActivity(), "No Action ", Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__ConnectFail:
                    Toast.makeText(getActivity(), "Connect Fail ", Toast.LENGTH_SHORT).show();
                    break;
                case ConnectActivity.ResultCode__Success:
                    // As with a device click, the slot views are shut down before this fragment is
                    // replaced.
                    if(viewDev1!=null){
                        viewDev1.shutdown();
                        layoutLogget1.removeAllViews();
                        viewDev1=null;
                    }
                    if(viewDev2!=null){
                        viewDev2.shutdown();
                        layoutLogget2.removeAllViews();
                        viewDev2=null;
                    }
                    if(viewDev3!=null){
                        viewDev3.shutdown();
                        layoutLogget3.removeAllViews();
                        viewDev3=null;
                    }
                    FragmentDetails fragment =new FragmentDetails();
                    fragment.setDeviceid(infoDeviceId);
                    FragmentManager fragmentManager=getFragmentManager();
                    FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame,fragment);
                    fragmentTransaction.addToBackStack("device");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                    break;
                case ConnectActivity.ResultCode__LoadAlarmFail:
                    Toast.makeText(getActivity(), "Load alarm fail ", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        else if(requestCode==4){
            // Result of PasswordActivity. 0 opens the device stored in clickedDeviceId, 1 and 2
            // show a toast, and any other code does nothing.
            switch (resultCode) {
                case 0:
                    goDeviceAction(clickedDeviceId);
                    break;
                case 1:
                    Toast.makeText(getActivity(), "Device Offline", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(getActivity(), "Wrong password", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
