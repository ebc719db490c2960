/*
 * Shows one logger device's identity settings so they can be edited: its name, the
 * temperature-unit choice, a four-digit password with an on/off switch and a hidden serial-number
 * editor, beside read-only status, battery, alarm and phone-location readouts. onCreateView finds
 * the device through DeviceMgr by the stored id and fills the views from it. onResume registers
 * for device updates, installs title-bar save and cancel handlers, and refreshes the location.
 * Save checks the input and passes it to ConnectActivity.setName, and the outcome comes back
 * through onActivityResult. onDataUpdate redraws the live readouts for the matching device on the
 * UI thread.
 */
package az_88363.cloudnest.com.az_88363;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363.utils.SimpleAlertDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FragmentLoggerId extends Fragment implements IDeviceCallback {

    /**
     * The device being edited, fetched from DeviceMgr by deviceid in onCreateView; it stays null
     * when DeviceMgr has no device for that id.
     */
    private LoggerDevice dev;
    private LayoutInflater inflater;

    ImageView imgId;

    EditText txtName;
    EditText txtPassword;
    CheckBox cbEnablePassword;
    EditText txtSnEdit;
    LinearLayout layoutSnEdit;

    RadioButton rbUnit1;
    RadioButton rbUnit2;

    ImageView imgBattery;
    ImageView imgAlarm;
    TextView txtGPS1;
    TextView txtGPS2;
    TextView txtStatus;

    /**
     * Must be set through setDeviceid before the view is built; it is also written to and read
     * back from the saved state, so it survives the fragment being recreated.
     */
    String deviceid;
    ProgressDialog pd;
    /**
     * Counts taps on the ID image and is never reset in this class, so once it reaches five the
     * serial editor stays open and save also sends the edited serial number.
     */
    int clickCount = 0;

    static String TAG = "FragmentLoggerId";
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

    public void setDeviceid(String id) {
        deviceid = id;
    }

    private LocationManager mLocationManager;
    boolean isRunning = true;
    int count = 0;
    /**
     * Three fixed decimals for the coordinates, so 37.77493 is shown as 37.775.
     */
    DecimalFormat df = new DecimalFormat("0.000");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // A fragment the system recreates gets its device id back from its saved state.
        if (savedInstanceState != null) deviceid = savedInstanceState.getString("devId");
        dev = DeviceMgr.getInstance().getDevice(deviceid);


        View v = inflater.inflate(R.layout.fragment_loggerid, container, false);
        txtPassword = v.findViewById(R.id.txtPassword);
        cbEnablePassword = v.findViewById(R.id.cbEnablePassword);
        txtName = v.findViewById(R.id.txtName);

        rbUnit1 = v.findViewById(R.id.rbUnit1);
        rbUnit2 = v.findViewById(R.id.rbUnit2);
        txtGPS1 = v.findViewById(R.id.txtGPS1);
        txtGPS2 = v.findViewById(R.id.txtGPS2);
        txtSnEdit =v.findViewById(R.id.txtSnEdit);
        layoutSnEdit = v.findViewById(R.id.layoutSnEdit);

        imgId = v.findViewById(R.id.imgId);
        // Tapping the ID image five times reveals the serial number editor
        imgId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                if(clickCount >= 5){
                    layoutSnEdit.setVisibility(View.VISIBLE);
                    // From the fifth tap on, each tap reloads the editor with the device's current
                    // serial number, replacing any text typed so far.
                    txtSnEdit.setText(dev.getSnString());
                }
            }
        });

        // With no device there is nothing to show, so the fragment leaves the back stack and
        // returns a null view.
        if (dev == null) {
            Toast.makeText(getActivity(), "Device Offline", Toast.LENGTH_SHORT).show();

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.popBackStack();
            v = null;
        } else {
            // Surrounding spaces are trimmed from the stored name before display, so they are not
            // counted against the seven-character limit that save enforces.
            txtName.setText(dev.getDeviceName().trim());

            imgBattery = v.findViewById(R.id.imgBattery);
            imgAlarm = v.findViewById(R.id.imgAlarm);
            TextView txtSN = v.findViewById(R.id.txtSN);
            txtStatus = v.findViewById(R.id.txtStatus);
            txtSN.setText("s/n:" + dev.getSnString());
            imgAlarm.setVisibility(View.INVISIBLE);
            // Mode 0 shows Standby, 1 Record and 2 Stopped; any other mode leaves the status
            // blank. updateVal repeats this mapping on each refresh.
            if (dev.getMode() == 0) {
                txtStatus.setText("Standby");
            } else if (dev.getMode() == 1) {
                txtStatus.setText("Record");
            } else if (dev.getMode() == 2) {
                txtStatus.setText("Stopped");
            } else {
                txtStatus.setText("");
            }

            // Battery icon bands: above 66 uses p7, 12 to 66 uses p8, and 11 or below uses p9. For
            // example, a reading of 50 selects p8.
            if (dev.getBattery() > 66) {
                imgBattery.setImageResource(R.drawable.p7);
            } else if (dev.getBattery() > 11) {
                imgBattery.setImageResource(R.drawable.p8);
            } else {
                imgBattery.setImageResource(R.drawable.p9);
            }
            int meterType = dev.getMeterType();
            int alarmFlag = dev.getAlarmFlag();

            // The meter type decides which alarm bit pairs count: type 0 checks 0x80 and 0x40,
            // types 1 and 2 add 0x20 and 0x10, and type 3 adds 0x08 and 0x04. Any checked bit that
            // is set shows the icon, which was hidden just above. For example, alarmFlag 0x10
            // leaves it hidden on type 0 and shows it on type 1. Other types keep it hidden, and
            // their unit labels are left as the layout set them.
            if (meterType == 0) {
                if ((alarmFlag & 0x80) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                } else if ((alarmFlag & 0x40) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                rbUnit1.setText("C");
                rbUnit2.setText("F");
            } else if (meterType == 1 || meterType == 2) {
                if ((alarmFlag & 0x80) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                } else if ((alarmFlag & 0x40) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                if ((alarmFlag & 0x20) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                } else if ((alarmFlag & 0x10) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                if (meterType == 1) {
                    rbUnit1.setText("C");
                    rbUnit2.setText("F");
                } else if (meterType == 2) {
                    rbUnit1.setText("C,RH");
                    rbUnit2.setText("F,RH");
                }
            } else if (meterType == 3) {
                if ((alarmFlag & 0x80) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                } else if ((alarmFlag & 0x40) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                if ((alarmFlag & 0x20) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                } else if ((alarmFlag & 0x10) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
                if ((alarmFlag & 0x08) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                } else if ((alarmFlag & 0x04) != 0) {
                    imgAlarm.setVisibility(View.VISIBLE);
                }
            }

            // A unit value of 1 selects the first button and any other value selects the second;
            // save maps this back as 1 when the first button is checked and 0 otherwise.
            if (dev.getDegUnit() == 1) {
                rbUnit1.setChecked(true);
                rbUnit2.setChecked(false);
            } else {
                rbUnit1.setChecked(false);
                rbUnit2.setChecked(true);
            }

            // Left-pads the password to four digits by prefixing zeros and keeping the last four
            // characters. For example, 42 becomes "000042" and then "0042".
            String password = "0000" + dev.getPassword();
            password = password.substring(password.length() - 4);
            txtPassword.setText(password);
            // The field is editable only while the password is in use; the listener below keeps
            // that link when the box is toggled.
            if (dev.getUsePassword() == 1) {
                cbEnablePassword.setChecked(true);
                txtPassword.setEnabled(true);
            } else {
                cbEnablePassword.setChecked(false);
                txtPassword.setEnabled(false);
            }
            cbEnablePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    txtPassword.setEnabled(isChecked);
                }
            });

        }
        return v;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "devId" key that onCreateView reads back.
        outState.putString("devId", deviceid);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so onDataUpdate only arrives while the fragment
        // is in the foreground.
        DeviceMgr.getInstance().addCallback(this);

        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_EditData("Logger ID", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = txtName.getText().toString();
                // Stays -1 only when the text is not validated as a number; every path that
                // reaches the save call has replaced it with the parsed value.
                int password = -1;
                String strPassword = txtPassword.getText().toString();
                // The password text is checked even when the password is switched off, so a
                // disabled field must still hold four characters. Input must be exactly four
                // characters, parse as an int and fall within 0 to 9999. For example, "12a4" fails
                // to parse and "-123" parses but is below zero, so both stop with a message and
                // nothing is sent.
                if (strPassword.length() != 4) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Password is 4 digit number", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } else if (!"".equals(strPassword)) {
                    try {
                        password = Integer.parseInt(strPassword);
                    } catch (Exception ex) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Password is 4 digit number", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    if (password > 9999 || password < 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Password is 4 digit number", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                }

                // Names longer than seven characters are refused with a message and nothing is
                // sent.
                if(name == null || name.length()>7){
                    Log.d(TAG,"name too Long");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "name too Long ", Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    // The device is written through ConnectActivity, which reports back through
                    // onActivityResult. The serial text is sent only once the hidden editor has
                    // been opened; otherwise null is passed. The unit is sent as 1 when the first
                    // button is checked and 0 otherwise.
                    ConnectActivity.setName(FragmentLoggerId.this, deviceid,
                            name,
                            clickCount>=5?txtSnEdit.getText().toString():null,
                            rbUnit1.isChecked() ? 1 : 0,
                            cbEnablePassword.isChecked(),
                            password);
                }


            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
            }
        });

        // Runs on every resume, so the coordinates reflect the last known fix each time the screen
        // comes back.
        getLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceMgr.getInstance().removeCallback(this);
        isRunning = false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is used; the request code is ignored. Success closes the fragment,
        // each failure shows an alert, and any other code does nothing.
        switch (resultCode) {
            case ConnectActivity.ResultCode__Success:
                Toast.makeText(getActivity(), "Config Saved ", Toast.LENGTH_SHORT).show();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
                break;
            case ConnectActivity.ResultCode__ConnectFail:
                SimpleAlertDialog.showAlert(getActivity(), "", "Connect Fail ");
                break;
            case ConnectActivity.ResultCode__SetNameFail:
                SimpleAlertDialog.showAlert(getActivity(), "", "Set Name Fail ");
                break;
            case ConnectActivity.ResultCode__SetSnFail:
                SimpleAlertDialog.showAlert(getActivity(), "", "Set S/N Fail ");
                break;
            case ConnectActivity.ResultCode__NoAction:
                Toast.makeText(getActivity(), "No Action ", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * No new fix is requested; it reads the network provider's last known location and falls back
     * to GPS. If both are null, both labels are cleared and null is returned.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        LocationManager locMan = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location location = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            location = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        Log.v("Status", "---location:" + location);
        if (location != null) {
            // The sign is turned into a hemisphere letter and dropped from the number, so
            // -122.4194 is shown as "122.419 W". Exactly zero falls into the W branch, and for
            // latitude into the S branch.
            if (location.getLongitude() > 0) {
                txtGPS1.setText(df.format(location.getLongitude()) + " E");
            } else {
                txtGPS1.setText(df.format(location.getLongitude() * -1) + " W");
            }
            if (location.getLatitude() > 0) {
                txtGPS2.setText(df.format(location.getLatitude()) + " N");
            } else {
                txtGPS2.setText(df.format(location.getLatitude() * -1) + " S");
            }
        } else {
            txtGPS1.setText("");
            txtGPS2.setText("");
        }
        return location;
    }

    @Override
    public void onAddDevice(LoggerDevice device) {

    }

    @Override
    public void onRemoveDevice(LoggerDevice device) {

    }

    @Override
    public void onDataUpdate(LoggerDevice device) {

        Log.d(TAG,"onDataUpdate ");

        // Updates arrive for every registered device, so they are filtered by MAC address, and the
        // redraw is posted to the UI thread because it changes views.
        if (device.getMac().equals(dev.getMac())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateVal();
                }
            });
        }
    }

    /**
     * Refreshes only status, alarm and battery, leaving the name, unit and password fields alone
     * so edits in progress are not overwritten.
     */
    public void updateVal() {
        byte meterType = dev.getMeterType();
        if (dev.getMode() == 0) {
            txtStatus.setText("Standby");
        } else if (dev.getMode() == 1) {
            txtStatus.setText("Record");
        } else if (dev.getMode() == 2) {
            txtStatus.setText("Stopped");
        } else {
            txtStatus.setText("");
        }
        // The icon is hidden first so that alarm bits that have cleared since the last update hide
        // it again.
        imgAlarm.setVisibility(View.INVISIBLE);
        // alarmFlag is a byte, so it is sign-extended when widened to int, but every mask lies
        // within the low eight bits, so bit 0x80 is still found when the byte is negative. In each
        // branch the icon ends up visible exactly when any checked bit is set, so the both-bits
        // tests change nothing.
        byte alarmFlag = dev.getAlarmFlag();
        if (meterType == 0) {
            if (((alarmFlag & 0x80) != 0) && ((alarmFlag & 0x40) != 0)) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if ((alarmFlag & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
        } else if (meterType == 1 || meterType == 2) {
            if (((alarmFlag & 0x80) != 0) && ((alarmFlag & 0x40) != 0)) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if (((alarmFlag & 0x20) != 0) && ((alarmFlag & 0x10) != 0)) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x20) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

        } else if (meterType == 3) {
            if (((alarmFlag & 0x80) != 0) && ((alarmFlag & 0x40) != 0)) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if ((alarmFlag & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if (((alarmFlag & 0x20) != 0) && ((alarmFlag & 0x10) != 0)) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x20) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if (((alarmFlag & 0x08) != 0) && ((alarmFlag & 0x04) != 0)) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x08) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x04) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
        }
        if (dev.getBattery() > 66) {
            imgBattery.setImageResource(R.drawable.p7);
        } else if (dev.getBattery() > 11) {
            imgBattery.setImageResource(R.drawable.p8);
        } else {
            imgBattery.setImageResource(R.drawable.p9);
        }

    }

}
