/*
 * Lets the user enter up to two device serial numbers and a time range, then plots the stored
 * readings for both devices in a chart page shown in a WebView. onCreateView wires the views,
 * loads the local chart page, sets the default range and shows it in the two time labels. Giving
 * focus to either time label opens a date and time dialog whose OK button replaces startDate or
 * endDate and refreshes the labels. The search icon copies the serial fields into deviceSn1 and
 * deviceSn2 and calls showChart. showChart queries records on a background thread, builds JSON
 * series and a JavaScript call from them, and runs that call in the WebView on the UI thread.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import az_88363.cloudnest.com.az_88363.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DataRecord;
import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DownloadLog;
import az_88363.cloudnest.com.az_88363.utils.unitconverter.UnitConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

public class FragmentStatistic extends Fragment {

    private LayoutInflater inflater;
    /**
     * txtTime1 shows the start of the range and txtTime2 the end. A time is changed through the
     * dialog they open on focus, not by typing.
     */
    TextView txtSn1, txtSn2, txtTime1, txtTime2;

    Dialog selectStartTimeDialog;
    DatePicker datePickerStartTime;
    TimePicker timePickerStartTime;
    /**
     * These hold the hour and minute chosen in the dialog apart from the picker. The listener and
     * the seeding code write them, and the OK handler reads them.
     */
    int timePickerStartTimeHour, timePickerStartTimeMin;
    WebView myWebView;
    /**
     * These are the bounds of the range passed to DbUtil.listRecords for both devices. Only the
     * dialog's OK button replaces them after setup.
     */
    Date startDate, endDate;

    /**
     * The pattern gives a 24-hour time, then the day, the English short month name and a
     * four-digit year. It is used only by showTime, which runs on the UI thread.
     */
    static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm, d MMM yyyy", Locale.US);
    static String TAG = "FragmentStatistic";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        this.inflater = inflater;
        final View v = inflater.inflate(R.layout.fragment_statistic, container, false);
        // The input method manager is kept in a field so the search click can hide the keyboard.
        imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        txtSn1 = v.findViewById(R.id.txtSn1);
        txtSn2 = v.findViewById(R.id.txtSn2);
        txtTime1 = v.findViewById(R.id.txtTime1);
        txtTime2 = v.findViewById(R.id.txtTime2);

        myWebView = v.findViewById(R.id.webView);

        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keep link navigation inside this WebView
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });

        final WebChromeClient webChromeClient=new WebChromeClient();
        myWebView.setWebChromeClient(webChromeClient);

        myWebView.requestFocus();

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        // JavaScript must stay enabled because showChart delivers its data as a javascript: URL
        // that calls plotWithOptions in this page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // A cached copy of a resource is used when one exists, and the network is used only
        // otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The chart data arrives later, from showChart. This load only brings up the page that
        // defines the plotting function.
        myWebView.loadUrl("file:///android_asset/chart2.html");
        endDate = new Date();
        // By default the range covers the last 24 hours.
        startDate = new Date(endDate.getTime()-DateUtils.DAY_IN_MILLIS);
        // Both labels are filled before any dialog opens, so they show the default range at once.
        showTime();

        // The dialog opens on focus gain, not on click, so it opens again each time this field
        // regains focus.
        txtTime1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // The value 1 selects the start bound. showSelectTimeDialog stores it in
                    // editedField for the OK handler.
                    showSelectTimeDialog(1);
                }
            }
        });

        txtTime2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    showSelectTimeDialog(2);
                }
            }
        });

        ImageView imgSearch = v.findViewById(R.id.imgSearch);

        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getCurrentFocus returns null when no view has focus, so the keyboard is hidden
                // only when there is a window token to pass.
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The serials are read at click time and passed to the query unchanged. An empty
                // field gives an empty string.
                deviceSn1 = txtSn1.getText().toString();
                deviceSn2 = txtSn2.getText().toString();

                showChart();
            }
        });

        return v;
    }

    /**
     * The UI thread writes these serials, and the worker thread in showChart reads them.
     */
    String deviceSn1, deviceSn2;

    /**
     * A value of 1 means the start bound and 2 the end bound. With any other value, OK only
     * refreshes the labels.
     */
    int editedField;
    /**
     * A new dialog is built on every call, and its pickers are preset to the bound being edited.
     * The choice is applied only when OK is pressed.
     */
    void showSelectTimeDialog(int field)
    {
        editedField = field;

        // Any field value other than 2 shows the start time.
        Date shownTime = startDate;
        if(field == 2) {
            shownTime = endDate;
        }

        selectStartTimeDialog = new Dialog(getActivity(), R.style.MyDialog);
        selectStartTimeDialog.setContentView(R.layout.dialog_config_starting_mode3);
        Window dialogWindow = selectStartTimeDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The size is taken from the screen in pixels. On a 1080 by 1920 screen the dialog
        // parameters become 880 by 1620.
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        lp.x = 25; // 新位置X坐标
        lp.y = 50; // 新位置Y坐标
        lp.width = vWidth - 200; // 宽度
        lp.height = vHeight - 300; // 高度
        lp.alpha = 0.9f; // 透明度

        datePickerStartTime = selectStartTimeDialog.findViewById(R.id.datePickerStartTime);
        timePickerStartTime = selectStartTimeDialog.findViewById(R.id.timePickerStartTime);

        // The Calendar splits the time into fields in the default time zone. Calendar and
        // DatePicker both count months from 0, so the month passes through unchanged.
        Calendar c = Calendar.getInstance();
        c.setTime(shownTime);
        datePickerStartTime.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));

        timePickerStartTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePickerStartTime.setCurrentMinute(c.get(Calendar.MINUTE));

        timePickerStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                timePickerStartTimeHour = hourOfDay;
                timePickerStartTimeMin = minute;
            }
        });
        // The listener fires only when the user moves the time picker; seeding the fields from the
        // shown time means an untouched picker still gives that time.
        timePickerStartTimeHour = c.get(Calendar.HOUR_OF_DAY);
        timePickerStartTimeMin = c.get(Calendar.MINUTE);

        Button btnOk = selectStartTimeDialog.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartTimeDialog.dismiss();
                // The editedField value captured when the dialog opened decides which bound is
                // replaced, and the other bound is kept.
                if(editedField == 1) {
                    // The Date constructor counts years from 1900, so a picker year of 2020
                    // becomes 120. The result is read in the default time zone, as the pickers
                    // show it.
                    startDate = new Date(datePickerStartTime.getYear()-1900, datePickerStartTime.getMonth(),datePickerStartTime.getDayOfMonth(), timePickerStartTimeHour, timePickerStartTimeMin,0);
                }
                else if(editedField == 2){
                    // The seconds are set to 0, so the bound falls on the start of the chosen
                    // minute.
                    endDate = new Date(datePickerStartTime.getYear()-1900, datePickerStartTime.getMonth(),datePickerStartTime.getDayOfMonth(), timePickerStartTimeHour, timePickerStartTimeMin,0);
                }
                // The labels are refreshed so they match the new bound.
                showTime();
            }
        });
        selectStartTimeDialog.show();
    }

    void showTime(){
        txtTime1.setText(timeFormat.format(startDate));
        txtTime2.setText(timeFormat.format(endDate));
    }

    /**
     * The title bar is set up on every resume, and its back action pops the fragment back stack.
     * The cast throws ClassCastException if the host is not AppMainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppMainActivity activity = (AppMainActivity)getActivity();
        activity.getTitleBarMgr().Mode_ShowBack("Statistic", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
            }
        });
    }

    InputMethodManager imm;
    /**
     * Runs the query and chart building off the UI thread, reading deviceSn1, deviceSn2, startDate
     * and endDate as they are when the thread runs. The results go to the WebView through a posted
     * Runnable.
     */
    public void showChart()
    {
        new Thread(new Runnable() {
            // Taken once on the UI thread: the query and the post still work once the user has left.
            final Activity activity = getActivity();
            // A download log stays null when its device has no records in the range.
            DownloadLog downloadLog1, downloadLog2;
            List<DataRecord> data1, data2;
            StringBuffer sbfJs = new StringBuffer();
            @Override
            public void run() {
                // Both devices are queried with the same range.
                data1 =  DbUtil.listRecords(activity, deviceSn1, startDate, endDate);
                data2 =  DbUtil.listRecords(activity, deviceSn2, startDate, endDate);

                if(data1.size() > 0){
                    // Only the first record's log is read, and its device type decides the columns
                    // for every row of that device.
                    downloadLog1 = DbUtil.getDownloadLog(activity, data1.get(0).getLogid());
                }
                if(data2.size() > 0){
                    downloadLog2 = DbUtil.getDownloadLog(activity, data2.get(0).getLogid());
                }

                // The units come from device 1's log when there is one, otherwise from device 2's,
                // otherwise 0. Both series are converted with these same units.
                int degUnit=0;
                if(downloadLog1 != null)degUnit = downloadLog1.getDegUnit();
                else if(downloadLog2!=null)degUnit = downloadLog2.getDegUnit();

                int pressureUnit=0;
                if(downloadLog1 != null)pressureUnit = downloadLog1.getPressureUnit();
                else if(downloadLog2!=null)pressureUnit = downloadLog2.getPressureUnit();


                // Three entries are added for each device whose log has type 0 to 3. For example,
                // device 1 of type 3 and device 2 of type 0 give [0,1,2,0,-1,-1]. Any other type
                // adds nothing.
                JSONArray jarrTitleIndex = new JSONArray();
                boolean hasTemp=false, hasPress=false;
                StringBuffer sbfTitle = new StringBuffer();
                if(downloadLog1 != null) {
                    if (downloadLog1.getDeviceType() == 0) {
                        hasTemp = true;

                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(-1);
                        jarrTitleIndex.put(-1);
                    } else if (downloadLog1.getDeviceType() == 1) {
                        hasTemp = true;
                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(-1);
                    } else if (downloadLog1.getDeviceType() == 2) {
                        hasTemp = true;
                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(1);
                        jarrTitleIndex.put(-1);
                    } else if (downloadLog1.getDeviceType() == 3) {
                        hasTemp = true;
                        hasPress = true;
                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(1);
                        jarrTitleIndex.put(2);
                    }
                }

                if(downloadLog2 != null) {
                    if (downloadLog2.getDeviceType() == 0) {
                        hasTemp = true;

                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(-1);
                        jarrTitleIndex.put(-1);
                    } else if (downloadLog2.getDeviceType() == 1) {
                        hasTemp = true;
                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(-1);
                    } else if (downloadLog2.getDeviceType() == 2) {
                        hasTemp = true;
                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(1);
                        jarrTitleIndex.put(-1);
                    } else if (downloadLog2.getDeviceType() == 3) {
                        hasTemp = true;
                        hasPress = true;
                        jarrTitleIndex.put(0);
                        jarrTitleIndex.put(1);
                        jarrTitleIndex.put(2);
                    }
                }

                // The titles are a JavaScript array literal with unquoted keys, not strict JSON.
                // It is pasted into the javascript: call, so the page reads it as code.
                sbfTitle.append("[");

                // With only hasTemp set, the result is
                // [{title:"T1",...,unitIndex:0},{title:"RH",unit:"%",unitIndex:1}].
                if(hasTemp) {
                    sbfTitle.append("{title:\"T1\",unit:\"" + UnitConverter.temperatureUnit(degUnit) + "\",unitIndex:0}");
                }
                if(hasTemp) {
                    sbfTitle.append(",{title:\"RH\",unit:\"%\",unitIndex:1}");
                }
                if(hasPress) {
                    sbfTitle.append(",{title:\"P\",unit:\"" + UnitConverter.pressureUnit(pressureUnit) + "\"}");
                }
                sbfTitle.append("]");

                // Readings of 32667 and above are treated as missing and plotted as -9999
                JSONArray jarrRows1 = new JSONArray();
                // Each row starts with the time in epoch milliseconds, followed by values that
                // depend on the device type. Type 0 gives one temperature, type 1 two
                // temperatures, type 2 a temperature and a scaled second value, and type 3 adds
                // pressure.
                for(DataRecord record: data1)
                {
                    JSONArray jarrRecod = new JSONArray();
                    try{
                        jarrRecod.put(record.getTime().getTime());
                        if(record.getVal1() < 32667) {
                            jarrRecod.put(UnitConverter.temperatureConvert(degUnit, record.getVal1()));
                        }else{
                            jarrRecod.put(-9999);
                        }

                        if(downloadLog1.getDeviceType()== 1
                                || downloadLog1.getDeviceType()== 2
                                || downloadLog1.getDeviceType()== 3) {
                            if (record.getVal2() < 32667) {
                                if(downloadLog1.getDeviceType()== 1) {
                                    jarrRecod.put(UnitConverter.temperatureConvert(degUnit, record.getVal2()));
                                }
                                else {
                                    // The raw value is scaled by a tenth, so a stored 455 is
                                    // plotted as 45.5.
                                    jarrRecod.put(record.getVal2() / 10.0);
                                }
                            } else {
                                jarrRecod.put(-9999);
                            }
                        }

                        if(downloadLog1.getDeviceType()== 3) {
                            if (record.getVal3() < 32667) {
                                jarrRecod.put(UnitConverter.pressureConvert(pressureUnit, record.getVal3()));
                            } else {
                                jarrRecod.put(-9999);
                            }
                        }

                        jarrRows1.put(jarrRecod);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Device 2's rows are built the same way, but with downloadLog2 deciding the
                // columns.
                JSONArray jarrRows2 = new JSONArray();
                for(DataRecord record: data2)
                {
                    JSONArray jarrRecod = new JSONArray();
                    try{
                        jarrRecod.put(record.getTime().getTime());
                        if(record.getVal1() < 32667) {
                            jarrRecod.put(UnitConverter.temperatureConvert(degUnit, record.getVal1()));
                        }else{
                            jarrRecod.put(-9999);
                        }

                        if(downloadLog2.getDeviceType()== 1
                                || downloadLog2.getDeviceType()== 2
                                || downloadLog2.getDeviceType()== 3) {
                            if (record.getVal2() < 32667) {
                                if(downloadLog2.getDeviceType()== 1) {
                                    jarrRecod.put(UnitConverter.temperatureConvert(degUnit, record.getVal2()));
                                }
                                else {
                                    jarrRecod.put(record.getVal2() / 10.0);
                                }

                            } else {
                                jarrRecod.put(-9999);
                            }
                        }

                        if(downloadLog2.getDeviceType()== 3) {
                            if (record.getVal3() < 32667) {
                                jarrRecod.put(UnitConverter.pressureConvert(pressureUnit, record.getVal3()));
                            } else {
                                jarrRecod.put(-9999);
                            }
                        }

                        jarrRows2.put(jarrRecod);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // The finished call has the form plotWithOptions(titles, titleIndex, rows1, rows2,
                // offset).
                sbfJs.append("javascript:plotWithOptions(");
                sbfJs.append(sbfTitle);
                sbfJs.append(",");
                sbfJs.append(jarrTitleIndex.toString());
                sbfJs.append(",");
                sbfJs.append(jarrRows1.toString());
                sbfJs.append(",");
                sbfJs.append(jarrRows2.toString());
                sbfJs.append(",");
                // getRawOffset is the zone's standard offset in milliseconds, without daylight
                // saving. UTC+8 gives 28800000.
                TimeZone timeZone = TimeZone.getDefault();
                sbfJs.append(timeZone.getRawOffset());
                sbfJs.append(");");

                // The full script is written out through FileLoggerUtil before it is displayed.
                FileLoggerUtil.saveToFile(sbfJs.toString(), activity);
             // The WebView may only be touched on the UI thread, so the work is posted through the
             // activity captured when the thread was created.
             activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, sbfJs.toString());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Loading a javascript: URL runs the call in the page already loaded,
                            // which draws the chart from the data.
                            myWebView.loadUrl(sbfJs.toString());
                        }
                    });
                }
            });
            }
        }).start();
    }

}
