/*
 * Verifies a password for the device named by the "devId" extra and reports the outcome to the
 * caller only through result codes, finishing as soon as the outcome is known. Code 1 means
 * DeviceMgr had no device for that id, 0 a matching entry, 2 a mismatch, and 4 is preset for
 * leaving the screen without pressing OK.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;

public class PasswordActivity extends Activity {

    public static final String TAG = "PasswordActivity";
    String deviceid;
    private LoggerDevice dev;
    String strPasswd;


    Button btnOk;
    TextView txtPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        deviceid = getIntent().getStringExtra("devId");
        dev = DeviceMgr.getInstance().getDevice(deviceid);
        // Without a device no views are looked up and no listener is attached.
        if (dev == null) {
            Intent mIntent = new Intent();
            setResult(1, mIntent);
            finish();
        } else {
            Intent mIntent = new Intent();
            setResult(4, mIntent);
            // Password is compared as a zero-padded four-digit string
            strPasswd = "0000" + dev.getPassword();
            // Keeps the last four characters: a password of 7 gives 00007 and then 0007, and
            // 123456 gives 0000123456 and then 3456.
            strPasswd = strPasswd.substring(strPasswd.length() - 4);
            btnOk = (Button) findViewById(R.id.btnOk);
            txtPassword = (TextView) findViewById(R.id.txtPassword);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exact string match, so the user must type the leading zeros: entering 7
                    // fails against 0007.
                    if (strPasswd.equals(txtPassword.getText().toString())) {
                        Intent mIntent = new Intent();
                        setResult(0, mIntent);
                        finish();
                    } else {
                        Intent mIntent = new Intent();
                        setResult(2, mIntent);
                        finish();
                    }

                }
            });
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
