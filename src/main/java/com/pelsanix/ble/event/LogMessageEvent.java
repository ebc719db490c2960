/*
 * Immutable tag and message pair, the same two parts an Android log call takes.
 */
package com.pelsanix.ble.event;

public class LogMessageEvent
{
    private final String _tag;
    private final String _msg;

    public LogMessageEvent(String tag, String msg)
    {
        this._tag = tag;
        this._msg = msg;
    }

    public String getTag()
    {
        return this._tag;
    }

    public String getMsg()
    {
        return this._msg;
    }
}
