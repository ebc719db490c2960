package az_88363.cloudnest.com.az_88363.utils.db;

import java.util.Date;

/**
 * One logged sample: a row of the record table, its three channel values, its time and the
 * downloadLog row (logid) it belongs to.
 */
public class DataRecord {

    long logid;
    /**
     * Always three channels; a channel never set reads as 0.
     */
    short[] vals = new short[3];
    Date time;

    public long getLogid() {
        return logid;
    }

    public void setLogid(long logid) {
        this.logid = logid;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * Sets channel index 0..2 (val1..val3).
     */
    public void setVal(int index, short val) {
        // An index outside 0..2 throws ArrayIndexOutOfBoundsException.
        vals[index] = val;
    }

    public short getVal1() {
        return vals[0];
    }

    public short getVal2() {
        return vals[1];
    }

    public short getVal3() {
        return vals[2];
    }
}
