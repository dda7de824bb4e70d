/*
 * Hosts a single-screen air cleaner app: one swappable view holder fills a container, and this
 * activity links the stored air cleaners, a broker and HTTP server handler, and system network
 * broadcasts. Server results arrive through the callback methods, which find the matching
 * AirCleaner by MAC address, persist changes through AppStorage and forward each event to the
 * current holder. Outgoing commands from holders go through the send methods, which tell the air
 * cleaner which command is going out and then pass its MAC address to the server handler,
 * returning a message id or INVALID_MESSAGE_ID. A broker connection is attempted on resume, on
 * network connect and after a device is added, and one retry is scheduled five seconds after a
 * connection loss or failure. Navigation goes through setViewHolder, which records left screens on
 * a stack that backHolderHistory pops.
 */
package kr.alrazo.app.airpurifier;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenledex.lib.app.BackgroundTask;
import com.zenledex.lib.app.ZenledexActivity;
import com.zenledex.lib.management.Version;
import com.zenledex.lib.mqtt.MqttSetting;
import com.zenledex.lib.mqtt.PublishObject;
import com.zenledex.lib.util.Trace;
import com.zenledex.lib.util.Util;
import com.tsengvn.typekit.TypekitContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Stack;

import kr.alrazo.app.airpurifier.storage.AppStorage;
import kr.alrazo.app.airpurifier.view.CleanerModeHolder;
import kr.alrazo.app.airpurifier.view.GraphHolder;
import kr.alrazo.app.airpurifier.view.HolderId;
import kr.alrazo.app.airpurifier.view.HomeHolder;
import kr.alrazo.app.airpurifier.view.LoadingHolder;
import kr.alrazo.app.airpurifier.view.MeasureModeHolder;
import kr.alrazo.app.airpurifier.view.MeasureMonitorHolder;
import kr.alrazo.app.airpurifier.view.MenuAirCleanerInfoHolder;
import kr.alrazo.app.airpurifier.view.MenuAppInfoHolder;
import kr.alrazo.app.airpurifier.view.MenuAppLicenseInfoHolder;
import kr.alrazo.app.airpurifier.view.MenuHelpHolder;
import kr.alrazo.app.airpurifier.view.MenuHolder;
import kr.alrazo.app.airpurifier.view.RegisterMenuHolder;
import kr.alrazo.app.airpurifier.view.RegisterStepHolder;
import kr.alrazo.app.airpurifier.view.SettingsChangeNetworkHolder;
import kr.alrazo.app.airpurifier.view.SettingsHolder;
import kr.alrazo.app.airpurifier.view.TherapyModeHolder;
import kr.alrazo.app.airpurifier.view.ViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object receives timeout, network, time-tick, broker and HTTP results and also serves as the
 * remote controller, broker controller and HTTP operator; the getters near the end each return
 * this same instance.
 */
public class AppActivity extends ZenledexActivity implements AirCleaner.TimeoutObserver, RemoteController, AppServerOperation.BrokerControl, AppServerOperation.HttpOperations, AppServerCallback, NetworkCallback, TimeTickCallback {
    
    public static final String TAG = AppActivity.class.getSimpleName();
    
    /**
     * Returned by every send method when the air cleaner or the server handler is null, so callers
     * can tell that no message was sent.
     */
    public static final int INVALID_MESSAGE_ID = 0;
    
    /**
     * Created with the activity and used for the back-press reset timer, the broker recovery
     * retry, the listening and state requests after connection, and the delayed check of the
     * launching intent.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept so that each new toast first cancels the one still showing instead of queueing behind
     * it.
     */
    private Toast mToast;
    /**
     * Assigned in onCreate after the content view is set; setViewHolder does nothing while it is
     * null.
     */
    private LinearLayout mHolderContainer = null;
    /**
     * The single active screen; every lifecycle, input, network and server event is passed to it
     * only when it is non-null.
     */
    private ViewHolder mViewHolder = null;
    /**
     * Milliseconds between a broker loss or failure and the single recovery attempt.
     */
    private final static long BROKER_CONNECTION_RECOVERY_DELAY = 5000;
    
    /**
     * Static so isActive() can be read without an instance; true from onStart until onStop.
     */
    private static boolean mIsActive = false;
    /**
     * Filled in onCreate from the build configuration and package info, so these stay null or 0
     * until the first onCreate.
     */
    private static String APP_BUILD_TIME;
    private static String APP_VERSION;
    private static int APP_VERSION_CODE;
    
    /**
     * Replaced from storage in onCreate, onDeviceAdded and reloadAirCleaners, and may be null;
     * every loop over it is guarded for that.
     */
    private ArrayList<AirCleaner> mAirCleaners;
    private AppStorage mStorage;
    private AppServerHandler mAppServerHandler;
    private MqttSetting mBrokerSetting;
    /**
     * True for three seconds after the first unconsumed back press on the home screen; a second
     * press inside that window closes the activity.
     */
    private boolean mBackPressTimerTriggered = false;
    private View mToastLayout = null;
    /**
     * Keeps startBrokerConnectionRecovery from queueing a second retry while one is pending.
     */
    private boolean mBrokerConnectionRecoveryStarted = false;
    
    /**
     * Returns the build time formatted in onCreate; null before the first onCreate runs.
     */
    public String getAppBuildTime() {
        return  APP_BUILD_TIME;
    }
    
    /**
     * Returns the package version name, or the no-information label when the package lookup
     * failed.
     */
    public String getAppVersion() {
        return  APP_VERSION;
    }
    
    /**
     * Returns the package version code, or -1 when the package lookup failed.
     */
    public int getAppVersionCode() {
        return  APP_VERSION_CODE;
    }

    /**
     * Lists the network and Wi-Fi state permissions handed to the base activity through this
     * override.
     */
    @Override
    public String[] getRequirePermissions() {
        return new String[] {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE
        };
    }
    
    /**
     * Null until onCreate has built the broker setting.
     */
    public String getMqttClientId() {
        String clientId = null;
        if (mBrokerSetting != null) {
            clientId = mBrokerSetting.getClientId();
        }
        return clientId;
    }

    /**
     * Scales the HSV value channel by 0.8 and keeps hue and saturation; for example a value of 1.0
     * becomes 0.8. The one-argument HSVToColor returns a fully opaque colour, so any alpha in the
     * input is dropped.
     */
    private int darkenColor(int color) {
        float[] hsv=new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2]*=0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Only acts on API 21 and later; the system bar background flag must be added and the
     * translucent status flag cleared for the status bar colour to show. On older versions the
     * call does nothing.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen metrics are read here only for the debug log.
        DisplayMetrics metrics= getResources().getDisplayMetrics();

        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        final float density = metrics.density;
        final int densityDpi = metrics.densityDpi;
        final float xdpi = metrics.xdpi;
        final float ydpi = metrics.ydpi;

        Trace.d("widthPixels:" + width + ", heightPixels:" + height+ ", density:" + density + ", densityDpi:" + densityDpi + ", xdpi:" + xdpi + ", ydpi:" + ydpi);

        // The storage instance made here is released in onDestroy; getAirCleaners may return null,
        // which the loop below allows for.
        mStorage = AppStorage.generateInstance(this);
        mAirCleaners = mStorage.getAirCleaners();
        if (mAirCleaners != null) {
            Trace.d("Air Cleaners:");
            for (AirCleaner airCleaner : mAirCleaners) {
                Trace.d("airCleaner:" + airCleaner);
            }
        }
        // Each stored air cleaner reports its response, ping and state-sync timeouts back to this
        // activity.
        registerTimeoutObserver();
        final String appId = mStorage.getAppId();
        Trace.d("appId:" + appId);
        // The app id is passed as both of the first two arguments; the setting is built once and
        // reused for every later connectBroker call.
        mBrokerSetting = AppSettings.getMqttSetting(appId, appId, AppSSL.getAppSSLContext(this));
        mAppServerHandler =  new AppServerHandler(AppSSL.getAppSSLContext(this), this);

        // sync current activity to application
        AppApplication.setCurrentActivity(this);
        
        // The layout must be set before the holder container lookup, and the container must exist
        // before setViewHolder, which returns early otherwise.
        setContentView(R.layout.main_activity);
        mHolderContainer = (LinearLayout) findViewById(R.id.holder_container);

        // The status bar colour is taken from the app's own colour resource.
        setStatusBarColor(getResources().getColor(R.color.blue3));

        // The loading holder is the first screen; since no holder exists yet, nothing is pushed
        // onto the history.
        setViewHolder(HolderId.LOADING, null);

        // Paired with unregisterBroadcastReceiver in onDestroy; it starts the time-tick and
        // connectivity events that drive intentProcess.
        registerBroadcastReceiver();

        Date buildTime = BuildConfig.buildTime;
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppSettings.DATETIME_FORMAT);
        // Formatted with the app's date-time pattern in the default locale.
        APP_BUILD_TIME = dateFormat.format(buildTime);
        
        // If the package cannot be found, the version code falls back to -1 and the name to the
        // no-information label.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION_CODE = packageInfo.versionCode;
            APP_VERSION = packageInfo.versionName;
            Trace.d("APP_VERSION_CODE:" + APP_VERSION_CODE + ", APP_VERSION:" + APP_VERSION);
        } catch (PackageManager.NameNotFoundException e) {
            APP_VERSION_CODE = -1;
            APP_VERSION = getString(R.string.label_no_information);
            e.printStackTrace();
        }

        // Logs the display specification once per creation; it has no other effect.
        checkDeviceDisplaySpec();
    }

    /**
     * Must run again whenever mAirCleaners is replaced, because the list then holds the objects
     * storage returns, which need this activity as their observer.
     */
    private void registerTimeoutObserver() {
        Trace.d();
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                airCleaner.setTimeoutObserver(this);
            }
        }
    }
    
    /**
     * Only forwards the new intent to the current holder; intentProcess is not run for it here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Trace.d();
        super.onNewIntent(intent);
        Trace.d("onNewIntent");
        if (mViewHolder != null) {
            mViewHolder.onNewIntent(intent);
        }
    }

    /**
     * The active flag is set before the holder starts so the holder already sees isActive() return
     * true.
     */
    @Override
    protected void onStart() {
        Trace.d();
        super.onStart();
        mIsActive = true;
        if (mViewHolder != null) {
            mViewHolder.onStart();
        }
    }

    /**
     * Converts pixels to dp by dividing by density, for example 1080 px at density 3.0 gives 360
     * dp, and takes the smaller of the two dp sizes as the smallest width. The result is only
     * written to the debug log as JSON.
     */
    private void checkDeviceDisplaySpec() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        final float density = metrics.density;
        final int densityDpi = metrics.densityDpi;
        final float xdpi = metrics.xdpi;
        final float ydpi = metrics.ydpi;
        final float widthDp = width / density;
        final float heightDp = height / density;
        final float smallestWidth = Math.min(widthDp, heightDp);

        // A JSONException from put is caught and printed; nothing else depends on this object.
        try {
            JSONObject displayInfo = new JSONObject();
            JSONObject screenInfo = new JSONObject();

            displayInfo.put("Phone Model:", Build.MODEL);
            displayInfo.put("OS Version:", Build.VERSION.SDK_INT);
            displayInfo.put("resourcePath", getString(R.string.resource_path));
            screenInfo.put("width", width);
            screenInfo.put("height", height);
            screenInfo.put("widthDp", widthDp);
            screenInfo.put("heightDp", heightDp);
            screenInfo.put("smallestWidth", smallestWidth);
            screenInfo.put("density", metrics.density);
            screenInfo.put("densityDpi", densityDpi);
            screenInfo.put("xdpi", xdpi);
            screenInfo.put("ydpi", ydpi);
            displayInfo.put("screen", screenInfo);

            Trace.d("@@@@@@ Device Display information : " + displayInfo.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server handler is rebuilt if onDestroy has cleared it; the holder resumes before the
     * broker connect is tried, and a connection is only started when air cleaners exist and the
     * broker is not already connected.
     */
    @Override
    protected void onResume() {
        Trace.d("mAppServerHandler:" + mAppServerHandler);
        if (mAppServerHandler == null) {
            mAppServerHandler = new AppServerHandler(AppSSL.getAppSSLContext(this), this);
        }
        if (mViewHolder != null) {
            mViewHolder.onResume();
        }
        if (hasAirCleaners() && !mAppServerHandler.isBrokerConnected()) {
            connectBroker(mBrokerSetting);
        }
        super.onResume();
    }

    /**
     * The holder pauses before the base activity does.
     */
    @Override
    protected void onPause() {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onPause();
        }
        super.onPause();
    }

    /**
     * The active flag is cleared only after the holder and the base activity have stopped.
     */
    @Override
    protected void onStop() {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onStop();
        }
        super.onStop();
        mIsActive = false;
    }
    
    /**
     * The holder gets the key first; the base activity handles it only when there is no holder or
     * the holder returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mViewHolder == null || !mViewHolder.onKeyDown(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
    /**
     * Same order as onKeyDown: the holder may consume the touch, otherwise the base activity
     * handles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewHolder == null || !mViewHolder.onTouchEvent(event)) {
            return super.onTouchEvent(event);
        }
        return true;
    }
    
    /**
     * The soft keyboard is closed first. On the home holder, an unconsumed back press shows a hint
     * and arms a three-second window, and a second press inside it finishes the activity; other
     * holders handle back themselves and never finish it here. Without any holder, the activity
     * finishes directly.
     */
    @Override
    public void onBackPressed() {
        Trace.d();
        closeSoftKeyboard(null);
        
        if (mViewHolder != null) {
            if (mViewHolder.getHolderId() == HolderId.HOME) {
                if (!mViewHolder.onBackPressed()) {
                    if (!mBackPressTimerTriggered) {
                        mBackPressTimerTriggered = true;
                        showToast(R.string.message_app_finished_one_more_back_press);
                        // Clears the flag after 3000 ms, so a second press after that shows the
                        // hint again instead of closing.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBackPressTimerTriggered = false;
                            }
                        }, 3000);
                    } else {
                        finish();
                    }
                }
            } else {
                mViewHolder.onBackPressed();
            }
        } else {
            finish();
            super.onBackPressed();
        }
    }
    
    /**
     * The holder releases what it can before the base activity's low-memory handling.
     */
    @Override
    public void onLowMemory() {
        if (mViewHolder != null) {
            mViewHolder.onLowMemory();
        }
        super.onLowMemory();
    }

    /**
     * Teardown order matters: air cleaners and the holder are destroyed first, and the pending
     * recovery is cancelled before the broker disconnects so a queued retry cannot reconnect. The
     * handler is then nulled so later callbacks skip it, the receiver is unregistered, the
     * application's current activity is cleared and storage is released last.
     */
    @Override
    protected void onDestroy() {
        Trace.d();
        closeSoftKeyboard(null);
        
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                airCleaner.onDestroy();
            }
        }
        
        if (mViewHolder != null) {
            mViewHolder.onDestroy();
        }

        stopBrokerConnectionRecovery();

        if (mAppServerHandler != null) {
            mAppServerHandler.disconnectBroker(true);
            // Nulling the handler makes onResume build a new one if this instance is resumed
            // again.
            mAppServerHandler = null;
        }

        unregisterBroadcastReceiver();
        AppApplication.setCurrentActivity(null);
        
        AppStorage.releaseInstance();

        super.onDestroy();
    }

    /**
     * Below API 26 the base context is wrapped by the font context wrapper; from 26 on it is used
     * as is. Any exception is caught and printed, so attachment is not retried.
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                super.attachBaseContext(TypekitContextWrapper.wrap(baseContext));
            } else {
                super.attachBaseContext(baseContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base activity handles the result first, then the holder gets the same request and result
     * codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mViewHolder != null) {
            mViewHolder.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * The base activity sees the permission result before the holder does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mViewHolder != null) {
            mViewHolder.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * Cancels and forgets the shown toast; calling it with no toast showing does nothing.
     */
    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
    
    /**
     * The resource-id overloads resolve the string and all end in showToast(String, int).
     */
    public void showToast(int messageId, int duration) {
        showToast(getString(messageId), duration);
    }
    
    public void showToast(int messageId) {
        showToast(getString(messageId), Toast.LENGTH_SHORT);
    }
    
    public void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }
    
    /**
     * Durations are clamped to the two toast constants: any value at or below LENGTH_SHORT (0)
     * becomes short and any value at or above LENGTH_LONG (1) becomes long, so 5 gives long and -3
     * gives short. A new custom layout is inflated on every call, and the message goes into its
     * toast_message text view.
     */
    public void showToast(String message, int duration) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        
        int validDuration;
        if (duration <= Toast.LENGTH_SHORT) {
            validDuration = Toast.LENGTH_SHORT;
        } else if (duration >= Toast.LENGTH_LONG) {
            validDuration = Toast.LENGTH_LONG;
        } else {
            validDuration = Toast.LENGTH_SHORT;
        }
        
        // The previous toast was cancelled above, so at most one toast from this activity is
        // showing at a time.
        mToast = new Toast(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        mToastLayout = layoutInflater.inflate(R.layout.toast_layout, null);
        TextView toastMessage = (TextView) mToastLayout.findViewById(R.id.toast_message);
        toastMessage.setText(message);
        mToast.setView(mToastLayout);
        // Shown centred at the bottom with no offset.
        mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        mToast.setDuration(validDuration);
        mToast.show();
    }
    
    /**
     * Static, so any code can ask whether an activity of this class is between onStart and onStop.
     */
    public static boolean isActive() {
        Trace.d("mIsActive:" + mIsActive);
        return mIsActive;
    }
    
    /**
     * False for both a null list and an empty one; the broker is only connected while this is
     * true.
     */
    public boolean hasAirCleaners() {
        Trace.d("mAirCleaners:" + mAirCleaners);
        return (mAirCleaners != null && mAirCleaners.size() > 0);
    }
    
    /**
     * Reached from the ACTION_TIME_TICK broadcast through intentProcess, so the holder refreshes
     * about once a minute.
     */
    @Override
    public void onTimeChanged() {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onTimeChanged();
        }
    }

    /**
     * Only forwards the network type to the holder; no broker action is taken.
     */
    @Override
    public void onNetworkConnectionError(int networkType) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onNetworkConnectionError(networkType);
        }
    }
    
    /**
     * Wi-Fi details are logged only when the network is available and of Wi-Fi type. After the
     * holder is told, the broker is connected if the handler still exists, air cleaners are stored
     * and the broker is not already up.
     */
    @Override
    public void onNetworkConnected(NetworkInfo networkInfo) {
        Trace.d("networkInfo:" + networkInfo);
        if (networkInfo != null) {
            Context context = getApplicationContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (networkInfo.isAvailable() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                Trace.d("Connected Wi-Fi ssid : " + wifiInfo.getSSID()
                        + ", bssid:" + wifiInfo.getBSSID()
                        + ", getState:" + networkInfo.getState()
                        + ", connection type:" + networkInfo.getTypeName()
                        + ", getWifiState:" + wifiManager.getWifiState());
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onNetworkConnected(networkInfo);
        }
        if (mAppServerHandler != null && hasAirCleaners() && !mAppServerHandler.isBrokerConnected()) {
            connectBroker(mBrokerSetting);
        }
    }
    
    /**
     * Marks every air cleaner as cut off from the broker; the broker handler itself is not
     * disconnected here.
     */
    @Override
    public void onNetworkDisconnected() {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onNetworkDisconnected();
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                airCleaner.onBrokerConnected(false);
            }
        }
    }

    /**
     * Only the holder is told; unlike onNetworkConnected, no broker connect is attempted on a
     * change of network type.
     */
    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onNetworkChanged(networkInfo);
        }
    }

    /**
     * Cancels any pending recovery retry, tells the holder, then marks every air cleaner as
     * connected.
     */
    @Override
    public void onBrokerConnected(String brokerHost, int brokerPort, String userId) {
        Trace.d();
        stopBrokerConnectionRecovery();
        if (mViewHolder != null) {
            mViewHolder.onBrokerConnected(brokerHost, brokerPort, userId);
        }
        if (hasAirCleaners()) {
            if (mAirCleaners != null) {
                for (AirCleaner airCleaner : mAirCleaners) {
                    airCleaner.onBrokerConnected(true);
                }
            }
            // Posted so that subscribing to each device's MAC address and asking for its state run
            // after this callback returns; the loop reads mAirCleaners as it is at that time.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AirCleaner airCleaner : mAirCleaners) {
                        addListening(airCleaner.getDeviceMacAddress());
                        sendGetStateRequest(airCleaner);
                    }
                }
            });
        }
    }
    
    /**
     * Marks the air cleaners offline but, unlike a loss or a failure, schedules no recovery.
     */
    @Override
    public void onBrokerDisconnected(String brokerHost, int brokerPort, String userId) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onBrokerDisconnected(brokerHost, brokerPort, userId);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                airCleaner.onBrokerConnected(false);
            }
        }
    }

    /**
     * The flag is cleared first so a later loss can schedule a new retry. The broker is
     * reconnected when air cleaners exist, the handler exists and it is not connected; in every
     * other case onBrokerConnected is replayed with the setting's host, port and user.
     */
    private Runnable mBrokerConnectionRecover = new Runnable() {
        @Override
        public void run() {
            mBrokerConnectionRecoveryStarted = false;
            Trace.d();
            if (hasAirCleaners() && mAppServerHandler != null && !mAppServerHandler.isBrokerConnected()) {
                Trace.d();
                connectBroker(mBrokerSetting);
            } else {
                Trace.d();
                onBrokerConnected(mBrokerSetting.getBrokerHost(), mBrokerSetting.getBrokerPort(), mBrokerSetting.getBrokerUser());
            }
        }
    };

    /**
     * Queues at most one retry; for example, a loss followed by a failure within five seconds
     * still gives one attempt, five seconds after the loss.
     */
    private void startBrokerConnectionRecovery() {
        Trace.d("mBrokerConnectionRecoveryStarted:" + mBrokerConnectionRecoveryStarted);
        if (!mBrokerConnectionRecoveryStarted) {
            mBrokerConnectionRecoveryStarted = true;
            mHandler.postDelayed(mBrokerConnectionRecover, BROKER_CONNECTION_RECOVERY_DELAY);
        }
    }

    /**
     * Clears the flag and removes any queued retry; safe to call when none is pending.
     */
    private void stopBrokerConnectionRecovery() {
        mBrokerConnectionRecoveryStarted = false;
        mHandler.removeCallbacks(mBrokerConnectionRecover);
    }

    /**
     * The holder is told first, then the air cleaners are marked offline, and a retry is scheduled
     * last.
     */
    @Override
    public void onBrokerConnectionLost(String brokerHost, int brokerPort, String userId) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onBrokerConnectionLost(brokerHost, brokerPort, userId);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                airCleaner.onBrokerConnected(false);
            }
        }
        startBrokerConnectionRecovery();
    }
    
    /**
     * Air cleaners are marked offline before the holder hears of the failure, then a retry is
     * scheduled.
     */
    @Override
    public void onBrokerConnectionFailed(String brokerHost, int brokerPort, String userId, Throwable throwable) {
        Trace.d("throwable:" + throwable);
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                airCleaner.onBrokerConnected(false);
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onBrokerConnectionFailed(brokerHost, brokerPort, userId, throwable);
        }
        startBrokerConnectionRecovery();
    }
    
    /**
     * Delivery reports go only to the holder.
     */
    @Override
    public void onBrokerMessageDelivered(PublishObject publishObject, boolean success) {
        if (mViewHolder != null) {
            mViewHolder.onBrokerMessageDelivered(publishObject, success);
        }
    }
    
    /**
     * District version and list results are only forwarded to the holder.
     */
    @Override
    public void onDistrictVersion(int errorCode, int apiVersion, String districtVersionString) {
        if (mViewHolder != null) {
            mViewHolder.onDistrictVersion(errorCode, apiVersion, districtVersionString);
        }
    }
    
    @Override
    public void onDistrictList(int errorCode, String districtsJsonString) {
        if (mViewHolder != null) {
            mViewHolder.onDistrictList(errorCode, districtsJsonString);
        }
    }
    
    /**
     * An air cleaner matches when either its product model or its MAC address matches, so one
     * answer can update several cleaners of the same model. Version checking ends for every match
     * whatever the error code, but the latest version is applied only on ERROR_OK with a non-null
     * version.
     */
    @Override
    public void onFirmwareVersionOfLatest(int errorCode, String productModel, String macAddress, Version latestVersion) {
        Trace.d("returnCode:" + errorCode + ", productModel:" + productModel + ", deviceMacAddress:" + macAddress + ", version:" + latestVersion);
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalProductModel(productModel) || airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.setVersionChecking(false);
                    if (errorCode == AppServerHandler.HttpOperation.ERROR_OK) {
                        if (latestVersion != null) {
                            airCleaner.onFirmwareVersionOfLatest(latestVersion);
                        }
                    }
                }
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onFirmwareVersionOfLatest(errorCode, productModel, macAddress, latestVersion);
        }
    }

    /**
     * On success the cleaner gets a name generated from its MAC address and the register sync
     * timeout, is stored and marked as last controlled, and the in-memory list is reloaded with
     * observers re-registered. If the broker is up, listening starts now; otherwise a connect is
     * started. A state request follows in both cases, and the holder is told even on failure,
     * including the null cleaner from the share-code timeout.
     */
    @Override
    public void onDeviceAdded(int errorCode, AirCleaner airCleaner) {
        Trace.d("returnCode:" + errorCode + ", airCleaner:" + airCleaner);
        if (errorCode == AppServerHandler.HttpOperation.ERROR_OK && airCleaner != null) {
            airCleaner.setDeviceName(mStorage.generateAirCleanerName(airCleaner.getDeviceMacAddress()));
            airCleaner.setStateSyncTimeoutForRegister();
            mStorage.addAirCleaner(airCleaner);
            mStorage.setLastControlledAirCleanerMacAddress(airCleaner.getDeviceMacAddress());
            mAirCleaners = mStorage.getAirCleaners();
            registerTimeoutObserver();
            if (isBrokerConnected()) {
                airCleaner.onBrokerConnected(true);
                addListening(airCleaner.getDeviceMacAddress());
            } else {
                airCleaner.onBrokerConnected(false);
                // When this connect succeeds, onBrokerConnected adds listening for every stored
                // cleaner, including this one.
                connectBroker(mBrokerSetting);
            }
            Trace.d("Try get state. " + airCleaner);
            sendGetStateRequest(airCleaner);
        }
        if (mViewHolder != null) {
            mViewHolder.onDeviceAdded(errorCode, airCleaner);
        }
    }
    
    /**
     * Failures are only shown by the holder; nothing is stored.
     */
    @Override
    public void onDeviceAddingFailed(int errorCode, String macAddress) {
        Trace.d("errorCode:" + errorCode + ", macAddress:" + macAddress);
        if (mViewHolder != null) {
            mViewHolder.onDeviceAddingFailed(errorCode, macAddress);
        }
    }

    /**
     * The fetched device list goes only to the holder; storage and mAirCleaners are unchanged.
     */
    @Override
    public void onGetDevices(int errorCode, ArrayList<AirCleaner> airCleaners) {
        if (mViewHolder != null) {
            mViewHolder.onGetDevices(errorCode, airCleaners);
        }
    }
    
    /**
     * On success storage is updated first, then only the first in-memory cleaner with the same MAC
     * address receives the new share code and access token.
     */
    @Override
    public void onDeviceShareCodeChanged(int errorCode, AirCleaner airCleaner) {
        Trace.d("returnCode:" + errorCode + ", airCleaner:" + airCleaner);
        if (errorCode == AppServerHandler.HttpOperation.ERROR_OK && airCleaner != null) {
            mStorage.updateAirCleanerShareCode(airCleaner.getDeviceMacAddress(), airCleaner.getDeviceShareCode(), airCleaner.getAccessToken());
            if (mAirCleaners != null) {
                for (AirCleaner target : mAirCleaners) {
                    if (target.equalMacAddress(airCleaner.getDeviceMacAddress())) {
                        target.onDeviceShareCodeChanged(airCleaner.getDeviceShareCode(), airCleaner.getAccessToken());
                        break;
                    }
                }
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onDeviceShareCodeChanged(errorCode, airCleaner);
        }
    }
    
    /**
     * Same pattern as the share code: storage first, then the first cleaner with a matching MAC
     * address, then the holder whatever the result.
     */
    @Override
    public void onDeviceNameChanged(int errorCode, AirCleaner airCleaner) {
        Trace.d("returnCode:" + errorCode + ", airCleaner:" + airCleaner);
        if (errorCode == AppServerHandler.HttpOperation.ERROR_OK && airCleaner != null) {
            mStorage.updateAirCleanerName(airCleaner.getDeviceMacAddress(), airCleaner.getDeviceName());
            if (mAirCleaners != null) {
                for (AirCleaner target : mAirCleaners) {
                    if (target.equalMacAddress(airCleaner.getDeviceMacAddress())) {
                        target.onDeviceNameChanged(airCleaner.getDeviceName());
                        break;
                    }
                }
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onDeviceNameChanged(errorCode, airCleaner);
        }
    }
    
    /**
     * The region id and its three name parts are written to storage and to the first matching
     * cleaner only on ERROR_OK with a non-null cleaner.
     */
    @Override
    public void onDeviceRegionChanged(int errorCode, AirCleaner airCleaner) {
        Trace.d("returnCode:" + errorCode + ", airCleaner:" + airCleaner);
        if (errorCode == AppServerHandler.HttpOperation.ERROR_OK && airCleaner != null) {
            mStorage.updateAirCleanerRegion(airCleaner.getDeviceMacAddress(), airCleaner.getRegionId(), airCleaner.getRegionSido(), airCleaner.getRegionSgg(), airCleaner.getRegionUmd());
            if (mAirCleaners != null) {
                for (AirCleaner target : mAirCleaners) {
                    if (target.equalMacAddress(airCleaner.getDeviceMacAddress())) {
                        target.onDeviceRegionChanged(airCleaner.getRegionId(), airCleaner.getRegionSido(), airCleaner.getRegionSgg(), airCleaner.getRegionUmd());
                        break;
                    }
                }
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onDeviceRegionChanged(errorCode, airCleaner);
        }
    }

    /**
     * Weather and sensor history results are passed to the holder without touching any air
     * cleaner.
     */
    @Override
    public void onRegionWeather(int errorCode, String regionCode, AppDataFrame.RegionWeather weather) {
        if (mViewHolder != null) {
            mViewHolder.onRegionWeather(errorCode, regionCode, weather);
        }
    }

    @Override
    public void onDeviceSensorHistory(int errorCode, String macAddress, int historyType, ArrayList<AppDataFrame.SensorHistory> histories) {
        if (mViewHolder != null) {
            mViewHolder.onDeviceSensorHistory(errorCode, macAddress, historyType, histories);
        }
    }

    /**
     * For the first cleaner with this MAC address, the product model is persisted only when
     * setProductModel returns true, and the sync timeout goes back to the default one. When the
     * state carries no sensor state, a separate sensor-state request is sent. The holder is told
     * last, so it sees the updated cleaner.
     */
    @Override
    public void onDeviceState(String macAddress, AppDataFrame.DeviceState state) {
        Trace.d();
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    if (airCleaner.setProductModel(state.productModel)) {
                        mStorage.updateAirCleanerModel(airCleaner.getDeviceMacAddress(), airCleaner.getProductModel());
                    }
                    // Replaces the register timeout set in onDeviceAdded once a first state has
                    // arrived.
                    airCleaner.setStateSyncTimeoutForDefault();
                    airCleaner.onDeviceState(state);
                    if (state.getSensorState() == null) {
                        sendSensorStateRequest(airCleaner);
                    }
                    break;
                }
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onDeviceState(macAddress, state);
        }
    }
    
    /**
     * Here the holder is told before the cleaner is updated, so a holder reading the cleaner in
     * this callback still sees the old power state.
     */
    @Override
    public void onDevicePowerStateChanged(String macAddress, boolean isOn) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDevicePowerStateChanged(macAddress, isOn);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDevicePowerStateChanged(isOn);
                    break;
                }
            }
        }
    }
    
    /**
     * Holder first, then the first cleaner with a matching MAC address; later cleaners with the
     * same address are not updated because of the break.
     */
    @Override
    public void onDeviceModeChanged(String macAddress, int mode) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDeviceModeChanged(macAddress, mode);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceModeChanged(mode);
                    break;
                }
            }
        }
    }
    
    /**
     * The shutdown time is passed through unchanged to the holder and to the matching cleaner.
     */
    @Override
    public void onDeviceShutdownTimeChanged(String macAddress, int shutdownTime) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDeviceShutdownTimeChanged(macAddress, shutdownTime);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceShutdownTimeChanged(shutdownTime);
                    break;
                }
            }
        }
    }
    
    /**
     * Both the light mode and the level go to the holder first and then to the matching cleaner.
     */
    @Override
    public void onDeviceLightChanged(String macAddress, int lightMode, int level) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDeviceLightChanged(macAddress, lightMode, level);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceLightChanged(lightMode, level);
                    break;
                }
            }
        }
    }
    
    /**
     * Same holder-then-cleaner order as the other state-change callbacks.
     */
    @Override
    public void onDevicePlasmaStateChanged(String macAddress, boolean isOn) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDevicePlasmaStateChanged(macAddress, isOn);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDevicePlasmaStateChanged(isOn);
                    break;
                }
            }
        }
    }
    
    /**
     * Holder first, then the first cleaner with this MAC address.
     */
    @Override
    public void onDeviceKidsLockStateChanged(String macAddress, boolean isOn) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDeviceKidsLockStateChanged(macAddress, isOn);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceKidsLockStateChanged(isOn);
                    break;
                }
            }
        }
    }
    
    /**
     * The firmware version number reported by the device is forwarded as is; it is separate from
     * the latest-version HTTP result.
     */
    @Override
    public void onDeviceFirmwareVersion(String macAddress, int version) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDeviceFirmwareVersion(macAddress, version);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceFirmwareVersion(version);
                    break;
                }
            }
        }
    }

    /**
     * The sensor state is forwarded to the holder before the matching cleaner stores it.
     */
    @Override
    public void onDeviceSensorStateChanged(String macAddress, AppDataFrame.SensorState sensorState) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDeviceSensorStateChanged(macAddress, sensorState);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceSensorStateChanged(sensorState);
                    break;
                }
            }
        }
    }

    /**
     * The device error code is passed to the holder and then to the matching cleaner.
     */
    @Override
    public void onDeviceError(String macAddress, int errorCode) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDeviceError(macAddress, errorCode);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceError(errorCode);
                    break;
                }
            }
        }
    }

    /**
     * Unlike most state callbacks, the cleaner is updated before the holder is told.
     */
    @Override
    public void onDeviceDebug(String macAddress, AppDataFrame.DebugInfo debugInfo) {
        Trace.d("debugInfo:" + debugInfo);
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceDebug(debugInfo);
                    break;
                }
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onDeviceDebug(macAddress, debugInfo);
        }
    }

    /**
     * Both used-time counters go to the holder first and then to the matching cleaner.
     */
    @Override
    public void onDeviceFilterUsedTimeChanged(String macAddress, int powerUsedTime, int motorUsedTime) {
        Trace.d();
        if (mViewHolder != null) {
            mViewHolder.onDeviceFilterUsedTimeChanged(macAddress, powerUsedTime, motorUsedTime);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceFilterUsedTimeChanged(powerUsedTime, motorUsedTime);
                    break;
                }
            }
        }
    }
    
    /**
     * Holder first, then the first cleaner whose MAC address matches.
     */
    @Override
    public void onDeviceDisplayModeChanged(String macAddress, int displayMode) {
        if (mViewHolder != null) {
            mViewHolder.onDeviceDisplayModeChanged(macAddress, displayMode);
        }
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDeviceDisplayModeChanged(displayMode);
                    break;
                }
            }
        }
    }
    
    /**
     * The cleaner is updated before the holder, so the holder reads the new measure flag.
     */
    @Override
    public void onDeviceAirMeasureChanged(String macAddress, boolean measure) {
        Trace.d("measure:" + measure);
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    Trace.d("airCleaner:" + airCleaner);
                    airCleaner.onDeviceAirMeasureChanged(measure);
                    break;
                }
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onDeviceAirMeasureChanged(macAddress, measure);
        }
    }

    /**
     * A ping reply reaches the matching cleaner before the holder.
     */
    @Override
    public void onDevicePing(String macAddress) {
        if (mAirCleaners != null) {
            for (AirCleaner airCleaner : mAirCleaners) {
                if (airCleaner.equalMacAddress(macAddress)) {
                    airCleaner.onDevicePing();
                    break;
                }
            }
        }
        if (mViewHolder != null) {
            mViewHolder.onDevicePing(macAddress);
        }
    }

    /**
     * Time ticks can only be received by a receiver registered at run time, which is why it is
     * done here; this is called once from onCreate.
     */
    public void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mReceiver, intentFilter);
    }
    
    /**
     * Android throws IllegalArgumentException if the receiver is not registered, so this must be
     * paired with the registration in onCreate.
     */
    public void unregisterBroadcastReceiver() {
        unregisterReceiver(mReceiver);
    }

    /**
     * The holder sees the raw broadcast first, then intentProcess turns it into time and network
     * callbacks.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Trace.d("call intentProcess");
            if (mViewHolder != null) {
                mViewHolder.onReceive(context, intent);
            }
            intentProcess(intent);
        }
    };

    /**
     * Ignores a null intent or a null action. It also receives the launching intent from
     * setViewHolder, which takes effect only if that intent carries one of the three handled
     * actions.
     */
    private void intentProcess(Intent intent) {
        Trace.d("intent:" + intent);
        if (intent != null) {
            String action = intent.getAction();
            Trace.d("action:" + action);
            if (action == null)
                return;

            if (action.equals(Intent.ACTION_TIME_TICK)) {
                onTimeChanged();
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo.State state = ((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getState();
                Trace.d("WiFi State changed: " + state);
                if (state == NetworkInfo.State.DISCONNECTED) {
                    onNetworkDisconnected();
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                Context context = getApplicationContext();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                Trace.d("networkInfo:" + networkInfo);
                if (networkInfo != null) {
                    Trace.d("isAvailable:" + networkInfo.isAvailable()
                            + ", getState:" + networkInfo.getState()
                            + ", connection type:" + networkInfo.getType() + " " + networkInfo.getTypeName()
                            + ", getWifiState:" + wifiManager.getWifiState());
                    Trace.d("networkInfo.isRemoteConnected():" + networkInfo.isConnected()
                            + ", isConnectedOrConnecting:" + networkInfo.isConnectedOrConnecting());

                    if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                        // A change needs a previously recorded type that differs: first connection
                        // on Wi-Fi with -1 recorded counts as connected, a later mobile connection
                        // counts as changed, and a Wi-Fi reconnection after that is changed again.
                        boolean networkChanged = (mConnectedNetworkType != -1) && (mConnectedNetworkType != networkInfo.getType());

                        Trace.d("networkChanged:" + networkChanged
                                + ", mConnectedNetworkType:" + mConnectedNetworkType
                                + ", current networkType:" + networkInfo.getType());

                        // Recorded before dispatch, so callbacks run with the new type already
                        // stored.
                        mConnectedNetworkType = networkInfo.getType();
                        if (networkChanged) {
                            onNetworkChanged(networkInfo);
                        } else {
                            onNetworkConnected(networkInfo);
                        }
                    } else {
                        onNetworkDisconnected();
                    }
                } else {
                    onNetworkDisconnected();
                }
            }
        }
    }

    /**
     * Snapshot of a holder that was left, its id and the param it was built with, so
     * backHolderHistory can rebuild it.
     */
    private class HolderHistory {
        private int id;
        private Object param;
        public HolderHistory(int id, Object param) {
            this.id = id;
            this.param = param;
        }
        public int getId() {
            return id;
        }
        public Object getParam() {
            return param;
        }
    }

    /**
     * Pushed by setViewHolder on forward navigation, popped by backHolderHistory and
     * removeLastHistory, and cleared whenever the home screen is shown.
     */
    private Stack<HolderHistory> mHolderHistories = new Stack<HolderHistory>();
    /**
     * -1 until the first connected network; it is not reset on disconnect, so reconnecting on the
     * same type counts as connected and on another type as changed.
     */
    private int mConnectedNetworkType = -1;
    /**
     * Set by backHolderHistory so the following setViewHolder does not push the holder being left;
     * setViewHolder resets it.
     */
    private boolean mBackwardAction = false;
    /**
     * Ensures the launching intent is processed only once, after the first home holder is
     * attached.
     */
    private boolean mIntentChecked = false;

    public AppApplication getApp() {
        return (AppApplication) getApplication();
    }

    /**
     * Peeks without removing; returns INVALID_ID when the history is empty.
     */
    public int getPreviousHolderId() {
        int holderId = HolderId.INVALID_ID;
        HolderHistory history;
        if (mHolderHistories != null && mHolderHistories.size() > 0) {
            history = mHolderHistories.peek();
            if (history != null) {
                holderId = history.getId();
            }
        }
        Trace.d("holderId:" + holderId);
        return holderId;
    }

    /**
     * Drops the newest entry without changing the screen; does nothing on an empty history.
     */
    public void removeLastHistory() {
        HolderHistory history = null;
        int size = mHolderHistories.size();
        if (size > 0) {
            history = mHolderHistories.pop();
            Trace.d("history:" + history);
        }
    }

    /**
     * Pops the newest entry and rebuilds it with its saved param; a HOME entry or an empty history
     * leads to HOME with a null param, so the last used cleaner is chosen. With no air cleaners
     * stored, the register menu is shown whatever the history holds.
     */
    public void backHolderHistory() {
        HolderHistory history = null;
        int size = mHolderHistories.size();
        if (size > 0) {
            history = mHolderHistories.pop();
        }
        Trace.d("history:" + history);
        mBackwardAction = true;
        if (hasAirCleaners()) {
            if (history != null) {
                if (history.getId() == HolderId.HOME) {
                    setViewHolder(HolderId.HOME, null);
                } else {
                    setViewHolder(history.getId(), history.getParam());
                }
            } else {
                setViewHolder(HolderId.HOME, null);
            }
        } else {
            setViewHolder(HolderId.REGISTER_MENU, null);
        }
    }
    
    /**
     * Replaces the in-memory list from storage and reattaches this activity as timeout observer;
     * needed after storage changes made outside this class.
     */
    public void reloadAirCleaners() {
        Trace.d();
        mAirCleaners = mStorage.getAirCleaners();
        if (mAirCleaners != null) {
            Trace.d("Air Cleaners:");
            for (AirCleaner airCleaner : mAirCleaners) {
                Trace.d("airCleaner:" + airCleaner);
            }
        }
        registerTimeoutObserver();
    }

    /**
     * Looks up the last controlled MAC address in storage; if no cleaner matches, falls back to
     * the first stored one, and returns null only when none are stored. It reads storage, not
     * mAirCleaners.
     */
    public AirCleaner getLastUsedAirCleaner() {
        String lastAirCleanerMacAddress = mStorage.getLastControlledAirCleanerMacAddress();
        AirCleaner airCleaner = mStorage.getAirCleanerByMacAddress(lastAirCleanerMacAddress);
        if (airCleaner == null) {
            ArrayList<AirCleaner> airCleaners = mStorage.getAirCleaners();
            if (airCleaners != null && airCleaners.size() > 0) {
                return airCleaners.get(0);
            }
        }
        return airCleaner;
    }

    /**
     * Closes the keyboard, records and destroys the current holder, builds the holder for the id
     * with its param, and attaches its view to fill the container. On forward moves the current
     * holder is pushed only when its id is at least HOME.
     */
    public void setViewHolder(int id, Object param) {
        Trace.d("holderId:" + id);

        Configuration configuration = getResources().getConfiguration();
        Trace.d("smallestScreenWidthDp:" + configuration.smallestScreenWidthDp);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Trace.d("densityDpi:" + metrics.densityDpi);
        Trace.d("density:" + metrics.density);

        closeSoftKeyboard(null);

        // Before onCreate assigns the container, nothing can be shown, so the call is ignored.
        if (mHolderContainer == null) {
            return;
        }

        if (mViewHolder != null) {
            if (!mBackwardAction && mViewHolder.getHolderId() >= HolderId.HOME) {
                mHolderHistories.push(new HolderHistory(mViewHolder.getHolderId(), mViewHolder.getHolderParam()));
            }
            // The old holder is destroyed before the new one is built, so the two never run
            // together.
            mViewHolder.onDestroy();
            mViewHolder = null;
        }

        mBackwardAction = false;

        // Showing home empties the history, so back from home never returns to earlier screens.
        if (id == HolderId.HOME) {
            mHolderHistories.clear();
        }

        switch (id) {
            case HolderId.LOADING: {
                mViewHolder = new LoadingHolder(this, param);
            }
            break;

            // A given param is used as the air cleaner; otherwise the last used one is taken. With
            // no cleaner at all, the register menu holder is built instead.
            case HolderId.HOME: {
                Object airCleaner = null;
                Trace.d("param:" + param);
                if (param != null) {
                    airCleaner = param;
                } else {
                    airCleaner = getLastUsedAirCleaner();
                    Trace.d("set Last Used AirCleaner:" + airCleaner);
                }

                if (airCleaner != null) {
                    mViewHolder = new HomeHolder(this, airCleaner);
                } else {
                    mViewHolder = new RegisterMenuHolder(this, null);
                }
            }
            break;

            case HolderId.MODE_CLEANER: {
                mViewHolder = new CleanerModeHolder(this, param);
            }
            break;

            case HolderId.MODE_THERAPY: {
                mViewHolder = new TherapyModeHolder(this, param);
            }
            break;

            case HolderId.MODE_MEASURE: {
                mViewHolder = new MeasureModeHolder(this, param);
            }
            break;

            case HolderId.MEASURE_MONITOR: {
                mViewHolder = new MeasureMonitorHolder(this, param);
            }
            break;

            case HolderId.REGISTER_MENU: {
                mViewHolder = new RegisterMenuHolder(this, param);
            }
            break;

            case HolderId.REGISTER_STEP: {
                mViewHolder = new RegisterStepHolder(this, param);
            }
            break;

            case HolderId.GRAPH: {
                mViewHolder = new GraphHolder(this, param);
            }
            break;

            case HolderId.SETTINGS: {
                mViewHolder = new SettingsHolder(this, param);
            }
            break;

            case HolderId.SETTINGS_CHANGE_NETWORK: {
                mViewHolder = new SettingsChangeNetworkHolder(this, param);
            }
            break;

            case HolderId.MENU: {
                mViewHolder = new MenuHolder(this, param);
            }
            break;

            case HolderId.MENU_AIR_CLEANER_INFO: {
                mViewHolder = new MenuAirCleanerInfoHolder(this, param);
            }
            break;

            case HolderId.MENU_APP_INFO: {
                mViewHolder = new MenuAppInfoHolder(this, param);
            }
            break;

            case HolderId.MENU_APP_LICENSE_INFO: {
                mViewHolder = new MenuAppLicenseInfoHolder(this, param);
            }
            break;

            case HolderId.MENU_HELP: {
                mViewHolder = new MenuHelpHolder(this, param);
            }
            break;

            // Ids without a case return here, after the previous holder has already been
            // destroyed.
            default:
                return;
        }
        // The old view is removed before the new holder's view is added at full width and height,
        // and the holder is told only once its view is attached.
        mHolderContainer.removeAllViews();
        mHolderContainer.addView(mViewHolder.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mViewHolder.onViewAttached(mHolderContainer);

        Trace.d("mIntentChecked:" + mIntentChecked + ", HolderId:" + mViewHolder.getHolderId());

        // The first time a home holder is attached, the launching intent is processed 300 ms
        // later, and the flag is set inside the delayed runnable.
        if (!mIntentChecked) {
            if (mViewHolder.getHolderId() == HolderId.HOME) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIntentChecked = true;
                        Trace.d("call intentProcess");
                        intentProcess(getIntent());
                    }
                }, 300);
            }
        }
    }

    /**
     * Counts a network as connected when it is merely available, without checking isConnected;
     * returns false when there is no active network.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        Trace.d("networkInfo:" + networkInfo);
        if (networkInfo != null) {
            Trace.d("isAvailable:" + networkInfo.isAvailable()
                    + ", getState:" + networkInfo.getState()
                    + ", connection type:" + networkInfo.getType() + " " + networkInfo.getTypeName());

            return networkInfo.isAvailable();
        }
        return false;
    }

    /**
     * True only when a network is available, the handler exists and the handler reports the broker
     * connected.
     */
    @Override
    public boolean isBrokerConnected() {
        return (isNetworkConnected() && mAppServerHandler != null && mAppServerHandler.isBrokerConnected());
    }

    /**
     * The network check runs first, so no connect is attempted offline; returns false when any
     * precondition fails, otherwise the handler's own result.
     */
    @Override
    public boolean connectBroker(MqttSetting setting) {
        Trace.d("setting:" + setting);
        return (isNetworkConnected() && mAppServerHandler != null && setting != null && mAppServerHandler.connectBroker(setting));
    }

    /**
     * Does nothing once onDestroy has cleared the handler.
     */
    @Override
    public void disconnectBroker(boolean immediately) {
        Trace.d();
        if (mAppServerHandler != null) {
            mAppServerHandler.disconnectBroker(immediately);
        }
    }

    /**
     * Subscribes to messages for the given key, which callers here pass as a device MAC address;
     * ignored without a handler.
     */
    @Override
    public void addListening(String registrationKey) {
        if (mAppServerHandler != null) {
            mAppServerHandler.addListening(registrationKey);
        }
    }

    @Override
    public void removeListening(String registrationKey) {
        if (mAppServerHandler != null) {
            mAppServerHandler.removeListening(registrationKey);
        }
    }
    
    /**
     * Returns this activity, which implements the broker controller.
     */
    public AppServerOperation.BrokerControl getBrokerController() {
        return this;
    }

    /**
     * Sent only while the handler exists; the result comes back through onDistrictVersion.
     */
    @Override
    public void sendDistrictVersionRequest() {
        if (mAppServerHandler != null) {
            mAppServerHandler.sendDistrictVersionRequest();
        }
    }

    /**
     * A null checksum drops the request with no callback.
     */
    @Override
    public void sendDistrictListRequest(String checksum) {
        if (checksum != null && mAppServerHandler != null) {
            mAppServerHandler.sendDistrictListRequest(checksum);
        }
    }

    /**
     * No argument checks here; the answer comes back through onFirmwareVersionOfLatest.
     */
    @Override
    public void sendFirmwareVersionOfLatestRequest(String productModel, String deviceMacAddress) {
        Trace.d();
        if (mAppServerHandler != null) {
            mAppServerHandler.sendFirmwareVersionOfLatestRequest(productModel, deviceMacAddress);
        }
    }

    /**
     * Both the app key and the MAC address must be non-null; otherwise nothing is sent and no
     * callback follows.
     */
    @Override
    public void sendAddDeviceByMacRequest(String appKey, String macAddress) {
        Trace.d("appId:" + appKey + ", deviceMacAddress:" + macAddress);
        if (appKey != null && macAddress != null) {
            if (mAppServerHandler != null) {
                mAppServerHandler.sendAddDeviceByMacRequest(appKey, macAddress);
            }
        }
    }

    /**
     * Polls internet access inside a background task, once a second for up to 60 tries, and sends
     * the share-code request as soon as access is found; for example, access on the third try
     * sends after about two seconds of sleep. After 60 failures, onDeviceAdded is called with
     * ERROR_HTTP_ERROR and a null cleaner.
     */
    @Override
    public void sendAddDeviceByShareCodeRequest(final String appKey, final String shareCode) {
        Trace.d("appId:" + appKey + ", shareCode:" + shareCode);
        if (appKey != null && shareCode != null) {
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // wait up to 60 seconds for internet access before sending
                    int tryCount = 0;
                    // With post-increment the loop runs while tryCount is 0 to 59, giving 60
                    // attempts, logged as 1 to 60.
                    while (tryCount++ < 60) {
                        boolean availableInternet = Util.isConnectedToInternet(AppActivity.this);
                        Trace.d("availableInternet:" + availableInternet + ", tryCount:" + tryCount);
                        if (availableInternet) {
                            if (mAppServerHandler != null) {
                                mAppServerHandler.sendAddDeviceByShareCodeRequest(appKey, shareCode);
                            }
                            return;
                        }
                        try {
                            Trace.d("sleep 1 sec");
                            // An interrupt is printed and the loop carries on, so it does not end
                            // the wait early.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    onDeviceAdded(AppServerHandler.HttpOperation.ERROR_HTTP_ERROR, null);
                }
            }).execute();
        }
    }

    /**
     * A null or empty array sends nothing; the first log line prints the array reference and the
     * second its contents.
     */
    @Override
    public void sendGetDevicesRequest(String[] shareCodes) {
        Trace.d("deviceShareCodes:" + shareCodes);
        if (shareCodes != null) {
            Trace.d("deviceShareCodes:" + Arrays.toString(shareCodes));
            if (shareCodes.length > 0) {
                if (mAppServerHandler != null) {
                    mAppServerHandler.sendGetDevicesRequest(shareCodes);
                }
            }
        }
    }

    /**
     * The token is written to the log only as a mask; the token and access id are required while
     * the app key may be null.
     */
    @Override
    public void sendChangeDeviceShareCodeRequest(String appKey, String token, String deviceAccessId) {
        Trace.d("appId:" + appKey + ", token:" + (token != null ? "***" : null) + ", deviceAccessId:" + deviceAccessId);
        if (token != null && deviceAccessId != null) {
            if (mAppServerHandler != null) {
                mAppServerHandler.sendChangeDeviceShareCodeRequest(appKey, token, deviceAccessId);
            }
        }
    }

    /**
     * The device name must be non-null as well as the token and access id.
     */
    @Override
    public void sendChangeDeviceNameRequest(String appKey, String token, String deviceAccessId, String deviceName) {
        Trace.d("appId:" + appKey + ", token:" + (token != null ? "***" : null) + ", deviceAccessId:" + deviceAccessId + ", deviceName:" + deviceName);
        if (token != null && deviceAccessId != null && deviceName != null) {
            if (mAppServerHandler != null) {
                mAppServerHandler.sendChangeDeviceNameRequest(appKey, token, deviceAccessId, deviceName);
            }
        }
    }

    /**
     * The token, access id and all three region parts must be non-null; the app key is not
     * checked.
     */
    @Override
    public void sendChangeDeviceRegionRequest(String appKey, String token, String deviceAccessId, String siDo, String siGunGu, String eupMyeonDong) {
        if (token != null && deviceAccessId != null && siDo != null && siGunGu != null && eupMyeonDong != null) {
            if (mAppServerHandler != null) {
                mAppServerHandler.sendChangeDeviceRegionRequest(appKey, token, deviceAccessId, siDo, siGunGu, eupMyeonDong);
            }
        }
    }

    /**
     * Both the token and the region code are required; the result arrives in onRegionWeather.
     */
    @Override
    public void sendRegionWeatherRequest(String token, String regionCode) {
        if (token != null && regionCode != null) {
            if (mAppServerHandler != null) {
                mAppServerHandler.sendRegionWeatherRequest(token, regionCode);
            }
        }
    }

    /**
     * Only the MAC address is required; a null token is passed through.
     */
    @Override
    public void sendGetSensorHistoryRequest(String macAddress, String token, int historyType) {
        if (macAddress != null) {
            if (mAppServerHandler != null) {
                mAppServerHandler.sendGetSensorHistoryRequest(macAddress, token, historyType);
            }
        }
    }

    /**
     * Returns this activity, which implements the remote controller.
     */
    public RemoteController getRemoteController() {
        return  this;
    }
    
    /**
     * The cleaner is told the command first, then the handler sends the request by MAC address;
     * the handler's message id is returned, or INVALID_MESSAGE_ID when either object is null.
     */
    @Override
    public int sendGetStateRequest(AirCleaner airCleaner) {
        Trace.d();
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.DEVICE_STATE);
            messageId = mAppServerHandler.sendGetStateRequest(airCleaner.getDeviceMacAddress());
        }
        return messageId;
    }
    
    /**
     * Also sent automatically from onDeviceState when a state arrives without sensor data.
     */
    @Override
    public int sendSensorStateRequest(AirCleaner airCleaner) {
        Trace.d();
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.SENSOR_STATE);
            messageId = mAppServerHandler.sendSensorStateRequest(airCleaner.getDeviceMacAddress());
        }
        return messageId;
    }

    /**
     * Like every command below, the command is recorded on the cleaner before it is sent.
     */
    @Override
    public int sendPowerRequest(AirCleaner airCleaner, boolean isOn) {
        Trace.d("on:" + isOn);
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.POWER);
            messageId = mAppServerHandler.sendPowerRequest(airCleaner.getDeviceMacAddress(), isOn);
        }
        return messageId;
    }
    /**
     * The mode value is passed through unchanged.
     */
    @Override
    public int sendChangeModeRequest(AirCleaner airCleaner, int mode) {
        Trace.d("mode:" + mode);
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.MODE);
            messageId = mAppServerHandler.sendChangeModeRequest(airCleaner.getDeviceMacAddress(), mode);
        }
        return messageId;
    }

    /**
     * The shutdown time is passed through without range checks.
     */
    @Override
    public int sendShutdownTimeRequest(AirCleaner airCleaner, int shutdownTime) {
        Trace.d("shutdownTimeMins:" + shutdownTime);
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.SHUTDOWN_TIME);
            messageId = mAppServerHandler.sendShutdownTimeRequest(airCleaner.getDeviceMacAddress(), shutdownTime);
        }
        return messageId;
    }
    
    /**
     * Light mode and level are sent together in one request.
     */
    @Override
    public int sendChangeLightRequest(AirCleaner airCleaner, int lightMode, int level) {
        Trace.d("lightMode:" + lightMode + ", level:" + level);
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.LIGHT_MODE);
            messageId = mAppServerHandler.sendChangeLightRequest(airCleaner.getDeviceMacAddress(), lightMode, level);
        }
        return messageId;
    }
    
    /**
     * Same guard and return rule as the other commands.
     */
    @Override
    public int sendPlasmaRequest(AirCleaner airCleaner, boolean isOn) {
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.PLASMA_WAVE);
            messageId = mAppServerHandler.sendPlasmaRequest(airCleaner.getDeviceMacAddress(), isOn);
        }
        return messageId;
    }
    
    /**
     * Returns INVALID_MESSAGE_ID when the cleaner or the handler is null.
     */
    @Override
    public int sendKidsLockRequest(AirCleaner airCleaner, boolean isOn) {
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.KIDS_LOCK);
            messageId = mAppServerHandler.sendKidsLockRequest(airCleaner.getDeviceMacAddress(), isOn);
        }
        return messageId;
    }
    
    /**
     * Asks the device for its firmware version; the answer arrives in onDeviceFirmwareVersion.
     */
    @Override
    public int sendFirmwareVersionRequest(AirCleaner airCleaner) {
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.FIRMWARE_VERSION);
            messageId = mAppServerHandler.sendFirmwareVersionRequest(airCleaner.getDeviceMacAddress());
        }
        return messageId;
    }
    
    /**
     * A null firmware URL also blocks the request, and the cleaner is then not told of any
     * command.
     */
    @Override
    public int sendFirmwareUpdateRequest(AirCleaner airCleaner, String firmwareUrl) {
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && firmwareUrl != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.FIRMWARE_UPDATE);
            messageId = mAppServerHandler.sendFirmwareUpdateRequest(airCleaner.getDeviceMacAddress(), firmwareUrl);
        }
        return messageId;
    }
    
    /**
     * The reply arrives in onDeviceDebug.
     */
    @Override
    public int sendDebugInfoRequest(AirCleaner airCleaner) {
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.GET_DEBUG);
            messageId = mAppServerHandler.sendDebugInfoRequest(airCleaner.getDeviceMacAddress());
        }
        return messageId;
    }

    /**
     * The reply arrives in onDeviceFilterUsedTimeChanged with both used-time counters.
     */
    @Override
    public int sendFilterUsedTimeRequest(AirCleaner airCleaner) {
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.FILTER_USED_TIME);
            messageId = mAppServerHandler.sendFilterUsedTimeRequest(airCleaner.getDeviceMacAddress());
        }
        return messageId;
    }
    
    /**
     * The display mode value is sent unchanged.
     */
    @Override
    public int sendDisplayModeRequest(AirCleaner airCleaner, int displayMode) {
        Trace.d("mode:" + displayMode);
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.DISPLAY_MODE);
            messageId = mAppServerHandler.sendDisplayModeRequest(airCleaner.getDeviceMacAddress(), displayMode);
        }
        return messageId;
    }
    
    /**
     * The reply arrives in onDeviceAirMeasureChanged.
     */
    @Override
    public int sendAirMeasureRequest(AirCleaner airCleaner, boolean measure) {
        Trace.d("measure:" + measure);
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.AIR_MEASURE);
            messageId = mAppServerHandler.sendAirMeasureRequest(airCleaner.getDeviceMacAddress(), measure);
        }
        return messageId;
    }

    /**
     * Used by onResponseTimeout to check whether a silent device is still reachable.
     */
    @Override
    public int sendPingRequest(AirCleaner airCleaner) {
        Trace.d();
        int messageId = INVALID_MESSAGE_ID;
        if (airCleaner != null && mAppServerHandler != null) {
            airCleaner.onSendRequest(AppDataFrame.ControlCommand.PING);
            messageId = mAppServerHandler.sendPingRequest(airCleaner.getDeviceMacAddress());
        }
        return messageId;
    }

    /**
     * First step of the timeout chain: a missing response leads to a ping.
     */
    @Override
    public void onResponseTimeout(AirCleaner airCleaner) {
        Trace.d();
        sendPingRequest(airCleaner);
    }

    /**
     * Second step: if the ping also times out, the holder is told the device is lost and a fresh
     * state request is sent.
     */
    @Override
    public void onPingTimeout(AirCleaner airCleaner) {
        Trace.d();
        if (airCleaner != null) {
            if (mViewHolder != null) {
                mViewHolder.onRemoteDeviceLost(airCleaner.getDeviceMacAddress());
            }
            sendGetStateRequest(airCleaner);
        }
    }

    /**
     * A state-sync timeout simply asks for the full state again.
     */
    @Override
    public void onStateSyncTimeout(AirCleaner airCleaner) {
        Trace.d();
        if (airCleaner != null) {
            sendGetStateRequest(airCleaner);
        }
    }

    /**
     * Returns this activity, which implements the HTTP operations.
     */
    public AppServerOperation.HttpOperations getHttpOperator() {
        return this;
    }

}
