package com.solvenex.unity.plugin.wrapper_nicelogger_jca;

public final class R {
    private R() {}
}
