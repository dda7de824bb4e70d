/*
 * Walks the user through adding an air purifier in five screens: prepare the device, join its
 * provisioning Wi-Fi, pick a home network, register, and finish. While the phone is on the
 * device's network, checkProvisionApConnection probes it and checkWifiList fetches the networks
 * the device can see. After the user picks one, a chain of HTTP GETs reads the device MAC, sets
 * the broker, sends the SSID and password, and ends provisioning. The phone then leaves that
 * network, and the network callbacks start a server registration loop that repeats until
 * onDeviceAdded reports success. A device-state message for the added device opens the last
 * screen; mCurrentStep and the shared tryCount tie these asynchronous paths together.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenledex.lib.app.BackgroundTask;
import com.zenledex.lib.http.Http;
import com.zenledex.lib.http.HttpCallback;
import com.zenledex.lib.util.Trace;
import com.zenledex.lib.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDialog;
import kr.alrazo.app.airpurifier.AppServerHandler.HttpOperation;
import kr.alrazo.app.airpurifier.AppSettings;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.storage.AppStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for the registration wizard. setupStep swaps one step layout at a time into mContainer,
 * and the HTTP callbacks and server callbacks check mCurrentStep before they change anything on
 * screen.
 */
public class RegisterStepHolder extends ViewHolder {

    public static final String PROVISION_AP_NAME = "Alrazo_Air_Purifier";

    /**
     * Step numbers are compared with > and >= in onBackPressed and updateStepIndicator, so the
     * steps must stay in this ascending order and STEP_REGISTERING and STEP_DONE must remain the
     * two highest values.
     */
    private static final int STEP_HANDLE_CLEANER = 1;

    private static final int STEP_CONNECTING_CLEANER = 2;

    private static final int STEP_INPUT_NETWORK_INFO = 3;

    private static final int STEP_REGISTERING = 4;

    private static final int STEP_DONE = 5;

    /**
     * Values of the cmd field in the device's /getid reply. sendDeviceMacRequest accepts a reply
     * only when cmd equals PROVISION_CMD_GET_MAC (1) and a MAC is present.
     */
    private static final int PROVISION_CMD_NONE = 0;

    private static final int PROVISION_CMD_GET_MAC = 1;

    private static final int PROVISION_CMD_SET_AP = 2;

    private static final int PROVISION_CMD_RESET = 3;

    private static final int PROVISION_CMD_DONE = 4;

    /**
     * Charset name passed to URLEncoder when the SSID and password are put into the /provision
     * query string.
     */
    private static final String UTF8 = "UTF-8";

    /**
     * Limit for every retry chain. The counter is incremented before each request, and a failure
     * retries only while the count is below 3, so a chain makes at most three attempts: counts 1
     * and 2 retry, and count 3 gives up.
     */
    private static final int RETRY_MAX = 3;

    /**
     * SSID picked in the network dialog. It is null until a pick is made and is cleared each time
     * the holder view is attached.
     */
    private String mApSsid;

    /**
     * Password copied from the password field while the use-password option is checked.
     * sendSetApRequest ignores it when mApPasswordRequired is false.
     */
    private String mApPassword;

    /**
     * Mirrors the use-password checkbox. When false, the Next button needs only an SSID, and
     * /provision is sent with an empty passwd value.
     */
    private boolean mApPasswordRequired = true;

    private boolean showPassword = false;

    /**
     * Holds 0 before the first setupStep call, so the first request for STEP_HANDLE_CLEANER is not
     * rejected by the same-step check.
     */
    private int mCurrentStep;

    private RelativeLayout mContainer;

    /**
     * Set once the device's provisioning server has answered over HTTP. STEP_REGISTERING starts
     * the /getid chain only when this is true. A probe failure or any network disconnect clears
     * it.
     */
    private boolean mProvisionApConnected = false;

    /**
     * True while a mRegisterRunnable run is scheduled or is waiting for internet;
     * startRegisterProcess refuses to schedule another while it is set.
     */
    private boolean mRegisteringStarted = false;

    /**
     * True after the add-by-MAC request has gone out and before its answer; mRegisterRunnable does
     * nothing while it is set, so the request is not sent twice.
     */
    private boolean mRegisterSent = false;

    /**
     * Set when the server confirms the device; it stops both startRegisterProcess and
     * mRegisterRunnable from doing any further work.
     */
    private boolean mRegisterComplete = false;

    /**
     * App id read from storage in sendResetRequest, just before the phone leaves the device
     * network, and sent with the add-by-MAC request.
     */
    private String mRegisterAirCleanerAppId;

    /**
     * One attempt counter shared by checkWifiList, sendDeviceMacRequest, sendSetBrokerRequest and
     * sendSetApRequest. Each chain is set to 0 before it starts or after a step succeeds, so every
     * stage gets its own three attempts.
     */
    private int tryCount;

    /**
     * Starts true so checkDone leaves at once. It goes false only while a share-code change
     * requested from the done screen is waiting for onDeviceShareCodeChanged.
     */
    private boolean shareCodeChangeComplete = true;

    /**
     * Device returned by a successful onDeviceAdded. setupDone and the done-screen handlers read
     * it, so STEP_DONE can only be shown after it is set.
     */
    private AirCleaner mAddedAirCleaner;

    /**
     * The WifiManager comes from the application context, not the activity. The rotate animation
     * loaded here spins the refresh icon in the network dialog while a list fetch runs.
     */
    public RegisterStepHolder(AppActivity activity, Object arguments) {
        super(activity, HolderId.REGISTER_STEP, arguments);
        mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mLoadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        mLoadingAnimation.reset();
    }

    @Override
    protected View createView() {
        // Inflates the shell with the step indicator, back button and content container. setupStep
        // later puts each step's own layout into mContainer.
        View view = mInflater.inflate(R.layout.holder_register_step, null);
        view.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);
        mContainer = (RelativeLayout) view.findViewById(R.id.register_step_content_container);
        return view;
    }

    /**
     * Clears the SSID, device MAC, app id and provisioning-network flag left from an earlier run
     * before showing the first step.
     */
    @Override
    public void onViewAttached(View holderView) {
        mApSsid = null;
        mRegisterAirCleanerMacAddress = null;
        mRegisterAirCleanerAppId = null;
        mProvisionApConnected = false;
        setupStep(STEP_HANDLE_CLEANER);
    }

    /**
     * Cancels any scheduled registration attempt first. On the done screen it remembers the new
     * device and goes home. On a middle step it returns to the first step. On the first step it
     * leaves the holder. It always returns true, so the activity treats the back press as handled.
     */
    @Override
    public boolean onBackPressed() {
        Trace.d();
        stopRegisterProcess();
        if (mCurrentStep == STEP_DONE) {
            AppStorage.getInstance().setLastControlledAirCleanerMacAddress(mAddedAirCleaner.getDeviceMacAddress());
            changeViewHolder(HolderId.HOME, null);
        } else if (mCurrentStep > STEP_HANDLE_CLEANER) {
            setupStep(STEP_HANDLE_CLEANER);
        } else {
            mActivity.backHolderHistory();
        }
        return true;
    }

    /**
     * Cancels a pending mRegisterRunnable so it cannot run after the holder is gone.
     */
    @Override
    public void onDestroy() {
        stopRegisterProcess();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Trace.d();
        super.onResume();
    }

    /**
     * Selects the marker and arrow of the current step. The fourth marker uses >= so it stays
     * selected on both STEP_REGISTERING and STEP_DONE; for example, step 5 selects only
     * register_step4.
     */
    private void updateStepIndicator(int step) {
        mHolderView.findViewById(R.id.register_step1).setSelected(step == STEP_HANDLE_CLEANER);
        mHolderView.findViewById(R.id.register_step1_arrow).setSelected(step == STEP_HANDLE_CLEANER);

        mHolderView.findViewById(R.id.register_step2).setSelected(step == STEP_CONNECTING_CLEANER);
        mHolderView.findViewById(R.id.register_step2_arrow).setSelected(step == STEP_CONNECTING_CLEANER);

        mHolderView.findViewById(R.id.register_step3).setSelected(step == STEP_INPUT_NETWORK_INFO);
        mHolderView.findViewById(R.id.register_step3_arrow).setSelected(step == STEP_INPUT_NETWORK_INFO);

        mHolderView.findViewById(R.id.register_step4).setSelected(step >= STEP_REGISTERING);
    }

    /**
     * Builds the layout for the requested step and replaces the container content with it. Asking
     * for the step already shown does nothing, and an unknown value returns before any state
     * changes. mCurrentStep is updated only after the new layout exists.
     */
    private void setupStep(int registerStep) {
        Trace.d("mCurrentStep:" + mCurrentStep + ", registerStep:" + registerStep);
        if (mCurrentStep == registerStep) {
            Trace.d("already setup. request aborted.");
            return;
        }

        View stepLayout = null;
        switch (registerStep) {
            case STEP_HANDLE_CLEANER:
                stepLayout = setupHandleCleaner();
                break;

            case STEP_CONNECTING_CLEANER:
                stepLayout = setupConnecting();
                // The frame animation has to be set as the background first; only then does
                // getBackground return the AnimationDrawable that the next line starts.
                stepLayout.findViewById(R.id.register_step_connecting_animation).setBackgroundResource(R.drawable.progressing_animation);
                ((AnimationDrawable) stepLayout.findViewById(R.id.register_step_connecting_animation).getBackground()).start();
                break;

            case STEP_INPUT_NETWORK_INFO:
                stepLayout = setupInputNetwork();
                break;

            case STEP_REGISTERING:
                stepLayout = setupRegistering();
                stepLayout.findViewById(R.id.register_step3_2_animation).setBackgroundResource(R.drawable.progressing_animation);
                ((AnimationDrawable) stepLayout.findViewById(R.id.register_step3_2_animation).getBackground()).start();
                // Starts the provisioning chain only if the device network answered earlier. The
                // counter is reset so /getid gets a full three attempts.
                if (mProvisionApConnected) {
                        tryCount = 0;
                        sendDeviceMacRequest();
                }
                break;

            case STEP_DONE:
                stepLayout = setupDone();
                break;

            default:
                return;
        }
        // Set before the indicator update and before the layout is attached, because callbacks
        // fired after this point compare against the new step.
        mCurrentStep = registerStep;
        updateStepIndicator(mCurrentStep);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Removes the previous step's layout so mHolderView lookups by id find only the controls
        // of the step now shown.
        mContainer.removeAllViews();
        mContainer.addView(stepLayout, layoutParams);
    }

    /**
     * Works out which input controls are enabled. With no SSID, both the password field and Next
     * are disabled. With an SSID and a required password, Next is enabled only when the field is
     * non-empty. With no password required, Next is enabled and the field keeps its state. Callers
     * pass mHolderView, so the root-id check makes this a no-op when another step is shown.
     */
    private void enableInputNetworkControl(View view) {
        Trace.d();
        if (view == null || view.findViewById(R.id.register_step_input_network_root) == null) {
            return;
        }

        // An SSID of only spaces counts as none; for example "  " trims to length 0 and disables
        // the controls.
        if (mApSsid == null || mApSsid.trim().length() <= 0) {
            view.findViewById(R.id.register_step_input_network_ap_password).setEnabled(false);
            view.findViewById(R.id.register_step_input_network_next).setEnabled(false);
        } else {
            if (mApPasswordRequired) {
                // Copies the field text into mApPassword on each evaluation, so the stored
                // password follows every edit.
                mApPassword = ((EditText) view.findViewById(R.id.register_step_input_network_ap_password)).getText().toString();
                view.findViewById(R.id.register_step_input_network_ap_password).setEnabled(true);
                if (mApPassword != null && mApPassword.length() > 0) {
                    view.findViewById(R.id.register_step_input_network_next).setEnabled(true);
                } else {
                    view.findViewById(R.id.register_step_input_network_next).setEnabled(false);
                }
            } else {
                view.findViewById(R.id.register_step_input_network_next).setEnabled(true);
            }
        }
    }

    /**
     * Shows the input group and Next button, and sets the guide message. With an SSID the message
     * is formatted with its name and the SSID field shows it; without one, it asks the user to
     * pick a network. Like enableInputNetworkControl, it does nothing if the view lacks the input
     * root.
     */
    private void updateInputNetwork(View view) {
        Trace.d("mApSsid:" + mApSsid);
        if (view == null || view.findViewById(R.id.register_step_input_network_root) == null) {
            return;
        }

        Trace.d("wifiConnected:" + isWifiConnected() + ", mProvisionApConnected:" + mProvisionApConnected);

        view.findViewById(R.id.register_step_input_network_input_group).setVisibility(View.VISIBLE);
        view.findViewById(R.id.register_step_input_network_next).setVisibility(View.VISIBLE);

        Trace.d("mApSsid:" + mApSsid);
        String msg;
        if (mApSsid != null) {
            msg = String.format(getString(R.string.message_air_cleaner_will_connect_network_to_ap_format), mApSsid);
            ((TextView) view.findViewById(R.id.register_step_input_network_ap_ssid)).setText(mApSsid);
        } else {
            msg = getString(R.string.message_please_select_wifi_network);
        }
        ((TextView) view.findViewById(R.id.register_step_input_network_ap_message)).setText(msg);
    }

    /**
     * Inflates a fresh input layout with the defaults: password required (checkbox checked),
     * password hidden, Next disabled. showPassword was just cleared, so the masked branch below is
     * the one that runs here.
     */
    private View setupInputNetwork() {
        Trace.d();
        showPassword = false;
        View view = mInflater.inflate(R.layout.register_step_input_network_info, null);
        view.findViewById(R.id.register_step_input_network_ap_ssid).setOnClickListener(mClickListener);
        view.findViewById(R.id.register_step_input_network_use_password).setOnClickListener(mClickListener);
        view.findViewById(R.id.register_step_input_network_show_password).setOnClickListener(mClickListener);

        ((CheckBox) view.findViewById(R.id.register_step_input_network_use_password_checkbox)).setChecked(true);
        mApPasswordRequired = true;

        view.findViewById(R.id.register_step_input_network_next).setEnabled(false);
        view.findViewById(R.id.register_step_input_network_ap_password).setEnabled(true);

        if (showPassword) {
            view.findViewById(R.id.register_step_input_network_show_password).setBackgroundResource(R.drawable.common_password_visual_icon);
            ((EditText) view.findViewById(R.id.register_step_input_network_ap_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            view.findViewById(R.id.register_step_input_network_show_password).setBackgroundResource(R.drawable.common_password_blind_icon);
            ((EditText) view.findViewById(R.id.register_step_input_network_ap_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        ((EditText) view.findViewById(R.id.register_step_input_network_ap_password)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableInputNetworkControl(mHolderView);
            }
        });

        view.findViewById(R.id.register_step_input_network_next).setOnClickListener(mClickListener);

        // The message and SSID are filled in first, then the enable rules run against the same
        // fresh view, which still shows any SSID chosen before.
        updateInputNetwork(view);
        enableInputNetworkControl(view);

        return view;
    }

    /**
     * First step: the Next button is always enabled and moves on to the connecting step.
     */
    private View setupHandleCleaner() {
        View view = mInflater.inflate(R.layout.register_step_handle_cleaner, null);
        view.findViewById(R.id.register_step_handle_cleaner_next).setEnabled(true);
        view.findViewById(R.id.register_step_handle_cleaner_next).setOnClickListener(mClickListener);
        return view;
    }

    /**
     * Connecting step. Its button opens the system Wi-Fi settings so the user can join the
     * device's network; leaving and returning drives onNetworkConnected.
     */
    private View setupConnecting() {
        View view = mInflater.inflate(R.layout.register_step_connecting, null);
        view.findViewById(R.id.register_step_connecting_wifi_setting).setOnClickListener(mClickListener);
        return view;
    }

    /**
     * Registering step shows only progress. The provisioning and registration work is started from
     * setupStep and the network callbacks.
     */
    private View setupRegistering() {
        View view = mInflater.inflate(R.layout.register_step_registering, null);
        return view;
    }

    /**
     * Fills the editable name and the share code from mAddedAirCleaner, so it must only run after
     * a successful onDeviceAdded.
     */
    private View setupDone() {
        View view = mInflater.inflate(R.layout.register_step_done, null);
        view.findViewById(R.id.register_step_done_change_share_code).setOnClickListener(mClickListener);
        view.findViewById(R.id.register_step_done_close).setOnClickListener(mClickListener);
        ((EditText) view.findViewById(R.id.register_step_done_name)).setText(mAddedAirCleaner.getDeviceName());
        ((TextView) view.findViewById(R.id.register_step4_share_code)).setText(mAddedAirCleaner.getDeviceShareCode());
        return view;
    }
    
    /**
     * One listener shared by every step and dispatched on the view id. It looks views up through
     * mHolderView, so it only finds controls of the step now in the container.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.register_step_input_network_ap_ssid:
                    showApSelectionDialog();
                    break;
                case R.id.register_step_done_close:
                    // Closing the done screen reads the edited name and the share-code checkbox,
                    // applies both, and then lets checkDone decide whether to go home now.
                    String newName = ((TextView) mHolderView.findViewById(R.id.register_step_done_name)).getText().toString();
                    boolean shareCodeChangeChecked = ((CheckBox) mHolderView.findViewById(R.id.register_step_done_change_share_code_checkbox)).isChecked();
                    
                    Trace.d();
                    // A name of only spaces, such as "   ", shows a guide toast and keeps the user
                    // on this screen.
                    if(newName.trim().length() < 1){
                        showToast(R.string.message_change_name_guide);
                        return;
                    }
                    
                    if(shareCodeChangeChecked){
                        String appId = AppStorage.getInstance().getAppId();
                        
                        // Cleared before the request so the checkDone call below does not leave
                        // the screen before onDeviceShareCodeChanged reports the new code.
                        shareCodeChangeComplete = false;
                        getHttpOperator().sendChangeDeviceShareCodeRequest(appId, mAddedAirCleaner.getAccessToken(), mAddedAirCleaner.getDeviceId());
                    }
                    
                    // Renames only when the text differs; the in-memory device and the stored
                    // entry keyed by MAC are both updated.
                    if(!newName.equals(mAddedAirCleaner.getDeviceName())){
                        String appId = AppStorage.getInstance().getAppId();
                        mAddedAirCleaner.setDeviceName(newName);
                        AppStorage.getInstance().updateAirCleanerName(mAddedAirCleaner.getDeviceMacAddress(), newName);
                    }
                    
                    // Goes home at once when no share-code change is pending; otherwise
                    // onDeviceShareCodeChanged calls it again later.
                    checkDone();
                    break;
                    
                case R.id.register_step_done_change_share_code:
                    ((CheckBox) mHolderView.findViewById(R.id.register_step_done_change_share_code_checkbox)).toggle();
                    break;
                    
                // The row toggles the checkbox, and the new checked state then decides whether a
                // password is needed for Next.
                case R.id.register_step_input_network_use_password:
                    ((CheckBox) mHolderView.findViewById(R.id.register_step_input_network_use_password_checkbox)).toggle();
                    mApPasswordRequired = ((CheckBox) mHolderView.findViewById(R.id.register_step_input_network_use_password_checkbox)).isChecked();
                    enableInputNetworkControl(mHolderView);
                    break;
                // Flips between plain and masked text. The text length is saved first so the
                // cursor can be put back at the end after the transformation changes; for example,
                // with 8 characters the selection is set to 8.
                case R.id.register_step_input_network_show_password:
                    showPassword = !showPassword;
                    int cursor = ((EditText) mHolderView.findViewById(R.id.register_step_input_network_ap_password)).getText().toString().length();
                    if (showPassword) {
                        mHolderView.findViewById(R.id.register_step_input_network_show_password).setBackgroundResource(R.drawable.common_password_visual_icon);
                        ((EditText) mHolderView.findViewById(R.id.register_step_input_network_ap_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        mHolderView.findViewById(R.id.register_step_input_network_show_password).setBackgroundResource(R.drawable.common_password_blind_icon);
                        ((EditText) mHolderView.findViewById(R.id.register_step_input_network_ap_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    ((EditText) mHolderView.findViewById(R.id.register_step_input_network_ap_password)).setSelection(cursor);
                    break;
                // Takes the final password text once more when it is required, then starts
                // registering, which begins the /getid chain if the device network answered.
                case R.id.register_step_input_network_next:
                    if (mApPasswordRequired) {
                        mApPassword = ((EditText) mHolderView.findViewById(R.id.register_step_input_network_ap_password)).getText().toString();
                    }
                    setupStep(STEP_REGISTERING);
                    break;
                case R.id.register_step_connecting_wifi_setting:
                    mActivity.showWifiSettings();
                    break;
                // Shows the connecting step. If the phone is already on Wi-Fi, the device network
                // is probed after 1 second with a fresh counter; if not, onNetworkConnected starts
                // the probe once Wi-Fi comes up.
                case R.id.register_step_handle_cleaner_next:
                    setupStep(STEP_CONNECTING_CLEANER);
                    if (isWifiConnected()) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mProvisionApCheckingCount = 0;
                                checkProvisionApConnection();
                            }
                        }, 1000);
                    }
                    break;
                // The toolbar back button leaves the holder directly, while the system back key
                // goes through onBackPressed and may return to the first step.
                case R.id.actionbar_back_button:
                    mActivity.backHolderHistory();
                    break;
            }
        }
    };

    /**
     * One registration attempt. It does nothing when a request is already out or the device is
     * already added. The internet check runs in a BackgroundTask. When online, it marks the
     * request as sent and clears mRegisteringStarted, so a later failure callback can schedule
     * again. When offline, it keeps the started flag and runs again after 2 seconds. This repeats
     * until a request goes out or stopRegisterProcess cancels it.
     */
    private Runnable mRegisterRunnable = new Runnable() {
        @Override
        public void run() {
            Trace.d("mRegisterRunnable mRegisterSent:" + mRegisterSent + ", mRegisterComplete:" + mRegisterComplete);
            if (mRegisterSent || mRegisterComplete) {
                return;
            }

            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    Trace.d("mRegisterRunnable internet check start");
                    boolean internetAvailable = Util.isConnectedToInternet(getContext());
                    Trace.d("mRegisterRunnable Internet available:" + internetAvailable);
                    if (internetAvailable) {
                        Trace.d("mRegisterRunnable register device - appId:" + mRegisterAirCleanerAppId + ", mac:" + mRegisterAirCleanerMacAddress);
                        mRegisteringStarted = false;
                        mRegisterSent = true;
                        getHttpOperator().sendAddDeviceByMacRequest(mRegisterAirCleanerAppId, mRegisterAirCleanerMacAddress);
                    } else {
                        Trace.d("mRegisterRunnable retry after 2 secs.");
                        mRegisteringStarted = true;
                        postDelayed(mRegisterRunnable, 2000);
                    }
                }
            }).execute();
        }
    };


    /**
     * Schedules the first attempt 1 second later. The guard makes repeated calls from the network
     * callbacks and failure handlers harmless while an attempt is already pending or after
     * completion.
     */
    private void startRegisterProcess() {
        Trace.d("mRegisteringStarted:" + mRegisteringStarted + ", mRegisterComplete:" + mRegisterComplete);
        if (mRegisteringStarted || mRegisterComplete) {
            return;
        }
        mRegisteringStarted = true;
        postDelayed(mRegisterRunnable, 1000);
    }

    /**
     * Clears the started flag and removes any scheduled attempt. A request that was already sent
     * is not recalled, and its answer still reaches onDeviceAdded.
     */
    private void stopRegisterProcess() {
        Trace.d();
        mRegisteringStarted = false;

        cancel(mRegisterRunnable);
    }

    /**
     * Acts only while registering and only for the device whose MAC came from /getid. Success
     * stops the loop, stores the device and clears the MAC. Any other return code clears the sent
     * flag and schedules a new attempt. The screen does not change here; onDeviceState moves to
     * STEP_DONE.
     */
    @Override
    public void onDeviceAdded(int returnCode, AirCleaner airCleaner) {
        super.onDeviceAdded(returnCode, airCleaner);
        Trace.d("mCurrentStep:" + mCurrentStep + ", returnCode:" + returnCode + ", airCleaner:" + airCleaner);

        if (mCurrentStep != STEP_REGISTERING || airCleaner == null || !airCleaner.equalMacAddress(mRegisterAirCleanerMacAddress)) {
            return;
        }
        if (returnCode == HttpOperation.ERROR_OK) {
            stopRegisterProcess();
            mRegisterComplete = true;
            mAddedAirCleaner = airCleaner;
            mRegisterAirCleanerMacAddress = null;
        } else {
            Trace.d("Registering failed. retry");
            mRegisterSent = false;
            startRegisterProcess();
        }
    }

    /**
     * Matching uses plain string equality against the normalised MAC, so only a lowercase,
     * separator-free address triggers the retry.
     */
    @Override
    public void onDeviceAddingFailed(int errorCode, String macAddress) {
        super.onDeviceAddingFailed(errorCode, macAddress);
        Trace.d("mCurrentStep:" + mCurrentStep + ", errorCode:" + errorCode + ", macAddress:" + macAddress);

        if (mCurrentStep != STEP_REGISTERING || macAddress == null || !macAddress.equals(mRegisterAirCleanerMacAddress)) {
            return;
        }
        Trace.d("Registering failed. retry");
        mRegisterSent = false;
        startRegisterProcess();
    }
    
    /**
     * Only a successful answer for the added device sets the flag, and checkDone then takes the
     * user home.
     */
    @Override
    public void onDeviceShareCodeChanged(int returnCode, AirCleaner airCleaner) {
        super.onDeviceShareCodeChanged(returnCode, airCleaner);
        Trace.d("airCleaner:" + airCleaner);
        
            if (returnCode == HttpOperation.ERROR_OK && airCleaner!= null && airCleaner.equalMacAddress(mAddedAirCleaner.getDeviceMacAddress())) {
                shareCodeChangeComplete = true;
                checkDone();
            }
    }

    
    /**
     * A successful rename answer for the added device also runs checkDone, which leaves only when
     * no share-code change is pending.
     */
    @Override
    public void onDeviceNameChanged(int returnCode, AirCleaner airCleaner) {
        super.onDeviceNameChanged(returnCode, airCleaner);
        Trace.d();
        
            if (returnCode == HttpOperation.ERROR_OK && airCleaner!= null && airCleaner.equalMacAddress(mAddedAirCleaner.getDeviceMacAddress())) {
                checkDone();
            }
    }

    /**
     * Once the broker is up, the added device is marked connected and asked for its state; the
     * reply arrives in onDeviceState.
     */
    @Override
    public void onBrokerConnected(String host, int port, String clientId) {
        super.onBrokerConnected(host, port, clientId);
        if (mAddedAirCleaner != null) {
            mAddedAirCleaner.onBrokerConnected(true);
            getRemoteController().sendGetStateRequest(mAddedAirCleaner);
        }
    }

    /**
     * The first state message from the newly added device, received while registering, proves that
     * it reached the broker. The switch to STEP_DONE is posted rather than run inside the
     * callback.
     */
    @Override
    public void onDeviceState(String deviceMacAddress, AppDataFrame.DeviceState deviceState) {
        super.onDeviceState(deviceMacAddress, deviceState);
        Trace.d("deviceMacAddress:" + deviceMacAddress + ", mAddedAirCleaner:" + mAddedAirCleaner);
        if (mAddedAirCleaner != null && mAddedAirCleaner.equalMacAddress(deviceMacAddress) && mCurrentStep == STEP_REGISTERING) {
            mAddedAirCleaner.onBrokerConnected(true);
            mAddedAirCleaner.setStateSyncTimeoutForDefault();
            post(new Runnable() {
                @Override
                public void run() {
                    setupStep(STEP_DONE);
                }
            });
        }
    }

    /**
     * Losing the network always means the device network is gone. While registering, this is the
     * expected switch back to the normal network, so the registration loop is started; it waits
     * for internet itself. While entering network info, the device link dropped, so the wizard
     * returns to connecting and probes again.
     */
    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
        Trace.d("mCurrentStep:" + mCurrentStep);
        mProvisionApConnected = false;
        if (mCurrentStep == STEP_REGISTERING) {
            Trace.d("Registering start");
            mRegisterSent = false;
            startRegisterProcess();
        } else if (mCurrentStep == STEP_INPUT_NETWORK_INFO){
            post(new Runnable() {
                @Override
                public void run() {
                    setupStep(STEP_CONNECTING_CLEANER);
                    mProvisionApCheckingCount = 0;
                    checkProvisionApConnection();
                }
            });
        }
    }

    /**
     * Ignores missing or unavailable networks. On the connecting step, joining Wi-Fi starts a
     * fresh probe of the device network. While registering, it starts the registration loop, whose
     * guard stops duplicates if the disconnect handler already started it.
     */
    @Override
    public void onNetworkConnected(NetworkInfo networkInfo) {
        super.onNetworkConnected(networkInfo);
        Trace.d("networkInfo:" + networkInfo);
        if (networkInfo == null || !networkInfo.isAvailable()) {
            return;
        }

        Trace.d("network available. mCurrentStep:" + mCurrentStep);

        if (mCurrentStep == STEP_CONNECTING_CLEANER) {
            if (isWifiConnected()) {

                Trace.d("checkWifiList called from onNetworkConnected");
                mProvisionApCheckingCount = 0;
                checkProvisionApConnection();
            }
        } else if (mCurrentStep == STEP_REGISTERING) {
            Trace.d("Registering start");
            startRegisterProcess();
        }
    }

    /**
     * Device MAC from /getid, normalised by getFixedMacAddress. It is non-null from a successful
     * /getid until the server confirms the device, and the add callbacks match against it.
     */
    private String mRegisterAirCleanerMacAddress = null;

    /**
     * Keys of the /getid reply: cmd carries the command value and mac_address carries the device
     * MAC.
     */
    private static final String PROVISION_KEY_CMD = "cmd";

    private static final String PROVISION_KEY_MAC = "mac_address";

    /**
     * Query parameter names of the /provision request built in sendSetApRequest.
     */
    private static final String PROVISION_KEY_SSID = "ssid";

    private static final String PROVISION_KEY_PASSWD = "passwd";

    /**
     * Key of the network array in the /getnetworklist reply; its presence in the body is also
     * checked before parsing.
     */
    private static final String PROVISION_KEY_NET = "NET";

    /**
     * Names of the same parameters that sendSetBrokerRequest writes into its /setbroker query as
     * literal text.
     */
    private static final String PROVISION_KEY_HOST = "url";

    private static final String PROVISION_KEY_PORT = "port";

    /**
     * Attempt counter for the /getid probe on the connecting step. It is kept apart from tryCount
     * and reset by every caller before a new probe.
     */
    private int mProvisionApCheckingCount = 0;

    /**
     * Levels returned by signalStrengthToLevel, from weakest (0) to strongest (5).
     */
    private static final int SIGNAL_LEVEL_0 = 0; //bad

    private static final int SIGNAL_LEVEL_1 = 1; //poor

    private static final int SIGNAL_LEVEL_2 = 2; //normal

    private static final int SIGNAL_LEVEL_3 = 3; //good

    private static final int SIGNAL_LEVEL_4 = 4; //very good

    private static final int SIGNAL_LEVEL_5 = 5; //excellent

    /**
     * Networks reported by the device. checkWifiList replaces the contents under a lock on the
     * list, and updateApSelectionList sorts it in place before drawing.
     */
    private ArrayList<WifiItem> mApList = new ArrayList<WifiItem>();

    private WifiManager mWifiManager;

    private Animation mLoadingAnimation;

    /**
     * True while a network-list chain is running; the dialog's refresh button is ignored until it
     * ends, through success or through the last failed attempt.
     */
    private boolean mCheckingApList = false;

    /**
     * Handles a tap on a network row, whose tag is its WifiItem. Picking a different SSID clears
     * the password field, and that edit re-runs the enable rules through the text watcher. The
     * list and controls are then refreshed and the dialog closed. Exceptions are only printed.
     */
    private View.OnClickListener mSsidItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Object tagObj = view.getTag();
                if (tagObj != null && tagObj instanceof WifiItem) {
                    WifiItem wifiItem = (WifiItem) tagObj;
                    if (!wifiItem.ssid.equals(mApSsid)) {
                        ((EditText) mHolderView.findViewById(R.id.register_step_input_network_ap_password)).setText(null);
                    }
                    mApSsid = wifiItem.ssid;
                    updateInputNetwork(mHolderView);
                    enableInputNetworkControl(mHolderView);
                    Trace.d("mApSsid:" + mApSsid);
                    if (mApSelectionDialog != null) {
                        mApSelectionDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Band limits in MHz; both ends are inclusive in is2_4GHz and is5GHz.
     */
    final private int WIFI_FREQUENCY_2_4GHZ_START = 2412;

    final private int WIFI_FREQUENCY_2_4GHZ_END = 2484;

    final private int WIFI_FREQUENCY_5GHZ_START = 5170;

    final private int WIFI_FREQUENCY_5GHZ_END = 5825;

    /**
     * Sorts strongest first; for example, an item at -50 comes before one at -70, and equal
     * strengths compare as 0, so their order is kept.
     */
    private Comparator<WifiItem> mApSignalLevelComparator = new Comparator<WifiItem>() {
        @Override
        public int compare(WifiItem item0, WifiItem item1) {
            if (item0.signalStrength > item1.signalStrength) {
                return -1;
            } else if (item0.signalStrength == item1.signalStrength) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    /**
     * Non-null only while the network dialog is open; the dismiss listener clears it, which lets
     * showApSelectionDialog open a new one.
     */
    private AppDialog mApSelectionDialog;

    /**
     * True only when Wi-Fi is switched on and the active network is of Wi-Fi type. Mobile data, or
     * no active network, gives false.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiOn = mWifiManager.isWifiEnabled();
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        Trace.d("networkInfo:" + networkInfo);

        if (wifiOn && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            Trace.d("network is wifi");
            return true;
        } else {
            Trace.d("network is not wifi");
            return false;
        }
    }

    /**
     * Lower-cases the address and strips colons and dashes; for example "AA:BB:CC:00:11:22"
     * becomes "aabbcc001122". Null stays null.
     */
    private String getFixedMacAddress(String macAddress) {
        Trace.d("bssid:" + macAddress);
        String fixedMacAddress = null;
        if (macAddress != null) {
            fixedMacAddress = macAddress.toLowerCase().replace(":", "").replace("-", "");
        }
        return fixedMacAddress;
    }

    /**
     * Probes the device network with GET /getid, but only while the phone is on Wi-Fi. Any HTTP
     * answer, whatever its code, counts as reached. The posted step change checks the step again
     * because it may have changed before the post runs. On failure it retries after 1 second until
     * three attempts have been made, then stops until a network callback or the Next button starts
     * it again. Off Wi-Fi, the counter is reset and nothing is sent.
     */
    private void checkProvisionApConnection() {
        Trace.d("mProvisionApConnected:" + mProvisionApConnected + ", mProvisionApCheckingCount:" + mProvisionApCheckingCount);
        if (isWifiConnected()) {
            mProvisionApCheckingCount++;
            HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onResult(int responseCode, String httpResponse) {
                    Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);
                    mProvisionApConnected = true;
                    if (mCurrentStep == STEP_CONNECTING_CLEANER) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurrentStep == STEP_CONNECTING_CLEANER) {
                                    // The network list is fetched right away with a fresh counter,
                                    // so the dialog may already have results when the user opens
                                    // it.
                                    setupStep(STEP_INPUT_NETWORK_INFO);
                                    tryCount = 0;
                                    checkWifiList();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailed() {
                    Trace.d();
                    if (mProvisionApCheckingCount < RETRY_MAX) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkProvisionApConnection();
                            }
                        }, 1000);
                    }
                    mProvisionApConnected = false;
                }
            };

            Http.get(buildProvisionUrl("/getid"), httpCallback);
        } else {
            mProvisionApCheckingCount = 0;
        }
    }

    /**
     * True when the last network-list fetch stored at least one entry.
     */
    private boolean isFoundWifiNetwork() {
        return mApList != null && mApList.size() > 0;
    }

    /**
     * Fetches the device's visible networks with GET /getnetworklist. The expected body is a JSON
     * object whose NET array holds [ssid, strength] pairs, for example
     * {"NET":[["Home",-55],["Lab",-71]]}. A non-empty list replaces mApList, resets the counter
     * and posts a UI refresh. Anything else, including an empty array, retries until tryCount
     * reaches 3.
     */
    private void checkWifiList() {
        Trace.d("mCurrentStep:" + mCurrentStep);

        tryCount++;
        mCheckingApList = true;
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);

                if (Http.isOkResponse(responseCode) && httpResponse != null && httpResponse.contains(PROVISION_KEY_NET)) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResponse);
                        if (jsonObject.has(PROVISION_KEY_NET)) {
                            JSONArray netList = jsonObject.getJSONArray(PROVISION_KEY_NET);
                            Trace.d("networks:" + netList);
                            if (netList != null) {
                                mProvisionApConnected = true;
                                tryCount = 0;
                                synchronized (mApList) {
                                    mApList.clear();
                                    if (netList.length() > 0) {
                                        for (int n = 0; n < netList.length(); n++) {
                                            String ssid = null;
                                            int signalStrength = 0;
                                            try {
                                                // A malformed entry is skipped with a printed error,
                                                // and the rest of the list is still read.
                                                JSONArray tmpArray = netList.getJSONArray(n);
                                                ssid = tmpArray.getString(0);
                                                signalStrength = tmpArray.getInt(1);
                                                mApList.add(new WifiItem(ssid, signalStrength));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            Trace.d("ssid:" + ssid + ", signalStrength:" + signalStrength);
                                        }
                                        // Widgets are only touched on the input step; on other
                                        // steps the stored list waits until the dialog is opened.
                                        if (mCurrentStep == STEP_INPUT_NETWORK_INFO) {
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateInputNetwork(mHolderView);
                                                    updateApSelectionList();
                                                }
                                            });
                                        }
                                        mCheckingApList = false;
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reaching here means no usable list arrived. With tryCount at 1 or 2 the request
                // is repeated at once; at 3 the chain ends and the refresh lock is released.
                if (tryCount < RETRY_MAX) {
                    Trace.d("checkWifiList called from error response");
                    checkWifiList();
                } else {
                    mCheckingApList = false;
                }
            }

            @Override
            public void onFailed() {
                Trace.d();
                if (tryCount < RETRY_MAX) {
                    Trace.d("checkWifiList called from http fail");
                    checkWifiList();
                } else {
                    mCheckingApList = false;
                }
            }
        };

        Http.get(buildProvisionUrl("/getnetworklist"), httpCallback);
    }

    /**
     * First stage of provisioning. The device must answer /getid with cmd 1 and a mac_address.
     * That MAC is normalised and kept, the counter is reset, and the broker stage starts. An OK
     * answer without those fields goes through onFailed and shares its retry limit. After three
     * failed attempts, onProvisionFailed returns the wizard to its first step.
     */
    private void sendDeviceMacRequest() {
        Trace.d();
        tryCount++;
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);

                if (Http.isOkResponse(responseCode)) {
                    if (httpResponse != null && httpResponse.contains(PROVISION_KEY_CMD)) {
                        try {
                            JSONObject jsonObject = new JSONObject(httpResponse);
                            if (jsonObject.has(PROVISION_KEY_CMD)) {
                                int cmd = jsonObject.getInt(PROVISION_KEY_CMD);
                                Trace.d("cmd:" + cmd);
                                if (cmd == PROVISION_CMD_GET_MAC && jsonObject.has(PROVISION_KEY_MAC)) {
                                	mRegisterAirCleanerMacAddress = jsonObject.getString(PROVISION_KEY_MAC);
                                    mRegisterAirCleanerMacAddress = getFixedMacAddress(mRegisterAirCleanerMacAddress);
                                	
                                    tryCount = 0;
                                    sendSetBrokerRequest(AppSettings.MQTT_SERVER_HOST(), AppSettings.MQTT_SERVER_PORT());
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // An answer without the id is handled as a failed request.
                    onFailed();
                } else {
                    if (tryCount < RETRY_MAX) {
                        Trace.d("sendDeviceMacRequest called from error response");
                        sendDeviceMacRequest();
                    } else {
                        Trace.d();
                        onProvisionFailed();
                    }
                }
            }

            @Override
            public void onFailed() {
                Trace.d();
                if (tryCount < RETRY_MAX) {
                    Trace.d("sendDeviceMacRequest called from http fail");
                    sendDeviceMacRequest();
                } else {
                    Trace.d();
                    onProvisionFailed();
                }
            }
        };

        Http.get(buildProvisionUrl("/getid"), httpCallback);
    }

    /**
     * Second stage: GET /setbroker with the MQTT host and port as url and port parameters. The
     * work is posted, so the counter is bumped when the post runs. Retries read the host and port
     * from AppSettings again instead of reusing the arguments. Success resets the counter and
     * moves to the /provision stage.
     */
    private void sendSetBrokerRequest(final String host, final int port) {
        Trace.d();
        post(new Runnable() {
            @Override
            public void run() {
                tryCount++;

                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onResult(int responseCode, String httpResponse) {
                        Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);
                        if (Http.isOkResponse(responseCode)) {
                            Trace.d("mConnectedAirCleanerDevice:" + mRegisterAirCleanerMacAddress);
                            tryCount = 0;
                            sendSetApRequest();
                        } else {
                            if (tryCount < RETRY_MAX) {
                                sendSetBrokerRequest(AppSettings.MQTT_SERVER_HOST(), AppSettings.MQTT_SERVER_PORT());
                            } else {
                                Trace.d();
                                onProvisionFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (tryCount < RETRY_MAX) {
                            sendSetBrokerRequest(AppSettings.MQTT_SERVER_HOST(), AppSettings.MQTT_SERVER_PORT());
                        } else {
                            Trace.d();
                            onProvisionFailed();
                        }
                    }
                };

                Http.get(buildProvisionUrl("/setbroker") + "?url=" + host + "&port=" + port + "\n", httpCallback);
            }
        });
    }

    /**
     * Third stage: sends the chosen SSID and password as UTF-8 URL-encoded parameters; for
     * example, "My Net" becomes "My+Net". Without a password, passwd is sent empty. Success moves
     * on to ending provisioning, but only when a device MAC is known.
     */
    private void sendSetApRequest() {
        Trace.d();
        post(new Runnable() {
            @Override
            public void run() {
                tryCount++;
                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onResult(int responseCode, String httpResponse) {
                        Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);
                        if (Http.isOkResponse(responseCode)) {
                            Trace.d("mConnectedAirCleanerDevice:" + mRegisterAirCleanerMacAddress);
                            tryCount = 0;
                            if (mRegisterAirCleanerMacAddress != null) {
                                sendResetRequest();
                            }
                        } else {
                            if (tryCount < RETRY_MAX) {
                                sendSetApRequest();
                            } else {
                                Trace.d();
                                onProvisionFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (tryCount < RETRY_MAX) {
                            sendSetApRequest();
                        } else {
                            Trace.d();
                            onProvisionFailed();
                        }
                    }
                };

                // If UTF-8 encoding is reported unsupported, the raw text is sent instead.
                String encodedSsid = null;
                try {
                    encodedSsid = URLEncoder.encode(mApSsid, UTF8);
                } catch (UnsupportedEncodingException e) {
                    encodedSsid = mApSsid;
                }
                String params;
                if (mApPasswordRequired) {
                    String encodedPassword = null;
                    try {
                        encodedPassword = URLEncoder.encode(mApPassword, UTF8);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        encodedPassword = mApPassword;
                    }
                    params = "?" + PROVISION_KEY_SSID + "=" + encodedSsid + "&" + PROVISION_KEY_PASSWD + "=" + encodedPassword + "\n";
                } else {
                    params = "?" + PROVISION_KEY_SSID + "=" + encodedSsid + "&" + PROVISION_KEY_PASSWD + "=" + "\n";
                }

                Http.get(buildProvisionUrl("/provision") + params, httpCallback);
            }
        });
    }

    /**
     * Final stage: fires /endprovision and does not act on its answer. After 2 seconds, if a
     * device MAC is known, it captures the app id, clears all three registration flags, drops the
     * current Wi-Fi and calls Util.connectAp. The disconnect and connect callbacks that follow
     * then run startRegisterProcess with a clean state.
     */
    public void sendResetRequest() {
        Trace.d();
        post(new Runnable() {
            @Override
            public void run() {
                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onResult(int responseCode, String httpResponse) {
                        Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);
                        Http.isOkResponse(responseCode);
                    }

                    @Override
                    public void onFailed() {
                    }
                };

                Http.get(buildProvisionUrl("/endprovision"), httpCallback);


                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Trace.d("start Registering - mRegisterAirCleanerMacAddress:" + mRegisterAirCleanerMacAddress);
                        if (mRegisterAirCleanerMacAddress != null) {

                            mRegisterAirCleanerAppId = AppStorage.getInstance().getAppId();
                            mRegisteringStarted = false;
                            mRegisterSent = false;
                            mRegisterComplete = false;
                            Trace.d("registering state init");

                            mWifiManager.disconnect();
                            Util.connectAp(getContext());
                        }
                    }
                }, 2000);
            }
        });
    }

    /**
     * Common end of every failed provisioning chain. Posted so the toast and screen change run
     * outside the HTTP callback; it also leaves the device network and returns to the first step.
     */
    private void onProvisionFailed() {
        Trace.d();
        post(new Runnable() {
            @Override
            public void run() {
                showToast(R.string.message_provision_failed);
                mWifiManager.disconnect();
                Util.connectAp(getContext());
                setupStep(STEP_HANDLE_CLEANER);
            }
        });
    }
    
    /**
     * Leaves for the home screen, remembering the new device as the last one controlled, but only
     * when no share-code change is pending.
     */
    private void checkDone(){
        Trace.d("shareCodeChangeComplete:" + shareCodeChangeComplete);
        if(shareCodeChangeComplete){
            AppStorage.getInstance().setLastControlledAirCleanerMacAddress(mAddedAirCleaner.getDeviceMacAddress());
            changeViewHolder(HolderId.HOME, null);
        }
    }

    /**
     * Redraws the dialog's network rows, strongest first, and stops the refresh icon's spin. It
     * does nothing when no dialog is open. Rows with a blank SSID are skipped, and the divider is
     * hidden on the row at the last index of mApList.
     */
    public void updateApSelectionList() {
        if (mApSelectionDialog == null) {
            return;
        }

        LinearLayout apListContainer = (LinearLayout) mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_item_container);
        Trace.d("mApList:" + mApList);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_reflesh).setAnimation(null);

        mLoadingAnimation.reset();

        apListContainer.removeAllViews();
        if (mApList != null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Collections.sort(mApList, mApSignalLevelComparator);
            for (int order = 0; order < mApList.size(); order++) {
                WifiItem wifiItem = mApList.get(order);
                if (wifiItem.ssid == null || wifiItem.ssid.trim().length() < 1) {
                    continue;
                }

                View wifiItemView = inflater.inflate(R.layout.wifi_item, null);
                int imageResId = signalStrengthToLevelIcon(wifiItem.signalStrength);
                ((TextView) wifiItemView.findViewById(R.id.wifi_name)).setText(wifiItem.ssid);
                ((ImageView) wifiItemView.findViewById(R.id.wifi_signal_strength)).setImageResource(imageResId);

                if (order == mApList.size() - 1) {
                    wifiItemView.findViewById(R.id.wifi_item_divider).setVisibility(View.GONE);
                }
                wifiItemView.setTag(wifiItem);
                wifiItemView.setOnClickListener(mSsidItemClickListener);
                apListContainer.addView(wifiItemView, layoutParams);
            }
        }
    }

    /**
     * Opens at most one dialog, and only on the input step. If a list was already fetched it is
     * drawn at once; otherwise the refresh icon spins while a new fetch with a fresh counter runs.
     */
    public void showApSelectionDialog() {
        Trace.d();

        if (mApSelectionDialog != null || mCurrentStep != STEP_INPUT_NETWORK_INFO) {
            return;
        }

        mApSelectionDialog = new AppDialog(getContext());
        mApSelectionDialog.setContentView(R.layout.wifi_selection_dialog);

        mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_reflesh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A refresh tap while a fetch is running is ignored, so two chains never share
                // tryCount from this button.
                if (!mCheckingApList) {
                    mLoadingAnimation.reset();
                    mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_reflesh).startAnimation(mLoadingAnimation);
                    tryCount = 0;
                    checkWifiList();
                }
            }
        });
        mApSelectionDialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApSelectionDialog.dismiss();
            }
        });

        mApSelectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Trace.d();
                mApSelectionDialog = null;
            }
        });
        mApSelectionDialog.show();

        if (isFoundWifiNetwork()) {
            updateApSelectionList();
        } else {
            mLoadingAnimation.reset();
            mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_reflesh).startAnimation(mLoadingAnimation);
            tryCount = 0;
            checkWifiList();
        }
    }

    /**
     * Maps a Wi-Fi frequency in MHz to a channel by 5 MHz steps. For example, 2437 gives (25/5)+1
     * = 6 and 5180 gives (10/5)+34 = 36. Integer division makes 2484 give 14. A frequency outside
     * both ranges gives -1.
     */
    public static int frequencyToChannel(int freq) {
        if (freq >= 2412 && freq <= 2484) {
            return (freq - 2412) / 5 + 1;
        } else if (freq >= 5170 && freq <= 5825) {
            return (freq - 5170) / 5 + 34;
        } else {
            return -1;
        }
    }

    /**
     * Builds an http URL to the device's provisioning server from the address and port in
     * AppSettings plus the given path, such as /getid.
     */
    private String buildProvisionUrl(String path) {
        return "http://" + AppSettings.PROVISION_SOCKET_IP + ":" + AppSettings.PROVISION_SOCKET_PORT + path;
    }

    /**
     * One network from the device's list. Higher, less negative strength means a stronger signal,
     * both in the comparator and in the level thresholds.
     */
    private class WifiItem {

        String ssid;

        int signalStrength;

        public WifiItem(String ssid, int signalStrength) {
            this.ssid = ssid;
            this.signalStrength = signalStrength;
        }
    }

    /**
     * Posts a JSON body with the session applied to the connection. It returns false only when
     * setting up or posting throws IOException; otherwise the result arrives through the callback.
     */
    private boolean executePostApi(String urlStr, String parameters, HttpCallback httpCallback) {
        Trace.d("url:" + urlStr);
        Trace.d("postData:" + parameters);

        try {
            HttpURLConnection httpURLConnection = Http.getHttpConnection(urlStr);
            Http.applySession(httpURLConnection);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            Http.post(httpURLConnection, parameters, httpCallback);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Maps strength to a level in 6-unit bands from -54 down; for example, -63 fails -60 but
     * passes -66, giving level 3, and -80 gives level 0.
     */
    private int signalStrengthToLevel(int signalStrength) {
        if (signalStrength >= -54) {
            return SIGNAL_LEVEL_5;
        } else if (signalStrength >= -60) {
            return SIGNAL_LEVEL_4;
        } else if (signalStrength >= -66) {
            return SIGNAL_LEVEL_3;
        } else if (signalStrength >= -72) {
            return SIGNAL_LEVEL_2;
        } else if (signalStrength >= -78) {
            return SIGNAL_LEVEL_1;
        } else {
            return SIGNAL_LEVEL_0;
        }
    }

    /**
     * Uses the same bands as signalStrengthToLevel, but both top bands share the full icon; for
     * example, -58 shows full and -70 shows three bars.
     */
    private int signalStrengthToLevelIcon(int signalStrength) {
        if (signalStrength >= -54) {
            return R.drawable.add_popup_wifi_icon_full;
        } else if (signalStrength >= -60) {
            return R.drawable.add_popup_wifi_icon_full;
        } else if (signalStrength >= -66) {
            return R.drawable.add_popup_wifi_icon_four;
        } else if (signalStrength >= -72) {
            return R.drawable.add_popup_wifi_icon_three;
        } else if (signalStrength >= -78) {
            return R.drawable.add_popup_wifi_icon_two;
        } else {
            return R.drawable.add_popup_wifi_icon_one;
        }
    }

    /**
     * True for frequencies from 2412 to 2484 MHz inclusive.
     */
    public boolean is2_4GHz(int frequency) {
        if (frequency >= WIFI_FREQUENCY_2_4GHZ_START && frequency <= WIFI_FREQUENCY_2_4GHZ_END) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for frequencies from 5170 to 5825 MHz inclusive.
     */
    public boolean is5GHz(int frequency) {
        if (frequency >= WIFI_FREQUENCY_5GHZ_START && frequency <= WIFI_FREQUENCY_5GHZ_END) {
            return true;
        } else {
            return false;
        }
    }
}
