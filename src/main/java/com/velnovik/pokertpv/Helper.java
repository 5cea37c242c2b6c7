package com.velnovik.pokertpv;

import android.content.Context;

/**
 * These are native methods. MApp loads the cvffs library before any of them can be called.
 */
public class Helper {
    public static native void aB(Context context);
    public static native void ct(Context context);
    public static native void sN(Context context);
}
