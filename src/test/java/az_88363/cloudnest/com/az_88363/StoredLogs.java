package az_88363.cloudnest.com.az_88363;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import az_88363.cloudnest.com.az_88363.utils.db.DataRecord;
import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;

/** Test data: a read-out log stored through DbUtil the way FragmentReadOut stores one. */
public final class StoredLogs {
    /**
     * Static helpers only.
     */
    private StoredLogs() {}

    /**
     * Stores a log and its readings and returns its logid. limits is {hi1, lo1, hi2, lo2, hi3, lo3}
     * in raw units (°F×10, %×10, hPa×10), each pair's alarm on, or null for no alarms. values[i] is
     * reading i's val1, val2, val3; reading i is taken at start + i × sampleRate seconds.
     */
    public static long add(Context context, String devsn, String devname, int meterType, int degUnit,
                           int[] limits, Date start, int sampleRate, short[][] values) {
        // With null limits, all six limits are 0 and every alarm switch is 0. Otherwise all three
        // channel switches are 1.
        int[] l = limits == null ? new int[6] : limits;
        int on = limits == null ? 0 : 1;
        // Each channel takes its switch, its high limit, its low limit and two zeros, in channel
        // order.
        long logid = DbUtil.addDownloadLog(devsn, on, l[0], l[1], 0, 0, on, l[2], l[3], 0, 0, on, l[4], l[5], 0, 0,
                sampleRate, 0, 0, 0, 0, devname, degUnit, 0, meterType, "V 1_0", context);
        List<DataRecord> records = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            DataRecord record = new DataRecord();
            // v is the channel index, so a reading may carry 1, 2 or 3 values.
            for (int v = 0; v < values[i].length; v++) {
                record.setVal(v, values[i][v]);
            }
            // For example, sampleRate 600 and i = 3 give start + 1,800,000 ms, 30 minutes later. i
            // × sampleRate is an int product before the long multiply.
            record.setTime(new Date(start.getTime() + i * sampleRate * 1000L));
            records.add(record);
        }
        DbUtil.addRecords(logid, devsn, records, context);
        return logid;
    }
}
