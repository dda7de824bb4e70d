/*
 * Drives the control screen for one air cleaner. It shows temperature, humidity, CO2 and a
 * rotating dust reading, and turns button taps and seekbar drags into remote requests for mode,
 * power, shutdown timer, display and light. The shutdown minutes and light level the user picks
 * are kept in mControlShutdownTime and mControlLightLevel. A send method marks the value as
 * pending and posts a 3.1 s fallback runnable; device callbacks then clear the pending mark when
 * the device echoes the same value, or copy the device value into the panel when nothing is
 * pending. Device callbacks update mAirCleaner first and then post the panel refresh, while
 * onViewAttached fills the panel and starts a one-second sensor polling loop that onDestroy stops.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenledex.lib.management.Version;
import com.zenledex.lib.util.Trace;
import com.zenledex.lib.view.ExSeekBar;

import java.util.ArrayList;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AirLevel;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDataFrame.ControlState;
import kr.alrazo.app.airpurifier.LightColorHelpDialog;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.TherapyColorHelpDialog;

/**
 * Screen holder registered under HolderId.MODE_CLEANER; it expects an AirCleaner as its data, and
 * without one onViewAttached hands over to the register menu instead of building the panel.
 */
public class CleanerModeHolder extends ViewHolder {
	public static final String TAG = CleanerModeHolder.class.getSimpleName();

	/**
	 * Minutes per hour. The shutdown seekbar works in whole hours, so its progress is multiplied
	 * or divided by this value; for example, progress 3 is 180 minutes and 180 minutes is progress
	 * 3.
	 */
	private static final int HOUR_MINUTES = 60;
	/**
	 * Upper bound checked by the plus button and by sendShutdownTimeRequest; the matching seekbar
	 * progress is 5940 / 60 = 99.
	 */
	private static final int SHUTDOWN_TIME_MAX_MINUTES = 5940; // 99 hours * 60 minutes
	@SuppressWarnings("unused")
	private static final int SHUTDOWN_TIME_MAX_HOURS = 99;

	/**
	 * Device model shown and controlled by this screen. It is null when the constructor gets
	 * anything other than an AirCleaner. onViewAttached checks for that and leaves for the
	 * register menu; the other methods read the field directly.
	 */
	private AirCleaner mAirCleaner;

	// Users control level. if it not apply to device,=device level.
	private int mControlShutdownTime;
	/**
	 * Brightness the user has chosen, kept between 0 and LIGHT_LEVEL_MAX by the buttons. While
	 * mLightLevelHandling is true it may differ from mAirCleaner.getLightLevel() until the device
	 * confirms it.
	 */
	private int mControlLightLevel;
	/**
	 * Top brightness step. The plus button stops here and sendLightLevelRequest ignores anything
	 * above it.
	 */
	private static final int LIGHT_LEVEL_MAX = 10;

	/**
	 * Keeps the data only when it is an AirCleaner; null or any other object leaves mAirCleaner
	 * null.
	 */
	public CleanerModeHolder(AppActivity activity, Object data) {
		super(activity, HolderId.MODE_CLEANER, data);

		if ((data != null) && (data instanceof AirCleaner)) {
			mAirCleaner = (AirCleaner) data;
		} else {
			mAirCleaner = null;
		}
	}

	@Override
	public void onResume() {
		if (mActivity.isBrokerConnected()) {
			getRemoteController().sendGetStateRequest(mAirCleaner);
		}

		super.onResume();
	}

	@Override
	public boolean onBackPressed() {
		mActivity.backHolderHistory();
		return true;
	}

	@Override
	public void onDestroy() {
		// The polling loop is stopped before the base teardown, so sensorUpdater does not post
		// itself again for a destroyed view.
		stopSensorStateUpdater();
		super.onDestroy();
	}

	/**
	 * One click handler for every button wired in createView. Each case maps a view id to
	 * navigation, a help dialog, a local value change or a send request. Selected states are not
	 * set here; they follow the device callbacks.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.actionbar_back_button:
				mActivity.backHolderHistory();
				break;
			case R.id.control_actionbar_setting:
				changeViewHolder(HolderId.SETTINGS, mAirCleaner);
				break;
			case R.id.control_measure_detail:
				changeViewHolder(HolderId.MEASURE_MONITOR, mAirCleaner);
				break;

			case R.id.control_color_therapy_light_help:
				showTherapyHelpDialog();
				break;
			case R.id.control_panel_power:
				sendPowerRequest(false);
				break;
				// mode start
			case R.id.control_panel_mode_sleep:
				// Mode buttons only send a request. The highlight moves when onDeviceModeChanged
				// or onDeviceState reports the new mode.
				sendModeChangeRequest(ControlState.MODE_SLEEP);
				break;
			case R.id.control_panel_mode_turbo:
				sendModeChangeRequest(ControlState.MODE_TURBO);
				break;
			case R.id.control_panel_mode_auto:
				sendModeChangeRequest(ControlState.MODE_AUTO);
				break;
			case R.id.control_panel_mode_ai:
				sendModeChangeRequest(ControlState.MODE_AI);
				break;
			case R.id.control_panel_mode_level1:
				sendModeChangeRequest(ControlState.MODE_AIR_VOLUME_1);
				break;
			case R.id.control_panel_mode_level2:
				sendModeChangeRequest(ControlState.MODE_AIR_VOLUME_2);
				break;
			case R.id.control_panel_mode_level3:
				sendModeChangeRequest(ControlState.MODE_AIR_VOLUME_3);
				break;
				// mode end
			case R.id.control_panel_shutdown_minus:
				// Minus first rounds a partial hour up and then subtracts an hour, so the timer
				// lands on the previous whole hour: 125 min becomes 180 and then 120, while 120
				// goes straight to 60. At 0 the tap does nothing.
				if (mControlShutdownTime > 0) {
					if ((mControlShutdownTime % HOUR_MINUTES) > 0) {
						mControlShutdownTime = ((mControlShutdownTime
								/ HOUR_MINUTES) + 1)
								* HOUR_MINUTES;
					}

					mControlShutdownTime -= HOUR_MINUTES;

					if (mControlShutdownTime < 0) {
						mControlShutdownTime = 0;
					}

					// The panel text, the device request and the seekbar are updated in that
					// order. sendShutdownTimeRequest marks the value as pending, so device reports
					// that still carry the old value do not overwrite it before the device
					// confirms.
					updatePanelShutdownTime(mControlShutdownTime);
					sendShutdownTimeRequest(mControlShutdownTime);
					((ExSeekBar) mHolderView
							.findViewById(R.id.control_panel_shutdown_seekbar))
							.setProgress(mControlShutdownTime / HOUR_MINUTES);
				}
				break;
			case R.id.control_panel_shutdown_plus:
				// A plus tap first drops a partial hour down, then adds one hour, so the timer
				// lands on the next whole hour. For example, 125 min becomes 120 and then 180. The
				// result is capped at SHUTDOWN_TIME_MAX_MINUTES, so 5900 goes to 5880 + 60 =
				// 5940 and not beyond.
				if (mControlShutdownTime < SHUTDOWN_TIME_MAX_MINUTES) {
					if ((mControlShutdownTime % HOUR_MINUTES) > 0) {
						mControlShutdownTime = (mControlShutdownTime
								/ HOUR_MINUTES) * HOUR_MINUTES;
					}

					mControlShutdownTime += HOUR_MINUTES;

					if (mControlShutdownTime > SHUTDOWN_TIME_MAX_MINUTES) {
						mControlShutdownTime = SHUTDOWN_TIME_MAX_MINUTES;
					}

					updatePanelShutdownTime(mControlShutdownTime);
					sendShutdownTimeRequest(mControlShutdownTime);
					((ExSeekBar) mHolderView
							.findViewById(R.id.control_panel_shutdown_seekbar))
							.setProgress(mControlShutdownTime / HOUR_MINUTES);
				}
				break;
			// Display buttons send only when the value differs from the device's; the highlight
			// follows onDeviceDisplayModeChanged.
			case R.id.control_panel_display_off:
				sendDisplayModeRequest(ControlState.DISPLAY_MODE_OFF);
				break;
			case R.id.control_panel_display_temperature_humidity:
				sendDisplayModeRequest(ControlState.DISPLAY_MODE_TEMPERATURE_HUMIDITY);
				break;
			case R.id.control_panel_display_dust:
				sendDisplayModeRequest(ControlState.DISPLAY_MODE_DUST);
				break;
			case R.id.control_panel_display_co2:
				sendDisplayModeRequest(ControlState.DISPLAY_MODE_CO2);
				break;
			// Cleanliness and therapy buttons pick the light mode, and the eight color buttons
			// below pick a therapy color. sendLightModeRequest keeps the current level and sends
			// nothing when the mode is already active.
			case R.id.control_panel_light_cleanliness:
				sendLightModeRequest(ControlState.LIGHT_CLEANLINESS);
				break;
			case R.id.control_air_measure_light_help:
				showLightHelpDialog();
				break;
			case R.id.control_panel_light_therapy:
				// The therapy button asks for LIGHT_THERAPY_LAST_USED, the top end of the range
				// that sendLightModeRequest accepts.
				sendLightModeRequest(ControlState.LIGHT_THERAPY_LAST_USED);
				break;
			case R.id.control_panel_therapy_white:
				sendLightModeRequest(ControlState.LIGHT_WHITE);
				break;
			case R.id.control_panel_therapy_red:
				sendLightModeRequest(ControlState.LIGHT_RED);
				break;
			case R.id.control_panel_therapy_orange:
				sendLightModeRequest(ControlState.LIGHT_ORANGE);
				break;
			case R.id.control_panel_therapy_yellow:
				sendLightModeRequest(ControlState.LIGHT_YELLOW);
				break;
			case R.id.control_panel_therapy_green:
				sendLightModeRequest(ControlState.LIGHT_GREEN);
				break;
			case R.id.control_panel_therapy_blue:
				sendLightModeRequest(ControlState.LIGHT_BLUE);
				break;
			case R.id.control_panel_therapy_navy:
				sendLightModeRequest(ControlState.LIGHT_NAVY);
				break;
			case R.id.control_panel_therapy_purple:
				sendLightModeRequest(ControlState.LIGHT_PURPLE);
				break;
			case R.id.control_panel_brightness_minus:
				// The cleanliness light allows level 0, while every other light mode stops at 1,
				// matching the seekbar minimum set by updatePanelLightMode. For example, with a
				// therapy color at level 1 the minus tap does nothing; in cleanliness mode the
				// same tap goes to 0 and the panel shows the off label.
				int minValue = (mAirCleaner.getLightMode() == ControlState.LIGHT_CLEANLINESS) ? 0
						: 1;
				if (mControlLightLevel > minValue) {
					--mControlLightLevel;
					updatePanelLightLevel(mControlLightLevel);

					sendLightLevelRequest(mControlLightLevel);
					// updatePanelLightMode() has set to minimum value.
					((ExSeekBar) mHolderView
							.findViewById(R.id.control_panel_brightness_seekbar))
									.setProgress(mControlLightLevel);
				}
				break;
			case R.id.control_panel_brightness_plus:
				// Plus stops at LIGHT_LEVEL_MAX, so a tap at 10 is ignored and no request is sent.
				if (mControlLightLevel < LIGHT_LEVEL_MAX) {
					++mControlLightLevel;
					updatePanelLightLevel(mControlLightLevel);

					sendLightLevelRequest(mControlLightLevel);

					((ExSeekBar) mHolderView
							.findViewById(R.id.control_panel_brightness_seekbar))
									.setProgress(mControlLightLevel);
				}
				break;
			default:
				break;
			}
		}
	};

	// While dragging, only the panel text follows the seekbar; starting a drag
	// marks the value as being handled, and the request is sent when it ends.
	private ExSeekBar.ExSeekBarChangedListener mSeekbarChangedListener = new ExSeekBar.ExSeekBarChangedListener() {
		@Override
		public void onProgress(ExSeekBar seekBar, int progress) {
			Trace.d("progress:" + progress);
			switch (seekBar.getId()) {
			case R.id.control_panel_brightness_seekbar:
				mControlLightLevel = progress;
				updatePanelLightLevel(mControlLightLevel);
				break;
			case R.id.control_panel_shutdown_seekbar:
				// Progress counts whole hours, so a drag to 5 becomes 300 minutes and the panel
				// shows 05 : 00.
				mControlShutdownTime = progress * HOUR_MINUTES;
				updatePanelShutdownTime(mControlShutdownTime);
				break;
			}
		}

		// Setting the pending flag when a drag starts stops the device callbacks from pushing the
		// device value into the panel and seekbar while the finger is still on it.
		@Override
		public void onStartProgress(ExSeekBar seekBar, int progress) {
			Trace.d("progress:" + progress);
			switch (seekBar.getId()) {
			case R.id.control_panel_brightness_seekbar:
				mControlLightLevel = progress;
				updatePanelLightLevel(mControlLightLevel);

				mLightLevelHandling = true;
				break;
			case R.id.control_panel_shutdown_seekbar:
				mControlShutdownTime = progress * HOUR_MINUTES;
				updatePanelShutdownTime(mControlShutdownTime);
				mShutdownHandling = true;
				break;
			}
		}

		// The final progress becomes the request. If it equals the device's current value, the
		// send method clears the pending flag set at drag start; otherwise it keeps the flag and
		// arms the 3.1 s fallback.
		@Override
		public void onEndProgress(ExSeekBar seekBar, int progress) {
			Trace.d("progress:" + progress);
			switch (seekBar.getId()) {
			case R.id.control_panel_brightness_seekbar:
				mControlLightLevel = progress;
				updatePanelLightLevel(mControlLightLevel);

				sendLightLevelRequest(mControlLightLevel);
				break;
			case R.id.control_panel_shutdown_seekbar:
				mControlShutdownTime = progress * HOUR_MINUTES;
				updatePanelShutdownTime(mControlShutdownTime);
				sendShutdownTimeRequest(mControlShutdownTime);
				break;
			}
		}
	};

	/**
	 * Dust types shown in turn in the status area: PM10, PM2, then PM1. The values run 0 to 2, so
	 * the modulo step in mDustUpdater can cycle through them.
	 */
	private static final int DUST_PM10 = 0;
	private static final int DUST_PM2 = 1;
	private static final int DUST_PM1 = 2;
	private static final int DUST_TYPE_COUNT = 3;
	/**
	 * Dust type currently on screen; updateDust stores it so mDustUpdater knows which type comes
	 * next.
	 */
	private int mStatusDustType = DUST_PM10;
	/**
	 * How long each dust type stays on screen before mDustUpdater moves to the next.
	 */
	private static final long DUST_LOOPING_DELAY = 3000;// 3s
	/**
	 * Moves to the next dust type and wraps: after PM1 (2) comes 3 % 3 = 0, which is PM10 again.
	 * updateDust posts this runnable again, which keeps the rotation going.
	 */
	private Runnable mDustUpdater = new Runnable() {
		@Override
		public void run() {
			++mStatusDustType;
			mStatusDustType = (mStatusDustType % DUST_TYPE_COUNT);
			updateDust(mStatusDustType);
		}
	};

	/**
	 * True while a shutdown time sent from this screen waits for confirmation. While it is set,
	 * device reports only clear it when they match mControlShutdownTime; a different value is left
	 * for mShutdownUpdater to resolve.
	 */
	private boolean mShutdownHandling = false;
	/**
	 * Fallback posted 3.1 s after a shutdown request. If no matching report has arrived by then,
	 * it drops the pending value and shows the device's remaining minutes again, on both the text
	 * and the seekbar.
	 */
	private Runnable mShutdownUpdater = new Runnable() {
		@Override
		public void run() {
			mShutdownHandling = false;
			mControlShutdownTime = mAirCleaner.getRemainShutdownTimeMins();
			updatePanelShutdownTime(mControlShutdownTime);
			((ExSeekBar) mHolderView
					.findViewById(R.id.control_panel_shutdown_seekbar))
							.setProgress(mControlShutdownTime / HOUR_MINUTES);
		}
	};

	/**
	 * Light-level counterpart of mShutdownHandling, set by a drag start or a sent level request
	 * and cleared by a matching device report or by mLightLevelUpdater.
	 */
	private boolean mLightLevelHandling = false;
	/**
	 * Fallback posted 3.1 s after a light-level request. It drops the pending level and shows the
	 * level the device last reported.
	 */
	private Runnable mLightLevelUpdater = new Runnable() {
		@Override
		public void run() {
			Trace.d("mLightLevelUpdater executing.");
			mLightLevelHandling = false;
			mControlLightLevel = mAirCleaner.getLightLevel();
			updatePanelLightLevel(mAirCleaner.getLightLevel());
			((ExSeekBar) mHolderView
					.findViewById(R.id.control_panel_brightness_seekbar))
							.setProgress(mAirCleaner.getLightLevel());
		}
	};

	/**
	 * Non-null only while the therapy help dialog is open; its dismiss listener resets the field,
	 * so a second tap while it is open does nothing.
	 */
	private TherapyColorHelpDialog mTherapyColorHelpDialog;

	private LightColorHelpDialog mLightColorHelpDialog;

	/**
	 * Inflates the control layout without a parent. It wires every button to mClickListener and
	 * both seekbars to mSeekbarChangedListener. A button left out here gets no click handling,
	 * even when the switch in mClickListener lists its id.
	 */
	@Override
	protected View createView() {
		View view = mInflater.inflate(R.layout.holder_control, null);

		view.findViewById(R.id.actionbar_back_button)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_actionbar_setting)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_measure_detail)
				.setOnClickListener(mClickListener);

		view.findViewById(R.id.control_panel_power)
				.setOnClickListener(mClickListener);

		view.findViewById(R.id.control_panel_mode_auto)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_mode_sleep)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_mode_turbo)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_mode_ai)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_mode_level1)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_mode_level2)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_mode_level3)
				.setOnClickListener(mClickListener);

		view.findViewById(R.id.control_panel_shutdown_minus)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_shutdown_plus)
				.setOnClickListener(mClickListener);

		view.findViewById(R.id.control_panel_display_off)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_display_temperature_humidity)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_display_dust)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_display_co2)
				.setOnClickListener(mClickListener);

		view.findViewById(R.id.control_panel_light_cleanliness)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_air_measure_light_help)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_light_therapy)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_color_therapy_light_help)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_therapy_white)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_therapy_red)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_therapy_orange)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_therapy_yellow)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_therapy_green)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_therapy_blue)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_therapy_navy)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_therapy_purple)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_brightness_minus)
				.setOnClickListener(mClickListener);
		view.findViewById(R.id.control_panel_brightness_plus)
				.setOnClickListener(mClickListener);

		((ExSeekBar) view.findViewById(R.id.control_panel_shutdown_seekbar))
				.setOnExSeekBarChangedListener(mSeekbarChangedListener);
		((ExSeekBar) view.findViewById(R.id.control_panel_brightness_seekbar))
				.setOnExSeekBarChangedListener(mSeekbarChangedListener);
		return view;
	}

	@Override
	public void onViewAttached(View view) {
		Trace.d("getRemoteController():" + getRemoteController());

		// With no device there is nothing to control, so the holder hands over to the register
		// menu and skips all setup, including the sensor loop.
		if (mAirCleaner == null) {
			changeViewHolder(HolderId.REGISTER_MENU, null);
			return;
		}

		mControlShutdownTime = mAirCleaner.getRemainShutdownTimeMins();
		mControlLightLevel = mAirCleaner.getLightLevel();

		updateLightColor(mAirCleaner.getAirQualityLightColor());
		updateStatus();
		// Starts the dust rotation at PM10; updateDust posts mDustUpdater for the next step.
		updateDust(DUST_PM10);

		updateAlert();

		updatePanelMode(mAirCleaner.getMode());
		updatePanelPlasma(mAirCleaner.isPlasmaOn());
		updatePanelPower(mAirCleaner.isPowerOn());
		updatePanelShutdownTime(mControlShutdownTime);
		updatePanelDisplayMode(mAirCleaner.getDisplayMode());
		updatePanelLightMode(mAirCleaner.getLightMode());
		updatePanelLightLevel(mControlLightLevel);

		((ExSeekBar) mHolderView
				.findViewById(R.id.control_panel_shutdown_seekbar))
						.setProgress(mControlShutdownTime / HOUR_MINUTES);
		((ExSeekBar) mHolderView
				.findViewById(R.id.control_panel_brightness_seekbar))
						.setProgress(mControlLightLevel);

		// The mode and shutdown groups are enabled only while the device is powered. The AI mode
		// button gets the same treatment through its own call.
		enablePanelTree(mHolderView.findViewById(R.id.control_panel_mode_group1),
				mAirCleaner.isPowerOn());
		enablePanelTree(mHolderView.findViewById(R.id.control_panel_mode_group2),
				mAirCleaner.isPowerOn());
		mHolderView.findViewById(R.id.control_panel_mode_ai)
				.setEnabled(mAirCleaner.isPowerOn());
		enablePanelTree(mHolderView
				.findViewById(R.id.control_panel_shutdown_group1),
				mAirCleaner.isPowerOn());
		enablePanelTree(mHolderView
				.findViewById(R.id.control_panel_shutdown_group2),
				mAirCleaner.isPowerOn());

		// Polling starts last, after the panels show the cached values.
		startSensorStateUpdater();
	}

	public void updateAirQuality() {
	}

	/**
	 * Writes temperature, humidity and CO2 text. Temperature uses one decimal in the unit chosen
	 * by isTemperatureByFahrenheit, so 23.456 shows as 23.5.
	 */
	private void updateStatus() {
		Trace.d();
		updateAirQuality();
		if (mAirCleaner.isTemperatureByFahrenheit()) {
			String fahrenheit = String.format("%.1f",
					mAirCleaner.getTemperatureByFahrenheit());
			((TextView) mHolderView.findViewById(R.id.control_status_temperature))
					.setText(fahrenheit);
		} else {
			String celsius = String.format("%.1f",
					mAirCleaner.getTemperature());
			((TextView) mHolderView.findViewById(R.id.control_status_temperature))
					.setText(celsius);
		}

		String humi = String.format("%.1f", mAirCleaner.getHumidity());
		((TextView) mHolderView.findViewById(R.id.control_status_humidity))
				.setText(humi);

		// The raw CO2 value is shown, and its AirLevel band picks the icon. A level outside the
		// four handled bands leaves the previous icon in place.
		int co2Level = AirLevel.getCo2Level(mAirCleaner.getCo2());
		((TextView) mHolderView.findViewById(R.id.control_status_co2))
				.setText("" + mAirCleaner.getCo2());

		switch (co2Level) {
		case AirLevel.LEVEL_GOOD:
			mHolderView.findViewById(R.id.control_status_co2_level_icon)
					.setBackgroundResource(R.drawable.home_air_condition_good_icon);
			break;
		case AirLevel.LEVEL_NORMAL:
			mHolderView.findViewById(R.id.control_status_co2_level_icon)
					.setBackgroundResource(R.drawable.home_air_condition_normal_icon);
			break;
		case AirLevel.LEVEL_BAD:
			mHolderView.findViewById(R.id.control_status_co2_level_icon)
					.setBackgroundResource(R.drawable.home_air_condition_bad_icon);
			break;
		case AirLevel.LEVEL_WORST:
			mHolderView.findViewById(R.id.control_status_co2_level_icon)
					.setBackgroundResource(R.drawable.home_air_condition_worst_icon);
			break;
		}
	}

	/**
	 * Shows one dust type and schedules the next. The pending step is cancelled first and posted
	 * again only at the end. When the device is not remotely connected, the method returns in
	 * between, so the rotation pauses until updateDust is called again, for example from
	 * onViewAttached.
	 */
	private void updateDust(int type) {
		cancel(mDustUpdater);
		if (!mAirCleaner.isRemoteConnected()) {
			return;
		}

		mStatusDustType = type;
		int typeTitle = 0;
		int typeUnit = 0;
		int typeValue = 0;
		int typeLevel = 0;

		switch (type) {
		case DUST_PM10:
			typeTitle = R.string.label_dust_pm10;
			typeUnit = R.string.label_dust_pm10_size;
			typeValue = mAirCleaner.getPm10();
			typeLevel = AirLevel.getPm10Level(typeValue);
			break;
		case DUST_PM2:
			typeTitle = R.string.label_dust_pm2;
			typeUnit = R.string.label_dust_pm2_size;
			typeValue = mAirCleaner.getPm2();
			typeLevel = AirLevel.getPm2Level(typeValue);
			break;
		case DUST_PM1:
			typeTitle = R.string.label_dust_pm1;
			typeUnit = R.string.label_dust_pm1_size;
			typeValue = mAirCleaner.getPm1();
			typeLevel = AirLevel.getPm1Level(typeValue);
			break;
		// An unknown type returns after the cancel, which also stops the rotation.
		default:
			return;
		}

		((TextView) mHolderView.findViewById(R.id.control_status_dust_type1))
				.setText(typeTitle);
		((TextView) mHolderView.findViewById(R.id.control_status_dust_type2))
				.setText(typeUnit);
		((TextView) mHolderView.findViewById(R.id.control_status_dust_value))
				.setText("" + typeValue);
		// The level icon uses the same four drawables as the CO2 icon; an unhandled level keeps
		// the previous drawable.
		switch (typeLevel) {
		case AirLevel.LEVEL_GOOD:
			mHolderView.findViewById(R.id.control_status_dust_level_icon)
					.setBackgroundResource(R.drawable.home_air_condition_good_icon);
			break;
		case AirLevel.LEVEL_NORMAL:
			mHolderView.findViewById(R.id.control_status_dust_level_icon)
					.setBackgroundResource(R.drawable.home_air_condition_normal_icon);
			break;
		case AirLevel.LEVEL_BAD:
			mHolderView.findViewById(R.id.control_status_dust_level_icon)
					.setBackgroundResource(R.drawable.home_air_condition_bad_icon);
			break;
		case AirLevel.LEVEL_WORST:
			mHolderView.findViewById(R.id.control_status_dust_level_icon)
					.setBackgroundResource(R.drawable.home_air_condition_worst_icon);
			break;
		}
		// Posting again at the end keeps the 3 s rotation going.
		postDelayed(mDustUpdater, DUST_LOOPING_DELAY);
	}

	/**
	 * Both alert groups are always made visible; only their selected state changes, so the
	 * selected drawables show an active alert. An alert counts as active only while the device is
	 * remotely connected and reports that alert level.
	 */
	private void updateAlert() {
		Trace.d();
		mHolderView.findViewById(R.id.control_alert_ventilation_group)
				.setVisibility(View.VISIBLE);
		if (mAirCleaner.isRemoteConnected()
				&& mAirCleaner.isVentilationAlertLevel()) {
			mHolderView.findViewById(R.id.control_alert_ventilation_image)
					.setSelected(true);
			mHolderView.findViewById(R.id.control_alert_ventilation_icon)
					.setSelected(true);
			mHolderView.findViewById(R.id.control_alert_ventilation_text)
					.setSelected(true);
		} else {
			mHolderView.findViewById(R.id.control_alert_ventilation_image)
					.setSelected(false);
			mHolderView.findViewById(R.id.control_alert_ventilation_icon)
					.setSelected(false);
			mHolderView.findViewById(R.id.control_alert_ventilation_text)
					.setSelected(false);
		}

		mHolderView.findViewById(R.id.control_alert_filter_group)
				.setVisibility(View.VISIBLE);
		if (mAirCleaner.isRemoteConnected() && mAirCleaner.isFilterAlertLevel()) {
			mHolderView.findViewById(R.id.control_alert_filter_image)
					.setSelected(true);
			mHolderView.findViewById(R.id.control_alert_filter_icon)
					.setSelected(true);
			mHolderView.findViewById(R.id.control_alert_filter_text)
					.setSelected(true);
		} else {
			mHolderView.findViewById(R.id.control_alert_filter_image)
					.setSelected(false);
			mHolderView.findViewById(R.id.control_alert_filter_icon)
					.setSelected(false);
			mHolderView.findViewById(R.id.control_alert_filter_text)
					.setSelected(false);
		}
	}

	public void updateLightColor(int color) {
	}

	/**
	 * The power button is usable only while the device is remotely connected. Its selected state
	 * follows the powerOn argument; mAirCleaner's own power flag is only logged here.
	 */
	private void updatePanelPower(boolean powerOn) {
		Trace.d("synced:" + mAirCleaner.isRemoteConnected() + ", powerOn:"
				+ mAirCleaner.isPowerOn());
		mHolderView.findViewById(R.id.control_panel_power)
				.setEnabled(mAirCleaner.isRemoteConnected());
		mHolderView.findViewById(R.id.control_panel_power).setSelected(powerOn);
	}

	public void updatePanelPlasma(boolean plasmaOn) {
		// nothing
	}

	/**
	 * When the device is off, the method returns without clearing any selection, so the last mode
	 * highlight stays in place.
	 */
	public void updatePanelMode(int mode) {
		Trace.d();
		if (!mAirCleaner.isPowerOn()) {
			return;
		}

		mHolderView.findViewById(R.id.control_panel_mode_auto)
				.setSelected(mode == ControlState.MODE_AUTO);
		mHolderView.findViewById(R.id.control_panel_mode_sleep)
				.setSelected(mode == ControlState.MODE_SLEEP);
		mHolderView.findViewById(R.id.control_panel_mode_turbo)
				.setSelected(mode == ControlState.MODE_TURBO);
		mHolderView.findViewById(R.id.control_panel_mode_ai)
				.setSelected(mode == ControlState.MODE_AI);
		mHolderView.findViewById(R.id.control_panel_mode_level1)
				.setSelected(mode == ControlState.MODE_AIR_VOLUME_1);
		mHolderView.findViewById(R.id.control_panel_mode_level2)
				.setSelected(mode == ControlState.MODE_AIR_VOLUME_2);
		mHolderView.findViewById(R.id.control_panel_mode_level3)
				.setSelected(mode == ControlState.MODE_AIR_VOLUME_3);
	}

	/**
	 * Enables or disables a view and, for a ViewGroup, every descendant, children before their
	 * parent. A null view, such as an id missing from the layout, is ignored.
	 */
	private void enablePanelTree(View treeItem, boolean enable) {
		Trace.d("enable:" + enable);
		if (treeItem == null) {
			return;
		}

		if (treeItem instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) treeItem;

			int count = group.getChildCount();
			for (int index = 0; index < count; ++index) {
				enablePanelTree(group.getChildAt(index), enable);
			}

		}

		treeItem.setEnabled(enable);
	}

	private void sendPowerRequest(boolean powerOn) {
		Trace.d();
		getRemoteController().sendPowerRequest(mAirCleaner, powerOn);
	}

	@Override
	public void onNetworkDisconnected() {
		super.onNetworkDisconnected();

		post(new Runnable() {
			@Override
			public void run() {
				enablePanelTree(
						mHolderView.findViewById(R.id.control_panel_mode_group1),
						false);
				enablePanelTree(
						mHolderView.findViewById(R.id.control_panel_mode_group2),
						false);
				mHolderView.findViewById(R.id.control_panel_mode_ai)
						.setEnabled(false);
				enablePanelTree(mHolderView
						.findViewById(R.id.control_panel_shutdown_group1),
						false);
				enablePanelTree(mHolderView
						.findViewById(R.id.control_panel_shutdown_group2),
						false);
			}
		});
	}

	@Override
	public void onTimeChanged() {
		super.onTimeChanged();

		if (mAirCleaner.getShutdownTimeMins() > 0) {
			post(new Runnable() {
				@Override
				public void run() {
					updatePanelShutdownTime(
							mAirCleaner.getRemainShutdownTimeMins());
					((ExSeekBar) mHolderView
							.findViewById(R.id.control_panel_shutdown_seekbar))
									.setProgress(
											mAirCleaner.getRemainShutdownTimeMins()
													/ HOUR_MINUTES);
				}
			});
		}
	}

	@Override
	public void onBrokerConnected(String host, int port, String clientId) {
		super.onBrokerConnected(host, port, clientId);
	}

	@Override
	public void onBrokerConnectionFailed(String host, int port,
			String clientId, Throwable cause) {
		super.onBrokerConnectionFailed(host, port, clientId, cause);
	}

	@Override
	public void onBrokerConnectionLost(String host, int port,
			String clientId) {
		super.onBrokerConnectionLost(host, port, clientId);

		post(new Runnable() {
			@Override
			public void run() {
				enablePanelTree(
						mHolderView.findViewById(R.id.control_panel_mode_group1),
						false);
				enablePanelTree(
						mHolderView.findViewById(R.id.control_panel_mode_group2),
						false);
				mHolderView.findViewById(R.id.control_panel_mode_ai)
						.setEnabled(false);
				enablePanelTree(mHolderView
						.findViewById(R.id.control_panel_shutdown_group1),
						false);
				enablePanelTree(mHolderView
						.findViewById(R.id.control_panel_shutdown_group2),
						false);
			}
		});
	}

	@Override
	public void onRemoteDeviceLost(String macAddress) {
		Trace.d();
		if (mAirCleaner.equalMacAddress(macAddress)) {
			changeViewHolder(HolderId.HOME, mAirCleaner);
		}
	}

	@Override
	public void onFirmwareVersionOfLatest(int resultCode, String productModel,
			String macAddress, Version version) {
		super.onFirmwareVersionOfLatest(resultCode, productModel, macAddress, version);
	}

	@Override
	public void onDeviceAdded(int status, AirCleaner airCleaner) {
		super.onDeviceAdded(status, airCleaner);
	}

	@Override
	public void onGetDevices(int status, ArrayList<AirCleaner> airCleaners) {
		super.onGetDevices(status, airCleaners);
	}

	@Override
	public void onDeviceShareCodeChanged(int status, AirCleaner airCleaner) {
		super.onDeviceShareCodeChanged(status, airCleaner);
	}

	@Override
	public void onDeviceNameChanged(int status, AirCleaner airCleaner) {
		super.onDeviceNameChanged(status, airCleaner);
	}

	@Override
	public void onDeviceState(String macAddress,
			AppDataFrame.DeviceState deviceState) {
		super.onDeviceState(macAddress, deviceState);
		Trace.d("deviceState:" + deviceState);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setFirmwareVersion(deviceState.firmwareVersion);
			mAirCleaner.setControlState(deviceState.controlState);
			mAirCleaner.setSensorState(deviceState.sensorState);
			mAirCleaner.setVersionChecking(false);

			// A device that leaves cleaner mode makes this holder switch to the home holder. In that
			// case no panel is refreshed.
			if (!mAirCleaner.isCleanerMode()) {
				changeViewHolder(HolderId.HOME, mAirCleaner);
				return;
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						Trace.d("mShutdownHandling:" + mShutdownHandling
								+ ", mControlShutdownTime:"
								+ mControlShutdownTime
								+ ", getRemainShutdownTimeMins():"
								+ mAirCleaner.getRemainShutdownTimeMins());
						// A pending shutdown change is settled only by an exact match. For
						// example, if the user sent 180 and the report still says 120, the panel
						// keeps showing 180 and mShutdownUpdater decides after 3.1 s.
						if (mShutdownHandling) {
							if (mControlShutdownTime == mAirCleaner
									.getRemainShutdownTimeMins()) {
								mShutdownHandling = false;
								cancel(mShutdownUpdater);
								updatePanelShutdownTime(mControlShutdownTime);
								((ExSeekBar) mHolderView
										.findViewById(
												R.id.control_panel_shutdown_seekbar))
														.setProgress(
																mControlShutdownTime
																		/ HOUR_MINUTES);
							}
						} else {
							mControlShutdownTime = mAirCleaner
									.getRemainShutdownTimeMins();
							updatePanelShutdownTime(mControlShutdownTime);
							((ExSeekBar) mHolderView
									.findViewById(
											R.id.control_panel_shutdown_seekbar))
													.setProgress(
															mControlShutdownTime
																	/ HOUR_MINUTES);
						}

						Trace.d("mLightLevelHandling:" + mLightLevelHandling
								+ ", mControlLightLevel:" + mControlLightLevel
								+ ", getLightLevel():"
								+ mAirCleaner.getLightLevel());
						// Same rule for brightness: only a reported level equal to
						// mControlLightLevel clears the pending flag and cancels
						// mLightLevelUpdater.
						if (mLightLevelHandling) {
							if (mControlLightLevel == mAirCleaner
									.getLightLevel()) {
								mLightLevelHandling = false;
								Trace.d("cancel mLightLevelUpdater");
								cancel(mLightLevelUpdater);
								updatePanelLightLevel(
										mAirCleaner.getLightLevel());
								((ExSeekBar) mHolderView
										.findViewById(
												R.id.control_panel_brightness_seekbar))
														.setProgress(mAirCleaner
																.getLightLevel());
							}
						} else {
							mControlLightLevel = mAirCleaner.getLightLevel();
							updatePanelLightLevel(mAirCleaner.getLightLevel());
							((ExSeekBar) mHolderView
									.findViewById(
											R.id.control_panel_brightness_seekbar))
													.setProgress(mAirCleaner
															.getLightLevel());
						}

						// After the pending checks, the status, alerts, mode, power and enabled
						// states are refreshed from the model. The display mode and light mode are
						// not refreshed here.
						updateLightColor(
								mAirCleaner.getAirQualityLightColor());
						updateStatus();
						updateAlert();
						updatePanelMode(mAirCleaner.getMode());
						updatePanelPlasma(mAirCleaner.isPlasmaOn());
						updatePanelPower(mAirCleaner.isPowerOn());
						enablePanelTree(mHolderView.findViewById(
								R.id.control_panel_mode_group1),
								mAirCleaner.isPowerOn());
						enablePanelTree(mHolderView.findViewById(
								R.id.control_panel_mode_group2),
								mAirCleaner.isPowerOn());
						mHolderView.findViewById(R.id.control_panel_mode_ai)
								.setEnabled(mAirCleaner.isPowerOn());
						enablePanelTree(mHolderView.findViewById(
								R.id.control_panel_shutdown_group1),
								mAirCleaner.isPowerOn());
						enablePanelTree(mHolderView.findViewById(
								R.id.control_panel_shutdown_group2),
								mAirCleaner.isPowerOn());
					}
				});
			}
		}
	}

	@Override
	public void onDevicePowerStateChanged(String macAddress, boolean powerOn) {
		super.onDevicePowerStateChanged(macAddress, powerOn);
		Trace.d("powerOn:" + powerOn);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setPowerOn(powerOn);

			if (!mAirCleaner.isCleanerMode()) {
				changeViewHolder(HolderId.HOME, mAirCleaner);
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						updateStatus();
						updatePanelMode(mAirCleaner.getMode());
						updatePanelPlasma(mAirCleaner.isPlasmaOn());
						updatePanelPower(mAirCleaner.isPowerOn());
						updatePanelShutdownTime(
								mAirCleaner.getRemainShutdownTimeMins());
						enablePanelTree(mHolderView.findViewById(
								R.id.control_panel_mode_group1),
								mAirCleaner.isPowerOn());
						enablePanelTree(mHolderView.findViewById(
								R.id.control_panel_mode_group2),
								mAirCleaner.isPowerOn());
						mHolderView.findViewById(R.id.control_panel_mode_ai)
								.setEnabled(mAirCleaner.isPowerOn());
						enablePanelTree(mHolderView.findViewById(
								R.id.control_panel_shutdown_group1),
								mAirCleaner.isPowerOn());
						enablePanelTree(mHolderView.findViewById(
								R.id.control_panel_shutdown_group2),
								mAirCleaner.isPowerOn());
					}
				});
			}
		}
	}

	@Override
	public void onDeviceModeChanged(String macAddress, int mode) {
		super.onDeviceModeChanged(macAddress, mode);
		Trace.d("mode:" + mode);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setMode(mode);

			post(new Runnable() {
				@Override
				public void run() {
					updateStatus();
					updateLightColor(mAirCleaner.getAirQualityLightColor());
					updatePanelMode(mAirCleaner.getMode());
				}
			});
		}
	}

	@Override
	public void onDeviceShutdownTimeChanged(String macAddress,
			int shutdownTimeMins) {
		super.onDeviceShutdownTimeChanged(macAddress, shutdownTimeMins);
		Trace.d("shutdownTimeMins:" + shutdownTimeMins);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setShutdownTimeMins(shutdownTimeMins);

			post(new Runnable() {
				@Override
				public void run() {
					updateStatus();

					if (mShutdownHandling) {
						if (mControlShutdownTime == shutdownTimeMins) {
							mShutdownHandling = false;
							cancel(mShutdownUpdater);
							updatePanelShutdownTime(mControlShutdownTime);
							((ExSeekBar) mHolderView
									.findViewById(
											R.id.control_panel_shutdown_seekbar))
													.setProgress(
															mControlShutdownTime
																	/ HOUR_MINUTES);
						}
					} else {
						mControlShutdownTime = shutdownTimeMins;
						updatePanelShutdownTime(mControlShutdownTime);
						((ExSeekBar) mHolderView
								.findViewById(
										R.id.control_panel_shutdown_seekbar))
												.setProgress(
														mControlShutdownTime
																/ HOUR_MINUTES);
					}
				}
			});
		}
	}

	@Override
	public void onDeviceLightChanged(String macAddress, int lightMode,
			int lightLevel) {
		super.onDeviceLightChanged(macAddress, lightMode, lightLevel);
		Trace.d("lightMode:" + lightMode + ", level:" + lightLevel);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setLightMode(lightMode);
			mAirCleaner.setLightLevel(lightLevel);

			post(new Runnable() {
				@Override
				public void run() {
					Trace.d("onDeviceLightChanged - update UI. mLightLevelHandling:"
							+ mLightLevelHandling + ", mControlLightLevel:"
							+ mControlLightLevel);
					int color = mAirCleaner.getAirQualityLightColor();
					updatePanelLightMode(mAirCleaner.getLightMode());
					updateLightColor(color);

					if (mLightLevelHandling) {
						if (mControlLightLevel == lightLevel) {
							mLightLevelHandling = false;
							Trace.d("cancel mLightLevelUpdater");
							cancel(mLightLevelUpdater);
							updatePanelLightLevel(mAirCleaner.getLightLevel());
							((ExSeekBar) mHolderView
									.findViewById(
											R.id.control_panel_brightness_seekbar))
													.setProgress(mAirCleaner
															.getLightLevel());
						}
					} else {
						mControlLightLevel = lightLevel;
						updatePanelLightLevel(mAirCleaner.getLightLevel());
						((ExSeekBar) mHolderView
								.findViewById(
										R.id.control_panel_brightness_seekbar))
												.setProgress(mAirCleaner
														.getLightLevel());
					}
				}
			});
		}
	}

	@Override
	public void onDevicePlasmaStateChanged(String macAddress, boolean plasmaOn) {
		super.onDevicePlasmaStateChanged(macAddress, plasmaOn);
		Trace.d("plasmaOn:" + plasmaOn);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setPlasmaOn(plasmaOn);

			post(new Runnable() {
				@Override
				public void run() {
					updateStatus();
					updatePanelPlasma(mAirCleaner.isPlasmaOn());
				}
			});
		}
	}

	@Override
	public void onDeviceSensorStateChanged(String macAddress,
			AppDataFrame.SensorState sensorState) {
		super.onDeviceSensorStateChanged(macAddress, sensorState);
		Trace.d("sensorState:" + sensorState);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setSensorState(sensorState);

			post(new Runnable() {
				@Override
				public void run() {
					updateStatus();
					updateAlert();
				}
			});
		}
	}

	@Override
	public void onDeviceFilterUsedTimeChanged(String macAddress,
			int powerUsedTime, int motorUsedTime) {
		super.onDeviceFilterUsedTimeChanged(macAddress, powerUsedTime,
				motorUsedTime);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setFilterUsedTimePower(powerUsedTime);
			mAirCleaner.setFilterUsedTimeMotor(motorUsedTime);
			post(new Runnable() {
				@Override
				public void run() {
					updateAlert();
				}
			});
		}
	}

	@Override
	public void onDeviceDisplayModeChanged(String macAddress, int displayMode) {
		super.onDeviceDisplayModeChanged(macAddress, displayMode);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setDisplayMode(displayMode);

			post(new Runnable() {
				@Override
				public void run() {
					updatePanelDisplayMode(mAirCleaner.getDisplayMode());
				}
			});
		}
	}

	@Override
	public void onDeviceAirMeasureChanged(String macAddress,
			boolean airMeasureActivated) {
		super.onDeviceAirMeasureChanged(macAddress, airMeasureActivated);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setAirMeasure(airMeasureActivated);
		}
	}

	/**
	 * Checked by the mode, shutdown, display, light-level and light-mode send methods before they
	 * send.
	 */
	public boolean isControlAvailable() {
		return mAirCleaner.canControl();
	}

	/**
	 * Accepts only modes from MODE_SLEEP to MODE_AIR_VOLUME_3, which relies on the ControlState
	 * mode values lying in that range. A request for the mode that is already active is dropped.
	 */
	public void sendModeChangeRequest(int mode) {
		Trace.d("request mode:" + mode + ", current mode:" + mAirCleaner.getMode());

		if ((mode < ControlState.MODE_SLEEP) || (mode > ControlState.MODE_AIR_VOLUME_3))
			return;

		if (isControlAvailable()) {
			if (mAirCleaner.getMode() != mode) {
				getRemoteController().sendChangeModeRequest(mAirCleaner, mode);
			} else {
				Trace.d("mode activated already. request aborted.");
			}
		} else {
			Trace.d("can not control.");
		}
	}

	/**
	 * Time in ms of the last sensor request. Starting at 0 makes the first sensorUpdater tick send
	 * at once.
	 */
	private long mSensorUpdateTime = 0l;

	/**
	 * Sends only a changed value between 0 and 5940 while control is available. Sending marks the
	 * value as pending and restarts the 3.1 s fallback; every other outcome clears the pending
	 * flag. For example, releasing the seekbar on the device's current value sends nothing and
	 * unblocks the device reports.
	 */
	public void sendShutdownTimeRequest(int shutdownTimeMins) {
		if ((shutdownTimeMins >= 0)
				&& (shutdownTimeMins <= SHUTDOWN_TIME_MAX_MINUTES)
				&& isControlAvailable()) {
			if (mAirCleaner.getRemainShutdownTimeMins() != shutdownTimeMins) {
				mShutdownHandling = true;
				cancel(mShutdownUpdater);
				postDelayed(mShutdownUpdater, 3100L);
				getRemoteController().sendShutdownTimeRequest(mAirCleaner,
						shutdownTimeMins);
				return;
			}
		}

		mShutdownHandling = false;
	}

	public void sendDisplayModeRequest(int modeDisplay) {
		// The accepted range runs from DISPLAY_MODE_TEMPERATURE_HUMIDITY to DISPLAY_MODE_OFF; an
		// unchanged value sends nothing.
		Trace.d("displayMode:" + modeDisplay);
		if ((modeDisplay >= ControlState.DISPLAY_MODE_TEMPERATURE_HUMIDITY)
				&& (modeDisplay <= ControlState.DISPLAY_MODE_OFF)
				&& isControlAvailable()) {
			if (mAirCleaner.getDisplayMode() != modeDisplay) {
				getRemoteController().sendDisplayModeRequest(mAirCleaner,
						modeDisplay);
			}
		}
	}

	public void sendLightLevelRequest(int lightLevel) {
		// Same pending scheme as sendShutdownTimeRequest, within 0 to LIGHT_LEVEL_MAX. The request
		// carries the current light mode together with the new level.
		Trace.d("level:" + lightLevel);
		if ((lightLevel >= 0)
				&& (lightLevel <= LIGHT_LEVEL_MAX)
				&& isControlAvailable()) {
			if (mAirCleaner.getLightLevel() != lightLevel) {
				mLightLevelHandling = true;
				Trace.d("cancel mLightLevelUpdater");
				cancel(mLightLevelUpdater);
				postDelayed(mLightLevelUpdater, 3100L);
				getRemoteController().sendChangeLightRequest(mAirCleaner,
						mAirCleaner.getLightMode(), lightLevel);
				return;
			}
		}

		mLightLevelHandling = false;
	}

	public void sendLightModeRequest(int lightMode) {
		// Changes the light mode while keeping the current level. Out-of-range, unchanged or
		// uncontrollable requests are dropped silently.
		if ((lightMode >= ControlState.LIGHT_CLEANLINESS)
				&& (lightMode <= ControlState.LIGHT_THERAPY_LAST_USED)
				&& isControlAvailable()
				&& (mAirCleaner.getLightMode() != lightMode)) {
			getRemoteController().sendChangeLightRequest(mAirCleaner, lightMode,
					mAirCleaner.getLightLevel());
		}
	}

	/**
	 * Shows the off label in the smaller text size when the device is off or no timer is set;
	 * otherwise it shows hours and minutes in the larger size, so 125 shows 02 : 05. Power off
	 * also disables both shutdown groups and returns; every other path enables them.
	 */
	public void updatePanelShutdownTime(int shutdownTimeMins) {
		Trace.d("shutdownTimeMins:" + shutdownTimeMins);
		if (!mAirCleaner.isPowerOn()) {
			String text = getString(R.string.label_off);
			((TextView) mHolderView.findViewById(R.id.control_panel_shutdown_time))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources()
									.getDimensionPixelSize(R.dimen.text_64));
			((TextView) mHolderView.findViewById(R.id.control_panel_shutdown_time))
					.setText(text);

			enablePanelTree(mHolderView
					.findViewById(R.id.control_panel_shutdown_group1), false);
			enablePanelTree(mHolderView
					.findViewById(R.id.control_panel_shutdown_group2), false);
			return;
		}

		if (shutdownTimeMins == 0) {
			String text = getString(R.string.label_off);
			((TextView) mHolderView.findViewById(R.id.control_panel_shutdown_time))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources()
									.getDimensionPixelSize(R.dimen.text_64));
			((TextView) mHolderView.findViewById(R.id.control_panel_shutdown_time))
					.setText(text);
		} else {
			String text = String.format("%02d : %02d",
					(shutdownTimeMins / HOUR_MINUTES),
					(shutdownTimeMins % HOUR_MINUTES));
			((TextView) mHolderView.findViewById(R.id.control_panel_shutdown_time))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources()
									.getDimensionPixelSize(R.dimen.text_72));
			((TextView) mHolderView.findViewById(R.id.control_panel_shutdown_time))
					.setText(text);
		}

		enablePanelTree(
				mHolderView.findViewById(R.id.control_panel_shutdown_group1),
				true);
		enablePanelTree(
				mHolderView.findViewById(R.id.control_panel_shutdown_group2),
				true);
	}

	/**
	 * Selects the button that matches the mode and deselects the others; a value matching none of
	 * the four constants clears them all.
	 */
	public void updatePanelDisplayMode(int mode) {
		Trace.d("mode:" + mode);
		mHolderView.findViewById(R.id.control_panel_display_off)
				.setSelected(mode == ControlState.DISPLAY_MODE_OFF);
		mHolderView.findViewById(R.id.control_panel_display_temperature_humidity)
				.setSelected(mode == ControlState.DISPLAY_MODE_TEMPERATURE_HUMIDITY);
		mHolderView.findViewById(R.id.control_panel_display_dust)
				.setSelected(mode == ControlState.DISPLAY_MODE_DUST);
		mHolderView.findViewById(R.id.control_panel_display_co2)
				.setSelected(mode == ControlState.DISPLAY_MODE_CO2);
	}

	/**
	 * Cleanliness mode lets the brightness seekbar go down to 0, while any other light mode starts
	 * it at 1. The minus button applies the same rule from the model. The eight color icons and
	 * labels are selected by exact match with the mode.
	 */
	public void updatePanelLightMode(int mode) {
		if (mode == ControlState.LIGHT_CLEANLINESS) {
			mHolderView.findViewById(R.id.control_panel_light_cleanliness)
					.setSelected(true);
			mHolderView.findViewById(R.id.control_panel_light_therapy)
					.setSelected(false);
			((ExSeekBar) mHolderView
					.findViewById(R.id.control_panel_brightness_seekbar))
							.setMin(0);
		} else {
			mHolderView.findViewById(R.id.control_panel_light_cleanliness)
					.setSelected(false);
			mHolderView.findViewById(R.id.control_panel_light_therapy)
					.setSelected(true);
			((ExSeekBar) mHolderView
					.findViewById(R.id.control_panel_brightness_seekbar))
							.setMin(1);
		}

		mHolderView.findViewById(R.id.control_panel_therapy_white_icon)
				.setSelected(mode == ControlState.LIGHT_WHITE);
		mHolderView.findViewById(R.id.control_panel_therapy_red_icon)
				.setSelected(mode == ControlState.LIGHT_RED);
		mHolderView.findViewById(R.id.control_panel_therapy_orange_icon)
				.setSelected(mode == ControlState.LIGHT_ORANGE);
		mHolderView.findViewById(R.id.control_panel_therapy_yellow_icon)
				.setSelected(mode == ControlState.LIGHT_YELLOW);
		mHolderView.findViewById(R.id.control_panel_therapy_green_icon)
				.setSelected(mode == ControlState.LIGHT_GREEN);
		mHolderView.findViewById(R.id.control_panel_therapy_blue_icon)
				.setSelected(mode == ControlState.LIGHT_BLUE);
		mHolderView.findViewById(R.id.control_panel_therapy_navy_icon)
				.setSelected(mode == ControlState.LIGHT_NAVY);
		mHolderView.findViewById(R.id.control_panel_therapy_purple_icon)
				.setSelected(mode == ControlState.LIGHT_PURPLE);

		mHolderView.findViewById(R.id.control_panel_therapy_white_text)
				.setSelected(mode == ControlState.LIGHT_WHITE);
		mHolderView.findViewById(R.id.control_panel_therapy_red_text)
				.setSelected(mode == ControlState.LIGHT_RED);
		mHolderView.findViewById(R.id.control_panel_therapy_orange_text)
				.setSelected(mode == ControlState.LIGHT_ORANGE);
		mHolderView.findViewById(R.id.control_panel_therapy_yellow_text)
				.setSelected(mode == ControlState.LIGHT_YELLOW);
		mHolderView.findViewById(R.id.control_panel_therapy_green_text)
				.setSelected(mode == ControlState.LIGHT_GREEN);
		mHolderView.findViewById(R.id.control_panel_therapy_blue_text)
				.setSelected(mode == ControlState.LIGHT_BLUE);
		mHolderView.findViewById(R.id.control_panel_therapy_navy_text)
				.setSelected(mode == ControlState.LIGHT_NAVY);
		mHolderView.findViewById(R.id.control_panel_therapy_purple_text)
				.setSelected(mode == ControlState.LIGHT_PURPLE);
	}

	/**
	 * Level 0 and a powered-off device both show the off label in the smaller size; other levels
	 * show the number in the larger size. Unlike updatePanelShutdownTime, this method does not
	 * change any enabled state.
	 */
	public void updatePanelLightLevel(int level) {
		Trace.d("level:" + level);
		if (!mAirCleaner.isPowerOn()) {
			String text = getString(R.string.label_off);
			((TextView) mHolderView.findViewById(R.id.control_panel_brightness_value))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources()
									.getDimensionPixelSize(R.dimen.text_64));
			((TextView) mHolderView.findViewById(R.id.control_panel_brightness_value))
					.setText(text);
			return;
		}

		if (level == 0) {
			String text = getString(R.string.label_off);
			((TextView) mHolderView.findViewById(R.id.control_panel_brightness_value))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources()
									.getDimensionPixelSize(R.dimen.text_64));
			((TextView) mHolderView.findViewById(R.id.control_panel_brightness_value))
					.setText(text);
		} else {
			((TextView) mHolderView.findViewById(R.id.control_panel_brightness_value))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources()
									.getDimensionPixelSize(R.dimen.text_72));
			((TextView) mHolderView.findViewById(R.id.control_panel_brightness_value))
					.setText(level + "");
		}
	}

	/**
	 * Creates and shows the dialog only when none is open; dismissing it clears the field, so the
	 * next tap builds a new one.
	 */
	public void showLightHelpDialog() {
		if (mLightColorHelpDialog == null) {
			mLightColorHelpDialog = new LightColorHelpDialog(getContext());
			mLightColorHelpDialog.setCancelable(true);
			mLightColorHelpDialog.setCanceledOnTouchOutside(true);
			mLightColorHelpDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mLightColorHelpDialog = null;
						}
					});
			Trace.d("mLightColorHelpDialog show");
			mLightColorHelpDialog.show();
		}
	}

	/**
	 * Same single-instance pattern as showLightHelpDialog, for the therapy color help.
	 */
	public void showTherapyHelpDialog() {
		if (mTherapyColorHelpDialog == null) {
			mTherapyColorHelpDialog = new TherapyColorHelpDialog(getContext());
			mTherapyColorHelpDialog.setCancelable(true);
			mTherapyColorHelpDialog.setCanceledOnTouchOutside(true);
			mTherapyColorHelpDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mTherapyColorHelpDialog = null;
						}
					});
			Trace.d("mTherapyColorHelpDialog show");
			mTherapyColorHelpDialog.show();
		}
	}

	/**
	 * Minimum gap between regular sensor requests.
	 */
	private static final long SENSOR_UPDATE_INTERVAL = 5 * 1000;// 5s
	/**
	 * Tick interval of sensorUpdater.
	 */
	private static final long SENSOR_UPDATE_INTERVAL_FAST = 1 * 1000;// 1s

	/**
	 * Ticks every second but sends a sensor request at most every 5 s, unless PM10, PM2, PM1 and
	 * CO2 are all 0, in which case it sends on every tick. For example, with the last request at
	 * 10000 ms, a tick at 15000 skips because 15000 < 15000 is false, and a tick at 16000 sends.
	 */
	private Runnable sensorUpdater = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			Trace.d("sensorUpdater - now:" + now + ", mSensorUpdateTime:"
					+ mSensorUpdateTime);

			if (mSensorUpdateTime + SENSOR_UPDATE_INTERVAL < now) {
				mSensorUpdateTime = now;
				Trace.d("sensorUpdater - sendSensorStateRequest()");
				getRemoteController().sendSensorStateRequest(mAirCleaner);
			} else if ((mAirCleaner.getPm10() == 0) && (mAirCleaner.getPm2() == 0)
					&& (mAirCleaner.getPm1() == 0) && (mAirCleaner.getCo2() == 0)) {
				mSensorUpdateTime = now;
				Trace.d("sensorUpdater - sendSensorStateRequest()");
				getRemoteController().sendSensorStateRequest(mAirCleaner);
			}

			// The pending tick is cancelled before posting again, so the loop keeps one scheduled
			// tick.
			cancel(sensorUpdater);
			postDelayed(sensorUpdater, SENSOR_UPDATE_INTERVAL_FAST);
		}
	};

	/**
	 * Restarts the loop with an immediate tick; onViewAttached starts it and onDestroy ends it
	 * through stopSensorStateUpdater.
	 */
	public void startSensorStateUpdater() {
		cancel(sensorUpdater);
		post(sensorUpdater);
	}

	public void stopSensorStateUpdater() {
		cancel(sensorUpdater);
	}
}
