package com.solvenex.blemeter;

public final class R {
    private R() {
        // prevent instantiation
    }
}
