package com.zenledex.lib.app;

import android.net.NetworkInfo;

/**
 * Callbacks that ZenledexActivity sends from broadcasts and permission results. The activity
 * supplies empty defaults for every one of them.
 */
public interface ZenledexActivityListener {
    void onLocationProviderStateChanged(boolean gpsProviderEnabled, boolean networkProviderEnabled);
    void onTimeChanged();
    void onTimeTick();
    void onTimeZoneChanged();
    void onDateChanged();

    void onBluetoothAdapterStateChanged(final int state);
    void onBluetoothPermissionChanged(boolean granted);
    void onLocationPermissionChanged(boolean granted);
    void onStpragePermissionChanged(boolean granted);

    void onWifiStateChanged(int state);
    void onNetworkConnected(final NetworkInfo networkInfo);
    void onNetworkDisconnected();
    void onNetworkChanged(final NetworkInfo networkInfo);
    void onNetworkConnectionError(int errcode);
}
