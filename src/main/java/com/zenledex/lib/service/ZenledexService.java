/*
 * Base for a started, bindable Android service that hands setup and receiver handling to
 * subclasses. onCreate calls initializeService once per instance and ignores its boolean result.
 * Each start request calls registerReceiver, and onDestroy calls unregisterReceiver before the
 * framework teardown.
 */
package com.zenledex.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenledex.lib.util.AppTrace;

public abstract class ZenledexService<CALLBACK extends ZenledexServiceCallback> extends Service {

    /**
     * Null until setCallback runs, so subclasses check it before use.
     */
    protected CALLBACK mCallback= null;

    public void setCallback(CALLBACK callback) {
        mCallback = callback;
    }

    protected abstract ServiceBinder getServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return getServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppTrace.d();
        initializeService();
    }

    /**
     * Runs for every start request, not only the first, so registerReceiver must cope with repeat
     * calls on a live instance. With START_STICKY, the system recreates the service after killing
     * it and may pass a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppTrace.d();
        registerReceiver();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AppTrace.d();
        unregisterReceiver();
        super.onDestroy();
    }

    public void stopService() {
        stopSelf();
    }

    public abstract boolean initializeService();
    public abstract void registerReceiver();
    public abstract void unregisterReceiver();
}
