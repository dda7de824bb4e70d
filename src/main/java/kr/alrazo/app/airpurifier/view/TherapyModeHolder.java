/*
 * Drives a device's therapy-light screen: eight color buttons choose the light mode, and a seekbar
 * plus plus/minus buttons set a brightness level from 1 to 10. createView wires the listeners.
 * onViewAttached fills the screen from the device's current state. Device callbacks then keep it
 * in sync, or switch to the home holder once the device is no longer in therapy mode. Brightness
 * changes are optimistic: mControlLightLevel holds the value on screen, and mLightLevelHandling
 * marks it as pending. mLightLevelUpdater reverts it to the device's level if no matching report
 * arrives within 3100 ms of the last request.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenledex.lib.util.Trace;
import com.zenledex.lib.view.ExSeekBar;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDataFrame.ControlState;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.TherapyColorHelpDialog;

public class TherapyModeHolder extends ViewHolder {
    public static final String TAG = TherapyModeHolder.class.getSimpleName();

    /**
     * Upper bound for the plus button and for sendLightLevelRequest. The lower bound is 1, so
     * neither the buttons nor a request can set level 0, which the screen shows as off.
     */
    private static final int LIGHT_LEVEL_MAX = 10;

    /**
     * Set only from the constructor parameter. It stays null when that parameter is not an
     * AirCleaner, and onViewAttached then leaves for registration.
     */
    private AirCleaner mAirCleaner;
    /**
     * One listener serves every button wired in createView and dispatches on the view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.actionbar_back_button:
                    mActivity.backHolderHistory();
                    break;

                // Asks for the cleanliness light at the current device level. The screen is not
                // changed here; leaving happens later through the device callbacks, when a report
                // says therapy mode is off.
                case R.id.actionbar_mode_switch:
                    getRemoteController().sendChangeLightRequest(mAirCleaner, ControlState.LIGHT_CLEANLINESS, mAirCleaner.getLightLevel());
                    break;

                // The panel highlights the tapped color right away, even if sendLightModeRequest
                // drops the request. The next device report repaints the panel through
                // updatePanelLightColor.
                case R.id.therapy_navy:
                    sendLightModeRequest(ControlState.LIGHT_NAVY);
                    updatePanelLightColor(ControlState.LIGHT_NAVY);
                    break;

                case R.id.therapy_blue:
                    sendLightModeRequest(ControlState.LIGHT_BLUE);
                    updatePanelLightColor(ControlState.LIGHT_BLUE);
                    break;

                case R.id.therapy_green:
                    sendLightModeRequest(ControlState.LIGHT_GREEN);
                    updatePanelLightColor(ControlState.LIGHT_GREEN);
                    break;

                case R.id.therapy_yellow:
                    sendLightModeRequest(ControlState.LIGHT_YELLOW);
                    updatePanelLightColor(ControlState.LIGHT_YELLOW);
                    break;

                case R.id.therapy_orange:
                    sendLightModeRequest(ControlState.LIGHT_ORANGE);
                    updatePanelLightColor(ControlState.LIGHT_ORANGE);
                    break;

                case R.id.therapy_red:
                    sendLightModeRequest(ControlState.LIGHT_RED);
                    updatePanelLightColor(ControlState.LIGHT_RED);
                    break;

                case R.id.therapy_purple:
                    sendLightModeRequest(ControlState.LIGHT_PURPLE);
                    updatePanelLightColor(ControlState.LIGHT_PURPLE);
                    break;

                case R.id.therapy_white:
                    sendLightModeRequest(ControlState.LIGHT_WHITE);
                    updatePanelLightColor(ControlState.LIGHT_WHITE);
                    break;

                case R.id.therapy_color_info:
                    showTherapyHelpDialog();
                    break;

                // Example: at level 9 a tap gives 10, updates the label and seekbar, and sends 10.
                // At 10 the tap does nothing.
                case R.id.therapy_brightness_plus:
                    Trace.d("mControlLightLevel:" + mControlLightLevel);
                    if (mControlLightLevel < LIGHT_LEVEL_MAX) {
                        mControlLightLevel++;
                        updateLightLevel(mControlLightLevel);

                        ExSeekBar seekbar = (ExSeekBar) mHolderView.findViewById(R.id.therapy_brightness_seekbar);
                        seekbar.setProgress(mControlLightLevel);

                        sendLightLevelRequest(mControlLightLevel);
                    }
                    break;

                // Stops at 1. At level 0 (off) the minus button does nothing, while plus moves to
                // 1.
                case R.id.therapy_brightness_minus:
                    Trace.d("mControlLightLevel:" + mControlLightLevel);
                    if (mControlLightLevel > 1) {
                        mControlLightLevel--;
                        updateLightLevel(mControlLightLevel);

                        ExSeekBar seekbar = (ExSeekBar) mHolderView.findViewById(R.id.therapy_brightness_seekbar);
                        seekbar.setProgress(mControlLightLevel);

                        sendLightLevelRequest(mControlLightLevel);
                    }
                    break;
            }
        }
    };

    /**
     * The level the screen shows and the user is adjusting. It can differ from the device's
     * reported level while a change is pending.
     */
    private int mControlLightLevel;
    /**
     * Dragging only updates the on-screen label; a request is sent only when the drag ends.
     */
    private ExSeekBar.ExSeekBarChangedListener mSeekbarChangedListener = new ExSeekBar.ExSeekBarChangedListener() {
        @Override
        public void onProgress(ExSeekBar seekBar, int progress) {
            Trace.d("progress:" + progress);

            mControlLightLevel = progress;
            updateLightLevel(mControlLightLevel);
        }

        @Override
        public void onStartProgress(ExSeekBar seekBar, int progress) {
            Trace.d("progress:" + progress);

            mControlLightLevel = progress;
            updateLightLevel(mControlLightLevel);

            // Marks the level as pending from the start of the drag. Device reports that arrive
            // mid-drag then cannot overwrite the value being dragged, because the callbacks accept
            // only a matching level while this flag is set.
            mLightLevelHandling = true;
        }

        @Override
        public void onEndProgress(ExSeekBar seekBar, int progress) {
            Trace.d("progress:" + progress);

            mControlLightLevel = progress;
            updateLightLevel(mControlLightLevel);

            // The pending flag is already set, so releasing on the device's own level still sends.
            // Example: device at 5, drag starts and ends at 5; the equal-level check in
            // sendLightLevelRequest passes only when nothing is pending, so the request goes out
            // and the timeout is scheduled.
            sendLightLevelRequest(mControlLightLevel);
        }
    };

    /**
     * True from a drag start or a sent level request. It is cleared by a matching device report,
     * by mLightLevelUpdater firing, or by a dropped request.
     */
    private boolean mLightLevelHandling = false;
    /**
     * Non-null only while the help dialog is showing. The dismiss listener clears it so that a
     * second dialog is never stacked.
     */
    private TherapyColorHelpDialog mTherapyColorHelpDialog;

    /**
     * The instanceof test is false for null as well, so any other parameter leaves mAirCleaner
     * null.
     */
    public TherapyModeHolder(AppActivity activity, Object parameter) {
        super(activity, HolderId.MODE_THERAPY, parameter);
        if (parameter != null && parameter instanceof AirCleaner) {
            mAirCleaner = (AirCleaner) parameter;
        } else {
            mAirCleaner = null;
        }
    }

    /**
     * Builds the view and wires every button and the seekbar. It does not read device state;
     * onViewAttached does that. The mode switch is marked selected because this screen is the
     * therapy side of that switch.
     */
    @Override
    protected View createView() {
        View view = mInflater.inflate(R.layout.holder_therapy, null);

        view.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);
        view.findViewById(R.id.actionbar_mode_switch).setOnClickListener(mClickListener);

        view.findViewById(R.id.therapy_color_info).setOnClickListener(mClickListener);

        view.findViewById(R.id.therapy_white).setOnClickListener(mClickListener);
        view.findViewById(R.id.therapy_red).setOnClickListener(mClickListener);
        view.findViewById(R.id.therapy_orange).setOnClickListener(mClickListener);
        view.findViewById(R.id.therapy_yellow).setOnClickListener(mClickListener);
        view.findViewById(R.id.therapy_green).setOnClickListener(mClickListener);
        view.findViewById(R.id.therapy_blue).setOnClickListener(mClickListener);
        view.findViewById(R.id.therapy_navy).setOnClickListener(mClickListener);
        view.findViewById(R.id.therapy_purple).setOnClickListener(mClickListener);

        view.findViewById(R.id.therapy_brightness_minus).setOnClickListener(mClickListener);
        view.findViewById(R.id.therapy_brightness_plus).setOnClickListener(mClickListener);

        view.findViewById(R.id.actionbar_mode_switch).setSelected(true);

        ExSeekBar seekbar = (ExSeekBar) view.findViewById(R.id.therapy_brightness_seekbar);
        seekbar.setOnExSeekBarChangedListener(mSeekbarChangedListener);

        Trace.d("mAirCleaner:" + mAirCleaner);

        return view;
    }

    @Override
    public void onViewAttached(View screen) {
        Trace.d("getRemoteController():" + getRemoteController());

        // Without a device there is nothing to show, so the screen switches to registration before any
        // view setup that reads mAirCleaner.
        if (mAirCleaner == null) {
            changeViewHolder(HolderId.REGISTER_MENU, null);
            return;
        }

        // Seeds the on-screen level from the device before the label and seekbar are drawn from
        // it.
        mControlLightLevel = mAirCleaner.getLightLevel();

        updateStatus();
        updateLightLevel(mControlLightLevel);

        ExSeekBar seekbar = (ExSeekBar) mHolderView.findViewById(R.id.therapy_brightness_seekbar);
        seekbar.setProgress(mControlLightLevel);

        // Highlights the color button for the device's current mode; a mode matching none of the
        // colors leaves every button unselected.
        updatePanelLightColor(mAirCleaner.getLightMode());
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back press after stepping back in the holder history.
        mActivity.backHolderHistory();

        return true;
    }

    /**
     * Draws the status area from the device's confirmed level, not mControlLightLevel. It can
     * therefore show the old value while a brightness change is pending. Level 0 hides the color
     * icon and ring and shows the off label. Any other level shows both, colors them for the
     * current mode, and prints the number.
     */
    private void updateStatus() {
        int level = mAirCleaner.getLightLevel();
        if (level == 0) {
            String text = getString(R.string.label_off);
            mHolderView.findViewById(R.id.therapy_status_color_icon).setVisibility(View.GONE);
            mHolderView.findViewById(R.id.therapy_status_color_ring).setVisibility(View.GONE);
            ((TextView) mHolderView.findViewById(R.id.therapy_status_brightness)).setText(text);
        } else {
            mHolderView.findViewById(R.id.therapy_status_color_icon).setVisibility(View.VISIBLE);
            mHolderView.findViewById(R.id.therapy_status_color_ring).setVisibility(View.VISIBLE);

            updateStatusLightColor(mAirCleaner.getLightMode());

            ((TextView) mHolderView.findViewById(R.id.therapy_status_brightness)).setText("" + level);
        }
    }

    /**
     * Walks the tree depth-first, setting every descendant before the view itself. A null view is
     * ignored.
     */
    private void enablePanelTree(View view, boolean enable) {
        Trace.d("enable:" + enable);
        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = group.getChildAt(i);
                    enablePanelTree(child, enable);
                }
            }

            view.setEnabled(enable);
        }
    }

    @Override
    public void onNetworkDisconnected() {
        // Delegates to the base holder; this screen adds nothing on network loss.
        super.onNetworkDisconnected();
    }

    @Override
    public void onBrokerConnectionLost(String host, int port, String clientId) {
        super.onBrokerConnectionLost(host, port, clientId);
    }

    /**
     * Only loss of this screen's device leads back to the home holder.
     */
    @Override
    public void onRemoteDeviceLost(String macAddress) {
        Trace.d();

        // Compares by MAC address, so reports about other devices are ignored.
        if (mAirCleaner.equalMacAddress(macAddress)) {
            changeViewHolder(HolderId.HOME, mAirCleaner);
        }
    }

    @Override
    public void onDevicePowerStateChanged(String macAddress, boolean powerOn) {
        super.onDevicePowerStateChanged(macAddress, powerOn);

        Trace.d("powerOn:" + powerOn);
        if (mAirCleaner.equalMacAddress(macAddress)) {
            // Updates the model before testing therapy mode, so the test sees the new power state.
            mAirCleaner.setPowerOn(powerOn);
            // When the device leaves therapy mode (after power or measuring changes), the screen
            // returns to the home holder with the same device.
            if (!mAirCleaner.isTherapyMode()) {
                changeViewHolder(HolderId.HOME, mAirCleaner);
            }
        }
    }

    @Override
    public void onDeviceAirMeasureChanged(String macAddress, boolean airMeasureStarted) {
        super.onDeviceAirMeasureChanged(macAddress, airMeasureStarted);

        Trace.d("measure:" + airMeasureStarted);
        if (mAirCleaner.equalMacAddress(macAddress)) {
            // Same pattern as the power callback: store the new measuring state, then leave if
            // therapy mode ended.
            mAirCleaner.setAirMeasure(airMeasureStarted);
            if (!mAirCleaner.isTherapyMode()) {
                changeViewHolder(HolderId.HOME, mAirCleaner);
            }
        }
    }

    @Override
    public void onDeviceState(String macAddress, AppDataFrame.DeviceState deviceState) {
        super.onDeviceState(macAddress, deviceState);

        Trace.d("deviceState:" + deviceState);
        if (mAirCleaner.equalMacAddress(macAddress)) {
            // Copies the full reported state into the model and clears version checking before
            // deciding whether to stay on this screen.
            mAirCleaner.setFirmwareVersion(deviceState.firmwareVersion);
            mAirCleaner.setControlState(deviceState.controlState);
            mAirCleaner.setSensorState(deviceState.sensorState);
            mAirCleaner.setVersionChecking(false);
            if (!mAirCleaner.isTherapyMode()) {
                changeViewHolder(HolderId.HOME, mAirCleaner);
            } else {
                // The screen refresh is deferred through post. It reads mAirCleaner when it runs,
                // not the values passed to this callback.
                post(new Runnable() {
                    @Override
                    public void run() {
                        ExSeekBar seekbar;

                        Trace.d("mLightLevelHandling:" + mLightLevelHandling + ", mControlLightLevel:" + mControlLightLevel + ", getLightLevel():" + mAirCleaner.getLightLevel());
                        // While a change is pending, only a report equal to the on-screen level is
                        // accepted; it ends the pending state and cancels the timeout. Example:
                        // the user sets 7 and the device still reports 5; the screen keeps 7 until
                        // a report of 7 arrives or the timeout reverts to 5. With nothing pending,
                        // the device level is adopted directly.
                        if (mLightLevelHandling) {
                            if (mControlLightLevel == mAirCleaner.getLightLevel()) {
                                mLightLevelHandling = false;
                                cancel(mLightLevelUpdater);

                                updateLightLevel(mControlLightLevel);

                                seekbar = (ExSeekBar) mHolderView.findViewById(R.id.therapy_brightness_seekbar);
                                seekbar.setProgress(mControlLightLevel);
                            }
                        } else {
                            mControlLightLevel = mAirCleaner.getLightLevel();
                            updateLightLevel(mControlLightLevel);

                            seekbar = (ExSeekBar) mHolderView.findViewById(R.id.therapy_brightness_seekbar);
                            seekbar.setProgress(mControlLightLevel);
                        }

                        updateStatus();
                        updatePanelLightColor(mAirCleaner.getLightMode());
                    }
                });
            }
        }
    }

    @Override
    public void onDeviceLightChanged(String macAddress, int lightMode, int lightLevel) {
        super.onDeviceLightChanged(macAddress, lightMode, lightLevel);

        Trace.d("lightMode:" + lightMode + ", level:" + lightLevel);
        if (mAirCleaner.equalMacAddress(macAddress)) {
            // Lets the model apply the new mode and level before therapy mode is checked.
            mAirCleaner.onDeviceLightChanged(lightMode, lightLevel);
            if (!mAirCleaner.isTherapyMode()) {
                changeViewHolder(HolderId.HOME, mAirCleaner);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ExSeekBar seekbar;

                        Trace.d("mLightLevelHandling:" + mLightLevelHandling + ", mControlLightLevel:" + mControlLightLevel + ", getLightLevel():" + mAirCleaner.getLightLevel());

                        // Status and color panel are refreshed first, from the model. The level is
                        // then reconciled against the lightLevel passed to this callback, not the
                        // model's value.
                        updateStatus();
                        updatePanelLightColor(mAirCleaner.getLightMode());

                        if (mLightLevelHandling) {
                            // Same rule as in onDeviceState: while pending, only an exact match
                            // ends the wait; otherwise the on-screen value stays.
                            if (mControlLightLevel == lightLevel) {
                                mLightLevelHandling = false;
                                cancel(mLightLevelUpdater);

                                updateLightLevel(mControlLightLevel);

                                seekbar = (ExSeekBar) mHolderView.findViewById(R.id.therapy_brightness_seekbar);
                                seekbar.setProgress(mControlLightLevel);
                            }
                        } else {
                            mControlLightLevel = lightLevel;
                            updateLightLevel(mControlLightLevel);

                            seekbar = (ExSeekBar) mHolderView.findViewById(R.id.therapy_brightness_seekbar);
                            seekbar.setProgress(mControlLightLevel);
                        }
                    }
                });
            }
        }
    }

    /**
     * Timeout fallback, scheduled 3100 ms after each sent level request. Matching reports cancel
     * it. If it runs, the pending change is abandoned and the screen shows the device's level
     * again.
     */
    private Runnable mLightLevelUpdater = new Runnable() {
        @Override
        public void run() {
            mLightLevelHandling = false;
            mControlLightLevel = mAirCleaner.getLightLevel();
            updateLightLevel(mControlLightLevel);

            ExSeekBar seekbar = (ExSeekBar) mHolderView.findViewById(R.id.therapy_brightness_seekbar);
            seekbar.setProgress(mControlLightLevel);
        }
    };

    public boolean isControlAvailable() {
        // Delegates to the device model; both send methods drop requests when this is false.
        return mAirCleaner.canControl();
    }

    /**
     * Levels outside 1 to 10, a device that cannot be controlled, or a level equal to the device's
     * with no change pending drop the request. They also clear the pending flag, so later reports
     * resync the screen.
     */
    public void sendLightLevelRequest(int lightLevel) {
        Trace.d("level:" + lightLevel);
        if (lightLevel < 1 || lightLevel > LIGHT_LEVEL_MAX || !isControlAvailable() || (mAirCleaner.getLightLevel() == lightLevel && !mLightLevelHandling)) {
            mLightLevelHandling = false;
            return;
        }

        // The old timeout is canceled before the new one is posted, so only one is ever scheduled,
        // and it runs 3100 ms after the latest request. The request keeps the device's current
        // mode and changes only the level.
        mLightLevelHandling = true;
        cancel(mLightLevelUpdater);
        postDelayed(mLightLevelUpdater, 3100);

        getRemoteController().sendChangeLightRequest(mAirCleaner, mAirCleaner.getLightMode(), lightLevel);
    }

    public void sendLightModeRequest(int lightMode) {
        Trace.d("lightMode:" + lightMode);
        // Drops modes outside the LIGHT_CLEANLINESS to LIGHT_THERAPY_LAST_USED range, an
        // uncontrollable device, or the mode already active. Unlike level requests, it sets no
        // pending flag and no timeout.
        if (lightMode < ControlState.LIGHT_CLEANLINESS || lightMode > ControlState.LIGHT_THERAPY_LAST_USED || !isControlAvailable() || mAirCleaner.getLightMode() == lightMode) {
            return;
        }

        // Keeps the device's current level; only the mode changes.
        getRemoteController().sendChangeLightRequest(mAirCleaner, lightMode, mAirCleaner.getLightLevel());
    }

    public void updateStatusLightColor(int lightMode) {
        Trace.d();
        // Each color sets a matching icon and ring drawable; purple uses the violet drawables. Any
        // other mode leaves whatever drawables were set before.
        switch (lightMode) {
            case ControlState.LIGHT_WHITE:
                mHolderView.findViewById(R.id.therapy_status_color_icon).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_icon_white);
                mHolderView.findViewById(R.id.therapy_status_color_ring).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_line_white);
                break;

            case ControlState.LIGHT_RED:
                mHolderView.findViewById(R.id.therapy_status_color_icon).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_icon_red);
                mHolderView.findViewById(R.id.therapy_status_color_ring).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_line_red);
                break;

            case ControlState.LIGHT_ORANGE:
                mHolderView.findViewById(R.id.therapy_status_color_icon).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_icon_orange);
                mHolderView.findViewById(R.id.therapy_status_color_ring).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_line_orange);
                break;

            case ControlState.LIGHT_YELLOW:
                mHolderView.findViewById(R.id.therapy_status_color_icon).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_icon_yellow);
                mHolderView.findViewById(R.id.therapy_status_color_ring).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_line_yellow);
                break;

            case ControlState.LIGHT_GREEN:
                mHolderView.findViewById(R.id.therapy_status_color_icon).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_icon_green);
                mHolderView.findViewById(R.id.therapy_status_color_ring).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_line_green);
                break;

            case ControlState.LIGHT_BLUE:
                mHolderView.findViewById(R.id.therapy_status_color_icon).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_icon_blue);
                mHolderView.findViewById(R.id.therapy_status_color_ring).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_line_blue);
                break;

            case ControlState.LIGHT_NAVY:
                mHolderView.findViewById(R.id.therapy_status_color_icon).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_icon_navy);
                mHolderView.findViewById(R.id.therapy_status_color_ring).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_line_navy);
                break;

            case ControlState.LIGHT_PURPLE:
                mHolderView.findViewById(R.id.therapy_status_color_icon).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_icon_violet);
                mHolderView.findViewById(R.id.therapy_status_color_ring).setBackgroundResource(R.drawable.home_air_condition_mode_lighting_line_violet);
                break;

            default:
                break;
        }
    }

    public void updatePanelLightColor(int lightMode) {

        Trace.d("color:" + lightMode);
        // Each button is selected only when its constant equals lightMode, so at most one color is
        // highlighted.
        mHolderView.findViewById(R.id.therapy_white).setSelected(lightMode == ControlState.LIGHT_WHITE);
        mHolderView.findViewById(R.id.therapy_red).setSelected(lightMode == ControlState.LIGHT_RED);
        mHolderView.findViewById(R.id.therapy_orange).setSelected(lightMode == ControlState.LIGHT_ORANGE);
        mHolderView.findViewById(R.id.therapy_yellow).setSelected(lightMode == ControlState.LIGHT_YELLOW);
        mHolderView.findViewById(R.id.therapy_green).setSelected(lightMode == ControlState.LIGHT_GREEN);
        mHolderView.findViewById(R.id.therapy_blue).setSelected(lightMode == ControlState.LIGHT_BLUE);
        mHolderView.findViewById(R.id.therapy_navy).setSelected(lightMode == ControlState.LIGHT_NAVY);
        mHolderView.findViewById(R.id.therapy_purple).setSelected(lightMode == ControlState.LIGHT_PURPLE);
    }

    public void updateLightLevel(int lightLevel) {
        Trace.d("level:" + lightLevel);

        // Does nothing when mHolderView is null, so callers need not check whether the view
        // exists.
        if (mHolderView != null) {
            // Level 0 shows the off label at the text_64 size. Any other level shows the number at
            // the text_72 size.
            if (lightLevel == 0) {
                String text = getString(R.string.label_off);
                ((TextView) mHolderView.findViewById(R.id.therapy_brightness_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_64));
                ((TextView) mHolderView.findViewById(R.id.therapy_brightness_value)).setText(text);
            } else {
                ((TextView) mHolderView.findViewById(R.id.therapy_brightness_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_72));
                ((TextView) mHolderView.findViewById(R.id.therapy_brightness_value)).setText("" + lightLevel);
            }
        }
    }

    public void showTherapyHelpDialog() {
        // A tap while the dialog is showing does nothing. After dismissal the field is null again,
        // so the next tap creates a fresh dialog.
        if (mTherapyColorHelpDialog == null) {
            mTherapyColorHelpDialog = new TherapyColorHelpDialog(getContext());
            // The dialog can be closed with back or by touching outside it, and either way it
            // reaches the dismiss listener that clears the field.
            mTherapyColorHelpDialog.setCancelable(true);
            mTherapyColorHelpDialog.setCanceledOnTouchOutside(true);
            mTherapyColorHelpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mTherapyColorHelpDialog = null;
                }
            });

            Trace.d("mTherapyColorHelpDialog show");
            mTherapyColorHelpDialog.show();
        }
    }
}
