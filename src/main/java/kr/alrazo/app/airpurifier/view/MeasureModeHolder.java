/*
 * Shows the readings of one AirCleaner on a measurement panel and sends display-mode, brightness
 * and sensor requests to it through getRemoteController(). Device callbacks store the reported
 * values on the shared mAirCleaner, then post panel updates, or switch to the home holder once
 * isMeasureMode() is false or the device is lost. Brightness lives in mControlLightLevel, which
 * the buttons and seek bar change ahead of the device; mLightLevelHandling marks a pending change
 * so device echoes don't overwrite it, and mLightLevelUpdater restores the device level after a
 * timeout. A self-reposting runnable polls sensor state from onViewAttached until onDestroy, and
 * the info buttons open one guide dialog at a time.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zenledex.lib.util.Trace;
import com.zenledex.lib.view.ExSeekBar;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AirLevel;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDataFrame.ControlState;
import kr.alrazo.app.airpurifier.AppDialog;
import kr.alrazo.app.airpurifier.LightColorHelpDialog;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.chart.CircleGauge;

public class MeasureModeHolder extends ViewHolder {

	public final static String TAG = MeasureModeHolder.class.getSimpleName();

	/**
	 * Upper bound for brightness; the plus button and sendLightLevelRequest keep every level
	 * within 0 to this value.
	 */
	private final static int LIGHT_LEVEL_MAX = 10;

	/**
	 * Both intervals are in milliseconds: the poller ticks every 1000 ms but sends a routine
	 * sensor request only once more than 60,000 ms have passed since the last one.
	 */
	private final static long SENSOR_UPDATE_INTERVAL = 1000 * 60;
	private final static long SENSOR_UPDATE_INTERVAL_FAST = 1000;

	private AirCleaner		mAirCleaner;
	/**
	 * Non-null only while a guide dialog is showing; its dismiss listener clears it, so at most
	 * one guide is open at a time.
	 */
	private GuideDialog		mGuideDialog;
	
	private LightColorHelpDialog mLightColorHelpDialog;

	/**
	 * Loaded once in createView and reused for every refresh; showRefleshAnimation resets it
	 * before each start.
	 */
	private Animation		mLoadingAnimation;

	/**
	 * Any param that isn't an AirCleaner leaves mAirCleaner null, yet onViewAttached and every
	 * device callback dereference it unchecked, so this holder must be opened with the device it
	 * shows.
	 */
	public MeasureModeHolder(AppActivity activity, Object param) {
		super(activity, HolderId.MODE_MEASURE, param);
		if (param != null && param instanceof AirCleaner) {
			mAirCleaner = (AirCleaner)param;
		} else {
			mAirCleaner = null;
		}
	}

	@Override
	protected View createView() {
		// Inflated without a parent; every clickable control shares mClickListener, which
		// dispatches on the view id.
		View holderView = mInflater.inflate(R.layout.holder_measure, null);
		holderView.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.actionbar_mode_switch).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_reflesh_text).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_reflesh_icon).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_info_pm10).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_info_pm2).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_info_pm1).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_info_co2).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_info_humidity).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_info_temperature).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_display_menu_dust).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_display_menu_co2).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_display_menu_temp_humidity).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_display_menu_off).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_brightness_minus).setOnClickListener(mClickListener);
		holderView.findViewById(R.id.measure_brightness_plus).setOnClickListener(mClickListener);
		// Always drawn selected here; tapping it asks the device to leave measure mode.
		holderView.findViewById(R.id.actionbar_mode_switch).setSelected(true);
		ExSeekBar seekbar = (ExSeekBar)holderView.findViewById(R.id.measure_brightness_seekbar);
		seekbar.setOnExSeekBarChangedListener(mSeekbarChangedListener);

		Trace.d("mAirCleaner:" + mAirCleaner);

		mLoadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
		return holderView;
	}

	@Override
	public void	onViewAttached(View view) {
		Trace.d();
		// Seeds the local brightness from the device before the panel and seek bar are drawn,
		// since both read mControlLightLevel.
		mControlLightLevel = mAirCleaner.getLightLevel();
		// Posts the first poll tick, which sends a request at once on a first attach because
		// mSensorUpdateTime starts at 0.
		startSensorStateUpdater();
		updateMeasuredValues();
		updatePanelDisplayMode(mAirCleaner.getDisplayMode());
		updatePanelLightLevel(mControlLightLevel);
		ExSeekBar seekbar = (ExSeekBar)mHolderView.findViewById(R.id.measure_brightness_seekbar);
		seekbar.setProgress(mControlLightLevel);
	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back key after stepping back through the holder history.
		mActivity.backHolderHistory();
		return true;
	}

	@Override
	public void	onDestroy() {
		// Stops the repeating poll so it doesn't keep reposting itself once this holder is torn
		// down.
		stopSensorStateUpdater();
		super.onDestroy();
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch(view.getId()) {
			// The back button always goes home, while the system back key uses the holder
			// history instead.
			case R.id.actionbar_back_button:
				changeViewHolder(HolderId.HOME, mAirCleaner);
				break;

			case R.id.actionbar_mode_switch:
				// Sends false for air measure; the holder switches to home only when
				// onDeviceAirMeasureChanged later finds isMeasureMode() false.
				getRemoteController().sendAirMeasureRequest(mAirCleaner, false);
				break;

			case R.id.measure_reflesh_text:
			case R.id.measure_reflesh_icon:
				// The spin starts here and stops in onDeviceSensorStateChanged when any sensor
				// reply for this device arrives, including replies to the poller's requests.
				showRefleshAnimation(true);
				getRemoteController().sendSensorStateRequest(mAirCleaner);
				break;
				
			case R.id.measure_info_pm10:
				showPm10Guide();
				break;

			case R.id.measure_info_pm2:
				showPm2Guide();
				break;

			case R.id.measure_info_pm1:
				showPm1Guide();
				break;

			case R.id.measure_info_co2:
				showCo2Guide();
				break;

			case R.id.measure_info_humidity:
				showHumidityGuide();
				break;

			case R.id.measure_info_temperature:
				showTemperatureGuide();
				break;

			// Display-mode buttons only send requests; the selection is redrawn when
			// onDeviceDisplayModeChanged reports the new mode.
			case R.id.measure_display_menu_dust:
				sendDisplayModeRequest(ControlState.DISPLAY_MODE_DUST);
				break;

			case R.id.measure_display_menu_co2:
				sendDisplayModeRequest(ControlState.DISPLAY_MODE_CO2);
				break;

			case R.id.measure_display_menu_temp_humidity:
				sendDisplayModeRequest(ControlState.DISPLAY_MODE_TEMPERATURE_HUMIDITY);
				break;

			case R.id.measure_display_menu_off:
				sendDisplayModeRequest(ControlState.DISPLAY_MODE_OFF);
				break;

			case R.id.measure_brightness_minus:
				// Bounded at 0, so a tap at the limit does nothing. Example: level 1 becomes 0,
				// the panel shows the off label, and a request for 0 goes out with the 3100 ms
				// revert armed.
				if (mControlLightLevel > 0) {
					mControlLightLevel--;
					updatePanelLightLevel(mControlLightLevel);
					sendLightLevelRequest(mControlLightLevel);

					// The seek bar is moved to match so the buttons and the drag stay in step.
					final ExSeekBar seekbar = (ExSeekBar)mHolderView.findViewById(R.id.measure_brightness_seekbar);
					seekbar.setProgress(mControlLightLevel);
				}
				break;

			case R.id.measure_brightness_plus:
				// Bounded at LIGHT_LEVEL_MAX. Example: device at 5, a tap shows 6 at once, and 6
				// stays only if the device confirms it within 3100 ms.
				if (mControlLightLevel < LIGHT_LEVEL_MAX) {
					mControlLightLevel++;
					updatePanelLightLevel(mControlLightLevel);
					sendLightLevelRequest(mControlLightLevel);

					final ExSeekBar seekbar = (ExSeekBar)mHolderView.findViewById(R.id.measure_brightness_seekbar);
					seekbar.setProgress(mControlLightLevel);
				}
				break;
			}
		}
	};
	
	private ExSeekBar.ExSeekBarChangedListener mSeekbarChangedListener = new ExSeekBar.ExSeekBarChangedListener() {
		
		// Setting mLightLevelHandling at drag start keeps device light reports from moving the
		// panel while the finger is down; no request is sent until the drag ends.
		@Override
		public void onStartProgress(ExSeekBar seekBar, int progress) {
			Trace.d("progress:" + progress);
			mControlLightLevel = progress;
			updatePanelLightLevel(mControlLightLevel);
			mLightLevelHandling = true;
		}
		
		@Override
		public void onProgress(ExSeekBar seekBar, int progress) {
			Trace.d("progress:" + progress);
			mControlLightLevel = progress;
			updatePanelLightLevel(mControlLightLevel);
		}
		
		// Sends the final position; because the handling flag is still set, the request goes out
		// even when it equals the device's level, e.g. a drag from 5 away and back to 5.
		@Override
		public void onEndProgress(ExSeekBar seekBar, int progress) {
			Trace.d("progress:" + progress);
			mControlLightLevel = progress;
			updatePanelLightLevel(mControlLightLevel);
			sendLightLevelRequest(mControlLightLevel);
		}
	};

	public void updateAirQuality() {
	}

	/**
	 * Redraws every reading from the values already stored on mAirCleaner; it reads no device
	 * state itself, so callers store new sensor state first.
	 */
	public void updateMeasuredValues() {
		Trace.d();
		updateAirQuality();
		updateDust();
		updateCo2();
		updateSmell();
		updateHumidity();
		updateTemperature();
	}

	public void sendDisplayModeRequest(int displayMode) {
		Trace.d("displayMode:" + displayMode);
		// Sends only for modes in the closed range DISPLAY_MODE_TEMPERATURE_HUMIDITY to
		// DISPLAY_MODE_OFF, when canControl() allows it and the mode differs from the stored one;
		// a tap on the current mode sends nothing.
		if (displayMode >= ControlState.DISPLAY_MODE_TEMPERATURE_HUMIDITY && displayMode <= ControlState.DISPLAY_MODE_OFF &&
				isControlAvailable() && mAirCleaner.getDisplayMode() != displayMode) {
			getRemoteController().sendDisplayModeRequest(mAirCleaner, displayMode);
		}
	}

	/**
	 * One menu item is selected when displayMode equals one of the four constants; any other value
	 * leaves all four unselected.
	 */
	public void updatePanelDisplayMode(int displayMode) {
		Trace.d("mode:" + displayMode);
		final View dustDisplayModeView = mHolderView.findViewById(R.id.measure_display_menu_dust);
		dustDisplayModeView.setSelected(displayMode == ControlState.DISPLAY_MODE_DUST);

		final View co2DisplayModeView = mHolderView.findViewById(R.id.measure_display_menu_co2);
		co2DisplayModeView.setSelected(displayMode == ControlState.DISPLAY_MODE_CO2);

		final View tempHumidityDisplayModeView = mHolderView.findViewById(R.id.measure_display_menu_temp_humidity);
		tempHumidityDisplayModeView.setSelected(displayMode == ControlState.DISPLAY_MODE_TEMPERATURE_HUMIDITY);

		final View offDisplayModeView = mHolderView.findViewById(R.id.measure_display_menu_off);
		offDisplayModeView.setSelected(displayMode == ControlState.DISPLAY_MODE_OFF);
	}

	public void updateDust() {
		Trace.d("pm10:" + mAirCleaner.getPm10() + ", pm2:" + mAirCleaner.getPm2() + ", pm1:" + mAirCleaner.getPm1());
		final TextView dustText10 = (TextView)mHolderView.findViewById(R.id.indoor_pm10_value);
		// Concatenation prints the raw number with no unit or rounding; each icon below comes from
		// mapping the same value to a level through AirLevel.
		dustText10.setText("" + mAirCleaner.getPm10());
		final TextView dustText2 = (TextView)mHolderView.findViewById(R.id.indoor_pm2_value);
		dustText2.setText("" + mAirCleaner.getPm2());
		final TextView dustText1 = (TextView)mHolderView.findViewById(R.id.indoor_pm1_value);
		dustText1.setText("" + mAirCleaner.getPm1());

		int pm10Level = AirLevel.getPm10Level(mAirCleaner.getPm10());
		final View airStatusImage10 = mHolderView.findViewById(R.id.indoor_pm10_icon);
		airStatusImage10.setBackgroundResource(AirLevel.getLevelIcon(pm10Level));

		int pm2Level = AirLevel.getPm2Level(mAirCleaner.getPm2());
		final View airStatusImage2 = mHolderView.findViewById(R.id.indoor_pm2_icon);
		airStatusImage2.setBackgroundResource(AirLevel.getLevelIcon(pm2Level));

		int pm1Level = AirLevel.getPm1Level(mAirCleaner.getPm1());
		final View airStatusImage1 = mHolderView.findViewById(R.id.indoor_pm1_icon);
		airStatusImage1.setBackgroundResource(AirLevel.getLevelIcon(pm1Level));
	}

	public void updateCo2() {
		Trace.d("co2:" + mAirCleaner.getCo2());
		final TextView co2Text = (TextView)mHolderView.findViewById(R.id.indoor_co2_value);
		co2Text.setText("" + mAirCleaner.getCo2());

		int level = AirLevel.getCo2Level(mAirCleaner.getCo2());
		final View airStatusImage = mHolderView.findViewById(R.id.indoor_co2_icon);
		airStatusImage.setBackgroundResource(AirLevel.getLevelIcon(level));
	}

	public void updateSmell() {
		Trace.d("smell:" + mAirCleaner.getSmell());
		final View smellStatusImage = mHolderView.findViewById(R.id.indoor_smell_icon);
		// The smell value is passed straight to getLevelIcon as the level, with no AirLevel
		// mapping step as the other readings have.
		smellStatusImage.setBackgroundResource(AirLevel.getLevelIcon(mAirCleaner.getSmell()));
	}

	public void updateHumidity() {
		// %.1f rounds to one decimal in the default locale, e.g. 45.26 shows as 45.3 and the
		// decimal separator follows the locale.
		String humidityText = String.format("%.1f", mAirCleaner.getHumidity());
		Trace.d("humidity:" + mAirCleaner.getHumidity());
		int level = AirLevel.getHumidityLevel(mAirCleaner.getHumidity());
		final TextView humidityValueText = (TextView)mHolderView.findViewById(R.id.indoor_humidity_value);
		humidityValueText.setText(humidityText);

		final View humidityStatusImage = mHolderView.findViewById(R.id.indoor_humidity_icon);
		humidityStatusImage.setBackgroundResource(AirLevel.getHumidityLevelIcon(level));
	}

	public void updateTemperature() {
		String temperatureText;
		Trace.d("temperature:" + mAirCleaner.getTemperature());
		// Level and icon always use getTemperature(); only the shown number and unit icon switch
		// when the device reports Fahrenheit.
		int level = AirLevel.getTemperatureLevel(mAirCleaner.getTemperature());
		if (mAirCleaner.isTemperatureByFahrenheit()) {
			temperatureText = String.format("%.1f", mAirCleaner.getTemperatureByFahrenheit());
			mHolderView.findViewById(R.id.measure_temperature_unit).setBackgroundResource(R.drawable.indoor_cleanliness_temperature_fahrenheit_unit_icon);
		} else {
			temperatureText = String.format("%.1f", mAirCleaner.getTemperature());
			mHolderView.findViewById(R.id.measure_temperature_unit).setBackgroundResource(R.drawable.indoor_cleanliness_temperature_unit_icon);
		}

		final TextView temperatureValueText = (TextView)mHolderView.findViewById(R.id.indoor_temperature_value);
		temperatureValueText.setText(temperatureText);

		final View temperatureStatusImage = mHolderView.findViewById(R.id.indoor_temperature_icon);
		temperatureStatusImage.setBackgroundResource(AirLevel.getTemperatureLevelIcon(level));
	}

	public void updatePanelLightLevel(int lightLevel) {
		Trace.d("level:" + lightLevel);
		// Level 0 shows the off label at text_64; 1 to 10 show the number at text_72.
		// getDimensionPixelSize returns pixels, hence COMPLEX_UNIT_PX.
		if (lightLevel == 0) {
			String lightText = getString(R.string.label_off);
			final TextView lightValueText = (TextView)mHolderView.findViewById(R.id.measure_brightness_value);
			lightValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_64));
			lightValueText.setText(lightText);
		} else {
			final TextView lightValueText = (TextView)mHolderView.findViewById(R.id.measure_brightness_value);
			lightValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_72));
			lightValueText.setText(lightLevel + "");
		}
	}

	public boolean isControlAvailable() {
		return mAirCleaner.canControl();
	}

	/**
	 * Brightness shown on the panel and seek bar; it runs ahead of mAirCleaner's level while a
	 * change is pending and is reset from it otherwise.
	 */
	private int				mControlLightLevel;

	public void sendLightLevelRequest(int lightLevel) {
		Trace.d("level:" + lightLevel);
		// A request needs a level in 0..LIGHT_LEVEL_MAX, control allowed, and either a new level
		// or a pending change; the pending case lets a drag that ends on the device's level still
		// send.
		if (lightLevel >= 0 && lightLevel <= LIGHT_LEVEL_MAX && isControlAvailable()
				&& (mAirCleaner.getLightLevel() != lightLevel || mLightLevelHandling)) {
			mLightLevelHandling = true;
			// Cancelling first restarts the window, so after rapid taps the revert fires 3100 ms
			// after the last one.
			cancel(mLightLevelUpdater);
			// restore the device's level if no confirmation arrives in time
			postDelayed(mLightLevelUpdater, 3100);
			getRemoteController().sendChangeLightRequest(mAirCleaner, mAirCleaner.getLightMode(), lightLevel);
		} else {
			mLightLevelHandling = false;
			// nothing was sent, so the panel goes back to the device's level
			mLightLevelUpdater.run();
		}
	}

	/**
	 * True from a drag start or a sent request until the device confirms the level, the timeout
	 * fires or a request is refused; while true, device reports that differ from
	 * mControlLightLevel leave the panel alone.
	 */
	private boolean			mLightLevelHandling;

	/**
	 * Drops any pending change and redraws panel and seek bar from the level stored on
	 * mAirCleaner; run directly on a refused request or after the 3100 ms timeout.
	 */
	private Runnable mLightLevelUpdater = new Runnable() {

		@Override
		public void run() {
			mLightLevelHandling = false;
			mControlLightLevel = mAirCleaner.getLightLevel();
			updatePanelLightLevel(mControlLightLevel);
			final ExSeekBar seekbar = (ExSeekBar)mHolderView.findViewById(R.id.measure_brightness_seekbar);
			seekbar.setProgress(mControlLightLevel);
		}
	};

	@Override
	public void onBrokerConnected(String host, int port, String clientId) {
		super.onBrokerConnected(host, port, clientId);
	}

	@Override
	public void onNetworkDisconnected() {
		super.onNetworkDisconnected();
	}

	@Override
	public void onBrokerConnectionLost(String host, int port, String clientId) {
		super.onBrokerConnectionLost(host, port, clientId);
	}

	@Override
	public void onRemoteDeviceLost(String macAddress) {
		Trace.d();
		// Only a lost device whose address matches this holder's sends the user home.
		if (mAirCleaner.equalMacAddress(macAddress)) {
			changeViewHolder(HolderId.HOME, mAirCleaner);
		}
	}

	@Override
	public void onDeviceAirMeasureChanged(String macAddress, boolean isAirMeasure) {
		super.onDeviceAirMeasureChanged(macAddress, isAirMeasure);
		Trace.d("measure:" + isAirMeasure);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			// Stored before the check so isMeasureMode() sees the new flag and the home holder
			// gets the updated object.
			mAirCleaner.setAirMeasure(isAirMeasure);
			if (mAirCleaner.isMeasureMode() == false) {
				changeViewHolder(HolderId.HOME, mAirCleaner);
			}
		}
	}

	@Override
	public void onDevicePowerStateChanged(String macAddress, boolean isPowerOn) {
		super.onDevicePowerStateChanged(macAddress, isPowerOn);
		Trace.d("powerOn:" + isPowerOn);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			// Power state is stored first; the holder leaves for home whenever isMeasureMode()
			// then reads false.
			mAirCleaner.setPowerOn(isPowerOn);
			if (mAirCleaner.isMeasureMode() == false) {
				changeViewHolder(HolderId.HOME, mAirCleaner);
			}
		}
	}

	@Override
	public void onDeviceDisplayModeChanged(String deviceMacAddress, int displayMode) {
		super.onDeviceDisplayModeChanged(deviceMacAddress, displayMode);
		Trace.d("mode:" + displayMode);
		if (mAirCleaner.equalMacAddress(deviceMacAddress)) {
			mAirCleaner.setDisplayMode(displayMode);
			// The posted runnable reads the stored mode when it runs, so if several reports arrive
			// first the newest stored mode is drawn.
			this.post(new Runnable() {
				@Override
				public void run() {
					updatePanelDisplayMode(mAirCleaner.getDisplayMode());
				}
			});
		}
	}

	@Override
	public void	onDeviceLightChanged(String macAddress, int lightMode, final int lightLevel) {
		super.onDeviceLightChanged(macAddress, lightMode, lightLevel);
		Trace.d("lightMode:" + lightMode + ", level:" + lightLevel);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			// Stored before the mode check so the home holder, if switched to, sees the new light
			// values.
			mAirCleaner.setLightMode(lightMode);
			mAirCleaner.setLightLevel(lightLevel);
			if (mAirCleaner.isMeasureMode() == false) {
				changeViewHolder(HolderId.HOME, mAirCleaner);
			} else {
				this.post(new Runnable() {
					@Override
					public void run() {
						Trace.d("mLightLevelHandling:" + mLightLevelHandling + ", mControlLightLevel:" + mControlLightLevel + ", getLightLevel():" + mAirCleaner.getLightLevel());
						if (mLightLevelHandling) {
							// While a change is pending only a report equal to mControlLightLevel
							// ends it. Example: taps take 5 to 6 to 7; a report of 6 is ignored
							// and the panel keeps 7, and a report of 7 cancels the revert.
							if (mControlLightLevel == lightLevel) {
								mLightLevelHandling = false;
								cancel(mLightLevelUpdater);
								updatePanelLightLevel(mAirCleaner.getLightLevel());
								final ExSeekBar seekbar = (ExSeekBar)mHolderView.findViewById(R.id.measure_brightness_seekbar);
								seekbar.setProgress(mAirCleaner.getLightLevel());
							}
						} else {
							// With nothing pending the panel follows the device, including changes
							// made elsewhere.
							mControlLightLevel = lightLevel;
							updatePanelLightLevel(mAirCleaner.getLightLevel());
							final ExSeekBar seekbar = (ExSeekBar)mHolderView.findViewById(R.id.measure_brightness_seekbar);
							seekbar.setProgress(mAirCleaner.getLightLevel());
						}
					}
				});
			}
		}
	}

	@Override
	public void onDeviceSensorStateChanged(final String macAddress, AppDataFrame.SensorState sensorState) {
		super.onDeviceSensorStateChanged(macAddress, sensorState);
		Trace.d("deviceMacAddress:" + macAddress + ", sensorState:" + sensorState);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			// Stored before posting so updateMeasuredValues reads the new readings.
			mAirCleaner.setSensorState(sensorState);
			this.post(new Runnable() {
				@Override
				public void run() {
					// Any sensor reply ends the refresh spin, whether the poller or the refresh
					// button asked for it.
					showRefleshAnimation(false);
					updateMeasuredValues();
				}
			});
		}
	}

	@Override
	public void onDeviceState(String macAddress, final AppDataFrame.DeviceState deviceState) {
		super.onDeviceState(macAddress, deviceState);
		Trace.d("deviceState:" + deviceState);
		if (mAirCleaner.equalMacAddress(macAddress)) {
			mAirCleaner.setFirmwareVersion(deviceState.firmwareVersion);
			mAirCleaner.setControlState(deviceState.controlState);
			mAirCleaner.setSensorState(deviceState.sensorState);
			mAirCleaner.setVersionChecking(false);

			// Firmware, control and sensor state are stored before the mode check, so the home holder
			// receives the updated AirCleaner.
			if (mAirCleaner.isMeasureMode() == false) {
				changeViewHolder(HolderId.HOME, mAirCleaner);
			} else {
				this.post(new Runnable() {
					@Override
					public void run() {
						// Readings are redrawn from the stored sensor state; the light branch
						// matches onDeviceLightChanged but compares with
						// mAirCleaner.getLightLevel() after the new control state is stored.
						updateMeasuredValues();
						Trace.d("mLightLevelHandling:" + mLightLevelHandling + ", mControlLightLevel:" + mControlLightLevel + ", getLightLevel():" + mAirCleaner.getLightLevel());
						if (mLightLevelHandling) {
							if (mControlLightLevel == mAirCleaner.getLightLevel()) {
								mLightLevelHandling = false;
								cancel(mLightLevelUpdater);
								updatePanelLightLevel(mAirCleaner.getLightLevel());
								final ExSeekBar seekbar = (ExSeekBar)mHolderView.findViewById(R.id.measure_brightness_seekbar);
								seekbar.setProgress(mAirCleaner.getLightLevel());
							}
						} else {
							mControlLightLevel = mAirCleaner.getLightLevel();
							updatePanelLightLevel(mAirCleaner.getLightLevel());
							final ExSeekBar seekbar = (ExSeekBar)mHolderView.findViewById(R.id.measure_brightness_seekbar);
							seekbar.setProgress(mAirCleaner.getLightLevel());
						}
					}
				});
			}
		}
	}

	public void showPm10Guide() {
		// Does nothing while another guide is showing; gauge, color and text are a snapshot taken
		// now and aren't refreshed by later readings.
		if (mGuideDialog == null) {
			// The level picks the gauge color and message text; levelPercent places the gauge.
			int level = AirLevel.getPm10Level(mAirCleaner.getPm10());
			int levelPercent = AirLevel.getPm10LevelPercent(mAirCleaner.getPm10());
			String levelText = getString(AirLevel.getLevelStringResource(level));

			mGuideDialog = new GuideDialog(getContext());
			mGuideDialog.setGuideTitle(getString(R.string.label_dust_pm10));
			mGuideDialog.setGaugePercent(levelPercent);
			mGuideDialog.setGaugeColor(AirLevel.getLevelColor(level));
			mGuideDialog.setGaugeText("" + mAirCleaner.getPm10());
			String message = String.format(getString(R.string.format_dust_pm10_status), levelText);
			mGuideDialog.setGuideMessage(message);
			mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_dust_range_bar);
			// Clearing the field on dismiss lets the next info tap open a dialog again.
			mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mGuideDialog = null;
				}
			});
			mGuideDialog.show();
		}
	}

	public void showPm2Guide() {
		// Same flow as showPm10Guide, using the pm2 value, its level functions and the fine
		// particle range bar.
		if (mGuideDialog == null) {
			int level = AirLevel.getPm2Level(mAirCleaner.getPm2());
			int levelPercent = AirLevel.getPm2LevelPercent(mAirCleaner.getPm2());
			String levelText = getString(AirLevel.getLevelStringResource(level));

			mGuideDialog = new GuideDialog(getContext());
			mGuideDialog.setGuideTitle(getString(R.string.label_dust_pm2));
			mGuideDialog.setGaugePercent(levelPercent);
			mGuideDialog.setGaugeColor(AirLevel.getLevelColor(level));
			mGuideDialog.setGaugeText("" + mAirCleaner.getPm2());
			String message = String.format(getString(R.string.format_dust_pm2_status), levelText);
			mGuideDialog.setGuideMessage(message);
			mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_fine_particulate_matter_range_bar);
			mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mGuideDialog = null;
				}
			});
			mGuideDialog.show();
		}
	}

	public void showPm1Guide() {
		// Same flow as showPm10Guide, using the pm1 value; it shares the pm2 range bar image.
		if (mGuideDialog == null) {
			int level = AirLevel.getPm1Level(mAirCleaner.getPm1());
			int levelPercent = AirLevel.getPm1LevelPercent(mAirCleaner.getPm1());
			String levelText = getString(AirLevel.getLevelStringResource(level));

			mGuideDialog = new GuideDialog(getContext());
			mGuideDialog.setGuideTitle(getString(R.string.label_dust_pm1));
			mGuideDialog.setGaugePercent(levelPercent);
			mGuideDialog.setGaugeColor(AirLevel.getLevelColor(level));
			mGuideDialog.setGaugeText("" + mAirCleaner.getPm1());
			String message = String.format(getString(R.string.format_dust_pm1_status), levelText);
			mGuideDialog.setGuideMessage(message);
			mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_fine_particulate_matter_range_bar);
			mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mGuideDialog = null;
				}
			});
			mGuideDialog.show();
		}
	}

	public void showCo2Guide() {
		// Same flow as showPm10Guide, using the co2 value and its own range bar.
		if (mGuideDialog == null) {
			int level = AirLevel.getCo2Level(mAirCleaner.getCo2());
			int levelPercent = AirLevel.getCo2LevelPercent(mAirCleaner.getCo2());
			String levelText = getString(AirLevel.getLevelStringResource(level));

			mGuideDialog = new GuideDialog(getContext());
			mGuideDialog.setGuideTitle(getString(R.string.label_co2_kor));
			mGuideDialog.setGaugePercent(levelPercent);
			mGuideDialog.setGaugeColor(AirLevel.getLevelColor(level));
			mGuideDialog.setGaugeText("" + mAirCleaner.getCo2());
			String message = String.format(getString(R.string.format_co2_status), levelText);
			mGuideDialog.setGuideMessage(message);
			mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_carbon_dioxide_range_bar);
			mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mGuideDialog = null;
				}
			});
			mGuideDialog.show();
		}
	}

	public void showHumidityGuide() {
		if (mGuideDialog == null) {
			int level = AirLevel.getHumidityLevel(mAirCleaner.getHumidity());
			// Humidity uses its own level, string and color functions in AirLevel rather than the
			// shared ones.
			int levelPercent = AirLevel.getHumidityLevelPercent(mAirCleaner.getHumidity());
			String levelText = getString(AirLevel.getHumidityLevelStringResource(level));

			mGuideDialog = new GuideDialog(getContext());
			mGuideDialog.setGuideTitle(getString(R.string.label_humidity));
			mGuideDialog.setGaugePercent(levelPercent);
			mGuideDialog.setGaugeColor(AirLevel.getHumidityLevelColor(level));
			// Unlike the panel, the gauge text isn't rounded: concatenation prints the double in
			// full, so 45.25 shows as 45.25 here and 45.3 on the panel.
			mGuideDialog.setGaugeText("" + mAirCleaner.getHumidity());
			String message = String.format(getString(R.string.format_humidity_status), levelText);
			mGuideDialog.setGuideMessage(message);
			mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_humidity_range_bar);
			mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mGuideDialog = null;
				}
			});
			mGuideDialog.show();
		}
	}

	public void showTemperatureGuide() {
		if (mGuideDialog == null) {
			// Level and gauge percent come from getTemperature() in both units; the Fahrenheit
			// branch changes only the gauge text, unit label and range bar.
			int level = AirLevel.getTemperatureLevel(mAirCleaner.getTemperature());
			int levelPercent = AirLevel.getTemperatureLevelPercent(mAirCleaner.getTemperature());
			String levelText = getString(AirLevel.getTemperatureLevelStringResource(level));

			mGuideDialog = new GuideDialog(getContext());
			mGuideDialog.setGuideTitle(getString(R.string.label_temperature));
			mGuideDialog.setGaugePercent(levelPercent);
			mGuideDialog.setGaugeColor(AirLevel.getTemperatureLevelColor(level));
			String gaugeText;
			if (mAirCleaner.isTemperatureByFahrenheit()) {
				gaugeText = String.format("%.1f", mAirCleaner.getTemperatureByFahrenheit()) + getString(R.string.label_temperature_unit_fahrenheit);
				mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_temperature_fahrenheit_range_bar);
			} else {
				gaugeText = String.format("%.1f", mAirCleaner.getTemperature()) + getString(R.string.label_temperature_unit_celsius);
				mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_temperature_range_bar);
			}

			mGuideDialog.setGaugeText(gaugeText);
			String message = String.format(getString(R.string.format_temperature_status), levelText);
			mGuideDialog.setGuideMessage(message);
			mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mGuideDialog = null;
				}
			});
			mGuideDialog.show();
		}
	}

	/**
	 * Dialog holding a title, circular gauge, gauge value, message and range image; each setter
	 * writes one of these views, so they can be called in any order after construction.
	 */
	private class GuideDialog extends AppDialog {

		public GuideDialog(Context context) {
			super(context);
			init();
		}

		private TextView		title;
		private CircleGauge		gauge;
		private TextView		gaugeValue;
		private TextView		guideMessage;
		private View			levelImage;

		private void init() {
			// Fills the width and wraps the height; the close button, back and outside touches all
			// dismiss it, which fires the holder's dismiss listener.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			setContentView(LayoutInflater.from(getContext()).inflate(R.layout.indoor_guide_dialog, null), params);
			findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			setCancelable(true);
			setCanceledOnTouchOutside(true);

			// Views are looked up once after setContentView, which must come first for
			// findViewById to find them.
			title = (TextView)findViewById(R.id.indoor_guide_title);
			gauge = (CircleGauge)findViewById(R.id.indoor_guide_gauge);
			gaugeValue = (TextView)findViewById(R.id.indoor_guide_gauge_value);
			guideMessage  = (TextView)findViewById(R.id.indoor_guide_message);
			levelImage = findViewById(R.id.indoor_guide_level_image);
		}

		public void setGuideTitle(String titleText) {
			title.setText(titleText);
		}

		public void setGaugePercent(int percent) {
			gauge.setPercent(percent);
		}

		public void setGaugeColor(int color) {
			gauge.setGaugeColor(color);
		}

		public void setGaugeText(String text) {
			gaugeValue.setText(text);
		}

		public void setGuideMessage(String message) {
			guideMessage.setText(message);
		}

		public void setLevelImage(int resId) {
			levelImage.setBackgroundResource(resId);
		}
	}

	public void	showLightHelpDialog() {
		// One help dialog at a time; a call while it's open does nothing, and the dismiss listener
		// allows a new one.
		if (mLightColorHelpDialog == null) {
			mLightColorHelpDialog = new LightColorHelpDialog(getContext());
			mLightColorHelpDialog.setCancelable(true);
			mLightColorHelpDialog.setCanceledOnTouchOutside(true);
			mLightColorHelpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mLightColorHelpDialog = null;
				}
			});
			Trace.d("mLightColorHelpDialog show");
			mLightColorHelpDialog.show();
		}
	}

	private Runnable sensorUpdater = new Runnable() {

		@Override
		public void run() {
			// Example: a send at 100000 stores that time; ticks through 160000 skip because the
			// check is strict, and the tick at 161000 sends, so with exact 1000 ms ticks routine
			// requests repeat every 61,000 ms.
			long now = System.currentTimeMillis();
			Trace.d("sensorUpdater - now:" + now + ", mSensorUpdateTime:" + mSensorUpdateTime);
			if (mSensorUpdateTime + SENSOR_UPDATE_INTERVAL < now) {
				mSensorUpdateTime = now;
				Trace.d("sensorUpdater - sendSensorStateRequest()");
				getRemoteController().sendSensorStateRequest(mAirCleaner);
			} else {
				// no readings yet: keep asking on every tick
				if (mAirCleaner.getPm10() == 0 && mAirCleaner.getPm2() == 0 && mAirCleaner.getPm1() == 0 && mAirCleaner.getCo2() == 0) {
					mSensorUpdateTime = now;
					Trace.d("sensorUpdater - sendSensorStateRequest()");
					getRemoteController().sendSensorStateRequest(mAirCleaner);
				}
			}

			// Cancelling before reposting keeps one pending tick even if startSensorStateUpdater
			// also posted one.
			cancel(sensorUpdater);
			postDelayed(sensorUpdater, SENSOR_UPDATE_INTERVAL_FAST);
		}
	};

	/**
	 * Time of the last sensor request in milliseconds; stop and start don't reset it, so
	 * reattaching within 60,000 ms sends nothing unless all four readings are still zero.
	 */
	private long mSensorUpdateTime = 0;
	
	public void startSensorStateUpdater() {
		// Cancelling first means a second start leaves one tick chain, not two.
		cancel(sensorUpdater);
		post(sensorUpdater);
	}

	public void stopSensorStateUpdater() {
		cancel(sensorUpdater);
	}

	private void showRefleshAnimation(boolean enabled) {
		Trace.d("show:" + enabled);
		if (enabled) {
			// Reset rewinds the shared animation so a repeated tap starts a fresh rotation.
			mLoadingAnimation.reset();
			View refleshImage = mHolderView.findViewById(R.id.measure_reflesh_icon);
			refleshImage.startAnimation(mLoadingAnimation);
		} else {
			View refleshImage = mHolderView.findViewById(R.id.measure_reflesh_icon);
			// setAnimation(null) detaches the rotation from the icon once sensor data arrives.
			refleshImage.setAnimation(null);
		}
	}
}
