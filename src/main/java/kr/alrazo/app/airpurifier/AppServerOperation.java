package kr.alrazo.app.airpurifier;

import com.zenledex.lib.mqtt.MqttSetting;

/**
 * Operations the app can ask of the server, split by transport: broker connection control, HTTP
 * requests and MQTT requests.
 */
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
         * Listening is managed per topic string; removeListening takes the same topic that was
         * passed to addListening.
         */
        void addListening(String topic);
        void removeListening(String topic);
    }

    /**
     * HTTP requests return nothing, so any result has to come back asynchronously rather than from
     * the call.
     */
    interface HttpOperations {
        void sendAddDeviceByMacRequest(String mac, String phoneNumber);
        void sendAddDeviceByShareCodeRequest(String shareCode, String phoneNumber);
        void sendFirmwareVersionOfLatestRequest(String model, String continent);
        void sendDistrictVersionRequest();
        void sendDistrictListRequest(String continent);
        void sendGetDevicesRequest(String[] serials);
        void sendChangeDeviceNameRequest(String tag, String serialNumber, String name, String version);
        void sendChangeDeviceRegionRequest(String tag, String serialNumber, String continent, String nation, String region, String district);
        void sendChangeDeviceShareCodeRequest(String tag, String serialNumber, String code);
        void sendGetSensorHistoryRequest(String serialNumber, String unit, int amount);
        void sendRegionWeatherRequest(String continent, String region);
    }

    /**
     * Each MQTT request addresses a device by serial number and, unlike the HTTP calls, returns an
     * int to the caller.
     */
    interface MqttOperations {
        int sendGetStateRequest(String serialNumber);
        int sendFirmwareUpdateRequest(String serialNumber, String binName);
        int sendPowerRequest(String serialNumber, boolean isOn);
        int sendChangeModeRequest(String serialNumber, int mode);
        int sendFirmwareVersionRequest(String serialNumber);
        int sendAirMeasureRequest(String serialNumber, boolean isAuto);
        int sendSensorStateRequest(String serialNumber);
        int sendChangeLightRequest(String serialNumber, int color, int intensity);
        int sendDisplayModeRequest(String serialNumber, int mode);
        int sendFilterUsedTimeRequest(String serialNumber);
        int sendKidsLockRequest(String serialNumber, boolean isLocked);
        int sendShutdownTimeRequest(String serialNumber, int minutes);
        int sendPlasmaRequest(String serialNumber, boolean isOn);
        int sendPingRequest(String serialNumber);
        int sendDebugInfoRequest(String serialNumber);
    }
}
