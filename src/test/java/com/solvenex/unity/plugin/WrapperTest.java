/*
 * Hosts the web view and logger-export wrappers in a Robolectric activity set as
 * UnityPlayer.currentActivity. The tests check what the wrappers do to the view tree, to WebView
 * through its shadow, to files, and to UnityPlayer.messages. A custom WebView shadow records
 * remote-debugging requests so the debuggable flag can be tested.
 */
package com.solvenex.unity.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solvenex.unity.plugin.wrapper_webview.Wrapper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The two Unity plug-ins run as Unity runs them: this test is the host (see BleMeterTest). */
@RunWith(RobolectricTestRunner.class)
public class WrapperTest {
    Activity activity;

    @Before
    public void host() {
        // A new activity and an empty message list for each test, so the view and message
        // assertions see only that test's work.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
    }

    @Test
    public void webViewLiesOverTheHostAndReportsFinishedPages() {
        // The second constructor argument becomes the WebView's top margin. The WebView sits in
        // its own layout, which is added to the activity's content view.
        Wrapper wrapper = new Wrapper(1, 2, 3, 4);
        WebView web = wrapper.getWebView();
        View layout = (View) web.getParent();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, layout.getParent());
        assertEquals(2, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);

        Object js = new Object();
        // Enables JavaScript, registers the object under the given name, loads the URL and makes
        // the layout visible.
        wrapper.showWebView("file:///a.html", js, "api");
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertSame(js, shadowOf(web).getJavascriptInterface("api"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("file:///a.html", shadowOf(web).getLastLoadedUrl());
        wrapper.loadUrl("file:///b.html");
        assertEquals("file:///b.html", shadowOf(web).getLastLoadedUrl());
        // The call is loaded as a javascript: URL of the form name(args), so "api" and "'x'"
        // become javascript:api('x').
        wrapper.callJavaScript("api", "'x'");
        assertEquals("javascript:api('x')", shadowOf(web).getLastLoadedUrl());
        wrapper.setJaveScript(js, "bridge");
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertSame(js, shadowOf(web).getJavascriptInterface("bridge"));

        wrapper.setVisibility(false);
        assertEquals(View.GONE, layout.getVisibility());
        // After setVisibility(false) hides the layout with GONE, this overload shows it again and
        // loads the new URL.
        wrapper.showWebView("file:///c.html", 0);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals("file:///c.html", shadowOf(web).getLastLoadedUrl());
        wrapper.closeWebView();
        assertEquals(View.GONE, layout.getVisibility());

        wrapper.ShowProgressBar();
        // The progress bar is added inside a FrameLayout as the content view's last child; its
        // transparent background keeps the host visible beneath it.
        FrameLayout frame = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertTrue(frame.getChildAt(0) instanceof ProgressBar);
        assertEquals("the host stays visible", PixelFormat.TRANSPARENT, frame.getBackground().getOpacity());

        // A finished page is forwarded to Unity with its URL as the message.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///c.html");
        assertEquals(asList("WebViewBridge#.OnPageFinishedFromPlugin(file:///c.html)"), UnityPlayer.messages);
    }

    /** Records what the plug-in asks of WebView's remote debugging. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Holds the last value passed in; it is static so the test can read it after the Wrapper
         * constructor has run.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void remoteDebuggingOnlyInDebuggableBuilds() {
        // The constructor reads the debuggable flag from the same ApplicationInfo, so clearing and
        // then setting the flag between two constructions checks both outcomes.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        new Wrapper();
        assertFalse(DebuggingWebView.debugging);
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new Wrapper();
        assertTrue(DebuggingWebView.debugging);
    }

    @Test
    public void processWritesExportsToAFileAndPassesOtherKeysOn() throws Exception {
        com.solvenex.unity.plugin.wrapper_nicelogger_jca.Wrapper wrapper =
                new com.solvenex.unity.plugin.wrapper_nicelogger_jca.Wrapper();
        // An export key writes the payload to readout/tmpexport.txt under the external files
        // directory and replies with the file name as JSON; any other key is passed on to Unity
        // unchanged as "key|value".
        wrapper.Process("exportcsv", "No,Time\n1,12:00");
        File file = new File(activity.getExternalFilesDir(null), "readout/tmpexport.txt");
        assertEquals("No,Time\n1,12:00", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        wrapper.Process("share", "{\"id\":3}");
        assertEquals(asList("WebViewBridge#.JSCallProcess(exportcsv|{\"file\":\"tmpexport.txt\"})",
                "WebViewBridge#.JSCallProcess(share|{\"id\":3})"), UnityPlayer.messages);
    }
}
