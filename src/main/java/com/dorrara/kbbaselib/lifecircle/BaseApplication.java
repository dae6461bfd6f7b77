package com.dorrara.kbbaselib.lifecircle;

import android.app.Application;
import android.content.Context;

/**
 * The host app's Application: it hands the application context to code that has none.
 */
public class BaseApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
