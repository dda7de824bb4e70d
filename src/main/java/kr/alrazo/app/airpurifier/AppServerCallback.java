package kr.alrazo.app.airpurifier;

import com.zenledex.lib.management.Version;
import com.zenledex.lib.mqtt.PublishObject;

import java.util.ArrayList;

/**
 * server 에서 비동기로 전달되어 들어오는 데이터를 처리 위해 제작된 것
 */
public interface AppServerCallback {
    /**
     * Broker lifecycle events each report the address, port and client id of the connection they
     * concern. Connection failures also pass the cause.
     */
    void onBrokerConnectionFailed(String brokerAddr, int port, String clientId, Throwable throwable);

    void onBrokerConnected(String brokerAddr, int port, String clientId);

    void onBrokerDisconnected(String brokerAddr, int port, String clientId);

    void onBrokerConnectionLost(String brokerAddr, int port, String clientId);

    void onBrokerMessageDelivered(PublishObject message, boolean broker);

    /* JSON parsing result callbacks */
    void onDeviceAdded(int requestId, AirCleaner airCleaner);

    /**
     * Pairs with onDeviceAdded through requestId. The error code arrives as a string.
     */
    void onDeviceAddingFailed(int requestId, String errorCode);

    void onFirmwareVersionOfLatest(int requestId, String cpu, String binFileName, Version version);

    void onDistrictVersion(int result_code, int versionCode, String district);

    void onDistrictList(int item_count, String districts);

    void onGetDevices(int item_count, ArrayList<AirCleaner> airCleaners);

    void onDeviceNameChanged(int result_code, AirCleaner airCleaner);

    void onDeviceRegionChanged(int result_code, AirCleaner airCleaner);

    void onDeviceShareCodeChanged(int result_code, AirCleaner airCleaner);

    void onDeviceSensorHistory(int result_code, String serialNumber, int item_count, ArrayList<AppDataFrame.SensorHistory> sensorHistories);

    void onRegionWeather(int result_code, String serialNumber, AppDataFrame.RegionWeather frame);


    /* Device state event callbacks */
    void onDevicePowerStateChanged(String serialNumber, boolean isOn);

    /**
     * Device events identify the device only by serial number; no request id is passed.
     */
    void onDeviceModeChanged(String serialNumber, int mode);

    void onDeviceFirmwareVersion(String serialNumber, int version);

    void onDeviceAirMeasureChanged(String serialNumber, boolean isAuto);

    void onDeviceSensorStateChanged(String serialNumber, AppDataFrame.SensorState sensorState);

    void onDeviceLightChanged(String serialNumber, int color, int brightness);

    void onDeviceDisplayModeChanged(String serialNumber, int brightness);

    void onDeviceFilterUsedTimeChanged(String serialNumber, int filterId, int air_used_time);

    void onDeviceKidsLockStateChanged(String serialNumber, boolean isLocked);

    void onDeviceShutdownTimeChanged(String serialNumber, int minutes);

    void onDevicePlasmaStateChanged(String serialNumber, boolean isOn);

    /**
     * Carries the whole device state in one frame, alongside the single-field events above.
     */
    void onDeviceState(String serialNumber, AppDataFrame.DeviceState state);

    void onDeviceError(String serialNumber, int errorCode);

    void onDevicePing(String serialNumber);

    void onDeviceDebug(String serialNumber, AppDataFrame.DebugInfo debugInfo);
}
