package com.velnovik.pokertpv;

import android.app.Application;
import android.content.Context;

public class MApp extends Application {

    static {
        // The library is loaded in the static initializer, so it is in place before
        // attachBaseContext calls into Helper.
        System.loadLibrary("cvffs");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Helper.ct(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This is called with the base context, after super has attached it.
        Helper.aB(base);
    }
}
