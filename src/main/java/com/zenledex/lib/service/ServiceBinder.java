/*
 * Binder whose subclasses return their Service so a bound client can call it directly.
 */
package com.zenledex.lib.service;

import android.app.Service;
import android.os.Binder;

public abstract class ServiceBinder extends Binder {

    public abstract Service getService();
}
