/*
 * Declares device commands addressed by AirCleaner object, all returning an int. Each has a
 * counterpart of the same name in AppServerOperation.MqttOperations that takes a serial number
 * instead.
 */
package kr.alrazo.app.airpurifier;

/**
 * Class for control Local & Remote device by mqtt messaging method.
 */
public interface RemoteController {
    /**
     * Parameter names vary between device and airCleaner, but every method takes the target device
     * first.
     */
    int sendPowerRequest(AirCleaner device, boolean on);
    int sendGetStateRequest(AirCleaner device);
    int sendFirmwareUpdateRequest(AirCleaner device, String firmwareUrl);
    int sendSensorStateRequest(AirCleaner device);
    int sendChangeLightRequest(AirCleaner device, int lightMode, int lightLevel);
    int sendChangeModeRequest(AirCleaner airCleaner, int mode);
    int sendDisplayModeRequest(AirCleaner airCleaner, int mode);
    int sendShutdownTimeRequest(AirCleaner airCleaner, int shutdownTime);
    int sendFirmwareVersionRequest(AirCleaner airCleaner);
    int sendAirMeasureRequest(AirCleaner airCleaner, boolean auto);
    int sendPlasmaRequest(AirCleaner airCleaner, boolean isOn);
    int sendKidsLockRequest(AirCleaner airCleaner, boolean isOn);
    int sendFilterUsedTimeRequest(AirCleaner airCleaner);
    int sendPingRequest(AirCleaner airCleaner);
    int sendDebugInfoRequest(AirCleaner airCleaner);
}
