package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, the host program that loads the com.solvenex
 * plug-ins. Unity is not rebuilt here: this holds the host's activity, logs each message a
 * plug-in sends back to the engine and keeps it in messages as "gameObject.method(message)".
 */
public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    /**
     * Nothing reaches a game object here, unlike Unity, which calls the named method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String sent = gameObject + "." + method + "(" + message + ")";
        Log.d("UnityPlayer", sent);
        messages.add(sent);
    }
}
