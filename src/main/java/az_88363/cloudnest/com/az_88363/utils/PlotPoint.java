/*
 * One chart sample: a time and up to three short values.
 */
package az_88363.cloudnest.com.az_88363.utils;

import java.util.Date;

public class PlotPoint {

    short val1;
    short val2;
    short val3;

    Date time;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public short getVal1() {
        return val1;
    }

    public void setVal1(short val1) {
        this.val1 = val1;
    }

    public short getVal2() {
        return val2;
    }

    public void setVal2(short val2) {
        this.val2 = val2;
    }

    public short getVal3() {
        return val3;
    }

    public void setVal3(short val3) {
        this.val3 = val3;
    }

    /**
     * -1 marks a value never set, so channels a caller leaves alone read -1 rather than 0.
     */
    public PlotPoint(){
        setVal1((short)-1);
        setVal2((short)-1);
        setVal3((short)-1);
    }

}
