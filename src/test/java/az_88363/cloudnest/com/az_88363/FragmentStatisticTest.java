/*
 * Robolectric tests of the Statistic and About screens opened from the main menu. Times are set
 * through the date and time dialog that opens when a time field gains focus; search types two
 * serials and parses the JavaScript call the WebView receives into a JSON array of its arguments
 * after the titles. The assertions check which readings of which logger fall in the picked range.
 * UTC is the default zone during each test, and SHOWN is realigned to it so dialog and field texts
 * compare as strings.
 */
package az_88363.cloudnest.com.az_88363;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;

/** Statistic (two loggers' readings in a picked range, charted by chart2.html) and About, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class FragmentStatisticTest {
    static final SimpleDateFormat SHOWN = new SimpleDateFormat("HH:mm, d MMM yyyy", Locale.US);
    static final long H = 3600000L;
    TimeZone zone;
    Application app;
    AppMainActivity main;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // A SimpleDateFormat keeps the zone it was created with, so it is moved to the new default
        // here.
        SHOWN.setTimeZone(TimeZone.getDefault());
        app = RuntimeEnvironment.getApplication();
        shadowOf(MainActivityTest.adapter()).setEnabled(true);
        DeviceMgr.init(app);
        main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    View openMenu(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // The view of whichever fragment the menu item put in the content frame.
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Focus comes to the time field as a tap gives it (from the serial field), which opens the dialog. */
    static Dialog openTimeDialog(View screen, int field) {
        // Focusing the serial field first makes the later focus on the time field a real change,
        // which is what opens the dialog.
        screen.findViewById(R.id.txtSn1).requestFocus();
        screen.findViewById(field).requestFocus();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String shown(Dialog dialog) {
        DatePicker date = dialog.findViewById(R.id.datePickerStartTime);
        TimePicker time = dialog.findViewById(R.id.timePickerStartTime);
        // DatePicker and GregorianCalendar both count months from 0, so the picker values can be
        // passed straight through.
        return SHOWN.format(new GregorianCalendar(date.getYear(), date.getMonth(), date.getDayOfMonth(),
                time.getHour(), time.getMinute()).getTime());
    }

    /** Turns the pickers to 2024-03-10 hour:minute as the user does, then OK. */
    static void pick(View screen, int field, int hour, int minute) {
        Dialog dialog = openTimeDialog(screen, field);
        ((DatePicker) dialog.findViewById(R.id.datePickerStartTime)).updateDate(2024, 2, 10);
        TimePicker time = dialog.findViewById(R.id.timePickerStartTime);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    /** Types the serials, taps imgSearch and returns the arguments after the titles of the script the WebView loads. */
    static JSONArray search(View screen, String sn1, String sn2) throws Exception {
        ((TextView) screen.findViewById(R.id.txtSn1)).setText(sn1);
        ((TextView) screen.findViewById(R.id.txtSn2)).setText(sn2);
        screen.findViewById(R.id.imgSearch).performClick();
        WebView web = screen.findViewById(R.id.webView);
        String url = "";
        // Polls up to 100 times 50 ms, five seconds, for the script to be loaded.
        for (int i = 0; i < 100 && !url.startsWith("javascript:"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            url = String.valueOf(shadowOf(web).getLastLoadedUrl());
        }
        assertTrue(url, url.startsWith("javascript:plotWithOptions([{title:\"T1\""));
        assertTrue(url, url.endsWith(");"));
        // Cuts from just after the titles' "}]," to before the final ");" and wraps the rest in
        // brackets; "...}],[0],[[1,2]],0);" becomes [[0],[[1,2]],0].
        return new JSONArray("[" + url.substring(url.indexOf("}],") + 3, url.length() - 2) + "]");
    }

    static List<Long> times(JSONArray rows) throws Exception {
        List<Long> result = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) result.add(rows.getJSONArray(i).getLong(0));
        return result;
    }

    @Test
    public void searchPlotsBothLoggersReadingsInThePickedRangeOnly() throws Exception {
        // 2024-03-10 11:00 in UTC, the zone set in setUp.
        long t11 = new GregorianCalendar(2024, 2, 10, 11, 0).getTimeInMillis();
        // A001 (temperature and RH) every 30 min from 11:00, B002 (temperature) hourly from 11:45, C003 not asked for.
        short[][] a = new short[8][], b = new short[4][];
        // A001 is type 2 with two channels: reading i is 70.i and 50.i, every 1800 seconds.
        for (int i = 0; i < 8; i++) a[i] = new short[]{(short) (700 + i), (short) (500 + i)};
        for (int i = 0; i < 4; i++) b[i] = new short[]{(short) (600 + i)};
        StoredLogs.add(app, "A001", "A", 2, 0, null, new Date(t11), 1800, a);
        StoredLogs.add(app, "B002", "B", 0, 0, null, new Date(t11 + 45 * 60000), 3600, b);
        // A third logger inside the range that neither search field names.
        StoredLogs.add(app, "C003", "C", 0, 0, null, new Date(t11 + H), 600, new short[][]{{650}, {651}});

        View screen = openMenu(R.id.imgMenuStatistic);
        pick(screen, R.id.txtTime1, 12, 0);
        pick(screen, R.id.txtTime2, 14, 0);
        // The picked range is 12:00 to 14:00 on the same day.
        JSONArray args = search(screen, "A001", "B002");

        // Three entries per logger with readings: A001's two channels take 0 and 1, B002's one
        // channel takes 0, and -1 fills the rest.
        assertEquals("[0,1,-1,0,-1,-1]", args.getJSONArray(0).toString());
        JSONArray rows1 = args.getJSONArray(1), rows2 = args.getJSONArray(2);
        // Both ends are included: readings 2 to 6 of A001, from 12:00 to 14:00; the first of them
        // holds 70.2 and 50.2.
        assertEquals(List.of(t11 + H, t11 + 3 * H / 2, t11 + 2 * H, t11 + 5 * H / 2, t11 + 3 * H), times(rows1));
        assertEquals("[" + (t11 + H) + ",70.2,50.2]", rows1.getJSONArray(0).toString());
        // B002 reads at 11:45, 12:45, 13:45 and 14:45, and only the middle two fall in the range.
        assertEquals(List.of(t11 + H + 45 * 60000, t11 + 2 * H + 45 * 60000), times(rows2));
        assertEquals("[" + (t11 + H + 45 * 60000) + ",60.1]", rows2.getJSONArray(0).toString());
        assertEquals(0, args.getLong(3));
    }

    @Test
    public void serialWithNoReadingsGivesEmptyRowsAndOnlyTheOtherLoggersTitleIndex() throws Exception {
        long now = System.currentTimeMillis();
        // No range is picked, so the screen's initial range must cover both readings, two hours
        // and one hour ago.
        StoredLogs.add(app, "B002", "B", 0, 0, null, new Date(now - 2 * H), 3600, new short[][]{{600}, {601}});

        JSONArray args = search(openMenu(R.id.imgMenuStatistic), "NONE", "B002");

        // A serial with no readings adds no title indices and an empty row list.
        assertEquals("[0,-1,-1]", args.getJSONArray(0).toString());
        assertEquals("[]", args.getJSONArray(1).toString());
        assertEquals(List.of(now - 2 * H, now - H), times(args.getJSONArray(2)));
    }

    @Test
    public void timeDialogOpensOnTheShownTimeAlsoAfterNoonAndOkKeepsIt() {
        View screen = openMenu(R.id.imgMenuStatistic);
        TextView time1 = screen.findViewById(R.id.txtTime1), time2 = screen.findViewById(R.id.txtTime2);
        Dialog dialog = openTimeDialog(screen, R.id.txtTime1);
        // With no pick yet, the dialog opens on the time the field shows.
        assertEquals(time1.getText().toString(), shown(dialog));
        dialog.dismiss();

        pick(screen, R.id.txtTime1, 9, 5);
        pick(screen, R.id.txtTime2, 15, 30);
        assertEquals("15:30, 10 Mar 2024", time2.getText().toString());
        // An afternoon hour survives the round trip, so reopening shows 15:30 rather than a
        // 12-hour value.
        assertEquals("15:30, 10 Mar 2024", shown(openTimeDialog(screen, R.id.txtTime2)));

        // OK on an untouched picker keeps the time it opened on, not the one picked last.
        openTimeDialog(screen, R.id.txtTime1).findViewById(R.id.btnOk).performClick();
        assertEquals("09:05, 10 Mar 2024", time1.getText().toString());
    }

    @Test
    public void aTimePickedOutsideUtcIsTheLocalTimeShown() {
        View screen = openMenu(R.id.imgMenuStatistic);
        // The zone changes after the screen is built, so the picked 09:05 must be read and shown
        // in the new zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        pick(screen, R.id.txtTime1, 9, 5);
        assertEquals(FragmentStatistic.timeFormat.format(new GregorianCalendar(2024, 2, 10, 9, 5).getTime()),
                ((TextView) screen.findViewById(R.id.txtTime1)).getText().toString());
    }

    @Test
    public void searchThenBackBeforeTheQueryEndsDoesNotCrash() throws Exception {
        View screen = openMenu(R.id.imgMenuStatistic);
        WebView web = screen.findViewById(R.id.webView);
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        synchronized (DbUtil.class) { // holds the query until the screen has gone
            screen.findViewById(R.id.imgSearch).performClick();
            main.findViewById(R.id.leftImg).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Waits up to five seconds, stopping early on a crash or once the script has been loaded.
        for (int i = 0; i < 100 && crashes.isEmpty() && !String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void aboutShowsTheManifestVersion() {
        View screen = openMenu(R.id.imgMenuAbout);
        // The versionName from the manifest.
        assertEquals("1.0", ((TextView) screen.findViewById(R.id.txtVersion)).getText().toString());
    }
}
