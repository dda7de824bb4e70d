package com.zenledex.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * Decided from the platform's network state: true when the active network is connected.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Asks the Wi-Fi service to rejoin the usual network and returns at once.
     */
    public static void connectAp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.reconnect();
    }

    /**
     * The last scan's access points, or null when there is none.
     */
    public static List<ScanResult> getAvailableWifiAps(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();
        return results == null ? null : new ArrayList<>(results);
    }

    /**
     * "\"abc\"" with "\"" gives "abc"; a string not surrounded by it is returned as it is.
     */
    public static String removeSurroundChar(String str, String surround) {
        if (str != null && str.length() >= surround.length() * 2 && str.startsWith(surround) && str.endsWith(surround)) {
            return str.substring(surround.length(), str.length() - surround.length());
        }
        return str;
    }
}
