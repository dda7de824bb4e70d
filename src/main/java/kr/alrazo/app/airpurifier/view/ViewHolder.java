/*
 * Serves as the base for screens that an AppActivity swaps in and out, each built lazily through
 * the subclass's createView and cached by getView. Deferred work goes through a single Handler,
 * and every runnable handed to post or postDelayed is recorded so onDestroy can withdraw whatever
 * is still pending, including navigation queued by goBackHolder and changeViewHolder. Resource,
 * toast, keyboard and activity helpers all go through the owning activity, which doubles as the
 * Context. The service, server, network and time-tick callbacks get empty or trace-only bodies
 * here, so a subclass overrides only the events it reacts to.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenledex.lib.management.Version;
import com.zenledex.lib.mqtt.PublishObject;
import com.zenledex.lib.service.ZenledexServiceCallback;
import com.zenledex.lib.util.Trace;

import java.util.ArrayList;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppApplication;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppServerCallback;
import kr.alrazo.app.airpurifier.AppServerOperation;
import kr.alrazo.app.airpurifier.NetworkCallback;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.RemoteController;
import kr.alrazo.app.airpurifier.TimeTickCallback;

/**
 * The abstract members are createView and onViewAttached. Every callback method from the four
 * interfaces already has a body, so a new subclass compiles once those two are supplied.
 */
public abstract class ViewHolder implements ZenledexServiceCallback, AppServerCallback, NetworkCallback, TimeTickCallback {

    /**
     * Three seconds, in milliseconds, offered to subclasses as a response wait.
     */
    protected static final long RESPONSE_TIMEOUT = 3000L;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the holder, so
     * every post and postDelayed runs on that thread.
     */
    protected Handler mHandler = new Handler();
    protected int mHolderId;
    protected AppActivity mActivity;
    protected LayoutInflater mInflater;
    /**
     * Stays null until the first getView call builds it.
     */
    protected View mHolderView;
    /**
     * Opaque value given at construction and returned unchanged by getHolderParam. This class
     * never inspects it.
     */
    protected Object mHolderParam = null;
    /**
     * Written only by onResume and onPause, so it is true between those two calls.
     */
    private boolean mResumed;
    protected Toast mToast = null;
    /**
     * Records every runnable passed to post or postDelayed, so cancelAllPostedRunnable can remove
     * those still waiting in the Handler queue.
     */
    private ArrayList<Runnable> mPostRunnables = new ArrayList<Runnable>();

    public ViewHolder(AppActivity activity, int holderId, Object holderParam) {
        mHolderId = holderId;
        mActivity = activity;
        mHolderParam = holderParam;
        // Built from the activity and used by showToast to inflate the custom toast layout.
        mInflater = LayoutInflater.from(mActivity);
        mHolderView = null;
    }

    public int getHolderId() {
        return mHolderId;
    }

    public Object getHolderParam() {
        return mHolderParam;
    }

    /**
     * The view is created once and then cached. If createView returns null, the next getView call
     * tries again.
     */
    public View getView() {
        if (mHolderView == null)
            mHolderView = createView();
        return mHolderView;
    }

    protected abstract View createView();

    public abstract void onViewAttached(View v);

    public AppApplication getApplication() {
        return mActivity.getApp();
    }

    public AppActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public AppServerOperation.BrokerControl getBrokerController() {
        return mActivity.getBrokerController();
    }

    public AppServerOperation.HttpOperations getHttpOperator() {
        return mActivity.getHttpOperator();
    }

    public RemoteController getRemoteController() {
        return mActivity.getRemoteController();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions != null && grantResults != null) {
            for (int i = 0; i < permissions.length; i++) {
                String p = permissions[i];
                int grant = grantResults[i];
            }
        }
    }

    /**
     * getContext returns the activity, so this null check really tests whether an activity was
     * supplied. Without one, the helpers below fall back to null, an empty string or zero.
     */
    public Resources getResources() {
        if (getContext() != null)
            return getContext().getResources();
        return null;
    }

    public String getString(int id) {
        if (getContext() != null)
            return getContext().getString(id);
        return "";
    }

    public int getColor(int id) {
        if (getContext() != null)
            return getContext().getResources().getColor(id);
        return 0;
    }

    public float getDimension(int id) {
        if (getContext() != null)
            return getContext().getResources().getDimension(id);
        return 0;
    }

    public int getDimensionPixelSize(int id) {
        if (getContext() != null)
            return getContext().getResources().getDimensionPixelSize(id);
        return 0;
    }

    /**
     * Posting the history change defers it to a later turn of the Handler's message loop. The
     * holder is then not replaced while its own code, such as onBackPressed, is still on the
     * stack. Because the runnable is recorded, onDestroy can still withdraw it.
     */
    protected final void goBackHolder() {
        Trace.h("");
        if (mActivity != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    mActivity.backHolderHistory();
                }
            });
        }
    }

    /**
     * The switch is deferred through post for the same reason as goBackHolder. Holder ID and
     * parameter are captured as finals for the runnable.
     */
    protected final void changeViewHolder(final int holderID, final Object parameter) {
        if (mActivity != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    mActivity.setViewHolder(holderID, parameter);
                }
            });
        }
    }

    /**
     * The keyboard is hidden only when the focused view is an EditText. Focus on any other view,
     * or no focus at all, leaves the keyboard as it is.
     */
    public final void closeSoftKeyboard() {
        if (getActivity() != null) {
            View currentFocusView = getActivity().getCurrentFocus();
            if (currentFocusView != null && currentFocusView instanceof EditText) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
            }
        }
    }

    public final void showSoftKeyboard() {
        InputMethodManager inputmgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is showing
        // may hide it instead.
        inputmgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void startActivity(Intent intent) {
        if (getActivity() != null && intent != null)
            getActivity().startActivity(intent);
    }

    /**
     * The runnable runs on a fresh thread, not through the Handler. It is not recorded, so
     * onDestroy cannot cancel it, and any UI work it does must be posted back.
     */
    public void runThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * removeCallbacks only drops entries still queued. Runnables that have already run are
     * ignored, so removing them is harmless.
     */
    private void cancelAllPostedRunnable() {
        if (mActivity != null) {
            if (mPostRunnables.size() > 0) {
                for (Runnable runnable : mPostRunnables) {
                    mHandler.removeCallbacks(runnable);
                }
            }
        }
    }

    /**
     * Nothing is queued when there is no activity or the runnable is null. Otherwise the runnable
     * is recorded before it is handed to the Handler.
     */
    public void post(Runnable runnable) {
        if (mActivity != null) {
            if (runnable != null) {
                mPostRunnables.add(runnable);
                mHandler.post(runnable);
            }
        }
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        if (mActivity != null) {
            if (runnable != null) {
                mPostRunnables.add(runnable);
                mHandler.postDelayed(runnable, delayMillis);
            }
        }
    }

    /**
     * Drops the runnable from both the record and the Handler queue. If it already ran, only the
     * record changes.
     */
    public void cancel(Runnable runnable) {
        if (mActivity != null) {
            if (runnable != null) {
                mPostRunnables.remove(runnable);
                mHandler.removeCallbacks(runnable);
            }
        }
    }

    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    public void showToast(int id, int duration) {
        showToast(getString(id), duration);
    }

    public void showToast(int id) {
        showToast(getString(id), Toast.LENGTH_SHORT);
    }

    public void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Any earlier toast from this holder is cancelled first, so at most one of its toasts is on
     * screen at a time.
     */
    public void showToast(final String message, int duration) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        // Duration is clamped to the two Toast constants, LENGTH_SHORT (0) and LENGTH_LONG (1).
        // For example, -1 becomes LENGTH_SHORT, and a millisecond value such as 3000 becomes
        // LENGTH_LONG.
        if (duration < Toast.LENGTH_SHORT)
            duration = Toast.LENGTH_SHORT;
        else if (duration > Toast.LENGTH_LONG)
            duration = Toast.LENGTH_LONG;

        mToast = new Toast(getContext());
        // 커스텀 토스트 레이아웃
        View toast = mInflater.inflate(R.layout.toast_layout, null);
        TextView toastMessage = (TextView) toast.findViewById(R.id.toast_message);
        toastMessage.setText(message);
        mToast.setView(toast);
        // The toast sits at the bottom and is stretched across the full width, with no offset.
        mToast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        mToast.setDuration(duration);
        mToast.show();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * By default a back press queues navigation to the previous holder. Returning true reports the
     * event as handled.
     */
    public boolean onBackPressed() {
        goBackHolder();
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void onStart() {
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public boolean isResumed() {
        return mResumed;
    }

    public void onStop() {
    }

    /**
     * Withdraws pending posted work, such as a queued holder switch or a postDelayed timeout, so
     * it cannot run after the holder is torn down.
     */
    public void onDestroy() {
        cancelAllPostedRunnable();
    }

    public void onLowMemory() {
    }

    public void onReceive(Context context, Intent intent) {
    }

    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
    }

    protected void showConnectionError(boolean networkChanged) {
    }

    /**
     * The network callbacks only log their arguments. Subclasses override them to react.
     */
    @Override
    public void onNetworkConnectionError(int errorCause) {
        Trace.d("errorCause:" + errorCause);
    }

    @Override
    public void onNetworkConnected(NetworkInfo networkInfo) {
        Trace.d("networkInfo:" + networkInfo);
    }

    @Override
    public void onNetworkDisconnected() {
        Trace.d();
    }

    @Override
    public void onTimeChanged() {
        Trace.d();
    }

    /**
     * The broker connection callbacks do nothing by default.
     */
    @Override
    public void onBrokerConnected(String host, int port, String clientId) {
    }

    @Override
    public void onBrokerConnectionFailed(String host, int port, String clientId, Throwable cause) {
    }

    @Override
    public void onBrokerConnectionLost(String host, int port, String clientId) {
    }

    @Override
    public void onBrokerDisconnected(String host, int port, String clientId) {
    }

    /**
     * Only logs the published object and whether delivery completed.
     */
    @Override
    public void onBrokerMessageDelivered(PublishObject publishObject, boolean isComplete) {
        Trace.d("publishObject:" + publishObject + ", success:" + isComplete);
    }

    /**
     * The device and server result callbacks below are all empty defaults. A subclass overrides
     * just the ones its screen displays.
     */
    @Override
    public void onGetDevices(int errorCode, ArrayList<AirCleaner> deviceList) {
    }

    @Override
    public void onDeviceState(String deviceID, AppDataFrame.DeviceState deviceState) {
    }

    @Override
    public void onDeviceError(String deviceID, int errorCode) {
    }

    @Override
    public void onDeviceFirmwareVersion(String deviceID, int firmwareVersion) {
    }

    @Override
    public void onDeviceFilterUsedTimeChanged(String deviceID, int totalUsedTime, int filterLife) {
    }

    @Override
    public void onDevicePowerStateChanged(String deviceID, boolean isPowerOn) {
    }

    @Override
    public void onDeviceModeChanged(String deviceID, int mode) {
    }

    @Override
    public void onDeviceShutdownTimeChanged(String deviceID, int shutdownTime) {
    }

    @Override
    public void onDeviceSensorStateChanged(String deviceID, AppDataFrame.SensorState state) {
    }

    @Override
    public void onDeviceLightChanged(String deviceID, int isLightOn, int lightLevel) {
    }

    @Override
    public void onDeviceDisplayModeChanged(String deviceID, int modeSetA) {
    }

    @Override
    public void onDeviceSensorHistory(int errorCode, String deviceID, int startIndex, ArrayList<AppDataFrame.SensorHistory> sensorHistoryList) {
    }

    @Override
    public void onDevicePing(String deviceID) {
    }

    @Override
    public void onDeviceNameChanged(int errorCode, AirCleaner newDevice) {
    }

    @Override
    public void onDeviceShareCodeChanged(int errorCode, AirCleaner newDevice) {
    }

    @Override
    public void onDeviceRegionChanged(int errorCode, AirCleaner newDevice) {
    }

    @Override
    public void onDistrictList(int errorCode, String districtListLevel1) {
    }

    @Override
    public void onDistrictVersion(int errorCode, int version, String districtOTAUrl) {
    }

    @Override
    public void onFirmwareVersionOfLatest(int errorCode, String modelName, String firmwareUrl, Version version) {
    }

    @Override
    public void onDevicePlasmaStateChanged(String deviceID, boolean isPlasmaOn) {
    }

    @Override
    public void onDeviceDebug(String deviceID, AppDataFrame.DebugInfo debugInfo) {
    }

    @Override
    public void onDeviceKidsLockStateChanged(String deviceID, boolean isKidsLockOn) {
    }

    @Override
    public void onDeviceAirMeasureChanged(String deviceID, boolean isAirMeasureOn) {
    }

    public void onRemoteDeviceLost(String deviceID) {
    }

    @Override
    public void onDeviceAddingFailed(int errorCode, String simulateCode) {

    }

    @Override
    public void onDeviceAdded(int errorCode, AirCleaner newDevice) {

    }

    @Override
    public void onRegionWeather(int errorCode, String region, AppDataFrame.RegionWeather regionWeather) {

    }
}
