/*
 * Drives AppMainActivity's jobs on one connected FakeLogger: the password screen, the action menu,
 * logger details, starting and stopping logging, plus failures such as a silent logger or a
 * settings read that never answers. tap() makes the logger advertise and clicks its row. open()
 * takes the activity started for a result, pauses the app and builds that activity from its
 * recorded intent. handBack() waits for it to finish and delivers its result to the app. Checks
 * compare the screen's texts and pictures with sent(), the commands the logger received, in order.
 * open must run before handBack, since both share the started field.
 */
package az_88363.cloudnest.com.az_88363.devicemgr;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import az_88363.cloudnest.com.az_88363.AppMainActivity;
import az_88363.cloudnest.com.az_88363.ConnectActivity;
import az_88363.cloudnest.com.az_88363.ConnectDialog;
import az_88363.cloudnest.com.az_88363.FragmentDetails;
import az_88363.cloudnest.com.az_88363.FragmentDeviceAction;
import az_88363.cloudnest.com.az_88363.FragmentListLogger;
import az_88363.cloudnest.com.az_88363.PasswordActivity;
import az_88363.cloudnest.com.az_88363.R;

/**
 * Jobs on a connected logger, reached from the loggers list: password, action menu, details, start
 * and stop logging. Activities started for a result run from their recorded Intent while the app
 * is paused, and hand their result back as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectedJobsTest {
    /**
     * Shared by every test: app and main are the running list screen, and started is set by open()
     * and read back by handBack().
     */
    ActivityController<AppMainActivity> app;
    Activity main;
    FakeLogger logger;
    ShadowActivity.IntentForResult started;

    @Before
    public void startApp() {
        // A fresh app and logger for each test; the logger's address is also the one used with
        // LoggerListTest.goOffline below.
        app = LoggerListTest.start();
        main = app.get();
        logger = new FakeLogger("00:11:22:33:44:01");
    }

    @After
    public void stopScan() {
        // DeviceMgr is a singleton reached through getInstance, so it is stopped after every test.
        DeviceMgr.getInstance().stop();
    }

    /** The logger advertises and the user taps its row on the list, or the row's info icon. */
    void tap(boolean info) {
        logger.advertise();
        ShadowLooper.idleMainLooper();
        // Only this logger advertises, so the first child of the list is its row.
        View row = ((ViewGroup) main.findViewById(R.id.layoutLogget1)).getChildAt(0);
        (info ? row.findViewById(R.id.imageInfo) : row).performClick();
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    ActivityController<Activity> open(Class<? extends Activity> cls) {
        // Takes the most recent activity started for a result and checks its class; the app is
        // paused because the new screen covers it.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        app.pause();
        return Robolectric.buildActivity((Class<Activity>) cls, started.intent).setup();
    }

    void handBack(ActivityController<Activity> c) throws InterruptedException {
        // Waits up to 60 s for the screen to finish its job, idling the main looper every 10 ms so
        // that work the job's thread posts gets to run.
        for (long end = System.currentTimeMillis() + 60000; !c.get().isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The shadow is kept before destroy so that its result code and intent can still be read.
        ShadowActivity s = shadowOf(c.get());
        c.pause().stop().destroy();
        // The result goes back under the recorded intent, as Android matches it to the original
        // request, and only then does the app resume.
        shadowOf(main).receiveResult(started.intent, s.getResultCode(), s.getResultIntent());
        app.resume();
        ShadowLooper.idleMainLooper();
    }

    void enterPassword(String text) throws InterruptedException {
        tap(false);
        ActivityController<Activity> c = open(PasswordActivity.class);
        ((TextView) c.get().findViewById(R.id.txtPassword)).setText(text);
        c.get().findViewById(R.id.btnOk).performClick();
        handBack(c);
    }

    void startStop() throws InterruptedException {
        main.findViewById(R.id.layoutStopLogging).performClick();
        handBack(open(ConnectActivity.class));
    }

    Object page() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The start / stop button: its text and its picture. */
    String button() {
        // p16 is reported as is; any other picture is reported as p6x.
        return text(R.id.txtStartSrop) + " " + (LoggerListTest.icon((ImageView) main.findViewById(R.id.imgStartStop)) == R.drawable.p16 ? "p16" : "p6x");
    }

    String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    List<String> sent() {
        List<String> s = new ArrayList<>();
        // Each command the logger received, converted with DeviceMgr.bytes2Str and trimmed, oldest
        // first.
        for (byte[] c : logger.received) s.add(DeviceMgr.bytes2Str(c).trim());
        return s;
    }

    @Test
    public void theLinkTurnsNotificationsOnStaysReadyWithAServiceAfterFff0AndClosesOnASupervisionTimeout() {
        logger.advertise();
        DeviceMgr mgr = DeviceMgr.getInstance();
        // Connecting must finish with notifications enabled, so the last bytes written through the
        // gatt are the descriptor's enable value.
        mgr.getDevice(logger.device.getAddress()).connect();
        assertTrue(mgr.waitDeviceReady());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(logger.gatt).getLatestWrittenBytes());

        // The logger also lists a battery service; the shadow keeps services in a HashSet, where a
        // hash of 15 comes after fff0.
        shadowOf(logger.gatt).addDiscoverableService(new BluetoothGattService(FakeLogger.uuid("180f"), 0) {
            @Override
            public int hashCode() {
                return 15;
            }
        });
        // A second discovery, with the extra service ordered after fff0, must leave the status
        // ready.
        logger.gatt.discoverServices();
        assertEquals(DeviceMgr.btStatus__ready, mgr.getBtStatus());

        // When the link drops, the manager must forget its gatt and scanning must start again,
        // which shows up as a registered LE scan callback.
        logger.app.onConnectionStateChange(logger.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(mgr.isConnected());
        assertNull(mgr.bluetoothGatt);
        assertFalse(shadowOf(FakeLogger.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void infoIconLoadsSettingsAndAlarmsAndDetailsShowThem() throws Exception {
        logger.meterType = 2;
        logger.settingFlags = 0x28; // start on key, stop when full, cumulative alarm
        logger.sampleRate = 600;
        logger.delayStart = 140; // 10-min steps: 23 h 20 min
        logger.alarmCount = 130; // 5-min steps: 10 h 50 min
        logger.alarmEnable = 0xA0; // Hi1, Hi2
        logger.limits = new short[]{1000, -220, 800, 200, 0, 0};
        tap(true);
        handBack(open(ConnectActivity.class));

        assertTrue(page() instanceof FragmentDetails);
        assertEquals(asList("73", "61"), sent());
        // 166 days 16 hours is 4000 hours, that is 24000 readings taken 10 minutes apart.
        assertEquals("Sampling rate 10 Minute", text(R.id.txtInfo1));
        assertEquals("Sampling duration 166 days 16 hours", text(R.id.txtInfo2));
        assertEquals("Starting mode key 23hours 20 mins delay", text(R.id.txtInfo3));
        assertEquals("Memory full or key stop", text(R.id.txtInfo4));
        assertEquals("Alarm Type Cumulative, 10hours 50 mins", text(R.id.txtInfo5));
        // The raw limits are tenths: 1000 shows as 100.0, -220 as -22.0, 800 as 80.0 and 200 as
        // 20.0. A T+RH logger has no third channel, so its alarm row is hidden.
        assertEquals("T1 100.0 -22.0", text(R.id.txtF1) + " " + text(R.id.txtAlarm1H) + " " + text(R.id.txtAlarm1L));
        assertEquals("RH 80.0 20.0", text(R.id.txtF2) + " " + text(R.id.txtAlarm2H) + " " + text(R.id.txtAlarm2L));
        assertEquals(View.GONE, main.findViewById(R.id.layoutAlarm3).getVisibility());
    }

    @Test
    public void passwordOpensTheActionMenuWhereStartAndStopSwitchLogging() throws Exception {
        logger.usePassword = true;
        logger.password = 42;
        logger.mode = 2;
        logger.settingLogging = true;
        // The same password typed as 42 is refused and typed as 0042 is accepted.
        enterPassword("42");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof FragmentListLogger);

        enterPassword("0042");
        assertTrue(page() instanceof FragmentDeviceAction);
        assertEquals("Start p6x", button());
        startStop();
        assertEquals("Stop p16", button());
        startStop();
        assertEquals("Start p6x", button());
        // FakeLogger turns 58 00 into Record and 58 01 into Stopped, so starting from Stopped the
        // button goes to Stop and then back to Start.
        assertEquals(asList("58 00", "58 01"), sent());
    }

    @Test
    public void standbyLoggerNotSetUpIsAskedForConfigAndHasNoLogData() {
        // A logger left in its default state, Standby and not set up, must get a config alert for
        // start and a No Log Data toast for read-out. Neither may start a screen or send a
        // command.
        tap(false);
        assertEquals("Stop p16", button());
        main.findViewById(R.id.layoutStopLogging).performClick();
        assertEquals("Please config before start logging", alert());
        main.findViewById(R.id.layoutReadout).performClick();
        assertEquals("No Log Data", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(logger.received.isEmpty());
    }

    @Test
    public void settingsReadFailingThreeTimesEndsInLoadAlarmFail() throws Exception {
        // With 0x73 never answered, the settings read is tried three times before the fail toast
        // and the return to the list.
        logger.settingsReply = FakeLogger.Reply.NONE;
        tap(true);
        handBack(open(ConnectActivity.class));
        assertEquals("Load alarm fail ", ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof FragmentListLogger);
        assertEquals(asList("73", "73", "73"), sent());
    }

    @Test
    public void startOnASilentLoggerEndsInConnectFail() throws Exception {
        logger.mode = 2;
        logger.settingLogging = true;
        // A silent logger keeps every write but never answers, so the start command is sent four
        // times, then Connect Fail is shown and the button stays on Start.
        logger.silent = true;
        tap(false);
        startStop();
        assertEquals("Connect Fail ", alert());
        assertEquals("Start p6x", button());
        assertEquals(asList("58 00", "58 00", "58 00", "58 00"), sent());
    }

    @Test
    public void connectScreenRunsItsJobOnceThoughPausedAndResumed() throws Exception {
        tap(true);
        ActivityController<Activity> c = open(ConnectActivity.class);
        // Pausing and resuming the connect screen must not run its job twice: the commands must
        // still be exactly 73 then 61.
        c.pause().resume();
        handBack(c);
        assertTrue(page() instanceof FragmentDetails);
        assertEquals(asList("73", "61"), sent());
    }

    @Test
    public void backOnTheConnectScreenIsNoSuccess() throws Exception {
        tap(true);
        ActivityController<Activity> c = open(ConnectActivity.class);
        // The result handed back after Back is no success, but the job itself keeps running, so
        // the test waits until both commands are sent and the link is closed before checking the
        // toast.
        c.get().onBackPressed();
        handBack(c);
        // The job itself runs on to its end.
        for (long end = System.currentTimeMillis() + 30000; (sent().size() < 2 || DeviceMgr.getInstance().isConnected()) && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals("No Action ", ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof FragmentListLogger);
    }

    @Test
    public void detailsKeepOneRowViewAndLeaveOnRotationOnceTheLoggerIsGone() throws Exception {
        tap(true);
        handBack(open(ConnectActivity.class));
        // The pause and resume must leave a single row view, and recreating the app once the
        // logger is gone must give the offline toast.
        app.pause().resume();
        assertEquals(1, LoggerListTest.views());
        LoggerListTest.goOffline("00:11:22:33:44:01");
        app.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("Device Offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionMenuSurvivesRotationAndReturnsToTheListOnceTheLoggerIsGone() throws Exception {
        tap(false);
        // recreate builds a new activity instance, so main is taken again before the row is tapped
        // a second time.
        app.recreate();
        main = app.get();
        tap(false);
        main.findViewById(R.id.layoutLoggerId).performClick();
        ShadowLooper.idleMainLooper();
        LoggerListTest.goOffline("00:11:22:33:44:01");
        main.findViewById(R.id.righttText).performClick(); // Cancel on the Logger ID screen
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof FragmentListLogger);
    }

    @Test
    public void connectDialogShowsTheConnectScreen() {
        // The dialog is shown and dismissed through static methods, so it is dismissed here to
        // keep it from carrying over into the next test.
        ConnectDialog.showDialog(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ConnectDialog.dismiss();
    }
}
