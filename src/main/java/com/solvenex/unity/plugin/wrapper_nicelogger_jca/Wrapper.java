/*
 * Receives calls from page JavaScript through Process and forwards them to Unity by reflectively
 * invoking UnityPlayer.UnitySendMessage, so this class needs no compile-time Unity classes. For
 * the two export keys, Process first writes the message text to a file under the app's external
 * files directory and replaces the message with a small JSON reference to that file. The activity
 * and the send method are looked up on first use and cached in fields for later calls.
 */
package com.solvenex.unity.plugin.wrapper_nicelogger_jca;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Wrapper
{
    /**
     * Game object name passed as the first argument of every message that Process sends to Unity.
     */
    private final String UnityGameObject = "WebViewBridge#";
    private Activity _unityActivity;
    Activity getActivity()
    {
        if( _unityActivity == null)
        {
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = classtype.getDeclaredField("currentActivity");
                // currentActivity is static, so the object passed to get is ignored. A failed
                // lookup leaves the cache null, so the next call tries again.
                _unityActivity = (Activity)field.get(classtype);
            } catch (ClassNotFoundException e) {
                // Unity player not available; activity stays unset
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    }

    private Method _sendMessageMethod;
    private Method GetSendMessageMethod()
    {
        try {
            if( _sendMessageMethod == null )
            {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                // The three String parameters match the game object, method and message arguments
                // that SendMessage passes.
                _sendMessageMethod = classtype.getDeclaredMethod ("UnitySendMessage", String.class, String.class, String.class);
            }
            return _sendMessageMethod;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    void SendMessage( String unityGameObject, String methodName, String message )
    {
        try {
            // UnitySendMessage is static, so invoke is given null as the target instance.
            GetSendMessageMethod().invoke(null, unityGameObject, methodName, message);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void Process(String key, String message)
    {
        // Keys other than the two export keys skip the switch and forward message unchanged.
        switch(key)
        {
            case "exportcsv":
            case "exportpdf":
                String mediaStorageDir = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/readout";
                try {
                    new File(mediaStorageDir).mkdir();
                    // Both export keys write to the same fixed file name, so each export replaces
                    // the previous one.
                    File outputFile = new File(mediaStorageDir + "/tmpexport.txt");
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    try {
                        fos.write(message.getBytes());
                    } finally {
                        fos.close();
                    }
                    message = "{\"file\":\"tmpexport.txt\"}";
                } catch (IOException e) {
                    e.printStackTrace();
                    message = "{\"file\":\"none\"}";
                }
                break;
        }
        // Example: key exportcsv with a successful write sends
        // "exportcsv|{"file":"tmpexport.txt"}" to JSCallProcess.
        SendMessage( UnityGameObject, "JSCallProcess", String.format("%s|%s",key, message) );
    }
}
