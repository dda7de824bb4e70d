/*
 * Broadcast receiver that starts a service class, chosen by a subclass, once the device finishes
 * booting. onReceive logs the action and asks getServiceClass for the class, stopping if it is
 * null. Only ACTION_BOOT_COMPLETED leads on to startService, which looks the class up again and
 * asks the context to start it. Because startService is public, other code can also start the
 * service without a broadcast.
 */
package com.zenledex.lib.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zenledex.lib.util.AppTrace;

public abstract class ZenledexServiceTrigger<SERVICE_CLASS extends ZenledexService> extends BroadcastReceiver {

    public static final String TAG = ZenledexServiceTrigger.class.getSimpleName();

    /**
     * Overwritten from getServiceClass on every onReceive and startService call, so it holds only
     * the latest lookup.
     */
    protected Class<SERVICE_CLASS> mServiceClass;

    public abstract Class<SERVICE_CLASS> getServiceClass();

    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        AppTrace.d("action:" + action);

        mServiceClass = getServiceClass();
        AppTrace.d("mServiceClass:" + mServiceClass);
        if(mServiceClass == null) {
            return;
        }

        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            AppTrace.d("start ZenledexService");
            startService(context);
        }
    }

    public void startService(Context c) {

        mServiceClass = getServiceClass();
        AppTrace.d("mServiceClass:" + mServiceClass);
        if(mServiceClass == null) {
            return;
        }

        // Context.startService returns null when no such service exists. That case is logged as an
        // error, not thrown.
        ComponentName componentName = c.startService(new Intent(c, mServiceClass));
        if(componentName != null) {
            AppTrace.d("@@@@@ Started ZenledexService componentName:" + componentName);
        } else {
            AppTrace.e("Can not start ZenledexService");
        }
    }
}
