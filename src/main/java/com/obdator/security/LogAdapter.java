/*
 * Bridges the engine's LogHandler to Android logging, writing every message, with or without a
 * throwable, at error level.
 */
package com.obdator.security;

import android.util.Log;

import com.obdator.engine.logging.LogHandler;

class LogAdapter extends LogHandler {
    final WrApplication application;

    LogAdapter(WrApplication application) {
        this.application = application;
    }

    @Override
    public void log(String tag, String text) {
        Log.e(tag, text);
    }

    @Override
    public void logWithThrowable(String tag, String text, Throwable e) {
        Log.e(tag, text, e);
    }
}
