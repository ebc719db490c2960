/*
 * Robolectric tests of the loggers list, driven by FakeLogger advertisements that DeviceMgr picks
 * up while it scans. start() grants the permissions, turns on the shadow Bluetooth adapter and
 * runs MainActivity, then builds AppMainActivity from the intent MainActivity started. After each
 * advertisement the tests idle the main looper and read the result from the three slot layouts of
 * the current page and from the page dots. DeviceMgr comes from getInstance and is shared across
 * tests, so its scan is stopped after each one.
 */
package az_88363.cloudnest.com.az_88363.devicemgr;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.TimerTask;

import az_88363.cloudnest.com.az_88363.AppMainActivity;
import az_88363.cloudnest.com.az_88363.FragmentAbout;
import az_88363.cloudnest.com.az_88363.FragmentListLogger;
import az_88363.cloudnest.com.az_88363.FragmentScanning;
import az_88363.cloudnest.com.az_88363.MainActivity;
import az_88363.cloudnest.com.az_88363.R;

/** The loggers list: scanning finds loggers and FragmentListLogger shows their live readings. */
@RunWith(RobolectricTestRunner.class)
public class LoggerListTest {
    /**
     * Kept alongside the activity so a test can drive its lifecycle, as
     * scanningAndListStopListeningOnceLeft does with pause, stop and destroy.
     */
    ActivityController<AppMainActivity> app;
    Activity main;

    /**
     * Public because ReadOutTest and SettingsWriteTest hold a LoggerListTest and call this and
     * stopScan themselves; JUnit annotations on a held object do not run.
     */
    @Before
    public void startApp() {
        app = start();
        main = app.get();
    }

    /** Starts the app as a user does, Bluetooth on: MainActivity, then AppMainActivity. */
    static ActivityController<AppMainActivity> start() {
        // Granted before either activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                BLUETOOTH_ADMIN, BLUETOOTH, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE);
        shadowOf(FakeLogger.adapter()).setEnabled(true);
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started is handed on, so AppMainActivity gets whatever extras
        // MainActivity put in it; this is null if MainActivity started nothing.
        Intent next = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(AppMainActivity.class, next).setup();
    }

    @After
    public void stopScan() {
        // Stops the scan DeviceMgr runs, so it does not carry into the next test.
        DeviceMgr.getInstance().stop();
    }

    Object page() {
        // Tests check the class of the fragment in content_frame to know which screen is showing.
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    View row(int slot) {
        // Slots 0 to 2 map to layoutLogget1 to layoutLogget3, and any other slot throws. An empty
        // slot gives null, as for slot 1 on page two when that page holds one logger.
        ViewGroup layout = main.findViewById(new int[]{R.id.layoutLogget1, R.id.layoutLogget2, R.id.layoutLogget3}[slot]);
        return layout.getChildCount() == 0 ? null : layout.getChildAt(0);
    }

    String text(int slot, int id) {
        // Throws a NullPointerException if the slot holds no row.
        return ((TextView) row(slot).findViewById(id)).getText().toString();
    }

    /** The picture an ImageView shows, or 0 when it is not visible. */
    static int icon(ImageView v) {
        // Both GONE and INVISIBLE give 0, so a test asserts a hidden icon by comparing it with 0.
        return v.getVisibility() != View.VISIBLE ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static int icon(View row, int id) {
        return icon((ImageView) row.findViewById(id));
    }

    int[] dots() {
        ViewGroup pages = main.findViewById(R.id.layoutPages);
        int[] dots = new int[pages.getChildCount()];
        // One entry per child of layoutPages. With two pages and the second one selected this
        // gives {p13_2, p13_1}.
        for (int i = 0; i < dots.length; i++) dots[i] = icon((ImageView) pages.getChildAt(i));
        return dots;
    }

    /** Row views still listening to DeviceMgr. */
    static long views() {
        // Only callbacks that are DeviceView instances count, so other listeners on DeviceMgr do
        // not change the number.
        return DeviceMgr.getInstance().callbacks.stream().filter(c -> c instanceof DeviceView).count();
    }

    /** The logger is unseen for 30 s: DeviceMgr's timer drops it. */
    static void goOffline(String mac) throws Exception {
        DeviceMgr mgr = DeviceMgr.getInstance();
        // Moving lastUpdateTime back by 31000 ms makes the device look last seen 31 s ago, one
        // second past the 30 s limit.
        mgr.getDevice(mac).lastUpdateTime -= 31000;
        // The private timer task is run directly on the test thread through reflection, so the
        // test does not wait for the timer's own schedule.
        Field task = DeviceMgr.class.getDeclaredField("task");
        task.setAccessible(true);
        ((TimerTask) task.get(mgr)).run();
        // Idling lets whatever the task posted reach the list before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    static FakeLogger logger(String mac, long sn, int meterType, boolean degC, int mode) {
        // Only these four fields are set; every other reading keeps FakeLogger's defaults.
        FakeLogger f = new FakeLogger(mac);
        f.sn = sn;
        f.meterType = meterType;
        f.degC = degC;
        f.mode = mode;
        return f;
    }

    @Test
    public void listsLoggersOfEachMeterTypeAndUnitAndUpdatesARowOnANewAdvertisement() {
        TextView spinner = main.findViewById(R.id.txtProgress2);
        assertTrue(page() instanceof FragmentScanning);
        // Four squares, each filled or empty, separated by single spaces.
        assertTrue(spinner.getText().toString().matches("[■□]( [■□]){3}"));

        FakeLogger t = logger("00:11:22:33:44:01", 0xa1L, 0, false, 0);
        t.val1 = 770;
        // Readings are tenths, so 770 is shown as 77.0°F because degC is false.
        t.advertise();
        ShadowLooper.idleMainLooper();
        // The first advertisement from a logger replaces the scanning screen with the list.
        assertTrue(page() instanceof FragmentListLogger);

        FakeLogger rh = logger("00:11:22:33:44:02", 0xb2L, 2, true, 1);
        // 32765 is shown as E02 and 32764 as E03 in every channel that carries them.
        rh.val1 = 32765;
        rh.val2 = 455;
        rh.alarmFlag = 0xD0;
        rh.battery = 50;
        rh.advertise();
        FakeLogger baro = logger("00:11:22:33:44:03", 0x1234abcdL, 3, true, 2);
        baro.inHg = true;
        baro.val1 = 932;
        baro.val2 = 32764;
        baro.val3 = 10132;
        baro.alarmFlag = 0x24;
        baro.battery = 5;
        baro.advertise();
        // Not loggers: another name, and a record without 0x1B 0xFF at bytes 3 and 4.
        FakeLogger other = new FakeLogger("00:00:00:00:00:01");
        other.bleName = "Other";
        other.advertise();
        FakeLogger bad = new FakeLogger("00:00:00:00:00:02");
        byte[] record = bad.record();
        record[4] = 0x09;
        bad.deliver(record);
        ShadowLooper.idleMainLooper();

        assertEquals("s/n:a1", text(0, R.id.txtSN));
        assertEquals("Standby", text(0, R.id.txtStatus));
        assertEquals("77.0°F", text(0, R.id.txtVal1));
        assertEquals(0, icon(row(0), R.id.imgAlarm));
        assertEquals(R.drawable.p7, icon(row(0), R.id.imgBattery));

        assertEquals("s/n:b2", text(1, R.id.txtSN));
        assertEquals("Record", text(1, R.id.txtStatus));
        assertEquals("E02", text(1, R.id.txtVal1));
        assertEquals("45.5%", text(1, R.id.txtVal2));
        assertEquals(R.drawable.p12_1, icon(row(1), R.id.imgAlarm1));
        assertEquals(R.drawable.p12, icon(row(1), R.id.imgAlarm2));
        assertEquals(R.drawable.p11, icon(row(1), R.id.imgAlarm));
        assertEquals(R.drawable.p8, icon(row(1), R.id.imgBattery));

        assertEquals("s/n:1234abcd", text(2, R.id.txtSN));
        assertEquals("Stopped", text(2, R.id.txtStatus));
        // Raw temperatures are °F tenths, converted for a °C logger: 932 is 93.2 °F, which is
        // (93.2 - 32) × 5 / 9 = 34.0 °C.
        assertEquals("34.0°C", text(2, R.id.txtVal1));
        assertEquals("E03", text(2, R.id.txtVal2));
        // val3 is hPa tenths: 10132 is 1013.2 hPa, which is about 29.9 inHg once inHg is set.
        assertEquals("29.9inHg", text(2, R.id.txtVal3));
        assertEquals(0, icon(row(2), R.id.imgAlarm1));
        assertEquals(R.drawable.p11, icon(row(2), R.id.imgAlarm2));
        assertEquals(R.drawable.p12, icon(row(2), R.id.imgAlarm3));
        assertEquals(R.drawable.p9, icon(row(2), R.id.imgBattery));
        // Three loggers fill the three slots of one page, so there is a single dot.
        assertEquals(1, dots().length);

        t.val1 = 802;
        t.mode = 1;
        t.alarmFlag = 0x80;
        t.battery = 20;
        // A new advertisement from a MAC that is already listed changes row 0's readings, status
        // and icons.
        t.advertise();
        ShadowLooper.idleMainLooper();
        assertEquals("80.2°F", text(0, R.id.txtVal1));
        assertEquals("Record", text(0, R.id.txtStatus));
        assertEquals(R.drawable.p11, icon(row(0), R.id.imgAlarm1));
        assertEquals(R.drawable.p8, icon(row(0), R.id.imgBattery));
    }

    @Test
    public void aFourthLoggerGoesToPageTwoAndALoggerUnseenFor30sLeaves() throws Exception {
        // These three meterType 0 loggers fill page one and take serials 1 to 3.
        for (int i = 1; i <= 3; i++) logger("00:11:22:33:44:0" + i, i, 0, false, 0).advertise();
        FakeLogger fourth = logger("00:11:22:33:44:04", 4, 1, false, 0);
        fourth.val1 = 700;
        fourth.val2 = 720;
        fourth.advertise();
        ShadowLooper.idleMainLooper();
        // Rows are filled in the order the loggers were advertised, so serial 3 sits in the third
        // slot.
        assertEquals("s/n:3", text(2, R.id.txtSN));
        // p13_1 marks the page being shown and p13_2 any other page.
        assertEquals(R.drawable.p13_1, dots()[0]);
        assertEquals(R.drawable.p13_2, dots()[1]);

        ((ViewGroup) main.findViewById(R.id.layoutPages)).getChildAt(1).performClick();
        assertEquals("s/n:4", text(0, R.id.txtSN));
        assertEquals("70.0°F", text(0, R.id.txtVal1));
        assertEquals("72.0°F", text(0, R.id.txtVal2));
        // The fourth logger is alone on page two, so slot 1 is empty.
        assertEquals(null, row(1));
        assertEquals(R.drawable.p13_2, dots()[0]);
        assertEquals(R.drawable.p13_1, dots()[1]);

        goOffline("00:11:22:33:44:04");
        // With the fourth logger gone, a single page is left and the list shows page one again.
        assertEquals(1, dots().length);
        assertEquals("s/n:1", text(0, R.id.txtSN));
    }

    @Test
    public void scanningAndListStopListeningOnceLeft() {
        main.findViewById(R.id.imgMenuAbout).performClick();
        ShadowLooper.idleMainLooper();
        logger("00:11:22:33:44:01", 1, 0, false, 0).advertise();
        ShadowLooper.idleMainLooper();
        // A logger found while About is open leaves that page in place.
        assertTrue(page() instanceof FragmentAbout);

        main.findViewById(R.id.imgMenuLogger).performClick();
        ShadowLooper.idleMainLooper();
        // One row is listed, so one DeviceView is registered.
        assertEquals(1, views());
        main.findViewById(R.id.leftImg).performClick(); // back: the list finishes the activity
        app.pause().stop().destroy();
        // Once the activity is destroyed, no row view remains registered with DeviceMgr.
        assertEquals(0, views());
    }
}
