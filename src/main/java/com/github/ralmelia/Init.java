package com.github.ralmelia;

import android.content.Context;

/** Holds the application context that the host hands to the spider plug-ins. */
public final class Init {

    private static volatile Context context;

    private Init() {
    }

    public static void init(Context context) {
        Init.context = context.getApplicationContext();
    }

    public static Context context() {
        return context;
    }
}
