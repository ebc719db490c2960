/*
 * Hosts the main screen: it keeps the display on, builds the title bar, and swaps fragments into
 * content_frame from four menu buttons, starting with a scanning fragment. The logger, files and
 * statistic buttons clear the back stack before replacing. Files, statistic and about then push a
 * "device" entry, while logger does not. The back key pops one entry and ends the process once the
 * stack is empty. A wake lock is taken on every resume and released on stop, and a badge count set
 * through setBadge is drawn on txtBadge, sized from the files button.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

public class AppMainActivity extends Activity {
    /**
     * Built in onCreate around the layoutTitle view and handed out by getTitleBarMgr.
     */
    TitleBarMgr titleBarMgr;
    View imgMenuFiles;
    TextView txtBadge;
    /**
     * Null until the first onResume. After that it is replaced on each resume and released in
     * onStop.
     */
    PowerManager.WakeLock mWakeLock;

    /**
     * Count shown on txtBadge. Zero hides the badge entirely.
     */
    int badge=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //---- 设置屏幕不熄灭 -----
        Window win = getWindow();
        // The window keeps the screen on for as long as this activity is visible, on top of the
        // wake lock taken in onResume.
        win.setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_basic);

        titleBarMgr = new TitleBarMgr(findViewById(R.id.layoutTitle));
        titleBarMgr.Mode_ShowAdd("", new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        txtBadge = findViewById(R.id.txtBadge);


        //---- MenuBar -----
        findViewById(R.id.imgMenuLogger).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentListLogger fragment = new FragmentListLogger();
                FragmentManager fm = getFragmentManager();
                // popBackStack is asynchronous, so the count does not drop while this loop runs.
                // One pop is queued for each entry present when the click happened.
                for (int i=0; i< fm.getBackStackEntryCount(); i++){
                    fm.popBackStack();
                }
                FragmentTransaction fragmentTransaction = fm.beginTransaction();

                // No addToBackStack here, so the logger list becomes the bottom screen and Back
                // from it finds an empty stack.
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        });
        imgMenuFiles = findViewById(R.id.imgMenuFiles);
        imgMenuFiles.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentListFiles fragment = new FragmentListFiles();
                FragmentManager fm = getFragmentManager();
                for (int i=0; i< fm.getBackStackEntryCount(); i++){
                    fm.popBackStack();
                }
                FragmentTransaction fragmentTransaction = fm.beginTransaction();

                fragmentTransaction.replace(R.id.content_frame, fragment);
                // The pushed entry lets Back undo this replace and bring back the fragment that
                // was shown before it.
                fragmentTransaction.addToBackStack("device");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        });
        findViewById(R.id.imgMenuStatistic).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentStatistic fragment = new FragmentStatistic();
                FragmentManager fm = getFragmentManager();
                for (int i=0; i< fm.getBackStackEntryCount(); i++){
                    fm.popBackStack();
                }
                FragmentTransaction fragmentTransaction = fm.beginTransaction();

                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("device");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        });
        findViewById(R.id.imgMenuAbout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other buttons, this one does not clear the stack first, so About
                // stacks on top of whatever screen is current.
                FragmentAbout fragment = new FragmentAbout();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();

                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("device");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        });

        //---- load default  -----
        FragmentScanning fragment = new FragmentScanning();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // The default scanning screen is not put on the back stack, so it is the screen a stack
        // pop returns to.
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the acquire in onResume, so the lock is held only while the activity is
        // started.
        mWakeLock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
        // Releases any lock still held from an earlier resume before making a new one, so repeated
        // resumes never stack up held locks.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        // A SCREEN_DIM wake lock keeps the screen on, at least dimmed.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        mWakeLock.acquire();

        showBadge();
    }

    public void setBadge(int n){
        badge=n;
        showBadge();
    }

    void showBadge(){
        if (badge==0){
            txtBadge.setVisibility(View.GONE);
        } else {
            txtBadge.setVisibility(View.VISIBLE);
            // Converts the int to text. Passing the int directly would be read as a string
            // resource id.
            txtBadge.setText(""+badge);

            // Sizes the badge as a square two thirds of the files button height. For example, a 90
            // px button gives a 60 x 60 badge. Before layout getHeight returns 0, which gives a 0
            // size.
            int h = imgMenuFiles.getHeight() * 2/3;
            txtBadge.setWidth(h);
            txtBadge.setHeight(h);
        }
    }

    public TitleBarMgr getTitleBarMgr() {
        return titleBarMgr;
    }



    // ------ 系统调用 -------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();

            // The count is read only after the pop request has been made. Reaching zero finishes
            // the activity and also ends the whole process.
            int n = fm.getBackStackEntryCount();
            if (n == 0) {
                finish();
                System.exit(0);
            }
        }
        // Back is always reported as handled, so the system's default back behaviour never runs.
        // Other keys fall through to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
