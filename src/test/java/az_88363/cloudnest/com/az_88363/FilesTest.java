/*
 * Robolectric tests of the Files screen: searchA001 stores five logs and searches one serial, and
 * the tests then inspect the three list slots, the page dots and the chart script each item's
 * WebView gets. Items are driven by synthetic touch events on txtAction, where a tap opens the log
 * and a horizontal swipe shows or hides delete. Several tests install a default uncaught-exception
 * handler to catch crashes from background work that finishes after the user has left the screen.
 * setUp forces UTC and tearDown restores the previous zone, so chart timestamps are the fixed
 * epoch values built from T and H.
 */
package az_88363.cloudnest.com.az_88363;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.utils.FileUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;

/** Files: a logger's stored logs found by serial, three to a page with their charts; swipes, delete, open. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * T is the fixed time of the oldest A001 log and H one hour in milliseconds.
     */
    static final long T = 1710072000000L, H = 3600000L;
    TimeZone zone;
    Application app;
    AppMainActivity main;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // The JVM default zone is shared by all tests, so it is saved here and restored in
        // tearDown.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        shadowOf(MainActivityTest.adapter()).setEnabled(true);
        DeviceMgr.init(app);
        main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Stores four logs of A001 (read-outs an hour apart, readings 60.1 to 60.4 °F) and one of B002, then searches A001 on Files. */
    long[] searchA001() {
        long[] ids = new long[4];
        for (int i = 0; i < 4; i++) {
            // Each A001 log holds two equal readings in tenths: 601 shows as 60.1, rising to 60.4
            // for the newest log at T + 3H.
            short v = (short) (601 + i);
            ids[i] = StoredLogs.add(app, "A001", "A", 0, 0, null, new Date(T + i * H), 60, new short[][]{{v}, {v}});
        }
        // A log of a different serial, which the A001 search must not list.
        StoredLogs.add(app, "B002", "B", 0, 0, null, new Date(T), 60, new short[][]{{650}});
        main.findViewById(R.id.imgMenuFiles).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) main.findViewById(R.id.txtSn)).setText("A001");
        main.findViewById(R.id.imgSearch).performClick();
        return ids;
    }

    View item(int slot) {
        // Slot 0 to 2 of the current page; null when that slot's container is empty.
        ViewGroup g = main.findViewById(new int[]{R.id.layoutLogget1, R.id.layoutLogget2, R.id.layoutLogget3}[slot]);
        return g.getChildCount() == 0 ? null : g.getChildAt(0);
    }

    /** The script the item's chart page is sent once the page has loaded and its loader has run. */
    static String chart(View item) throws InterruptedException {
        WebView web = item.findViewById(R.id.webView);
        // onPageFinished is called by hand, since the chart script is sent only after the page
        // reports it has loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/chart.html");
        String url = "";
        // Waits up to 200 times 50 ms, ten seconds, for a javascript: URL, and otherwise returns
        // the last URL loaded.
        for (int i = 0; i < 200 && !url.startsWith("javascript:"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            url = String.valueOf(shadowOf(web).getLastLoadedUrl());
        }
        return url;
    }

    /** The page dots: 1 for the current page, 2 for another. */
    String dots() {
        ViewGroup pages = main.findViewById(R.id.layoutPages);
        String dots = "";
        for (int i = 0; i < pages.getChildCount(); i++) {
            int pic = shadowOf(((ImageView) pages.getChildAt(i)).getDrawable()).getCreatedFromResId();
            // Any other drawable shows as "?", so an unexpected dot image fails the comparison.
            dots += pic == R.drawable.p13_1 ? "1" : pic == R.drawable.p13_2 ? "2" : "?";
        }
        return dots;
    }

    /** A finger put down on the item's txtAction and lifted dx pixels further right (0: a tap). */
    static void swipe(View item, float dx) {
        View v = item.findViewById(R.id.txtAction);
        long now = SystemClock.uptimeMillis();
        // Both events share a down time and are 100 ms apart; dx 0 makes a tap and a negative dx a
        // left swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100 + dx, 20, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchListsTheSerialsLogsNewestFirstThreeToAPageWithChartsAndATapOpensOne() throws Exception {
        long[] ids = searchA001();
        WebView web = item(0).findViewById(R.id.webView);
        assertEquals("file:///android_asset/chart.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(chart(item(0)).startsWith(
                "javascript:plotWithOptions([{title:\"T1\",unit:\"°F\"}],[[" + (T + 3 * H) + ",60.4],[" + (T + 3 * H + 60000) + ",60.4]],0"));
        assertTrue(chart(item(1)).contains(",60.3]"));
        assertTrue(chart(item(2)).contains(",60.2]"));
        // Four logs at three to a page make two pages, with the first one current.
        assertEquals("12", dots());

        ((ViewGroup) main.findViewById(R.id.layoutPages)).getChildAt(1).performClick();
        // The second page holds only the oldest log, so slots 2 and 3 stay empty.
        assertTrue(chart(item(0)).contains(",60.1]"));
        assertNull(item(1));
        assertEquals("21", dots());

        swipe(item(0), 0);
        ShadowLooper.idleMainLooper();
        FragmentShowFile_Web log = (FragmentShowFile_Web) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // A tap on the single item of page 2 opens the oldest log, ids[0].
        assertEquals(ids[0], log.logid);
        assertEquals("s/n : A001", ((TextView) main.findViewById(R.id.txtSn)).getText().toString());
    }

    @Test
    public void leftSwipeShowsDeleteWhichRemovesTheLogAndItsRecordsAndItsEmptiedPageRightSwipeHides() throws Exception {
        long[] ids = searchA001();
        ((ViewGroup) main.findViewById(R.id.layoutPages)).getChildAt(1).performClick();
        View delete = item(0).findViewById(R.id.txtDelBtn);
        // A swipe of 100 px left shows delete, and one of 100 px right hides it again.
        swipe(item(0), -100);
        assertEquals(View.VISIBLE, delete.getVisibility());
        swipe(item(0), 100);
        assertNotEquals(View.VISIBLE, delete.getVisibility());
        swipe(item(0), -100);
        delete.performClick();

        // Only the deleted log and its records go; ids[1] keeps both of its readings.
        assertEquals(3, DbUtil.listDownloadLog(app, "A001").size());
        assertEquals(0, DbUtil.listRecords(app, ids[0]).size());
        assertEquals(2, DbUtil.listRecords(app, ids[1]).size());
        // The emptied second page goes, with its dot; the first page shows.
        assertEquals("1", dots());
        // Back on the first page, all three slots are filled again.
        assertNotNull(item(2));
    }

    /** Storage not there (unmounted, or no permission to it) lists no files; a log gone from the database charts as no data. */
    @Test
    public void missingStorageListsNoFilesAndAMissingLogChartsNoData() {
        // External storage points at a folder that does not exist.
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "unmounted").toPath());
        assertTrue(FileUtil.listFile(app, "A001").isEmpty());
        // An unknown logid gives two empty arrays and a 0.
        assertEquals("[],[],0", DbUtil.listRecordsToPlot(12345, true, app));
    }

    @Test
    public void aChartIsSentOnlyOnceItsPageHasLoadedAndAListLeftBeforeThatDoesNotCrash() throws Exception {
        searchA001();
        // Loaders get time to finish, yet the second item still has only chart.html loaded, as its
        // page never reported finishing.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        WebView web = item(1).findViewById(R.id.webView);
        assertEquals("file:///android_asset/chart.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(chart(item(0)).contains(",60.4]"));

        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Leaving the list and then finishing a page load on the old WebView must not throw on any
        // thread.
        main.findViewById(R.id.leftImg).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/chart.html");
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void aLogScreenLeftWithinItsChartsWaitDoesNotCrash() throws Exception {
        searchA001();
        // A tap opens the log screen, which is then left through leftText before its chart has
        // been sent.
        swipe(item(0), 0);
        View log = main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        main.findViewById(R.id.leftText).performClick();
        ShadowLooper.idleMainLooper();
        chart(log); // waits out the loader
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }
}
