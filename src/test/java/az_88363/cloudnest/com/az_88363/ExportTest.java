/*
 * Robolectric tests that store a log, open it through the Files screen and press the log screen's
 * export and chart buttons, then check the files and pictures produced. export waits for the share
 * chooser, checks its SEND intent, the toast and the target path, and returns the file; the CSV
 * checks compare lines built by row, and the PDF checks read form fields and the embedded chart
 * image with iText. The expected chart is drawn again with ChartUtil from the same stored log, so
 * the pictures are compared pixel for pixel rather than against stored images.
 */
package az_88363.cloudnest.com.az_88363;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;
import az_88363.cloudnest.com.az_88363.utils.PlotData;
import az_88363.cloudnest.com.az_88363.utils.chart.ChartUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;
import az_88363.cloudnest.com.az_88363.utils.unitconverter.UnitConverter;

/** The log screen's title bar: export CSV, export PDF, and the chart picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    /**
     * Fixed start of every stored log; with the 60-second interval given to StoredLogs.add,
     * reading i is taken i minutes later.
     */
    static final Date START = new Date(1700000000000L);
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The Bluetooth adapter shadow is enabled before the main activity is built in openLog.
        shadowOf(MainActivityTest.adapter()).setEnabled(true);
        DeviceMgr.init(app);
    }

    /** AppMainActivity, Files menu, search the serial, open its first log: the log screen. */
    Activity openLog(String sn) {
        // Opens Files, searches the serial and taps the first slot's txtAction, which must replace
        // the content frame with FragmentShowFile_Web.
        Activity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        main.findViewById(R.id.imgMenuFiles).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.txtSn)).setText(sn);
        main.findViewById(R.id.imgSearch).performClick();
        main.findViewById(R.id.layoutLogget1).findViewById(R.id.txtAction).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentShowFile_Web);
        return main;
    }

    static Intent waitForStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        // Polls for up to 20 seconds, idling the main looper every 20 ms, because the export's
        // activity start can come only after background work posts back.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(next);
        return next;
    }

    /** Presses a title-bar button and returns the exported file that the share chooser offers. */
    static File export(Activity activity, int button, String name, String kind, String type) throws Exception {
        activity.findViewById(button).performClick();
        Intent chooser = waitForStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(type, share.getType());
        // The toast names the file, so the name, kind and text must match what the screen reports.
        assertEquals("Export " + kind + " Success : " + name, ShadowToast.getTextOfLatestToast());
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Exported files are expected in the NiceLogger folder of external storage, under the name
        // passed in.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "NiceLogger/" + name), file);
        return file;
    }

    static String row(int i, String values) {
        // Times use the default zone on both sides, so rows match without fixing a zone; row(5) is
        // START plus five minutes.
        Date t = new Date(START.getTime() + i * 60000L);
        return new SimpleDateFormat("MM / dd / yy", Locale.US).format(t) + ","
                + new SimpleDateFormat("HH:mm:ss", Locale.US).format(t) + "," + values;
    }

    static String degF() {
        // The unit header is taken from UnitConverter as bytes and read as ISO-8859-1, the same
        // charset the CSV is read with.
        return new String(UnitConverter.temperatureUnit2(0), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void temperatureLogExportsCsvRowsAndOnePdfPagePer120Readings() throws Exception {
        short[][] values = new short[130][];
        for (int i = 0; i < values.length; i++) {
            // Readings are stored in tenths: 700 gives 70.0 and the last, 829, gives 82.9.
            values[i] = new short[]{(short) (700 + i)};
        }
        values[5][0] = 32767 - 5; // an error code: E05, left out of max/min
        long logid = StoredLogs.add(app, "T0001", "Fridge", 0, 0, null, START, 60, values);
        Activity activity = openLog("T0001");

        File csv = export(activity, R.id.titleImg2, "T0001_" + logid + ".csv", "CSV", "text/plain");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.ISO_8859_1);
        // The header line plus one line for each of the 130 readings.
        assertEquals(131, lines.size());
        assertEquals("Date,Time," + degF(), lines.get(0));
        assertEquals(row(0, "70.0"), lines.get(1));
        assertEquals(row(5, "E05"), lines.get(6));
        assertEquals(row(129, "82.9"), lines.get(130));

        File pdf = export(activity, R.id.rightImg, "T0001_" + logid + ".pdf", "PDF", "application/pdf");
        PdfReader reader = new PdfReader(pdf.getPath());
        // Three pages for 130 readings, while the five-reading log in the next test gets two.
        assertEquals(3, reader.getNumberOfPages());
        AcroFields form = reader.getAcroFields();
        assertEquals("T0001", form.getField("devSn"));
        assertEquals("Fridge", form.getField("name"));
        assertEquals("Page 1 / 3", form.getField("page"));
        assertEquals("130 point", form.getField("Readings"));
        // Max and min come from 829 and 700; the error reading 32762 is left out, although it is
        // the largest stored value.
        assertEquals("82.9 \u00B0F", form.getField("Max1"));
        assertEquals("70.0 \u00B0F", form.getField("Min1"));
        reader.close();
    }

    /** Type 3 (T, RH, P): the CSV's three columns, the PDF's pressure fields and rows, its chart's RH axis on RH. */
    @Test
    public void thpLogExportsThreeColumnsAndThePdfChartScalesEachAxisToItsOwnValues() throws Exception {
        // Each row holds temperature, RH and pressure in tenths, so 10132 is 1013.2 hpa and 611 is
        // 61.1 %.
        short[][] values = {{720, 455, 10132}, {731, 470, 10120}, {745, 502, 10098}, {738, 611, 10105}, {726, 580, 10117}};
        // Two limits per channel, high then low; the pressure pair 11000 and 9000 shows as a
        // HiAlarm3 of 1100.0 hpa.
        int[] limits = {900, 600, 800, 200, 11000, 9000};
        long logid = StoredLogs.add(app, "P0003", "Cellar", 3, 0, limits, START, 60, values);
        Activity activity = openLog("P0003");

        File csv = export(activity, R.id.titleImg2, "P0003_" + logid + ".csv", "CSV", "text/plain");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(6, lines.size());
        assertEquals("Date,Time," + degF() + ",%RH,hpa", lines.get(0));
        assertEquals(row(0, "72.0,45.5,1013.2"), lines.get(1));
        assertEquals(row(4, "72.6,58.0,1011.7"), lines.get(5));

        File pdf = export(activity, R.id.rightImg, "P0003_" + logid + ".pdf", "PDF", "application/pdf");
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(2, reader.getNumberOfPages());
        AcroFields form = reader.getAcroFields();
        assertEquals("5 point", form.getField("Readings"));
        assertEquals("61.1 %", form.getField("Max2"));
        assertEquals("1013.2 hpa", form.getField("Max3"));
        assertEquals("1009.8 hpa", form.getField("Min3"));
        assertEquals("1100.0 hpa", form.getField("HiAlarm3"));
        // The pressure column of the first readings page, one line per reading in stored order.
        assertEquals("1013.2\n1012.0\n1009.8\n1010.5\n1011.7", form.getField("val31"));

        // The chart on page 1 is the one ChartUtil draws from the log's own extremes.
        PlotData plot = DbUtil.listRecordsToPlotData(app, logid);
        // Drawn at 540 by 280, the size of the image embedded in the PDF, so the bytes can be
        // compared one to one.
        Bitmap expected = ChartUtil.drawChart(plot, 540, 280, null);
        assertEquals(1, plot.getDownloadLog().getVal1AlarmEnable()); // drawing leaves the temperature alarm on
        PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        byte[] rgb = null;
        // Keeps the last image XObject on page 1; getStreamBytes returns it with its filters
        // decoded, as raw pixel data.
        for (PdfName key : xobjects.getKeys()) {
            PRStream stream = (PRStream) xobjects.getAsStream(key);
            if (PdfName.IMAGE.equals(stream.getAsName(PdfName.SUBTYPE))) {
                rgb = PdfReader.getStreamBytes(stream);
            }
        }
        // Expected bytes are the chart's pixels in row order, three per pixel (red, green, blue),
        // with alpha dropped.
        byte[] want = new byte[540 * 280 * 3];
        for (int p = 0; p < 540 * 280; p++) {
            int c = expected.getPixel(p % 540, p / 540);
            want[3 * p] = (byte) Color.red(c);
            want[3 * p + 1] = (byte) Color.green(c);
            want[3 * p + 2] = (byte) Color.blue(c);
        }
        assertArrayEquals(want, rgb);
        reader.close();
    }

    @Test
    public void chartButtonOpensShowPicActivityWithTheDrawnChart() throws Exception {
        short[][] values = {{700}, {760}, {730}};
        long logid = StoredLogs.add(app, "C0001", "Van", 0, 0, null, START, 60, values);
        Activity activity = openLog("C0001");

        ImageView button = activity.findViewById(R.id.titleImg1);
        // The chart button must be visible on the log screen before it is pressed.
        assertTrue(button.isShown());
        button.performClick();
        Intent next = waitForStarted(activity);
        assertEquals(ShowPicActivity.class.getName(), next.getComponent().getClassName());
        // ShowPicActivity learns which log to draw only from the logid extra.
        assertEquals(logid, next.getLongExtra("logid", 0));

        ImageView chart1 = Robolectric.buildActivity(ShowPicActivity.class, next).setup().get().findViewById(R.id.chart1);
        // The chart is set asynchronously, so the test polls up to 20 seconds for a drawable.
        for (long end = System.currentTimeMillis() + 20000; chart1.getDrawable() == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Bitmap chart = ((BitmapDrawable) chart1.getDrawable()).getBitmap();
        // sameAs compares every pixel with a chart drawn by the two-argument drawChart from the
        // same log.
        assertTrue(chart.sameAs(ChartUtil.drawChart(DbUtil.listRecordsToPlotData(app, logid), null)));
    }
}
