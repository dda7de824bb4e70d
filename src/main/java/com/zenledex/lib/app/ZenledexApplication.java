/*
 * Keeps a process-wide handle to the application object, set in onCreate before the subclass's
 * initApplication runs and cleared in onTerminate after deInitApplication.
 */
package com.zenledex.lib.app;

import android.app.Activity;
import android.app.Application;

import com.zenledex.lib.util.AppTrace;

public abstract class ZenledexApplication extends Application {

    private static volatile ZenledexApplication INSTANCE;

    /**
     * Changes only through setCurrentActivity; nothing here clears it.
     */
    private static volatile Activity currentActivity;

    public static Activity getCurrentActivity(){
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity){
        currentActivity = activity;
    }

    public static ZenledexApplication getGlobalApplicationContext() {
        // Throws before onCreate has run or after onTerminate.
        if(INSTANCE == null)
          throw new IllegalStateException("this application does not inherit TrackingDevice application.");
        return INSTANCE;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        AppTrace.d("@@@@@@@@@@@@@@@ onCrate ZenledexApplication");

        INSTANCE = this;

        initApplication();
    }

    public abstract void initApplication();

    @Override
    public void onTerminate(){
        super.onTerminate();
        AppTrace.d("@@@@@@@@@@@@@@@ onTerminate ZenledexApplication");

        deInitApplication();

        INSTANCE = null;
    }

    public abstract void deInitApplication();
}
