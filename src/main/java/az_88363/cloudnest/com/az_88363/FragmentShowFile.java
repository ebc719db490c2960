/*
 * Shows a set of readings as a line chart, with the serial number as a header. The caller sets the
 * file and the serial number before the view is created. onCreateView then starts a
 * LoadDataThread, which posts to the UI thread the building of the chart from its PlotData: one to
 * three lines, one per value series, plotted against time since the first sample. onResume puts
 * the title bar into export mode with a back action and an action that opens ShowPicActivity for
 * the same file.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363.utils.PlotData;
import az_88363.cloudnest.com.az_88363.utils.PlotPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

public class FragmentShowFile extends Fragment {
    private LayoutInflater inflater;
    LineChartView chart;
    TextView txtSn;
    static String TAG = "FragmentShowFile";
    String file;
    String sn;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_show_file, container, false);
        txtSn = v.findViewById(R.id.txtSn);
        // sn is read here, so setSn has to be called before the view is created.
        txtSn.setText("s/n : "+sn);
        chart = v.findViewById(R.id.chart);
        // A new thread is started each time the view is created, and it carries the file path set
        // at that time.
        new LoadDataThread(file).start();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppMainActivity)getActivity()).getTitleBarMgr().Mode_ExportData(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens ShowPicActivity with the same path under the extra key file.
                Intent i = new Intent();
                i.setClass(getActivity(),ShowPicActivity.class);
                i.putExtra("file",file);
                getActivity().startActivity(i);
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
    }

    public void setFile(String file){
        this.file = file;
    }

    public void setSn(String sn){
        this.sn = sn;
    }

    /**
     * run touches the chart only inside a runnable posted to the UI thread, because views may only
     * be changed on that thread.
     */
    class LoadDataThread extends Thread{
        PlotData plotData = null;
        /**
         * The newline puts the date above the time in each X-axis label.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd\nHH:mm");
        String file;
        public LoadDataThread(String file){
            this.file = file;
        }

        @Override
        public void run() {
            Log.d(TAG, "javascript:plotWithOptions("+plotData+")");

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Zoom and scroll are horizontal only, so the user moves through time while
                    // the Y axis is not zoomed.
                    chart.setZoomEnabled(true);
                    chart.setZoomType(ZoomType.HORIZONTAL);
                    chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);

                    List<AxisValue> axisVal = new ArrayList<AxisValue>();
                    List<PointValue> values1 = new ArrayList<PointValue>();
                    List<PointValue> values2 = new ArrayList<PointValue>();
                    List<PointValue> values3 = new ArrayList<PointValue>();
                    // Needs at least one point, since get(0) on an empty list throws; the first
                    // and last entries of the list bound the time axis.
                    Date firstTime = plotData.getPlotPoins().get(0).getTime();
                    Date lastTime = plotData.getPlotPoins().get(plotData.getPlotPoins().size() - 1).getTime();
                    // midpoint between the first and last sample
                    Date midTime = new Date(lastTime.getTime() / 2 + firstTime.getTime() / 2);
                    // X positions count milliseconds from the first sample: epoch milliseconds as a
                    // float round to steps of about two minutes.
                    axisVal.add(new AxisValue(0,sdf.format(firstTime).toCharArray()));
                    // The middle label sits at half the span. With a first time of 1001 and a last
                    // of 3001, the midpoint is 500 + 1500 = 2000, one millisecond short, because
                    // each half is rounded down before the halves are added.
                    axisVal.add(new AxisValue(midTime.getTime() - firstTime.getTime(),sdf.format(midTime).toCharArray()));
                    // Only three X labels are drawn: start, middle and end. A two-hour span puts
                    // them at 0, 3,600,000 and 7,200,000.
                    axisVal.add(new AxisValue(lastTime.getTime() - firstTime.getTime(),sdf.format(lastTime).toCharArray()));

                    List<Line> lines = new ArrayList<Line>();
                    Axis axisY1 = new Axis();
                    Axis axisY2 = new Axis();
                    axisY1.setAutoGenerated(true);
                    axisY2.setAutoGenerated(true);
                    LineChartData data = new LineChartData();
                    // getAxisNum picks how many series are drawn; any value other than 1, 2 or 3
                    // leaves the chart with no lines and no Y axis.
                    if (plotData.getAxisNum() == 1) {//1軸
                        for (PlotPoint p : plotData.getPlotPoins()) {
                            // The raw values are in tenths. A reading of 253 is plotted as 25.3.
                            // The X position is the time since the first sample, as a float.
                            values1.add(new PointValue(p.getTime().getTime() - firstTime.getTime(), (float) (p.getVal1()/10.0)));
                        }

                        // setCubic(false) draws straight segments between samples rather than
                        // curves.
                        Line line = new Line(values1).setColor(Color.rgb(0, 0, 255)).setCubic(false);
                        lines.add(line);
                        data.setAxisYLeft(axisY1);
                    }else if (plotData.getAxisNum() == 2) {//2軸
                        for (PlotPoint p : plotData.getPlotPoins()) {
                            // Series 2 uses the same tenths scaling and the same time offsets as
                            // series 1.
                            values1.add(new PointValue(p.getTime().getTime() - firstTime.getTime(), (float) (p.getVal1()/10.0)));
                            values2.add(new PointValue(p.getTime().getTime() - firstTime.getTime(), (float) (p.getVal2()/10.0)));
                        }

                        Line line = new Line(values1).setColor(Color.rgb(0, 0, 255)).setCubic(false);
                        lines.add(line);

                        line = new Line(values2).setColor(Color.rgb(0, 255, 0)).setCubic(false);
                        lines.add(line);
                        data.setAxisYLeft(axisY1);
                        data.setAxisYRight(axisY2);

                    }else if (plotData.getAxisNum() == 3) {//3軸
                        for (PlotPoint p : plotData.getPlotPoins()) {
                            values1.add(new PointValue(p.getTime().getTime() - firstTime.getTime(), (float) (p.getVal1()/10.0)));
                            values2.add(new PointValue(p.getTime().getTime() - firstTime.getTime(), (float) (p.getVal2()/10.0)));
                            values3.add(new PointValue(p.getTime().getTime() - firstTime.getTime(), (float) (p.getVal3()/10.0)));
                        }
                        Line line = new Line(values1).setColor(Color.rgb(0, 0, 255)).setCubic(false);
                        lines.add(line);

                        line = new Line(values2).setColor(Color.rgb(0, 255, 0)).setCubic(false);
                        lines.add(line);
                        // The third series shares the two Y axes with the others; there is no
                        // third axis.
                        line = new Line(values3).setColor(Color.rgb(255, 0, 0)).setCubic(false);
                        lines.add(line);
                        data.setAxisYLeft(axisY1);
                        data.setAxisYRight(axisY2);
                    }
                    data.setLines(lines);

                    // Prepare X axis label
                    Axis axisX = new Axis();
                    axisX.setHasTiltedLabels(true);
                    axisX.setTextColor(Color.rgb(0, 0, 0));
                    axisX.setName("");
                    // The X axis shows only the three labels built above.
                    axisX.setValues(axisVal);
                    data.setAxisXBottom(axisX);

                    // Set data
                    chart.setLineChartData(data);
                }
            });
        }
    }


}
