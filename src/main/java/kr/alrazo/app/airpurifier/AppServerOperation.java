/*
 * Groups the server operations into three nested interfaces. Broker control covers the MQTT
 * connection and per-device listening, HTTP operations are requests that return nothing, and MQTT
 * operations are device commands keyed by serial number that each return an int. Because the HTTP
 * methods are void, callers get no result from the call itself.
 */
package kr.alrazo.app.airpurifier;

import com.zenledex.lib.mqtt.MqttSetting;

public interface AppServerOperation {

    interface BrokerControl {
        /**
         * return last connected state
         * @param setting MQTT connection setting
         */
        boolean connectBroker(MqttSetting setting);
        boolean isBrokerConnected();
        void disconnectBroker(boolean force);
        /**
         * Listening is managed per device MAC address; removeListening takes the same address that
         * was passed to addListening.
         */
        void addListening(String deviceMacAddress);
        void removeListening(String deviceMacAddress);
    }

    /**
     * The three change requests take appId, token and deviceAccessId together; the add requests
     * take appId without a token.
     */
    interface HttpOperations {
        void sendAddDeviceByMacRequest(String appId, String deviceMacAddress);
        void sendAddDeviceByShareCodeRequest(String appId, String shareCode);
        void sendFirmwareVersionOfLatestRequest(String productModel, String deviceMacAddress);
        void sendDistrictVersionRequest();
        void sendDistrictListRequest(String districtVersion);
        /**
         * Devices are looked up by an array of share codes rather than by MAC address.
         */
        void sendGetDevicesRequest(String[] shareCodes);
        void sendChangeDeviceNameRequest(String appId, String token, String deviceAccessId, String deviceName);
        void sendChangeDeviceRegionRequest(String appId, String token, String deviceAccessId, String regionSido, String regionSgg, String regionUmd);
        void sendChangeDeviceShareCodeRequest(String appId, String token, String deviceAccessId);
        void sendGetSensorHistoryRequest(String serialNumber, String token, int historyType);
        void sendRegionWeatherRequest(String token, String regionCode);
    }

    /**
     * Each command names its target by serial number; RemoteController offers the same set of
     * commands taking an AirCleaner instead.
     */
    interface MqttOperations {
        int sendGetStateRequest(String serialNumber);
        int sendFirmwareUpdateRequest(String serialNumber, String firmwareUrl);
        int sendPowerRequest(String serialNumber, boolean isOn);
        int sendChangeModeRequest(String serialNumber, int mode);
        int sendFirmwareVersionRequest(String serialNumber);
        int sendAirMeasureRequest(String serialNumber, boolean isAuto);
        int sendSensorStateRequest(String serialNumber);
        int sendChangeLightRequest(String serialNumber, int lightMode, int lightLevel);
        int sendDisplayModeRequest(String serialNumber, int mode);
        int sendFilterUsedTimeRequest(String serialNumber);
        int sendKidsLockRequest(String serialNumber, boolean isLocked);
        int sendShutdownTimeRequest(String serialNumber, int minutes);
        int sendPlasmaRequest(String serialNumber, boolean isOn);
        int sendPingRequest(String serialNumber);
        int sendDebugInfoRequest(String serialNumber);
    }
}
