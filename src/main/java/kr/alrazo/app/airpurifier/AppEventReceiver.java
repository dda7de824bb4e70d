/*
 * Logs app, connectivity and Bluetooth broadcasts while AppActivity is not the current activity.
 * When AppActivity is in front it returns at once. Otherwise the app's device-state,
 * network-disconnect and broker-disconnect actions match an empty branch, connectivity changes log
 * the active network and Wi-Fi details, and Bluetooth state changes log the new state.
 */
package kr.alrazo.app.airpurifier;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenledex.lib.util.Trace;

public class AppEventReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Trace.d("action:" + action);


        // 현재 AppActivity 가 실행중이라면 처리하지 않는다.
        Activity activity = AppApplication.getCurrentActivity();

        Trace.d("getCurrentActivity() : " + activity);

        // The instanceof test alone already excludes null.
        if (activity != null && activity instanceof AppActivity) {

            return;
        }

        // These three actions are matched first so the later branches never see them. The branch
        // itself does nothing.
        if (action.equals(AppIntent.ACTION_DEVICE_STATE_CHANGED)
                || action.equals(AppIntent.ACTION_NET_DISCONNECTED)
                || action.equals(AppIntent.ACTION_BROKER_DISCONNECTED)) {


        // 네트워크 이벤트
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Wi-Fi 정보를 얻어오는 객체
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            Trace.d("networkInfo:" + networkInfo);

            // getActiveNetworkInfo returns null when no network is active, and in that case
            // nothing more is logged.
            if (networkInfo != null) {

                Trace.d("isAvailable:" + networkInfo.isAvailable()
                        + ", getState:" + networkInfo.getState() + ", connection type:"
                        + networkInfo.getType() + " " + networkInfo.getTypeName()
                        + ", getWifiState:" + wifiManager.getWifiState());


                // Wi-Fi details are logged only for an available Wi-Fi connection. Other network
                // types log only the summary above.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.isAvailable()) { // WIFI 연결

                    // 위에서 생성한 Wi-Fi 정보를 얻어오는 객체로 연결 정보를 얻어온다.
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    Trace.d("Connected Wi-Fi ssid : " + wifiInfo.getSSID()
                            + ", bssid:" + wifiInfo.getBSSID() + ", getState:"
                            + networkInfo.getState() + ", connection type:"
                            + networkInfo.getTypeName()
                            + ", getWifiState:" + wifiManager.getWifiState());
                }
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

            // STATE_OFF is the fallback when the extra is missing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            Trace.d("bluetooth state:" + state);
        }
    }


    /**
     * 전달받은 Intent 로 AppActivity 를 새 태스크에서 실행한다.
     */
    private void startAppActivity(Context context, Intent intent) {

        Trace.d();

        intent.setClass(context, AppActivity.class);
        // setFlags replaces any flags already on the intent. FLAG_ACTIVITY_NEW_TASK is required to
        // start an activity from a receiver's non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
