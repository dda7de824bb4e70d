/*
 * Listens for time, Bluetooth, Wi-Fi, connectivity and location-provider broadcasts and turns each
 * into a ZenledexActivityListener callback. It also routes runtime permission results to
 * callbacks. Permission requests use three kinds of request code: the app-required set checked on
 * every onStart, fixed codes for the Bluetooth, location and storage groups, and a rotating custom
 * range whose callbacks wait in a SparseArray until their result arrives. Global permission
 * listeners and activity-result receivers are plain lists notified in order of addition. The rest
 * are helpers for radio state, system settings screens, the soft keyboard and navigation-bar
 * measurement.
 */
package com.zenledex.lib.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zenledex.lib.util.AppTrace;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base activity that turns system broadcasts and permission results into ZenledexActivityListener
 * callbacks, and keeps the receiver registered from onCreate to onDestroy. Subclasses must supply
 * getRequirePermissions and override only the callbacks they need.
 */
public abstract class ZenledexActivity extends AppCompatActivity implements ZenledexActivityListener {

    /**
     * Lets other objects receive this activity's onActivityResult calls without subclassing it;
     * register through addActivityResultReceiver.
     */
    public interface ActivityResultReceiver{
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Result callback for a permission request; both methods get the permissions array as it was
     * requested or as the system returned it.
     */
    public interface PermissionCallback{
        void onGranted(String[] permissions);
        void onDenied(String[] permissions);
    }

    /**
     * Request code used by checkAppPermission; its result is only traced, not forwarded to a
     * per-group callback.
     */
    protected static final int PERMISSION_REQUEST_ID_APP_REQUIRED = 0xf3f0;
    /**
     * Fixed codes for the three preset groups; onRequestPermissionsResult maps each one to its own
     * on...PermissionChanged callback.
     */
    protected static final int PERMISSION_REQUEST_BLUETOOTH = 0xf3f1;
    protected static final int PERMISSION_REQUEST_LOCATION = 0xf3f2;
    protected static final int PERMISSION_REQUEST_STORAGE = 0xf3f3;
    /**
     * Inclusive bounds of the custom request-code range; the fixed codes above lie outside it, so
     * the two kinds of request never share a code.
     */
    protected static final int PERMISSION_REQUEST_CUSTOM_ID_START = 0xf100;
    protected static final int PERMISSION_REQUEST_CUSTOM_ID_END = 0xf200;

    /**
     * Every entry must be granted for the matching has...Permission check to return true; the same
     * holds for the location and storage arrays.
     */
    protected static final String[] BLUETOOTH_PERMISSIONS = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    protected static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    protected static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Kept as one field so the object passed to registerReceiver is the same one later passed to
     * unregisterReceiver.
     */
    private final BroadcastReceiver mInternalDefaultReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, final Intent intent){
            AppTrace.d("call doInternalIntentProcessing");
            doInternalIntentProcessing(intent);
        }
    };

    /**
     * Type of the last network seen connected, -1 until the first connection; a disconnect does
     * not reset it, so reconnecting on another type counts as a change.
     */
    private int mConnectedNetworkType = -1;

    /**
     * An ArrayList, so a receiver added twice is notified twice.
     */
    private ArrayList<ActivityResultReceiver> mActivityResultReceivers = new ArrayList<>();

    /**
     * Filled only by initializeFullPermissionsMap.
     */
    private final Set<String> mFullPermissions = new HashSet<String>();
    /**
     * Last custom request code handed out; it is incremented before each use, so the first custom
     * request gets START + 1.
     */
    private int mCustomPermissionRequestId = PERMISSION_REQUEST_CUSTOM_ID_START;
    /**
     * Maps a pending custom request code to its callback; each entry is removed once its result
     * arrives.
     */
    private SparseArray<PermissionCallback> mCustomPermissionRequestCallbacks = new SparseArray<PermissionCallback>();
    /**
     * Listeners told about every permission result, whatever its request code.
     */
    private ArrayList<PermissionCallback> mPermissionCallbacks = new ArrayList<PermissionCallback>();

    /**
     * Picks the listener callback by comparing the broadcast action; a null intent, a null action
     * or an unlisted action does nothing.
     */
    private final void doInternalIntentProcessing(final Intent intent){
        AppTrace.d("intent:" + intent);
        if ( null != intent ) {
            String action = intent.getAction();
            AppTrace.d("action:" + action);

            if ( null == action ) {
                return;
            }

            if ( action.equals(Intent.ACTION_TIME_TICK) ){
                onTimeTick();
            }else if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) ){
                // A missing extra defaults to STATE_OFF, so such a broadcast reports the adapter
                // as off.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                onBluetoothAdapterStateChanged(state);
            }else if ( action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ){
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                final NetworkInfo.State state = networkInfo.getState();
                AppTrace.d("WiFi State changed: " + state);
                // Only DISCONNECTED is forwarded here; connections are reported through the
                // CONNECTIVITY_ACTION branch.
                if (state == NetworkInfo.State.DISCONNECTED) {
                    onNetworkDisconnected();
                }
            }else if ( action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ){
                // -1 is passed on when the extra is missing, and it matches none of the
                // WifiManager WIFI_STATE values.
                final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                onWifiStateChanged(wifiState);
            }else if ( action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ){
                // Reads the active network at handling time instead of the broadcast extras.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                AppTrace.d("networkInfo:"+networkInfo);
                if ( null != networkInfo ) {
                    AppTrace.d("isAvailable:"+networkInfo.isAvailable()+", getState:"+networkInfo.getState()+", connection type:"+networkInfo.getType()+" "+networkInfo.getTypeName()+", getWifiState:"+wifiMgr.getWifiState());
                    AppTrace.d("networkInfo.isRemoteConnected():"+networkInfo.isConnected()+", isConnectedOrConnecting:"+networkInfo.isConnectedOrConnecting());

                    // A network that is available but not connected is reported as disconnected,
                    // the same as having no active network.
                    if ( networkInfo.isAvailable() && networkInfo.isConnected() ){

                        // Example: the last connected type was Wi-Fi and mobile is now connected,
                        // so this is true and onNetworkChanged fires; on the first connection (-1)
                        // or on the same type, onNetworkConnected fires instead.
                        final boolean networkChanged = mConnectedNetworkType != -1 && mConnectedNetworkType != networkInfo.getType();
                        AppTrace.d("networkChanged:"+networkChanged+", mConnectedNetworkType:"+mConnectedNetworkType+", current networkType:"+networkInfo.getType());

                        // Updated before dispatch so the next broadcast compares against this
                        // connection.
                        mConnectedNetworkType = networkInfo.getType();
                        if ( networkChanged ) {
                            onNetworkChanged(networkInfo);
                        }else{
                            onNetworkConnected(networkInfo);
                        }
                    }else{
                        onNetworkDisconnected();
                    }

                } else {
                    onNetworkDisconnected();
                }
            }else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // Reads both providers' current state and reports them together, whichever one
                // triggered the broadcast.
                LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                AppTrace.d("gpsProviderEnabled:"+isGpsProviderEnabled+", networkProviderEnabled:"+isNetworkProviderEnabled);
                onLocationProviderStateChanged(isGpsProviderEnabled, isNetworkProviderEnabled);

            }else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)){
                onTimeZoneChanged();
            }else if ( Intent.ACTION_TIME_CHANGED.equals(action) ) {
                onTimeChanged();
            }else if ( Intent.ACTION_DATE_CHANGED.equals(action) ){
                onDateChanged();
            }
        }
    }

    /**
     * Covers every action doInternalIntentProcessing handles; a branch added there gets no
     * broadcasts unless its action is also added here.
     */
    public void registerInternalDefaultReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);

        registerReceiver(mInternalDefaultReceiver, filter);
    }

    /**
     * Must pair with an earlier registration; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    public void unRegisterInternalDefaultReceiver(){
        unregisterReceiver(mInternalDefaultReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because unregistering waits until onDestroy, callbacks also arrive while the activity is
        // paused or stopped.
        registerInternalDefaultReceiver();
    }

    @Override
    protected void onStart() {
        AppTrace.d();
        // Runs on every start, before super.onStart, so a permission revoked while in the
        // background is asked for again when the activity returns.
        checkAppPermission();
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppTrace.d();
        super.onResume();
    }

    @Override
    protected void onPause() {
        AppTrace.d();
        super.onPause();
    }

    @Override
    protected void onStop() {
        AppTrace.d();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppTrace.d();
        // Balances the registration made in onCreate before the framework tears the activity down.
        unRegisterInternalDefaultReceiver();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Receivers hear the result after super has handled it.
        notifyActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null is ignored; duplicates are not filtered.
     */
    public void addActivityResultReceiver(final ActivityResultReceiver receiver){
        if ( null != receiver ) {
            mActivityResultReceivers.add(receiver);
        }
    }

    public void removeActivityResultReceiver(final ActivityResultReceiver receiver){
        if ( null != receiver ) {
            mActivityResultReceivers.remove(receiver);
        }
    }

    /**
     * Every receiver gets every result, so each must check requestCode itself.
     */
    public void notifyActivityResult(final int requestCode, final int resultCode, final Intent data){
        if ( null != mActivityResultReceivers ) {
            for( ActivityResultReceiver receiver : mActivityResultReceivers ) {
                receiver.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Collects the value of every public field of Manifest.permission; the fields are static, so
     * the argument to field.get is ignored, and a failed read adds null.
     */
    private void initializeFullPermissionsMap() {
        for (Field field : Manifest.permission.class.getFields()) {
            String value = null;
            try {
                value = (String) field.get("");
            } catch (IllegalAccessException e) {
            }
            mFullPermissions.add(value);
        }
    }

    /**
     * Permissions requested in this package's manifest; an empty array when the package lookup
     * fails or none are requested.
     */
    public String[] getManifestPermissions(){
        List<String> permissionList = new ArrayList<String>();
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo != null) {
            String[] permissions = packageInfo.requestedPermissions;
            if ( ( permissions != null ) && (permissions.length > 0) ) {
                for (String perm : permissions) {
                    permissionList.add(perm);
                }
            }
        }
        return permissionList.toArray(new String[permissionList.size()]);
    }

    /**
     * Stops at the first permission not granted, so {granted, denied} gives false. Below API 23,
     * or with null or empty input, it returns true without checking.
     */
    public boolean hasPermissions(String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks for the whole list from getRequirePermissions when any entry is missing, under
     * PERMISSION_REQUEST_ID_APP_REQUIRED.
     */
    public void checkAppPermission(){
        String[] requirePermissions = getRequirePermissions();

        AppTrace.d("requirePermissions:"+requirePermissions);
        if ( !hasPermissions(requirePermissions) ) {
            ActivityCompat.requestPermissions(this, requirePermissions, PERMISSION_REQUEST_ID_APP_REQUIRED);
        }
    }

    /**
     * When all are already held nothing is requested, so no result callback follows.
     */
    public void requestPermissions(int requestCode, String[] permissions){
        if ( !hasPermissions(permissions) ) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    /**
     * If every permission is already held, callback.onGranted runs at once on the caller's thread;
     * otherwise a new custom code is allocated and the callback is stored under it until the
     * result comes back.
     */
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        if ( !(hasPermissions(permissions))) {
            mCustomPermissionRequestId ++;
            // Wraps around: the increment after END gives END + 1, which is reset to START. A code
            // reused while its earlier request is still pending has its stored callback replaced
            // by put.
            if ( mCustomPermissionRequestId < PERMISSION_REQUEST_CUSTOM_ID_START || mCustomPermissionRequestId > PERMISSION_REQUEST_CUSTOM_ID_END ){
                mCustomPermissionRequestId = PERMISSION_REQUEST_CUSTOM_ID_START;
            }
            if ( null != callback ) {
                mCustomPermissionRequestCallbacks.put(mCustomPermissionRequestId, callback);
            }
            ActivityCompat.requestPermissions(this, permissions, mCustomPermissionRequestId);
        } else {
            if ( null != callback ) {
                callback.onGranted(permissions);
            }
        }
    }

    /**
     * Calls the stored callback once and then drops it, so a second result for the same code finds
     * nothing.
     */
    private void checkCustomPermissionsRequestResult(int requestCode, String[] permissions, boolean granted){
        if ( null != mCustomPermissionRequestCallbacks ) {
            final PermissionCallback callback = mCustomPermissionRequestCallbacks.get(requestCode);
            if ( null != callback ) {
                if ( granted ) {
                    callback.onGranted(permissions);
                } else {
                    callback.onDenied(permissions);
                }
            }
            // Removal happens whether or not a callback was found.
            mCustomPermissionRequestCallbacks.remove(requestCode);
        }
    }

    public void addPermissionCallback(PermissionCallback callback){
        if ( null != callback ) {
            mPermissionCallbacks.add(callback);
        }
    }

    public void removePermissionCallback(PermissionCallback callback){
        if ( null != callback ) {
            mPermissionCallbacks.remove(callback);
        }
    }

    /**
     * Sends one boolean outcome to every global listener in order of addition.
     */
    private void notifyPermissionsResult(String[] permissions, boolean granted){
        if ( null != mPermissionCallbacks ) {
            if ( granted ) {
                for (PermissionCallback callback : mPermissionCallbacks) {
                    callback.onGranted(permissions);
                }
            } else {
                for (PermissionCallback callback : mPermissionCallbacks) {
                    callback.onDenied(permissions);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Decided from the first result only: {GRANTED, DENIED} gives true and {DENIED, GRANTED}
        // gives false. A null or empty result array counts as denied.
        final boolean granted = (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // A custom code first gets its one-time callback; the global listeners below are then
        // notified for every code, custom and fixed alike.
        if ( requestCode >= PERMISSION_REQUEST_CUSTOM_ID_START && requestCode <= PERMISSION_REQUEST_CUSTOM_ID_END ){
            checkCustomPermissionsRequestResult(requestCode, permissions, granted);
        }

        notifyPermissionsResult(permissions, granted);

        switch( requestCode ) {
            // The app-required result is only traced, one line per permission and per result.
            case PERMISSION_REQUEST_ID_APP_REQUIRED: {
                if ( permissions != null ) {
                    for ( int i = 0; i < permissions.length; i++ ) {
                        AppTrace.d(i + " - "  + permissions[i] + " is requested");
                    }
                }
                if ( grantResults != null ) {
                    for ( int i = 0; i < grantResults.length; i++ ) {
                        AppTrace.d("permission results["+i+"] is "+(grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted":"revoked"));
                    }
                }
            }
            break;

            // Each fixed code drives its own listener callback with the same first-result flag.
            case PERMISSION_REQUEST_BLUETOOTH: {
                onBluetoothPermissionChanged(granted);
            }
            break;

            case PERMISSION_REQUEST_LOCATION: {
                onLocationPermissionChanged(granted);
            }
            break;

            case PERMISSION_REQUEST_STORAGE: {
                onStpragePermissionChanged(granted);
            }
            break;

        }
    }

    /**
     * Whether the running Android version asks for runtime permissions (API level 23 and later).
     */
    public boolean isLocationServiceRequiredVersion(){
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            return true;
        }else{
            return false;
        }
    }

    public boolean hasBluetoothPermission() {
        return hasPermissions(BLUETOOTH_PERMISSIONS);
    }

    public boolean hasLocationPermission() {
        return hasPermissions(LOCATION_PERMISSIONS);
    }

    public boolean hasStoragePermission() {
        return hasPermissions(STORAGE_PERMISSIONS);
    }

    public void requestBluetoothPermission() {
        requestPermissions(PERMISSION_REQUEST_BLUETOOTH, BLUETOOTH_PERMISSIONS);
    }

    public void requestLocationPermission() {
        requestPermissions(PERMISSION_REQUEST_LOCATION, LOCATION_PERMISSIONS);
    }

    public void requestStoragePermission() {
        requestPermissions(PERMISSION_REQUEST_STORAGE, STORAGE_PERMISSIONS);
    }

    /**
     * True only when all are already held; otherwise it starts a request and returns false, and
     * the answer arrives later through onBluetoothPermissionChanged.
     */
    public boolean checkBluetoothPermission() {
        if ( hasBluetoothPermission() ){
            return true;
        }else{
            requestBluetoothPermission();
        }
        return false;
    }

    /**
     * Same pattern; the later answer comes through onLocationPermissionChanged.
     */
    public boolean checkLocationPermission() {
        if ( hasLocationPermission() ){
            return true;
        }else{
            requestLocationPermission();
        }
        return false;
    }

    /**
     * Same pattern; the later answer comes through onStpragePermissionChanged.
     */
    public boolean checkStoragePermission() {
        if ( hasStoragePermission() ){
            return true;
        }else{
            requestStoragePermission();
        }
        return false;
    }

    /**
     * Read by checkAppPermission on every onStart; null or an empty array makes hasPermissions
     * true, so nothing is requested.
     */
    public abstract String[] getRequirePermissions();

    public boolean isBluetoothEnabled(){
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Reports false when the Bluetooth service or adapter is not available.
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
            return bluetoothManager.getAdapter().isEnabled();
        }

        return false;
    }

    public boolean isWifiEnabled(){
        // Gets the Wi-Fi service through the application context, as the broadcast handler does.
        final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if ( wifiMgr != null ){
            return wifiMgr.isWifiEnabled();
        }

        return false;
    }

    public void showBluetoothSettings(){
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task; the other two settings
        // helpers do the same.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showWifiSettings(){
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showLocationProviderSettings(){
        Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public boolean isLocationProviderEnabled(){
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        AppTrace.d("gpsEnabled:"+gpsEnabled+", networkEnabled:"+networkEnabled);

        // Either provider is enough; only both off gives false.
        if ( gpsEnabled || networkEnabled ){
            return true;
        }

        return false;
    }

    public boolean isDeviceOnline(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A network that is only connecting, or no active network, counts as offline.
        if ( networkInfo != null && networkInfo.isConnected() ){
            return true;
        }

        return false;
    }

    public void closeSoftKeyboard(View view) {
        AppTrace.d("view:"+view);

        // A null view falls back to the focused view; if nothing has focus, nothing is hidden.
        if ( view == null ){
            view = getCurrentFocus();
        }

        if ( view != null ){
            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            AppTrace.d("Tried hide IME");
        }

    }

    public final void showSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling it while the keyboard is shown can
        // hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Whether the device shows on-screen navigation keys.
     */
    @SuppressLint("NewApi")
    public boolean hasSoftNaviKeys(){
        // On API 17 and later the full display size is compared with the app area: real height
        // 1920 against usable 1794 leaves a 126-pixel gap, so the result is true.
        final boolean API17plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        if (API17plus) {
            Display display = getWindowManager().getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();

            display.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            return  (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            // Before API 17 there are no real metrics, so a device with neither a permanent menu
            // key nor a back key is taken to have soft keys.
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            if (!hasMenuKey && !hasBackKey) {
                return true;
            }
        }

        return false;
    }

    public boolean hasPhysicalNaviKeys(){
        // Looks up the framework's config_showNavigationBar flag by name; when it exists, physical
        // keys are assumed exactly when that flag is false.
        int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return !getResources().getBoolean(id);
        } else {
            // Without the flag, a back key or a home key means physical keys; false only when
            // neither exists.
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
            return (!hasBackKey && !hasHomeKey) ? false:true;
        }
    }

    /**
     * Get the device's on-screen navigation bar height in pixels, or 0 if there is none.
     */
    public int getSoftNavigationBarHeight() {

        // The same metrics object is filled twice, usable size first. Example: real 1920 against
        // usable 1794 returns 126; equal heights, or API below 17, return 0.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    public Point getSoftNavigationBarSize(){
        Point usableScreenSize = getAppUsableScreenSize();
        Point realScreenSize = getRealScreenSize();

        // Width gap is checked first. Landscape with a side bar, real 1920x1080 against usable
        // 1794x1080, gives (126, 1080); a bottom bar, 1080x1920 against 1080x1794, gives (1080,
        // 126); no gap gives (0, 0).
        if ( usableScreenSize.x < realScreenSize.x ){
            return new Point(realScreenSize.x-usableScreenSize.x, usableScreenSize.y);
        }else if ( usableScreenSize.y < realScreenSize.y ){
            return new Point(usableScreenSize.x, realScreenSize.y-usableScreenSize.y);
        }

        return new Point();
    }

    public Point getAppUsableScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // Display.getSize excludes system decorations such as the navigation bar, unlike
        // getRealSize below.
        display.getSize(size);
        return size;
    }

    public Point getRealScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();

        // Without a window manager the result stays (0, 0).
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealSize(size);
        }
        return size;
    }

    @Override
    public void onBluetoothAdapterStateChanged(int state) {
    }

    @Override
    public void onBluetoothPermissionChanged(boolean granted) {
    }

    @Override
    public void onDateChanged() {
    }

    @Override
    public void onLocationPermissionChanged(boolean granted) {
    }

    @Override
    public void onLocationProviderStateChanged(boolean gpsProviderEnabled, boolean networkProviderEnabled) {
    }

    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
    }

    @Override
    public void onNetworkConnected(NetworkInfo networkInfo) {
    }

    @Override
    public void onNetworkConnectionError(int errcode) {
    }

    @Override
    public void onNetworkDisconnected() {
    }

    @Override
    public void onStpragePermissionChanged(boolean granted) {
    }

    @Override
    public void onTimeChanged() {
    }

    @Override
    public void onTimeTick() {
    }

    @Override
    public void onTimeZoneChanged() {
    }

    @Override
    public void onWifiStateChanged(int state) {
    }
}
