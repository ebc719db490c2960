/*
 * Holds the setup for a chart of up to three series: a title, a unit and short min/max bounds for
 * each series, the list of points, and how many axes are in use. Attaching a download log reads
 * its device type and fills titles, units and axis count from it. Bounds and points are set
 * separately through their own setters.
 */
package az_88363.cloudnest.com.az_88363.utils;

import az_88363.cloudnest.com.az_88363.utils.db.DownloadLog;

import java.util.List;

public class PlotData {
    String title1;
    String title2;
    String title3;

    String unit1;
    String unit2;
    String unit3;

    public String getTitle1() {
        return title1;
    }

    public void setTitle1(String title1) {
        this.title1 = title1;
    }

    public String getTitle2() {
        return title2;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public String getTitle3() {
        return title3;
    }

    public void setTitle3(String title3) {
        this.title3 = title3;
    }

    public String getUnit1() {
        return unit1;
    }

    public void setUnit1(String unit1) {
        this.unit1 = unit1;
    }

    public String getUnit2() {
        return unit2;
    }

    public void setUnit2(String unit2) {
        this.unit2 = unit2;
    }

    public String getUnit3() {
        return unit3;
    }

    public void setUnit3(String unit3) {
        this.unit3 = unit3;
    }

    /**
     * Not created here; stays null until setPlotPoins is called.
     */
    List<PlotPoint> plotPoins;

    public List<PlotPoint> getPlotPoins() {
        return plotPoins;
    }

    public void setPlotPoins(List<PlotPoint> plotPoins) {
        this.plotPoins = plotPoins;
    }

    /**
     * 1 to 3 after a known meter type is applied; stays 0 if none is.
     */
    int axisNum;

    public int getAxisNum() {
        return axisNum;
    }

    public void setAxisNum(int axisNum) {
        this.axisNum = axisNum;
    }

    short minVal1;
    short minVal2;
    short minVal3;
    short maxVal1;
    short maxVal2;
    short maxVal3;

    public short getMinVal1() {
        return minVal1;
    }

    public void setMinVal1(short minVal1) {
        this.minVal1 = minVal1;
    }

    public short getMinVal2() {
        return minVal2;
    }

    public void setMinVal2(short minVal2) {
        this.minVal2 = minVal2;
    }

    public short getMinVal3() {
        return minVal3;
    }

    public void setMinVal3(short minVal3) {
        this.minVal3 = minVal3;
    }

    public short getMaxVal1() {
        return maxVal1;
    }

    public void setMaxVal1(short maxVal1) {
        this.maxVal1 = maxVal1;
    }

    public short getMaxVal2() {
        return maxVal2;
    }

    public void setMaxVal2(short maxVal2) {
        this.maxVal2 = maxVal2;
    }

    public short getMaxVal3() {
        return maxVal3;
    }

    public void setMaxVal3(short maxVal3) {
        this.maxVal3 = maxVal3;
    }

    DownloadLog downloadLog;

    public DownloadLog getDownloadLog() {
        return downloadLog;
    }

    /**
     * downloadLog must be non-null, because its device type is read right after it is stored.
     */
    public void setDownloadLog(DownloadLog downloadLog) {
        this.downloadLog = downloadLog;
        setMeterType( downloadLog.getDeviceType() );
    }
    /**
     * Type 0 sets only T1 in F with one axis; 1 adds T2 in F; 2 adds RH in %; 3 adds RH in % and P
     * in hpa with three axes. Any other value changes nothing. Fields are only set, never cleared,
     * so going from type 3 to type 1 leaves title3 and unit3 in place while the axis count drops
     * to 2.
     */
    public  void setMeterType( int meterType){
       if( meterType ==0 ){
           setTitle1( "T1");
           setUnit1("F");

           setAxisNum(1);
       } if( meterType ==1 ){
           setTitle1( "T1");
           setUnit1("F");
           setTitle2( "T2");
           setUnit2( "F");

           setAxisNum(2);
       }else if( meterType ==2 ){
           setTitle1( "T1");
           setUnit1("F");
           setTitle2( "RH");
           setUnit2( "%");

           setAxisNum(2);
       }else if( meterType ==3 ){
           setTitle1( "T1");
           setUnit1("F");
           setTitle2( "RH");
           setUnit2( "%");
           setTitle3("P");
           setUnit3("hpa");

           setAxisNum(3);
       }
    }

}
