/*
 * Receives network state changes: connected or changed with the NetworkInfo, an error with an int
 * type, and disconnection.
 */
package kr.alrazo.app.airpurifier;

import android.net.NetworkInfo;

/**
 * network 상태 변화시 update될내용들
 */
public interface NetworkCallback {
    void onNetworkConnected(NetworkInfo networkInfo);
    void onNetworkConnectionError(int type);
    void onNetworkChanged(NetworkInfo networkInfo);
    void onNetworkDisconnected();
}
