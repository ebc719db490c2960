/*
 * Searches the downloaded logs stored for a serial number typed by the user and shows them three
 * to a page. Each item has a chart drawn in a WebView, and a row of page dots sits below. A search
 * reads the list through DbUtil, calls setLogReaded for that serial and resets to the first page;
 * a delete reads the list again. files, totalPages and nowPage are shared by the search, the page
 * dots, the delete buttons and showPage, which draws from them. Each item opens the full log
 * screen on a tap or a 500 ms hold, and shows its delete button on a left swipe.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import az_88363.cloudnest.com.az_88363.utils.db.DbUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DownloadLog;

import java.util.List;

public class FragmentListFiles extends Fragment{
    static String TAG = "FragmentListFiles";
    TextView txtSn;
    InputMethodManager imm;
    LinearLayout layoutLogget1, layoutLogget2, layoutLogget3, layoutPages;
    /**
     * Serial from the last search; null until a search has run, and used again by deletes and by
     * the file screen.
     */
    String deviceSn;
    /**
     * Null until the first search, so showPage cannot run before one.
     */
    List<DownloadLog> files;
    /**
     * Zero-based index of the page shown; showPage clamps it into 0..totalPages-1.
     */
    int nowPage = 0;
    int totalPages = 0;
    private LayoutInflater inflater;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_files, container, false);
        imm= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        txtSn = v.findViewById(R.id.txtSn);
        layoutLogget1 = v.findViewById(R.id.layoutLogget1);
        layoutLogget2= v.findViewById(R.id.layoutLogget2);
        layoutLogget3 = v.findViewById(R.id.layoutLogget3);
        layoutPages = v.findViewById(R.id.layoutPages);
        ImageView imgSearch= v.findViewById(R.id.imgSearch);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hiding the keyboard needs a window token, which only a focused view can give.
                if(getActivity().getCurrentFocus()!=null) {
                    imm.hideSoftInputFromWindow(
                            getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                deviceSn=txtSn.getText().toString();
                files = DbUtil.listDownloadLog(getActivity(), deviceSn);
                DbUtil.setLogReaded(deviceSn, getActivity());
                Log.d(TAG,"files : "+files.size());
                // Ceiling of size/3: 7 files give 2 + 1 = 3 pages, 6 files give 2, and no files
                // give 0.
                totalPages = (files.size() / 3) + (files.size() % 3 == 0 ? 0 : 1);
                nowPage = 0;
                showPage();
            }
        });
        return v;
    }

    public void onResume() {
        super.onResume();
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_ShowBack("Data File", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
            }
        });
        Activity activity = getActivity();
        // Opening this screen sets the main activity's badge count to 0 and redraws the badge.
        if (activity != null &&
                activity instanceof AppMainActivity) {

            ((AppMainActivity) activity).badge = 0;
            ((AppMainActivity) activity).showBadge();
        }
    }

    /**
     * Requests outside 0..totalPages-1 are ignored rather than clamped.
     */
    public void goPage(int page) {
        if (page >= 0 && page < totalPages) {
            nowPage = page;
            showPage();
        }
    }

    void showPage() {
        // With no files totalPages is 0, so the first clamp gives -1 and the second brings it back
        // to 0. The size checks below then add nothing.
        if(nowPage>=totalPages) nowPage=totalPages-1;
        if(nowPage<0) nowPage=0;
        layoutLogget1.removeAllViews();
        layoutLogget2.removeAllViews();
        layoutLogget3.removeAllViews();
        // Slot k (1 to 3) is filled only when the list has an index nowPage*3+k-1. With 7 files on
        // page 2, only slot 1 gets file 6, and slots 2 and 3 stay empty.
        if(files.size()>=(nowPage*3+1)) {
            layoutLogget1.removeAllViews();
            layoutLogget1.addView(inflateView(files.get(nowPage * 3)));
        }
        if(files.size()>=(nowPage*3+2)) {
            layoutLogget2.removeAllViews();
            layoutLogget2.addView(inflateView(files.get(nowPage * 3 + 1)));
        }
        if(files.size()>=(nowPage*3+3)) {
            layoutLogget3.removeAllViews();
            layoutLogget3.addView(inflateView(files.get(nowPage * 3 + 2)));
        }
        layoutPages.removeAllViews();
        // One dot per page. Only the dots for other pages get a listener, so tapping the current
        // dot does nothing.
        for (int i = 0; i < totalPages; i++) {
            ImageView v = new ImageView(getActivity());
            if (i == nowPage) {
                v.setImageResource(R.drawable.p13_1);
                v.setAdjustViewBounds(true);
                layoutPages.addView(v);
            } else {
                v.setImageResource(R.drawable.p13_2);
                v.setAdjustViewBounds(true);
                layoutPages.addView(v);
                v.setOnClickListener(new ChangePageClick(i));
            }
        }
    }
    class PagDotClick implements View.OnClickListener {
        int page;
        public PagDotClick(int page) {
            this.page = page;
        }
        public void onClick(View v) {
            nowPage = this.page;
            showPage();
            ((ImageView) v).setImageResource(R.drawable.p13_1);
        }
    }
    /**
     * Listener for a page dot; it sets the page directly and relies on showPage to clamp it.
     */
    class ChangePageClick implements View.OnClickListener {
        int page;
        public ChangePageClick(int page) {
            this.page = page;
        }
        public void onClick(View v) {
            nowPage =this.page;
            showPage();
        }
    }

    View inflateView(DownloadLog downloadLog) {
        // Inflated without a parent; showPage adds it to one of the three slot layouts.
        View v=inflater.inflate(R.layout.item_file, null);
        TextView txtDelBtn= v.findViewById(R.id.txtDelBtn);
        txtDelBtn.setOnClickListener(new FileItemDel(downloadLog));
        TextView txtAction= v.findViewById(R.id.txtAction);
        FileItemAction fileItemAction = new FileItemAction(downloadLog, txtDelBtn);
        // The same object handles taps and raw touches, so swipes can show or hide this item's
        // delete button.
        txtAction.setOnClickListener(fileItemAction);
        txtAction.setOnTouchListener(fileItemAction);
        WebView myWebView = v.findViewById(R.id.webView);
        myWebView.setWebViewClient(new WebViewClient() {
            // Links followed inside the chart page stay in this WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // plotWithOptions exists only once chart.html has loaded, so the loader starts here.
                new LoadDataThread(downloadLog, view).start();
            }
        });
        WebChromeClient webChromeClient = new WebChromeClient();
        myWebView.setWebChromeClient(webChromeClient);

        myWebView.requestFocus();

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // Cached copies are used where present, and loading happens only when no cached copy
        // exists.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The chart page loads first; once it has finished, LoadDataThread calls plotWithOptions in
        // it with the plot data, so that function has to exist in chart.html.
        myWebView.loadUrl("file:///android_asset/chart.html");
        return v;
    }

    /**
     * Reads one log's plot data off the UI thread, then hands it to the chart page on the UI
     * thread, where a WebView has to be used.
     */
    class LoadDataThread extends Thread{
        DownloadLog downloadLog;
        WebView myWebView;
        String plotData;
        public LoadDataThread(DownloadLog downloadLog, WebView myWebView){
            this.downloadLog=downloadLog;
            this.myWebView=myWebView;
        }
        public void run() {
            // Taken once; a screen already left gets no chart.
            Activity activity = getActivity();
            if (activity == null) return;
            // The data string goes into the JavaScript call as it stands, so it has to be a valid
            // argument expression for plotWithOptions.
            plotData= DbUtil.listRecordsToPlot(downloadLog.getLogid(), true, activity);
            Log.d(TAG,"javascript:plotWithOptions("+plotData+")");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myWebView.loadUrl("javascript:plotWithOptions("+plotData+")");
                }
            });
        }
    }

    class FileItemDel implements View.OnClickListener {
        DownloadLog downloadLog;
        public FileItemDel(DownloadLog downloadLog){
            this.downloadLog=downloadLog;
        }

        @Override
        public void onClick(View v) {
            // After a delete the list is read again from the database, the pages are counted
            // again and the page clamp in showPage covers a last page that has become empty.
            DbUtil.delDownloadLog(downloadLog.getLogid(), getActivity());
            files= DbUtil.listDownloadLog(getActivity(),deviceSn);
            totalPages = (files.size() / 3) + (files.size() % 3 == 0 ? 0 : 1);
            showPage();
        }
    }

    /**
     * Opens the full view of one log and turns swipes on its action text into showing or hiding
     * the delete button. The click listener, the hold timer and the touch handler all open the
     * file through onClick.
     */
    class FileItemAction implements View.OnClickListener, View.OnTouchListener {
        DownloadLog downloadLog;
        TextView txtDelBtn;
        public FileItemAction(DownloadLog downloadLog, TextView txtDelBtn){
            this.downloadLog=downloadLog;
            this.txtDelBtn=txtDelBtn;
        }

        @Override
        public void onClick(View v) {

            Log.d(TAG,"onClick  files : "+files.size());
            FragmentShowFile_Web nextFrag= new FragmentShowFile_Web();
            // The target screen gets this log's id and the serial from the last search.
            nextFrag.setLogid(downloadLog.getLogid());
            nextFrag.setSn(deviceSn);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, nextFrag);
            fragmentTransaction.addToBackStack("device");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        }

        /**
         * Written on the UI thread by ACTION_UP and read by the hold timer thread, which is why it
         * is volatile.
         */
        volatile boolean isActionUpTriggered;
        float downX, downY, upX, upY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Get the action that was done on this touch event
            switch (event.getAction()) {
                // store the X value when the user's finger was pressed down
                case MotionEvent.ACTION_DOWN: {
                    Log.d(TAG, "onTouchEvent-ACTION_DOWN");
                    downX = event.getX();
                    downY = event.getY();

                    // Each press starts a 500 ms timer; if no release has arrived by then, the
                    // item opens as a long press.
                    isActionUpTriggered = false;
                    new Thread(new Runnable() {
                        // Taken when the timer is created, so the post back to the UI thread has
                        // an activity to use.
                        final Activity activity = getActivity();
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if(!isActionUpTriggered) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Do action when timer is finished, unless the screen has gone.
                                        if (getActivity() != null) onClick(null);
                                    }
                                });
                            }
                        }
                    }).start();

                    break;
                }
                // Get the X value when the user released his/her finger
                case MotionEvent.ACTION_UP: {
                    isActionUpTriggered = true;
                    Log.d(TAG, "onTouchEvent-ACTION_UP");
                    upX = event.getX();
                    upY = event.getY();
                    float dx = Math.abs(upX-downX);//得到X軸偏差
                    float dy = Math.abs(upY-downY);//得到Y軸偏差
                    double distance = Math.sqrt(dx*dx + dy*dy);//得到Z軸偏差
                    // The angle from the horizontal is in degrees, from 0 to 90: above 45 counts
                    // as vertical and 45 or less as horizontal. A release at the press point makes
                    // distance zero and the angle NaN, so no branch matches and the event falls through
                    // to return false.
                    int angle =Math.round((float) (Math.asin(dy/distance)/Math.PI*180));//求的滑動角度

                    Log.d(TAG,"Z : "+distance);
                    // Vertical moves under 10 pixels count as taps. Longer vertical moves reach
                    // the break and return false, leaving the event to the view.
                    if (upY < downY && angle > 45) { // Drag --> UP
                        Log.d("onTouchEvent-ACTION_UP","角度:"+angle+", 動作:上");
                        //向上的處理
                        if(distance<10) {
                            onClick(v);
                            return true;
                        }
                    } else if (upY > downY && angle > 45) { // Drag --> DOWN
                        Log.d("onTouchEvent-ACTION_UP","角度:"+angle+", 動作:下");
                        //向下的處理
                        if(distance<10) {
                            onClick(v);
                            return true;
                        }
                    } else if (upX < downX && angle <= 45) { // Drag --> LEFT
                        Log.d("onTouchEvent-ACTION_UP","角度:"+angle+", 動作:左");
                        if(downX-upX>10){
                            txtDelBtn.setVisibility(View.VISIBLE);
                        }else {
                            onClick(v);
                        }
                        return true;
                    } else if (upX > downX && angle <= 45) { // Drag --> RIGHT
                        Log.d("onTouchEvent-ACTION_UP","角度:"+angle+", 動作:右");
                        // A rightward move hides the delete button; one of 10 pixels or less
                        // then opens the item as a tap.
                        txtDelBtn.setVisibility(View.INVISIBLE);
                        if(upX-downX<=10) {
                            onClick(v);
                        }
                        return true;
                    }
                    break;
                }
            }
            // ACTION_DOWN always ends here, so the view keeps its own handling of the press.
            return false;
        }
    }
}
