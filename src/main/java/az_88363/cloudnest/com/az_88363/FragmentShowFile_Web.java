/*
 * Shows one downloaded log, chosen by logid, as per-channel statistics and as a chart drawn by a
 * JavaScript page in a WebView, and lets the user export the log as CSV or PDF and share the file.
 * onCreateView binds three identical rows of widgets and hides them. onResume then registers the
 * title-bar actions and reads the log's points through DbUtil. It reveals the rows that match the
 * log's device type and fills in max, min, average, standard deviation and the time spent within,
 * above or below the alarm limits. It then loads chart.html and starts LoadDataThread, which
 * builds the plot data off the UI thread and passes it to the page's plotWithOptions function;
 * setLogid and setSn must be called before the fragment's view is created, because onCreateView
 * and onResume read both fields.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363.utils.FileUtil;
import az_88363.cloudnest.com.az_88363.utils.MathUtil;
import az_88363.cloudnest.com.az_88363.utils.PlotData;
import az_88363.cloudnest.com.az_88363.utils.PlotPoint;
import az_88363.cloudnest.com.az_88363.utils.db.DataRecord;
import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DownloadLog;
import az_88363.cloudnest.com.az_88363.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that is given its log id and serial number through setters rather than arguments, so
 * a fresh instance shows log 0 and a null serial until both setters are called.
 */
public class FragmentShowFile_Web extends Fragment {
    private LayoutInflater inflater;
    /**
     * Only read once, in onCreateView, to build the "s/n : " label, so a later setSn call does not
     * change what is shown.
     */
    String sn;
    TextView txtSn;

    /**
     * Widget rows 1, 2 and 3 show the log's val1, val2 and val3 channels; each row has a header
     * layout, a value layout, a unit label, an alarm icon and four statistics fields.
     */
    TextView txtU1, txtU2, txtU3;
    LinearLayout layoutU1, layoutU2, layoutU3;
    LinearLayout layoutVal1, layoutVal2, layoutVal3;
    TextView txtUnit1, txtUnit2, txtUnit3;
    ImageView imgAlarm1, imgAlarm2, imgAlarm3;
    TextView txtMax1, txtMax2, txtMax3;
    TextView txtMin1, txtMin2, txtMin3;
    TextView txtAvg1, txtAvg2, txtAvg3;
    TextView txtStd1, txtStd2, txtStd3;

    /**
     * Durations built by adding the sample rate once for each accepted reading and then formatted
     * by FileUtil.secondsToDateStr.
     */
    TextView txtTimeWithin1, txtTimeWithin2, txtTimeWithin3;
    TextView txtTimeAbove1, txtTimeAbove2, txtTimeAbove3;
    TextView txtTimeBelow1, txtTimeBelow2, txtTimeBelow3;

    /**
     * Log tag used by LoadDataThread when it writes the generated JavaScript call to logcat.
     */
    static String TAG="FragmentShowFile_Web";

    /**
     * Bound in onCreateView and set up in onResume; LoadDataThread gets its own reference to it
     * through its constructor.
     */
    WebView myWebView;

    /**
     * Key of the DownloadLog and of its records in DbUtil; onResume, both export threads, the
     * picture activity and LoadDataThread all read it.
     */
    long logid;

    /**
     * Must be called before the fragment resumes, because onResume queries the database with this
     * value straight away.
     */
    public void setLogid(long logid) {
        this.logid = logid;
    }

    /**
     * Must be called before onCreateView runs, or the label shows "s/n : null".
     */
    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_show_file_web, container,
                false);
        layoutU1 = v.findViewById(R.id.layoutU1);
        txtU1 = v.findViewById(R.id.txtU1);
        layoutVal1 = v.findViewById(R.id.layoutVal1);
        txtUnit1 = v.findViewById(R.id.txtUnit1);
        imgAlarm1 = v.findViewById(R.id.imgAlarm1);
        txtMax1 = v.findViewById(R.id.txtMax1);
        txtMin1 = v.findViewById(R.id.txtMin1);
        txtAvg1 = v.findViewById(R.id.txtAvg1);
        txtStd1 = v.findViewById(R.id.txtStd1);

        txtTimeWithin1 = v.findViewById(R.id.txtTimeWithin1);
        txtTimeAbove1 = v.findViewById(R.id.txtTimeAbove1);
        txtTimeBelow1 = v.findViewById(R.id.txtTimeBelow1);

        layoutU2 = v.findViewById(R.id.layoutU2);
        txtU2 = v.findViewById(R.id.txtU2);
        layoutVal2 = v.findViewById(R.id.layoutVal2);
        txtUnit2 = v.findViewById(R.id.txtUnit2);
        imgAlarm2 = v.findViewById(R.id.imgAlarm2);
        txtMax2 = v.findViewById(R.id.txtMax2);
        txtMin2 = v.findViewById(R.id.txtMin2);
        txtAvg2 = v.findViewById(R.id.txtAvg2);
        txtStd2 = v.findViewById(R.id.txtStd2);

        txtTimeWithin2 = v.findViewById(R.id.txtTimeWithin2);
        txtTimeAbove2 = v.findViewById(R.id.txtTimeAbove2);
        txtTimeBelow2 = v.findViewById(R.id.txtTimeBelow2);

        layoutU3 = v.findViewById(R.id.layoutU3);
        txtU3 = v.findViewById(R.id.txtU3);
        layoutVal3 = v.findViewById(R.id.layoutVal3);
        txtUnit3 = v.findViewById(R.id.txtUnit3);
        imgAlarm3 = v.findViewById(R.id.imgAlarm3);
        txtMax3 = v.findViewById(R.id.txtMax3);
        txtMin3 = v.findViewById(R.id.txtMin3);
        txtAvg3 = v.findViewById(R.id.txtAvg3);
        txtStd3 = v.findViewById(R.id.txtStd3);

        txtTimeWithin3 = v.findViewById(R.id.txtTimeWithin3);
        txtTimeAbove3 = v.findViewById(R.id.txtTimeAbove3);
        txtTimeBelow3 = v.findViewById(R.id.txtTimeBelow3);


        // All three channel rows start hidden; onResume makes visible only the rows the device
        // type uses, so a device type outside 0 to 3 leaves every row hidden and shows only the
        // chart.
        layoutU1.setVisibility(View.INVISIBLE);
        layoutU2.setVisibility(View.INVISIBLE);
        layoutU3.setVisibility(View.INVISIBLE);

        layoutVal1.setVisibility(View.INVISIBLE);
        layoutVal2.setVisibility(View.INVISIBLE);
        layoutVal3.setVisibility(View.INVISIBLE);

        txtSn = v.findViewById(R.id.txtSn);
        txtSn.setText("s/n : " + sn);

        // Set up only in onResume, so the WebView stays blank until the fragment resumes.
        myWebView = v.findViewById(R.id.webView);



        return v;
    }

    /**
     * Progress dialog shared by both export buttons and their progress callbacks; it is set to
     * null after dismissal so that progress updates still queued for the UI thread do nothing.
     */
    ProgressDialog pd;

    @Override
    public void onResume() {
        super.onResume();
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_ExportData(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // First listener: pops the back stack to return to the previous fragment.
                        FragmentManager fm = getFragmentManager();
                        fm.popBackStack();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Second listener: opens ShowPicActivity and passes the log id as the
                        // "logid" extra; this fragment does no work for it.
                        Intent it = new Intent();
                        it.setClass(getActivity(), ShowPicActivity.class);
                        it.putExtra("logid", logid);
                        getActivity().startActivity(it);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Third listener, CSV export. The dialog is shown on the UI thread before
                        // the worker starts, so pd is non-null before any progress callback can
                        // post.
                        pd =ProgressDialog.show(getActivity(),"","Making report ...");
                        new Thread(new Runnable() {
                            // Taken once on the UI thread, so the export goes on if the screen is left.
                            final Activity activity = getActivity();
                            String path;
                            String filename;
                            @Override
                            public void run() {
                                // Both database reads and the file write run on this worker
                                // thread; only the dialog updates, the toast and the share chooser
                                // are posted back to the UI thread.
                                DownloadLog record = DbUtil.getDownloadLog(
                                        activity, logid);
                                List<DataRecord> records = DbUtil.listRecords(
                                        activity, logid);

                                // The name is the device serial, an underscore, and the log id; a
                                // log with devsn "A1" and logid 7 becomes "A1_7.csv".
                                filename = (record.getDevsn() + "_" + record.getLogid())+".csv";
                                // Writes the header record and all data records to a CSV file and
                                // returns the path that the share intent attaches; the callback
                                // receives a percentage during the write.
                                path = FileUtil.saveToCsvFile(filename, record,
                                        records, activity,
                                        new FileUtil.IProgressCallback() {
                                            @Override
                                            public void progress(final int p) {
                                                // Progress arrives on the worker thread, so each
                                                // update is posted to the UI thread before it
                                                // touches the dialog.
                                                activity
                                                        .runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Skips the update once the completion runnable has
                                                                // dismissed the dialog and cleared pd.
                                                                if(pd !=null)
                                                                    pd.setMessage("Making report ...  "+p+"%");
                                                            }
                                                        });
                                            }
                                        });
                                // Posted after saveToCsvFile returns, so it runs behind every
                                // progress update the save has already queued on the same UI
                                // thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A screen already gone (its activity destroyed) shows nothing.
                                        if (getActivity() == null) return;
                                        pd.dismiss();
                                        pd = null;
                                        Toast.makeText(
                                                getActivity(),
                                                "Export CSV Success : "
                                                        + filename,
                                                Toast.LENGTH_SHORT).show();


                                        // Builds an ACTION_SEND intent with the CSV file attached
                                        // as a stream, a subject naming the file, and an empty
                                        // body.
                                        Intent shareIntent = new Intent();
                                        shareIntent
                                                .setAction("android.intent.action.SEND");
                                        String[] tos = { "" };// 收件者
                                        shareIntent.putExtra("android.intent.extra.EMAIL", tos);
                                        shareIntent.putExtra("android.intent.extra.SUBJECT",
                                                "Nice Logger CSV File Export : "
                                                        + filename);
                                        shareIntent.putExtra("android.intent.extra.TEXT", "");
                                        shareIntent.putExtra(
                                                "android.intent.extra.STREAM",
                                                Uri.parse("file://" + path));// 添加一个附件
                                        shareIntent.setType("text/plain");
                                        // Wrapping the intent in a chooser makes the user pick the
                                        // receiving app each time, instead of a default app being
                                        // used.
                                        startActivity(Intent.createChooser(
                                                shareIntent,
                                                "請選擇郵件應用程式，例如GMAIL"));
                                    }
                                });
                            }
                        }).start();
                        }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fourth listener, PDF export. It follows the same pattern as the CSV
                        // export: show the dialog, build the file on a worker thread, then
                        // dismiss, toast and share on the UI thread.
                        pd =ProgressDialog.show(getActivity(),"","Making report ...");
                        new Thread(new Runnable() {
                            final Activity activity = getActivity();
                            String filename;
                            String path;
                            @Override
                            public void run() {
                                // The PDF is built from PlotData, which holds both the DownloadLog
                                // header and the plot points, rather than from the separate record
                                // list that the CSV export uses.
                                PlotData plotData = DbUtil.listRecordsToPlotData(activity, logid);
                                // Same naming rule as the CSV file, with a ".pdf" suffix.
                                filename = (plotData.getDownloadLog().getDevsn()+"_"+plotData.getDownloadLog().getLogid())+".pdf";
                                path = FileUtil.saveToPdfFile(filename, plotData, activity,
                                        new FileUtil.IProgressCallback() {
                                            @Override
                                            public void progress(final int p) {
                                                activity
                                                        .runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if(pd !=null)
                                                                pd.setMessage("Making report ...  "+p+"%");
                                                            }
                                                        });
                                            }
                                        });
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Leaves without touching the dialog or starting the
                                        // chooser when the fragment is no longer attached to an
                                        // activity.
                                        if (getActivity() == null) return;
                                        pd.dismiss();
                                        pd=null;

                                        Toast.makeText(
                                                getActivity(),
                                                "Export PDF Success : "
                                                        + filename,
                                                Toast.LENGTH_SHORT).show();

                                        Intent shareIntent = new Intent();
                                        shareIntent
                                                .setAction("android.intent.action.SEND");
                                        String[] tos = { "" };// 收件者
                                        shareIntent.putExtra(
                                                "android.intent.extra.EMAIL", tos);
                                        shareIntent.putExtra(
                                                "android.intent.extra.SUBJECT",
                                                "Nice Logger PDF File Export : "
                                                        + filename);
                                        shareIntent
                                                .putExtra(
                                                        "android.intent.extra.TEXT",
                                                        "");
                                        shareIntent.putExtra(
                                                "android.intent.extra.STREAM",
                                                Uri.parse("file://" + path));// 添加一个附件
                                        // The application/pdf type lets the chooser offer apps
                                        // that handle PDF files.
                                        shareIntent.setType("application/pdf");
                                        if (Build.VERSION.SDK_INT >= 24) {
                                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                            StrictMode.setVmPolicy(builder.build());
                                        }
                                        startActivity(Intent.createChooser(
                                                shareIntent,
                                                "請選擇郵件應用程式，例如GMAIL"));
                                    }
                                });
                            }
                        }).start();
                    }
                });

        // This database read and the statistics loops below run on the UI thread during onResume,
        // so a large log delays the screen by the time the query takes.
        PlotData plotData = DbUtil.listRecordsToPlotData(getActivity(), logid);
        DownloadLog record = plotData.getDownloadLog();
        List<PlotPoint> records = plotData.getPlotPoins();


        // The first accepted reading replaces both start values: every accepted value is a short
        // below 32667, so it is at least Short.MIN_VALUE and below 99999.
        int max1 = Short.MIN_VALUE;
        long total1 = 0;
        int min1 = 99999;
        int count1 = 0;


        int max2 = Short.MIN_VALUE;
        long total2 = 0;
        int min2 = 99999;
        int count2 = 0;

        int max3 = Short.MIN_VALUE;
        long total3 = 0;
        int min3 = 99999;
        int count3 = 0;

        // data1, data2 and data3 collect the converted values that the standard deviation is
        // computed from.
        List<Double> data1 = new ArrayList<>();
        List<Double> data2 = new ArrayList<>();
        List<Double> data3 = new ArrayList<>();

        List<Double> dataC1 = new ArrayList<>();
        List<Double> dataC2 = new ArrayList<>();


        // Each accepted reading adds this value once to one of the time buckets of its channel.
        int lograte = record.getSamplerate();

        // For each channel, the within, above and below sums together equal the sample rate times
        // the number of accepted readings for that channel.
        long timeWithinT1 = 0;
        long timeAboveT1 = 0;
        long timeBelowT1 = 0;

        long timeWithinT2 = 0;
        long timeAboveT2 = 0;
        long timeBelowT2 = 0;


        long timeWithinT3 = 0;
        long timeAboveT3 = 0;
        long timeBelowT3 = 0;

        // The device type sets how many channels are read and how each is shown: 0 reads val1
        // only; 1 reads val1 and val2 as two temperatures; 2 reads a temperature and RH; 3 reads a
        // temperature, RH and pressure.
        if (record.getDeviceType() == 0) {

            for (PlotPoint data : records) {

                // Raw values from 32667 to 32767 are special codes. Here 32765 is replaced by -220
                // and 32764 by 1580, and the replacement is written back into the PlotPoint, so
                // the check that follows accepts them as readings.
                if(data.getVal1() >= 32767-100){
                    if(32767 - data.getVal1()==2){
                        data.setVal1((short) -220);
                    }else if(32767 - data.getVal1()==3){
                        data.setVal1((short) 1580);
                    }
                }


                // Any other code in the top range is left as it is and fails this test, so it is
                // left out of every statistic and time bucket.
                if (data.getVal1() < 32767 - 100) {

                    if (data.getVal1() > max1)
                        max1 = data.getVal1();

                    if (data.getVal1() < min1)
                        min1 = data.getVal1();

                    // With alarms enabled, the high limit is checked first and both comparisons
                    // are inclusive. For hi 300, lo 100 and a sample rate of 60, readings 320, 200
                    // and 100 add 60 each to above, within and below.
                    if(record.getVal1AlarmEnable()==1){
                        if(data.getVal1()>=record.getVal1hi())
                            timeAboveT1+=lograte;
                        else if(data.getVal1()<=record.getVal1lo())
                            timeBelowT1+=lograte;
                        else
                            timeWithinT1+=lograte;
                    }else {
                        // With alarms disabled, every accepted reading counts as time within
                        // limits.
                        timeWithinT1+=lograte;
                    }

                    // The sum is held in a long so that a long log of short readings cannot
                    // overflow it.
                    total1 = total1 + (long) data.getVal1();
                    count1 = count1 + 1;


                    // Converted into the log's chosen temperature unit before it is stored, so the
                    // standard deviation comes out in the displayed unit.
                    data1.add(UnitConverter.temperatureConvert(
                            record.getDegUnit(), data.getVal1()));

                    dataC1.add(UnitConverter.temperatureConvert(1,
                            data.getVal1()));
                }
            }

            // The division is done in double. When count1 is 0, the average comes out NaN instead of
            // throwing.
            double avg1 = total1 / (double) count1;

            // The header and value rows for channel 1 become visible only in the branch that fills
            // them.
            layoutU1.setVisibility(View.VISIBLE);
            txtU1.setText("T" + 1);

            layoutVal1.setVisibility(View.VISIBLE);
            txtUnit1.setText("T" + 1);



            // The alarm icon reflects the flags stored in the log header, not the readings counted
            // above.
            imgAlarm1.setVisibility(record.getIsAlarmHi1()==1 || record.getIsAlarmLo1()==1 ? View.VISIBLE:View.INVISIBLE);

            // Max, min and average are kept in raw units and converted only for display, with df2
            // giving one decimal place.
            txtMax1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), max1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));

            txtMin1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), min1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));

            txtAvg1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), avg1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));

            // Computed from data1, which already holds converted values, so no further conversion
            // is applied here.
            txtStd1.setText(df2.format(MathUtil.StandardDiviation(data1))+" "+ UnitConverter.temperatureUnit(record.getDegUnit()));

            // Each bucket is a sum of sample-rate steps passed to FileUtil.secondsToDateStr to
            // become display text.
            txtTimeWithin1.setText(FileUtil.secondsToDateStr(timeWithinT1));
            txtTimeAbove1.setText(FileUtil.secondsToDateStr(timeAboveT1));
            txtTimeBelow1.setText(FileUtil.secondsToDateStr(timeBelowT1));

        } else if (record.getDeviceType() == 1) {

            // Two-channel temperature device: val2 goes through the same code replacement,
            // acceptance test and alarm bucketing as val1, using its own limits and alarm switch.
            for (PlotPoint data : records) {

                if(data.getVal1() >= 32767-100){
                    if(32767 - data.getVal1()==2){
                        data.setVal1((short) -220);
                    }else if(32767 - data.getVal1()==3){
                        data.setVal1((short) 1580);
                    }
                }

                if (data.getVal1() < 32767 - 100) {

                    if (data.getVal1() > max1)
                        max1 = data.getVal1();

                    if (data.getVal1() < min1)
                        min1 = data.getVal1();
                    if(record.getVal1AlarmEnable()==1){
                        if(data.getVal1()>=record.getVal1hi())
                            timeAboveT1+=lograte;
                        else if(data.getVal1()<=record.getVal1lo())
                            timeBelowT1+=lograte;
                        else
                            timeWithinT1+=lograte;
                    }else {
                        timeWithinT1+=lograte;
                    }

                    total1 = total1 + (long) data.getVal1();
                    count1 = count1 + 1;


                    data1.add(UnitConverter.temperatureConvert(
                            record.getDegUnit(), data.getVal1()));


                    dataC1.add(UnitConverter.temperatureConvert(1,
                            data.getVal1()));
                }

                // val2 here uses the same replacements as val1, 32765 to -220 and 32764 to 1580,
                // because both channels are shown as temperatures.
                if (data.getVal2() >= 32767 - 100) {
                    if (32767 - data.getVal2() == 2) {
                        data.setVal2((short) -220);
                    } else if (32767 - data.getVal2() == 3) {
                        data.setVal2((short) 1580);
                    }
                }
                if (data.getVal2() < 32767 - 100) {

                    if (data.getVal2() > max2)
                        max2 = data.getVal2();

                    if (data.getVal2() < min2)
                        min2 = data.getVal2();
                    if(record.getVal2AlarmEnable()==1){
                        if(data.getVal2()>=record.getVal2hi())
                            timeAboveT2+=lograte;
                        else if(data.getVal2()<=record.getVal2lo())
                            timeBelowT2+=lograte;
                        else
                            timeWithinT2+=lograte;
                    }else {
                        timeWithinT2+=lograte;
                    }

                    total2 = total2 + (long) data.getVal2();
                    count2 = count2 + 1;

                    data2.add(UnitConverter.temperatureConvert(
                            record.getDegUnit(), data.getVal2()));

                    dataC2.add(UnitConverter.temperatureConvert(1,
                            data.getVal2()));
                }
            }

            // Both averages are taken over raw values and converted only when displayed, whereas
            // the standard deviations below use the lists of converted values.
            double avg1 = total1 / (double) count1;
            double avg2 = total2 / (double) count2;

            layoutU1.setVisibility(View.VISIBLE);
            txtU1.setText("T" + 1);

            layoutVal1.setVisibility(View.VISIBLE);
            txtUnit1.setText("T" + 1);

            imgAlarm1.setVisibility(record.getIsAlarmHi1()==1 || record.getIsAlarmLo1()==1 ? View.VISIBLE:View.INVISIBLE);

            txtMax1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), max1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));

            txtMin1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), min1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));
            txtAvg1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), avg1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));


            // Row 2 is labelled "T2" and uses the same temperature unit and conversion as row 1.
            layoutU2.setVisibility(View.VISIBLE);
            txtU2.setText("T" + 2);

            layoutVal2.setVisibility(View.VISIBLE);
            txtUnit2.setText("T" + 2);

            imgAlarm2.setVisibility(record.getIsAlarmHi2()==1 || record.getIsAlarmLo2()==1 ? View.VISIBLE:View.INVISIBLE);

            txtMax2.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), max2))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));

            txtMin2.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), min2))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));
            txtAvg2.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), avg2))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));

            // Both standard deviations are set after the rows are filled; nothing reads the rows
            // back in between, so this order does not change the result.
            txtStd1.setText(df2.format(MathUtil.StandardDiviation(data1))+" "+ UnitConverter.temperatureUnit(record.getDegUnit()));
            txtStd2.setText(df2.format(MathUtil.StandardDiviation(data2))+" "+ UnitConverter.temperatureUnit(record.getDegUnit()));

            txtTimeWithin1.setText(FileUtil.secondsToDateStr(timeWithinT1));
            txtTimeAbove1.setText(FileUtil.secondsToDateStr(timeAboveT1));
            txtTimeBelow1.setText(FileUtil.secondsToDateStr(timeBelowT1));

            txtTimeWithin2.setText(FileUtil.secondsToDateStr(timeWithinT2));
            txtTimeAbove2.setText(FileUtil.secondsToDateStr(timeAboveT2));
            txtTimeBelow2.setText(FileUtil.secondsToDateStr(timeBelowT2));

        } else if (record.getDeviceType() == 2) {

            // Temperature and humidity device: val1 is handled as in the other branches, while
            // val2 uses its own code replacements and is shown as a percentage.
            for (PlotPoint data : records) {

                if(data.getVal1() >= 32767-100){
                    if(32767 - data.getVal1()==2){
                        data.setVal1((short) -220);
                    }else if(32767 - data.getVal1()==3){
                        data.setVal1((short) 1580);
                    }
                }
                if (data.getVal1() < 32767 - 100) {

                    if (data.getVal1() > max1)
                        max1 = data.getVal1();

                    if (data.getVal1() < min1)
                        min1 = data.getVal1();

                    if(record.getVal1AlarmEnable()==1){
                        if(data.getVal1()>=record.getVal1hi())
                            timeAboveT1+=lograte;
                        else if(data.getVal1()<=record.getVal1lo())
                            timeBelowT1+=lograte;
                        else
                            timeWithinT1+=lograte;
                    }else {
                        timeWithinT1+=lograte;
                    }

                    total1 = total1 + (long) data.getVal1();
                    count1 = count1 + 1;


                    data1.add(UnitConverter.temperatureConvert(
                            record.getDegUnit(), data.getVal1()));

                    dataC1.add(UnitConverter.temperatureConvert(1,
                            data.getVal1()));
                }

                // For this channel the codes map to 0 (for 32765) and 1000 (for 32764) instead of
                // the temperature replacements.
                if (data.getVal2() >= 32767 - 100) {
                    if (32767 - data.getVal2() == 2) {
                        data.setVal2((short) 0);
                    } else if (32767 - data.getVal2() == 3) {
                        data.setVal2((short) 1000);
                    }
                }
                if (data.getVal2() < 32767 - 100) {

                    if (data.getVal2() > max2)
                        max2 = data.getVal2();

                    if (data.getVal2() < min2)
                        min2 = data.getVal2();
                    if(record.getVal2AlarmEnable()==1){
                        if(data.getVal2()>=record.getVal2hi())
                            timeAboveT2+=lograte;
                        else if(data.getVal2()<=record.getVal2lo())
                            timeBelowT2+=lograte;
                        else
                            timeWithinT2+=lograte;
                    }else {
                        timeWithinT2+=lograte;
                    }

                    total2 = total2 + (long) data.getVal2();
                    count2 = count2 + 1;


                    // The list used for the deviation holds the raw value divided by ten; a raw
                    // 455 is stored as 45.5.
                    data2.add((double)(data.getVal2()/10.0));

                }
            }


            double avg1 = total1 / (double) count1;
            double avg2 = total2 / (double) count2;

            layoutU1.setVisibility(View.VISIBLE);
            txtU1.setText("T" + 1);

            layoutVal1.setVisibility(View.VISIBLE);
            txtUnit1.setText("T" + 1);


            imgAlarm1.setVisibility(record.getIsAlarmHi1()==1 || record.getIsAlarmLo1()==1 ? View.VISIBLE:View.INVISIBLE);

            txtMax1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), max1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));

            txtMin1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), min1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));
            txtAvg1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), avg1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));


            // Row 2 is labelled "RH" here, and its values are formatted with a "%" suffix instead
            // of a temperature unit.
            layoutU2.setVisibility(View.VISIBLE);
            txtU2.setText("RH");

            layoutVal2.setVisibility(View.VISIBLE);
            txtUnit2.setText("RH");


            imgAlarm2.setVisibility(record.getIsAlarmHi2()==1 || record.getIsAlarmLo2()==1 ? View.VISIBLE:View.INVISIBLE);

            // rhConvert is called with null as its first argument for max, min and average; the
            // raw integer or average is the value converted.
            txtMax2.setText(df2.format(UnitConverter.rhConvert(null, max2))
                    + " " + "%");

            txtMin2.setText(df2.format(UnitConverter.rhConvert(null, min2))
                    + " " + "%");
            txtAvg2.setText(df2.format(UnitConverter.rhConvert(null, avg2))
                    + " " + "%");

            txtStd1.setText(df2.format(MathUtil.StandardDiviation(data1))+" "+ UnitConverter.temperatureUnit(record.getDegUnit()));
            // This deviation uses the divided-by-ten list directly, without rhConvert.
            txtStd2.setText(df2.format(MathUtil.StandardDiviation(data2))+" %");

            txtTimeWithin1.setText(FileUtil.secondsToDateStr(timeWithinT1));
            txtTimeAbove1.setText(FileUtil.secondsToDateStr(timeAboveT1));
            txtTimeBelow1.setText(FileUtil.secondsToDateStr(timeBelowT1));

            txtTimeWithin2.setText(FileUtil.secondsToDateStr(timeWithinT2));
            txtTimeAbove2.setText(FileUtil.secondsToDateStr(timeAboveT2));
            txtTimeBelow2.setText(FileUtil.secondsToDateStr(timeBelowT2));

        } else if (record.getDeviceType() == 3) {

            // Three-channel device: temperature and RH are handled as in type 2, and val3 is a
            // pressure with its own code replacements, limits and display unit.
            for (PlotPoint data : records) {

                if(data.getVal1() >= 32767-100){
                    if(32767 - data.getVal1()==2){
                        data.setVal1((short) -220);
                    }else if(32767 - data.getVal1()==3){
                        data.setVal1((short) 1580);
                    }
                }

                if (data.getVal1() < 32767 - 100) {

                    if (data.getVal1() > max1)
                        max1 = data.getVal1();

                    if (data.getVal1() < min1)
                        min1 = data.getVal1();

                    if(record.getVal1AlarmEnable()==1){
                        if(data.getVal1()>=record.getVal1hi())
                            timeAboveT1+=lograte;
                        else if(data.getVal1()<=record.getVal1lo())
                            timeBelowT1+=lograte;
                        else
                            timeWithinT1+=lograte;
                    }else {
                        timeWithinT1+=lograte;
                    }

                    total1 = total1 + (long) data.getVal1();
                    count1 = count1 + 1;


                    data1.add(UnitConverter.temperatureConvert(
                            record.getDegUnit(), data.getVal1()));

                    dataC1.add(UnitConverter.temperatureConvert(1,
                            data.getVal1()));
                }

                if (data.getVal2() >= 32767 - 100) {
                    if (32767 - data.getVal2() == 2) {
                        data.setVal2((short) 0);
                    } else if (32767 - data.getVal2() == 3) {
                        data.setVal2((short) 1000);
                    }
                }
                if (data.getVal2() < 32767 - 100) {

                    if (data.getVal2() > max2)
                        max2 = data.getVal2();

                    if (data.getVal2() < min2)
                        min2 = data.getVal2();

                    if(record.getVal2AlarmEnable()==1){
                        if(data.getVal2()>=record.getVal2hi())
                            timeAboveT2+=lograte;
                        else if(data.getVal2()<=record.getVal2lo())
                            timeBelowT2+=lograte;
                        else
                            timeWithinT2+=lograte;
                    }else {
                        timeWithinT2+=lograte;
                    }

                    total2 = total2 + (long) data.getVal2();
                    count2 = count2 + 1;


                    data2.add((double)(data.getVal2()/10.0));

                }

                // For pressure the codes map to 3000 (for 32765) and 11000 (for 32764); both
                // values fit in a short.
                if (data.getVal3() >= 32767 - 100) {
                    if (32767 - data.getVal3() == 2) {
                        data.setVal3((short) 3000);
                    } else if (32767 - data.getVal3() == 3) {
                        data.setVal3((short) 11000);
                    }
                }
                if (data.getVal3() < 32767 - 100) {

                    if (data.getVal3() > max3)
                        max3 = data.getVal3();

                    if (data.getVal3() < min3)
                        min3 = data.getVal3();

                    if(record.getVal3AlarmEnable()==1){
                        if(data.getVal3()>=record.getVal3hi())
                            timeAboveT3+=lograte;
                        else if(data.getVal3()<=record.getVal3lo())
                            timeBelowT3+=lograte;
                        else
                            timeWithinT3+=lograte;
                    }else {
                        timeWithinT3+=lograte;
                    }

                    total3 = total3 + (long) data.getVal3();
                    count3 = count3 + 1;

                    // Converted into the log's chosen pressure unit before it is stored, so the
                    // deviation is in the displayed unit.
                    data3.add(UnitConverter.pressureConvert(record.getPressureUnit(), data.getVal3()));
                }
            }

            double avg1 = total1 / (double) count1;
            double avg2 = total2 / (double) count2;
            // As with the other channels, a count of 0 gives a NaN average through double division
            // instead of an exception.
            double avg3 = total3 / (double) count3;


            layoutU1.setVisibility(View.VISIBLE);
            txtU1.setText("T" + 1);

            layoutVal1.setVisibility(View.VISIBLE);
            txtUnit1.setText("T" + 1);

            imgAlarm1.setVisibility(record.getIsAlarmHi1()==1 || record.getIsAlarmLo1()==1 ? View.VISIBLE:View.INVISIBLE);

            txtMax1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), max1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));

            txtMin1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), min1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));
            txtAvg1.setText(df2.format(UnitConverter.temperatureConvert(
                    record.getDegUnit(), avg1))
                    + " "
                    + UnitConverter.temperatureUnit(record.getDegUnit()));

            txtStd1.setText(df2.format(MathUtil.StandardDiviation(data1))+" "+ UnitConverter.temperatureUnit(record.getDegUnit()));

            layoutU2.setVisibility(View.VISIBLE);
            txtU2.setText("RH");

            layoutVal2.setVisibility(View.VISIBLE);
            txtUnit2.setText("RH");

            imgAlarm2.setVisibility(record.getIsAlarmHi2()==1 || record.getIsAlarmLo2()==1 ? View.VISIBLE:View.INVISIBLE);

            txtMax2.setText(df2.format(UnitConverter.rhConvert(null, max2))
                    + " " + "%");

            txtMin2.setText(df2.format(UnitConverter.rhConvert(null, min2))
                    + " " + "%");
            txtAvg2.setText(df2.format(UnitConverter.rhConvert(null, avg2))
                    + " " + "%");

            txtStd2.setText(df2.format(MathUtil.StandardDiviation(data2))+" %");

            // Row 3 is used only by this branch, so for every other device type it stays hidden.
            layoutU3.setVisibility(View.VISIBLE);
            txtU3.setText("P");

            layoutVal3.setVisibility(View.VISIBLE);
            txtUnit3.setText("P");

            imgAlarm3.setVisibility(record.getIsAlarmHi3()==1 || record.getIsAlarmLo3()==1 ? View.VISIBLE:View.INVISIBLE);

            // Pressure max, min and average are converted with the log's pressure unit, and that
            // unit's label is appended.
            txtMax3.setText(df2.format(UnitConverter.pressureConvert(record.getPressureUnit(), max3))
                    + " " + UnitConverter.pressureUnit(record.getPressureUnit()));

            txtMin3.setText(df2.format(UnitConverter.pressureConvert(record.getPressureUnit(), min3))
                    + " " + UnitConverter.pressureUnit(record.getPressureUnit()));
            txtAvg3.setText(df2.format(UnitConverter.pressureConvert(record.getPressureUnit(), avg3))
                    + " " + UnitConverter.pressureUnit(record.getPressureUnit()));

            txtStd3.setText(df2.format(MathUtil.StandardDiviation(data3))+" "+ UnitConverter.pressureUnit(record.getPressureUnit()));

            txtTimeWithin1.setText(FileUtil.secondsToDateStr(timeWithinT1));
            txtTimeAbove1.setText(FileUtil.secondsToDateStr(timeAboveT1));
            txtTimeBelow1.setText(FileUtil.secondsToDateStr(timeBelowT1));

            txtTimeWithin2.setText(FileUtil.secondsToDateStr(timeWithinT2));
            txtTimeAbove2.setText(FileUtil.secondsToDateStr(timeAboveT2));
            txtTimeBelow2.setText(FileUtil.secondsToDateStr(timeBelowT2));

            // Time figures for row 3 are set only when the device type is 3.
            txtTimeWithin3.setText(FileUtil.secondsToDateStr(timeWithinT3));
            txtTimeAbove3.setText(FileUtil.secondsToDateStr(timeAboveT3));
            txtTimeBelow3.setText(FileUtil.secondsToDateStr(timeBelowT3));

        }

        // Every link the page follows is loaded inside this same WebView, and returning true stops
        // the system from handing the URL to another app.
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // No work happens when the page finishes loading; the chart data arrives only
                // through LoadDataThread's javascript: call.
                super.onPageFinished(view, url);
            }
        });

        // A default WebChromeClient is set so that the WebView has a chrome client in place for
        // the chart page.
        WebChromeClient webChromeClient = new WebChromeClient();
        myWebView.setWebChromeClient(webChromeClient);

        myWebView.requestFocus();

        // Password and form-data saving are switched off, zoom is disabled, and cached copies are
        // used when present before the network is tried.
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        // Required because the chart is drawn by calling plotWithOptions through a javascript:
        // URL.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


        // Loads the chart page from the app's assets; the data call comes later from
        // LoadDataThread.
        myWebView.loadUrl("file:///android_asset/chart.html");
        // Started right after the page load begins; the thread's two-second pause is the only
        // thing that separates this load from the plot call.
        new LoadDataThread(logid, myWebView).start();
    }

    /**
     * Builds the chart data string off the UI thread, then passes it to the page in a single
     * JavaScript call made on the UI thread.
     */
    class LoadDataThread extends Thread{

        long logid;
        WebView myWebView;
        // Taken once on the UI thread: getActivity() is null once the screen has been left.
        final Activity activity = getActivity();
        /**
         * Must be constructed on the UI thread, such as from onResume, because the activity field
         * is read from getActivity() during construction.
         */
        public LoadDataThread(long logid, WebView myWebView){
            this.logid = logid;
            this.myWebView = myWebView;
        }

        /**
         * Text placed verbatim between the parentheses of plotWithOptions, so it must be valid
         * JavaScript argument text.
         */
        String plotData;
        @Override
        public void run() {

            try {
                // If the thread is interrupted, the exception is printed and the thread goes
                // straight on to build the data.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reads the log's points from the database on this worker thread and returns them as a
            // string, with the boolean flag passed as true.
            plotData = DbUtil.listRecordsToPlot(logid, true,
                    activity);

            Log.d(TAG, "javascript:plotWithOptions("+plotData+")");
            // Writes the full JavaScript call to a file through FileLoggerUtil, using the context
            // held by the DeviceMgr singleton.
            FileLoggerUtil.saveToFile("javascript:plotWithOptions("+plotData+")", DeviceMgr.getInstance().ctx);
            // WebView calls must run on the UI thread, so the javascript: load is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs the page's plotWithOptions function with the generated data; if the
                    // page has not defined that function yet when the call arrives, the page does
                    // not draw the chart.
                    myWebView.loadUrl("javascript:plotWithOptions("+plotData+");");
                }
            });
        }
    }

    /**
     * A click and touch handler for a list item; its click opens a new instance of this fragment,
     * and its touch handler only logs swipe directions.
     */
    class FileItemAction implements View.OnClickListener, View.OnTouchListener {

        String file;
        /**
         * Coordinates of the last press and release, kept between the DOWN and UP events so the
         * swipe can be measured on release.
         */
        float downX, downY, upX, upY;

        public FileItemAction(String file) {
            this.file = file;

        }

        @Override
        public void onClick(View v) {
            // Opens a new instance of this fragment in content_frame, so the item's view must
            // belong to an activity that has that container.
            FragmentShowFile_Web fs = new FragmentShowFile_Web();

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fs);
            // Adding the change to the back stack under "device" means the back action, or the
            // title bar's first listener, returns to the screen it replaced.
            fragmentTransaction.addToBackStack("device");

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Only DOWN and UP are handled; MOVE and every other action leave the stored
            // coordinates unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d("onTouchEvent-ACTION_UP", "UP");

                    upX = event.getX();
                    upY = event.getY();
                    // The swipe is measured from the press point to the release point; the path
                    // between them is ignored.
                    float dx = Math.abs(upX - downX);
                    float dy = Math.abs(upY - downY);
                    double distance = Math.sqrt(dx * dx + dy * dy);
                    // The angle is measured from the horizontal axis. With dx 3 and dy 4, distance
                    // is 5 and asin(0.8) is about 53.13 degrees, rounded to 53. When press and
                    // release are at the same point, 0/0 gives NaN, Math.round returns 0, and no
                    // direction branch matches.
                    int angle = Math.round((float) (Math.asin(dy / distance) / Math.PI * 180)); // 計算滑動角度
                    // A swipe counts as vertical above 45 degrees and as horizontal at 45 degrees
                    // or less; a swipe exactly along the matching axis with no movement on the
                    // other axis logs nothing.
                    if (upY < downY && angle > 45) { // 向上滑動
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:"
                                + "上");
                    } else if (upY > downY && angle > 45) { // 向下滑動
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:"
                                + "下");
                    } else if (upX < downX && angle <= 45) { // 向左滑動
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:"
                                + "左");
                    } else if (upX > downX && angle <= 45) { // 向右滑動
                        Log.d("onTouchEvent-ACTION_UP", "角度:" + angle + ", 動作:"
                                + "右");
                    }
                    break;
            }

            return true; // true onClick 不會被觸發，false onClick也觸發;
        }
    }

    /**
     * Formats every statistic with one decimal place, so 23.46 becomes "23.5". The shared static
     * instance is used only from onResume on the UI thread.
     */
    static DecimalFormat df2 = new DecimalFormat("0.0");

}
