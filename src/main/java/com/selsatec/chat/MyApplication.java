package com.selsatec.chat;

import android.app.Application;

import app.session.ImSessionManager;

/**
 * TEMPORARY (branch widgets only, for compiling the widget library): helper C writes the real
 * MyApplication; drop this file at merge in favour of C's.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private ImSessionManager coreManager;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public ImSessionManager getCoreManager() {
        if (coreManager == null) {
            coreManager = new ImSessionManager(this);
        }
        return coreManager;
    }
}
