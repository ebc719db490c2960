/*
 * Holds one logger's identity, status, channel limits, alarm settings, unit codes and timing
 * settings as a plain mutable bean. The identity is a log id, serial, name and firmware string,
 * and there are high and low limits for three channels. No method does more than return or assign
 * its field, so nothing is validated, scaled or converted: values come out exactly as they went
 * in. The fields have package access, so code in the same package can read or write them without
 * the accessors.
 */
package az_88363.cloudnest.com.az_88363.utils.db;

public class DownloadLog {

    /**
     * Defaults to 0 until set, like every numeric field here, because the class has no constructor
     * that fills anything.
     */
    long logid;
    /**
     * Stays null until setDevsn is called, and the getter passes that null through; fwVer and
     * devname behave the same way.
     */
    String devsn;
    int status;

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    int deviceType;
    /**
     * These six fields give each of channels 1 to 3 a high and a low value, stored as raw ints
     * with no check that the high value is above the low one.
     */
    int val1hi;
    int val1lo;
    int val2hi;
    int val2lo;
    int val3hi;
    int val3lo;


    public int getVal1AlarmEnable() {
        return val1AlarmEnable;
    }

    public void setVal1AlarmEnable(int val1AlarmEnable) {
        this.val1AlarmEnable = val1AlarmEnable;
    }

    public int getVal2AlarmEnable() {
        return val2AlarmEnable;
    }

    public void setVal2AlarmEnable(int val2AlarmEnable) {
        this.val2AlarmEnable = val2AlarmEnable;
    }

    public int getVal3AlarmEnable() {
        return val3AlarmEnable;
    }

    public void setVal3AlarmEnable(int val3AlarmEnable) {
        this.val3AlarmEnable = val3AlarmEnable;
    }

    public int getIsAlarmHi1() {
        return isAlarmHi1;
    }

    public void setIsAlarmHi1(int isAlarmHi1) {
        this.isAlarmHi1 = isAlarmHi1;
    }

    public int getIsAlarmLo1() {
        return isAlarmLo1;
    }

    public void setIsAlarmLo1(int isAlarmLo1) {
        this.isAlarmLo1 = isAlarmLo1;
    }

    public int getIsAlarmHi2() {
        return isAlarmHi2;
    }

    public void setIsAlarmHi2(int isAlarmHi2) {
        this.isAlarmHi2 = isAlarmHi2;
    }

    public int getIsAlarmLo2() {
        return isAlarmLo2;
    }

    public void setIsAlarmLo2(int isAlarmLo2) {
        this.isAlarmLo2 = isAlarmLo2;
    }

    public int getIsAlarmHi3() {
        return isAlarmHi3;
    }

    public void setIsAlarmHi3(int isAlarmHi3) {
        this.isAlarmHi3 = isAlarmHi3;
    }

    public int getIsAlarmLo3() {
        return isAlarmLo3;
    }

    public void setIsAlarmLo3(int isAlarmLo3) {
        this.isAlarmLo3 = isAlarmLo3;
    }

    /**
     * There is one enable value per channel, held as an int rather than a boolean, so any number
     * can be stored.
     */
    int val1AlarmEnable;
    int val2AlarmEnable;
    int val3AlarmEnable;

    /**
     * There are six flags, one high and one low for each of the three channels, matching the
     * layout of the limit fields.
     */
    int isAlarmHi1;
    int isAlarmLo1;
    int isAlarmHi2;
    int isAlarmLo2;
    int isAlarmHi3;
    int isAlarmLo3;

    public int getPressureUnit() {
        return pressureUnit;
    }

    public void setPressureUnit(int pressureUnit) {
        this.pressureUnit = pressureUnit;
    }

    /**
     * A unit code stored exactly as given; nothing in this class maps it to a unit name.
     */
    int pressureUnit;

    public int getDegUnit() {
        return degUnit;
    }

    public void setDegUnit(int degUnit) {
        this.degUnit = degUnit;
    }

    int degUnit;

    public long getLogid() {
        return logid;
    }

    public void setLogid(long logid) {
        this.logid = logid;
    }

    public String getFwVer() {
        return fwVer;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    /**
     * Declared after its accessors, like several fields here; field order has no effect on the
     * accessors.
     */
    String fwVer;
    public String getDevsn() {
        return devsn;
    }

    public void setDevsn(String devsn) {
        this.devsn = devsn;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVal1hi() {
        return val1hi;
    }

    public void setVal1hi(int val1hi) {
        this.val1hi = val1hi;
    }

    public int getVal1lo() {
        return val1lo;
    }

    public void setVal1lo(int val1lo) {
        this.val1lo = val1lo;
    }

    public int getVal2hi() {
        return val2hi;
    }

    public void setVal2hi(int val2hi) {
        this.val2hi = val2hi;
    }

    public int getVal2lo() {
        return val2lo;
    }

    public void setVal2lo(int val2lo) {
        this.val2lo = val2lo;
    }

    public int getVal3hi() {
        return val3hi;
    }

    public void setVal3hi(int val3hi) {
        this.val3hi = val3hi;
    }

    public int getVal3lo() {
        return val3lo;
    }

    public void setVal3lo(int val3lo) {
        this.val3lo = val3lo;
    }

    public int getSamplerate() {
        return samplerate;
    }

    public void setSamplerate(int samplerate) {
        this.samplerate = samplerate;
    }

    public int getStartdelay() {
        return startdelay;
    }

    public void setStartdelay(int startdelay) {
        this.startdelay = startdelay;
    }

    public int getAlarmdelay() {
        return alarmdelay;
    }

    public void setAlarmdelay(int alarmdelay) {
        this.alarmdelay = alarmdelay;
    }

    public int getAlarmtype() {
        return alarmtype;
    }

    public void setAlarmtype(int alarmtype) {
        this.alarmtype = alarmtype;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    /**
     * Five int settings share one declaration, and each still has its own getter and setter above.
     */
    int samplerate, startdelay, alarmdelay, alarmtype, alarm;
    String devname;



}
