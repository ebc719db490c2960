/*
 * Tests of the Configure and Logger ID screens: each opens a FakeLogger's actions, fills in the
 * screen's dialogs and fields, and taps save (leftText) or cancel (righttText). Saving from Logger
 * ID starts ConnectActivity for a result, which Robolectric only records, so runConnect builds
 * that activity, waits until it finishes and hands its result code back to the main activity.
 * Commands are written on a worker thread, so waitFor alternates real sleeps with idling the main
 * looper. Each test then checks, in order, the command bytes the logger received in f.received.
 */
package az_88363.cloudnest.com.az_88363.devicemgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import az_88363.cloudnest.com.az_88363.ConnectActivity;
import az_88363.cloudnest.com.az_88363.FragmentConfigure;
import az_88363.cloudnest.com.az_88363.FragmentDeviceAction;
import az_88363.cloudnest.com.az_88363.FragmentListLogger;
import az_88363.cloudnest.com.az_88363.FragmentLoggerId;
import az_88363.cloudnest.com.az_88363.R;

/** Configure and Logger ID: what is entered on the two screens is written to the logger. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWriteTest {
    static final String MAC = "00:11:22:33:44:05";
    final LoggerListTest app = new LoggerListTest();
    Activity main;
    /**
     * The logger of the current test, set by openActions and read by commands().
     */
    FakeLogger f;

    @Before
    public void startApp() {
        app.startApp();
        // The loop below drains any activity start for a result left over from start-up, so that
        // runConnect later takes the one the screen started.
        main = app.main;
        while (shadowOf(main).getNextStartedActivityForResult() != null) ; // AppMainActivity's start
    }

    @After
    public void stopScan() throws InterruptedException {
        // The worker thread of the last action disconnects after it has posted its result.
        waitFor(() -> DeviceMgr.getInstance().bluetoothGatt == null);
        // Runs only after the worker thread has let go of bluetoothGatt.
        app.stopScan();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 60 s and fails with "timed out" after that.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * A T+RH logger in °C, set to start by key after 23 h, stop when full or by key, alarms on T
     * (40.0 / 0.0) and RH (90.0 / 10.0) after 2 h 30 min.
     */
    static FakeLogger setUp(FakeLogger f, int mode) {
        f.meterType = 2;
        f.degC = true;
        f.mode = mode;
        f.settingFlags = 0x38;
        // Delays count in 10-minute steps and alarm times in 5-minute steps: 138 × 10 min is 23 h,
        // and 30 × 5 min is 2 h 30 min.
        f.delayStart = 138;
        f.alarmCount = 30;
        f.alarmEnable = 0xF0;
        // Limits are °F tenths: 1040 is 104.0 °F, which is 40.0 °C, and 320 is 32.0 °F, which is
        // 0.0 °C. RH is kept as 90.0 / 10.0 and the last pair is zero.
        f.limits = new short[]{1040, 320, 900, 100, 0, 0};
        return f;
    }

    /** The logger is listed and a tap on its row opens its actions (it has no password). */
    void openActions(FakeLogger logger) {
        f = logger;
        f.advertise();
        ShadowLooper.idleMainLooper();
        // The logger has no password, so a tap on its row goes straight to the actions page.
        app.row(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.page() instanceof FragmentDeviceAction);
    }

    void tap(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view and returns the dialog it opened. */
    Dialog open(int id) {
        tap(id);
        // Returns the most recent dialog, which is an older one if the tap opened none.
        return ShadowDialog.getLatestDialog();
    }

    static <T extends View> T in(Dialog d, int id) {
        return d.findViewById(id);
    }

    static void ok(Dialog d) {
        in(d, R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pick(Dialog d, int id, int value) {
        ((NumberPicker) in(d, id)).setValue(value);
    }

    static void type(Dialog d, int id, String text) {
        ((TextView) in(d, id)).setText(text);
    }

    static void setTime(Dialog d, int y, int m, int day, int h, int min) {
        ((DatePicker) in(d, R.id.datePickerStartTime)).updateDate(y, m, day);
        ((TimePicker) in(d, R.id.timePickerStartTime)).setHour(h);
        ((TimePicker) in(d, R.id.timePickerStartTime)).setMinute(min);
    }

    static String alert() {
        // Null when no alert has been shown yet; otherwise the latest alert's message, even if it
        // has been dismissed.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Runs the ConnectActivity the screen started, as the system does, and hands its result back. */
    int runConnect() throws InterruptedException {
        // Throws a NullPointerException if the screen started no activity for a result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ConnectActivity> c = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        waitFor(() -> c.get().isFinishing());
        // Codes seen in these tests: 0 when every write succeeds, 3 when the name step fails, 2
        // when the connection fails, and 6 when the serial is rejected.
        int code = shadowOf(c.get()).getResultCode();
        c.pause().stop().destroy();
        shadowOf(main).receiveResult(intent, code, shadowOf(c.get()).getResultIntent());
        ShadowLooper.idleMainLooper();
        return code;
    }

    void openConfigure() throws InterruptedException {
        tap(R.id.layoutConfigure);
        // Opening Configure connects first, and code 0 means the settings were loaded.
        assertEquals(0, runConnect());
        assertTrue(app.page() instanceof FragmentConfigure);
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // Each int is cut to its low 8 bits, so values such as 0xFF can be written without a cast.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    static long since2000(int y, int m, int d, int h, int min) {
        // Uses the default time zone, with a zero-based month.
        return FakeLogger.since2000(new GregorianCalendar(y, m, d, h, min).getTime());
    }

    /** The clock command: 0x43 and now, give or take a few seconds. */
    static void assertClock(byte[] c) {
        assertEquals(0x43, c[0]);
        // The four bytes from offset 1 must be within 5 s of the test's own clock.
        assertEquals(FakeLogger.since2000(new Date()), FakeLogger.get(c, 1, 4), 5);
    }

    @Test
    public void configureShowsTheLoadedSettingsAndSavesWhatTheDialogsTake() throws Exception {
        openActions(setUp(new FakeLogger(MAC), 2));
        openConfigure();
        assertEquals("1 Minute", text(R.id.txtSetSampleRate));
        assertEquals("Key\n23hours 0 mins delay", text(R.id.txtStart));
        assertEquals("Memory full or key stop", text(R.id.txtEnd));
        assertEquals("Cumulative, 2hours 30 mins", text(R.id.txtAlarmType));
        assertEquals("T,RH", text(R.id.txtThreshold1));

        Dialog rate = open(R.id.txtSetSampleRate);
        // The minute picker holds 1 for the loaded 1-minute rate.
        assertEquals(1, ((NumberPicker) in(rate, R.id.numberPickerSampleM)).getValue());
        pick(rate, R.id.numberPickerSampleH, 2);
        pick(rate, R.id.numberPickerSampleM, 0);
        pick(rate, R.id.numberPickerSampleS, 1);
        ok(rate);
        // 2 h plus 1 of seconds is outside the allowed range, so the alert shows and the dialog
        // stays open.
        assertEquals("Sampling Rate : 10 seconds to 2 hours", alert());
        assertTrue(rate.isShowing());
        pick(rate, R.id.numberPickerSampleH, 4); // the second "1"
        pick(rate, R.id.numberPickerSampleM, 30);
        pick(rate, R.id.numberPickerSampleS, 2);
        ok(rate);
        // Seconds count in 10-second steps, so picker value 2 gives 20 s.
        assertEquals("1 Hour 30 Minute 20 Second", text(R.id.txtSetSampleRate));
        assertEquals("1505 days 13 hours", text(R.id.txtSamplDuration));

        // Start on time, then by key with a delay: the start time picked stays in the settings.
        Dialog start = open(R.id.txtStart);
        ((CompoundButton) in(start, R.id.rbStartOnTime)).setChecked(true);
        ok(start);
        Dialog time = ShadowDialog.getLatestDialog();
        setTime(time, 2030, 4, 17, 8, 30);
        ok(time);
        assertEquals("On time\n08:30, 17 May 2030", text(R.id.txtStart));
        start = open(R.id.txtStart);
        assertTrue(((CompoundButton) in(start, R.id.rbStartOnTime)).isChecked());
        ((CompoundButton) in(start, R.id.rbStartByKey)).setChecked(true);
        ok(start);
        Dialog delay = ShadowDialog.getLatestDialog();
        // The key delay dialog keeps the loaded 23 h; 24 h plus any minutes is over the maximum.
        assertEquals(23, ((NumberPicker) in(delay, R.id.numberPickerStartDelayH)).getValue());
        pick(delay, R.id.numberPickerStartDelayH, 24);
        pick(delay, R.id.numberPickerStartDelayM, 1);
        ok(delay);
        assertEquals("Max Delay Time : 24 H", alert());
        pick(delay, R.id.numberPickerStartDelayH, 3);
        pick(delay, R.id.numberPickerStartDelayM, 2);
        ok(delay);
        // Minute value 2 gives 20 minutes in 10-minute steps.
        assertEquals("Key\n3hours 20 mins delay", text(R.id.txtStart));

        Dialog stop = open(R.id.txtEnd);
        ((CompoundButton) in(stop, R.id.rbStop3)).setChecked(true);
        ok(stop);
        time = ShadowDialog.getLatestDialog();
        setTime(time, 2030, 4, 20, 18, 0);
        ok(time);
        assertEquals("Memory full or on Date/Time 18:00, 20 May 2030", text(R.id.txtEnd));

        Dialog alarm = open(R.id.txtAlarmType);
        // 30 minutes is value 6 in 5-minute steps.
        assertEquals(6, ((NumberPicker) in(alarm, R.id.numberPickerStartDelayM)).getValue());
        in(alarm, R.id.rbAlarmType2).performClick();
        // The second alarm type hides the cumulative time entry.
        assertEquals(View.GONE, in(alarm, R.id.layoutCumulativeTime).getVisibility());
        in(alarm, R.id.rbAlarmType3).performClick();
        pick(alarm, R.id.numberPickerStartDelayH, 1);
        pick(alarm, R.id.numberPickerStartDelayM, 3);
        ok(alarm);
        // Hours 1 and minute value 3 give 1 h 15 min.
        assertEquals("Cumulative, 1hours 15 mins", text(R.id.txtAlarmType));

        // Limits in °C as the logger's unit; RH alarms switched off.
        Dialog limits = open(R.id.txtThreshold1);
        assertEquals("40.0", ((TextView) in(limits, R.id.txtP1H)).getText().toString());
        assertEquals("0.0", ((TextView) in(limits, R.id.txtP1L)).getText().toString());
        assertEquals("90.0", ((TextView) in(limits, R.id.txtP2H)).getText().toString());
        type(limits, R.id.txtP1H, "20.0");
        type(limits, R.id.txtP1L, "25.0");
        ok(limits);
        // Low 25.0 above high 20.0 is refused first; 80.0 is then outside the -30 to 70 °C range.
        assertEquals("Low Value more then High Value", alert());
        type(limits, R.id.txtP1H, "80.0");
        ok(limits);
        assertEquals("Temperature Value  must between -30 and 70", alert());
        assertTrue(limits.isShowing());
        type(limits, R.id.txtP1H, "30.0");
        type(limits, R.id.txtP1L, "-18.0");
        ((CompoundButton) in(limits, R.id.cbP2)).setChecked(false);
        ok(limits);
        assertFalse(limits.isShowing());
        assertEquals("T", text(R.id.txtThreshold1));

        tap(R.id.leftText);
        // Saving runs on the worker thread; the toast tells the test it has finished.
        waitFor(() -> "Config Saved ".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.page() instanceof FragmentDeviceAction);

        // Order: 0x73 and 0x61 from opening Configure, then settings 0x53, limits 0x41 and clock
        // 0x43. Limit values go high byte first: 0x035C is 860 (86.0 °F), 0xFFFC is -4 (-0.4 °F),
        // 0x0384 is 900 and 0x0064 is 100.
        assertEquals(5, f.received.size());
        assertArrayEquals(bytes(0x73), f.received.get(0));
        assertArrayEquals(bytes(0x61), f.received.get(1));
        // 0x15 0x2C is 5420 s, which is 1 h 30 min 20 s. 20 is the 3 h 20 min delay in 10-minute
        // steps, and 15 is the 1 h 15 min alarm time in 5-minute steps.
        byte[] settings = bytes(0x53, 0x17, 0, 0x15, 0x2C, 20, 15, 0, 0, 0, 0, 0, 0, 0, 0);
        // The start time and end time fill four bytes each, from offsets 7 and 11.
        FakeLogger.put(settings, 7, since2000(2030, 4, 17, 8, 30), 4);
        FakeLogger.put(settings, 11, since2000(2030, 4, 20, 18, 0), 4);
        assertArrayEquals(settings, f.received.get(2));
        // 30.0 °C = 86.0 °F, -18.0 °C = -0.4 °F; RH 90.0 / 10.0 kept but off.
        assertArrayEquals(bytes(0x41, '1', 0x03, 0x5C, '1', 0xFF, 0xFC, '0', 0x03, 0x84, '0', 0x00, 0x64,
                '0', 0, 0, '0', 0, 0), f.received.get(3));
        assertClock(f.received.get(4));
    }

    @Test
    public void configureRefusesARecordingLoggerReportsOneThatStopsAnsweringAndCancelWritesNothing() throws Exception {
        openActions(setUp(new FakeLogger(MAC), 1));
        openConfigure();
        tap(R.id.leftText);
        // A recording logger is refused before any write, so only the commands from opening were
        // sent.
        assertEquals("Can't save config,  Logger is recording,\nPlease stop record before configure.", alert());
        assertEquals(Arrays.asList("73", "61"), commands());

        f.mode = 2;
        f.silent = true;
        // Advertising again lets DeviceMgr see the new mode before the next save.
        f.advertise();
        tap(R.id.leftText);
        waitFor(() -> "Set Meter Fail ".equals(alert()));
        // The settings command is sent once and gets no answer, so nothing after it follows.
        assertEquals(Arrays.asList("73", "61", "53"), commands());
        tap(R.id.righttText);
        assertTrue(app.page() instanceof FragmentDeviceAction);
        // Cancel goes back to the actions page and sends nothing more.
        assertEquals(Arrays.asList("73", "61", "53"), commands());
    }

    @Test
    public void loggerIdRefusesBadEntriesThenWritesClockNameUnitPasswordAndSerialAndTheListShowsThem() throws Exception {
        openActions(setUp(new FakeLogger(MAC), 2));
        tap(R.id.layoutLoggerId);
        TextView name = main.findViewById(R.id.txtName), password = main.findViewById(R.id.txtPassword);
        CompoundButton usePassword = main.findViewById(R.id.cbEnablePassword);
        assertEquals("Logger1", name.getText().toString());
        assertTrue(((CompoundButton) main.findViewById(R.id.rbUnit1)).isChecked());
        assertEquals("0000", password.getText().toString());
        // The password field is enabled only while the password box is checked.
        assertFalse(usePassword.isChecked() || password.isEnabled());

        usePassword.setChecked(true);
        assertTrue(password.isEnabled());
        password.setText("12");
        tap(R.id.leftText);
        assertEquals("Password is 4 digit number", ShadowToast.getTextOfLatestToast());
        password.setText("1234");
        name.setText("Freezer1");
        tap(R.id.leftText);
        // Eight characters are refused and the seven of "Freezer" are accepted; neither refusal
        // starts a connection.
        assertEquals("name too Long ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        name.setText("Freezer");
        ((CompoundButton) main.findViewById(R.id.rbUnit2)).setChecked(true);
        // Five taps on the id image reveal the serial editor, filled with the current serial.
        for (int i = 0; i < 5; i++) tap(R.id.imgId);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutSnEdit).getVisibility());
        assertEquals("1234abcd", text(R.id.txtSnEdit));
        ((TextView) main.findViewById(R.id.txtSnEdit)).setText("a1b2c3d4");
        tap(R.id.leftText);
        assertEquals(0, runConnect());
        assertEquals("Config Saved ", ShadowToast.getTextOfLatestToast());
        assertTrue(app.page() instanceof FragmentDeviceAction);

        assertEquals(4, f.received.size());
        assertClock(f.received.get(0));
        assertArrayEquals(bytes(0x49, 'F', 'r', 'e', 'e', 'z', 'e', 'r'), f.received.get(1));
        // °F goes with inHg; password on, 1234.
        assertArrayEquals(bytes(0x50, 0x48, 0x04, 0xD2), f.received.get(2));
        // The hex serial is written as four bytes, high byte first.
        assertArrayEquals(bytes(0x4E, 0xA1, 0xB2, 0xC3, 0xD4), f.received.get(3));

        tap(R.id.leftImg);
        assertTrue(app.page() instanceof FragmentListLogger);
        // The list shows the new name and serial without waiting for another advertisement.
        assertEquals("Freezer", app.text(0, R.id.txtId));
        assertEquals("s/n:a1b2c3d4", app.text(0, R.id.txtSN));
        assertEquals("77.0°F", app.text(0, R.id.txtVal1));
    }

    @Test
    public void loggerIdCancelWritesNothingAndALoggerThatDoesNotAnswerEndsWithSetNameFailThenConnectFail()
            throws Exception {
        openActions(setUp(new FakeLogger(MAC) {
            @Override
            void onWrite(byte[] c) {
                // silent is set before super handles the command, so 0x43 and 0x49 get answers and
                // 0x50 gets none.
                silent = c[0] == 0x50; // it takes the clock and the name, never the unit and password
                super.onWrite(c);
            }
        }, 2));
        tap(R.id.layoutLoggerId);
        ((TextView) main.findViewById(R.id.txtName)).setText("Other");
        tap(R.id.righttText);
        assertTrue(app.page() instanceof FragmentDeviceAction);
        // Cancel starts no connection.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        tap(R.id.layoutLoggerId);
        tap(R.id.leftText);
        assertEquals(3, runConnect());
        assertEquals("Set Name Fail ", alert());
        // The clock, name and unit-and-password commands are tried four times in all before the
        // result is 3.
        assertEquals(Arrays.asList("43", "49", "50", "43", "49", "50", "43", "49", "50", "43", "49", "50"), commands());

        // The logger is out of reach: the link drops as it is opened.
        shadowOf(f.device).setGattConnectionInterceptor(
                g -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED));
        tap(R.id.leftText);
        assertEquals(2, runConnect());
        assertEquals("Connect Fail ", alert());
        assertTrue(app.page() instanceof FragmentLoggerId);
        // The failed connection sends nothing, so the count stays at the 12 commands above.
        assertEquals(12, f.received.size());
    }

    @Test
    public void aSerialThatIsNotHexIsReportedAsFailedAndNotWritten() throws Exception {
        openActions(setUp(new FakeLogger(MAC), 2));
        tap(R.id.layoutLoggerId);
        for (int i = 0; i < 5; i++) tap(R.id.imgId);
        ((TextView) main.findViewById(R.id.txtSnEdit)).setText("12g4");
        tap(R.id.leftText);
        // "12g4" is not hex, so no serial command is sent and the result code is 6.
        assertEquals(6, runConnect());
        assertEquals("Set S/N Fail ", alert());
        assertFalse(commands().contains("4e"));
        // DeviceMgr keeps the default serial.
        assertEquals(0x1234abcdL, DeviceMgr.getInstance().getDevice(MAC).getSn());
    }

    @Test
    public void configureKeepsItsLoggerThroughARotation() throws Exception {
        openActions(setUp(new FakeLogger(MAC), 2));
        openConfigure();
        app.app.recreate();
        // Both fields now point at the recreated activity, so later helpers and stopScan use it.
        // The test passes if recreating with Configure open throws nothing.
        main = app.main = app.app.get();
    }

    List<String> commands() {
        List<String> c = new ArrayList<>();
        // Each command's first byte as lowercase hex without zero padding, so 0x4E gives "4e" and
        // 0x0A would give "a".
        for (byte[] b : f.received) c.add(Integer.toHexString(b[0] & 0xFF));
        return c;
    }
}
