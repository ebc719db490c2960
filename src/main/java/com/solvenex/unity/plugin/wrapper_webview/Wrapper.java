/*
 * Creates and drives a single WebView layered over the Unity activity. Public methods post their
 * view work to the UI thread with runOnUiThread. The constructor builds a vertical LinearLayout
 * holding the WebView and applies margins. Later calls load URLs, register JavaScript interfaces,
 * run script through javascript: URLs, show a progress spinner and toggle visibility. The layout
 * and WebView fields are shared by these calls and are built lazily by init or by the two-argument
 * showWebView. Methods that use those fields without a null check must run after one of these has
 * run on the UI thread.
 */
package com.solvenex.unity.plugin.wrapper_webview;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

/**
 * Wrapper for Android WebView.
 * This class is the entry point of Unity.
 * It shows only one WebView.
 */
public class Wrapper {
	protected static final String LOGTAG = "UnityPlugin";
	private LinearLayout m_WebLayout;
	private WebView m_WebView;
    private Activity _unityActivity;
    /**
     * Caches UnityPlayer.currentActivity on first call and reuses it afterwards.
     */
    Activity getActivity()
    {
        if( _unityActivity == null)
            _unityActivity = UnityPlayer.currentActivity;
        return _unityActivity;
    }
	/**
	 * Initialize the WebView with specified margins.
	 * Offset of the WebView from the left edge of the screen [in pixels].
	 * Offset of the WebView from the top edge of the screen [in pixels].
	 * Offset of the WebView from the right edge of the screen [in pixels].
	 * Offset of the WebView from the bottom edge of the screen [in pixels].
	 */
	public Wrapper(int left, int top, int right, int bottom) {
        // The constructor returns before the view exists, because init and setMargins run later on
        // the UI thread. A call made right after construction may therefore still find m_WebView
        // null.
        getActivity().runOnUiThread(new Runnable() {
			public void run() {
				init();
				setMargins(left, top, right, bottom);
			}
		});
	}

	/**
	 * Default constructor.
	 * Initialize the WebView with default margins (0, 0, 0, 0).
	 */
	public Wrapper() {
		this(0, 0, 0, 0);
	}

	void init() {
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// Views are built only when the layout is missing. Once the layout exists init does
		// nothing, so repeated calls don't stack layouts over the activity.
		if( m_WebLayout == null )
        {
            m_WebLayout = new LinearLayout(getActivity());
            m_WebLayout.setOrientation(LinearLayout.VERTICAL);

            // then add WebView group to Unity view
            getActivity().addContentView(m_WebLayout, params);
            if( m_WebView == null )
            {
                // Remote debugging of page content is turned on only for debuggable builds on API
                // 19 or later, where this static call exists.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                m_WebView = new WebView(getActivity());
                m_WebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d(LOGTAG, "onPageFinished : " + url);
                        // Reports each finished page URL to Unity. The two-argument showWebView
                        // installs a plain client, so a WebView built there sends no such event.
                        UnityPlayer.UnitySendMessage("WebViewBridge#", "OnPageFinishedFromPlugin", url);
                    }
                });
                m_WebView.setWebChromeClient(new WebChromeClient());
                WebSettings webSettings = m_WebView.getSettings();
                // File access and JavaScript are enabled so local pages and their scripts can run.
                // The wide viewport with overview mode fits wide pages to the screen width.
                webSettings.setAllowFileAccess(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
            }
            m_WebLayout.addView(m_WebView);
        }


	}

	void setMargins(int left, int top, int right, int bottom) {
		if (m_WebView == null) {
			return;
		}

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 lets the WebView take the layout's remaining height, and the margins shrink it
		// inward. For example, margins 0, 100, 0, 0 leave a 100-pixel gap above it.
		params.weight = 1.0f;
		params.setMargins(left, top, right, bottom);
		m_WebView.setLayoutParams(params);
	}

	/**
	 * Provide access to the WebView object.
	 */
	public WebView getWebView() {
		Log.d(LOGTAG, String.format("getWebView = %s", m_WebView));
		return m_WebView;
	}
	
	public void ShowProgressBar()
	{
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
    	
		    // Each call adds a new full-screen transparent FrameLayout over the activity, holding
		    // a centered spinner 300 pixels tall.
		    final ProgressBar progressBar = new ProgressBar(getActivity());
		    progressBar.setVisibility(View.VISIBLE);
		    progressBar.setBackgroundColor(Color.BLACK);
		    
		    FrameLayout frameLayout = new FrameLayout(getActivity());
            frameLayout.setBackgroundColor(Color.TRANSPARENT);
		    getActivity().addContentView(frameLayout, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		      FrameLayout.LayoutParams.WRAP_CONTENT,
		      300,
		      Gravity.CENTER);
		    progressBar.setLayoutParams(layoutParams);
            frameLayout.addView(progressBar);
            }
        });

	}


	/**
	 * Wrap WebView.addJavascriptInterface(Object object, String name).
	 */
	public void setJaveScript(final Object oJsCall, final String jsKey)
	{
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (m_WebView == null) {
					return ;
				}
				
				// JavaScript is enabled again before registering. The object becomes reachable
				// from page scripts under jsKey, for pages loaded after this call.
				m_WebView.getSettings().setJavaScriptEnabled(true);
				m_WebView.addJavascriptInterface(oJsCall, jsKey);

			}
		});
	}
	
	/**
	 * Wrap WebView.loadUrl(String url).
	 */
	public void loadUrl(final String webURL)
	{
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// There is no null check here, so the WebView must already exist when this runs.
				m_WebView.loadUrl(webURL);
			}
		});
	}
	
	
	public void showWebView(final String webURL, final Object oJsCall, final String jsKey) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // activate linear layout 
                m_WebLayout.setVisibility(View.VISIBLE);
                m_WebView.addJavascriptInterface(oJsCall, jsKey);
                m_WebView.loadUrl(webURL);
            }
        });
    }
	
	/**
	 * Active WebView and open URL.
	 */
	public void showWebView(final String webURL, int i) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.i(LOGTAG, "Want to open webview for " + webURL);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				// Builds the same layout and WebView as init, but with a default client, or just
				// shows the existing layout again.
				if( m_WebLayout == null )
				{
					m_WebLayout = new LinearLayout(getActivity());
					m_WebLayout.setOrientation(LinearLayout.VERTICAL);
	
					// then add WebView group to Unity view
					getActivity().addContentView(m_WebLayout, params);
					if( m_WebView == null )
					{
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            WebView.setWebContentsDebuggingEnabled(true);
                        }
						m_WebView = new WebView(getActivity());
						m_WebView.setWebViewClient(new WebViewClient());
						m_WebView.setWebChromeClient(new WebChromeClient());
						WebSettings webSettings = m_WebView.getSettings();
						webSettings.setAllowFileAccess(true);
						webSettings.setJavaScriptEnabled(true);
                        webSettings.setUseWideViewPort( true );
                        webSettings.setLoadWithOverviewMode( true );
					}
					m_WebLayout.addView(m_WebView);
				} else
					m_WebLayout.setVisibility(View.VISIBLE);

				// Margins are reset to zero on every call, replacing those set through the
				// constructor.
				params.weight = 1.0f;
				params.setMargins(0, 0, 0, 0);
				m_WebView.setLayoutParams(params);
				m_WebView.loadUrl(webURL);
			}
		});
	}
	
	
	
	/**
	 * Wrap WebView.loadUrl(String url) used to execute Javascript function.
	 */
	public void callJavaScript(final String api, final String parameter)
	{
		// This null check runs on the caller's thread, before the posted work.
		if (m_WebView == null) {
			return ;
		}
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Example: api showResult with parameter 42 produces javascript:showResult(42).
				// String arguments must carry their own quotes inside parameter.
				m_WebView.loadUrl(String.format("javascript:%s(%s)",api,parameter));
			}
		});
	}

	/**
	 * Show or hide the view.
	 */
	public void setVisibility(final boolean active) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// LinearLayout
				if( m_WebLayout != null )
				{
				    Log.i(LOGTAG, "Active WebView ");
				    // GONE hides the layout and frees its space. The WebView and its loaded page
				    // are kept.
				    m_WebLayout.setVisibility(active ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
	

	/**
	 * Close the WebView.
	 */
	public void closeWebView() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// LinearLayout
			    if( m_WebLayout != null )
                {
    			    Log.i(LOGTAG, "closeWebView ");
    			    // Closing only hides the layout, the same as setVisibility(false). The WebView
    			    // and its page are kept, so showWebView can show them again.
    			    m_WebLayout.setVisibility(View.GONE);
                }
			}
		});
	}
}
