/*
 * Lets the user edit the recording setup of one logger device and then write it to the device.
 * When the view is created, the device's start, stop, logging, delay, sample-rate, alarm and
 * threshold settings are copied into this fragment's fields. Each tappable summary label opens a
 * dialog that edits only those copies and then refreshes its label. Nothing reaches the device
 * until the title bar's save action runs on a background thread: it connects, sends the meter
 * settings, then the thresholds, then the clock, and stops at the first nonzero result. While
 * resumed, the fragment listens to the device manager, so status, battery and alarm icons follow
 * live updates, and the screen closes after an alert if the device goes away.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.devicemgr.IDeviceCallback;
import az_88363.cloudnest.com.az_88363.devicemgr.LoggerDevice;
import az_88363.cloudnest.com.az_88363.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363.utils.FileUtil;
import az_88363.cloudnest.com.az_88363.utils.SimpleAlertDialog;
import az_88363.cloudnest.com.az_88363.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements IDeviceCallback so the device manager can report device removal and data updates. The
 * fragment registers itself only between onResume and onPause.
 */
public class FragmentConfigure extends Fragment implements IDeviceCallback {
    static String TAG = "FragmentConfigure";
    /**
     * Compact timestamp format, used only in the debug log line for the start time.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Display format for start and stop times on the summary labels. Locale.US keeps the month
     * abbreviations in English whatever the phone's language is.
     */
    static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm, d MMM yyyy", Locale.US);
    /**
     * One-decimal format for the converted threshold values in the threshold dialog, so a
     * converted 23.456 shows as 23.5.
     */
    static DecimalFormat df = new DecimalFormat("0.0");
    /**
     * Device found by deviceid in onCreateView. Every method reads status and settings through
     * this one shared object, and the save thread writes back through it.
     */
    private LoggerDevice dev;
    /**
     * Progress dialog shown while the save thread runs. Each result path of that thread dismisses
     * it on the UI thread.
     */
    ProgressDialog pd;
    TextView txtStart, txtEnd, txtSamplDuration, txtSetSampleRate, txtStatus, txtThreshold1, txtThreshold2;
    ImageView imgBattery, imgAlarm;
    EditText txtName;
    RadioButton rbStartByKey, rbStartOnTime, rbStartNow;
    RadioButton rbStop1, rbStop2, rbStop3, rbStop4;
    RadioButton rbAlarmType1, rbAlarmType2, rbAlarmType3;
    /**
     * Each dialog is rebuilt from its layout every time it opens, so these fields only hold the
     * latest instance for that dialog's own listeners.
     */
    Dialog selectStartModeDialog, selectStopModeDialog, selectAlarmCumulativeDialog, selectAlarmThresholdDialog,
            selectStartDelayDialog, selectStartTimeDialog, selectStopTimeDialog, selectSampleRateDialog;

    /**
     * Shared by the start-delay dialog and the cumulative-alarm dialog, which each rebind them to
     * the views of their own layout when they open.
     */
    NumberPicker numberPickerStartDelayH, numberPickerStartDelayM;
    /**
     * Shared by the start-time and stop-time dialogs, which inflate the same layout and rebind
     * these fields every time they open.
     */
    DatePicker datePickerStartTime;
    TimePicker timePickerStartTime;
    private LayoutInflater inflater;

    /**
     * Committed settings that the save action sends to the device. A startMode of 0 is shown as
     * key start, and any other value is shown as an on-time start.
     */
    int startMode;
    int stopMode;
    int loggingMode;
    /**
     * The tmp fields hold a choice made in a mode dialog while its follow-up delay or time dialog
     * is still open. The follow-up's OK copies them into the committed fields, and cancelling the
     * mode dialog resets them from the committed fields.
     */
    int tmpLoggingMode;
    /**
     * Start delay in ten-minute steps, six per hour, so 13 means 2 hours 10 minutes. The delay
     * dialog accepts at most 144 steps, which is 24 hours.
     */
    int delayStartTime;
    /**
     * Sent to the device along with the start settings. Choosing key or on-time start sets it to
     * 1, and the delay dialog then sets it to 0 for no delay and 1 otherwise.
     */
    int startBtnDelayMode;
    int tmpStartMode;
    int tmpStartModeNow;
    int tmpStopMode;
    /**
     * Cumulative alarm time in five-minute steps, twelve per hour, so 29 means 2 hours 25 minutes.
     * The dialog accepts 1 to 144 steps for a cumulative alarm.
     */
    int alarmCumulative;
    /**
     * Alarm type: setAlarmType renders 0 as a single-event alarm and 1 as a cumulative alarm.
     */
    byte alarmType;
    LinearLayout layoutCumulativeTime;

    /**
     * Key passed to DeviceMgr.getDevice. onRemoveDevice also compares it with a removed device's
     * MAC address.
     */
    String deviceid;

    public void setDeviceid(String id) {
        deviceid = id;
    }

    /**
     * Placeholders until onCreateView replaces both with the device's stored times. The default
     * stop time is 600000 ms, that is ten minutes, after the default start.
     */
    Date startTime = new Date();
    Date stopTime = new Date(startTime.getTime() + 600000L);

    boolean isRunning = true;
    /**
     * Device start and stop times, counted in seconds after baseTime, as read in onCreateView.
     */
    long logStartTime;
    long logEndTime;
    Date baseTime;
    /**
     * Sampling interval in seconds. The rate dialog accepts 10 to 7200 in ten-second steps.
     */
    int sampleRate;

    CheckBox cbP1, cbP2, cbP3;
    LinearLayout layoutP1, layoutP2, layoutP3;
    TextView txtP1H, txtP1L, txtP2H, txtP2L, txtP3H, txtP3L;
    TextView txtAlarmType;

    /**
     * Working copies of the alarm limits for up to three channels, in raw logger units produced by
     * UnitConverter. They are copied back onto dev only during save, after setMeter succeeds.
     */
    boolean Hi1Enable;
    short Hi1Value;
    boolean Lo1Enable;
    short Lo1Value;

    boolean Hi2Enable;
    short Hi2Value;
    boolean Lo2Enable;
    short Lo2Value;

    boolean Hi3Enable;
    short Hi3Value;
    boolean Lo3Enable;
    short Lo3Value;

    /**
     * Wheels of the sample-rate dialog, rebound each time that dialog opens.
     */
    NumberPicker  numberPickerSampleH, numberPickerSampleM, numberPickerSampleS;
    /**
     * Last hour and minute from whichever time dialog is open. They are seeded from the picker's
     * starting time, because the change listener fires only when the user moves the picker.
     */
    int timePickerStartTimeHour;
    int timePickerStartTimeMin;

    int count = 0;

    /**
     * Builds the screen from the device's current state: status text, battery and alarm icons. It
     * then copies every setting into the working fields and wires each summary label to its
     * dialog. The set...Mode, setAlarmType and setSampleRateText calls must come after their
     * TextViews are found and after the fields they read are filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // deviceid must be set through setDeviceid before this fragment's view is created. Every
        // later use of dev assumes the lookup found a device. A fragment the system recreates gets
        // the id back from its saved state.
        if (savedInstanceState != null) deviceid = savedInstanceState.getString("devId");
        dev = DeviceMgr.getInstance().getDevice(deviceid);
        View v = inflater.inflate(R.layout.fragment_config,
                container, false);
        imgBattery = v.findViewById(R.id.imgBattery);
        imgAlarm = v.findViewById(R.id.imgAlarm);
        TextView txtSN = v.findViewById(R.id.txtSN);
        txtStatus = v.findViewById(R.id.txtStatus);

        txtSN.setText("s/n:" + dev.getSnString());
        // Hidden to begin with; the flag checks below can only make it visible.
        imgAlarm.setVisibility(View.INVISIBLE);

        // Modes 0, 1 and 2 map to Standby, Record and Stopped, and any other value clears the
        // label. The save action refuses modes 0 and 1.
        if (dev.getMode() == 0) {
            txtStatus.setText("Standby");
        } else if (dev.getMode() == 1) {
            txtStatus.setText("Record");
        } else if (dev.getMode() == 2) {
            txtStatus.setText("Stopped");
        } else {
            txtStatus.setText("");
        }

        // 200 * 180 / 540 is integer arithmetic and evaluates to 66. A reading above 66 picks p7,
        // 12 to 66 picks p8, and 11 or less picks p9.
        if (dev.getBattery() > 200 * 180 / 540) {
            imgBattery.setImageResource(R.drawable.p7);
        } else if (dev.getBattery() > 11) {
            imgBattery.setImageResource(R.drawable.p8);
        } else {
            imgBattery.setImageResource(R.drawable.p9);
        }

        // Alarm flags come in bit pairs: 0x80/0x40, then 0x20/0x10, then 0x08/0x04. The meter type
        // decides how many pairs are checked: one for type 0, two for types 1 and 2, three for
        // type 3. Either bit of a checked pair shows the alarm icon.
        int meterType = dev.getMeterType();
        int alarmFlag = dev.getAlarmFlag();

        if (meterType == 0) {
            if ((alarmFlag & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
        } else if (meterType == 1 || meterType == 2) {
            // two channels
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
        } else if (meterType == 3) {
            // three channels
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
        // Masking with 0xFF keeps only the low eight bits as a value from 0 to 255, so -112 would
        // become 144. The same mask is applied to the delay below.
        alarmType = dev.getAlarmMode();
        alarmCumulative = dev.getAlarmCountTime() & 0xFF;

        // The committed and tmp copies start out equal, so a mode dialog opened before any edit
        // preselects the device's current choice.
        startMode = dev.getLoggingStartMethod();
        tmpStartMode = dev.getLoggingStartMethod();
        stopMode = dev.getLoggingStopMethod();
        tmpStopMode = dev.getLoggingStopMethod();
        loggingMode = dev.getLoggingMethod();
        tmpLoggingMode = dev.getLoggingMethod();
        // The delay flag and delay steps are loaded as well, so a save with no edits writes them
        // back exactly as they were read.
        startBtnDelayMode = dev.getIsDelayLogging();
        delayStartTime = dev.getDelayStartTime() & 0xFF;


        // Device times count seconds from this moment, which is parsed with FileUtil's shared
        // format and therefore in that formatter's time zone.
        try {
            baseTime = FileUtil.sdfDT_File.parse("2000-01-01 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        logStartTime = dev.getLogStartTime();
        logEndTime = dev.getLogStopTime();

        // Seconds become milliseconds through a long multiply, so a logStartTime of 86400 gives a
        // moment exactly one day after baseTime.
        startTime = new Date(baseTime.getTime() + logStartTime * 1000L);
        stopTime = new Date(baseTime.getTime() + logEndTime * 1000L);


        // The limits are copied out of dev's public fields, so the dialogs can edit them without
        // touching the device object until a save succeeds.
        Hi1Enable = dev.Hi1Enable;
        Hi1Value = dev.Hi1Value;
        Lo1Enable = dev.Lo1Enable;
        Lo1Value = dev.Lo1Value;

        Hi2Enable = dev.Hi2Enable;
        Hi2Value = dev.Hi2Value;
        Lo2Enable = dev.Lo2Enable;
        Lo2Value = dev.Lo2Value;

        Hi3Enable = dev.Hi3Enable;
        Hi3Value = dev.Hi3Value;
        Lo3Enable = dev.Lo3Enable;
        Lo3Value = dev.Lo3Value;

        txtThreshold1 = v.findViewById(R.id.txtThreshold1);
        txtThreshold2 = v.findViewById(R.id.txtThreshold2);
        txtStart = v.findViewById(R.id.txtStart);
        txtStart.setText(sdf2.format(startTime));
        txtEnd = v.findViewById(R.id.txtEnd);
        // Temporary text. setStopMode below replaces it whenever stopMode and loggingMode are each
        // 0 or 1.
        txtEnd.setText(sdf2.format(stopTime) + "\nNo loop");
        txtAlarmType = v.findViewById(R.id.txtAlarmType);
        txtAlarmType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectAlarmCumulativeDialog();
            }
        });
        // setAlarmType needs txtAlarmType and both threshold labels, all found above, and the
        // limit fields already copied from dev.
        setAlarmType();
        txtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectStartModeDialog();
            }
        });
        setStartMode();
        txtEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectStopModeDialog();
            }
        });
        setStopMode();

        txtSamplDuration = v.findViewById(R.id.txtSamplDuration);

        txtSetSampleRate = v.findViewById(R.id.txtSetSampleRate);
        txtSetSampleRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectSampleRateDialog();
            }
        });

        // The rate is read before setSampleRateText, because that method also derives the
        // recording span from it.
        sampleRate = dev.getSampleRate();
        setSampleRateText(sampleRate);

        // Both threshold labels show the same list of enabled channels and open the same dialog.
        txtThreshold1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectAlarmThresholdDialog();
            }
        });

        txtThreshold2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectAlarmThresholdDialog();
            }
        });

        return v;
    }

    /**
     * Stores the id under the key that onCreateView reads, so a fragment recreated by the system
     * finds the same device again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("devId", deviceid);
    }

    /**
     * Registers for device events and installs this screen's title bar actions each time the
     * screen becomes visible. onPause unregisters, so onDataUpdate and onRemoveDevice reach this
     * fragment only while it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        DeviceMgr.getInstance().addCallback(this);
        setConfigMain();
    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceMgr.getInstance().removeCallback(this);
        isRunning = false;
    }

    /**
     * Shows the interval in hours, minutes and seconds, plus the span of recording that fits in
     * memory. Seconds are split off first: 3725 gives 5 seconds and 62 minutes, which then gives 2
     * minutes and 1 hour, so the label reads 1 Hour 2 Minute 5 Second.
     */
    void setSampleRateText(int rate) {
        int seconds = rate % 60;
        int totalMinutes = rate / 60;

        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;
        String rateText = "";
        if (hours != 0) {
            rateText = rateText + hours + " Hour";
        }
        if (minutes != 0) {
            rateText = rateText + " " + minutes + " Minute";
        }
        if (seconds != 0) {
            // A zero minute part is written out only between hours and seconds. So 3610 shows 1
            // Hour 0 Minute 10 Second, while 3600 shows just 1 Hour.
            if (hours != 0 && minutes == 0) {
                rateText = rateText + " 0 Minute";
            }
            rateText = rateText + " " + seconds + " Second";
        }
        // A zero rate skips every part, and this fallback keeps the label from being blank.
        if (hours == 0 && minutes == 0 && seconds == 0) {
            rateText = "0 Second";
        }
        // trim removes the leading space that appears when there are no hours, as in " 5 Minute".
        txtSetSampleRate.setText(rateText.trim());
        // Number of records the memory holds for the meter type; types with more channels hold
        // fewer records. An unknown type keeps the value 1.
        int records = 1;

        if (dev.getMeterType() == 0) {
            records = 48000;
        } else if (dev.getMeterType() == 1) {
            //T1,T2
            records = 24000;
        } else if (dev.getMeterType() == 2) {
            //T,RH
            records = 24000;
        } else if (dev.getMeterType() == 3) {
            //T,RH, Baro
            records = 16000;
        }

        // Span in whole hours is records × rate / 3600, then split into days and hours. Type 0 at
        // 60 s gives 48000 × 60 / 3600 = 800 hours, shown as 33 days 8 hours. At the dialog's 7200
        // s maximum the product 345,600,000 still fits in an int.
        int totalTimes = records * rate;
        totalTimes = totalTimes / 3600;
        int totalTimesD = totalTimes / 24;
        totalTimes = totalTimes % 24;
        String timeS = totalTimes + " hours";
        // Spans shorter than a day show hours only.
        if (totalTimesD > 0) {
            timeS = totalTimesD + " days " + timeS;
        }
        txtSamplDuration.setText(timeS);
    }

    /**
     * Puts the title bar into edit mode with a save listener and a back listener. Edits live only
     * in this fragment's fields, so back drops every change that has not been saved.
     */
    void setConfigMain() {
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_EditData("Configure", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Configuration is refused in modes 0 and 1, which the screen labels Standby and
                // Record. Only other modes go on to the write sequence.
                if (dev.getMode() == 0 || dev.getMode() == 1) {
                    SimpleAlertDialog.showAlert(getActivity(), "", "Can't save config,  Logger is recording,\nPlease stop record before configure.");
                } else {
                    // The device calls below block, so they run on a new thread. Each outcome
                    // posts back to the UI thread to dismiss this dialog and report.
                    pd = ProgressDialog.show(getActivity(), "", "Wait...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The thread asks for a connection, then waitDeviceReady blocks it.
                            // The manager's status after the wait decides whether any write
                            // happens.
                            dev.connect();
                            DeviceMgr.getInstance().waitDeviceReady();
                            // Only a ready status leads to the writes. Any other status goes
                            // straight to the Connect Fail alert.
                            if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {
                                try {
                                    // Each pause separates two device steps. An interruption is
                                    // ignored, and the sequence simply continues.
                                    Thread.sleep(1000);
                                } catch (Exception ex) {
                                }
                                // Sends the start, stop, logging, delay, sample-rate,
                                // cumulative-alarm and time settings in one call. The byte casts
                                // keep the low eight bits of each mode. A result of 0 means
                                // success; any other value stops the sequence with a Set Meter
                                // Fail alert.
                                int r = dev.setMeter(alarmType,(byte)startMode,(byte)stopMode,
                                        (byte)loggingMode,(byte)startBtnDelayMode, sampleRate,delayStartTime,
                                        alarmCumulative, startTime,stopTime);
                                // Each step's result code is also appended to a log file, using
                                // the manager's context.
                                FileLoggerUtil.saveToFile("setMeter Result  [" + r + "] ", DeviceMgr.getInstance().ctx);
                                if (r == 0) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception ex) {
                                    }
                                    // alarmSetting takes no arguments, so the edited limits are
                                    // written onto the shared device object just before it runs.
                                    // This happens only after setMeter has returned 0.
                                    dev.Hi1Enable = Hi1Enable;
                                    dev.Lo1Enable = Lo1Enable;
                                    dev.Hi1Value = Hi1Value;
                                    dev.Lo1Value = Lo1Value;

                                    dev.Hi2Enable = Hi2Enable;
                                    dev.Lo2Enable = Lo2Enable;
                                    dev.Hi2Value = Hi2Value;
                                    dev.Lo2Value = Lo2Value;

                                    dev.Hi3Enable = Hi3Enable;
                                    dev.Lo3Enable = Lo3Enable;
                                    dev.Hi3Value = Hi3Value;
                                    dev.Lo3Value = Lo3Value;

                                    // 0 again means success; any other result stops here with the
                                    // alarm-setting alert.
                                    r = dev.alarmSetting();
                                    FileLoggerUtil.saveToFile("alarmSetting Result  [" + r + "] ", DeviceMgr.getInstance().ctx);
                                    if (r == 0) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception ex) {
                                        }
                                        // The clock is set last, and only after both configuration
                                        // writes returned 0.
                                        int result = dev.setTime();
                                        FileLoggerUtil.saveToFile("setTime Result  [" + result + "] ", DeviceMgr.getInstance().ctx);
                                        if (result == 0) {
                                            // On full success, the toast, setSkipTime and the
                                            // back-stack pop all run on the UI thread, and the pop
                                            // closes this screen.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pd.dismiss();
                                                    Toast.makeText(getActivity(), "Config Saved ", Toast.LENGTH_SHORT).show();
                                                    dev.setSkipTime();
                                                    FragmentManager fragmentManager = getFragmentManager();
                                                    fragmentManager.popBackStack();
                                                }
                                            });
                                        } else {
                                            Log.d(TAG, "Set Time  Fail");
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pd.dismiss();
                                                    SimpleAlertDialog.showAlert(getActivity(), "", "Set Time Fail  ");
                                                }
                                            });
                                        }
                                    } else {
                                        Log.d(TAG, "Set  Alarm Setting  Fail " + r);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pd.dismiss();
                                                SimpleAlertDialog.showAlert(getActivity(), "", "Set Alarm Setting Fail ");
                                            }
                                        });
                                    }
                                } else {
                                    Log.d(TAG, "Set Meter  Fail " + r);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pd.dismiss();
                                            SimpleAlertDialog.showAlert(getActivity(), "", "Set Meter Fail ");
                                        }
                                    });
                                }
                            } else {
                                Log.d(TAG, "connect Fail");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pd.dismiss();
                                        SimpleAlertDialog.showAlert(getActivity(), "", "Connect Fail ");
                                    }
                                });
                            }
                            // Each branch above falls through to this disconnect, whether the
                            // writes succeeded, failed or never started.
                            dev.disconnect();
                        }
                    }).start();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment without saving, and the edited fields go with it.
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
            }
        });
    }

    /**
     * Lets the user pick a rate as hours, minutes and ten-second steps. On OK, the rate is checked
     * against its limits and stored in sampleRate, and the device is not touched until save.
     */
    void showSelectSampleRateDialog() {
        selectSampleRateDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectSampleRateDialog.setContentView(R.layout.dialog_config_samplerate);
        Window dialogWindow = selectSampleRateDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        // Offsets and size are computed from the display size in pixels and set on the dialog
        // window's attribute object.
        lp.x = 0;
        lp.y = 50;
        lp.width = vWidth - 50;
        lp.height = vHeight - 300;
        lp.alpha = 0.9f;

        numberPickerSampleH = selectSampleRateDialog.findViewById(R.id.numberPickerSampleH);
        numberPickerSampleM = selectSampleRateDialog.findViewById(R.id.numberPickerSampleM);
        numberPickerSampleS = selectSampleRateDialog.findViewById(R.id.numberPickerSampleS);

        // The hour wheel has six slots that show 0, 1, 2 twice, so a wrapping wheel reads as a
        // repeating cycle. The OK handler maps a slot back to its hour with % 3; for example, slot
        // 4 shows 1, and 4 % 3 = 1.
        String[] itemsH = new String[]{"0", "1", "2", "0", "1", "2"};
        numberPickerSampleH.setMinValue(0);
        numberPickerSampleH.setMaxValue(itemsH.length - 1);
        numberPickerSampleH.setDisplayedValues(itemsH);
        numberPickerSampleH.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPickerSampleM.setMaxValue(59);
        numberPickerSampleM.setMinValue(0);

        // The seconds wheel has six slots of ten seconds each, and slot index times 10 gives the
        // seconds, so slot 3 means 30 seconds.
        String[] items = new String[]{"0", "10", "20", "30", "40", "50"};
        numberPickerSampleS.setMinValue(0);
        numberPickerSampleS.setMaxValue(items.length - 1);
        numberPickerSampleS.setDisplayedValues(items);
        numberPickerSampleS.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        int seconds = sampleRate % 60;
        int totalMinutes = sampleRate / 60;

        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;
        // Hours come from a rate of at most 7200 s, so hours is 0..2 and lands in the first set of
        // slots.
        numberPickerSampleH.setValue(hours);
        numberPickerSampleM.setValue(minutes);
        // Integer division drops any seconds that are not a multiple of ten, so a stored 45
        // seconds preselects slot 4, shown as 40.
        numberPickerSampleS.setValue(seconds / 10);

        numberPickerSampleH.setWrapSelectorWheel(true);
        numberPickerSampleM.setWrapSelectorWheel(true);
        numberPickerSampleS.setWrapSelectorWheel(true);

        Button btnCancel = selectSampleRateDialog.findViewById(R.id.btnCancel);
        Button btnOk = selectSampleRateDialog.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSampleRateDialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, hour slot 4, minute 15 and seconds slot 2 give 1 × 3600 + 15 × 60 +
                // 20 = 4520 seconds.
                int rate = (numberPickerSampleH.getValue() % 3) * 3600 + numberPickerSampleM.getValue() * 60 + numberPickerSampleS.getValue() * 10;
                // Accepted rates run from 10 to 7200 seconds. All-zero wheels give 0, and anything
                // above two hours, such as 2 hours 1 minute, keeps the dialog open with an alert.
                if (rate > 2 * 3600 || rate <= 0) {
                    SimpleAlertDialog.showAlert(getActivity(), "", "Sampling Rate : 10 seconds to 2 hours");
                } else {
                    sampleRate = rate;
                    setSampleRateText(sampleRate);
                    selectSampleRateDialog.dismiss();
                }
            }
        });
        selectSampleRateDialog.show();
    }

    /**
     * Offers key start, on-time start and start now. Key and on-time lead on to a delay or
     * date-time dialog, while start now is committed at once.
     */
    void showSelectStartModeDialog() {
        selectStartModeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStartModeDialog.setContentView(R.layout.dialog_config_starting_mode1);
        Window dialogWindow = selectStartModeDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        lp.x = 25;
        lp.y = 50;
        lp.width = vWidth - 100;
        lp.height = vHeight - 300;
        lp.alpha = 0.9f;

        rbStartByKey = selectStartModeDialog.findViewById(R.id.rbStartByKey);
        rbStartOnTime = selectStartModeDialog.findViewById(R.id.rbStartOnTime);
        rbStartNow = selectStartModeDialog.findViewById(R.id.rbStartNow);
        // start mode: 0 = by key, 1 = on time
        if (tmpStartMode == 1) {
            rbStartOnTime.setChecked(true);
        } else if (tmpStartMode == 0) {
            rbStartByKey.setChecked(true);
        }
        Button btnCancel = selectStartModeDialog.findViewById(R.id.btnCancel);
        Button btnOk = selectStartModeDialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartModeDialog.dismiss();
                // Key and on-time choices wait in tmpStartMode until the follow-up dialog's OK
                // commits them. startBtnDelayMode is already set to 1 here, and the delay dialog
                // may set it back to 0.
                if (rbStartByKey.isChecked()) {
                    tmpStartMode = 0;
                    startBtnDelayMode = 1;
                    showSelectStartDelayDialog();
                } else if (rbStartOnTime.isChecked()) {
                    tmpStartMode = 1;
                    startBtnDelayMode = 1;
                    showSelectStartTimeDialog();
                } else if (rbStartNow.isChecked()) {
                    // Start now is committed as an on-time start at the current moment, with no
                    // follow-up dialog, so it later shows as On time.
                    startMode = 1;
                    startTime = new Date();
                    tmpStartModeNow = 1;
                    setStartMode();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards a pending choice, including one left behind after backing out of
                // a follow-up dialog, so the next open preselects the committed mode.
                tmpStartMode = startMode;
                selectStartModeDialog.dismiss();
                setStartMode();
            }
        });
        selectStartModeDialog.show();
    }

    /**
     * Writes the committed start settings into txtStart. For key start, the delay is split into
     * hours and ten-minute steps, so 13 steps shows Key, a line break, then 2hours 10 mins delay.
     * Any nonzero startMode shows On time with the formatted startTime.
     */
    void setStartMode() {
        if (startMode == 0) {
            int delayStartTimeH = delayStartTime / 6;
            int delayStartTimeM = delayStartTime % 6;
            String delayTimeS = delayStartTimeM * 10 + " mins delay";
            if (delayStartTimeH > 0) {
                delayTimeS = delayStartTimeH + "hours " + delayTimeS;
            }
            // A zero delay gets its own wording instead of 0 mins delay.
            if (delayStartTime == 0) {
                txtStart.setText("Key\nNo delay");
            } else {
                txtStart.setText("Key\n" + delayTimeS);
            }
        } else {
            txtStart.setText("On time\n" + sdf2.format(startTime));
            Log.d(TAG, "startTime  [" + sdf2.format(startTime) + "] [" + sdf.format(startTime) + "]");
        }
    }

    /**
     * Edits delayStartTime with an hour wheel from 0 to 24 and a ten-minute wheel whose slot index
     * is the step count within the hour. OK commits the pending key start.
     */
    void showSelectStartDelayDialog() {
        selectStartDelayDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStartDelayDialog.setContentView(R.layout.dialog_config_starting_mode2);
        Window dialogWindow = selectStartDelayDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        lp.x = 25;
        lp.y = 50;
        lp.width = vWidth - 100;
        lp.height = vHeight - 300;
        lp.alpha = 0.9f;
        numberPickerStartDelayH = selectStartDelayDialog.findViewById(R.id.numberPickerStartDelayH);
        numberPickerStartDelayM = selectStartDelayDialog.findViewById(R.id.numberPickerStartDelayM);
        // Preselects from the stored steps: 13 gives hour 2 and slot 1.
        int delayStartTimeM = delayStartTime % 6;
        int delayStartTimeH = delayStartTime / 6;
        numberPickerStartDelayH.setMaxValue(24);
        numberPickerStartDelayH.setMinValue(0);
        numberPickerStartDelayH.setValue(delayStartTimeH);

        String[] items = new String[]{"0", "10", "20", "30", "40", "50"};
        numberPickerStartDelayM.setMaxValue(items.length - 1);
        numberPickerStartDelayM.setMinValue(0);
        numberPickerStartDelayM.setDisplayedValues(items);
        numberPickerStartDelayM.setValue(delayStartTimeM);
        Button btnCancel = selectStartDelayDialog.findViewById(R.id.btnCancel);
        Button btnOk = selectStartDelayDialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps = hours × 6 + slot. For example, 24 hours with slot 1 gives 145, which is
                // above 144 and is rejected, so 24 hours is allowed only with slot 0.
                int delaySteps = numberPickerStartDelayH.getValue() * 6 + numberPickerStartDelayM.getValue();
                if (delaySteps > 6 * 24) {
                    SimpleAlertDialog.showAlert(getActivity(), "", "Max Delay Time : 24 H");
                } else {
                    selectStartDelayDialog.dismiss();
                    delayStartTime = delaySteps;
                    // The flag follows the delay: 0 when no delay was chosen, 1 otherwise.
                    startBtnDelayMode = (delayStartTime == 0) ? 0 : 1;
                    // Only at this point does the pending key choice become the committed start
                    // mode.
                    startMode = tmpStartMode;
                    setStartMode();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns to the mode dialog, which still preselects the pending
                // tmpStartMode.
                selectStartDelayDialog.dismiss();
                showSelectStartModeDialog();
            }
        });
        selectStartDelayDialog.show();
    }

    /**
     * Edits startTime with a date picker and a time picker seeded from the current startTime. OK
     * commits the pending on-time start.
     */
    void showSelectStartTimeDialog() {
        selectStartTimeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStartTimeDialog.setContentView(R.layout.dialog_config_starting_mode3);
        Window dialogWindow = selectStartTimeDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        lp.x = 25;
        lp.y = 50;
        lp.width = vWidth - 100;
        lp.height = vHeight - 300;
        lp.alpha = 0.9f;
        datePickerStartTime = selectStartTimeDialog.findViewById(R.id.datePickerStartTime);
        timePickerStartTime = selectStartTimeDialog.findViewById(R.id.timePickerStartTime);

        Calendar c = Calendar.getInstance();
        c.setTime(startTime);
        datePickerStartTime.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePickerStartTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePickerStartTime.setCurrentMinute(c.get(Calendar.MINUTE));

        // The listener is registered after the pickers are seeded, so seeding does not trigger it,
        // and it records only the user's changes.
        timePickerStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                timePickerStartTimeHour = hourOfDay;
                timePickerStartTimeMin = minute;
            }
        });

        // Seeded here so that pressing OK without touching the time picker keeps the original hour
        // and minute.
        timePickerStartTimeHour = c.get(Calendar.HOUR_OF_DAY);
        timePickerStartTimeMin = c.get(Calendar.MINUTE);

        Button btnOk = selectStartTimeDialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartTimeDialog.dismiss();
                // java.util.Date's field constructor takes the year minus 1900 and a zero-based
                // month, and DatePicker.getMonth already returns a zero-based month. Seconds are
                // set to 0, and the date is built in the default time zone.
                startTime = new Date(datePickerStartTime.getYear() - 1900, datePickerStartTime.getMonth(), datePickerStartTime.getDayOfMonth(), timePickerStartTimeHour, timePickerStartTimeMin, 0);
                startMode = tmpStartMode;
                setStartMode();
                // The order is checked only when both pending modes are on time. The choice is
                // kept either way, and the alert is only a warning.
                if (tmpStartMode == 1 && tmpStopMode == 1) {
                    if (stopTime.getTime() - startTime.getTime() <= 0) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Start time is after stop time, \nLogger will stop immediately  after start logging");
                    }
                }
            }
        });
        Button btnCancel = selectStartTimeDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartTimeDialog.dismiss();
                showSelectStartModeDialog();
            }
        });
        selectStartTimeDialog.show();
    }

    /**
     * Writes stop mode and logging mode into one label. A pair in which either value is outside 0
     * and 1 matches no branch and leaves the previous text.
     */
    void setStopMode() {
        // stop mode: 0 = key, 1 = on time; logging mode: 0 = loop, 1 = stop when memory full
        if (stopMode == 0 && loggingMode == 1) {
            txtEnd.setText("Memory full or key stop");
        } else if (stopMode == 0 && loggingMode == 0) {
            txtEnd.setText("Memory loop till key stop");
        } else if (loggingMode == 1 && stopMode == 1) {
            txtEnd.setText("Memory full or on Date/Time " + sdf2.format(stopTime));
        } else if (loggingMode == 0 && stopMode == 1) {
            txtEnd.setText("Memory loop till Date/Time " + sdf2.format(stopTime));
        }
    }

    /**
     * The four radios are the four combinations of stop mode and logging mode. The two key-stop
     * choices are committed at once, while the two timed choices wait in the tmp fields until the
     * stop-time dialog's OK.
     */
    void showSelectStopModeDialog() {
        selectStopModeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStopModeDialog.setContentView(R.layout.dialog_config_stop_mode1);
        Window dialogWindow = selectStopModeDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        lp.x = 25;
        lp.y = 50;
        lp.width = vWidth - 100;
        lp.height = vHeight - 300;
        lp.alpha = 0.9f;

        rbStop1 = selectStopModeDialog.findViewById(R.id.rbStop1);
        rbStop2 = selectStopModeDialog.findViewById(R.id.rbStop2);
        rbStop3 = selectStopModeDialog.findViewById(R.id.rbStop3);
        rbStop4 = selectStopModeDialog.findViewById(R.id.rbStop4);
        // Preselects from the tmp pair, so after backing out of the stop-time dialog the pending
        // timed choice is still selected.
        if (tmpStopMode == 0 && tmpLoggingMode == 1) {
            rbStop1.setChecked(true);
        } else if (tmpStopMode == 0 && tmpLoggingMode == 0) {
            rbStop2.setChecked(true);
        } else if (tmpStopMode == 1 && tmpLoggingMode == 1) {
            rbStop3.setChecked(true);
        } else if (tmpStopMode == 1 && tmpLoggingMode == 0) {
            rbStop4.setChecked(true);
        }
        Button btnCancel = selectStopModeDialog.findViewById(R.id.btnCancel);
        Button btnOk = selectStopModeDialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStopModeDialog.dismiss();
                if (rbStop1.isChecked()) {
                    stopMode = 0;
                    loggingMode = 1;

                    tmpStopMode = 0;
                    tmpLoggingMode = 1;
                    setStopMode();
                } else if (rbStop2.isChecked()) {
                    stopMode = 0;
                    loggingMode = 0;

                    tmpStopMode = 0;
                    tmpLoggingMode = 0;
                    setStopMode();
                } else if (rbStop3.isChecked()) {
                    tmpStopMode = 1;
                    tmpLoggingMode = 1;

                    showSelectStopTimeDialog();
                } else if (rbStop4.isChecked()) {
                    tmpStopMode = 1;
                    tmpLoggingMode = 0;
                    showSelectStopTimeDialog();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards any pending timed choice, so the next open preselects the
                // committed pair.
                tmpStopMode = stopMode;
                tmpLoggingMode = loggingMode;

                selectStopModeDialog.dismiss();
                setStopMode();
            }
        });
        selectStopModeDialog.show();
    }


    /**
     * Works like the start-time dialog, but for stopTime. It reuses the same layout and the shared
     * picker and hour-minute fields, and OK commits the pending stop and logging modes.
     */
    void showSelectStopTimeDialog() {
        selectStopTimeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStopTimeDialog.setContentView(R.layout.dialog_config_starting_mode3);
        Window dialogWindow = selectStopTimeDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        lp.x = 25;
        lp.y = 50;
        lp.width = vWidth - 100;
        lp.height = vHeight - 300;
        lp.alpha = 0.9f;
        datePickerStartTime = selectStopTimeDialog.findViewById(R.id.datePickerStartTime);
        timePickerStartTime = selectStopTimeDialog.findViewById(R.id.timePickerStartTime);

        Calendar c = Calendar.getInstance();
        c.setTime(stopTime);
        datePickerStartTime.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePickerStartTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePickerStartTime.setCurrentMinute(c.get(Calendar.MINUTE));

        timePickerStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                timePickerStartTimeHour = hourOfDay;
                timePickerStartTimeMin = minute;
            }
        });

        timePickerStartTimeHour = c.get(Calendar.HOUR_OF_DAY);
        timePickerStartTimeMin = c.get(Calendar.MINUTE);

        Button btnOk = selectStopTimeDialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStopTimeDialog.dismiss();
                stopTime = new Date(datePickerStartTime.getYear() - 1900, datePickerStartTime.getMonth(), datePickerStartTime.getDayOfMonth(), timePickerStartTimeHour, timePickerStartTimeMin, 0);
                // Both pending values are committed together, so stopMode and loggingMode always
                // come from the same radio choice.
                stopMode = tmpStopMode;
                loggingMode = tmpLoggingMode;
                setStopMode();

                // Same warning as in the start-time dialog: it appears only when both pending
                // modes are on time, and the choice is kept.
                if (tmpStartMode == 1 &&
                        tmpStopMode == 1) {
                    if (stopTime.getTime() - startTime.getTime() <= 0) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Start time is after stop time, \nLogger will stop immediately  after start logging");
                    }
                }
            }
        });
        Button btnCancel = selectStopTimeDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reopens the stop-mode dialog, where the pending pair is still
                // preselected.
                selectStopTimeDialog.dismiss();
                showSelectStopModeDialog();
            }
        });
        selectStopTimeDialog.show();
    }


    /**
     * Chooses between a single-event and a cumulative alarm and, for cumulative, the accumulated
     * time in hours and five-minute steps. It reuses the start-delay picker fields and rebinds
     * them to this layout.
     */
    void showSelectAlarmCumulativeDialog() {
        selectAlarmCumulativeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectAlarmCumulativeDialog.setContentView(R.layout.dialog_config_alarm_cumulative);
        Window dialogWindow = selectAlarmCumulativeDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        lp.x = 25;
        lp.y = 50;
        lp.width = vWidth - 100;
        lp.height = vHeight - 300;
        lp.alpha = 0.9f;
        rbAlarmType1 = selectAlarmCumulativeDialog.findViewById(R.id.rbAlarmType1);
        rbAlarmType2 = selectAlarmCumulativeDialog.findViewById(R.id.rbAlarmType2);
        rbAlarmType3 = selectAlarmCumulativeDialog.findViewById(R.id.rbAlarmType3);
        layoutCumulativeTime = selectAlarmCumulativeDialog.findViewById(R.id.layoutCumulativeTime);
        numberPickerStartDelayH = selectAlarmCumulativeDialog.findViewById(R.id.numberPickerStartDelayH);
        numberPickerStartDelayM = selectAlarmCumulativeDialog.findViewById(R.id.numberPickerStartDelayM);

        // Only the third choice needs the time wheels, so the first two radios hide them and the
        // third shows them.
        rbAlarmType1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCumulativeTime.setVisibility(View.GONE);
            }
        });
        rbAlarmType2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCumulativeTime.setVisibility(View.GONE);
            }
        });
        rbAlarmType3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCumulativeTime.setVisibility(View.VISIBLE);
            }
        });
        // Hidden to begin with, and shown again below only when the stored type is cumulative.
        layoutCumulativeTime.setVisibility(View.GONE);

        // alarm type: 0 = single event, 1 = cumulative
        if (alarmType == 0) {
            // Type 0 preselects the second radio, so the first radio is never preselected, even
            // though OK treats it the same way.
            rbAlarmType2.setChecked(true);
        } else if (alarmType == 1) {
            rbAlarmType3.setChecked(true);
            layoutCumulativeTime.setVisibility(View.VISIBLE);
        }


        // The hour wheel runs from 0 to 12, and each slot is five minutes, so a stored 29
        // preselects 2 hours and slot 5, shown as 25.
        numberPickerStartDelayH.setMaxValue(12);
        numberPickerStartDelayH.setMinValue(0);
        numberPickerStartDelayH.setValue(alarmCumulative / 12);

        String[] items = new String[]{"0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
        numberPickerStartDelayM.setMaxValue(items.length - 1);
        numberPickerStartDelayM.setMinValue(0);
        numberPickerStartDelayM.setDisplayedValues(items);
        numberPickerStartDelayM.setValue(alarmCumulative % 12);

        Button btnCancel = selectAlarmCumulativeDialog.findViewById(R.id.btnCancel);
        Button btnOk = selectAlarmCumulativeDialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps = hours × 12 + slot. For example, 12 hours with slot 1 gives 145 and is
                // rejected, and a cumulative choice of 0 steps is rejected as below five minutes.
                if (numberPickerStartDelayH.getValue() * 12 + numberPickerStartDelayM.getValue() > 12 * 12) {
                    SimpleAlertDialog.showAlert(getActivity(), "", "Max Cumulative Time : 12 Hour");
                } else if (rbAlarmType3.isChecked() && numberPickerStartDelayH.getValue() * 12 + numberPickerStartDelayM.getValue() < 1) {
                    SimpleAlertDialog.showAlert(getActivity(), "", "Min Cumulative Time : 5 Min");
                } else {
                    selectAlarmCumulativeDialog.dismiss();
                    // The first two radios both mean single event. alarmCumulative changes only
                    // when cumulative is chosen, so switching to single event keeps the previous
                    // time.
                    if (rbAlarmType1.isChecked()) {
                        alarmType = 0;
                    } else if (rbAlarmType2.isChecked()) {
                        alarmType = 0;
                    } else if (rbAlarmType3.isChecked()) {
                        alarmType = 1;
                        alarmCumulative = numberPickerStartDelayH.getValue() * 12 + numberPickerStartDelayM.getValue();
                    }
                    setAlarmType();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmCumulativeDialog.dismiss();
            }
        });
        selectAlarmCumulativeDialog.show();
    }

    /**
     * Refreshes the alarm summary. txtAlarmType shows the type and, for cumulative, its time, and
     * both threshold labels list the channels whose high alarm is enabled.
     */
    void setAlarmType() {
        Log.d(TAG, "setAlarmType   [" + alarmType + "]   [" +
                Hi1Enable + "][" +
                Hi1Value + "] [" +
                Lo1Value + "]  [" +

                Hi2Enable + "][" +
                Hi2Value + "] [" +
                Lo2Value + "]  [" +

                Hi3Enable + "][" +
                Hi3Value + "] [" +
                Lo3Value + "]  ");
        if (alarmType == 0) {
            txtAlarmType.setText("Single event");
        } else if (alarmType == 1) {
            // Twelve steps per hour and five minutes per step, so 29 gives 2hours 25 mins.
            int alarmCumulativeH = alarmCumulative / 12;
            int alarmCumulativeM = alarmCumulative % 12;
            String cumulativeTimeS = alarmCumulativeM * 5 + " mins";
            if (alarmCumulativeH > 0) {
                cumulativeTimeS = alarmCumulativeH + "hours " + cumulativeTimeS;
            }
            txtAlarmType.setText("Cumulative, " + cumulativeTimeS);
        }

        // Names are added with a trailing comma, and only the high-alarm enable flags are read.
        String fields = "";
        if (dev.getMeterType() == 0) {
            if (Hi1Enable) {
                fields = "T,";
            }
        } else if (dev.getMeterType() == 1) {
            if (Hi1Enable || Hi2Enable) {
                if (Hi1Enable) {
                    fields = "T1,";
                }
                if (Hi2Enable) {
                    fields = fields + "T2,";
                }
            }

        } else if (dev.getMeterType() == 2) {
            if (Hi1Enable || Hi2Enable) {
                if (Hi1Enable) {
                    fields = "T,";
                }
                if (Hi2Enable) {
                    fields = fields + "RH,";
                }
            }

        } else if (dev.getMeterType() == 3) {
            if (Hi1Enable || Hi2Enable || Hi3Enable) {
                if (Hi1Enable) {
                    fields = "T,";
                }
                if (Hi2Enable) {
                    fields = fields + "RH,";
                }
                if (Hi3Enable) {
                    fields = fields + "Baro,";
                }
            }

        }

        // Removes the final comma, so T,RH, becomes T,RH. With no enabled channel the text stays
        // empty.
        if (fields.length() > 1) {
            fields = fields.substring(0, fields.length() - 1);
        }
        txtThreshold1.setText(fields);
        txtThreshold2.setText(fields);
    }

    /**
     * Shows high and low limits for each channel the meter type has, converted from raw logger
     * values to display units, and lets the user tick channels and edit limits. OK checks every
     * shown channel before storing raw values and refreshing the summary.
     */
    void showSelectAlarmThresholdDialog() {
        selectAlarmThresholdDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectAlarmThresholdDialog.setContentView(R.layout.dialog_config_alarm_threshold);
        Window dialogWindow = selectAlarmThresholdDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        lp.x = 25;
        lp.y = 50;
        lp.width = vWidth - 100;
        lp.height = vHeight - 300;
        lp.alpha = 0.9f;
        layoutP1 = selectAlarmThresholdDialog.findViewById(R.id.layoutP1);
        cbP1 = selectAlarmThresholdDialog.findViewById(R.id.cbP1);
        txtP1H = selectAlarmThresholdDialog.findViewById(R.id.txtP1H);
        txtP1L = selectAlarmThresholdDialog.findViewById(R.id.txtP1L);
        TextView txtUnit1H = selectAlarmThresholdDialog.findViewById(R.id.txtUnit1H);
        TextView txtUnit1L = selectAlarmThresholdDialog.findViewById(R.id.txtUnit1L);

        layoutP2 = selectAlarmThresholdDialog.findViewById(R.id.layoutP2);
        cbP2 = selectAlarmThresholdDialog.findViewById(R.id.cbP2);
        txtP2H = selectAlarmThresholdDialog.findViewById(R.id.txtP2H);
        txtP2L = selectAlarmThresholdDialog.findViewById(R.id.txtP2L);
        TextView txtUnit2H = selectAlarmThresholdDialog.findViewById(R.id.txtUnit2H);
        TextView txtUnit2L = selectAlarmThresholdDialog.findViewById(R.id.txtUnit2L);
        layoutP3 = selectAlarmThresholdDialog.findViewById(R.id.layoutP3);
        cbP3 = selectAlarmThresholdDialog.findViewById(R.id.cbP3);
        txtP3H = selectAlarmThresholdDialog.findViewById(R.id.txtP3H);
        txtP3L = selectAlarmThresholdDialog.findViewById(R.id.txtP3L);
        TextView txtUnit3H = selectAlarmThresholdDialog.findViewById(R.id.txtUnit3H);
        TextView txtUnit3L = selectAlarmThresholdDialog.findViewById(R.id.txtUnit3L);

        // The meter type sets the labels, the units and which rows stay visible: type 0 keeps only
        // the first row, types 1 and 2 the first two, and type 3 all three.
        if (dev.getMeterType() == 0) {
            cbP1.setText("T");
            layoutP2.setVisibility(View.GONE);
            layoutP3.setVisibility(View.GONE);
            txtUnit1H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit1L.setText(UnitConverter.temperatureUnit(dev));
        } else if (dev.getMeterType() == 1) {
            //T1,T2
            cbP1.setText("T1");
            cbP2.setText("T2");
            layoutP3.setVisibility(View.GONE);
            txtUnit1H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit1L.setText(UnitConverter.temperatureUnit(dev));
            txtUnit2H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit2L.setText(UnitConverter.temperatureUnit(dev));
        } else if (dev.getMeterType() == 2) {

            cbP1.setText("T");
            cbP2.setText("RH");
            txtUnit1H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit1L.setText(UnitConverter.temperatureUnit(dev));
            txtUnit2H.setText("%");
            txtUnit2L.setText("%");
            layoutP3.setVisibility(View.GONE);
        } else if (dev.getMeterType() == 3) {
            cbP1.setText("T");
            cbP2.setText("RH");
            cbP3.setText("Baro");

            txtUnit1H.setText(UnitConverter.temperatureUnit(dev));
            txtUnit1L.setText(UnitConverter.temperatureUnit(dev));
            txtUnit2H.setText("%");
            txtUnit2L.setText("%");
            txtUnit3H.setText(UnitConverter.pressureUnit(dev));
            txtUnit3L.setText(UnitConverter.pressureUnit(dev));
        }

        // A channel's checkbox follows its high-alarm flag, and its two limit fields are enabled
        // and drawn in black only when it is ticked.
        if (Hi1Enable) {
            cbP1.setChecked(true);
            txtP1H.setEnabled(true);
            txtP1L.setEnabled(true);
            txtP1H.setTextColor(Color.BLACK);
            txtP1L.setTextColor(Color.BLACK);
        } else {
            txtP1H.setEnabled(false);
            txtP1L.setEnabled(false);
            txtP1H.setTextColor(Color.GRAY);
            txtP1L.setTextColor(Color.GRAY);
        }
        // Raw temperatures are shown only from -220 up to 32666; a value outside that range leaves
        // the field blank.
        if (Hi1Value < 32667 && Hi1Value >= -220) {
            txtP1H.setText(df.format(UnitConverter.temperatureConvert(dev, Hi1Value)));
        } else {
            txtP1H.setText("");
        }
        if (Lo1Value < 32667 && Lo1Value >= -220) {
            txtP1L.setText(df.format(UnitConverter.temperatureConvert(dev, Lo1Value)));
        } else {
            txtP1L.setText("");
        }
        if (Hi2Enable) {
            cbP2.setChecked(true);
            txtP2H.setEnabled(true);
            txtP2L.setEnabled(true);
            txtP2H.setTextColor(Color.BLACK);
            txtP2L.setTextColor(Color.BLACK);
        } else {
            txtP2H.setEnabled(false);
            txtP2L.setEnabled(false);
            txtP2H.setTextColor(Color.GRAY);
            txtP2L.setTextColor(Color.GRAY);
        }
        // The second channel is a temperature on type 1 and a humidity on types 2 and 3, so each
        // uses a different converter and range. Type 0 leaves these fields unfilled, and its row
        // is hidden.
        if (dev.getMeterType() == 1) {
            if (Hi2Value < 32667 && Hi2Value >= -220) {
                txtP2H.setText(df.format(UnitConverter.temperatureConvert(dev, Hi2Value)));
            } else {
                txtP2H.setText("");
            }
            if (Lo2Value < 32667 && Lo2Value >= -220) {
                txtP2L.setText(df.format(UnitConverter.temperatureConvert(dev, Lo2Value)));
            } else {
                txtP2L.setText("");
            }

        } else if (dev.getMeterType() == 2 || dev.getMeterType() == 3) {
            // Raw humidity values are shown from 0 up to 32666.
            if (Hi2Value < 32667 && Hi2Value >= 0) {
                txtP2H.setText(df.format(UnitConverter.rhConvert(dev, Hi2Value)));
            } else {
                txtP2H.setText("");
            }
            if (Lo2Value < 32667 && Lo2Value >= 0) {
                txtP2L.setText(df.format(UnitConverter.rhConvert(dev, Lo2Value)));
            } else {
                txtP2L.setText("");
            }
        }

        if (Hi3Enable) {
            cbP3.setChecked(true);
            txtP3H.setEnabled(true);
            txtP3L.setEnabled(true);
            txtP3H.setTextColor(Color.BLACK);
            txtP3L.setTextColor(Color.BLACK);
        } else {
            txtP3H.setEnabled(false);
            txtP3L.setEnabled(false);
            txtP3H.setTextColor(Color.GRAY);
            txtP3L.setTextColor(Color.GRAY);
        }

        // Pressure limits are filled in only for type 3, and only for raw values from 3000 up to
        // 32666.
        if (dev.getMeterType() == 3) {

            if (Hi3Value < 32667 && Hi3Value >= 3000) {
                txtP3H.setText(df.format(UnitConverter.pressureConvert(dev, Hi3Value)));
            } else {
                txtP3H.setText("");
            }
            if (Lo3Value < 32667 && Lo3Value >= 3000) {
                txtP3L.setText(df.format(UnitConverter.pressureConvert(dev, Lo3Value)));
            } else {
                txtP3L.setText("");
            }
        }

        // The listeners are attached after the first setChecked calls, so only the user's toggles
        // run them. They repeat the enable-and-colour logic used above.
        cbP1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                txtP1H.setEnabled(isChecked);
                txtP1L.setEnabled(isChecked);
                txtP1H.setTextColor(isChecked ? Color.BLACK : Color.GRAY);
                txtP1L.setTextColor(isChecked ? Color.BLACK : Color.GRAY);
            }
        });
        cbP2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                txtP2H.setEnabled(isChecked);
                txtP2L.setEnabled(isChecked);
                txtP2H.setTextColor(isChecked ? Color.BLACK : Color.GRAY);
                txtP2L.setTextColor(isChecked ? Color.BLACK : Color.GRAY);
            }
        });
        cbP3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                txtP3H.setEnabled(isChecked);
                txtP3L.setEnabled(isChecked);
                txtP3H.setTextColor(isChecked ? Color.BLACK : Color.GRAY);
                txtP3L.setTextColor(isChecked ? Color.BLACK : Color.GRAY);
            }
        });

        Button btnCancel = selectAlarmThresholdDialog.findViewById(R.id.btnCancel);
        Button btnOk = selectAlarmThresholdDialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run on every channel the meter type has, whether or not its box is
                // ticked. Text that fails to parse or convert leaves the raw value at 0 without an
                // alert, so a blank field counts as 0.
                if (dev.getMeterType() == 0) {
                    // T
                    int tmpValH = 0;
                    try {
                        tmpValH = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1H.getText().toString()));
                    } catch (Exception e) {
                    }
                    int tmpValL = 0;
                    try {
                        tmpValL = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1L.getText().toString()));
                    } catch (Exception e) {
                    }
                    // Low must not be above high in raw units. Each failed check shows an alert
                    // and returns, which leaves the dialog open with its entries.
                    if (tmpValL > tmpValH) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Low Value more then High Value");
                        return;
                    }

                    // Raw temperature limits must lie between -220 and 1580. The range shown in
                    // the message depends on dev.getDegUnit().
                    if (tmpValL < (-220)) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }
                    if (tmpValH > 1580) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }

                } else if (dev.getMeterType() == 1) {
                    // T1, T2
                    Log.d(TAG, "1 txtP1L[" + txtP1L.getText().toString() + "]    txtP1H[" + txtP1H.getText().toString() + "]");

                    int tmpValH = 0;
                    try {
                        tmpValH = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1H.getText().toString()));
                    } catch (Exception e) {
                    }
                    int tmpValL = 0;
                    try {
                        tmpValL = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1L.getText().toString()));
                    } catch (Exception e) {
                    }
                    if (tmpValL > tmpValH) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Low Value more then High Value");
                        return;
                    }
                    Log.d(TAG, "1 tmpValL[" + tmpValL + "]    tmpValH[" + tmpValH + "]");

                    if (tmpValL < (-220)) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "1", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }
                    if (tmpValH > 1580) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "2", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }

                    // The second pair is reset and parsed the same way, reusing the two locals.
                    tmpValH = 0;
                    try {
                        tmpValH = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP2H.getText().toString()));
                    } catch (Exception e) {
                    }
                    tmpValL = 0;
                    try {
                        tmpValL = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP2L.getText().toString()));
                    } catch (Exception e) {
                    }
                    if (tmpValL > tmpValH) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Low Value more then High Value");
                        return;
                    }
                    Log.d(TAG, "1 tmpValL[" + tmpValL + "]    tmpValH[" + tmpValH + "]");

                    if (tmpValL < (-220)) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "3", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }
                    if (tmpValH > 1580) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "4", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }
                } else if (dev.getMeterType() == 2) {
                    // T, RH
                    int tmpValH = 0;
                    try {
                        tmpValH = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1H.getText().toString()));
                    } catch (Exception e) {
                    }
                    int tmpValL = 0;
                    try {
                        tmpValL = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1L.getText().toString()));
                    } catch (Exception e) {
                    }
                    if (tmpValL > tmpValH) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Low Value more then High Value");
                        return;
                    }

                    if (tmpValL < (-220)) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }
                    if (tmpValH > 1580) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }
                    // On type 2 the second channel is humidity: it goes through the humidity
                    // converter and must lie between raw 0 and 1000.
                    tmpValH = 0;
                    try {
                        tmpValH = UnitConverter.rhConvertToLoggerVal(dev, Double.parseDouble(txtP2H.getText().toString()));
                    } catch (Exception e) {
                    }
                    tmpValL = 0;
                    try {
                        tmpValL = UnitConverter.rhConvertToLoggerVal(dev, Double.parseDouble(txtP2L.getText().toString()));
                    } catch (Exception e) {
                    }
                    if (tmpValL > tmpValH) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Low Value more then High Value");
                        return;
                    }

                    if (tmpValL < 0) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Humidity Value  must between 0.0 and 100.0");
                        return;
                    }

                    if (tmpValH > 1000) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Humidity Value  must between 0.0 and 100.0");
                        return;
                    }

                } else if (dev.getMeterType() == 3) {
                    // T, RH, Baro
                    int tmpValH = 0;
                    try {
                        tmpValH = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1H.getText().toString()));
                    } catch (Exception e) {
                    }
                    int tmpValL = 0;
                    try {
                        tmpValL = UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1L.getText().toString()));
                    } catch (Exception e) {
                    }
                    if (tmpValL > tmpValH) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Low Value more then High Value");
                        return;
                    }

                    if (tmpValL < (-220)) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }
                    if (tmpValH > 1580) {
                        if (dev.getDegUnit() == 0) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -22 and 158");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Temperature Value  must between -30 and 70");
                        }
                        return;
                    }
                    tmpValH = 0;
                    try {
                        tmpValH = UnitConverter.rhConvertToLoggerVal(dev, Double.parseDouble(txtP2H.getText().toString()));
                    } catch (Exception e) {
                    }
                    tmpValL = 0;
                    try {
                        tmpValL = UnitConverter.rhConvertToLoggerVal(dev, Double.parseDouble(txtP2L.getText().toString()));
                    } catch (Exception e) {
                    }
                    if (tmpValL > tmpValH) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Low Value more then High Value");
                        return;
                    }

                    if (tmpValL < 0) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Humidity Value  must between 0.0 and 100.0");
                        return;
                    }
                    if (tmpValH > 1000) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Humidity Value  must between 0.0 and 100.0");
                        return;
                    }

                    // Pressure limits are checked in raw units against 3000 and 11000. The range
                    // shown in the message depends on dev.getPressureUnit().
                    tmpValH = 0;
                    try {
                        tmpValH = UnitConverter.pressureConvertToLoggerVal(dev, Double.parseDouble(txtP3H.getText().toString()));
                    } catch (Exception e) {
                    }
                    tmpValL = 0;
                    try {
                        tmpValL = UnitConverter.pressureConvertToLoggerVal(dev, Double.parseDouble(txtP3L.getText().toString()));
                    } catch (Exception e) {
                    }
                    if (tmpValL > tmpValH) {
                        SimpleAlertDialog.showAlert(getActivity(), "", "Low Value more then High Value");
                        return;
                    }

                    if (tmpValL < 3000) {
                        if (dev.getPressureUnit() == 1) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Pressure Value  must between 8.9 and 32.4");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Pressure Value  must between 300 and 1100");
                        }
                        return;
                    }
                    if (tmpValH > 11000) {
                        if (dev.getPressureUnit() == 1) {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Pressure Value  must between 8.9 and 32.4");
                        } else {
                            SimpleAlertDialog.showAlert(getActivity(), "", "Pressure Value  must between 300 and 1100");
                        }
                        return;
                    }
                }

                // Reached only when every check has passed. The values are parsed again here
                // rather than carried over from the checks.
                selectAlarmThresholdDialog.dismiss();
                // Storing follows the same branches as the checks. One checkbox drives both the
                // high and low enable flags of a channel. Converted values are narrowed to short,
                // and a field that fails to parse stores 0.
                if (dev.getMeterType() == 0) {
                    // T
                    Hi1Enable = cbP1.isChecked();
                    Lo1Enable = cbP1.isChecked();
                    Hi1Value = 0;
                    try {
                        Hi1Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1H.getText().toString()));
                    } catch (Exception e) {
                    }
                    Lo1Value = 0;
                    try {
                        Lo1Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1L.getText().toString()));
                    } catch (Exception e) {
                    }

                } else if (dev.getMeterType() == 1) {
                    // T1, T2
                    Hi1Enable = cbP1.isChecked();
                    Lo1Enable = cbP1.isChecked();
                    Hi1Value = 0;
                    try {
                        Hi1Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1H.getText().toString()));
                    } catch (Exception e) {
                    }
                    Lo1Value = 0;
                    try {
                        Lo1Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1L.getText().toString()));
                    } catch (Exception e) {
                    }
                    Hi2Enable = cbP2.isChecked();
                    Lo2Enable = cbP2.isChecked();
                    Hi2Value = 0;
                    try {
                        Hi2Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP2H.getText().toString()));
                    } catch (Exception e) {
                    }
                    Lo2Value = 0;
                    try {
                        Lo2Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP2L.getText().toString()));
                    } catch (Exception e) {
                    }

                } else if (dev.getMeterType() == 2) {
                    // T, RH
                    Hi1Enable = cbP1.isChecked();
                    Lo1Enable = cbP1.isChecked();
                    Hi1Value = 0;
                    try {
                        Hi1Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1H.getText().toString()));
                    } catch (Exception e) {
                    }
                    Lo1Value = 0;
                    try {
                        Lo1Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1L.getText().toString()));
                    } catch (Exception e) {
                    }
                    Hi2Enable = cbP2.isChecked();
                    Lo2Enable = cbP2.isChecked();
                    Hi2Value = 0;
                    try {
                        Hi2Value = (short) UnitConverter.rhConvertToLoggerVal(dev, Double.parseDouble(txtP2H.getText().toString()));
                    } catch (Exception e) {
                    }
                    Lo2Value = 0;
                    try {
                        Lo2Value = (short) UnitConverter.rhConvertToLoggerVal(dev, Double.parseDouble(txtP2L.getText().toString()));
                    } catch (Exception e) {
                    }

                } else if (dev.getMeterType() == 3) {
                    // T, RH, Baro
                    Hi1Enable = cbP1.isChecked();
                    Lo1Enable = cbP1.isChecked();
                    Hi1Value = 0;
                    try {
                        Hi1Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1H.getText().toString()));
                    } catch (Exception e) {
                    }
                    Lo1Value = 0;
                    try {
                        Lo1Value = (short) UnitConverter.temperatureConvertToLoggerVal(dev, Double.parseDouble(txtP1L.getText().toString()));
                    } catch (Exception e) {
                    }
                    Hi2Enable = cbP2.isChecked();
                    Lo2Enable = cbP2.isChecked();
                    Hi2Value = 0;
                    try {
                        Hi2Value = (short) UnitConverter.rhConvertToLoggerVal(dev, Double.parseDouble(txtP2H.getText().toString()));
                    } catch (Exception e) {
                    }
                    Lo2Value = 0;
                    try {
                        Lo2Value = (short) UnitConverter.rhConvertToLoggerVal(dev, Double.parseDouble(txtP2L.getText().toString()));
                    } catch (Exception e) {
                    }

                    Hi3Enable = cbP3.isChecked();
                    Lo3Enable = cbP3.isChecked();
                    Hi3Value = 0;
                    try {
                        Hi3Value = (short) UnitConverter.pressureConvertToLoggerVal(dev, Double.parseDouble(txtP3H.getText().toString()));
                    } catch (Exception e) {
                    }
                    Lo3Value = 0;
                    try {
                        Lo3Value = (short) UnitConverter.pressureConvertToLoggerVal(dev, Double.parseDouble(txtP3L.getText().toString()));
                    } catch (Exception e) {
                    }
                }
                // The summary labels are refreshed from the newly stored flags; nothing is sent to
                // the device until save.
                setAlarmType();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmThresholdDialog.dismiss();
            }
        });
        selectAlarmThresholdDialog.show();
    }

    /**
     * A newly added device does not affect this screen.
     */
    @Override
    public void onAddDevice(LoggerDevice device) {

    }

    /**
     * When the device being configured is removed, an alert is shown, and its button pops this
     * fragment. deviceid is matched against the removed device's MAC address.
     */
    @Override
    public void onRemoveDevice(LoggerDevice device) {
        if (deviceid.equals(device.getMac())) {
            SimpleAlertDialog.showAlert(getActivity(), "", "Device is offline", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.popBackStack();
                }
            });
        }
    }

    /**
     * Updates for other devices are ignored. For this device, updateVal is posted to the UI thread
     * because it changes views.
     */
    @Override
    public void onDataUpdate(LoggerDevice device) {
        Log.d(TAG, "onDataUpdate ");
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
     * Refreshes only the status, alarm icon and battery from dev. The edited settings are left
     * alone, so live updates do not overwrite choices that have not been saved.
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

        // Reset first, so an alarm that has cleared hides the icon again.
        imgAlarm.setVisibility(View.INVISIBLE);
        // alarmFlag is a byte here and is widened with sign extension in each AND. The masks test
        // single bits of the low byte, so the sign changes no result: 0x80 tests bit 7 either way.
        byte alarmFlag = dev.getAlarmFlag();
        if (meterType == 0) {
            // T

            if ((alarmFlag & 0x80) != 0 && (alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

            // The both-bits checks give the same result as the either-bit checks: any set bit in a
            // checked pair shows the icon.
            if ((alarmFlag & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

        } else if (meterType == 1 || meterType == 2) {
            // T1, T2 or T, RH
            if ((alarmFlag & 0x80) != 0 && (alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if ((alarmFlag & 0x20) != 0 && (alarmFlag & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x20) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

        } else if (meterType == 3) {
            if ((alarmFlag & 0x80) != 0 && (alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
            if ((alarmFlag & 0x80) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x40) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

            if ((alarmFlag & 0x20) != 0 && (alarmFlag & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x20) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x10) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }

            if ((alarmFlag & 0x08) != 0 && (alarmFlag & 0x04) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x08) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else if ((alarmFlag & 0x04) != 0) {
                imgAlarm.setVisibility(View.VISIBLE);
            }
        }

        // Same limits as in onCreateView: above 66 picks p7, 12 to 66 picks p8, and 11 or less
        // picks p9.
        if (dev.getBattery() > 200 * 180 / 540) {
            imgBattery.setImageResource(R.drawable.p7);
        } else if (dev.getBattery() > 11) {
            imgBattery.setImageResource(R.drawable.p8);
        } else {
            imgBattery.setImageResource(R.drawable.p9);
        }


    }
}
