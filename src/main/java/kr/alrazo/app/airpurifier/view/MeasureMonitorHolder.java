/*
 * Shows the indoor readings of one air cleaner (three dust sizes, CO2, smell, humidity and
 * temperature) on a holder screen and keeps them current. Device callbacks whose MAC address
 * matches write into the shared AirCleaner, and updateMeasuredValues then redraws every row from
 * that object; callbacks for other devices are ignored. A self-rescheduling runnable asks the
 * device for fresh sensor data while the screen is attached, and the refresh control asks on
 * demand. Tapping an info row opens a gauge dialog, one at a time. Leaving for the home or graph
 * holder passes the same AirCleaner object on, so values stored here are seen there.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zenledex.lib.util.Trace;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AirLevel;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDialog;
import kr.alrazo.app.airpurifier.LightColorHelpDialog;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.chart.CircleGauge;

/**
 * Holder for the measurement screen; createView must run before showRefleshAnimation, because the
 * rotate animation it uses is loaded there.
 */
public class MeasureMonitorHolder extends ViewHolder {
    public static final String TAG = MeasureMonitorHolder.class.getSimpleName();
    /**
     * Periodic request period in milliseconds: the loop sends a sensor request at most once a
     * minute while readings are non-zero.
     */
    private final static long    SENSOR_UPDATE_INTERVAL = 60000;
    /**
     * Tick period in milliseconds of sensorUpdater: it wakes every second and decides on each tick
     * whether a request is due.
     */
    private final static long    SENSOR_UPDATE_INTERVAL_FAST = 1000;
    private Animation mLoadingAnimation;
    /**
     * Holds the one open guide dialog, or null; the show methods use null as "none open", and each
     * dialog's dismiss listener sets it back to null.
     */
    private GuideDialog mGuideDialog;
    private LightColorHelpDialog mLightColorHelpDialog;
    /**
     * The device whose readings this screen shows; the update, guide and callback methods read it
     * directly, so an AirCleaner is expected as the holder's data.
     */
    private AirCleaner mAirCleaner;

    public MeasureMonitorHolder(AppActivity appActivity, Object data) {
        super(appActivity, HolderId.MEASURE_MONITOR, data);
        // Any data that is not an AirCleaner, null included, leaves mAirCleaner null rather than
        // failing the cast.
        if (data != null && data instanceof AirCleaner) {
            mAirCleaner = (AirCleaner)data;
        } else {
            mAirCleaner = null;
        }
    }

    @Override
    protected View createView() {
        // Inflated without a parent, and every tappable view gets the one shared mClickListener,
        // which tells them apart by view id.
        final View view = mInflater.inflate(R.layout.holder_measure_monitor,null);
        view.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);

        view.findViewById(R.id.measure_reflesh_text).setOnClickListener(mClickListener);
        view.findViewById(R.id.measure_reflesh_icon).setOnClickListener(mClickListener);

        view.findViewById(R.id.measure_info_pm10).setOnClickListener(mClickListener);
        view.findViewById(R.id.measure_info_pm2).setOnClickListener(mClickListener);
        view.findViewById(R.id.measure_info_pm1).setOnClickListener(mClickListener);
        view.findViewById(R.id.measure_info_co2).setOnClickListener(mClickListener);

        view.findViewById(R.id.measure_info_humidity).setOnClickListener(mClickListener);
        view.findViewById(R.id.measure_info_temperature).setOnClickListener(mClickListener);
        view.findViewById(R.id.measure_monitor_graph).setOnClickListener(mClickListener);

        Trace.d("mAirCleaner:" + mAirCleaner);
        // Loaded once per view; showRefleshAnimation resets and reuses this same instance on each
        // refresh tap.
        mLoadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        return view;
    }

    @Override
    public void onViewAttached(View view) {
        Trace.d();
        // The loop is started before the first draw; its first run is handed to post, so the
        // values drawn below come from whatever mAirCleaner already holds.
        startSensorStateUpdater();
        updateMeasuredValues();
    }

    @Override
    public boolean onBackPressed() {
        // The back key is always consumed here and handled by returning to the previous holder in
        // the activity's history.
        mActivity.backHolderHistory();
        return true;
    }

    @Override
    public void onDestroy() {
        // Stopping the loop first keeps sensorUpdater from sending further requests for a screen
        // that is going away.
        stopSensorStateUpdater();
        // An open guide or light help dialog must not stay over the next screen.
        if (mGuideDialog != null) {
            mGuideDialog.dismiss();
        }
        if (mLightColorHelpDialog != null) {
            mLightColorHelpDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Redraws each row from the current fields of mAirCleaner; it does no network work, so callers
     * store new device data before calling it.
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

    public void updateAirQuality() {

    }

    /**
     * Each dust size is shown as its raw number plus an icon; the number is turned into a level by
     * its own AirLevel scale (pm10, pm2, pm1) and the level into an icon.
     */
    public void updateDust() {
        Trace.d("pm10:" + mAirCleaner.getPm10()
                + ", pm2:" + mAirCleaner.getPm2()
                + ", pm1:" + mAirCleaner.getPm1());
        //미세먼지
        ((TextView)mHolderView.findViewById(R.id.indoor_pm10_value)).setText("" + mAirCleaner.getPm10());
        //초미세먼지
        ((TextView)mHolderView.findViewById(R.id.indoor_pm2_value)).setText("" + mAirCleaner.getPm2());
        //극초미세먼지
        ((TextView)mHolderView.findViewById(R.id.indoor_pm1_value)).setText("" + mAirCleaner.getPm1());

        int pm10Level = AirLevel.getPm10Level(mAirCleaner.getPm10());
        mHolderView.findViewById(R.id.indoor_pm10_icon)
                .setBackgroundResource(AirLevel.getLevelIcon(pm10Level));

        int pm2Level = AirLevel.getPm2Level(mAirCleaner.getPm2());
        mHolderView.findViewById(R.id.indoor_pm2_icon)
                .setBackgroundResource(AirLevel.getLevelIcon(pm2Level));

        int pm1Level = AirLevel.getPm1Level(mAirCleaner.getPm1());
        mHolderView.findViewById(R.id.indoor_pm1_icon)
                .setBackgroundResource(AirLevel.getLevelIcon(pm1Level));
    }

    /**
     * Same pattern as the dust rows: raw CO2 number as text, then a level from the CO2 scale
     * drives the icon.
     */
    public void updateCo2() {
        Trace.d("co2:" + mAirCleaner.getCo2());
        ((TextView)mHolderView.findViewById(R.id.indoor_co2_value))
                .setText("" + mAirCleaner.getCo2());

        int co2Level = AirLevel.getCo2Level(mAirCleaner.getCo2());
        mHolderView.findViewById(R.id.indoor_co2_icon)
                .setBackgroundResource(AirLevel.getLevelIcon(co2Level));
    }

    /**
     * Unlike the other rows, the smell value is passed straight to getLevelIcon as a level, with
     * no AirLevel conversion step and no number shown.
     */
    public void updateSmell() {
        Trace.d("smell:" + mAirCleaner.getSmell());
        mHolderView.findViewById(R.id.indoor_smell_icon)
                .setBackgroundResource(AirLevel.getLevelIcon(mAirCleaner.getSmell()));
    }


    public void updateHumidity() {
        //습도 표시 이중 소수점 (60.0)
        final String humidity = String.format("%.1f", mAirCleaner.getHumidity());

        Trace.d("humidity:" + mAirCleaner.getHumidity());
        // Humidity uses its own level scale and its own icon set, not the shared getLevelIcon.
        int humidityLevel = AirLevel.getHumidityLevel(mAirCleaner.getHumidity());
        ((TextView)mHolderView.findViewById(R.id.indoor_humidity_value))
                .setText(humidity);

        mHolderView.findViewById(R.id.indoor_humidity_icon)
                .setBackgroundResource(AirLevel.getHumidityLevelIcon(humidityLevel));
    }

    public void updateTemperature() {
        String temperatureText;

        Trace.d("temperature:" + mAirCleaner.getTemperature());
        // The level, and so the icon, is always taken from the Celsius reading; the unit setting
        // below changes only the shown number and the unit image.
        int temperatureLevel = AirLevel.getTemperatureLevel(mAirCleaner.getTemperature());

        // With Fahrenheit selected the text comes from getTemperatureByFahrenheit, for example
        // 77.0 next to the Fahrenheit unit icon; otherwise the Celsius value, such as 25.0.
        if (mAirCleaner.isTemperatureByFahrenheit()){
            //화씨
            temperatureText = String.format("%.1f", mAirCleaner.getTemperatureByFahrenheit());
            mHolderView.findViewById(R.id.measure_temperature_unit)
                    .setBackgroundResource(R.drawable.indoor_cleanliness_temperature_fahrenheit_unit_icon);
        }else{
            //섭씨
            temperatureText = String.format("%.1f", mAirCleaner.getTemperature());
            mHolderView.findViewById(R.id.measure_temperature_unit)
                    .setBackgroundResource(R.drawable.indoor_cleanliness_temperature_unit_icon);
        }

        ((TextView)mHolderView.findViewById(R.id.indoor_temperature_value))
                .setText(temperatureText);

        mHolderView.findViewById(R.id.indoor_temperature_icon)
                .setBackgroundResource(AirLevel.getTemperatureLevelIcon(temperatureLevel));

    }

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
        // Only the loss of this screen's own device matters; it then leaves for the home holder
        // with the same AirCleaner object.
        if (mAirCleaner.equalMacAddress(macAddress)){
            changeViewHolder(HolderId.HOME, mAirCleaner);
        }
    }

    @Override
    public void onDeviceAirMeasureChanged(String macAddress, boolean measure) {
        super.onDeviceAirMeasureChanged(macAddress, measure);
        Trace.d("measure:" + measure);
        // The new state is stored on mAirCleaner before switching, because the same object is
        // handed to the home holder.
        if (mAirCleaner.equalMacAddress(macAddress)){
            mAirCleaner.setAirMeasure(measure);
            // This screen only stays up in cleaner mode. Otherwise it leaves for the home holder.
            if (!mAirCleaner.isCleanerMode()){
                changeViewHolder(HolderId.HOME, mAirCleaner);
            }
        }
    }

    //보유 기기의 전원 상태 변화를 통보 받는다.
    @Override
    public void onDevicePowerStateChanged(String macAddress, boolean powerOn) {
        // The base class is told first; then the new power state is stored on the shared object
        // before any switch, so the home holder sees it.
        super.onDevicePowerStateChanged(macAddress, powerOn);
        Trace.d("powerOn:" + powerOn);
        if (mAirCleaner.equalMacAddress(macAddress)){
            mAirCleaner.setPowerOn(powerOn);
            // Nothing is redrawn here in cleaner mode; only leaving the screen depends on the new
            // state.
            if (!mAirCleaner.isCleanerMode()){
                changeViewHolder(HolderId.HOME, mAirCleaner);
            }
        }
    }

    @Override
    public void onDeviceLightChanged(String macAddress, int lightMode, int lightLevel) {
        super.onDeviceLightChanged(macAddress, lightMode, lightLevel);
        Trace.d("lightMode:" + lightMode + ", level:" + lightLevel);

        // No view on this screen shows light settings, so in cleaner mode the new mode and level
        // are only stored.
        if (mAirCleaner.equalMacAddress(macAddress)){
            //불빛 설정 변경
            mAirCleaner.setLightMode(lightMode);
            mAirCleaner.setLightLevel(lightLevel);

            if (!mAirCleaner.isCleanerMode()){
                changeViewHolder(HolderId.HOME, mAirCleaner);
            }
        }

    }

    @Override
    public void onDeviceSensorStateChanged(String macAddress, AppDataFrame.SensorState sensorState) {
        super.onDeviceSensorStateChanged(macAddress, sensorState);
        Trace.d("deviceMacAddress:" + macAddress + ", sensorState:" + sensorState);
        if (mAirCleaner.equalMacAddress(macAddress)){
            // The readings are stored before the redraw is queued, so the posted runnable draws
            // the new values.
            mAirCleaner.setSensorState(sensorState);
            // View work goes through post instead of running inside the device callback.
            post(new Runnable() {
                @Override
                public void run() {
                    // Stops the refresh icon that a tap on the refresh control started, since a
                    // reply for this device has now arrived.
                    showRefleshAnimation(false);
                    updateMeasuredValues();
                }
            });

        }

    }

    @Override
    public void onDeviceState(String deviceMacAddress, AppDataFrame.DeviceState deviceState) {
        super.onDeviceState(deviceMacAddress, deviceState);
        Trace.d("deviceState:" + deviceState);
        // Copies the full device state and clears the version-checking flag. It then either
        // redraws in place (cleaner mode) or leaves for the home holder.
        if (mAirCleaner.equalMacAddress(deviceMacAddress)){
            // All three parts of the device state are copied before the branch, so both the redraw
            // and the home holder see the same data.
            mAirCleaner.setFirmwareVersion(deviceState.firmwareVersion);
            mAirCleaner.setControlState(deviceState.controlState);
            mAirCleaner.setSensorState(deviceState.sensorState);
            mAirCleaner.setVersionChecking(false);
            if (mAirCleaner.isCleanerMode()){
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateMeasuredValues();
                    }
                });
            }else{
                changeViewHolder(HolderId.HOME, mAirCleaner);
            }

        }
    }

    /**
     * Opens only when no guide is already showing: a second tap while one is open does nothing.
     * The dialog is filled once from current values and is not updated if new readings arrive
     * while it is open.
     */
    public void showPm10Guide() {
        if (mGuideDialog == null) {
            // The level picks the status word and gauge color, while the percent sets how full the
            // circle gauge is; both come from the pm10 scale of AirLevel.
            int pm10Level = AirLevel.getPm10Level(mAirCleaner.getPm10());
            int pm10LevelPercent = AirLevel.getPm10LevelPercent(mAirCleaner.getPm10());
            String status = getString(AirLevel.getLevelStringResource(pm10Level));
            mGuideDialog = new GuideDialog(getContext());
            mGuideDialog.setGuideTitle(getString(R.string.label_dust_pm10));
            mGuideDialog.setGaugePercent(pm10LevelPercent);
            mGuideDialog.setGaugeColor(AirLevel.getLevelColor(pm10Level));

            //make dust value text
            final String gaugeText = "" + mAirCleaner.getPm10();
            mGuideDialog.setGaugeText(gaugeText);

            //make dust status message
            final String message = String.format(getString(R.string.format_dust_pm10_status), status);
            mGuideDialog.setGuideMessage(message);

            mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_dust_range_bar);
            // Clearing the field on dismiss lets the next tap build a fresh dialog with the
            // then-current readings; close button, outside touch and back all end here.
            mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mGuideDialog = null;
                }
            });
            mGuideDialog.show();
        }
    }

    /**
     * Same steps as showPm10Guide, but with the pm2 scale, pm2 title and message format.
     */
    public void showPm2Guide() {
        if (mGuideDialog == null) {
            int pm2Level = AirLevel.getPm2Level(mAirCleaner.getPm2());
            int pm2LevelPercent = AirLevel.getPm2LevelPercent(mAirCleaner.getPm2());
            String status = getString(AirLevel.getLevelStringResource(pm2Level));
            mGuideDialog = new GuideDialog(getContext());
            mGuideDialog.setGuideTitle(getString(R.string.label_dust_pm2));
            mGuideDialog.setGaugePercent(pm2LevelPercent);
            mGuideDialog.setGaugeColor(AirLevel.getLevelColor(pm2Level));

            //make dust value text
            final String gaugeText = "" + mAirCleaner.getPm2();
            mGuideDialog.setGaugeText(gaugeText);

            //make dust status message
            final String message = String.format(getString(R.string.format_dust_pm2_status), status);
            mGuideDialog.setGuideMessage(message);

            // pm2 and pm1 share this one range bar image.
            mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_fine_particulate_matter_range_bar);
            mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mGuideDialog = null;
                }
            });
            mGuideDialog.show();
        }
    }

    /**
     * Same steps as showPm10Guide, but with the pm1 scale, pm1 title and message format.
     */
    public void showPm1Guide() {
        if (mGuideDialog == null) {
            int pm1Level = AirLevel.getPm1Level(mAirCleaner.getPm1());
            int pm1LevelPercent = AirLevel.getPm1LevelPercent(mAirCleaner.getPm1());
            String status = getString(AirLevel.getLevelStringResource(pm1Level));
            mGuideDialog = new GuideDialog(getContext());
            mGuideDialog.setGuideTitle(getString(R.string.label_dust_pm1));
            mGuideDialog.setGaugePercent(pm1LevelPercent);
            mGuideDialog.setGaugeColor(AirLevel.getLevelColor(pm1Level));

            //make dust value text
            final String gaugeText = "" + mAirCleaner.getPm1();
            mGuideDialog.setGaugeText(gaugeText);

            //make dust status message
            final String message = String.format(getString(R.string.format_dust_pm1_status), status);
            mGuideDialog.setGuideMessage(message);

            mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_fine_particulate_matter_range_bar);
            mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mGuideDialog = null;
                }
            });
            mGuideDialog.show();
        }
    }

    /**
     * Same steps as the dust guides, but with the CO2 scale, title, message format and range bar.
     */
    public void showCo2Guide() {
        if (mGuideDialog == null) {
            int co2Level = AirLevel.getCo2Level(mAirCleaner.getCo2());
            int co2LevelPercent = AirLevel.getCo2LevelPercent(mAirCleaner.getCo2());
            String status = getString(AirLevel.getLevelStringResource(co2Level));
            mGuideDialog = new GuideDialog(getContext());
            mGuideDialog.setGuideTitle(getString(R.string.label_co2_kor));
            mGuideDialog.setGaugePercent(co2LevelPercent);
            mGuideDialog.setGaugeColor(AirLevel.getLevelColor(co2Level));

            //make co2 value text
            final String gaugeText = "" + mAirCleaner.getCo2();
            mGuideDialog.setGaugeText(gaugeText);

            //make co2 status message
            final String message = String.format(getString(R.string.format_co2_status), status);
            mGuideDialog.setGuideMessage(message);

            mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_carbon_dioxide_range_bar);
            mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mGuideDialog = null;
                }
            });
            mGuideDialog.show();
        }
    }

    /**
     * Humidity has its own level, percent, status string and color functions in AirLevel, unlike
     * the dust and CO2 guides, which share getLevelColor and getLevelStringResource.
     */
    public void showHumidityGuide() {
        if (mGuideDialog == null) {
            int humidityLevel = AirLevel.getHumidityLevel(mAirCleaner.getHumidity());
            int humidityLevelPercent = AirLevel.getHumidityLevelPercent(mAirCleaner.getHumidity());
            String status = getString(AirLevel.getHumidityLevelStringResource(humidityLevel));

            mGuideDialog = new GuideDialog(getContext());
            mGuideDialog.setGuideTitle(getString(R.string.label_humidity));

            mGuideDialog.setGaugePercent(humidityLevelPercent);
            mGuideDialog.setGaugeColor(AirLevel.getHumidityLevelColor(humidityLevel));

            //make humidity value text
            final String gaugeText = "" + mAirCleaner.getHumidity();
            mGuideDialog.setGaugeText(gaugeText);
            //make humidity status message
            final String message = String.format(getString(R.string.format_humidity_status), status);
            mGuideDialog.setGuideMessage(message);

            mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_humidity_range_bar);
            mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mGuideDialog = null;
                }
            });
            mGuideDialog.show();
        }
    }

    public void showTemperatureGuide() {
        if (mGuideDialog == null) {
            // Level and percent are always taken from the Celsius reading, so the gauge fill and
            // color are the same whichever unit is shown.
            int temperatureLevel = AirLevel.getTemperatureLevel(mAirCleaner.getTemperature());
            int temperatureLevelPercent = AirLevel.getTemperatureLevelPercent(mAirCleaner.getTemperature());
            String status = getString(AirLevel.getTemperatureLevelStringResource(temperatureLevel));

            mGuideDialog = new GuideDialog(getContext());
            mGuideDialog.setGuideTitle(getString(R.string.label_temperature));

            mGuideDialog.setGaugePercent(temperatureLevelPercent);
            mGuideDialog.setGaugeColor(AirLevel.getTemperatureLevelColor(temperatureLevel));

            //make temperature value text
            final String gaugeText;
            // Only the text and the range bar image follow the unit setting; the text gets one
            // decimal plus the unit label, for example 77.0 followed by the Fahrenheit label.
            if (mAirCleaner.isTemperatureByFahrenheit()){
                gaugeText = String.format("%.1f", mAirCleaner.getTemperatureByFahrenheit())
                        + getString(R.string.label_temperature_unit_fahrenheit);
                mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_temperature_fahrenheit_range_bar);
            }else{
                gaugeText = String.format("%.1f", mAirCleaner.getTemperature())
                        + getString(R.string.label_temperature_unit_celsius);
                mGuideDialog.setLevelImage(R.drawable.indoor_cleanliness_temperature_range_bar);

            }

            mGuideDialog.setGaugeText(gaugeText);
            //make temperature status message
            final String message = String.format(getString(R.string.format_temperature_status), status);
            mGuideDialog.setGuideMessage(message);

            mGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mGuideDialog = null;
                }
            });
            mGuideDialog.show();
        }
    }

    /**
     * Same one-at-a-time pattern as the guide dialogs, with its own field, so a light help dialog
     * and a guide dialog can be open together.
     */
    public void showLightHelpDialog() {
        if (mLightColorHelpDialog == null){
            mLightColorHelpDialog = new LightColorHelpDialog(getContext());
            mLightColorHelpDialog.setCancelable(true);
            mLightColorHelpDialog.setCanceledOnTouchOutside(true);
            // Clearing the field on dismiss allows the next call to open it again.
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

    /**
     * Shared by every view wired in createView; ids not listed fall through to the default case
     * and do nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch(id){
                case R.id.actionbar_back_button:
                    goBackHolder();
                    break;

                // Both the icon and its label do the same thing: start the spinner and request
                // sensor data now. This does not touch mSensorUpdateTime, so the periodic
                // one-minute schedule runs on unchanged.
                case R.id.measure_reflesh_icon:
                case R.id.measure_reflesh_text:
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

                // Moves to the graph holder, passing the same AirCleaner object.
                case R.id.measure_monitor_graph:
                    changeViewHolder(HolderId.GRAPH, mAirCleaner);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Dialog that shows one reading as a circle gauge with its value, a title, a status message
     * and a range bar image; views are bound once in init, and the setters only forward to them.
     */
    private class GuideDialog extends AppDialog {
        private CircleGauge gauge;
        private TextView gaugeValue;
        private TextView guideMessage;
        private TextView title;
        private View levelImage;
        public GuideDialog(Context context) {
            super(context);
            // init must run in the constructor, because every setter below uses a view field that
            // init assigns.
            init();
        }

        private void init() {
            // Full width and only as tall as the content needs.
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            View layout = LayoutInflater.from(getContext()).inflate(R.layout.indoor_guide_dialog, null);
            setContentView(layout, params);
            // The close button, outside touches and back (cancelable) all dismiss the dialog,
            // which runs the dismiss listener that the show methods set.
            findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            title = (TextView)findViewById(R.id.indoor_guide_title);
            gauge = (CircleGauge)findViewById(R.id.indoor_guide_gauge);
            gaugeValue = (TextView)findViewById(R.id.indoor_guide_gauge_value);
            guideMessage  = (TextView)findViewById(R.id.indoor_guide_message);
            levelImage  = findViewById(R.id.indoor_guide_level_image);

        }

        public void setGuideTitle(String value) {
            title.setText(value);
        }

        public void setGaugePercent(int value) {
            gauge.setPercent(value);
        }
        public void setGaugeColor(int color) {
            gauge.setGaugeColor(color);
        }
        public void setGaugeText(String value) {
            gaugeValue.setText(value);
        }
        public void setGuideMessage(String value) {
            guideMessage.setText(value);
        }
        public void setLevelImage(int resourceId) {
            levelImage.setBackgroundResource(resourceId);
        }
    }

    /**
     * Time of the last request sent by the loop, in milliseconds; starting at 0 makes the first
     * tick send at once, since 0 + 60000 is far below any current clock value.
     */
    private long mSensorUpdateTime = 0;
    private Runnable sensorUpdater = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            Trace.d("sensorUpdater - now:" + now
                    + ", mSensorUpdateTime:" + mSensorUpdateTime);
            //주기적으로 센서측정 요청을 보낸다.
            if (mSensorUpdateTime + SENSOR_UPDATE_INTERVAL < now){
                mSensorUpdateTime = now;
                Trace.d("sensorUpdater - sendSensorStateRequest()");
                getRemoteController().sendSensorStateRequest(mAirCleaner);
            }
            //측정된 내용이 없을 경우 센서 측정을 요청한다.
            else if (mAirCleaner.getPm10() == 0
                    && mAirCleaner.getPm2() == 0
                    && mAirCleaner.getPm1() == 0
                    && mAirCleaner.getCo2() == 0){
                mSensorUpdateTime = now;
                Trace.d("sensorUpdater - sendSensorStateRequest()");
                getRemoteController().sendSensorStateRequest(mAirCleaner);
            }

            // Cancelling before re-posting keeps only one pending copy of the loop, so the tick
            // stays at one per second.
            cancel(sensorUpdater);
            postDelayed(sensorUpdater, SENSOR_UPDATE_INTERVAL_FAST);
        }
    };

    public void startSensorStateUpdater() {
        // Cancelling first means a second start does not add a second loop.
        cancel(sensorUpdater);
        post(sensorUpdater);
    }

    public void stopSensorStateUpdater() {
        // Only the pending tick is removed; mSensorUpdateTime keeps its value, so a restart within
        // the minute does not send at once unless readings are zero.
        cancel(sensorUpdater);

    }

    private void showRefleshAnimation(boolean show){
        Trace.d("show:" + show);
        if (show){
            // Reset rewinds the shared animation so each tap starts the rotation from the
            // beginning.
            mLoadingAnimation.reset();
            mHolderView.findViewById(R.id.measure_reflesh_icon).startAnimation(mLoadingAnimation);
        }else{
            // Removing the animation from the icon stops the spin started by the refresh tap.
            mHolderView.findViewById(R.id.measure_reflesh_icon).setAnimation(null);
        }

    }
}
