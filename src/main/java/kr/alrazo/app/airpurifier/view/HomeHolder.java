/*
 * Shows one controlled air cleaner on the home screen and lets the user pick a mode. The screen
 * fills the name, mode tiles and light-color image from the held AirCleaner, and refreshes them
 * when device and connection callbacks arrive. A mode tap does one of three things: it opens that
 * mode's screen if the mode is already on, sends a request to start it, or asks first to end the
 * current mode. mOperationSwitching holds the target mode across these steps, so each power,
 * measure or light callback can open the target screen or send the next request. Dialog fields are
 * built on demand and set back to null on dismiss so they can be rebuilt.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenledex.lib.util.Trace;

import java.util.ArrayList;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppAlertDialog;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDataFrame.ControlState;
import kr.alrazo.app.airpurifier.AppDialog;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.storage.AppStorage;

/**
 * Home screen for the controlled air cleaner: name, mode tiles, light color image and connection
 * message. Most methods read mAirCleaner without a null check; when the holder is created without
 * an AirCleaner, onViewAttached moves to registration instead of filling the view.
 */
public class HomeHolder extends ViewHolder {

    public static final String TAG = HomeHolder.class.getSimpleName();

    /**
     * Set only in createView, so onViewAttached and onControlDeviceChanged need the view to have
     * been created before they run.
     */
    private TextView mNameText;
    /**
     * Shared storage that supplies the registered device list, the last controlled MAC address and
     * the app id shown in the debug text.
     */
    private AppStorage mStorage;
    /**
     * Device shown and controlled here. It is null only when the constructor data is not an
     * AirCleaner, and onControlDeviceChanged replaces it. Most methods below dereference it
     * without a check.
     */
    private AirCleaner mAirCleaner;
    /**
     * Non-null only while the selection dialog exists. Its dismiss listener clears it, so the next
     * tap rebuilds the device list from storage.
     */
    private AppDialog mAirCleanerSelectionDialog;
    /**
     * Shared by the mode-switching and mode-closing dialogs, so at most one of the two is built at
     * a time; each builder checks this field for null first.
     */
    private AppDialog mModeClosingDialog;
    // operation mode (1: cleaner, 2: measure, 3: therapy) the user is switching to
    private int mOperationSwitching = 0;
    /**
     * Also read by onDeviceDebug, which refreshes the message only while this dialog is open.
     */
    private AppAlertDialog mDebugDialog;

    /**
     * Any data that is not an AirCleaner, null included, leaves mAirCleaner null, and
     * onViewAttached then sends the user to registration.
     */
    public HomeHolder(AppActivity activity, Object data) {
        super(activity, HolderId.HOME, data);
        mStorage = AppStorage.getInstance();
        if (data != null && data instanceof AirCleaner) {
            mAirCleaner = (AirCleaner) data;
        } else {
            mAirCleaner = null;
        }
    }

    @Override
    protected View createView() {
        // Inflated without a parent. Every clickable control uses the one mClickListener, which
        // branches on the view id; other views are looked up by id each time they change.
        View view = mInflater.inflate(R.layout.holder_home, null);
        view.findViewById(R.id.home_menu).setOnClickListener(mClickListener);
        view.findViewById(R.id.home_setting).setOnClickListener(mClickListener);
        view.findViewById(R.id.home_air_cleaner_selection).setOnClickListener(mClickListener);
        view.findViewById(R.id.home_mode_cleaner).setOnClickListener(mClickListener);
        view.findViewById(R.id.home_mode_measure).setOnClickListener(mClickListener);
        view.findViewById(R.id.home_mode_therapy).setOnClickListener(mClickListener);
        view.findViewById(R.id.home_debug).setOnClickListener(mClickListener);
        // Only the name view is cached; the mode tiles, image and message are found through the
        // holder view on every update.
        mNameText = (TextView) view.findViewById(R.id.home_air_cleaner_name);
        Trace.d("mAirCleaner:" + mAirCleaner);
        return view;
    }

    /**
     * With no device, this replaces itself with the registration holder and fills nothing.
     * Otherwise it sets the name, or the default name string when the device has none. It then
     * draws the tiles and light image, enables the tiles only while the device is remote
     * connected, and decides whether to show the connection message.
     */
    @Override
    public void onViewAttached(View view) {

        Trace.d("getRemoteController():" + getRemoteController());

        if (mAirCleaner == null) {
            changeViewHolder(HolderId.REGISTER_MENU, null);
        } else {
            String name = mAirCleaner.getDeviceName();
            if (name == null) {
                name = getString(R.string.alrazo_air_cleaner_name);
            }
            mNameText.setText(name);
            updateOperationMode();

            updateLightColorRule();

            // Tiles are clickable only while the device link is up; showConnectionError below
            // repeats this same enable call, so both reach the same state.
            enableButtons(mAirCleaner.isRemoteConnected());

            // The lost flag separates a link that dropped from one not yet made: only a dropped
            // link shows the message here. onControlDeviceChanged shows it whenever the device is
            // not connected.
            if (!mAirCleaner.isRemoteConnected() && mAirCleaner.isRemoteConnectionLost()) {
                Trace.d();
                showConnectionError(true);
            } else {
                Trace.d();
                showConnectionError(false);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called from a row of the selection dialog. A null device is ignored and leaves the screen
     * unchanged. Tile enabling and the tile refresh come from showConnectionError at the end, not
     * from a direct enableButtons call.
     */
    public void onControlDeviceChanged(AirCleaner airCleaner) {

        Trace.d("mAirCleaner:" + mAirCleaner);
        Trace.d("airCleaner:" + airCleaner);

        if (airCleaner != null) {

            mAirCleaner = airCleaner;

            // Writes the MAC address to storage only when it differs from the stored one, so
            // re-selecting the same device causes no write.
            if (airCleaner.equalMacAddress(mStorage.getLastControlledAirCleanerMacAddress()) == false) {
                mStorage.setLastControlledAirCleanerMacAddress(
                        mAirCleaner.getDeviceMacAddress()
                );
            }

            String name = mAirCleaner.getDeviceName();
            if (name == null) {
                name = getString(R.string.alrazo_air_cleaner_name);
            }

            mNameText.setText(name);
            updateOperationMode();
            updateLightColorRule();

            // No lost-connection check here, unlike onViewAttached: a newly selected device that
            // is not connected shows the message at once.
            if (!mAirCleaner.isRemoteConnected()) {
                showConnectionError(true);
            } else {
                showConnectionError(false);
            }
        }
    }

    /**
     * Each mode tile has an icon and a text, and the therapy tile also has a sub text. For the
     * three running modes, selected and activated both follow whether that tile is the current
     * mode. For example, OPERATION_MEASURE marks the measure icon and text and clears the cleaner
     * and therapy ones.
     */
    private void updateOperationMode() {
        int mode = mAirCleaner.getOperationMode();

        Trace.d("mode:" + mode);

        switch (mode) {
            case AirCleaner.OPERATION_CLEANER:
            case AirCleaner.OPERATION_MEASURE:
            case AirCleaner.OPERATION_THERAPY:
                mHolderView.findViewById(R.id.home_mode_measure_icon).setSelected(mode == AirCleaner.OPERATION_MEASURE);
                mHolderView.findViewById(R.id.home_mode_measure_icon).setActivated(mode == AirCleaner.OPERATION_MEASURE);

                mHolderView.findViewById(R.id.home_mode_measure_text).setSelected(mode == AirCleaner.OPERATION_MEASURE);
                mHolderView.findViewById(R.id.home_mode_measure_text).setActivated(mode == AirCleaner.OPERATION_MEASURE);

                mHolderView.findViewById(R.id.home_mode_cleaner_icon).setSelected(mode == AirCleaner.OPERATION_CLEANER);
                mHolderView.findViewById(R.id.home_mode_cleaner_icon).setActivated(mode == AirCleaner.OPERATION_CLEANER);

                mHolderView.findViewById(R.id.home_mode_cleaner_text).setSelected(mode == AirCleaner.OPERATION_CLEANER);
                mHolderView.findViewById(R.id.home_mode_cleaner_text).setActivated(mode == AirCleaner.OPERATION_CLEANER);

                mHolderView.findViewById(R.id.home_mode_therapy_icon).setSelected(mode == AirCleaner.OPERATION_THERAPY);
                mHolderView.findViewById(R.id.home_mode_therapy_icon).setActivated(mode == AirCleaner.OPERATION_THERAPY);

                mHolderView.findViewById(R.id.home_mode_therapy_text).setSelected(mode == AirCleaner.OPERATION_THERAPY);
                mHolderView.findViewById(R.id.home_mode_therapy_text).setActivated(mode == AirCleaner.OPERATION_THERAPY);

                mHolderView.findViewById(R.id.home_mode_therapy_sub_text).setSelected(mode == AirCleaner.OPERATION_THERAPY);
                mHolderView.findViewById(R.id.home_mode_therapy_sub_text).setActivated(mode == AirCleaner.OPERATION_THERAPY);
                break;

            // A disconnected device clears both flags on every tile. The therapy sub text is not
            // touched in this branch or the default one, so it keeps whatever the last
            // running-mode update gave it.
            case AirCleaner.OPERATION_DISCONNECTED:
                mHolderView.findViewById(R.id.home_mode_measure_icon).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_measure_icon).setActivated(false);

                mHolderView.findViewById(R.id.home_mode_measure_text).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_measure_text).setActivated(false);

                mHolderView.findViewById(R.id.home_mode_cleaner_icon).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_cleaner_icon).setActivated(false);

                mHolderView.findViewById(R.id.home_mode_cleaner_text).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_cleaner_text).setActivated(false);

                mHolderView.findViewById(R.id.home_mode_therapy_icon).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_therapy_icon).setActivated(false);

                mHolderView.findViewById(R.id.home_mode_therapy_text).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_therapy_text).setActivated(false);
                break;

            // Any other mode value, such as an idle device, leaves every tile unselected but
            // activated, which differs from the all-cleared disconnected look.
            default:
                mHolderView.findViewById(R.id.home_mode_measure_icon).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_measure_icon).setActivated(true);

                mHolderView.findViewById(R.id.home_mode_measure_text).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_measure_text).setActivated(true);

                mHolderView.findViewById(R.id.home_mode_cleaner_icon).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_cleaner_icon).setActivated(true);

                mHolderView.findViewById(R.id.home_mode_cleaner_text).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_cleaner_text).setActivated(true);

                mHolderView.findViewById(R.id.home_mode_therapy_icon).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_therapy_icon).setActivated(true);

                mHolderView.findViewById(R.id.home_mode_therapy_text).setSelected(false);
                mHolderView.findViewById(R.id.home_mode_therapy_text).setActivated(true);
                break;
        }
    }

    /**
     * Chooses the image color. Idle gives 0, the plain image. A light level of 1 or more uses the
     * air-quality color. A level of 0 or below gives 0 again. The device callbacks below repeat
     * this same rule inline inside their posted runnables.
     */
    private void updateLightColorRule() {
        if (mAirCleaner.isIdleMode()) {
            updateLightColor(0);
        } else if (mAirCleaner.getLightLevel() >= 1) {
            updateLightColor(mAirCleaner.getAirQualityLightColor());
        } else {
            updateLightColor(0);
        }
    }

    /**
     * Maps a light color constant to the matching air cleaner image.
     */
    public void updateLightColor(int lightColor) {

        switch (lightColor) {
            // The default label shares the case-0 branch, so any value not listed, and 0 itself,
            // draws the image with no color.
            default:
            case 0:
                mHolderView.findViewById(R.id.air_cleaner_image).setBackgroundResource(R.drawable.home_air_cleaner_none);
                break;

            case ControlState.LIGHT_WHITE:
                mHolderView.findViewById(R.id.air_cleaner_image).setBackgroundResource(R.drawable.home_air_cleaner_white);
                break;
            case ControlState.LIGHT_RED:
                mHolderView.findViewById(R.id.air_cleaner_image).setBackgroundResource(R.drawable.home_air_cleaner_red);
                break;
            case ControlState.LIGHT_ORANGE:
                mHolderView.findViewById(R.id.air_cleaner_image).setBackgroundResource(R.drawable.home_air_cleaner_orange);
                break;
            case ControlState.LIGHT_YELLOW:
                mHolderView.findViewById(R.id.air_cleaner_image).setBackgroundResource(R.drawable.home_air_cleaner_yellow);
                break;
            case ControlState.LIGHT_GREEN:
                mHolderView.findViewById(R.id.air_cleaner_image).setBackgroundResource(R.drawable.home_air_cleaner_green);
                break;
            case ControlState.LIGHT_BLUE:
                mHolderView.findViewById(R.id.air_cleaner_image).setBackgroundResource(R.drawable.home_air_cleaner_blue);
                break;
            case ControlState.LIGHT_NAVY:
                mHolderView.findViewById(R.id.air_cleaner_image).setBackgroundResource(R.drawable.home_air_cleaner_navy);
                break;
            case ControlState.LIGHT_PURPLE:
                mHolderView.findViewById(R.id.air_cleaner_image).setBackgroundResource(R.drawable.home_air_cleaner_violet);
                break;
        }
    }

    /**
     * Only the three mode tiles change. Menu, settings, device selection and debug stay clickable
     * whatever the connection state.
     */
    private void enableButtons(boolean enable) {

        Trace.d("enable:" + enable);

        mHolderView.findViewById(R.id.home_mode_measure).setEnabled(enable);
        mHolderView.findViewById(R.id.home_mode_cleaner).setEnabled(enable);
        mHolderView.findViewById(R.id.home_mode_therapy).setEnabled(enable);
    }

    /**
     * Reacts only when the lost MAC address is the displayed device's; losses of other registered
     * devices are ignored. The view change runs in a posted runnable, as in the other device
     * callbacks.
     */
    @Override
    public void onRemoteDeviceLost(String macAddress) {

        Trace.d();

        if (mAirCleaner.equalMacAddress(macAddress)) {
            post(new Runnable() {
                @Override
                public void run() {
                    showConnectionError(true);
                }
            });
        }
    }

    /**
     * Shows or hides the cannot-retrieve message, then re-enables the tiles from the connection
     * state and redraws them.
     */
    @Override
    protected void showConnectionError(boolean show) {
        Trace.d("show:" + show);

        // A request to show is turned into hide when the device reports a live link. For example,
        // a late lost report with show=true while connected hides the message and enables the
        // tiles.
        if (show && mAirCleaner.isRemoteConnected()) {
            Trace.d("remote connected. hide error popup");
            show = false;
        }

        if (show == true) {
            ((TextView) mHolderView.findViewById(R.id.home_message)).setText(R.string.message_can_not_retrieve_information_from_air_cleaner);
            mHolderView.findViewById(R.id.home_message_container).setVisibility(View.VISIBLE);
        } else {
            mHolderView.findViewById(R.id.home_message_container).setVisibility(View.GONE);
        }

        // Runs whether the message is shown or hidden, so every call also brings tile enabling and
        // tile marks in line with the device.
        enableButtons(mAirCleaner.isRemoteConnected());

        updateOperationMode();
    }

    /**
     * Builds and shows the selection dialog only if none is open, so repeated taps do not stack
     * dialogs.
     */
    private void showAirCleanerSelectionDialog() {

        if (mAirCleanerSelectionDialog == null) {
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mAirCleanerSelectionDialog = new AppDialog(getContext());
            mAirCleanerSelectionDialog.setContentView(LayoutInflater.from(getContext()).inflate(R.layout.air_cleaner_selection_dialog, null), layoutParams);
            // The list is read from storage on each build. When the list is null or empty, no rows
            // are added and the dialog offers only the add and close buttons.
            ArrayList<AirCleaner> airCleaners = mStorage.getAirCleaners();

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only rows tagged with an AirCleaner react. The device switch runs before the
                    // dismiss, and the dismiss then clears the dialog field.
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof AirCleaner) {
                        AirCleaner airCleaner = (AirCleaner) tag;
                        onControlDeviceChanged(airCleaner);
                        mAirCleanerSelectionDialog.dismiss();
                    }
                }
            };
            // Each row is inflated separately, tagged with its AirCleaner and given the same
            // listener, so the tag alone identifies the chosen device.
            if (airCleaners != null && airCleaners.size() > 0) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout container = (LinearLayout) mAirCleanerSelectionDialog.findViewById(R.id.air_cleaner_selection_container);
                View view;
                for (AirCleaner airCleaner : airCleaners) {
                    view = mInflater.inflate(R.layout.air_cleaner_item, null);
                    ((TextView) view.findViewById(R.id.air_cleaner_name)).setText(airCleaner.getDeviceName());
                    view.setTag(airCleaner);
                    container.addView(view, params);
                    view.setOnClickListener(clickListener);
                }
            }

            mAirCleanerSelectionDialog.findViewById(R.id.air_cleaner_selection_add_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAirCleanerSelectionDialog.dismiss();
                    // The dialog closes first, then registration opens, the same screen used
                    // when no device is set.
                    changeViewHolder(HolderId.REGISTER_MENU, null);
                }
            });

            mAirCleanerSelectionDialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAirCleanerSelectionDialog.dismiss();
                }
            });

            // Back and outside touches also dismiss it, which runs the listener below and clears
            // the field like the close button does.
            mAirCleanerSelectionDialog.setCancelable(true);
            mAirCleanerSelectionDialog.setCanceledOnTouchOutside(true);
            // Clearing the field here rather than in each button covers every way the dialog can
            // close.
            mAirCleanerSelectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mAirCleanerSelectionDialog = null;
                }
            });

            Trace.d("mAirCleanerSelectionDialog show");
            mAirCleanerSelectionDialog.show();
        }
    }

    /**
     * Button.OnClickListener
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        // Routes every home control by view id. Menu and settings pass the current device to the
        // next holder. The three mode tiles share one pattern, described on the cleaner case.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.home_menu:
                    changeViewHolder(HolderId.MENU, mAirCleaner);
                    break;

                case R.id.home_setting:
                    changeViewHolder(HolderId.SETTINGS, mAirCleaner);
                    break;

                case R.id.home_air_cleaner_selection:
                    showAirCleanerSelectionDialog();
                    break;

                // If the mode can be entered and is already on, the mode screen opens at once. If
                // it can be entered but is off, the target is recorded and a start request is
                // sent; the screen opens later, when the device callback confirms the mode. If it
                // cannot be entered, the user is asked to end the current mode first.
                case R.id.home_mode_cleaner:
                    if (mAirCleaner.isOperatable(AirCleaner.OPERATION_CLEANER)) {
                        if (!mAirCleaner.isPowerOn()) {
                            // Set before sending, so the power callback can match the reply to
                            // this tap.
                            mOperationSwitching = AirCleaner.OPERATION_CLEANER;
                            getRemoteController().sendPowerRequest(mAirCleaner, true);
                        } else {
                            changeViewHolder(HolderId.MODE_CLEANER, mAirCleaner);
                        }
                    } else {
                        showOperationSwitchingDialog(AirCleaner.OPERATION_CLEANER);
                    }
                    break;

                // Same pattern as the cleaner tile, but keyed on the air-measure state, with the
                // reply arriving in onDeviceAirMeasureChanged.
                case R.id.home_mode_measure:
                    if (mAirCleaner.isOperatable(AirCleaner.OPERATION_MEASURE)) {
                        if (!mAirCleaner.isAirMeasure()) {
                            mOperationSwitching = AirCleaner.OPERATION_MEASURE;
                            getRemoteController().sendAirMeasureRequest(mAirCleaner, true);
                        } else {
                            changeViewHolder(HolderId.MODE_MEASURE, mAirCleaner);
                        }
                    } else {
                        showOperationSwitchingDialog(AirCleaner.OPERATION_MEASURE);
                    }
                    break;

                // Same pattern, keyed on therapy mode; the reply arrives in onDeviceLightChanged.
                case R.id.home_mode_therapy:
                    if (mAirCleaner.isOperatable(AirCleaner.OPERATION_THERAPY)) {
                        if (!mAirCleaner.isTherapyMode()) {
                            // The current light level is carried over. For example, level 3 sends
                            // level 3, and level 0 sends level 5.
                            int level = mAirCleaner.getLightLevel();
                            mOperationSwitching = AirCleaner.OPERATION_THERAPY;
                            // light mode 10 with the current level, or 5 when the light is off
                            getRemoteController().sendChangeLightRequest(
                                    mAirCleaner, ControlState.LIGHT_THERAPY_LAST_USED, level >= 1 ? level : 5);
                        } else {
                            changeViewHolder(HolderId.MODE_THERAPY, mAirCleaner);
                        }
                    } else {
                        showOperationSwitchingDialog(AirCleaner.OPERATION_THERAPY);
                    }
                    break;

                // Opens the debug dialog for the current device, or does nothing if one is already
                // open.
                case R.id.home_debug :
                    showDebugDialog();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns the label for the three running modes and null for any other value, disconnected
     * included; showOperationClosingDialog uses the null to skip its dialog.
     */
    private String getOperationModeString(int currentMode) {

        String displayMode = null;
        switch (currentMode) {
            case AirCleaner.OPERATION_CLEANER:
                displayMode = getString(R.string.label_mode_cleaner);
                break;

            case AirCleaner.OPERATION_MEASURE:
                displayMode = getString(R.string.label_mode_measure);
                break;

            case AirCleaner.OPERATION_THERAPY:
                displayMode = getString(R.string.label_mode_therapy_with_sensitive_light);
                break;
        }
        return displayMode;
    }

    /**
     * Ends the current mode with that mode's own request. Cleaner turns the power off, measure
     * turns measuring off, and therapy returns the light to cleanliness mode at the same level.
     * Any other mode sends nothing. The device's reply comes back through a power, measure or
     * light callback, which continues toward the recorded target.
     */
    private void terminateOperationMode() {

        Trace.d();

        switch (mAirCleaner.getOperationMode()) {
            case AirCleaner.OPERATION_CLEANER:
                getRemoteController().sendPowerRequest(mAirCleaner, false);
                break;

            case AirCleaner.OPERATION_MEASURE:
                getRemoteController().sendAirMeasureRequest(mAirCleaner, false);
                break;

            // Therapy is ended by a light-mode change rather than a power or measure command.
            case AirCleaner.OPERATION_THERAPY:
                getRemoteController().sendChangeLightRequest(
                        mAirCleaner, ControlState.LIGHT_CLEANLINESS, mAirCleaner.getLightLevel());
                break;
        }
    }

    /**
     * Called from a device callback after a mode change, with previousMode naming the kind of
     * change that arrived. It sends the start request for the recorded target, or opens the
     * target's screen if the target is already on.
     */
    private void switchNextOperationMode(int previousMode) {

        Trace.d("previousDisabledMode:" + previousMode);
        Trace.d("mOperationSwitching:" + mOperationSwitching);

        // A zero or unknown target matches no case, and nothing happens.
        switch (mOperationSwitching) {

            case AirCleaner.OPERATION_CLEANER:
                if (mAirCleaner.isPowerOn() == false) {
                    // Re-stores the same target, so it stays recorded while the start request is
                    // answered.
                    mOperationSwitching = AirCleaner.OPERATION_CLEANER;
                    getRemoteController().sendPowerRequest(mAirCleaner, true);
                } else {
                    changeViewHolder(HolderId.MODE_CLEANER, mAirCleaner);
                }
                break;

            case AirCleaner.OPERATION_MEASURE:
                if (mAirCleaner.isAirMeasure() == false) {
                    mOperationSwitching = AirCleaner.OPERATION_MEASURE;
                    getRemoteController().sendAirMeasureRequest(mAirCleaner, true);
                } else {
                    changeViewHolder(HolderId.MODE_MEASURE, mAirCleaner);
                }
                break;

            // With a therapy target, light callbacks that report the device out of therapy mode
            // pass OPERATION_CLEANER here, which makes this branch send the therapy request again.
            case AirCleaner.OPERATION_THERAPY:
                // After a power-kind change, a device that is off but already in therapy mode gets
                // no request and no screen change here.
                if (previousMode == AirCleaner.OPERATION_CLEANER) {
                    if (mAirCleaner.isPowerOn() == false && mAirCleaner.isTherapyMode()) {
                        return;
                    }
                }

                // For example, a therapy target at light level 0 sends LIGHT_THERAPY_LAST_USED
                // with level 5. If therapy is already on, the therapy screen opens instead.
                if (mAirCleaner.isTherapyMode() == false) {
                    int level = mAirCleaner.getLightLevel();
                    mOperationSwitching = AirCleaner.OPERATION_THERAPY;

                    getRemoteController().sendChangeLightRequest(mAirCleaner,
                            ControlState.LIGHT_THERAPY_LAST_USED, level >= 1 ? level : 5);
                } else {
                    changeViewHolder(HolderId.MODE_THERAPY, mAirCleaner);
                }
                break;
        }
    }

    /**
     * Asks whether to leave the current mode for the given one. It returns without a dialog for a
     * mode of 0 or less, and for a mode that can already be entered.
     */
    private void showOperationSwitchingDialog(int mode) {

        if (mode <= 0) {
            return;
        }

        if (mAirCleaner.isOperatable(mode)) {
            return;
        }

        // Both labels come from getOperationModeString and are placed into the format string in
        // this order: current, then target.
        String currentMode = getOperationModeString(mAirCleaner.getOperationMode());
        String changeMode = getOperationModeString(mode);

        // Only one dialog at a time; while one is open, a second tap on a blocked tile does
        // nothing.
        if (mModeClosingDialog == null) {

            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Formatted once at build time, so the labels reflect the modes when the dialog
            // opened.
            String message = String.format(getString(R.string.format_mode_changing_confirm), currentMode, changeMode);

            mModeClosingDialog = new AppDialog(getContext());
            mModeClosingDialog.setContentView(LayoutInflater.from(getContext()).inflate(R.layout.mode_closing_dialog, null), layoutParams);
            ((TextView) mModeClosingDialog.findViewById(R.id.mode_closing_message)).setText(message);
            ((TextView) mModeClosingDialog.findViewById(R.id.mode_closing_terminate)).setText(R.string.label_change);
            mModeClosingDialog.findViewById(R.id.mode_closing_terminate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Worked path: the device is in cleaner mode and measure is tapped. Confirming
                    // stores MEASURE and sends power off. The power-off callback calls
                    // switchNextOperationMode, which sends measure on, and the measure-on callback
                    // then opens the measure screen.
                    mOperationSwitching = mode;
                    terminateOperationMode();
                    mModeClosingDialog.dismiss();
                }
            });

            mModeClosingDialog.findViewById(R.id.mode_closing_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mModeClosingDialog.dismiss();
                }
            });

            mModeClosingDialog.setCancelable(true);
            mModeClosingDialog.setCanceledOnTouchOutside(true);
            mModeClosingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mModeClosingDialog = null;
                }
            });

            mModeClosingDialog.show();
        }
    }

    /**
     * Confirms ending the current mode without choosing another. It leaves the recorded target as
     * it is, and it builds nothing when the current mode has no label.
     */
    private void showOperationClosingDialog() {

        if (mModeClosingDialog == null) {

            String currentMode = getOperationModeString(mAirCleaner.getOperationMode());

            // Only cleaner, measure and therapy have labels, so idle or disconnected devices never
            // get this dialog.
            if (currentMode != null) {

                ViewGroup.LayoutParams layoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                String message = String.format(getString(R.string.format_mode_closing_confirm), currentMode);

                mModeClosingDialog = new AppDialog(getContext());
                mModeClosingDialog.setContentView(LayoutInflater.from(getContext()).inflate(R.layout.mode_closing_dialog, null), layoutParams);
                ((TextView) mModeClosingDialog.findViewById(R.id.mode_closing_message)).setText(message);
                // Unlike the switching dialog, the terminate button keeps the label from its
                // layout.
                mModeClosingDialog.findViewById(R.id.mode_closing_terminate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        terminateOperationMode();
                        mModeClosingDialog.dismiss();
                    }
                });

                mModeClosingDialog.findViewById(R.id.mode_closing_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mModeClosingDialog.dismiss();
                    }
                });

                mModeClosingDialog.setCancelable(true);
                mModeClosingDialog.setCanceledOnTouchOutside(true);
                mModeClosingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mModeClosingDialog = null;
                    }
                });

                mModeClosingDialog.show();
            }
        }
    }

    /**
     * Marks the broker link down on the device object before the posted message check, so state
     * reads made afterward see the broker as disconnected.
     */
    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
        // Marks the broker as disconnected on the device object.
        mAirCleaner.onBrokerConnected(false);
        post(new Runnable() {
            @Override
            public void run() {
                showConnectionError(true);
            }
        });
    }

    /**
     * Handles a lost broker link in two steps. It first disables the tiles, then rechecks the
     * device link before showing the message.
     */
    @Override
    public void onBrokerConnectionLost(String host, int port, String clientId) {

        super.onBrokerConnectionLost(host, port, clientId);

        Trace.d();

        mAirCleaner.onBrokerConnected(false);

        // Posted first, so the tiles become unusable right away.
        post(new Runnable() {
            @Override
            public void run() {
                Trace.d("onBrokerConnectionLost disable Buttons");
                enableButtons(false);
            }
        });

        // 1000 * 3 gives a 3000 ms wait. If the device link is back by then, the message is hidden
        // and the tiles re-enabled; otherwise the message shows.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Trace.d("onBrokerConnectionLost after 3 seconds - remoteConnected:" + mAirCleaner.isRemoteConnected());

                if (!mAirCleaner.isRemoteConnected()) {
                    showConnectionError(true);
                } else {
                    showConnectionError(false);
                }
            }
        }, 1000 * 3);
    }


    /**
     * A full state report for the displayed device replaces its firmware, control and sensor
     * state. Reports for other MAC addresses are only passed to the base class.
     */
    @Override
    public void onDeviceState(String deviceMacAddress, AppDataFrame.DeviceState deviceState) {
        super.onDeviceState(deviceMacAddress, deviceState);

        Trace.d("deviceState:" + deviceState);

        if (mAirCleaner.equalMacAddress(deviceMacAddress)) {
            mAirCleaner.setFirmwareVersion(deviceState.firmwareVersion);
            mAirCleaner.setControlState(deviceState.controlState);
            mAirCleaner.setSensorState(deviceState.sensorState);
            // A state report ends any version check in progress on the device object.
            mAirCleaner.setVersionChecking(false);

            // Hiding the message here also redraws the tiles and re-enables them from the
            // connection state, through showConnectionError.
            post(new Runnable() {
                @Override
                public void run() {
                    showConnectionError(false);

                    if (mAirCleaner.isIdleMode()) {
                        updateLightColor(0);
                    } else if (mAirCleaner.getLightLevel() >= 1) {
                        updateLightColor(mAirCleaner.getAirQualityLightColor());
                    } else {
                        updateLightColor(0);
                    }
                }
            });
        }
    }

    /**
     * Records the new measure state on the displayed device, then either finishes a pending switch
     * to measure or continues a switch whose old mode was measure.
     */
    @Override
    public void onDeviceAirMeasureChanged(String deviceMacAddress, boolean measure) {
        super.onDeviceAirMeasureChanged(deviceMacAddress, measure);

        Trace.d("measure:" + measure);

        if (mAirCleaner.equalMacAddress(deviceMacAddress)) {

            mAirCleaner.setAirMeasure(measure);

            // The target was measure and the device is now in measure mode, so the measure screen
            // opens directly, without a tile refresh.
            if (mOperationSwitching == AirCleaner.OPERATION_MEASURE && mAirCleaner.isMeasureMode()) {
                changeViewHolder(HolderId.MODE_MEASURE, mAirCleaner);
            } else {
                // Otherwise the tiles and light image are redrawn from the new state.
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateOperationMode();

                        if (mAirCleaner.isIdleMode()) {
                            updateLightColor(0);
                        } else if (mAirCleaner.getLightLevel() >= 1) {
                            updateLightColor(mAirCleaner.getAirQualityLightColor());
                        } else {
                            updateLightColor(0);
                        }
                    }
                });

                // Measuring just stopped while a target is recorded, so this was the end step of a
                // switch. For example, with a cleaner target, it sends power on, or opens the
                // cleaner screen if the power is already on.
                if (!measure && mOperationSwitching > 0) {
                    switchNextOperationMode(AirCleaner.OPERATION_MEASURE);
                }
            }
        }
    }

    /**
     * Records the power state and either finishes a pending switch to cleaner or continues a
     * switch that ended the cleaner mode.
     */
    @Override
    public void onDevicePowerStateChanged(String deviceMacAddress, boolean powerOn) {
        super.onDevicePowerStateChanged(deviceMacAddress, powerOn);
        Trace.d("powerOn:" + powerOn);

        if (mAirCleaner.equalMacAddress(deviceMacAddress)) {
            mAirCleaner.setPowerOn(powerOn);

            // The target was cleaner and the device is now in cleaner mode, so the cleaner screen
            // opens directly.
            if (mOperationSwitching == AirCleaner.OPERATION_CLEANER && mAirCleaner.isCleanerMode()) {
                changeViewHolder(HolderId.MODE_CLEANER, mAirCleaner);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateOperationMode();

                        if (mAirCleaner.isIdleMode()) {
                            updateLightColor(0);
                        } else if (mAirCleaner.getLightLevel() >= 1) {
                            updateLightColor(mAirCleaner.getAirQualityLightColor());
                        } else {
                            updateLightColor(0);
                        }
                    }
                });

                Trace.d("isTherapyMode:" + mAirCleaner.isTherapyMode());
                Trace.d("mOperationSwitching:" + mOperationSwitching);

                // Power just went off while a target is recorded, so the next mode's request is
                // sent from here.
                if (!powerOn && mOperationSwitching > 0) {
                    // With a therapy target and the device already in therapy, nothing more is
                    // sent here.
                    if (mOperationSwitching == AirCleaner.OPERATION_THERAPY && mAirCleaner.isTherapyMode()) {
                    } else {
                        switchNextOperationMode(AirCleaner.OPERATION_CLEANER);
                    }
                }
            }
        }
    }

    /**
     * Records the light mode and level and either finishes a pending switch to therapy or
     * continues a switch that ended therapy.
     */
    @Override
    public void onDeviceLightChanged(String deviceMacAddress, int lightMode, int lightLevel) {
        super.onDeviceLightChanged(deviceMacAddress, lightMode, lightLevel);

        Trace.d("lightMode:" + lightMode + ", level:" + lightLevel);

        if (mAirCleaner.equalMacAddress(deviceMacAddress)) {
            mAirCleaner.setLightMode(lightMode);
            mAirCleaner.setLightLevel(lightLevel);

            // The target was therapy and the device now reports therapy mode, so the therapy
            // screen opens directly.
            if (mOperationSwitching == AirCleaner.OPERATION_THERAPY && mAirCleaner.isTherapyMode()) {
                changeViewHolder(HolderId.MODE_THERAPY, mAirCleaner);

            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateOperationMode();

                        if (mAirCleaner.isIdleMode()) {
                            updateLightColor(0);
                        } else if (mAirCleaner.getLightLevel() >= 1) {
                            updateLightColor(mAirCleaner.getAirQualityLightColor());
                        } else {
                            updateLightColor(0);
                        }
                    }
                });

                Trace.d("isTherapyMode:" + mAirCleaner.isTherapyMode());
                Trace.d("mOperationSwitching:" + mOperationSwitching);

                // Any light change that leaves the device out of therapy while a target is
                // recorded moves the switch forward.
                if (!mAirCleaner.isTherapyMode() && mOperationSwitching > 0) {
                    // A therapy target passes CLEANER, which resends the therapy light request.
                    // Any other target passes THERAPY, meaning therapy has ended, so
                    // switchNextOperationMode starts the cleaner or measure target.
                    if (mOperationSwitching == AirCleaner.OPERATION_THERAPY) {
                        switchNextOperationMode(AirCleaner.OPERATION_CLEANER);
                    } else {
                        switchNextOperationMode(AirCleaner.OPERATION_THERAPY);
                    }
                }
            }
        }
    }

    /**
     * Stores the debug reply for the displayed device and, if the debug dialog is open, rewrites
     * its message with the new data.
     */
    @Override
    public void onDeviceDebug(String deviceMacAddress, final AppDataFrame.DebugInfo debugInfo) {
        Trace.d("deviceMacAddress:" + deviceMacAddress
                + ", debugInfo:" + debugInfo);
        super.onDeviceDebug(deviceMacAddress, debugInfo);

        // The only device callback here that checks for a missing device.
        if (mAirCleaner != null) {
            if (mAirCleaner.equalMacAddress(deviceMacAddress)) {
                mAirCleaner.setDebugInfo(debugInfo);
                Trace.d("mDebugDialog:" + mDebugDialog);
                if (mDebugDialog != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {

                            // Broker and air cleaner are written as fixed connected text rather
                            // than read from the device flags as in showDebugDialog. The clipboard
                            // tap still copies the text built when the dialog opened.
                            StringBuilder strBuilder
                                    = new StringBuilder(1024);
                            strBuilder.append("App Version : " + mActivity.getAppVersion())
                                    .append("\nApp Build Time : " + mActivity.getAppBuildTime())
                                    .append("\nApp Mqtt Client Id : " + mActivity.getMqttClientId())
                                    .append("\nApp Id : " + mStorage.getAppId())
                                    .append("\nname : " + mAirCleaner.getDeviceName())
                                    .append("\nmac : " + mAirCleaner.getDeviceMacAddress())
                                    .append("\nbroker : connected")
                                    .append("\nair cleaner : connected")
                                    .append("\ntopic : " + debugInfo.getTopic())
                                    .append("\nip : " + debugInfo.getIpAddress())
                                    .append("\nhost : " + (debugInfo.isHostConnected() ? "Connected" : "Not Connected"))
                                    .append("\n");

                            mDebugDialog.setMessage(strBuilder.toString());
                            mDebugDialog.updateMessage();
                        }
                    });
                }
            }
        }
    }

    /**
     * Delegates to the device; mAirCleaner must be set.
     */
    public boolean isControlAvailable() {
        return mAirCleaner.canControl();
    }

    /**
     * Builds the debug dialog once from the app and device details, and asks the device for
     * missing details.
     */
    private void showDebugDialog() {
        Trace.d();

        // An open dialog is left as it is, so repeated taps neither rebuild it nor send another
        // request.
        if (mDebugDialog == null) {

            // May be null before the device has answered a debug request; the missing fields are
            // then written as unknown.
            AppDataFrame.DebugInfo debugInfo = mAirCleaner.getDebugInfo();

            mDebugDialog = new AppAlertDialog(getContext());

            Trace.d("info:" + debugInfo);
            mDebugDialog.setTitle("Debug");
            StringBuilder strBuilder = new StringBuilder(1024);
            strBuilder.append("App Version : " + mActivity.getAppVersion())
                    .append("\nApp Build Time : " + mActivity.getAppBuildTime())
                    .append("\nApp Mqtt Client Id : " + mActivity.getMqttClientId())
                    .append("\nApp Id : " + mStorage.getAppId())
                    .append("\nname : " + mAirCleaner.getDeviceName())
                    .append("\nmac : " + mAirCleaner.getDeviceMacAddress())
                    .append("\nbroker : " + (mAirCleaner.isBrokerConnected() ? "Connected" : "Not Connected"))
                    .append("\nair cleaner : " + (mAirCleaner.isRemoteConnected() ? "Connected" : "Not Connected"));

            // With cached info, the topic, IP and host state are shown now, and no request is sent
            // below.
            if (debugInfo != null) {
                strBuilder
                        .append("\ntopic : " + debugInfo.getTopic())
                        .append("\nip : " + debugInfo.getIpAddress())
                        .append("\nhost : " + (debugInfo.isHostConnected() ? "Connected" : "Not Connected"))
                        .append("\n");
            } else {
                strBuilder.append("\ntopic : " + "unknown")
                        .append("\nip : " + "unknown")
                        .append("\nhost : " + "unknown")
                        .append("\n");

            }

            final String debugString
                    = strBuilder.toString();
            mDebugDialog.setMessage(debugString);

            // Tapping the message copies the text built here to the clipboard as plain text
            // labeled debug, then shows a toast.
            mDebugDialog.findViewById(R.id.alert_dialog_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("debug", debugString);
                    clipboard.setPrimaryClip(clip);
                    showToast(R.string.message_debug_is_copied);
                }
            });

            // Clears the field here and again in the dismiss listener, so every close path leaves
            // it null.
            mDebugDialog.setNegativeButton(R.string.label_close, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDebugDialog.dismiss();
                            mDebugDialog = null;
                        }
                    }
            );

            // Back and other dismiss paths clear the field too, and onDeviceDebug then stops
            // updating it.
            mDebugDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDebugDialog = null;
                }
            });

            // Back closes the dialog, but outside touches do not.
            mDebugDialog.setCancelable(true);
            mDebugDialog.setCanceledOnTouchOutside(false);
            mDebugDialog.show();

            // Requests details only when none are cached and a controller exists. The reply
            // arrives in onDeviceDebug, which refreshes the still-open dialog.
            if (debugInfo == null && getRemoteController() != null) {
                getRemoteController().sendDebugInfoRequest(mAirCleaner);
            }
        }
    }
}
