/*
 * Stores readings downloaded from a logging device in a local SQLite database and turns them into
 * lists and chart data. Each download session is one downloadLog row whose generated logid tags
 * every record row saved for it, so addDownloadLog runs first to obtain the id that addRecords
 * then uses. Methods that run SQL each open their own helper on the given Context and close it
 * when done, and most public methods are synchronized on the class so their calls do not
 * interleave. Readers map rows through the toXxx cursor converters, or, in listRecordsToPlot,
 * average and convert readings into a string for a chart.
 */
package az_88363.cloudnest.com.az_88363.utils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import az_88363.cloudnest.com.az_88363.utils.PlotData;
import az_88363.cloudnest.com.az_88363.utils.PlotPoint;
import az_88363.cloudnest.com.az_88363.utils.unitconverter.UnitConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

public class DbUtil extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "data.db";
    /**
     * onUpgrade does nothing, so raising this number keeps the existing tables exactly as they
     * are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each static method builds a new helper with this constructor; SQLiteOpenHelper opens data.db
     * only on the first getReadableDatabase or getWritableDatabase call.
     */
    public DbUtil(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    //创建表
    @Override
    public void onCreate(SQLiteDatabase db) {
        // record holds one row per reading, tied to its session by logid; time is stored as epoch
        // milliseconds, which is why listRecords can compare it with Date.getTime() values
        // directly.
        String sql = "create table record (" +
                "recordid INTEGER PRIMARY KEY AUTOINCREMENT " +
                ",logid INTEGER " +
                " ,devsn VARCHAR(20)" +
                " ,val1  INTEGER" +
                " ,val2  INTEGER" +
                " ,val3  INTEGER" +
                " ,time DATETIME " +
                ");\n";
        db.execSQL(sql);
        // downloadLog holds one row per session with the device settings; addDownloadLog inserts
        // status 0 and setLogReaded sets it to 1.
        sql = "create table downloadLog (" +
                "logid INTEGER PRIMARY KEY AUTOINCREMENT" +
                " ,devsn VARCHAR(20) " +
                " ,status INTEGER " +
                " ,devicetype int" +
                " ,val1alarm  INTEGER" +
                " ,val1hi  INTEGER" +
                " ,val1lo  INTEGER" +
                " ,val2alarm  INTEGER" +
                " ,val2hi  INTEGER" +
                " ,val2lo  INTEGER" +
                " ,val3alarm  INTEGER" +
                " ,val3hi  INTEGER" +
                " ,val3lo  INTEGER" +
                " ,samplerate  INTEGER" +
                " ,startdelay  INTEGER" +
                " ,alarmdelay  INTEGER" +
                " ,alarmtype  INTEGER" +
                " ,alarm  INTEGER" +
                ", devname TEXT" +
                ", degunit  INTEGER " +
                ",pressureunit  INTEGER" +
                ", isAlarmHi1  INTEGER" +
                ", isAlarmLo1  INTEGER" +
                ", isAlarmHi2  INTEGER" +
                ", isAlarmLo2  INTEGER" +
                ", isAlarmHi3  INTEGER" +
                ", isAlarmLo3  INTEGER" +
                ", fwVer  TEXT " +
                ");\n";
        db.execSQL(sql);
    }

    //版本更新
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Runs a read query on the helper's readable database and returns the open cursor; callers
     * close the cursor before closing the helper.
     */
    private Cursor query(String sql, String[] args) {
        SQLiteDatabase sqlite = this.getReadableDatabase();

        return sqlite.rawQuery(sql, args);
    }

    /**
     * Runs one write statement with bound arguments and no transaction of its own, so a loop
     * calling it commits each row separately.
     */
    private void executeSQL(String sql, Object args[]) {
        SQLiteDatabase sqlite = this.getWritableDatabase();
        sqlite.execSQL(sql, args);
    }

    //=================record
    static final int maxRecords = 50;
    /**
     * Progress counter for the batch addRecords is writing: reset to 0 at the start and raised
     * after each insert; volatile so another thread calling getNowSaveRecords sees the latest
     * count.
     */
    static volatile int nowSaveRecords = 0;

    public static int getNowSaveRecords() {
        return nowSaveRecords;
    }

    //添加下载记录数据
    public static synchronized void addRecords(long logid, String devsn, List<DataRecord> records, Context context) {

        // Resetting here means a reader sees 0 until the first row is written, then the count
        // climbs to records.size().
        nowSaveRecords = 0;

        String sql = "INSERT INTO record(logid,devsn, val1, val2, val3, time) VALUES(?,?,?,?,?,?)";
        DbUtil db = new DbUtil(context);

        for (DataRecord record : records) {

            // The time is bound as epoch milliseconds; every row of the batch gets the same logid
            // and devsn.
            db.executeSQL(sql, new Object[]{logid, devsn, record.getVal1(), record.getVal2(), record.getVal3(),
                    record.getTime().getTime()});

            nowSaveRecords++;
        }
        db.close();

    }

    ;

    //光标转换为下载记录
    static DataRecord toDataRecord(Cursor cursor) {

        // The cursor must list val1, val2, val3 and time in that order; toDataRecordWithLogid
        // also expects logid as column 4.
        Log.d("toDataRecord","cursor.getShort(2)  ["+cursor.getShort(2)+"]");

        DataRecord result = new DataRecord();

        result.setVal(0, cursor.getShort(0));//val1

        result.setVal(1, cursor.getShort(1));//val2

        result.setVal(2, cursor.getShort(2));//val3

        result.setTime(new Date(cursor.getLong(3)));

        return result;
    }

    /**
     * Same column layout as toDataRecord plus logid in column 4, matching the five-column SELECT
     * in the date-range listRecords.
     */
    static DataRecord toDataRecordWithLogid(Cursor cursor) {
        DataRecord result = new DataRecord();
        result.setVal(0, cursor.getShort(0));//val1
        result.setVal(1, cursor.getShort(1));//val2
        result.setVal(2, cursor.getShort(2));//val3
        result.setTime(new Date(cursor.getLong(3)));
        result.setLogid(cursor.getLong(4));
        return result;
    }

    //光标转换为绘图点
    static PlotPoint toPlotPoint(Cursor cursor) {
        // Reads the same four columns as toDataRecord, but into a PlotPoint.
        PlotPoint result = new PlotPoint();
        result.setVal1(cursor.getShort(0));
        result.setVal2(cursor.getShort(1));
        result.setVal3(cursor.getShort(2));
        result.setTime(new Date(cursor.getLong(3)));
        return result;
    }

    //读取设备上的下载数据
    public static synchronized List<DataRecord> listRecords(Context context, String devsn, Date startTime, Date endTime) {

        // A null start becomes 1 January 2000 in local time, because this deprecated constructor
        // counts years from 1900 (2000 - 1900 = 100); a null end becomes now. Both bounds are
        // inclusive.
        if (startTime == null) startTime = new Date(2000 - 1900, 0, 1);
        if (endTime == null) endTime = new Date();
        List<DataRecord> objs = new ArrayList<DataRecord>();

        DbUtil db = new DbUtil(context);

        // Times are compared as milliseconds; devsn is bound as a parameter, and String.valueOf
        // turns a null devsn into the text "null".
        Cursor cursor = db.query("SELECT  val1, val2, val3, time, logid FROM record WHERE devsn=? AND time>=" + startTime.getTime() + " AND time<="
                + endTime.getTime() + " ORDER  BY time ASC", new String[]{String.valueOf(devsn)});

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DataRecord obj = toDataRecordWithLogid(cursor);
            objs.add(obj);
            cursor.moveToNext();
        }
        cursor.close();

        db.close();

        return objs;
    }

    ;

    //读取设备上的下载数据
    public static synchronized List<DataRecord> listRecords(Context context, long logid) {

        List<DataRecord> objs = new ArrayList<DataRecord>();

        DbUtil db = new DbUtil(context);

        // Reads one session in time order using the four-column layout that toDataRecord expects,
        // so the returned records carry no logid.
        Cursor cursor = db.query("SELECT  val1, val2, val3, time FROM record WHERE logid=" + logid + " ORDER BY time ASC", new String[0]);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DataRecord obj = toDataRecord(cursor);

            objs.add(obj);
            cursor.moveToNext();
        }
        cursor.close();

        db.close();

        return objs;
    }

    ;


    //获取绘图数据
    public static synchronized PlotData listRecordsToPlotData(Context context, long logid) {

        PlotData result = new PlotData();

        //处理最小值和最大值
        short minVal1 = Short.MAX_VALUE, minVal2 = Short.MAX_VALUE, minVal3 = Short.MAX_VALUE;
        // Min starts at the largest short and max at the smallest, so the first valid reading
        // replaces both; a channel with no valid reading comes back with min 32767 and max -32768.
        short maxVal1 = Short.MIN_VALUE, maxVal2 = Short.MIN_VALUE, maxVal3 = Short.MIN_VALUE;

        // Fetched before the helper below is opened; it is null when no log has this logid and is
        // passed into the result unchanged.
        DownloadLog downloadLog = DbUtil.getDownloadLog(context, logid);

        List<PlotPoint> objs = new ArrayList<PlotPoint>();

        DbUtil db = new DbUtil(context);

        Cursor cursor = db.query("SELECT  val1, val2, val3, time FROM record WHERE logid=" + logid + " ORDER BY time ASC", new String[0]);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            PlotPoint obj = toPlotPoint(cursor);

            // Every point is kept for plotting, including readings at or above 32667; only the
            // min/max tracking skips those.
            objs.add(obj);

            //val1
            if (obj.getVal1() < 32667) {
                // For example, val1 readings 250, 32765 and 240 give min 240 and max 250, because
                // 32765 is not below 32667.
                if (minVal1 > obj.getVal1()) minVal1 = obj.getVal1();
                if (maxVal1 < obj.getVal1()) maxVal1 = obj.getVal1();
            }

            //val2
            if (obj.getVal2() < 32667) {
                if (minVal2 > obj.getVal2()) minVal2 = obj.getVal2();
                if (maxVal2 < obj.getVal2()) maxVal2 = obj.getVal2();
            }

            //val3
            if (obj.getVal3() < 32667) {
                if (minVal3 > obj.getVal3()) minVal3 = obj.getVal3();
                if (maxVal3 < obj.getVal3()) maxVal3 = obj.getVal3();
            }

            cursor.moveToNext();
        }

        cursor.close();

        db.close();

        //结果赋值
        result.setPlotPoins(objs);

        result.setMinVal1(minVal1);
        result.setMinVal2(minVal2);
        result.setMinVal3(minVal3);
        result.setMaxVal1(maxVal1);
        result.setMaxVal2(maxVal2);
        result.setMaxVal3(maxVal3);
        result.setDownloadLog(downloadLog);

        return result;
    }

    ;

    //获取绘图数据
    public static String listRecordsToPlot(long logid, boolean isFilter, Context context) {

        // Reads the session in time order; the records are changed in place below, and this list
        // is built fresh for this call.
        List<DataRecord> records = listRecords(context, logid);

        JSONArray rows = new JSONArray();

        Date downloadTime = new Date();

        DownloadLog downloadLog = getDownloadLog(context, logid);
        // A missing log gives device type 0, which selects the single-channel row layout below.
        int meterType = downloadLog == null ? 0 : downloadLog.getDeviceType();

        // With more than 50 records and filtering on, the list is replaced by exactly 50 averaged
        // points; otherwise every record is written as it is.
        if (records.size() > maxRecords && isFilter) {//记录需要过滤

            List<DataRecord> allRecords = records;

            records = new ArrayList<DataRecord>();

            int bucketStart = 0, bucketEnd = 0;

            for (int i = 1; i <= maxRecords; i++) {

                // Bucket ends come from integer division, so bucket sizes differ by at most one.
                // For 120 records, i=1 gives 120*1/50 = 2, i=2 gives 4, i=3 gives 360/50 = 7 and
                // i=50 gives 120, so each record lands in exactly one bucket.
                bucketEnd = allRecords.size() * i / maxRecords;

                int sum1 = 0, sum2 = 0, sum3 = 0;

                int count1 = 0, count2 = 0, count3 = 0;

                for (int j = bucketStart; j < bucketEnd; j++) {
                    DataRecord record = allRecords.get(j);
                    // Readings at or above 32667 are left out of both the sum and the count, so
                    // they do not pull the average.
                    if (record.getVal1() < 32667) {
                        sum1 += record.getVal1();
                        count1++;
                    }
                    ;
                    if (record.getVal2() < 32667) {
                        sum2 += record.getVal2();
                        count2++;
                    }
                    ;
                    if (record.getVal3() < 32667) {
                        sum3 += record.getVal3();
                        count3++;
                    }
                    ;

                }

                ;

                //取值
                DataRecord recordNew = new DataRecord();
                // Each averaged point takes the time of the last record in its bucket; bucketEnd is
                // at least 1 here because size() is over 50, so no bucket is empty.
                recordNew.setTime(allRecords.get(bucketEnd - 1).getTime());
                // Integer division truncates toward zero, e.g. 215 and 218 average to 433 / 2 =
                // 216; a channel with no counted reading in the bucket becomes 0.
                recordNew.setVal(0, (short) (count1 == 0 ? 0 : (sum1 / count1)));
                recordNew.setVal(1, (short) (count2 == 0 ? 0 : (sum2 / count2)));
                recordNew.setVal(2, (short) (count3 == 0 ? 0 : (sum3 / count3)));

                records.add(recordNew);

                bucketStart = bucketEnd;
            }
            ;
        }
        ;

        for (DataRecord record : records) {
            JSONArray row = new JSONArray();

            try {
                // Each row starts with the time in epoch milliseconds, followed by one value for
                // each channel the device type uses.
                row.put(record.getTime().getTime());

                //val1通道
                if (record.getVal1() >= 32667) {
                    //温度 32767-XX
                    if ((32767 - record.getVal1()) == 2)//短接
                         record.setVal(0,(short)-220) ;
                    else if ((32767 - record.getVal1()) == 3)//开路
                         record.setVal(0,(short)1580) ;
                    else  record.setVal(0,(short)1580) ;
                }
                ;
                // A val1 at or above 32667 has already been replaced: a stored 32765 gives 32767 -
                // 32765 = 2 and becomes -220, and any other offset gets 1580. The temperature is
                // then converted with the log's degree unit.
                if (record.getVal1() < 32667) {
                    row.put(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), record.getVal1()));
                } else {
                    row.put(-9999);
                }


                //val2通道
                if(meterType == 1){
                    // Type 1 has a second temperature channel, replaced and converted the same way
                    // as val1.
                    if (record.getVal2() >= 32667) {
                        //温度 32767-XX
                        if ((32767 - record.getVal2()) == 2)//短接
                             record.setVal(1,(short)-220) ;
                        else if ((32767 - record.getVal2()) == 3)//开路
                             record.setVal(1,(short)1580) ;
                        else  record.setVal(1,(short)1580) ;
                    }
                    ;

                    if (record.getVal2() < 32667) {
                        if(meterType == 1){
                            row.put(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), record.getVal2()));
                        }else{
                            row.put(record.getVal2() / 10.0);
                        }
                    } else {
                        row.put(-9999);
                    }
                }

                //TH
                if(meterType == 2 || meterType == 3) {
                    //val2通道
                    if (record.getVal2() >= 32667) {
                        // For types 2 and 3 the second channel uses other replacements (0 for
                        // offset 2, 1000 otherwise) and is written divided by 10, so a stored 456
                        // becomes 45.6.
                        if ((32767 - record.getVal2()) == 2)
                            record.setVal(1,(short)0) ;
                        else if ((32767 - record.getVal2()) == 3)
                            record.setVal(1,(short)1000) ;
                        else  record.setVal(1,(short)1000) ;
                    }
                    ;

                    if (record.getVal2() < 32667) {
                        if(meterType == 1){
                            row.put(UnitConverter.temperatureConvert(downloadLog.getDegUnit(), record.getVal2()));
                        }else{
                            row.put(record.getVal2() / 10.0);
                        }
                    } else {
                        row.put(-9999);
                    }
                }

                //TPH
                if(meterType == 3) {
                    //val3通道
                    if (record.getVal3() >= 32667) {
                        // Type 3 adds a third channel: offset 2 becomes 3000, any other offset
                        // 11000, and the value is converted with the log's pressure unit.
                        if ((32767 - record.getVal3()) == 2)
                            record.setVal(2,(short)3000) ;
                        else if ((32767 - record.getVal3()) == 3)
                            record.setVal(2,(short)11000) ;
                        else  record.setVal(2,(short)11000) ;
                    }
                    ;

                    if (record.getVal3() < 32667) {
                        row.put(UnitConverter.pressureConvert(downloadLog.getPressureUnit(), record.getVal3()));
                    } else {
                        row.put(-9999);
                    }
                }

                // The row is added only after every channel is written; if any step throws, the
                // exception is printed and this row is left out of the output.
                rows.put(row);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        ;

        try {
            // Pauses the calling thread for one second before the result is built; an interrupt is
            // only printed and the method goes on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //设备类型
        String titleData="[]";
        // A missing log or any device type other than 0 to 3 leaves an empty title list, which
        // the chart page shows as no data.
        if (meterType == 0 && downloadLog != null) {

            // Titles use unquoted keys, so they are JavaScript object literals rather than strict
            // JSON; the list has one entry for each value column in a row.
            titleData = "[{title:\"T1\",unit:\"" + UnitConverter.temperatureUnit(downloadLog.getDegUnit()) + "\"}]";
        } else if (meterType == 1) {

            titleData = "[{title:\"T1\",unit:\"" + UnitConverter.temperatureUnit(downloadLog.getDegUnit()) +
                    "\"},{title:\"T2\",unit:\"" + UnitConverter.temperatureUnit(downloadLog.getDegUnit()) + "\"}]";
        } else if (meterType == 2) {//TH

            titleData = "[{title:\"T1\",unit:\"" + UnitConverter.temperatureUnit(downloadLog.getDegUnit()) +
                    "\"},{title:\"RH\",unit:\"%\"}]";
        } else if (meterType == 3) {//TPH

            titleData = "[{title:\"T1\",unit:\"" + UnitConverter.temperatureUnit(downloadLog.getDegUnit()) +
                    "\"},{title:\"RH\",unit:\"%\"},{title:\"P\",unit:\"" + UnitConverter.pressureUnit(downloadLog.getPressureUnit()) + "\"}]";
        }

        //处理时区问题
        TimeZone timeZone = TimeZone.getDefault();

        // The result has three comma-separated parts: titles, rows, and the default zone's raw UTC
        // offset in milliseconds, e.g. 28800000 for UTC+8; getRawOffset ignores daylight saving.
        return titleData + "," + rows.toString() + "," + timeZone.getRawOffset();//时区偏移
    }

    ;


//===============DownloadLog===============

    //添加下载记录
    public static synchronized long addDownloadLog(String devsn, int val1alarm, int val1hi, int val1lo, int isAlarmHi1, int isAlarmLo1,
                                                   int val2alarm, int val2hi,int val2lo,  int isAlarmHi2, int isAlarmLo2,
                                                   int val3alarm, int val3hi, int val3lo, int isAlarmHi3, int isAlarmLo3,
                                                   int samplerate, int startdelay, int alarmdelay,
                                                   int alarmtype, int isAlarm, String devname, int degunit, int pressureunit, int devicetype,
                                                   String fwVer, Context context) {
        // Stays -1 only if the MAX query returns no row.
        long logid = -1;

        String sql = "INSERT INTO downloadLog(devsn, status, devicetype, " +
                "val1alarm, val1hi, val1lo, val2alarm, val2hi, val2lo, " +
                "val3alarm, val3hi, val3lo, " +
                "samplerate, startdelay, alarmdelay, alarmtype, alarm, devname, degunit,  pressureunit ," +
                " isAlarmHi1,  isAlarmLo1, isAlarmHi2,  isAlarmLo2, isAlarmHi3,  isAlarmLo3, " +
                "fwVer ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        DbUtil db = new DbUtil(context);

        //插入数据
        db.executeSQL(sql, new Object[]{devsn, 0, devicetype, val1alarm, val1hi, val1lo,
                                        val2alarm, val2hi, val2lo, val3alarm, val3hi, val3lo,
                                        samplerate, startdelay, alarmdelay, alarmtype, isAlarm,
                                        devname, degunit, pressureunit,isAlarmHi1, isAlarmLo1, isAlarmHi2, isAlarmLo2, isAlarmHi3, isAlarmLo3,
                                        fwVer});

        // The new id is read back as the largest logid; with AUTOINCREMENT that is the row just
        // inserted, and since this is the only method that inserts into downloadLog and it is
        // synchronized on the class, no other insert from this class can come between the two
        // statements.
        Cursor cursor = db.query("SELECT MAX(logid) FROM downloadLog ", new String[0]);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            logid = cursor.getLong(0);
        }
        cursor.close();

        db.close();
        return logid;
    }

    ;

    //设置记录已读
    public static synchronized void setLogReaded(String devsn, Context context) {
        // Marks every log of the device as read, not a single session.
        String sql = "UPDATE  downloadLog SET status=? WHERE devsn=?";

        DbUtil db = new DbUtil(context);

        db.executeSQL(sql, new Object[]{1, devsn});

        db.close();
    }

    //光标转换为下载记录
    static DownloadLog toDownloadLog(Cursor cursor) {
        // Column indexes follow the SELECT lists in listDownloadLog and getDownloadLog, which keep
        // the same order; columns 18 to 20 are val1alarm to val3alarm, stored as the alarm-enable
        // flags.
        DownloadLog result = new DownloadLog();
        result.setLogid(cursor.getLong(0));
        result.setDevsn(cursor.getString(1));
        result.setStatus(cursor.getInt(2));
        result.setDeviceType(cursor.getInt(3));
        result.setVal1hi(cursor.getInt(4));
        result.setVal1lo(cursor.getInt(5));
        result.setVal2hi(cursor.getInt(6));
        result.setVal2lo(cursor.getInt(7));
        result.setVal3hi(cursor.getInt(8));
        result.setVal3lo(cursor.getInt(9));
        result.setSamplerate(cursor.getInt(10));
        result.setStartdelay(cursor.getInt(11));
        result.setAlarmdelay(cursor.getInt(12));
        result.setAlarmtype(cursor.getInt(13));
        result.setAlarm(cursor.getInt(14));
        result.setDevname(cursor.getString(15));
        result.setDegUnit(cursor.getInt(16));
        result.setPressureUnit(cursor.getInt(17));
        result.setVal1AlarmEnable(cursor.getInt(18));
        result.setVal2AlarmEnable(cursor.getInt(19));
        result.setVal3AlarmEnable(cursor.getInt(20));
        result.setIsAlarmHi1(cursor.getInt(21));
        result.setIsAlarmLo1(cursor.getInt(22));
        result.setIsAlarmHi2(cursor.getInt(23));
        result.setIsAlarmLo2(cursor.getInt(24));
        result.setIsAlarmHi3(cursor.getInt(25));
        result.setIsAlarmLo3(cursor.getInt(26));
        result.setFwVer(cursor.getString(27));

        return result;
    }

    //读取下载记录
    public static synchronized List<DownloadLog> listDownloadLog(Context context, String devsn) {
        List<DownloadLog> objs = new ArrayList<DownloadLog>();

        DbUtil db = new DbUtil(context);

        // Newest session first, since logid grows with each insert.
        Cursor cursor = db.query("SELECT  logid, devsn, status, devicetype, val1hi ," +
                " val1lo, val2hi , val2lo, val3hi , val3lo, samplerate, " +
                "startdelay, alarmdelay, alarmtype, alarm, devname, degunit,  pressureunit , " +
                "val1alarm, val2alarm, val3alarm , isAlarmHi1,  isAlarmLo1, isAlarmHi2,  isAlarmLo2, isAlarmHi3,  isAlarmLo3," +
                " fwVer " +
                " FROM downloadLog WHERE " +
                "devsn=?  ORDER  BY logid DESC", new String[]{String.valueOf(devsn)});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DownloadLog obj = toDownloadLog(cursor);
            objs.add(obj);
            cursor.moveToNext();
        }
        cursor.close();

        db.close();

        return objs;
    }

    ;

    //获取下载信息
    public static synchronized DownloadLog getDownloadLog(Context context, long logid) {
        DownloadLog obj = null;

        DbUtil db = new DbUtil(context);

        // Converts at most the first matching row; obj stays null when no log has this logid.
        Cursor cursor = db.query("SELECT  logid, devsn, status, devicetype, val1hi " +
                ", val1lo, val2hi , val2lo, val3hi , val3lo, samplerate, startdelay, " +
                "alarmdelay, alarmtype, alarm, devname, degunit,  pressureunit " +
                ", val1alarm, val2alarm, val3alarm , isAlarmHi1,  isAlarmLo1, isAlarmHi2,  isAlarmLo2, isAlarmHi3,  isAlarmLo3, " +
                "fwVer     FROM downloadLog WHERE logid=" + logid, new String[0]);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            obj = toDownloadLog(cursor);
            break;
        }
        cursor.close();

        db.close();

        return obj;
    }

    ;

    //删除下载记录和记录信息
    public static synchronized void delDownloadLog(long logid, Context context) {
        String sql = "DELETE FROM  downloadLog WHERE logid=?";

        DbUtil db = new DbUtil(context);

        // Removes the log row and then every record with the same logid, as two separate
        // statements.
        db.executeSQL(sql, new Object[]{logid});

        sql = "DELETE FROM  record WHERE logid=?";

        db.executeSQL(sql, new Object[]{logid});

        db.close();
    }

    ;
}
