/*
 * Displays the chart for one recorded log, whose id arrives as the "logid" extra and defaults to
 * 0. Each onResume starts a LoadDataThread that reads the log's plot data through DbUtil, renders
 * a bitmap with ChartUtil and hands it to chart1 on the UI thread.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import az_88363.cloudnest.com.az_88363.utils.PlotData;
import az_88363.cloudnest.com.az_88363.utils.chart.ChartUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;

public class ShowPicActivity extends Activity {
    static String TAG = "ShowPicActivity";
    ImageView chart1;
    long logid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charttest);
        chart1 = findViewById(R.id.chart1);
        logid = getIntent().getLongExtra("logid",0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen loads and draws the chart again.
        new LoadDataThread(logid).start();

    }

    /**
     * Reads plot data for one log and draws its chart off the main thread, then shows the chart
     * on chart1 on the UI thread.
     */
    class LoadDataThread extends Thread {
        long logid;
        PlotData plotData;
        Bitmap chart;
        public LoadDataThread(long logid) {
            this.logid=logid;
        }

        @Override
        public void run() {
            plotData = DbUtil.listRecordsToPlotData(ShowPicActivity.this, logid);
            chart = ChartUtil.drawChart(plotData, null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // View changes must happen on the UI thread, hence runOnUiThread rather than
                    // setting the bitmap in the worker.
                    chart1.setImageBitmap(chart);
                }
            });
        }
    }
}
