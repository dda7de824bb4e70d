/*
 * Declares the events the server side reports back asynchronously, in three groups: MQTT broker
 * connection and delivery events, results of parsed JSON replies, and device state events. Reply
 * results carry an integer errorCode as their first argument, while device state events are keyed
 * by the device serial number as a string.
 */
package kr.alrazo.app.airpurifier;

import com.zenledex.lib.management.Version;
import com.zenledex.lib.mqtt.PublishObject;

import java.util.ArrayList;

/**
 * server 에서 비동기로 전달되어 들어오는 데이터를 처리 위해 제작된 것
 */
public interface AppServerCallback {
    /**
     * Address, port and client id identify which connection failed; throwable carries the cause.
     */
    void onBrokerConnectionFailed(String brokerAddr, int port, String clientId, Throwable throwable);

    void onBrokerConnected(String brokerAddr, int port, String clientId);

    void onBrokerDisconnected(String brokerAddr, int port, String clientId);

    void onBrokerConnectionLost(String brokerAddr, int port, String clientId);

    /**
     * success reports whether this particular published message went through.
     */
    void onBrokerMessageDelivered(PublishObject message, boolean success);

    /* JSON parsing result callbacks */
    void onDeviceAdded(int errorCode, AirCleaner airCleaner);

    /**
     * The failure side of sendAddDeviceByMacRequest: the error code and the MAC address sent.
     */
    void onDeviceAddingFailed(int errorCode, String macAddress);

    void onFirmwareVersionOfLatest(int errorCode, String productModel, String macAddress, Version version);

    void onDistrictVersion(int errorCode, int versionCode, String district);

    void onDistrictList(int errorCode, String districts);

    /**
     * Delivers the whole device list in one call with a single errorCode for all of it.
     */
    void onGetDevices(int errorCode, ArrayList<AirCleaner> airCleaners);

    void onDeviceNameChanged(int errorCode, AirCleaner airCleaner);

    void onDeviceRegionChanged(int errorCode, AirCleaner airCleaner);

    void onDeviceShareCodeChanged(int errorCode, AirCleaner airCleaner);

    /**
     * Carries the serial number and history type along with the list, so a listener can tell which
     * device and kind of history the result belongs to.
     */
    void onDeviceSensorHistory(int errorCode, String serialNumber, int historyType, ArrayList<AppDataFrame.SensorHistory> sensorHistories);

    void onRegionWeather(int errorCode, String regionCode, AppDataFrame.RegionWeather regionWeather);


    /* Device state event callbacks */
    void onDevicePowerStateChanged(String serialNumber, boolean isOn);

    void onDeviceModeChanged(String serialNumber, int mode);

    void onDeviceFirmwareVersion(String serialNumber, int version);

    void onDeviceAirMeasureChanged(String serialNumber, boolean isAuto);

    void onDeviceSensorStateChanged(String serialNumber, AppDataFrame.SensorState sensorState);

    void onDeviceLightChanged(String serialNumber, int lightMode, int lightLevel);

    void onDeviceDisplayModeChanged(String serialNumber, int displayMode);

    /**
     * Reports two separate counters, power time and motor time, in a single event.
     */
    void onDeviceFilterUsedTimeChanged(String serialNumber, int powerUsedTime, int motorUsedTime);

    void onDeviceKidsLockStateChanged(String serialNumber, boolean isLocked);

    void onDeviceShutdownTimeChanged(String serialNumber, int minutes);

    void onDevicePlasmaStateChanged(String serialNumber, boolean isOn);

    void onDeviceState(String serialNumber, AppDataFrame.DeviceState state);

    void onDeviceError(String serialNumber, int errorCode);

    void onDevicePing(String serialNumber);

    void onDeviceDebug(String serialNumber, AppDataFrame.DebugInfo debugInfo);
}
