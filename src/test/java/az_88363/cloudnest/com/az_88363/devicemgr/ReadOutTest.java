/*
 * Tests of reading a logger out: a FakeLogger holding stored readings is listed, its row and
 * Readout are tapped, and the transfer runs on a worker thread until an alert reports the outcome.
 * Because that thread really sleeps, the helpers alternate real Thread.sleep calls with idling the
 * main looper. Several tests interrupt the worker while it is TIMED_WAITING to cut the app's waits
 * short, sometimes dropping or restoring the link first. Results are checked in SQLite through
 * DbUtil, and the default time zone is set to UTC for each test so stored and shown times are
 * fixed.
 */
package az_88363.cloudnest.com.az_88363.devicemgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import az_88363.cloudnest.com.az_88363.FragmentDeviceAction;
import az_88363.cloudnest.com.az_88363.FragmentReadOut;
import az_88363.cloudnest.com.az_88363.R;
import az_88363.cloudnest.com.az_88363.utils.db.DataRecord;
import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DownloadLog;

/** Read-out from the loggers list (row, Readout) into SQLite, and the stored log's screen. */
@RunWith(RobolectricTestRunner.class)
public class ReadOutTest {
    static final String MAC = "00:11:22:33:44:0A";
    static final long NEWEST = 1710072000000L; // 2024-03-10 12:00:00 UTC
    /**
     * Reuses the list tests' start-up and row helpers; setUp and tearDown call startApp and
     * stopScan on it explicitly.
     */
    final LoggerListTest list = new LoggerListTest();
    final Context ctx = RuntimeEnvironment.getApplication();
    TimeZone zone;

    @Before
    public void setUp() {
        // The previous default zone is saved so tearDown can restore it and UTC does not leak into
        // other tests in the same JVM.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        list.startApp();
    }

    @After
    public void tearDown() {
        list.stopScan();
        TimeZone.setDefault(zone);
    }

    static void sleep(long ms) {
        // Turns the checked InterruptedException into a runtime one so Runnable lambdas can call
        // this.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Lists f as a logger with its readings (the newest at NEWEST), opens its row and taps Readout. */
    TextView readOut(FakeLogger f, int readings) {
        // Appends single-channel readings 600, 601 and so on after any readings already in
        // f.records; the statistics test adds its own five and passes 0.
        for (int i = 0; i < readings; i++) f.records.add(new short[]{(short) (600 + i)});
        // The newest reading's time, which stored uses to work out every timestamp.
        f.newest = new Date(NEWEST);
        f.advertise();
        ShadowLooper.idleMainLooper();
        list.row(0).performClick();
        ShadowLooper.idleMainLooper();
        list.main.findViewById(R.id.layoutReadout).performClick();
        ShadowLooper.idleMainLooper();
        // Returned so a caller can check the progress text right after Readout is tapped.
        return list.main.findViewById(R.id.txtProgress2);
    }

    /** Runs the main looper, with step each pass, until the read-out's alert shows. */
    static AlertDialog awaitAlert(Runnable step) {
        // Gives up after 2000 passes, about 40 s of sleeping plus looper time.
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // isShowing is checked because the latest alert may be an earlier one that has already
            // been dismissed.
            if (d != null && d.isShowing()) return d;
            step.run();
            sleep(20);
        }
        throw new AssertionError("no alert");
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The stored readings of the logger's only log, checked against f's and spaced sampleRate apart up to NEWEST. */
    void stored(FakeLogger f, String sn) {
        List<DownloadLog> logs = DbUtil.listDownloadLog(ctx, sn);
        assertEquals(1, logs.size());
        List<DataRecord> records = DbUtil.listRecords(ctx, logs.get(0).getLogid());
        assertEquals(f.records.size(), records.size());
        for (int i = 0; i < records.size(); i++) {
            DataRecord r = records.get(i);
            short[] want = f.records.get(i);
            // copyOf truncates the stored channels to the length of the expected reading, so a
            // one-channel reading compares only val1.
            assertArrayEquals(want, Arrays.copyOf(new short[]{r.getVal1(), r.getVal2(), r.getVal3()}, want.length));
            // Reading i is sampleRate seconds times the number of later readings before NEWEST.
            // With five readings at 60 s, the first is NEWEST minus 240000 ms.
            assertEquals(NEWEST - (records.size() - 1 - i) * f.sampleRate * 1000L, r.getTime().getTime());
        }
    }

    String text(int id) {
        // Trimmed because these screen texts may carry padding.
        return ((TextView) list.main.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void readsOutAType3LoggerIntoALogWhoseScreenShowsEachChannelsStatistics() {
        FakeLogger f = LoggerListTest.logger(MAC, 0x3a3bL, 3, false, 2);
        f.alarmFlag = 0x84; // T1 went above, P below
        f.alarmEnable = 0xFC;
        f.limits = new short[]{800, 600, 700, 300, 10200, 10000};
        // Within, above, short (E02), open (E03), E01; the screen takes E02 / E03 as the range ends, E01 not.
        short[][] v = {{700, 500, 10110}, {820, 760, 10250}, {32765, 32765, 32765}, {32764, 32764, 32764},
                {32766, 32766, 32766}};
        for (short[] r : v) f.records.add(r);
        // Progress reads 0 % before any block has arrived.
        assertEquals("download 0 %", readOut(f, 0).getText().toString());
        AlertDialog done = awaitAlert(() -> { });
        // The message must match the app's text letter for letter.
        assertEquals("Donwload Success", message(done));
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.page() instanceof FragmentDeviceAction);

        // The serial 0x3a3b is stored as the hex string "3a3b".
        stored(f, "3a3b");
        DownloadLog log = DbUtil.listDownloadLog(ctx, "3a3b").get(0);
        // Expected values in the same order as the getters below. The limits are stored as the
        // logger sent them, and the sample rate is 60.
        assertArrayEquals(new int[]{3, 800, 600, 700, 300, 10200, 10000, 1, 1, 1, 0, 0, 0, 0, 1, 60, 0, 0},
                new int[]{log.getDeviceType(), log.getVal1hi(), log.getVal1lo(), log.getVal2hi(), log.getVal2lo(),
                        log.getVal3hi(), log.getVal3lo(), log.getVal1AlarmEnable(), log.getVal3AlarmEnable(),
                        log.getIsAlarmHi1(), log.getIsAlarmLo1(), log.getIsAlarmHi2(), log.getIsAlarmLo2(),
                        log.getIsAlarmHi3(), log.getIsAlarmLo3(), log.getSamplerate(), log.getDegUnit(),
                        log.getPressureUnit()});
        assertEquals("Logger1 V 1_0", log.getDevname() + " " + log.getFwVer());

        // Opens Files, searches for the serial and taps the first result's action to open the
        // stored log's screen.
        list.main.findViewById(R.id.imgMenuFiles).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) list.main.findViewById(R.id.txtSn)).setText("3a3b");
        list.main.findViewById(R.id.imgSearch).performClick();
        ((ViewGroup) list.main.findViewById(R.id.layoutLogget1)).getChildAt(0).findViewById(R.id.txtAction).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("s/n : 3a3b", text(R.id.txtSn));
        // T1 takes 70.0, 82.0, 158.0 (from E03) and -22.0 (from E02), so the average is 288 / 4 =
        // 72.0. RH gives (50 + 76 + 100 + 0) / 4 = 56.5. P gives (1011 + 1025 + 1100 + 300) / 4 =
        // 859.0.
        String[][] shown = {
                {"T1", "158.0 °F", "-22.0 °F", "72.0 °F", "63.9 °F"},
                {"RH", "100.0 %", "0.0 %", "56.5 %", "37.1 %"},
                {"P", "1100.0 hpa", "300.0 hpa", "859.0 hpa", "324.5 hpa"}};
        int[][] ids = {
                {R.id.txtUnit1, R.id.txtMax1, R.id.txtMin1, R.id.txtAvg1, R.id.txtStd1, R.id.txtTimeWithin1, R.id.txtTimeAbove1, R.id.txtTimeBelow1, R.id.imgAlarm1},
                {R.id.txtUnit2, R.id.txtMax2, R.id.txtMin2, R.id.txtAvg2, R.id.txtStd2, R.id.txtTimeWithin2, R.id.txtTimeAbove2, R.id.txtTimeBelow2, R.id.imgAlarm2},
                {R.id.txtUnit3, R.id.txtMax3, R.id.txtMin3, R.id.txtAvg3, R.id.txtStd3, R.id.txtTimeWithin3, R.id.txtTimeAbove3, R.id.txtTimeBelow3, R.id.imgAlarm3}};
        for (int c = 0; c < 3; c++) {
            for (int k = 0; k < 5; k++) assertEquals(shown[c][k], text(ids[c][k]));
            // One reading within, two above (one an open sensor), one below (one a short), a minute each.
            assertEquals("1 Min. 2 Min. 1 Min.", text(ids[c][5]) + " " + text(ids[c][6]) + " " + text(ids[c][7]));
            // Only RH shows no alarm icon, matching alarmFlag above.
            assertEquals(c != 1, list.main.findViewById(ids[c][8]).getVisibility() == View.VISIBLE);
        }

        WebView chart = list.main.findViewById(R.id.webView);
        String url = "";
        // The chart is loaded off the main thread, so this polls for up to 200 × 50 ms until a
        // javascript: call is loaded.
        for (int i = 0; i < 200 && !url.startsWith("javascript:"); i++) {
            sleep(50);
            ShadowLooper.idleMainLooper();
            url = String.valueOf(shadowOf(chart).getLastLoadedUrl());
        }
        // The first point lies four sample periods before NEWEST, carrying the first reading's
        // value in each channel.
        assertTrue(url, url.startsWith("javascript:plotWithOptions([{title:\"T1\",unit:\"°F\"},{title:\"RH\",unit:\"%\"},"
                + "{title:\"P\",unit:\"hpa\"}],[[" + (NEWEST - 240000) + ",70,50,1011],"));
    }

    @Test
    public void aLinkLostBeforeABlockIsConnectedAgainAndThatBlockFetched() {
        FakeLogger f = new FakeLogger(MAC) {
            @Override
            void onWrite(byte[] c) {
                super.onWrite(c);
                if (c[0] == 0x64 && c[1] == (byte) 0xFF) {
                    // The app sleeps 1.2 s after the newest time before its first block: the link
                    // drops then, and once it is up again the app's 10 s wait is cut short.
                    final Thread worker = Thread.currentThread();
                    new Thread(() -> {
                        while (worker.getState() != Thread.State.TIMED_WAITING) sleep(1);
                        dropLink();
                        while (DeviceMgr.getInstance().btStatus != DeviceMgr.btStatus__ready) sleep(5);
                        worker.interrupt();
                    }).start();
                }
            }
        };
        f.sn = 0x70;
        // 70 readings in 8 frames of 9: two blocks, 64 0001 0006 and 64 0007 0008.
        readOut(f, 70);
        assertEquals("Donwload Success", message(awaitAlert(() -> { })));
        // A second GATT connection shows that the app connected again after the drop.
        assertEquals(2, shadowOf(f.device).getBluetoothGatts().size());
        stored(f, "70");
    }

    @Test
    public void aReadOutPausedResumedAndLeftByBackRunsOnceAndIsStillStored() {
        FakeLogger f = new FakeLogger(MAC);
        f.sn = 0x71;
        readOut(f, 70);
        Fragment screen = (Fragment) list.page();
        // Pausing and resuming the screen must not start a second read-out.
        screen.onPause();
        screen.onResume();
        list.main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The read-out keeps going after back is pressed. This polls for up to 1500 × 20 ms until
        // all 70 readings are stored under serial "71".
        for (int i = 0; i < 1500 && DbUtil.listRecords(ctx, "71", null, null).size() < 70; i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        stored(f, "71");
        // Exactly one 0x73 command received is how this test checks that the read-out began once.
        assertEquals(1, f.received.stream().filter(c -> c[0] == 0x73).count());
    }

    @Test
    public void aReadOutOfADeviceTheManagerDoesNotKnowLeavesAgain() {
        FragmentReadOut readOut = new FragmentReadOut();
        readOut.setDeviceid("00:11:22:33:44:99");
        // Opens the read-out screen directly for a MAC that no advertisement has made known to
        // DeviceMgr.
        list.main.getFragmentManager().beginTransaction().replace(R.id.content_frame, readOut).addToBackStack("device").commit();
        ShadowLooper.idleMainLooper();
        assertFalse(list.page() instanceof FragmentReadOut);
    }

    @Test
    public void aLoggerThatStopsAnsweringMidReadOutEndsInDownloadFailAndNothingIsStored() {
        final Thread[] worker = new Thread[1];
        FakeLogger f = new FakeLogger(MAC) {
            @Override
            void onWrite(byte[] c) {
                // Records the thread that writes commands, so the step below can interrupt its
                // sleeps.
                worker[0] = Thread.currentThread();
                super.onWrite(c);
                if (c[0] == 0x64 && c[2] == 1) silent = true; // after the first block
            }
        };
        TextView progress = readOut(f, 70);
        TextView spinner = list.main.findViewById(R.id.txtProgress);
        Set<String> seen = new HashSet<>();
        // The app retries the second block four times with sleeps of 20 s (and 5 s after it drops
        // the link); each sleep is cut short unless the link is half-way up again.
        AlertDialog failed = awaitAlert(() -> {
            // Each pass records the progress and spinner texts, so the test can check a state that
            // showed only for a while.
            seen.add(progress.getText() + " " + spinner.getText());
            int link = DeviceMgr.getInstance().btStatus;
            if (worker[0] != null && worker[0].getState() == Thread.State.TIMED_WAITING
                    && (link == DeviceMgr.btStatus__ready || link == DeviceMgr.btStatus__disconnected)) {
                worker[0].interrupt();
            }
        });
        assertEquals("Download Fail", message(failed));
        // The halfway state must have been on screen at some pass before the failure.
        assertTrue(seen.toString(), seen.contains("download 50.0 % ■ ■ □ □"));
        // 1234abcd is FakeLogger's default serial; neither a log nor any reading is stored under
        // it after the failure.
        assertEquals(0, DbUtil.listDownloadLog(ctx, "1234abcd").size());
        assertEquals(0, DbUtil.listRecords(ctx, "1234abcd", null, null).size());
    }
}
