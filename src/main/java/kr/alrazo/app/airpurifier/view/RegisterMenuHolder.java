/*
 * Runs the screen for registering an air cleaner. The user can go to step-by-step registration, or
 * type a share code into a dialog that sends an add-device request through the activity.
 * Registering by share code ends in two callbacks: onDeviceAdded keeps the returned cleaner only
 * if its share code matches the code just sent, and a later onDeviceState for that cleaner's MAC
 * address closes the dialog, saves the MAC and switches to the home holder. Two hidden touch
 * sequences toggle debug tracing or show a shareable display-metrics report.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.zenledex.lib.util.Trace;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppAlertDialog;
import kr.alrazo.app.airpurifier.AppApplication;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDialog;
import kr.alrazo.app.airpurifier.AppServerHandler.HttpOperation;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.storage.AppStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterMenuHolder extends ViewHolder {

    /**
     * Non-null only while a share-code dialog exists; the dismiss listener nulls it so the next
     * showShareCodeDialog call builds a new dialog.
     */
    private AppDialog mShareCodeDialog;
    /**
     * Set by onDeviceAdded when the returned cleaner's share code matches; onDeviceState reads it
     * to spot the first state report from that cleaner.
     */
    private AirCleaner mAddedAirCleaner;
    /**
     * Trimmed code from the last submit; onDeviceAdded compares the returned cleaner against it,
     * so a result for another code is ignored.
     */
    private String mRegisterShareCode;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The three views wired in createView share this listener, so it dispatches on the
            // clicked view's id.
            switch (v.getId()) {
                case R.id.register_by_directly: {
                    changeViewHolder(HolderId.REGISTER_STEP, null);
                    break;
                }
                case R.id.register_by_share_code: {
                    showShareCodeDialog();
                    break;
                }
                case R.id.actionbar_back_button: {
                    mActivity.backHolderHistory();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    public RegisterMenuHolder(AppActivity activity, Object param) {
        super(activity, HolderId.REGISTER_MENU, param);
    }

    @Override
    protected View createView() {
        // Each call inflates a new view and re-registers the listeners on it.
        View view = mInflater.inflate(R.layout.holder_register_menu, null);
        view.findViewById(R.id.register_by_directly).setOnClickListener(mClickListener);
        view.findViewById(R.id.register_by_share_code).setOnClickListener(mClickListener);
        view.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);

        // The back action bar shows only when a previous holder exists to return to; INVISIBLE
        // rather than GONE keeps its space in the layout.
        if (mActivity.getPreviousHolderId() != HolderId.INVALID_ID) {
            view.findViewById(R.id.register_menu_actionbar).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.register_menu_actionbar).setVisibility(View.INVISIBLE);
        }

        // Resetting these means a rebuilt view starts with no pending share-code registration.
        mShareCodeDialog = null;
        mAddedAirCleaner = null;
        mRegisterShareCode = null;
        return view;
    }

    @Override
    public void onViewAttached(View view) {
        // Hidden gesture: 10 taps, a pause, then 5 more taps toggles debug logging.
        mHolderView.findViewById(R.id.cheat_button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Second stage: each tap adds one, and the fifth tap toggles APP_DEBUG and
                    // resets all counters.
                    if (mCheat2ndStepStarted) {
                        ++mCheat2ndStepTouchCount;
                        if (mCheat2ndStepTouchCount == 5) {
                            cancel(mCheatTimeout);
                            mCheat1stStepTouchCount = 0;
                            mCheat2ndStepTouchCount = 0;
                            mCheat2ndStepStarted = false;
                            AppApplication.APP_DEBUG = !AppApplication.APP_DEBUG;
                            Trace.setEnable(AppApplication.APP_DEBUG);
                            Trace.setVerbose(AppApplication.APP_DEBUG);
                            if (AppApplication.APP_DEBUG) {
                                showToast(R.string.message_debugging_activated);
                            } else {
                                showToast(R.string.message_debugging_deactivated);
                            }
                        } else {
                            // A tap short of five restarts the 2-second timeout, so a gap longer
                            // than that resets the gesture to the beginning.
                            cancel(mCheatTimeout);
                            postDelayed(mCheatTimeout, 2000);
                        }
                    } else {
                        Trace.d();
                        // First stage: the pending timeout is cancelled on each tap, so taps less
                        // than 2 seconds apart keep counting toward ten.
                        cancel(mCheatTimeout);
                        ++mCheat1stStepTouchCount;
                        if (mCheat1stStepTouchCount >= 10) {
                            Trace.d();
                            // The tenth tap posts an 8-second timeout and opens the second stage
                            // after 3 seconds, so taps before that pause ends still land in the
                            // first stage.
                            if (mCheat1stStepTouchCount == 10) {
                                mCheat2ndStepStarted = false;
                                mCheat2ndStepTouchCount = 0;
                                postDelayed(mCheatTimeout, 8000);
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCheat2ndStepStarted = true;
                                    }
                                }, 3000);
                            }
                        } else {
                            postDelayed(mCheatTimeout, 2000);
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, so the view's normal handling still
                // runs.
                return false;
            }
        });

        // Hidden gesture: 5 taps on bottom1, then 5 on bottom2 shows the display spec.
        View.OnTouchListener cheatBottomListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v.getId() == R.id.cheat_bottom1) {
                        // The count stops at 5 on bottom1, and bottom2 counts only from 5 upward.
                        // Example: 5 taps on bottom1 bring it to 5, then 5 taps on bottom2 bring
                        // it to 10, which shows the report and resets to 0. No timeout applies, so
                        // the taps can be spread out.
                        if (mBottomCheatButtonTouchCount < 5) {
                            ++mBottomCheatButtonTouchCount;
                        }
                    } else if (v.getId() == R.id.cheat_bottom2) {
                        if (mBottomCheatButtonTouchCount >= 5){
                            ++mBottomCheatButtonTouchCount;
                            if (mBottomCheatButtonTouchCount == 10) {
                                checkDeviceDisplaySpec();
                                mBottomCheatButtonTouchCount = 0;
                            }
                        }
                    }
                }
                return false;
            }
        };

        mHolderView.findViewById(R.id.cheat_bottom1).setOnTouchListener(cheatBottomListener);
        mHolderView.findViewById(R.id.cheat_bottom2).setOnTouchListener(cheatBottomListener);

    }

    @Override
    public boolean onBackPressed() {
        // With no cleaners registered there is nothing to go back to, so back closes the activity;
        // true marks the key as handled.
        if (mActivity.hasAirCleaners()) {
            mActivity.backHolderHistory();
        } else {
            mActivity.finish();
        }
        return true;
    }

    @Override
    public void onDeviceAdded(final int returnCode, AirCleaner airCleaner) {
        super.onDeviceAdded(returnCode, airCleaner);
        Trace.d();
        // A successful add only remembers the cleaner; moving on waits until onDeviceState reports
        // it.
        if (returnCode == HttpOperation.ERROR_OK) {
            if (airCleaner != null && airCleaner.equalSharecode(mRegisterShareCode)) {
                mAddedAirCleaner = airCleaner;
            }
        } else {
            // returnCode is final so the posted runnable can read it when it builds the toast.
            post(new Runnable() {
                @Override
                public void run() {
                    int messageResource = R.string.message_failed_register_by_error;
                    // ERROR_UNKNOWN_DEVICE gets its own message. Every other nonzero code falls
                    // back to the generic failure text.
                    if (returnCode == HttpOperation.ERROR_UNKNOWN_DEVICE) {
                        messageResource = R.string.message_no_air_cleaner_matched_share_code;
                    }
                    showToast(messageResource);
                }
            });
        }
    }

    @Override
    public void onDeviceState(String deviceMacAddress, AppDataFrame.DeviceState state) {
        super.onDeviceState(deviceMacAddress, state);
        Trace.d("deviceMacAddress:" + deviceMacAddress + ", mAddedAirCleaner:" + mAddedAirCleaner);
        // Only a state report for the cleaner just added by share code completes the registration;
        // reports from other devices pass only through super.
        if (mAddedAirCleaner != null && mAddedAirCleaner.equalMacAddress(deviceMacAddress)) {
            // The cleaner is marked as broker-connected and given the default sync timeout before
            // home is shown.
            mAddedAirCleaner.onBrokerConnected(true);
            mAddedAirCleaner.setStateSyncTimeoutForDefault();
            if (mShareCodeDialog != null) {
                mShareCodeDialog.dismiss();
            }
            mShareCodeDialog = null;
            // The new cleaner's MAC is saved as the last controlled one before switching to home.
            AppStorage.getInstance().setLastControlledAirCleanerMacAddress(mAddedAirCleaner.getDeviceMacAddress());
            changeViewHolder(HolderId.HOME, null);
        }
    }

    public void showShareCodeDialog() {
        Trace.d();
        // While a dialog exists, further calls do nothing, so repeated taps never stack dialogs.
        if (mShareCodeDialog == null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mShareCodeDialog = new AppDialog(getContext());
            // The window starts with the keyboard hidden; showSoftKeyboard is called only after
            // show.
            mShareCodeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mShareCodeDialog.setContentView(LayoutInflater.from(getContext()).inflate(R.layout.register_sharecode_dialog, null), params);
            mShareCodeDialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShareCodeDialog.dismiss();
                }
            });
            mShareCodeDialog.findViewById(R.id.register_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String shareCode = ((EditText) mShareCodeDialog.findViewById(R.id.register_share_code)).getText().toString();
                        // After trimming, a code must be longer than six characters. Example: "
                        // ABC1234 " trims to 7 characters and is sent, while "ABC123" gets the
                        // check-code toast. The reply arrives through onDeviceAdded.
                        if (shareCode != null && shareCode.trim().length() > 6) {
                            mRegisterShareCode = shareCode.trim();
                            mActivity.sendAddDeviceByShareCodeRequest(AppStorage.getInstance().getAppId(), mRegisterShareCode);
                        } else {
                            showToast(R.string.message_please_check_share_code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Back or a touch outside dismisses the dialog, which runs the dismiss listener below.
            mShareCodeDialog.setCancelable(true);
            mShareCodeDialog.setCanceledOnTouchOutside(true);
            mShareCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Nulling here lets showShareCodeDialog build a new dialog; onDeviceState also
                    // nulls it after dismissing.
                    mShareCodeDialog = null;
                }
            });
            mShareCodeDialog.show();
            showSoftKeyboard();
        }
    }

    /**
     * State of the debug-toggle gesture, shared by the touch listener, mCheatTimeout and the
     * delayed stage-two runnable.
     */
    private int mCheat1stStepTouchCount = 0;
    private int mCheat2ndStepTouchCount = 0;
    private boolean mCheat2ndStepStarted = false;
    /**
     * Resets both stages; posted after 2 seconds between taps or 8 seconds after the tenth tap.
     */
    private Runnable mCheatTimeout = new Runnable() {
        @Override
        public void run() {
            mCheat2ndStepStarted = false;
            mCheat1stStepTouchCount = 0;
            mCheat2ndStepTouchCount = 0;
        }
    };

    /**
     * Progress of the display-spec gesture, from 0 to 10.
     */
    private int mBottomCheatButtonTouchCount = 0;
    /**
     * Kept in a field so the Send button shares the most recently built report.
     */
    private String mDisplaySpec = "";
    private void checkDeviceDisplaySpec() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Pixels divided by density give dp. Example: 1080x2340 px at density 3.0 gives 360x780
        // dp, so smallest width is 360.
        float normalizedWidth = dm.widthPixels / dm.density;
        float normalizedHeight = dm.heightPixels / dm.density;
        float smallestWidth = Math.min(normalizedWidth, normalizedHeight);
        try {
            // JSONObject.put can throw JSONException; the catch below prints it, and then no
            // dialog appears.
            JSONObject spec = new JSONObject();
            JSONObject display = new JSONObject();
            spec.put("Phone Model:", android.os.Build.MODEL);
            spec.put("OS Version:", android.os.Build.VERSION.SDK_INT);
            spec.put("resourcePath", getString(R.string.resource_path));
            display.put("width", dm.widthPixels);
            display.put("height", dm.heightPixels);
            display.put("widthDp", normalizedWidth);
            display.put("heightDp", normalizedHeight);
            display.put("smallestWidth", smallestWidth);
            display.put("density", dm.density);
            display.put("densityDpi", dm.densityDpi);
            display.put("xdpi", dm.xdpi);
            display.put("ydpi", dm.ydpi);
            spec.put("screen", display);
            mDisplaySpec = spec.toString();
            Trace.d("@@@@@@ Device Display information : " + mDisplaySpec);
            AppAlertDialog dialog = new AppAlertDialog(getContext());
            dialog.setNegativeButton(R.string.label_close, null);
            // Send wraps the report in an ACTION_SEND plain-text intent and opens a chooser so the
            // user picks the target app.
            dialog.setPositiveButton(R.string.label_send, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, mDisplaySpec);
                    Intent chooser = Intent.createChooser(sendIntent, "Display Spec");
                    startActivity(chooser);
                }
            });
            // The dialog shows the same JSON string that Send shares.
            dialog.setMessage(spec.toString());
            dialog.setCancelable(true);
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
