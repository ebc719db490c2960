/*
 * Renders logged readings into a white bitmap line chart with up to three colored value axes and a
 * time axis. drawChart picks a layout from the download log's device type and reduces long point
 * lists to 500 averaged points. For each channel it computes an axis range from the data and any
 * enabled alarm thresholds and registers the axis on a DrawChartUtil. It then draws the frame and
 * tick labels, then dashed alarm lines, then the data segments. DrawChartUtil holds the canvas and
 * axis list; every axis must be added before drawChartBasic, which fixes the plot's horizontal
 * bounds that later line drawing needs. Y_AxisData maps a value to a chart y that grows upward,
 * and the helpers flip it to canvas pixels.
 */
package az_88363.cloudnest.com.az_88363.utils.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Log;

import az_88363.cloudnest.com.az_88363.utils.FileUtil;
import az_88363.cloudnest.com.az_88363.utils.PlotData;
import az_88363.cloudnest.com.az_88363.utils.PlotPoint;
import az_88363.cloudnest.com.az_88363.utils.db.DownloadLog;
import az_88363.cloudnest.com.az_88363.utils.unitconverter.UnitConverter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Has only static members plus nested helper types; drawChart is the entry point.
 */
public class ChartUtil {
    private static final String TAG = "ChartUtil";

    /**
     * Default bitmap size for the two-argument drawChart; with height 405 the plot spans chart y
     * 40 to 380.
     */
    private static final int chartDefaultW = 850;
    private static final int chartDefaultH = 405;
    /**
     * Stroke width for data lines in the dual, TH and THP layouts; the single-channel layout sets
     * 1f directly.
     */
    private static final float chartLineWidth = 1;
    /**
     * Axis and line colors: color1 goes to temperature, color2 to the second channel or humidity,
     * and color3 to pressure in the THP layout.
     */
    private static final int color1 = Color.parseColor("#FF9900");
    private static final int color2 = Color.parseColor("#00FF00");
    private static final int color3 = Color.parseColor("#0000FF");
    private static final int bgColor = Color.parseColor("#FFFFFF");
    private static final int labelColor = Color.parseColor("#FFFFFF");
    /**
     * Fraction of the axis span added below and above the range, so the extreme values sit inside
     * the frame rather than on it.
     */
    private static final double padRate = 0.05;
    /**
     * Margin at the top of the bitmap: basicChartY_End is the bitmap height minus this.
     */
    private static final int yAxisLabelHeight = 25;
    /**
     * Bottom margin, used as basicChartY_Start; the two-line time labels are drawn inside it.
     */
    private static final int xAxisHeight = 40;
    /**
     * Width of each y axis column; even axis indexes stack from the left edge and odd ones from
     * the right.
     */
    private static final int yAxisWidth = 45;

    /**
     * Draws at the default 850 by 405 size.
     */
    public static Bitmap drawChart(final PlotData plotData, final FileUtil.IProgressCallback progressCallback) {
        return drawChart(plotData, chartDefaultW, chartDefaultH, progressCallback);
    }

    /**
     * Requires at least one point, because the first and last points are read by index to set the
     * time range. Device types 0 to 3 each have a layout; any other type returns the plain white
     * bitmap with nothing drawn.
     */
    public static Bitmap drawChart(final PlotData plotData, int w, int h, final FileUtil.IProgressCallback progressCallback) {
        // ARGB_8888 gives a full-color bitmap, and eraseColor fills it with white before any
        // drawing.
        Bitmap mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBitmap.eraseColor(bgColor);
        Paint mPaint = new Paint();
        // Text size 12 feeds every label offset: drawText lowers text by half of it, and two-line
        // time labels step down by it.
        mPaint.setTextSize(12f);
        // The time range comes from the full list; the last downsampled bucket keeps the last
        // point's time, so the axis end still matches the data.
        Date startDate = plotData.getPlotPoins().get(0).getTime();
        Date endDate = plotData.getPlotPoins().get(plotData.getPlotPoins().size() - 1).getTime();
        DrawChartUtil drawChartUtil = new DrawChartUtil(mBitmap, mPaint, startDate.getTime(), endDate.getTime());
        drawChartUtil.setxAxisFormate(new I_X_AxisFormate() {
            // SimpleDateFormat formats with the device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd\nHH:mm");

            @Override
            public String toLabel(double val) {
                Date d = new Date((long) val);
                return sdf.format(d);
            }
        });

        DownloadLog downloadLog = plotData.getDownloadLog();
        List<PlotPoint> showPlotPoins = plotData.getPlotPoins();
        // Lists over 500 points are averaged down to exactly 500. Shorter lists are used as they
        // are, so the loops below then work on plotData's own PlotPoint objects.
        if (showPlotPoins.size() > 500) {
            showPlotPoins = downsample(showPlotPoins, 500);
        }
        // Single-axis layout: one temperature axis at index 0 on the left, and the plot runs to 20
        // pixels from the right edge.
        if (0 == downloadLog.getDeviceType()) {        //  t 單通道

            // The unit label and both bounds use the log's temperature unit, converting the raw
            // min and max the same way each point is converted.
            String degUt= UnitConverter.temperatureUnit(plotData.getDownloadLog().getDegUnit());
            double axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getMinVal1());
            double axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),plotData.getMaxVal1());

            // With the alarm on, a raw threshold outside the raw data range widens the axis so
            // both dashed lines stay inside the plot. Example: data from 200 to 300 with a low
            // threshold of 150 makes the axis start at the converted 150.
            if (1==downloadLog.getVal1AlarmEnable()){
                if(plotData.getDownloadLog().getVal1lo() < plotData.getMinVal1()){
                    axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getDownloadLog().getVal1lo());
                }
                if(plotData.getDownloadLog().getVal1hi() > plotData.getMaxVal1()){
                    axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getDownloadLog().getVal1hi());
                }
            }

            // Pads the span by padRate on each side. Example: 10 to 30 gives a pad of 1, so the
            // axis is 9 to 31.
            double pad = (axisMax - axisMin) * padRate;
            axisMin = axisMin - pad;
            axisMax = axisMax + pad;
            // Adds axis index 0; addYaxis still widens spans under 0.4 before storing the axis.
            drawChartUtil.addYaxis(color1, axisMin, axisMax, degUt);

            // Must follow every addYaxis call: it fixes the plot's left and right pixel bounds
            // from the axis count, and the dashed and data lines below use those bounds.
            drawChartUtil.drawChartBasic();
            mPaint.setStrokeWidth(1f);
            // Dashed lines go after the frame and before the data, so data segments paint over
            // them.
            if (1 == downloadLog.getVal1AlarmEnable()){
                drawChartUtil.drawDashLineByValue(0, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo()));
                drawChartUtil.drawDashLineByValue(0, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi()));
            }

            // The first point seeds the previous value and time that the first segment starts
            // from. A value at or above 32667 is replaced in this local copy only: 32767 minus the
            // value equal to 2 gives -220, and anything else gives 1580.
            int tmp1 = showPlotPoins.get(0).getVal1();
            Date tmpD1 = showPlotPoins.get(0).getTime();

            if(tmp1 >= 32667) {
                if (32767 - tmp1 == 2) {
                    tmp1 = -220;
                } else if (32767 - tmp1 == 3) {
                    tmp1 = 1580;
                }else{
                    tmp1 = 1580;
                }
            }

            // One segment per point from index 1, joining the previous kept value to this one, so
            // a single-point list draws no data line.
            for (int i = 1; i < showPlotPoins.size(); i++) {
                PlotPoint plotPoint = showPlotPoins.get(i);

                // Saves the raw value because the replacement below writes into the shared
                // PlotPoint; the value is put back at the end of the iteration, so the list is
                // left as it was found.
                short v1tmp = plotPoint.getVal1();
                if (plotPoint.getVal1() >= 32667) {
                    if (32767 - plotPoint.getVal1()== 2) {
                        plotPoint.setVal1((short) -220);
                    } else if (32767 - plotPoint.getVal1()== 3) {
                        plotPoint.setVal1((short) 1580);
                    }else{
                        plotPoint.setVal1((short)1580);
                    }
                }

                if(tmp1>=32667) {
                    tmp1 = plotPoint.getVal1();
                    tmpD1 = plotPoint.getTime();
                }else if(plotPoint.getVal1()<32667){
                    // Both ends are converted with the same unit before mapping to pixels; the
                    // current point then becomes the start of the next segment.
                    drawChartUtil.drawLineByValue(0, tmpD1.getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), tmp1),
                            plotPoint.getTime().getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal1()));
                    tmp1 = plotPoint.getVal1();
                    tmpD1 = plotPoint.getTime();
                }

                plotPoint.setVal1(v1tmp);
            }
        } else if (1 == plotData.getDownloadLog().getDeviceType()) {  // dual 雙通道

            // Dual layout: two temperature axes with the same unit label. Channel 1 is index 0 on
            // the left and channel 2 is index 1 on the right, and each range is computed on its
            // own from its data and alarms.
            String degUt1 = UnitConverter.temperatureUnit(plotData.getDownloadLog().getDegUnit());
            String degUt2 = UnitConverter.temperatureUnit(plotData.getDownloadLog().getDegUnit());
            double axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getMinVal1());
            double axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),plotData.getMaxVal1());

            if (1==downloadLog.getVal1AlarmEnable()){
                if(plotData.getDownloadLog().getVal1lo() < plotData.getMinVal1()){
                    axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getDownloadLog().getVal1lo());
                }
                if(plotData.getDownloadLog().getVal1hi() > plotData.getMaxVal1()){
                    axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getDownloadLog().getVal1hi());
                }
            }

            double pad = (axisMax - axisMin) * padRate;
            axisMin = axisMin - pad;
            axisMax = axisMax + pad;
            drawChartUtil.addYaxis(color1, axisMin, axisMax, degUt1);

            // Reuses axisMin, axisMax and pad for channel 2; the first axis has already stored its
            // own bounds in its Y_AxisData.
            axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getMinVal2());
            axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),plotData.getMaxVal2());

            if (1==downloadLog.getVal2AlarmEnable()){
                if(plotData.getDownloadLog().getVal2lo() < plotData.getMinVal2()){
                    axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getDownloadLog().getVal2lo());
                }
                if(plotData.getDownloadLog().getVal2hi() > plotData.getMaxVal2()){
                    axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getDownloadLog().getVal2hi());
                }
            }

            pad = (axisMax - axisMin) * padRate;
            axisMin = axisMin - pad;
            axisMax = axisMax + pad;
            drawChartUtil.addYaxis(color2, axisMin, axisMax, degUt2);

            drawChartUtil.drawChartBasic();
            mPaint.setStrokeWidth(chartLineWidth);

            if (1 == downloadLog.getVal1AlarmEnable()){
                drawChartUtil.drawDashLineByValue(0, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo()));
                drawChartUtil.drawDashLineByValue(0, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi()));
            }

            // Channel 2 thresholds are drawn against axis 1, so they use its range and color.
            if (1 == downloadLog.getVal2AlarmEnable()){
                drawChartUtil.drawDashLineByValue(1, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal2lo()));
                drawChartUtil.drawDashLineByValue(1, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal2hi()));
            }

            // Each channel keeps its own previous value and time, so a marker value in one channel
            // does not change the other channel's segments.
            int tmp1 = showPlotPoins.get(0).getVal1();
            Date tmpD1 = showPlotPoins.get(0).getTime();
            int tmp2 = showPlotPoins.get(0).getVal2();
            Date tmpD2 = showPlotPoins.get(0).getTime();

            if (tmp1 >= 32667) {
                if (32767 - tmp1 == 2) {
                    tmp1 = -220;
                } else if (32767 - tmp1 == 3) {
                    tmp1 = 1580;
                }else{
                    tmp1 = 1580;
                }
            }

            if (tmp2 >= 32667) {
                if (32767 - tmp2 == 2) {
                    tmp2 = -220;
                } else if (32767 - tmp2 == 3) {
                    tmp2 = 1580;
                }else{
                    tmp2 = 1580;
                }
            }

            for (int i = 1; i < showPlotPoins.size(); i++) {
                PlotPoint plotPoint = showPlotPoins.get(i);

                short v1tmp = plotPoint.getVal1();
                if (plotPoint.getVal1() >= 32667) {
                    if (32767 - plotPoint.getVal1()== 2) {
                        plotPoint.setVal1((short) -220);
                    } else if (32767 - plotPoint.getVal1()== 3) {
                        plotPoint.setVal1((short) 1580);
                    }else{
                        plotPoint.setVal1((short)1580);
                    }
                }

                if(tmp1>=32667) {
                    tmp1 = plotPoint.getVal1();
                    tmpD1 = plotPoint.getTime();
                }else if(plotPoint.getVal1()<32667){
                    drawChartUtil.drawLineByValue(0, tmpD1.getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), tmp1),
                            plotPoint.getTime().getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal1()));
                    tmp1 = plotPoint.getVal1();
                    tmpD1 = plotPoint.getTime();
                }
                plotPoint.setVal1(v1tmp);

                short v2tmp = plotPoint.getVal2();
                if (plotPoint.getVal2() >= 32667) {
                    if (32767 - plotPoint.getVal2() == 2) {
                        plotPoint.setVal2((short) -220);
                    } else if (32767 - plotPoint.getVal2() == 3) {
                        plotPoint.setVal2((short) 1580);
                    }else{
                        plotPoint.setVal2((short)1580);
                    }
                }

                if(tmp2>=32667) {
                    tmp2 = plotPoint.getVal2();
                    tmpD2 = plotPoint.getTime();
                }else if(plotPoint.getVal2()<32667){
                    drawChartUtil.drawLineByValue(1, tmpD2.getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), tmp2),
                            plotPoint.getTime().getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal2()));
                    tmp2 = plotPoint.getVal2();
                    tmpD2 = plotPoint.getTime();
                }

                plotPoint.setVal2(v2tmp);

            }
        } else if (2 == plotData.getDownloadLog().getDeviceType()) {  //  th
            // Temperature and humidity layout: temperature is axis 0 on the left, and humidity is
            // axis 1 on the right, labelled RH.
            String degUt1 = UnitConverter.temperatureUnit(plotData.getDownloadLog().getDegUnit());
            String degUt2 = "RH";
            double axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getMinVal1());
            double axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),plotData.getMaxVal1());

            if (1==downloadLog.getVal1AlarmEnable()){
                if(plotData.getDownloadLog().getVal1lo() < plotData.getMinVal1()){
                    axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getDownloadLog().getVal1lo());
                }
                if(plotData.getDownloadLog().getVal1hi() > plotData.getMaxVal1()){
                    axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotData.getDownloadLog().getVal1hi());
                }
            }

            double pad = (axisMax - axisMin) * padRate;
            axisMin = axisMin - pad;
            axisMax = axisMax + pad;
            drawChartUtil.addYaxis(color1, axisMin, axisMax, degUt1);

            // Humidity goes through rhConvert with a null unit everywhere: axis bounds, thresholds
            // and points.
            axisMin = UnitConverter.rhConvert(null,plotData.getMinVal2());
            axisMax = UnitConverter.rhConvert(null,plotData.getMaxVal2());

            if (1==downloadLog.getVal2AlarmEnable()){
                if(plotData.getDownloadLog().getVal2lo() < plotData.getMinVal2()){
                    axisMin = UnitConverter.rhConvert(null,plotData.getDownloadLog().getVal2lo());
                }
                if(plotData.getDownloadLog().getVal2hi() > plotData.getMaxVal2()){
                    axisMax = UnitConverter.rhConvert(null,plotData.getDownloadLog().getVal2hi());
                }
            }

            pad = (axisMax - axisMin) * padRate;
            axisMin = axisMin - pad;
            axisMax = axisMax + pad;
            drawChartUtil.addYaxis(color2, axisMin, axisMax, degUt2);



            drawChartUtil.drawChartBasic();
            mPaint.setStrokeWidth(chartLineWidth);

            if (1 == downloadLog.getVal1AlarmEnable()) {
                drawChartUtil.drawDashLineByValue(0, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo()));
                drawChartUtil.drawDashLineByValue(0, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi()));
            }

            if (1 == downloadLog.getVal2AlarmEnable()) {
                drawChartUtil.drawDashLineByValue(1, UnitConverter.rhConvert(null, downloadLog.getVal2lo()));
                drawChartUtil.drawDashLineByValue(1, UnitConverter.rhConvert(null, downloadLog.getVal2hi()));
            }


            int tmp1 = showPlotPoins.get(0).getVal1();
            Date tmpD1 = showPlotPoins.get(0).getTime();
            int tmp2 = showPlotPoins.get(0).getVal2();
            Date tmpD2 = showPlotPoins.get(0).getTime();

            if(tmp1>=32667) {
                if (32767 - tmp1 == 2) {
                    tmp1 = -220;
                } else if (32767 - tmp1 == 3) {
                    tmp1 = 1580;
                }else{
                    tmp1 = 1580;
                }
            }

            // Humidity marker values get their own replacements: 32767 minus the value equal to 2
            // gives 0, and anything else gives 1000.
            if(tmp2>=32667) {
                if (32767 - tmp2 == 2) {
                    tmp2 = 0;
                } else if (32767 - tmp2 == 3) {
                    tmp2 = 1000;
                }else{
                    tmp2 = 1000;
                }
            }



            for (int i = 1; i < showPlotPoins.size(); i++) {
                PlotPoint plotPoint = showPlotPoins.get(i);

                short rawVal = plotPoint.getVal1();
                if (plotPoint.getVal1() >= 32667) {
                    if (32767 - plotPoint.getVal1() == 2) {
                        plotPoint.setVal1((short) -220);
                    } else if (32767 - plotPoint.getVal1() == 3) {
                        plotPoint.setVal1((short) 1580);
                    }else{
                        plotPoint.setVal1((short)1580);
                    }
                }

                if(tmp1>=32667) {
                    tmp1 = plotPoint.getVal1();
                    tmpD1 = plotPoint.getTime();
                }else if(plotPoint.getVal1()<32667){
                    drawChartUtil.drawLineByValue(0, tmpD1.getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), tmp1),
                            plotPoint.getTime().getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal1()));
                    tmp1 = plotPoint.getVal1();
                    tmpD1 = plotPoint.getTime();
                }

                plotPoint.setVal1(rawVal);
                // rawVal now holds the raw val2. It is written back at setVal2 below.
                rawVal = plotPoint.getVal2();
                if (plotPoint.getVal2() >= 32667) {
                    if (32767 - plotPoint.getVal2() == 2) {
                        plotPoint.setVal2((short) 0);
                    } else if (32767 - plotPoint.getVal2() == 3) {
                        plotPoint.setVal2((short) 1000);
                    }else{
                        plotPoint.setVal2((short)1000);
                    }
                }

                if(tmp2>=32667) {
                    tmp2 = plotPoint.getVal2();
                    tmpD2 = plotPoint.getTime();
                }else if(plotPoint.getVal2()<32667){
                    drawChartUtil.drawLineByValue(1, tmpD2.getTime(), UnitConverter.rhConvert(null, tmp2),
                            plotPoint.getTime().getTime(), UnitConverter.rhConvert(null, plotPoint.getVal2()));
                    tmp2 = plotPoint.getVal2();
                    tmpD2 = plotPoint.getTime();
                }

                plotPoint.setVal2(rawVal);

            }
        } else if (3 == plotData.getDownloadLog().getDeviceType()) {  //  thp
            // Three-axis layout. Axes are added as pressure (index 0, left edge, color3), then
            // humidity (index 1, right edge, color2), then temperature (index 2, left, beside
            // pressure, color1). Temperature lines and alarms therefore use index 2 here instead
            // of 0.
            String degUt1 = UnitConverter.temperatureUnit(plotData.getDownloadLog().getDegUnit());
            String degUt2 = "RH";
            String degUt3 = UnitConverter.pressureUnit(plotData.getDownloadLog().getPressureUnit());


            // Pressure bounds, thresholds and points all go through pressureConvert with the log's
            // pressure unit.
            double axisMin = UnitConverter.pressureConvert(downloadLog.getPressureUnit(),plotData.getMinVal3());
            double axisMax = UnitConverter.pressureConvert(downloadLog.getPressureUnit(),plotData.getMaxVal3());

            if (1==downloadLog.getVal3AlarmEnable()){
                if(plotData.getDownloadLog().getVal3lo() < plotData.getMinVal3()){
                    axisMin = UnitConverter.pressureConvert(downloadLog.getPressureUnit(),plotData.getDownloadLog().getVal3lo());
                }
                if(plotData.getDownloadLog().getVal3hi() > plotData.getMaxVal3()){
                    axisMax = UnitConverter.pressureConvert(downloadLog.getPressureUnit(),plotData.getDownloadLog().getVal3hi());
                }
            }

            double pad = (axisMax - axisMin) * padRate;
            axisMin = axisMin - pad;
            axisMax = axisMax + pad;
            Log.d(TAG,"drawChart   vals1   min["+axisMin+"]   max["+axisMax+"]");
            drawChartUtil.addYaxis(color3, axisMin, axisMax, degUt3);

            axisMin = UnitConverter.rhConvert(null,plotData.getMinVal2());
            axisMax = UnitConverter.rhConvert(null,plotData.getMaxVal2());

            if (1==downloadLog.getVal2AlarmEnable()){
                if(plotData.getDownloadLog().getVal2lo() < plotData.getMinVal2()){
                    axisMin = UnitConverter.rhConvert(null,plotData.getDownloadLog().getVal2lo());
                }
                if(plotData.getDownloadLog().getVal2hi() > plotData.getMaxVal2()){
                    axisMax = UnitConverter.rhConvert(null,plotData.getDownloadLog().getVal2hi());
                }
            }

            pad = (axisMax - axisMin) * padRate;
            axisMin = axisMin - pad;
            axisMax = axisMax + pad;
            Log.d(TAG,"drawChart   vals2   min["+axisMin+"]   max["+axisMax+"]");
            drawChartUtil.addYaxis(color2, axisMin, axisMax, degUt2);



            axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),plotData.getMinVal1());
            axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),plotData.getMaxVal1());

            if (1==downloadLog.getVal1AlarmEnable()){
                if(plotData.getDownloadLog().getVal1lo() < plotData.getMinVal1()){
                    axisMin = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),plotData.getDownloadLog().getVal1lo());
                }
                if(plotData.getDownloadLog().getVal1hi() > plotData.getMaxVal1()){
                    axisMax = UnitConverter.temperatureConvert(downloadLog.getDegUnit(),plotData.getDownloadLog().getVal1hi());
                }
            }

            pad = (axisMax - axisMin) * padRate;
            axisMin = axisMin - pad;
            axisMax = axisMax + pad;
            Log.d(TAG,"drawChart   vals3   min["+axisMin+"]   max["+axisMax+"]");
            drawChartUtil.addYaxis(color1, axisMin, axisMax, degUt1);

            // With three axes the plot runs from x 90 to w minus 45, leaving two columns on the
            // left and one on the right.
            drawChartUtil.drawChartBasic();
            mPaint.setStrokeWidth(chartLineWidth);


            if (1 == downloadLog.getVal1AlarmEnable()){
                drawChartUtil.drawDashLineByValue(2, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1lo()));
                drawChartUtil.drawDashLineByValue(2, UnitConverter.temperatureConvert(downloadLog.getDegUnit(), downloadLog.getVal1hi()));
            }

            if (1 == downloadLog.getVal2AlarmEnable()) {
                drawChartUtil.drawDashLineByValue(1, UnitConverter.rhConvert(null, downloadLog.getVal2lo()));
                drawChartUtil.drawDashLineByValue(1, UnitConverter.rhConvert(null, downloadLog.getVal2hi()));
            }

            // Pressure alarm lines use axis 0, the first axis added in this layout.
            if (1 == downloadLog.getVal3AlarmEnable()) {
                drawChartUtil.drawDashLineByValue(0, UnitConverter.pressureConvert(plotData.getDownloadLog().getPressureUnit(), downloadLog.getVal3lo()));
                drawChartUtil.drawDashLineByValue(0, UnitConverter.pressureConvert(plotData.getDownloadLog().getPressureUnit(), downloadLog.getVal3hi()));
            }

            int tmp1 = showPlotPoins.get(0).getVal1();
            Date tmpD1 = showPlotPoins.get(0).getTime();
            int tmp2 = showPlotPoins.get(0).getVal2();
            Date tmpD2 = showPlotPoins.get(0).getTime();
            int tmp3 = showPlotPoins.get(0).getVal3();
            Date tmpD3 = showPlotPoins.get(0).getTime();

            if(tmp1>=32667) {
                if (32767 - tmp1 ==2) {
                    tmp1 = -220;
                } else if (32767 - tmp1 == 3){
                    tmp1 = 1580;
                }else{
                    tmp1 = 1580;
                }
            }

            if(tmp2>=32667) {
                if (32767 - tmp2 == 2) {
                    tmp2 = 0;
                } else if (32767 - tmp2 == 3) {
                    tmp2 = 1000;
                }else{
                    tmp2 = 1000;
                }
            }

            // Pressure marker values map to 3000 when 32767 minus the value is 2, and to 11000
            // otherwise.
            if(tmp3>=32667) {
                if (32767 - tmp3 == 2) {
                    tmp3 = 3000;
                } else if (32767 - tmp3 == 3) {
                    tmp3 = 11000;
                }else{
                    tmp3 = 11000;
                }
            }

            for (int i = 1; i < showPlotPoins.size(); i++) {
                PlotPoint plotPoint = showPlotPoins.get(i);

                short rawVal = plotPoint.getVal1();
                if (plotPoint.getVal1() >= 32667) {
                    if (32767 - plotPoint.getVal1()== 2) {
                        plotPoint.setVal1((short) -220);
                    } else if (32767 - plotPoint.getVal1() == 3) {
                        plotPoint.setVal1((short) 1580);
                    }else{
                        plotPoint.setVal1((short)1580);
                    }
                }

                if(tmp1>=32667) {
                    tmp1 = plotPoint.getVal1();
                    tmpD1 = plotPoint.getTime();
                }else if(plotPoint.getVal1()<32667){
                    // Temperature segments go to axis 2 in this layout.
                    drawChartUtil.drawLineByValue(2, tmpD1.getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), tmp1),
                            plotPoint.getTime().getTime(), UnitConverter.temperatureConvert(downloadLog.getDegUnit(), plotPoint.getVal1()));
                    tmp1 = plotPoint.getVal1();
                    tmpD1 = plotPoint.getTime();
                }

                plotPoint.setVal1(rawVal);

                rawVal = plotPoint.getVal2();
                if (plotPoint.getVal2() >= 32667) {
                    if (32767 - plotPoint.getVal2()== 2) {
                        plotPoint.setVal2((short) 0);
                    } else if (32767 - plotPoint.getVal2() == 3) {
                        plotPoint.setVal2((short) 1000);
                    }else{
                        plotPoint.setVal2((short)1000);
                    }
                }

                if(tmp2>=32667) {
                    tmp2 = plotPoint.getVal2();
                    tmpD2 = plotPoint.getTime();
                }else if(plotPoint.getVal2()<32667){
                    drawChartUtil.drawLineByValue(1, tmpD2.getTime(), UnitConverter.rhConvert(null, tmp2),
                            plotPoint.getTime().getTime(), UnitConverter.rhConvert(null, plotPoint.getVal2()));
                    tmp2 = plotPoint.getVal2();
                    tmpD2 = plotPoint.getTime();
                }
                plotPoint.setVal2(rawVal);

                rawVal = plotPoint.getVal3();
                if (plotPoint.getVal3() >= 32667) {
                    if (32767 - plotPoint.getVal3()== 2) {
                        plotPoint.setVal3((short) 3000);
                    } else if (32767 - plotPoint.getVal3() == 3) {
                        plotPoint.setVal3((short) 11000);
                    }else{
                        plotPoint.setVal3((short)11000);
                    }
                }

                if(tmp3>=32667) {
                    tmp3 = plotPoint.getVal3();
                    tmpD3 = plotPoint.getTime();
                }else if(plotPoint.getVal3()<32667){

                    // Pressure segments go to axis 0, converted with the same unit as the axis
                    // bounds.
                    drawChartUtil.drawLineByValue(0, tmpD3.getTime(), UnitConverter.pressureConvert(plotData.getDownloadLog().getPressureUnit(), tmp3),
                            plotPoint.getTime().getTime(), UnitConverter.pressureConvert(plotData.getDownloadLog().getPressureUnit(), plotPoint.getVal3()));
                    tmp3 = plotPoint.getVal3();
                    tmpD3 = plotPoint.getTime();
                }


                plotPoint.setVal3(rawVal);


            }
        }
        // Returns the bitmap that the DrawChartUtil canvas drew into.
        return mBitmap;
    }

    /**
     * Splits points into maxSize consecutive buckets and averages each one. For example, 1000 points
     * with maxSize 500 gives bucket ends at 2, 4, ..., 1000. Callers pass lists longer than
     * maxSize, so every bucket has at least one point and stop - 1 is valid.
     */
    static List<PlotPoint> downsample(List<PlotPoint> points, int maxSize) {
        List<PlotPoint> result = new ArrayList<>();
        int start = 0;
        // With 750 points and maxSize 500 the stops run 1, 3, 4, 6 and so on, so the buckets hold
        // one or two points each.
        for (int i = 0; i < maxSize; i++) {
            // The last bucket's stop always equals points.size(), because (i + 1) / maxSize reaches
            // exactly 1.
            int stop = (int) ((double) points.size() * ((double) (i + 1) / (double) maxSize));
            // Each channel keeps its own sum and count, so a marker value in one channel does not
            // drop the point from the other channels' averages.
            int val1 = 0;
            int val2 = 0;
            int val3 = 0;
            int count1 = 0;
            int count2 = 0;
            int count3 = 0;
            for (int j = start; j < stop; j++) {
                PlotPoint plotPoint = points.get(j);

                // Values at or above 32667 are left out of the sums. An average of smaller values
                // stays below that limit, so after downsampling the marker replacement in
                // drawChart has nothing to replace.
                if (plotPoint.getVal1() < 32667) {
                    val1 += plotPoint.getVal1();
                    count1++;
                }

                if (plotPoint.getVal2() < 32667) {
                    val2 += plotPoint.getVal2();
                    count2++;
                }

                if (plotPoint.getVal3() < 32667) {
                    val3 += plotPoint.getVal3();
                    count3++;
                }
            }
            // Each bucket takes the time of its last point; the final bucket stops at
            // points.size(), so the result ends at the list's last time.
            Date d = points.get(stop - 1).getTime();
            PlotPoint plotPoint = new PlotPoint();
            plotPoint.setTime(d);
            // Integer division truncates toward zero, so 251 and 252 average to 251. A bucket in
            // which every value of a channel is 32667 or more gets 1 for that channel.
            plotPoint.setVal1((short) (count1 == 0 ? 1 : val1 / count1));
            plotPoint.setVal2((short) (count2 == 0 ? 1 : val2 / count2));
            plotPoint.setVal3((short) (count3 == 0 ? 1 : val3 / count3));
            result.add(plotPoint);
            start = stop;
        }
        return result;
    }

    /**
     * Turns an x value into label text; drawXLabelText splits the result at newlines into separate
     * lines.
     */
    interface I_X_AxisFormate {
        String toLabel(double val);
    }

    /**
     * Describes one y axis: value range, color, unit label, tick format and the x of its column,
     * all fixed at construction.
     */
    static class Y_AxisData {
        /**
         * Tick formats shared by all axes and chosen by axis span.
         */
        static final DecimalFormat df1 = new DecimalFormat("0.00");
        static final DecimalFormat df2 = new DecimalFormat("0.0");
        static final DecimalFormat df3 = new DecimalFormat("0");
        int index;
        int color;
        int basicChartY_Start;
        int basicChartY_End;
        double min;
        double max;
        String label;
        DecimalFormat df;
        int basicX = 0;
        int lineV;
        int lineV2;
        int textBasicX;

        /**
         * w is the bitmap width, needed to place odd-index columns from the right edge.
         */
        public Y_AxisData(int index, int color, int basicChartY_Start, int basicChartY_End, double min, double max, String label, int w) {
            this.index = index;
            this.color = color;
            this.basicChartY_Start = basicChartY_Start;
            this.basicChartY_End = basicChartY_End;
            this.min = min;
            this.max = max;
            this.label = label;
            // Example: an axis from 9 to 31 has span 22, so its five ticks print with one decimal
            // as 9.0, 14.5, 20.0, 25.5 and 31.0.
            if (max - min < 10) {
                df = df1;
            } else if (max - min < 100) {
                df = df2;
            } else {
                df = df3;
            }

            // Column x: index 0 is at 0, index 2 at 45, and index 1 at w minus 45, which is 805
            // for an 850-wide bitmap.
            if (index % 2 == 0) {
                basicX = (index / 2) * yAxisWidth;
            } else {
                basicX = w - (1 + index) / 2 * yAxisWidth;
            }

            lineV = basicX + yAxisWidth - 5;
            lineV2 = lineV - 10;
            if (index % 2 == 1) {
                lineV = basicX + 5;
                lineV2 = lineV + 10;
            }

            // Tick labels start 5 pixels inside the column and are drawn left-aligned.
            textBasicX = basicX + 5;
        }

        /**
         * Linear map from value to chart y: min lands on basicChartY_Start and max on
         * basicChartY_End. With the defaults 40 and 380 and an axis from 9 to 31, value 20 gives
         * 40 + 11 * 340 / 22 = 210. Values outside the range map outside the plot, and equal
         * bounds would divide by zero, which addYaxis avoids by widening narrow spans.
         */
        public int getYByVal(double val) {
            return (int) ((val - min) * (basicChartY_End - basicChartY_Start) / (max - min) + basicChartY_Start);
        }

    }

    /**
     * Wraps a Canvas over the bitmap using chart coordinates whose y grows upward from the bottom;
     * each helper flips y as h minus y. Call addYaxis for each axis, then drawChartBasic, then the
     * line methods, because the plot's x bounds stay 0 until drawChartBasic sets them.
     */
    static class DrawChartUtil {
        Paint paint;
        /**
         * Bottom of the plot in chart coordinates, leaving xAxisHeight below it for the time
         * labels.
         */
        int basicChartY_Start = xAxisHeight;
        int basicChartY_End;
        /**
         * Plot x bounds, set only by drawChartBasic from the axis count.
         */
        int basicChartX_Start;
        int basicChartX_End;
        Canvas canvas;
        int h;
        int w;
        /**
         * Axes in the order they were added. The list index is the yAxisIndex that the line
         * methods take, and its parity sets the axis's side.
         */
        List<Y_AxisData> yAxisDataList = new ArrayList<>();
        /**
         * Range of the x values, milliseconds in drawChart; getXByVal maps minX to the plot's left
         * edge and maxX to its right edge.
         */
        double minX;
        double maxX;
        Bitmap bitmap;
        I_X_AxisFormate xAxisFormate;

        /**
         * Uses a new Paint, so text keeps Paint's default size rather than the 12 that drawChart
         * sets.
         */
        public DrawChartUtil(Bitmap bitmap, double minX, double maxX) {
            this(bitmap, new Paint(), minX, maxX);
        }

        /**
         * The Paint is shared with the caller. drawChart changes its stroke width after
         * drawChartBasic, and that width then applies to the data lines.
         */
        public DrawChartUtil(Bitmap mBitmap, Paint mPaint, double minX, double maxX) {
            this.bitmap = mBitmap;
            paint = mPaint;
            this.minX = minX;
            this.maxX = maxX;
            canvas = new Canvas(mBitmap);
            h = mBitmap.getHeight();
            w = mBitmap.getWidth();
            // Plot top in chart coordinates: 380 for the default height of 405.
            basicChartY_End = h - yAxisLabelHeight;

            // Installs a numeric formatter chosen from the x span until a caller supplies one.
            setxAxisFormate(null);
        }

        /**
         * A null argument picks a DecimalFormat by x span, as the y axes do: two decimals under
         * 10, one under 100, none otherwise.
         */
        public void setxAxisFormate(I_X_AxisFormate xAxisFormate) {
            this.xAxisFormate = xAxisFormate;
            if (this.xAxisFormate == null) {
                if (maxX - minX < 10) {
                    this.xAxisFormate = new I_X_AxisFormate() {
                        final DecimalFormat df = new DecimalFormat("0.00");

                        @Override
                        public String toLabel(double val) {
                            return df.format(val);
                        }
                    };
                } else if (maxX - minX < 100) {
                    this.xAxisFormate = new I_X_AxisFormate() {
                        final DecimalFormat df = new DecimalFormat("0.0");

                        @Override
                        public String toLabel(double val) {
                            return df.format(val);
                        }
                    };
                } else {
                    this.xAxisFormate = new I_X_AxisFormate() {
                        final DecimalFormat df = new DecimalFormat("0");

                        @Override
                        public String toLabel(double val) {
                            return df.format(val);
                        }
                    };
                }
            }
        }

        public Paint getPaint() {
            return paint;
        }

        /**
         * Draws each axis's tick and unit labels, then fixes the plot's horizontal bounds, draws
         * the black frame and labels the first and last times. Called before all addYaxis calls,
         * it would size the bounds for too few axes.
         */
        public void drawChartBasic() {

            for (int j = 0; j < yAxisDataList.size(); j++) {
                Y_AxisData data = yAxisDataList.get(j);
                paint.setColor(data.color);
                paint.setTextAlign(Paint.Align.LEFT);
                // Five ticks at 0, 1/4, 1/2, 3/4 and the full span; each label is placed 3 above
                // its tick's y before drawText applies its own offset.
                for (int i = 0; i <= 4; i++) {
                    double val = (data.max - data.min) * (i / 4d) + data.min;
                    int y = data.getYByVal(val);
                    drawText(data.df.format(val), data.textBasicX, y + 3);
                }
                paint.setTextAlign(Paint.Align.CENTER);
                // The unit label is centered on the column, text size plus 5 above the plot top:
                // with the defaults, chart y 397 becomes canvas row 14, above the frame.
                drawText(data.label, data.basicX + yAxisWidth / 2, (int) (data.basicChartY_End + paint.getTextSize() + 5));
                paint.setTextAlign(Paint.Align.LEFT);


            }


            // Left columns number (n + 1) / 2 and right columns n / 2. One axis gives 45 and w
            // minus 20, two give 45 and w minus 45, and three give 90 and w minus 45.
            int yAxisNum = yAxisDataList.size();
            basicChartX_Start = yAxisWidth * ((yAxisNum + 1) / 2);
            basicChartX_End = w - yAxisWidth * ((yAxisNum) / 2);
            if (yAxisNum == 1) {
                basicChartX_End = w - 20;
            }

            paint.setColor(Color.parseColor("#000000"));
            // The left border sits one pixel left of the plot start; the four lines form the frame
            // in chart coordinates.
            drawLine(basicChartX_Start - 1, basicChartY_Start, basicChartX_Start - 1, basicChartY_End);
            drawLine(basicChartX_End, basicChartY_Start, basicChartX_End, basicChartY_End);
            drawLine(basicChartX_Start, basicChartY_Start, basicChartX_End, basicChartY_Start);
            drawLine(basicChartX_Start, basicChartY_End, basicChartX_End, basicChartY_End);
            Log.d(TAG,"drawChartBasic   basicChartY_End["+basicChartY_End+"]   basicChartY_Start["+basicChartY_Start+"]");
            paint.setTextAlign(Paint.Align.CENTER);
            // Only the start and end times are labelled, centered under each plot edge.
            String lab = xAxisFormate.toLabel(minX);
            drawXLabelText(lab, basicChartX_Start);
            lab = xAxisFormate.toLabel(maxX);
            drawXLabelText(lab, basicChartX_End);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Draws each newline-separated part lower than the one before, starting at chart y 30 and
         * stepping down by the text size. With size 12, the two date lines land at canvas rows 381
         * and 393 on a 405-high bitmap.
         */
        public void drawXLabelText(String text, int x_v) {
            int y = 30;
            String[] ts = text.split("\n");
            for (String t : ts) {
                drawText(t, x_v, y);
                y -= paint.getTextSize();
            }
        }

        /**
         * Converts chart y to canvas y as h minus y; x is used unchanged.
         */
        public void drawLine(int x1, int y1, int x2, int y2) {
            canvas.drawLine(x1, h - y1, x2, h - y2, paint);
        }

        /**
         * Draws a dashed horizontal line across the plot at val on the given axis; an index that
         * has not been added throws from the list lookup.
         */
        public void drawDashLineByValue(int yAxisIndex, double val) {
            Log.d(TAG, "drawDashLineByValue   [" + yAxisIndex + "] [" + val + "]");
            Y_AxisData data = yAxisDataList.get(yAxisIndex);

            // A separate Paint keeps the dash effect and stroke settings off the shared paint used
            // for data lines.
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(data.color);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            mPaint.setStrokeWidth(1);

            // Runs from basicChartX_Start to basicChartX_End, so it must follow drawChartBasic.
            canvas.drawLine(basicChartX_Start, h - data.getYByVal(val), basicChartX_End, h - data.getYByVal(val), mPaint);

        }

        /**
         * Linear map from x value to pixel: minX goes to basicChartX_Start and maxX to
         * basicChartX_End, so a time halfway between lands at the midpoint.
         */
        int getXByVal(double val) {
            return (int) ((val - minX) / (maxX - minX) * (basicChartX_End - basicChartX_Start) + basicChartX_Start);
        }

        /**
         * Sets the shared paint to the axis color, maps both ends through the x range and that
         * axis's value range, and draws a solid segment.
         */
        public void drawLineByValue(int yAxisIndex, double x1, double y1, double x2, double y2) {
            Y_AxisData data = yAxisDataList.get(yAxisIndex);
            paint.setColor(data.color);
            drawLine(getXByVal(x1), data.getYByVal(y1), getXByVal(x2), data.getYByVal(y2));
        }

        /**
         * Lowers y by half the text size before flipping, so the baseline sits half a text height
         * below y and the text is roughly centered on it.
         */
        public void drawText(String text, int x, int y) {
            int _y = y - (int) paint.getTextSize() / 2;
            canvas.drawText(text, x, h - _y, paint);
        }

        /**
         * Spans under 0.4 get 0.2 added on each side: an axis from 20 to 20 becomes 19.8 to 20.2,
         * which keeps getYByVal from dividing by zero. The new axis's index is its position in the
         * list, which sets its column side.
         */
        public void addYaxis(int color, double min, double max, String label) {
            if (max - min < 0.4d) {
                max += 0.2d;
                min -= 0.2d;
            }
            int index = yAxisDataList.size();
            Y_AxisData data = new Y_AxisData(index, color, basicChartY_Start, basicChartY_End, min, max, label, w);
            yAxisDataList.add(data);
        }

    }

}
