/*
 * Writes logger readings from a DownloadLog and its records to files in a fixed folder at the root
 * of external storage, and lists, reads and deletes files there. saveToCsvFile writes one CSV row
 * per record. saveToPdfFile joins a summary page from createFirstTable with record pages from
 * createRecordsTable, and each page is filled from a form template among the app assets. Both save
 * methods store their callback in the static _progressCallback, and createFirstTable passes that
 * field to ChartUtil.drawChart, so a second save started before the first ends replaces the
 * callback the first one reads. Device type 0 to 3 decides which of three channels appear, and raw
 * values of 32667 or more are handled as error codes rather than readings.
 */
package az_88363.cloudnest.com.az_88363.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;

import az_88363.cloudnest.com.az_88363.utils.chart.ChartUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DataRecord;
import az_88363.cloudnest.com.az_88363.utils.db.DownloadLog;
import az_88363.cloudnest.com.az_88363.utils.unitconverter.UnitConverter;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopyFields;
import com.itextpdf.text.pdf.PdfImage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 文件工具类
 */

public class FileUtil {
    /**
     * Folder, relative to the external storage root, from which every path in this class is built.
     * It is created on demand with mkdir, which makes only this one level.
     */
    final static String baseFilePath = "/NiceLogger/";
    public static SimpleDateFormat sdfDT_File = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final static int maxRecords = 50;
    final static String TAG = "FileUtil";

    /**
     * Pads the error number to two digits, so a raw value of 32765 (32767 - 32765 = 2) is written
     * as E02. A number of three digits keeps all its digits.
     */
    static DecimalFormat errDf = new DecimalFormat("00");
    /**
     * Gives 24-hour time, then month, day and two-digit year separated by spaced slashes. It fills
     * the FileCreated, Start and Finish fields of the summary page.
     */
    public static SimpleDateFormat sdfDT_FileCreated = new SimpleDateFormat("HH:mm, MM / dd / yy", Locale.US);
    /**
     * Shows every numeric reading, limit and statistic in the CSV and PDF output with exactly one
     * decimal, e.g. 55.3.
     */
    static DecimalFormat df2 = new DecimalFormat("0.0");
    /**
     * Date column of CSV rows and PDF record tables. The fixed US locale keeps the digits and
     * separators independent of the device language.
     */
    static SimpleDateFormat sdfD = new SimpleDateFormat("MM / dd / yy", Locale.US);
    /**
     * Time column of CSV rows and PDF record tables, on a 24-hour clock with seconds.
     */
    static SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Gives an abbreviated month, the day, and a two-digit year behind a literal apostrophe (the
     * doubled quote in the pattern). It is used for ProductionDate, taken from the current clock.
     */
    static SimpleDateFormat sdfDT = new SimpleDateFormat("MMM d, ''yy", Locale.US);

    /**
     * Receives whole percentages from 0 to 100 while a CSV or PDF is being written. It may be
     * called several times with the same value.
     */
    public interface IProgressCallback {
        void progress(int progress);
    }

    /**
     * Shared by saveToCsvFile, saveToPdfFile and createFirstTable. It keeps the last callback
     * given, including null, after a save returns.
     */
    static IProgressCallback _progressCallback;

    /**
     * 列出以指定前缀开头的文件
     *
     * @param lastfileName
     */
    public static List<String> listFile(Context context, String lastfileName) {
        // Returns bare file names, not full paths, for files whose name starts with lastfileName
        // followed by an underscore. The folder is created first if it is missing.
        String extPathStr = Environment.getExternalStorageDirectory().getPath();

        // 生成路径
        File baseDir = new File(extPathStr + baseFilePath);
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }

        List<String> fileNames = new ArrayList<>();
        // listFiles includes sub-folders as well as files, so a folder with a matching name is
        // returned too.
        File[] files = baseDir.listFiles();
        // Without storage (or its permission) the folder cannot be read and nothing is listed.
        if (files == null) {
            return fileNames;
        }
        for (File file : files) {
            // indexOf(...) == 0 means the name begins with the prefix, so a match later in the
            // name does not count. With "LOG1", "LOG1_a.csv" matches but "LOG10_a.csv" and
            // "A_LOG1_x" do not.
            if (file.getName().indexOf(lastfileName + "_") == 0) {
                fileNames.add(file.getName());
            }
        }

        return fileNames;
    }

    /***
     * 按行读取文件
     */
    public static List<String> loadFile(String fileName, Context context) {
        // Reads the named file from the folder as lines, in file order and without their
        // terminators. A missing file and a failed read both give an empty list, so callers cannot
        // tell either case from an empty file.
        String extPathStr = Environment.getExternalStorageDirectory().getPath();

        // 生成路径
        File baseDir = new File(extPathStr + baseFilePath);
        // The folder is created here even though this method only reads.
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }

        // 读取文件
        File file = new File(extPathStr + baseFilePath + fileName);
        if (!file.exists()) {
            return new ArrayList<>();
        }


        try {
            List<String> list = new ArrayList<>();
            // FileReader decodes the file with the platform default charset, while saveToCsvFile
            // writes its text as UTF-8 through its own writer.
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                String str;
                str = in.readLine();
                while (str != null) {
                    list.add(str);
                    str = in.readLine();
                }
                // The list is returned from inside try-with-resources, so the reader is closed
                // before the list reaches the caller.
                return list;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when opening or reading threw an IOException. Lines read before the failure
        // are dropped.
        return new ArrayList<>();


    }


    /***
     * 删除文件
     */
    public static void delFile(String fileName) {
        // Deletes the named file from the folder if it exists. A missing file is not an error, and
        // the caller gets no result back.
        String extPathStr = Environment.getExternalStorageDirectory().getPath();

        // 生成路径
        File baseDir = new File(extPathStr + baseFilePath);
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }

        // 删除文件
        File logFile = new File(extPathStr + baseFilePath + fileName);
        // The exists check keeps a missing file from reaching delete. The catch handles unchecked
        // exceptions only, since File.delete declares no checked ones.
        if (logFile.exists()) {
            try {
                logFile.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /***
     * 生成CSV
     *
     * @param fileName
     */
    public static String saveToCsvFile(
            String fileName,
            DownloadLog downloadLog,
            List<DataRecord> records,
            Context context,
            IProgressCallback progressCallback
    ) {
        // Stores the callback in the shared static field. The loop below reads that field, not the
        // parameter.
        _progressCallback = progressCallback;
        // 生成路径
        String extPathStr = Environment.getExternalStorageDirectory().getPath();
        // mkdir creates only the last folder level. If the storage root cannot be written, the
        // FileOutputStream below throws, and the catch at the end handles it.
        File baseDir = new File(extPathStr + baseFilePath);
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }

        // A file with the same name is overwritten, because FileOutputStream truncates by default.
        File logFile = new File(extPathStr + baseFilePath + fileName);

        // Only the FileOutputStream is a resource here. The UTF-8 writer wrapped around it is
        // closed explicitly after the loop, and that close also pushes out its buffered text.
        try (FileOutputStream fileOutputStream = new FileOutputStream(logFile)) {
            OutputStreamWriter out = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);


            // The header is "Date,Time," followed by one unit column per channel of the device
            // type. For a device type outside 0 to 3 the header ends at that trailing comma, yet
            // rows still carry the first value.
            out.write("Date");
            out.write(",");
            out.write("Time");
            out.write(",");
            // The writer buffers text, so it is flushed before each write that goes straight to
            // the underlying stream. Without the flush, the unit label would land in the file
            // ahead of "Date,Time,".
            out.flush();


            if (downloadLog.getDeviceType() == 0) {
                // The temperature unit label goes straight to the file stream, bypassing the UTF-8
                // writer.
                fileOutputStream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));
            } else if (downloadLog.getDeviceType() == 1) {
                // Device type 1 has two temperature channels, so the same unit label is written
                // twice, with a comma flushed between them.
                fileOutputStream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));
                out.write(",");
                out.flush();
                fileOutputStream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));
            } else if (downloadLog.getDeviceType() == 2) {
                // Device type 2 adds a humidity column, headed "%RH".
                fileOutputStream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));
                out.write(",");
                out.write("%RH");
                out.flush();
            } else if (downloadLog.getDeviceType() == 3) {
                fileOutputStream.write(UnitConverter.temperatureUnit2(downloadLog.getDegUnit()));
                out.write(",");
                out.write("%RH");
                out.write(",");
                // The pressure unit text goes through the UTF-8 writer, unlike the temperature
                // label.
                out.write(UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
                out.flush();
            }
            out.write("\n");
            // Counts rows for progress. The counter is cast to float below, so the division is not
            // an integer one.
            long i = 0;
            for (DataRecord record : records) {
                // Each row is date, time, then the channels in the header's order. Timestamps are
                // formatted in the device's default time zone, the same one the summary page
                // names.
                out.write(sdfD.format(record.getTime()));  //Date
                out.write(",");
                out.write(sdfT.format(record.getTime()));  //Time
                out.write(",");
                // readings at or above 32667 are error codes, written as E(32767 - value)
                if (record.getVal1() < 32667) {
                    out.write(toTempuraterReportValStr(record.getVal1(), downloadLog));
                } else {
                    out.write("E" + errDf.format(32767 - record.getVal1()));
                }

                // Second column: another temperature for type 1, or relative humidity in tenths of
                // a percent for types 2 and 3.
                if (downloadLog.getDeviceType() == 1
                        || downloadLog.getDeviceType() == 2
                        || downloadLog.getDeviceType() == 3
                        ) {
                    out.write(",");
                    if (record.getVal2() < 32667) {
                        if (downloadLog.getDeviceType() == 1) {
                            out.write(toTempuraterReportValStr(record.getVal2(), downloadLog));
                        } else {
                            out.write(toRhReportValStr(record.getVal2(), downloadLog));
                        }
                    } else {
                        // An error code in the second channel is written the same way as in the
                        // first, e.g. E03.
                        out.write("E" + errDf.format(32767 - record.getVal2()));
                    }
                }

                // The third column, pressure, is written only for device type 3.
                if (downloadLog.getDeviceType() == 3) {
                    out.write(",");
                    if (record.getVal3() < 32667) {
                        out.write(toPressureReportValStr(record.getVal3(), downloadLog));
                    } else {
                        out.write("E" + errDf.format(32767 - record.getVal3()));
                    }
                }


                out.write("\n");

                i++;
                if (_progressCallback != null) {
                    // Reports the percentage of rows written, truncated; with 200 records the 50th
                    // row reports 25. Casting to float first avoids integer division, which would
                    // report 0 until the last row.
                    _progressCallback.progress((int) (((float) i / records.size()) * 100));
                }
            }
            // Sends 100 even for an empty record list, where the loop never calls back. With
            // records, 100 is sent twice.
            if (_progressCallback != null) {
                _progressCallback.progress(100);
            }
            // Closing the writer pushes its remaining buffered text to the stream and closes the
            // stream as well.
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned in every case, including after a caught IOException, when the file
        // may be missing or only partly written.
        return logFile.getAbsolutePath();
    }


    /**
     * Humidity is stored in tenths of a percent, so 553 becomes "55.3".
     */
    static String toRhReportValStr(int val, DownloadLog downloadLog) {
        return df2.format((double) val / 10d);
    }

    /**
     * Converts a raw temperature with UnitConverter into the log's degree unit, then formats it
     * with one decimal.
     */
    static String toTempuraterReportValStr(int val, DownloadLog downloadLog) {
        return df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), val));
    }

    /**
     * Converts a raw pressure into the log's pressure unit, then formats it with one decimal.
     */
    static String toPressureReportValStr(int val, DownloadLog downloadLog) {
        return df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), val));
    }

    /***
     * 生成PDF
     *
     * @param fileName
     */
    public static String saveToPdfFile(
            String fileName,
            PlotData plotData,
            Context context,
            IProgressCallback progressCallback
    ) {
        // This is the same shared callback as the CSV path. createFirstTable also hands it to the
        // chart drawing, so the chart may report progress before the page loop does.
        _progressCallback = progressCallback;
        DownloadLog downloadLog = plotData.downloadLog;
        // These are the plot points; they are both summarised on page 1 and split into the record
        // pages.
        List<PlotPoint> records = plotData.getPlotPoins();

        // 生成路径
        String extPathStr = Environment.getExternalStorageDirectory().getPath();
        File baseDir = new File(extPathStr + baseFilePath);
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }

        File logFile = new File(extPathStr + baseFilePath + fileName);

        // Opened on the absolute file, so the stream writes to the same path that is returned.
        try (FileOutputStream pdfOut = new FileOutputStream(logFile.getAbsoluteFile())) {
            // Records per record page, matching the two table columns of 60 rows each in
            // createRecordsTable.
            int pageSize = 120;
            // Ceiling division: 250 records give 250/120 = 2 full pages plus 1 for the 10 left
            // over. So totalPage is 3, and the report has 4 pages counting the summary.
            int totalPage = records.size() / pageSize + ((records.size() % pageSize) == 0 ? 0 : 1);
            PdfCopyFields pcf = new PdfCopyFields(pdfOut);
            // The page count passed on is totalPage + 1 because the summary page built from
            // ReportPage1.pdf comes before all the record pages. Each generated PDF is appended in
            // this order, so the summary page is always page 1.
            // PdfCopyFields copies from the readers when it is closed, so they are closed after it.
            List<PdfReader> readers = new ArrayList<>();
            // createFirstTable reads the first and last point, so the record list must not be
            // empty. Otherwise get(0) throws an IndexOutOfBoundsException that neither catch below
            // handles.
            PdfReader reader = new PdfReader(createFirstTable(context, plotData, totalPage + 1));
            pcf.addDocument(reader);
            // Readers are kept rather than closed right away, so they are still open when pcf is
            // closed below.
            readers.add(reader);
            for (int p = 0; p < totalPage; p++) {
                int startIndex = p * pageSize;
                // The end index is exclusive for subList, and on the last page it is pulled back
                // to the list size. With 250 records the slices are 0–120, 120–240 and 240–250.
                int endIndex = (p + 1) * pageSize;
                if ((endIndex + 1) >= records.size()) {
                    endIndex = records.size();
                }
                // p is zero-based, which lets the page print "Page p+2" and number its rows from
                // p*120+1.
                reader = new PdfReader(createRecordsTable(context, downloadLog, records.subList(startIndex, endIndex), p, totalPage + 1));
                pcf.addDocument(reader);
                readers.add(reader);
                if (_progressCallback != null) {
                    // Progress moves once per record page and is truncated. With 3 pages it
                    // reports 33, 66 and 100.
                    _progressCallback.progress((int) (((float) (p + 1) / totalPage) * 100));
                }
            }
            if (_progressCallback != null) {
                _progressCallback.progress(100);
            }
            // Closing pcf writes the merged document to pdfOut, before the try block closes that
            // stream.
            pcf.close();
            for (PdfReader r : readers) {
                r.close();
            }
        } catch (IOException e) {
            // After either caught failure the path is still returned, and the file at that path
            // may be incomplete.
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return logFile.getAbsolutePath();
    }

    static String toSampleRateText(int sampleRate) {

        // The sample rate is in seconds and is formatted like any duration; 300 gives "5 Min.".
        return secondsToDateStr(sampleRate);
    }


    static String toDurationTimeStr(Date start, Date finish, int sampleRate) {
        // Whole seconds from the first to the last timestamp, plus one sample interval, so n
        // readings spaced by the rate span n intervals. For example, 60 readings at 60 s give 59 ×
        // 60 = 3540, plus 60 = 3600 seconds, shown as "1 Hrs.".
        long delta = ((finish.getTime() - start.getTime()) / 1000);
        delta += sampleRate;
        return secondsToDateStr(delta);
    }

    public static String secondsToDateStr(long delta) {
        // Splits the seconds into days, hours, minutes and seconds, with hours wrapping at 24. For
        // 90061 this gives 1 day, 1 hour, 1 minute and 1 second.
        long second = delta % 60;
        long minute = (delta / 60) % 60;
        long hour = (delta / 60 / 60) % 24;
        long day = (delta / 60 / 60 / 24);

        String durationTimeStr = "";
        // Only the non-zero parts are named. 3725 gives "1 Hrs. 2 Min.  5 Sec.", with two spaces
        // before the seconds because both parts add a space.
        if (day != 0) {
            durationTimeStr += day + " Days ";
        }
        if (hour != 0) {
            durationTimeStr += hour + " Hrs.";
        }
        if (minute != 0) {
            durationTimeStr += " " + minute + " Min. ";
        }
        if (second != 0) {
            // With hours but no minutes, a "0 Min." filler is added: 3605 gives "1 Hrs. 0 Min.  5
            // Sec.". A whole day with no hours gets no filler, so 86405 gives "1 Days  5 Sec.".
            if (hour != 0 && minute == 0) {
                durationTimeStr += " 0 Min. ";
            }
            durationTimeStr += " " + second + " Sec.";
        }
        // Zero seconds gives "0 Sec." instead of an empty string.
        if (day == 0 && hour == 0 && minute == 0 && second == 0) {
            durationTimeStr = "0 Sec.";
        }
        // trim drops the leading space of a minutes or seconds part when no larger unit comes
        // before it, and the trailing space of a final minutes part.
        durationTimeStr = durationTimeStr.trim();
        return durationTimeStr;
    }

    /***
     * 生成第一页PDF表格
     *
     * @param totalPage
     */
    public static byte[] createFirstTable(Context context, PlotData plotData, int totalPage) throws DocumentException, IOException {
        // Fills the summary template with device details, per-channel statistics and a chart, then
        // returns the finished page as PDF bytes. It needs at least one point, and it writes max
        // and min values into plotData as a side effect.
        DownloadLog downloadLog = plotData.downloadLog;
        List<PlotPoint> records = plotData.getPlotPoins();

        AssetManager assetManager = context.getAssets();
        PdfReader reader = new PdfReader(assetManager.open("ReportPage1.pdf"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AcroFields form;
        // The stamper writes the changed template into the in-memory bos, not into a file.
        PdfStamper stamper = new PdfStamper(reader, bos);
        form = stamper.getAcroFields();
        // Removing the XFA part makes viewers show the AcroForm fields set below rather than an
        // XFA form.
        form.removeXfa();
        form.setField("devSn", downloadLog.getDevsn());
        form.setField("name", downloadLog.getDevname());
        // totalPage already counts this summary page, so 3 record pages give "Page 1 / 4".
        form.setField("page", "Page 1 / " + totalPage);
        form.setField("alarm", "ALERT");
        form.setField("ProductionDate", sdfDT.format(new Date()));
        form.setField("ProductionLot", "");
        form.setField("FwVer", downloadLog.getFwVer());
        form.setField("timezone", TimeZone.getDefault().getID());
        form.setField("FileCreated", sdfDT_FileCreated.format(new Date()));
        // Start and Finish come from the first and last point in list order, so the list is
        // expected to be ordered by time.
        form.setField("Start", sdfDT_FileCreated.format(records.get(0).getTime()));
        form.setField("Finish", sdfDT_FileCreated.format(records.get(records.size() - 1).getTime()));
        form.setField("DurationTime", toDurationTimeStr(records.get(0).getTime(), records.get(records.size() - 1).getTime(), downloadLog.getSamplerate()));
        form.setField("SampleRate", toSampleRateText(downloadLog.getSamplerate()));
        // The start delay is counted in ten-minute steps: 3 gives 1800 seconds, shown as "30
        // Min.". A value of 0 leaves the field empty.
        form.setField("StartDelay", (downloadLog.getStartdelay() == 0 ? "" : secondsToDateStr(downloadLog.getStartdelay() * 10 * 60)));
        form.setField("Readings", records.size() + " point");
        // The alarm delay is counted in five-minute steps and shown only for the cumulative alarm
        // type. A delay of 2 gives 600 seconds, shown as "10 Min.".
        form.setField("AlarmDelay", (downloadLog.getAlarmtype() == 0 ? "" : secondsToDateStr(downloadLog.getAlarmdelay() * 5 * 60)));
        form.setField("AlarmType", (downloadLog.getAlarmtype() == 0 ? "Single Event" : "Cumulative"));
        // All three channels' limit and statistic fields are set to empty first, so a channel the
        // device type lacks shows nothing. The branches below overwrite the fields for the
        // channels the device has.
        form.setField("HiAlarm1", "");
        form.setField("LoAlarm1", "");
        form.setField("Std1", "");
        form.setField("MKT1", "");
        form.setField("totalTimeWithin1", "");
        form.setField("totalTimeAbove1", "");
        form.setField("totalTimeBelow1", "");
        form.setField("HiAlarm2", "");
        form.setField("LoAlarm2", "");
        form.setField("Std2", "");
        form.setField("MKT2", "");
        form.setField("totalTimeWithin2", "");
        form.setField("totalTimeAbove2", "");
        form.setField("totalTimeBelow2", "");
        form.setField("HiAlarm3", "");
        form.setField("LoAlarm3", "");
        form.setField("Std3", "");
        form.setField("MKT3", "");
        form.setField("totalTimeWithin3", "");
        form.setField("totalTimeAbove3", "");
        form.setField("totalTimeBelow3", "");

        String unit1 = "";
        String unit2 = "";
        String unit3 = "";
        // Sentinels: the first valid reading replaces them. If a channel has no valid reading they
        // stay unchanged, and they are still cast to short and written to the report.
        int max1 = Short.MIN_VALUE;
        int max2 = Short.MIN_VALUE;
        int max3 = Short.MIN_VALUE;
        int min1 = 99999;
        int min2 = 99999;
        int min3 = 99999;
        int point1 = 0;
        int point2 = 0;
        int point3 = 0;
        long total1 = 0;
        long total2 = 0;
        long total3 = 0;
        // Each valid reading adds one sample interval, in seconds, to exactly one of its channel's
        // within, above or below totals.
        int sampleRate = downloadLog.getSamplerate();
        double std1 = 0;
        double std2 = 0;
        double std3 = 0;
        long totalTimeWithing1 = 0;
        long totalTimeAbove1 = 0;
        long totalTimeBelow1 = 0;

        long totalTimeWithing2 = 0;
        long totalTimeAbove2 = 0;
        long totalTimeBelow2 = 0;

        long totalTimeWithing3 = 0;
        long totalTimeAbove3 = 0;
        long totalTimeBelow3 = 0;


        //values for the Std and MKT fields
        List<Double> val1 = new ArrayList<>();
        List<Double> val2 = new ArrayList<>();
        List<Double> val3 = new ArrayList<>();
        // These lists hold temperatures converted with unit code 1 rather than the log's unit.
        // They feed MathUtil.mkt, and the result is then converted with temperatureConvertFromDegC
        // into the report unit.
        List<Double> tempC1 = new ArrayList<>();
        List<Double> tempC2 = new ArrayList<>();
        if (downloadLog.getDeviceType() == 0) {
            unit1 = "Temperature";
            for (PlotPoint plotPoint : records) {
                // The raw value is saved first so the substitution below lasts only for this
                // point's turn. It is restored at the end, so the chart and the record pages still
                // see the error code.
                short oldVal = plotPoint.getVal1();
                //Fix bad temperature
                if (plotPoint.getVal1() >= 32667) {
                    int err = 32767 - plotPoint.getVal1();
                    if (err == 2) {
                        plotPoint.setVal1((short) -220);
                    } else if (err == 3) {
                        plotPoint.setVal1((short) 1580);
                    }
                }

                if (plotPoint.getVal1() < 32667) {
                    if (plotPoint.getVal1() > max1) {
                        max1 = plotPoint.getVal1();
                    }
                    if (plotPoint.getVal1() < min1) {
                        min1 = plotPoint.getVal1();
                    }
                    if (downloadLog.getVal1AlarmEnable() == 1) {
                        // Limits are inclusive and compared in raw units: a reading equal to the
                        // high limit counts as above, and one equal to the low limit counts as
                        // below.
                        if (plotPoint.getVal1() >= downloadLog.getVal1hi()) {
                            totalTimeAbove1 += sampleRate;
                        } else if (plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                            totalTimeBelow1 += sampleRate;
                        } else {
                            totalTimeWithing1 += sampleRate;
                        }
                    } else {
                        // When alarms are off for this channel, every valid reading counts as
                        // within, so above and below stay "0 Sec.".
                        totalTimeWithing1 += sampleRate;
                    }
                    total1 += plotPoint.getVal1();
                    point1++;
                    // val1 holds values in the display unit, so Std1 comes out in that same unit.
                    val1.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal1()));
                    tempC1.add(UnitConverter.temperatureConvert(1, plotPoint.getVal1()));

                }
                plotPoint.setVal1(oldVal);
            }
            // Averages in raw units. With no valid readings, point1 is 0 and the result is NaN.
            double avg1 = (double) total1 / (double) point1;
            for (PlotPoint plotPoint : records) {
                if (plotPoint.getVal1() < 32667) {
                    std1 += (plotPoint.getVal1() - avg1) * (plotPoint.getVal1() - avg1);
                }
            }
            double std_1 = std1 / (double) point1;
            std_1 = Math.sqrt(std_1);

            // The extremes are stored on plotData in raw units. This happens before plotData is
            // passed to ChartUtil.drawChart at the end of this method.
            plotData.setMaxVal1((short) max1);
            plotData.setMinVal1((short) min1);

            form.setField("Max1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Min1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            // The average is taken in raw units and converted afterwards, the same way as the
            // extremes.
            form.setField("Avg1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), (double) total1 / (double) point1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

            // The MKT of the unit-code-1 values is converted back into the log's degree unit for
            // display.
            form.setField("MKT1", df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), MathUtil.mkt(tempC1))) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            form.setField("Std1", df2.format(MathUtil.StandardDiviation(val1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            // Limits are printed only when the channel's alarm is enabled; otherwise the fields
            // stay empty from the reset above.
            if (downloadLog.getVal1AlarmEnable() == 1) {
                form.setField("HiAlarm1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("LoAlarm1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
            }
            // Each time total is shown as a duration; for example, 3 readings above the limit at a
            // 60-second rate give 180 seconds, shown as "3 Min.".
            form.setField("totalTimeWithin1", secondsToDateStr(totalTimeWithing1));
            form.setField("totalTimeAbove1", secondsToDateStr(totalTimeAbove1));
            form.setField("totalTimeBelow1", secondsToDateStr(totalTimeBelow1));

        } else {
            // Two-temperature device: each channel gets the same substitution, statistics and
            // alarm counting, with its own limits and enable flag.
            if (downloadLog.getDeviceType() == 1) {
                unit1 = "Temperature";
                unit2 = "Temperature";
                for (PlotPoint plotPoint : records) {
                    short oldVal = plotPoint.getVal1();
                    //Fix bad temperature
                    if (plotPoint.getVal1() >= 32667) {
                        int err = 32767 - plotPoint.getVal1();
                        if (err == 2) {
                            plotPoint.setVal1((short) -220);
                        } else if (err == 3) {
                            plotPoint.setVal1((short) 1580);
                        }
                    }

                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() > max1) {
                            max1 = plotPoint.getVal1();
                        }
                        if (plotPoint.getVal1() < min1) {
                            min1 = plotPoint.getVal1();
                        }
                        if (downloadLog.getVal1AlarmEnable() == 1) {
                            if (plotPoint.getVal1() >= downloadLog.getVal1hi()) {
                                totalTimeAbove1 += sampleRate;
                            } else if (plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                                totalTimeBelow1 += sampleRate;
                            } else {
                                totalTimeWithing1 += sampleRate;
                            }
                        } else {
                            totalTimeWithing1 += sampleRate;
                        }
                        total1 += plotPoint.getVal1();
                        point1++;

                        val1.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal1()));
                        tempC1.add(UnitConverter.temperatureConvert(1, plotPoint.getVal1()));
                    }

                    plotPoint.setVal1(oldVal);

                    // Second channel, handled like the first, with its value saved and restored
                    // around the substitution.
                    short oldVal2 = plotPoint.getVal2();
                    //Fix bad temperature
                    if (plotPoint.getVal2() >= 32667) {
                        int err = 32767 - plotPoint.getVal2();
                        if (err == 2) {
                            plotPoint.setVal2((short) -220);
                        } else if (err == 3) {
                            plotPoint.setVal2((short) 1580);
                        }
                    }
                    if (plotPoint.getVal2() < 32667) {

                        if (plotPoint.getVal2() > max2) {
                            max2 = plotPoint.getVal2();
                        }
                        if (plotPoint.getVal2() < min2) {
                            min2 = plotPoint.getVal2();
                        }
                        if (downloadLog.getVal2AlarmEnable() == 1) {
                            if (plotPoint.getVal2() >= downloadLog.getVal2hi()) {
                                totalTimeAbove2 += sampleRate;
                            } else if (plotPoint.getVal2() <= downloadLog.getVal2lo()) {
                                totalTimeBelow2 += sampleRate;
                            } else {
                                totalTimeWithing2 += sampleRate;
                            }
                        } else {
                            totalTimeWithing2 += sampleRate;
                        }
                        total2 += plotPoint.getVal2();
                        point2++;


                        // The second temperature channel also builds its own display-unit list and
                        // unit-code-1 list for Std2 and MKT2.
                        val2.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal2()));
                        tempC2.add(UnitConverter.temperatureConvert(1, plotPoint.getVal2()));
                    }
                    plotPoint.setVal2(oldVal2);
                }
                double avg1 = (double) total1 / point1;
                double avg2 = (double) total2 / point2;


                for (PlotPoint plotPoint : records) {
                    if (plotPoint.getVal1() < 32667) {
                        std1 += (plotPoint.getVal1() - avg1) * (plotPoint.getVal1() - avg1);
                    }
                    if (plotPoint.getVal2() < 32667) {
                        std2 += (plotPoint.getVal2() - avg2) * (plotPoint.getVal2() - avg2);
                    }
                }

                double std_1 = std1 / (double) point1;
                double std_2 = std2 / (double) point2;

                std_1 = Math.sqrt(std_1);
                std_2 = Math.sqrt(std_2);

                plotData.setMaxVal1((short) max1);
                plotData.setMinVal1((short) min1);
                plotData.setMaxVal2((short) max2);
                plotData.setMinVal2((short) min2);

                form.setField("Max1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Min1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Avg1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), (double) total1 / (double) point1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Max2", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max2)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Min2", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min2)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Avg2", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), (double) total2 / (double) point2)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

                form.setField("MKT1", df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), MathUtil.mkt(tempC1))) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("MKT2", df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), MathUtil.mkt(tempC2))) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));


                form.setField("Std1", df2.format(MathUtil.StandardDiviation(val1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Std2", df2.format(MathUtil.StandardDiviation(val2)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));

                if (downloadLog.getVal1AlarmEnable() == 1) {
                    form.setField("HiAlarm1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                    form.setField("LoAlarm1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                }
                if (downloadLog.getVal2AlarmEnable() == 1) {
                    form.setField("HiAlarm2", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal2hi())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                    form.setField("LoAlarm2", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal2lo())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                }

                form.setField("totalTimeWithin1", secondsToDateStr(totalTimeWithing1));
                form.setField("totalTimeAbove1", secondsToDateStr(totalTimeAbove1));
                form.setField("totalTimeBelow1", secondsToDateStr(totalTimeBelow1));
                form.setField("totalTimeWithin2", secondsToDateStr(totalTimeWithing2));
                form.setField("totalTimeAbove2", secondsToDateStr(totalTimeAbove2));
                form.setField("totalTimeBelow2", secondsToDateStr(totalTimeBelow2));


            } else if (downloadLog.getDeviceType() == 2) {
                // Temperature plus humidity: humidity is kept in tenths of a percent, and its
                // substitutes for error codes 2 and 3 are raw 0 and 1000.
                unit1 = "Temperature";
                unit2 = "Humidity";

                for (PlotPoint plotPoint : records) {
                    short oldVal = plotPoint.getVal1();
                    //Fix bad temperature
                    if (plotPoint.getVal1() >= 32667) {
                        int err = 32767 - plotPoint.getVal1();
                        if (err == 2) {
                            plotPoint.setVal1((short) -220);
                        } else if (err == 3) {
                            plotPoint.setVal1((short) 1580);
                        }
                    }

                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() > max1) {
                            max1 = plotPoint.getVal1();
                        }
                        if (plotPoint.getVal1() < min1) {
                            min1 = plotPoint.getVal1();
                        }
                        if (downloadLog.getVal1AlarmEnable() == 1) {
                            if (plotPoint.getVal1() >= downloadLog.getVal1hi()) {
                                totalTimeAbove1 += sampleRate;
                            } else if (plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                                totalTimeBelow1 += sampleRate;
                            } else {
                                totalTimeWithing1 += sampleRate;
                            }
                        } else {
                            totalTimeWithing1 += sampleRate;
                        }
                        total1 += plotPoint.getVal1();
                        point1++;

                        val1.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal1()));
                        tempC1.add(UnitConverter.temperatureConvert(1, plotPoint.getVal1()));
                    }

                    plotPoint.setVal1(oldVal);

                    short oldVal2 = plotPoint.getVal2();
                    //Fix bad humidity
                    if (plotPoint.getVal2() >= 32667) {
                        int err = 32767 - plotPoint.getVal2();
                        if (err == 2) {
                            plotPoint.setVal2((short) 0);
                        } else if (err == 3) {
                            plotPoint.setVal2((short) 1000);
                        }
                    }

                    if (plotPoint.getVal2() < 32667) {

                        if (plotPoint.getVal2() > max2) {
                            max2 = plotPoint.getVal2();
                        }
                        if (plotPoint.getVal2() < min2) {
                            min2 = plotPoint.getVal2();
                        }
                        if (downloadLog.getVal2AlarmEnable() == 1) {
                            // Humidity limits are compared in raw tenths, the same scale as the
                            // readings.
                            if (plotPoint.getVal2() >= downloadLog.getVal2hi()) {
                                totalTimeAbove2 += sampleRate;
                            } else if (plotPoint.getVal2() <= downloadLog.getVal2lo()) {
                                totalTimeBelow2 += sampleRate;
                            } else {
                                totalTimeWithing2 += sampleRate;
                            }
                        } else {
                            totalTimeWithing2 += sampleRate;
                        }
                        total2 += plotPoint.getVal2();
                        point2++;
                        // Humidity goes into val2 in percent (raw divided by ten), so Std2 is in
                        // percent.
                        val2.add(plotPoint.getVal2() / 10.0);
                    }
                    plotPoint.setVal2(oldVal2);
                }
                double avg1 = (double) total1 / point1;
                double avg2 = (double) total2 / point2;


                for (PlotPoint plotPoint : records) {
                    if (plotPoint.getVal1() < 32667) {
                        std1 += (plotPoint.getVal1() - avg1) * (plotPoint.getVal1() - avg1);
                    }
                    if (plotPoint.getVal2() < 32667) {
                        std2 += (plotPoint.getVal2() - avg2) * (plotPoint.getVal2() - avg2);

                    }
                }

                double std_1 = std1 / (double) point1;
                double std_2 = std2 / (double) point2;

                std_1 = Math.sqrt(std_1);
                std_2 = Math.sqrt(std_2);

                plotData.setMaxVal1((short) max1);
                plotData.setMinVal1((short) min1);
                plotData.setMaxVal2((short) max2);
                plotData.setMinVal2((short) min2);

                form.setField("Max1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Min1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Avg1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), (double) total1 / (double) point1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                // Humidity statistics divide raw tenths by ten; no unit conversion applies.
                form.setField("Max2", df2.format(max2 / 10.0) + " %");
                form.setField("Min2", df2.format(min2 / 10.0) + " %");
                form.setField("Avg2", df2.format((double) total2 / point2 / 10.0) + " %");
                form.setField("MKT1", df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), MathUtil.mkt(tempC1))) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                // Humidity has no MKT, so the field shows "---".
                form.setField("MKT2", "---");


                form.setField("Std1", df2.format(MathUtil.StandardDiviation(val1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Std2", df2.format(MathUtil.StandardDiviation(val2)) + " %");


                if (downloadLog.getVal1AlarmEnable() == 1) {
                    form.setField("HiAlarm1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                    form.setField("LoAlarm1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                }
                if (downloadLog.getVal2AlarmEnable() == 1) {
                    // Humidity limits are shown in percent, raw divided by ten.
                    form.setField("HiAlarm2", df2.format(downloadLog.getVal2hi() / 10.0) + " %");
                    form.setField("LoAlarm2", df2.format(downloadLog.getVal2lo() / 10.0) + " %");
                }

                form.setField("totalTimeWithin1", secondsToDateStr(totalTimeWithing1));
                form.setField("totalTimeAbove1", secondsToDateStr(totalTimeAbove1));
                form.setField("totalTimeBelow1", secondsToDateStr(totalTimeBelow1));
                form.setField("totalTimeWithin2", secondsToDateStr(totalTimeWithing2));
                form.setField("totalTimeAbove2", secondsToDateStr(totalTimeAbove2));
                form.setField("totalTimeBelow2", secondsToDateStr(totalTimeBelow2));


            } else if (downloadLog.getDeviceType() == 3) {
                // Adds a third channel, pressure. Its substitutes for error codes 2 and 3 are raw
                // 3000 and 11000, and it is converted with the log's pressure unit.
                unit1 = "Temperature";
                unit2 = "Humidity";
                unit3 = "Barometric pressure";

                for (PlotPoint plotPoint : records) {
                    short oldVal = plotPoint.getVal1();
                    //Fix bad temperature
                    if (plotPoint.getVal1() >= 32667) {
                        int err = 32767 - plotPoint.getVal1();
                        if (err == 2) {
                            plotPoint.setVal1((short) -220);
                        } else if (err == 3) {
                            plotPoint.setVal1((short) 1580);
                        }
                    }

                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() > max1) {
                            max1 = plotPoint.getVal1();
                        }
                        if (plotPoint.getVal1() < min1) {
                            min1 = plotPoint.getVal1();
                        }
                        if (downloadLog.getVal1AlarmEnable() == 1) {
                            if (plotPoint.getVal1() >= downloadLog.getVal1hi()) {
                                totalTimeAbove1 += sampleRate;
                            } else if (plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                                totalTimeBelow1 += sampleRate;
                            } else {
                                totalTimeWithing1 += sampleRate;
                            }
                        } else {
                            totalTimeWithing1 += sampleRate;
                        }
                        total1 += plotPoint.getVal1();
                        point1++;
                        val1.add(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal1()));
                        tempC1.add(UnitConverter.temperatureConvert(1, plotPoint.getVal1()));
                    }
                    plotPoint.setVal1(oldVal);

                    short oldVal2 = plotPoint.getVal2();
                    //Fix bad humidity
                    if (plotPoint.getVal2() >= 32667) {
                        int err = 32767 - plotPoint.getVal2();
                        if (err == 2) {
                            plotPoint.setVal2((short) 0);
                        } else if (err == 3) {
                            plotPoint.setVal2((short) 1000);
                        }
                    }

                    if (plotPoint.getVal2() < 32667) {
                        if (plotPoint.getVal2() > max2) {
                            max2 = plotPoint.getVal2();
                        }
                        if (plotPoint.getVal2() < min2) {
                            min2 = plotPoint.getVal2();
                        }
                        if (downloadLog.getVal2AlarmEnable() == 1) {
                            if (plotPoint.getVal2() >= downloadLog.getVal2hi()) {
                                totalTimeAbove2 += sampleRate;
                            } else if (plotPoint.getVal2() <= downloadLog.getVal2lo()) {
                                totalTimeBelow2 += sampleRate;
                            } else {
                                totalTimeWithing2 += sampleRate;
                            }
                        } else {
                            totalTimeWithing2 += sampleRate;
                        }
                        total2 += plotPoint.getVal2();
                        point2++;
                        val2.add(plotPoint.getVal2() / 10.0);
                    }
                    plotPoint.setVal2(oldVal2);

                    short oldVal3 = plotPoint.getVal3();
                    //Fix bad pressure
                    if (plotPoint.getVal3() >= 32667) {
                        int err = 32767 - plotPoint.getVal3();
                        if (err == 2) {
                            plotPoint.setVal3((short) 3000);
                        } else if (err == 3) {
                            plotPoint.setVal3((short) 11000);
                        }
                    }


                    if (plotPoint.getVal3() < 32667) {
                        if (plotPoint.getVal3() > max3) {
                            max3 = plotPoint.getVal3();
                        }
                        if (plotPoint.getVal3() < min3) {
                            min3 = plotPoint.getVal3();
                        }
                        // Pressure alarm time uses the third channel's own enable flag and raw
                        // limits.
                        if (downloadLog.getVal3AlarmEnable() == 1) {
                            if (plotPoint.getVal3() >= downloadLog.getVal3hi()) {
                                totalTimeAbove3 += sampleRate;
                            } else if (plotPoint.getVal3() <= downloadLog.getVal3lo()) {
                                totalTimeBelow3 += sampleRate;
                            } else {
                                totalTimeWithing3 += sampleRate;
                            }
                        } else {
                            totalTimeWithing3 += sampleRate;
                        }
                        total3 += plotPoint.getVal3();
                        point3++;

                        // Pressure goes into val3 in the display pressure unit, so Std3 is in that
                        // unit.
                        val3.add(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), plotPoint.getVal3()));
                    }
                    plotPoint.setVal3(oldVal3);

                }
                double avg1 = (double) total1 / point1;
                double avg2 = (double) total2 / point2;
                double avg3 = (double) total3 / point3;

                for (PlotPoint plotPoint : records) {
                    if (plotPoint.getVal1() < 32667) {
                        std1 += (plotPoint.getVal1() - avg1) * (plotPoint.getVal1() - avg1);
                    }
                    if (plotPoint.getVal2() < 32667) {
                        std2 += (plotPoint.getVal2() - avg2) * (plotPoint.getVal2() - avg2);
                    }
                    if (plotPoint.getVal3() < 32667) {
                        std3 += (plotPoint.getVal3() - avg3) * (plotPoint.getVal3() - avg3);
                    }
                }

                double std_1 = std1 / (double) point1;
                double std_2 = std2 / (double) point2;
                double std_3 = std3 / (double) point3;

                std_1 = Math.sqrt(std_1);
                std_2 = Math.sqrt(std_2);
                std_3 = Math.sqrt(std_3);


                plotData.setMaxVal1((short) max1);
                plotData.setMinVal1((short) min1);

                plotData.setMaxVal2((short) max2);
                plotData.setMinVal2((short) min2);

                plotData.setMaxVal3((short) max3);
                plotData.setMinVal3((short) min3);


                form.setField("Max1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), max1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Min1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), min1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Avg1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), (double) total1 / (double) point1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Max2", df2.format(max2 / 10.0) + " %");
                form.setField("Min2", df2.format(min2 / 10.0) + " %");
                form.setField("Avg2", df2.format((double) total2 / point2 / 10.0) + " %");


                // Pressure extremes and average are converted to the log's pressure unit only
                // after they are computed in raw units.
                form.setField("Max3", df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), max3)) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
                form.setField("Min3", df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), min3)) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
                form.setField("Avg3", df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), (double) total3 / (double) point3)) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));

                form.setField("MKT1", df2.format(UnitConverter.temperatureConvertFromDegC(downloadLog.getDegUnit(), MathUtil.mkt(tempC1))) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                // Only temperature has an MKT value; the humidity and pressure fields show "---".
                form.setField("MKT2", "---");
                form.setField("MKT3", "---");


                form.setField("Std1", df2.format(MathUtil.StandardDiviation(val1)) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                form.setField("Std2", df2.format(MathUtil.StandardDiviation(val2)) + " %");
                form.setField("Std3", df2.format(MathUtil.StandardDiviation(val3)) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));


                if (downloadLog.getVal1AlarmEnable() == 1) {
                    form.setField("HiAlarm1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                    form.setField("LoAlarm1", df2.format(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo())) + " " + UnitConverter.temperatureUnit(downloadLog.getDegUnit()));
                }
                if (downloadLog.getVal2AlarmEnable() == 1) {
                    form.setField("HiAlarm2", df2.format(downloadLog.getVal2hi() / 10.0) + " %");
                    form.setField("LoAlarm2", df2.format(downloadLog.getVal2lo() / 10.0) + " %");
                }
                if (downloadLog.getVal3AlarmEnable() == 1) {
                    form.setField("HiAlarm3", df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), downloadLog.getVal3hi())) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
                    form.setField("LoAlarm3", df2.format(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), downloadLog.getVal3lo())) + " " + UnitConverter.pressureUnit(downloadLog.getPressureUnit()));
                }
                form.setField("totalTimeWithin1", secondsToDateStr(totalTimeWithing1));
                form.setField("totalTimeAbove1", secondsToDateStr(totalTimeAbove1));
                form.setField("totalTimeBelow1", secondsToDateStr(totalTimeBelow1));
                form.setField("totalTimeWithin2", secondsToDateStr(totalTimeWithing2));
                form.setField("totalTimeAbove2", secondsToDateStr(totalTimeAbove2));
                form.setField("totalTimeBelow2", secondsToDateStr(totalTimeBelow2));
                form.setField("totalTimeWithin3", secondsToDateStr(totalTimeWithing3));
                form.setField("totalTimeAbove3", secondsToDateStr(totalTimeAbove3));
                form.setField("totalTimeBelow3", secondsToDateStr(totalTimeBelow3));
            }
        }


        // Channel headings; they are empty strings for channels the device type does not have.
        form.setField("Param1", unit1);
        form.setField("Param2", unit2);
        form.setField("Param3", unit3);


        // Draws the chart as a 540 by 280 pixel bitmap, after the extremes were stored on
        // plotData. It also receives the shared progress callback.
        Bitmap bitmap = ChartUtil.drawChart(plotData, 270 * 2, 140 * 2, _progressCallback);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bo);
        byte[] imgBytes = bo.toByteArray();
        // The bitmap is encoded as PNG bytes because the image is built from those bytes.
        Image imagePlot = Image.getInstance(imgBytes);

        bo.close();

        PdfImage pdfImage = new PdfImage(imagePlot, "", null);
        // Registers the image as an object in the stamper's output and points imagePlot at that
        // object before it is drawn.
        imagePlot.setDirectReference(stamper.getWriter().addToBody(pdfImage).getIndirectReference());

        final float left = 35;
        final float bottom = 70;
        // The position is in PDF points, measured from the page's lower-left corner.
        imagePlot.setAbsolutePosition(left, bottom);

        // Over-content of page 1 is drawn on top of the template's own content.
        PdfContentByte over = stamper.getOverContent(1);
        over.addImage(imagePlot);

        // Closing the stamper finishes writing into bos. bos.toByteArray gives the full page only
        // after this call, and the reader is closed after the stamper.
        stamper.close();
        reader.close();
        return bos.toByteArray();
    }

    /**
     * 生成PDF表格
     *
     * @param records
     */
    public static byte[] createRecordsTable(Context context, final DownloadLog downloadLog, List<PlotPoint> records, int page, int totalPage) throws DocumentException, IOException {
        AssetManager assetManager = context.getAssets();
        // Fills one record page from the second template: up to 120 points in two side-by-side
        // columns of 60 rows. Each column field gets one multi-line string, and the page comes
        // back as PDF bytes. Points past index 119 of the list are not shown.
        PdfReader reader = new PdfReader(assetManager.open("ReportPage2.pdf"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AcroFields form;
        PdfStamper stamper = new PdfStamper(reader, bos);
        form = stamper.getAcroFields();
        form.removeXfa();
        form.setField("devSn", downloadLog.getDevsn());
        // The device serial is set to blue text on record pages.
        form.setFieldProperty("devSn", "textcolor", BaseColor.BLUE, null);
        form.setField("name", downloadLog.getDevname());
        form.setField("alarm", "ALERT");

        String unit1 = "";
        String unit2 = "";
        String unit3 = "";


        // Each buffer fills one form field. Suffix 1 means the left column, suffix 2 the right
        // one, and val1x, val2x and val3x are the three channels.
        StringBuffer index1 = new StringBuffer();
        StringBuffer date1 = new StringBuffer();
        StringBuffer time1 = new StringBuffer();
        StringBuffer val11 = new StringBuffer();
        StringBuffer val21 = new StringBuffer();
        StringBuffer val31 = new StringBuffer();

        StringBuffer index2 = new StringBuffer();
        StringBuffer date2 = new StringBuffer();
        StringBuffer time2 = new StringBuffer();
        StringBuffer val12 = new StringBuffer();
        StringBuffer val22 = new StringBuffer();
        StringBuffer val32 = new StringBuffer();

        // Rows per column. The row numbering below uses 120, which is 2 × 60 and matches pageSize
        // in saveToPdfFile.
        int rowPerPacket = 60;
        if (downloadLog.getDeviceType() == 0) {
            unit1 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());

            // Left column: points 0 to 59 of this page. The loop stops at the first index past the
            // end of the list.
            for (int i = 0; i < rowPerPacket; i++) {
                if (records.size() >= i + 1) {
                    // A newline goes before every row after the first, so no column ends with a
                    // blank line. val21 and val31 get newlines even when their channel is absent,
                    // so every column string has the same line count and the rows line up.
                    if (i != 0) {
                        index1.append("\n");
                        date1.append("\n");
                        time1.append("\n");
                        val11.append("\n");
                        val21.append("\n");
                        val31.append("\n");
                    }

                    // Row numbers run across the whole report: on page index 1 the first left row
                    // is 121 and the first right row is 181.
                    index1.append(i + 1 + page * 120);
                    PlotPoint plotPoint = records.get(i);

                    date1.append(sdfD.format(plotPoint.getTime()));
                    time1.append(sdfT.format(plotPoint.getTime()));

                    if (plotPoint.getVal1() < 32667) {
                        // "* " marks readings at or beyond either raw limit. The mark depends only
                        // on the limits, not on the alarm-enable flag.
                        if (plotPoint.getVal1() >= downloadLog.getVal1hi() || plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                            val11.append("* ");
                        }

                        val11.append(toTempuraterReportValStr(plotPoint.getVal1(), downloadLog));

                    } else {
                        // Error codes print as on the CSV, e.g. raw 32764 becomes E03.
                        val11.append("E" + errDf.format(32767 - plotPoint.getVal1()));
                    }
                } else {
                    break;
                }
            }

            // Right column: points 60 to 119, filled only when the page has more than 60 points.
            for (int i = 0; i < rowPerPacket; i++) {
                if (records.size() >= i + 1 + rowPerPacket) {

                    if (i != 0) {
                        index2.append("\n");
                        date2.append("\n");
                        time2.append("\n");
                        val12.append("\n");
                        val22.append("\n");
                        val32.append("\n");
                    }

                    index2.append(i + 1 + rowPerPacket + page * 120);
                    PlotPoint plotPoint = records.get(i + rowPerPacket);

                    date2.append(sdfD.format(plotPoint.getTime()));
                    time2.append(sdfT.format(plotPoint.getTime()));

                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() >= downloadLog.getVal1hi() || plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                            val12.append("* ");
                        }
                        val12.append(toTempuraterReportValStr(plotPoint.getVal1(), downloadLog));
                    } else {
                        val12.append("E" + errDf.format(32767 - plotPoint.getVal1()));
                    }
                } else {
                    break;
                }
            }


        } else if (downloadLog.getDeviceType() == 1) {
            // Both columns of a two-temperature device use the log's degree unit label.
            unit1 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());
            unit2 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());
            for (int i = 0; i < rowPerPacket; i++) {
                if (records.size() >= i + 1) {
                    if (i != 0) {
                        index1.append("\n");
                        date1.append("\n");
                        time1.append("\n");
                        val11.append("\n");
                        val21.append("\n");
                        val31.append("\n");


                    }

                    index1.append(i + 1 + page * 120);
                    PlotPoint plotPoint = records.get(i);

                    date1.append(sdfD.format(plotPoint.getTime()));
                    time1.append(sdfT.format(plotPoint.getTime()));


                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() >= downloadLog.getVal1hi() || plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                            val11.append("* ");
                        }
                        val11.append(toTempuraterReportValStr(plotPoint.getVal1(), downloadLog));
                    } else {
                        val11.append("E" + errDf.format(32767 - plotPoint.getVal1()));
                    }
                    if (plotPoint.getVal2() < 32667) {
                        if (plotPoint.getVal2() >= downloadLog.getVal2hi() || plotPoint.getVal2() <= downloadLog.getVal2lo()) {
                            val21.append("* ");
                        }
                        // The second temperature channel is checked against its own limits but
                        // converted with the shared degree unit.
                        val21.append(toTempuraterReportValStr(plotPoint.getVal2(), downloadLog));
                    } else {
                        val21.append("E" + errDf.format(32767 - plotPoint.getVal2()));
                    }

                } else {
                    break;
                }
            }

            for (int i = 0; i < rowPerPacket; i++) {
                if (records.size() >= i + 1 + rowPerPacket) {

                    if (i != 0) {
                        index2.append("\n");
                        date2.append("\n");
                        time2.append("\n");
                        val12.append("\n");
                        val22.append("\n");
                        val32.append("\n");
                    }

                    index2.append(i + 1 + rowPerPacket + page * 120);
                    PlotPoint plotPoint = records.get(i + rowPerPacket);

                    date2.append(sdfD.format(plotPoint.getTime()));
                    time2.append(sdfT.format(plotPoint.getTime()));

                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() >= downloadLog.getVal1hi() || plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                            val12.append("* ");
                        }
                        val12.append(toTempuraterReportValStr(plotPoint.getVal1(), downloadLog));
                    } else {
                        val12.append("E" + errDf.format(32767 - plotPoint.getVal1()));
                    }
                    if (plotPoint.getVal2() < 32667) {
                        if (plotPoint.getVal2() >= downloadLog.getVal2hi() || plotPoint.getVal2() <= downloadLog.getVal2lo()) {
                            val22.append("* ");
                        }
                        val22.append(toTempuraterReportValStr(plotPoint.getVal2(), downloadLog));
                    } else {
                        val22.append("E" + errDf.format(32767 - plotPoint.getVal2()));
                    }

                } else {
                    break;
                }
            }

        } else if (downloadLog.getDeviceType() == 2) {
            unit1 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());
            // Humidity columns are labelled "%RH" and shown in percent by toRhReportValStr.
            unit2 = "%RH";
            for (int i = 0; i < rowPerPacket; i++) {
                if (records.size() >= i + 1) {
                    if (i != 0) {
                        index1.append("\n");
                        date1.append("\n");
                        time1.append("\n");
                        val11.append("\n");
                        val21.append("\n");
                        val31.append("\n");
                    }

                    index1.append(i + 1 + page * 120);
                    PlotPoint plotPoint = records.get(i);

                    date1.append(sdfD.format(plotPoint.getTime()));
                    time1.append(sdfT.format(plotPoint.getTime()));

                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() >= downloadLog.getVal1hi() || plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                            val11.append("* ");
                        }
                        val11.append(toTempuraterReportValStr(plotPoint.getVal1(), downloadLog));
                    } else {
                        val11.append("E" + errDf.format(32767 - plotPoint.getVal1()));
                    }
                    if (plotPoint.getVal2() < 32667) {
                        if (plotPoint.getVal2() >= downloadLog.getVal2hi() || plotPoint.getVal2() <= downloadLog.getVal2lo()) {
                            val21.append("* ");
                        }
                        val21.append(toRhReportValStr(plotPoint.getVal2(), downloadLog));
                    } else {
                        val21.append("E" + errDf.format(32767 - plotPoint.getVal2()));
                    }
                } else {
                    break;
                }
            }

            for (int i = 0; i < rowPerPacket; i++) {
                if (records.size() >= i + 1 + rowPerPacket) {

                    if (i != 0) {
                        index2.append("\n");
                        date2.append("\n");
                        time2.append("\n");
                        val12.append("\n");
                        val22.append("\n");
                        val32.append("\n");
                    }

                    index2.append(i + 1 + rowPerPacket + page * 120);
                    PlotPoint plotPoint = records.get(i + rowPerPacket);

                    date2.append(sdfD.format(plotPoint.getTime()));
                    time2.append(sdfT.format(plotPoint.getTime()));


                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() >= downloadLog.getVal1hi() || plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                            val12.append("* ");
                        }

                        val12.append(toTempuraterReportValStr(plotPoint.getVal1(), downloadLog));
                    } else {
                        val12.append("E" + errDf.format(32767 - plotPoint.getVal1()));
                    }
                    if (plotPoint.getVal2() < 32667) {
                        if (plotPoint.getVal2() >= downloadLog.getVal2hi() || plotPoint.getVal2() <= downloadLog.getVal2lo()) {
                            val22.append("* ");
                        }
                        val22.append(toRhReportValStr(plotPoint.getVal2(), downloadLog));
                    } else {
                        val22.append("E" + errDf.format(32767 - plotPoint.getVal2()));
                    }
                } else {
                    break;
                }
            }


        } else if (downloadLog.getDeviceType() == 3) {
            unit1 = UnitConverter.temperatureUnit(downloadLog.getDegUnit());
            unit2 = "%RH";
            // The third column shows pressure in the log's pressure unit, checked against the
            // third channel's raw limits.
            unit3 = UnitConverter.pressureUnit(downloadLog.getPressureUnit());

            for (int i = 0; i < rowPerPacket; i++) {
                if (records.size() >= i + 1) {
                    if (i != 0) {
                        index1.append("\n");
                        date1.append("\n");
                        time1.append("\n");
                        val11.append("\n");
                        val21.append("\n");
                        val31.append("\n");
                    }

                    index1.append(i + 1 + page * 120);
                    PlotPoint plotPoint = records.get(i);

                    date1.append(sdfD.format(plotPoint.getTime()));
                    time1.append(sdfT.format(plotPoint.getTime()));

                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() >= downloadLog.getVal1hi() || plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                            val11.append("* ");
                        }

                        val11.append(toTempuraterReportValStr(plotPoint.getVal1(), downloadLog));
                    } else {
                        val11.append("E" + errDf.format(32767 - plotPoint.getVal1()));
                    }
                    if (plotPoint.getVal2() < 32667) {
                        if (plotPoint.getVal2() >= downloadLog.getVal2hi() || plotPoint.getVal2() <= downloadLog.getVal2lo()) {
                            val21.append("* ");
                        }
                        val21.append(toRhReportValStr(plotPoint.getVal2(), downloadLog));
                    } else {
                        val21.append("E" + errDf.format(32767 - plotPoint.getVal2()));
                    }
                    if (plotPoint.getVal3() < 32667) {
                        if (plotPoint.getVal3() >= downloadLog.getVal3hi() || plotPoint.getVal3() <= downloadLog.getVal3lo()) {
                            val31.append("* ");
                        }
                        val31.append(toPressureReportValStr(plotPoint.getVal3(), downloadLog));
                    } else {
                        val31.append("E" + errDf.format(32767 - plotPoint.getVal3()));
                    }
                } else {
                    break;
                }
            }

            for (int i = 0; i < rowPerPacket; i++) {
                if (records.size() >= i + 1 + rowPerPacket) {
                    if (i != 0) {
                        index2.append("\n");
                        date2.append("\n");
                        time2.append("\n");
                        val12.append("\n");
                        val22.append("\n");
                        val32.append("\n");
                    }
                    index2.append(i + 1 + rowPerPacket + page * 120);
                    PlotPoint plotPoint = records.get(i + rowPerPacket);
                    date2.append(sdfD.format(plotPoint.getTime()));
                    time2.append(sdfT.format(plotPoint.getTime()));
                    if (plotPoint.getVal1() < 32667) {
                        if (plotPoint.getVal1() >= downloadLog.getVal1hi() || plotPoint.getVal1() <= downloadLog.getVal1lo()) {
                            val12.append("* ");
                        }
                        val12.append(toTempuraterReportValStr(plotPoint.getVal1(), downloadLog));
                    } else {
                        val12.append("E" + errDf.format(32767 - plotPoint.getVal1()));
                    }
                    if (plotPoint.getVal2() < 32667) {
                        if (plotPoint.getVal2() >= downloadLog.getVal2hi() || plotPoint.getVal2() <= downloadLog.getVal2lo()) {
                            val22.append("* ");
                        }
                        val22.append(toRhReportValStr(plotPoint.getVal2(), downloadLog));
                    } else {
                        val22.append("E" + errDf.format(32767 - plotPoint.getVal2()));
                    }

                    if (plotPoint.getVal3() < 32667) {
                        if (plotPoint.getVal3() >= downloadLog.getVal3hi() || plotPoint.getVal3() <= downloadLog.getVal3lo()) {
                            val32.append("* ");
                        }
                        val32.append(toPressureReportValStr(plotPoint.getVal3(), downloadLog));
                    } else {
                        val32.append("E" + errDf.format(32767 - plotPoint.getVal3()));
                    }
                } else {
                    break;
                }
            }


        }

        // Unit labels are repeated above both columns, so each half of the page has its own
        // headings.
        form.setField("unit11", unit1);
        form.setField("unit21", unit2);
        form.setField("unit31", unit3);

        form.setField("unit12", unit1);
        form.setField("unit22", unit2);
        form.setField("unit32", unit3);


        form.setField("Index1", index1.toString());
        form.setField("Date1", date1.toString());
        form.setField("Time1", time1.toString());
        form.setField("val11", val11.toString());
        form.setField("val21", val21.toString());
        form.setField("val31", val31.toString());

        form.setField("Index2", index2.toString());
        form.setField("Date2", date2.toString());
        form.setField("Time2", time2.toString());
        form.setField("val12", val12.toString());
        form.setField("val22", val22.toString());
        form.setField("val32", val32.toString());


        // page is zero-based among record pages and page 1 is the summary, so index 0 prints "Page
        // 2 / totalPage".
        form.setField("page", "Page " + (page + 2) + " / " + totalPage);
        // The stamper must be closed before bos holds the complete page.
        stamper.close();
        reader.close();
        return bos.toByteArray();
    }


    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        // Fits the bitmap inside a square of maxImageSize while keeping its aspect ratio. 800×400
        // with a size of 200 gives ratio 0.25 and 200×100, while a smaller 100×50 image is
        // enlarged to 200×100.
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());


        // filter turns on bilinear filtering in createScaledBitmap. The source bitmap is neither
        // changed nor recycled here.
        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }


}
