package kr.alrazo.app.airpurifier;

import com.zenledex.lib.app.BackgroundTask;
import com.zenledex.lib.http.Http;
import com.zenledex.lib.http.HttpCallback;
import com.zenledex.lib.management.Version;
import com.zenledex.lib.mqtt.MessageIdGenerator;
import com.zenledex.lib.mqtt.MqttHandler;
import com.zenledex.lib.mqtt.MqttSetting;
import com.zenledex.lib.mqtt.PublishObject;
import com.zenledex.lib.util.Trace;
import com.zenledex.lib.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServerHandler implements AppServerOperation.BrokerControl,
        AppServerOperation.HttpOperations, AppServerOperation.MqttOperations, MqttHandler.MqttHandlerCallback {
    public static final String TAG = AppServerHandler.class.getSimpleName();

    public static final int INVALID_MESSAGE_ID = 0;

    private MqttHandler mMqttHandler;
    private AppServerCallback mCallback;

    private final String PUBLISH_TOPIC_PREFIX = "aircleaner/app/";
    private final String SUBSCRIBE_TOPIC_PREFIX = "aircleaner/device/";
    private static final String CATEGORY_AIR_CLEANER = "air_cleaner";

    private static final String HTTP_TOKEN_PREFIX = "inco ";

    private static final String OTA_JSON_URL_BASE = "https://ota.appserver.example:4008";
    private static final String OTA_BIN_URL_BASE = "http://ota.appserver.example:3008";

    private ConcurrentLinkedQueue<PublishObject> mPublishQueue = new ConcurrentLinkedQueue<PublishObject>();
    private Object mPublishQueueLock = new Object();
    private BackgroundTask mPublishTask;
    private boolean mPublishingTaskStop;

    private SSLContext mSSLContext;

    public AppServerHandler(SSLContext sslContext, AppServerCallback callback) {
        mSSLContext = sslContext;
        mCallback = callback;
        mMqttHandler = new MqttHandler(this);
        Trace.d("mMqttHandler:"+mMqttHandler);
    }

    public static String quote(String str) {
        return '\"'+str+'\"';
    }

    public static String unquote(String str) {
        return Util.removeSurroundChar(str, "\"");
    }

    @Override
    public void onConnected(String host, int port, String clientId) {
        Trace.d();
        startPublishingTask();
        if (mCallback != null) {
            mCallback.onBrokerConnected(host, port, clientId);
        }
    }

    @Override
    public void onConnectionFailed(String host, int port, String clientId, Throwable cause) {
        Trace.d();
        if (mCallback != null) {
            mCallback.onBrokerConnectionFailed(host, port, clientId, cause);
        }
    }

    @Override
    public void onConnectionLost(String host, int port, String clientId) {
        Trace.d();
        if (mCallback != null) {
            mCallback.onBrokerConnectionLost(host, port, clientId);
        }
        stopPublishingTask();
    }

    @Override
    public void onDisconnected(String host, int port, String clientId) {
        Trace.d();
        if (mCallback != null) {
            mCallback.onBrokerDisconnected(host, port, clientId);
        }
        stopPublishingTask();
    }

    @Override
    public void onPublishResult(PublishObject po, boolean success) {
        if (mCallback != null && po != null) {
            mCallback.onBrokerMessageDelivered(po, success);
        }
    }

    @Override
    public void onSubscribeResult(String topic, boolean success) {
    }

    @Override
    public void onUnSubscribeResult(String topic, boolean success) {
    }

    @Override
    public void onMessageArrived(String topic, MqttMessage mqttMessage) {
        Trace.d("topic:"+topic+", mqttMessage:"+mqttMessage);
        processMqttMessage(topic, mqttMessage);
    }

    private void processMqttMessage(String topic, MqttMessage mqttMessage) {
        Trace.d("topic:"+topic+", mqttMessage:"+mqttMessage);
        if (topic == null || mqttMessage == null) {
            return;
        }
        int lastSlashPosition = topic.lastIndexOf("/");
        String deviceMacAddress = topic.substring(lastSlashPosition+1);
        Trace.d("deviceMacAddress:"+deviceMacAddress+", mMqttHandler messageId:"+mqttMessage.getId());

        String msgString =  new String(mqttMessage.getPayload());
        try {
            if (mCallback != null) {
                JSONObject messageObj = new JSONObject(msgString);
                if (messageObj.has("1")) {
                    int commandId = messageObj.getInt("1");
                    switch (commandId) {
                        case 1: // state
                            AppDataFrame.DeviceState newDeviceState = new AppDataFrame.DeviceState();
                            if (messageObj.has("97")) {
                                AppDataFrame.DebugInfo debugInfo = new AppDataFrame.DebugInfo();
                                if (messageObj.has("99")) {
                                    debugInfo.topic = messageObj.getString("99");
                                }
                                if (messageObj.has("97")) {
                                    debugInfo.ipAddress = messageObj.getString("97");
                                }
                                if (messageObj.has("98")) {
                                    debugInfo.hostConnected = messageObj.getBoolean("98");
                                }
                                mCallback.onDeviceDebug(deviceMacAddress, debugInfo);
                            }
                            if (messageObj.has("28")) { // product model
                                newDeviceState.productModel = messageObj.getString("28");
                            }
                            if (messageObj.has("16")) { // firmware version
                                newDeviceState.firmwareVersion = messageObj.getInt("16");
                            }
                            if (messageObj.has("19")) {
                                JSONObject controlObject = messageObj.getJSONObject("19");
                                newDeviceState.controlState = new AppDataFrame.ControlState();
                                if (controlObject.has("2")) { // power on state
                                    newDeviceState.controlState.setPowerOn(isOn(controlObject.getInt("2")));
                                }
                                if (controlObject.has("3")) { // mode
                                    newDeviceState.controlState.setMode(controlObject.getInt("3"));
                                }
                                if (controlObject.has("4")) { // shutdown timer (minutes)
                                    newDeviceState.controlState.setShutdownTimeMins(controlObject.getInt("4"));
                                }
                                if (controlObject.has("6")) { // plasma on state
                                    newDeviceState.controlState.setPlasmaOn(isOn(controlObject.getInt("6")));
                                }
                                if (controlObject.has("5")) { // light level
                                    newDeviceState.controlState.setLightLevel(controlObject.getInt("5"));
                                }
                                if (controlObject.has("21")) { // light mode
                                    newDeviceState.controlState.setLightMode(controlObject.getInt("21"));
                                }
                                if (controlObject.has("7")) { // kids lock state
                                    newDeviceState.controlState.setKidsLock(isOn(controlObject.getInt("7")));
                                }
                                if (controlObject.has("25")) { // display mode
                                    newDeviceState.controlState.setDisplayMode(controlObject.getInt("25"));
                                }
                                if (controlObject.has("22")) { // air measure mode
                                    newDeviceState.controlState.setAirMeasure(isOn(controlObject.getInt("22")));
                                }
                                if (controlObject.has("23")) { // filter used time (power)
                                    newDeviceState.controlState.setFilterUsedTimePower(controlObject.getInt("23"));
                                }
                                if (controlObject.has("24")) { // filter used time (motor)
                                    newDeviceState.controlState.setFilterUsedTimeMotor(controlObject.getInt("24"));
                                }
                            }
                            if (messageObj.has("20")) { // sensor data
                                JSONObject sensorObject = messageObj.getJSONObject("20");
                                newDeviceState.sensorState = new AppDataFrame.SensorState();
                                if (sensorObject.has("12")) { // co2
                                    newDeviceState.sensorState.setCo2(sensorObject.getInt("12"));
                                }
                                if (sensorObject.has("9")) { // pm10
                                    newDeviceState.sensorState.setPm10(sensorObject.getInt("9"));
                                }
                                if (sensorObject.has("10")) { // pm2.5
                                    newDeviceState.sensorState.setPm2(sensorObject.getInt("10"));
                                }
                                if (sensorObject.has("11")) { // pm1.0
                                    newDeviceState.sensorState.setPm1(sensorObject.getInt("11"));
                                }
                                if (sensorObject.has("13")) { // temperature
                                    newDeviceState.sensorState.setTemperature(sensorObject.getDouble("13"));
                                }
                                if (sensorObject.has("14")) { // humidity
                                    newDeviceState.sensorState.setHumidity(sensorObject.getDouble("14"));
                                }
                                if (sensorObject.has("26")) { // smell sensor data
                                    newDeviceState.sensorState.setSmell(sensorObject.getInt("26"));
                                }
                                if (sensorObject.has("27")) { // total air quality
                                    newDeviceState.sensorState.setTotalAirQuality(sensorObject.getInt("27"));
                                }
                            }
                            mCallback.onDeviceState(deviceMacAddress, newDeviceState);
                            break;
                        case 2: // power
                            if (messageObj.has("2")) {
                                boolean powerOn = isOn(messageObj.getInt("2"));
                                mCallback.onDevicePowerStateChanged(deviceMacAddress, powerOn);
                            }
                            break;
                        case 3: // mode
                            if (messageObj.has("3")) {
                                int mode = messageObj.getInt("3");
                                mCallback.onDeviceModeChanged(deviceMacAddress, mode);
                            }
                            break;
                        case 4: // shutdown timer
                            if (messageObj.has("4")) {
                                int shutdownMinutes = messageObj.getInt("4");
                                mCallback.onDeviceShutdownTimeChanged(deviceMacAddress, shutdownMinutes);
                            }
                            break;
                        case 5: // light
                            if (messageObj.has("5")) {
                                int lightLevel = messageObj.getInt("5");
                                int lightMode = messageObj.getInt("21");
                                mCallback.onDeviceLightChanged(deviceMacAddress, lightMode, lightLevel);
                            }
                            break;
                        case 6: // plasma
                            if (messageObj.has("6")) {
                                boolean plasmaOn = isOn(messageObj.getInt("6"));
                                mCallback.onDevicePlasmaStateChanged(deviceMacAddress, plasmaOn);
                            }
                            break;
                        case 7: // kids lock
                            if (messageObj.has("7")) {
                                boolean kidsLockOn = isOn(messageObj.getInt("7"));
                                mCallback.onDeviceKidsLockStateChanged(deviceMacAddress, kidsLockOn);
                            }
                            break;
                        case 8: // firmware version
                            if (messageObj.has("16")) {
                                int version = messageObj.getInt("16");
                                mCallback.onDeviceFirmwareVersion(deviceMacAddress, version);
                            }
                            break;
                        case 10:
                            if (messageObj.has("8")) {
                                int resultCode = messageObj.getInt("8");
                            }
                            break;
                        case 11: // sensor read
                            AppDataFrame.SensorState newSensorState = new AppDataFrame.SensorState();
                            if (messageObj.has("12")) { // co2
                                newSensorState.setCo2(messageObj.getInt("12"));
                            }
                            if (messageObj.has("9")) { // pm10
                                newSensorState.setPm10(messageObj.getInt("9"));
                            }
                            if (messageObj.has("10")) { // pm2.5
                                newSensorState.setPm2(messageObj.getInt("10"));
                            }
                            if (messageObj.has("11")) { // pm1.0
                                newSensorState.setPm1(messageObj.getInt("11"));
                            }
                            if (messageObj.has("13")) { // temperature
                                newSensorState.setTemperature(messageObj.getDouble("13"));
                            }
                            if (messageObj.has("14")) { // humidity
                                newSensorState.setHumidity(messageObj.getDouble("14"));
                            }
                            if (messageObj.has("26")) { // smell sensor data
                                newSensorState.setSmell(messageObj.getInt("26"));
                            }
                            if (messageObj.has("27")) { // total air quality
                                newSensorState.setTotalAirQuality(messageObj.getInt("27"));
                            }
                            mCallback.onDeviceSensorStateChanged(deviceMacAddress, newSensorState);
                            break;
                        case 12: // notify error
                            if (messageObj.has("18")) {
                                int errorCode = messageObj.getInt("18");
                                mCallback.onDeviceError(deviceMacAddress, errorCode);
                            }
                            break;
                        case 13: // debug information
                            AppDataFrame.DebugInfo debugInfo = new AppDataFrame.DebugInfo();
                            if (messageObj.has("99")) {
                                debugInfo.topic = messageObj.getString("99");
                            }
                            if (messageObj.has("97")) {
                                debugInfo.ipAddress = messageObj.getString("97");
                            }
                            if (messageObj.has("98")) {
                                debugInfo.hostConnected = messageObj.getBoolean("98");
                            }
                            mCallback.onDeviceDebug(deviceMacAddress, debugInfo);
                            break;
                        case 14: // air measure state
                            if (messageObj.has("22")) {
                                boolean airMeasureState = isOn(messageObj.getInt("22"));
                                mCallback.onDeviceAirMeasureChanged(deviceMacAddress, airMeasureState);
                            }
                            break;
                        case 15: // filter used time
                            if (messageObj.has("23") && messageObj.has("24")) {
                                int hourPower = messageObj.getInt("23");
                                int hourMotor = messageObj.getInt("24");
                                mCallback.onDeviceFilterUsedTimeChanged(deviceMacAddress, hourPower, hourMotor);
                            }
                            break;
                        case 16: // display mode state
                            if (messageObj.has("25")) {
                                int displayMode = messageObj.getInt("25");
                                mCallback.onDeviceDisplayModeChanged(deviceMacAddress, displayMode);
                            }
                            break;
                        case 17: // ping
                            mCallback.onDevicePing(deviceMacAddress);
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startPublishingTask() {
        Trace.d("mPublishTask:"+mPublishTask);
        if (mPublishTask == null) {
            mPublishTask = new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    mPublishingTaskStop = false;
                    Trace.d("startPublishingTask mPublishTask run()");
                    while (!mPublishingTaskStop) {
                        Trace.d("mPublishQueue.size():"+mPublishQueue.size());
                        if (mPublishQueue.size() > 0) {
                            PublishObject publishObject = mPublishQueue.poll();
                            Trace.d("publishObject:"+publishObject);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (publishObject != null) {
                                Trace.d("MQTT send:"+publishObject.getMessage());
                                if (mMqttHandler != null) {
                                    mMqttHandler.publish(publishObject);
                                }
                            }
                        } else {
                            try {
                                Trace.d("mPublishQueueLock.wait()");
                                // Checked again under the lock: publish offers before it notifies, so a
                                // message queued since the size check above is not left waiting.
                                synchronized (mPublishQueueLock) {
                                    if (mPublishQueue.isEmpty() && !mPublishingTaskStop)
                                        mPublishQueueLock.wait();
                                }
                                Trace.d("mPublishQueueLock.wait ended.");
                            } catch (InterruptedException e) {
                                Trace.d();
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        Trace.d();
                        mPublishQueue.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Trace.d("exit mPublishTask");
                    mPublishTask = null;
                }
            });
            Trace.d("mPublishTask.execute()");
            mPublishTask.execute();
        }
    }

    private void stopPublishingTask() {
        Trace.d();
        mPublishingTaskStop = true;
        synchronized (mPublishQueueLock) {
            Trace.d("mPublishQueueLock.notify()");
            mPublishQueueLock.notify();
        }
        Trace.d();
    }

    private int publish(String topic, String message, int messageId) {
        if (mMqttHandler != null) {
            PublishObject publishObject = new PublishObject(topic, message, messageId);
            Trace.d("topic:"+topic+", message:"+message);
            mPublishQueue.offer(publishObject);
            synchronized (mPublishQueueLock) {
                Trace.d("mPublishQueueLock.notify()");
                mPublishQueueLock.notify();
            }
            return publishObject.getMessageId();
        }
        return -1;
    }

    private void subscribe(String deviceMacAddress) {
        if (mMqttHandler != null && deviceMacAddress != null) {
            String topic = SUBSCRIBE_TOPIC_PREFIX+deviceMacAddress;
            Trace.d("topic:"+topic);
            mMqttHandler.subscribe(topic);
        }
    }

    private void unSubscribe(String deviceMacAddress) {
        if (mMqttHandler != null && deviceMacAddress != null) {
            String topic = SUBSCRIBE_TOPIC_PREFIX+deviceMacAddress;
            mMqttHandler.unSubscribe(topic);
        }
    }

    @Override
    public boolean isBrokerConnected() {
        Trace.d("mMqttHandler:"+mMqttHandler);
        if (mMqttHandler != null) {
            Trace.d("isConnected - mMqttHandler.isConnected():"+mMqttHandler.isConnected());
            return mMqttHandler.isConnected();
        } else {
            return false;
        }
    }

    @Override
    public boolean connectBroker(MqttSetting mqttSetting) {
        Trace.d("mMqttHandler:"+mMqttHandler+", setting:"+mqttSetting);
        if (mMqttHandler != null && mqttSetting != null) {
            return mMqttHandler.connect(mqttSetting);
        } else {
            return false;
        }
    }

    @Override
    public void disconnectBroker(boolean force) {
        Trace.d("mMqttHandler:"+mMqttHandler);
        if (mMqttHandler != null) {
            mMqttHandler.disconnect(force);
            mMqttHandler = null;
        }
    }

    @Override
    public void addListening(String deviceMacAddress) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        subscribe(deviceMacAddress);
    }

    @Override
    public void removeListening(String deviceMacAddress) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        unSubscribe(deviceMacAddress);
    }

    public void setCallback(AppServerCallback callback) {
        mCallback = callback;
    }

    public static class HttpOperation {
        public static final int ADD_DEVICE_BY_MAC = 1;
        public static final int ADD_DEVICE_BY_SHARE_CODE = 2;
        public static final int REMOVE_DEVICE = 3;
        public static final int GET_DEVICES = 4;
        public static final int CHANGE_DEVICE_SHARE_CODE = 5;
        public static final int CHANGE_DEVICE_NAME = 6;
        public static final int CHANGE_DEVICE_REGION = 7;
        public static final int GET_SENSOR_HISTORY = 8;
        public static final int GET_REGION_WEATHER = 9;

        public static final int ERROR_OK = 0;
        public static final int ERROR_HTTP_ERROR = 500;
        public static final int ERROR_REGISTERED_DEVICE = -200;
        public static final int ERROR_UNKNOWN_DEVICE = -201;

        public static final String KEY_RETURN_CODE = "rc";
        public static final String KEY_RESULT = "result";
        public static final String KEY_BASE_DATE = "bd";
        public static final String KEY_SAVED_HOUR = "sh";
        public static final String KEY_TEMPERATURE = "temp";
        public static final String KEY_HUMIDITY = "hu";
        public static final String KEY_AIR_QUALITY = "aq";
        public static final String KEY_CO2 = "co2";
        public static final String KEY_PM10 = "pm10";
        public static final String KEY_PM2 = "pm25";
        public static final String KEY_PM1 = "pm1";
        public static final String KEY_DEVICE_SHARE_CODE = "sc";
        public static final String KEY_DEVICE_DB_ID = "did";
        public static final String KEY_DEVICE_NAME = "dn";
        public static final String KEY_REGION_ID = "rrg";
        public static final String KEY_REGION_SD = "sd";
        public static final String KEY_REGION_SGG = "sgg";
        public static final String KEY_REGION_UMD = "umd";
        public static final String KEY_TOKEN = "utk";
        public static final String KEY_APP_ID = "appid";
        public static final String KEY_DEVICE_SERIAL_NUMBER = "dsn";
        public static final String KEY_BROKER_USER = "uid";
        public static final String KEY_BROKER_PW = "uid";
        public static final String KEY_NEED_RESET_SHARE_CODE = "nsc";
        public static final String KEY_HISTORY_TYPE = "ht";

        private int requestCommand;
        private String requestUrl;
        private String appId;
        private String shareCode;
        private String userAccessId;
        private String email;
        private String password;
        private String confirmPassword;
        private String token;
        private String[] deviceShareCodes;
        private String deviceAccessId;
        private String deviceMacAddress;
        private String deviceName;
        private String regionSido;
        private String regionSgg;
        private String regionUmd;
        private String regionCode;
        private int historyType;

        public int getRequestCommand() {
            return requestCommand;
        }

        public void setRequestCommand(int requestCommand) {
            this.requestCommand = requestCommand;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        public void setRequestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getShareCode() {
            return shareCode;
        }

        public void setShareCode(String shareCode) {
            this.shareCode = shareCode;
        }

        public String getUserAccessId() {
            return userAccessId;
        }

        public void setUserAccessId(String userAccessId) {
            this.userAccessId = userAccessId;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getConfirmPassword() {
            return confirmPassword;
        }

        public void setConfirmPassword(String confirmPassword) {
            this.confirmPassword = confirmPassword;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String[] getDeviceShareCodes() {
            return deviceShareCodes;
        }

        public void setDeviceShareCodes(String[] deviceShareCodes) {
            this.deviceShareCodes = deviceShareCodes;
        }

        public String getDeviceAccessId() {
            return deviceAccessId;
        }

        public void setDeviceAccessId(String deviceAccessId) {
            this.deviceAccessId = deviceAccessId;
        }

        public String getDeviceMacAddress() {
            return deviceMacAddress;
        }

        public void setDeviceMacAddress(String deviceMacAddress) {
            this.deviceMacAddress = deviceMacAddress;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getRegionSido() {
            return regionSido;
        }

        public void setRegionSido(String regionSido) {
            this.regionSido = regionSido;
        }

        public String getRegionSgg() {
            return regionSgg;
        }

        public void setRegionSgg(String regionSgg) {
            this.regionSgg = regionSgg;
        }

        public String getRegionUmd() {
            return regionUmd;
        }

        public void setRegionUmd(String regionUmd) {
            this.regionUmd = regionUmd;
        }

        public String getRegionCode() {
            return regionCode;
        }

        public void setRegionCode(String regionCode) {
            this.regionCode = regionCode;
        }

        public boolean hasToken() {
            return token != null;
        }

        public int getHistoryType() {
            return historyType;
        }

        public void setHistoryType(int historyType) {
            this.historyType = historyType;
        }

        public HttpOperation(int command) {
            requestCommand = command;
            requestUrl = null;
            appId = null;
            shareCode = null;
            userAccessId = null;
            email = null;
            password = null;
            confirmPassword = null;
            token = null;
            deviceShareCodes = null;
            deviceAccessId = null;
            deviceMacAddress = null;
            deviceName = null;
            regionSido = null;
            regionSgg = null;
            regionUmd = null;
            regionCode = null;
            historyType = 2;
            switch (requestCommand) {
                case ADD_DEVICE_BY_MAC:
                    requestUrl = AppSettings.BUILD_API_URL("/device/register");
                    break;
                case ADD_DEVICE_BY_SHARE_CODE:
                    requestUrl = AppSettings.BUILD_API_URL("/device/share");
                    break;
                case REMOVE_DEVICE:
                    requestUrl = AppSettings.BUILD_API_URL("/device/delete");
                    break;
                case GET_DEVICES:
                    requestUrl = AppSettings.BUILD_API_URL("/device/info");
                    break;
                case CHANGE_DEVICE_SHARE_CODE:
                    requestUrl = AppSettings.BUILD_API_URL("/device/change_sc");
                    break;
                case CHANGE_DEVICE_NAME:
                    requestUrl = AppSettings.BUILD_API_URL("/device/change_name");
                    break;
                case CHANGE_DEVICE_REGION:
                    requestUrl = AppSettings.BUILD_API_URL("/device/change_region");
                    break;
                case GET_SENSOR_HISTORY:
                    requestUrl = AppSettings.BUILD_API_URL("/device/history");
                    break;
                case GET_REGION_WEATHER:
                    requestUrl = AppSettings.BUILD_API_URL("/region/weather");
                    break;
                default:
                    break;
            }
        }

        public JSONObject getPostData() {
            JSONObject postData = null;

            try {
                switch (requestCommand) {
                    case ADD_DEVICE_BY_MAC:
                        postData = new JSONObject();
                        postData.put(KEY_APP_ID, appId);
                        postData.put(KEY_DEVICE_SERIAL_NUMBER, deviceMacAddress);
                        break;
                    case ADD_DEVICE_BY_SHARE_CODE:
                        postData = new JSONObject();
                        postData.put(KEY_APP_ID, appId);
                        postData.put(KEY_DEVICE_SHARE_CODE, shareCode);
                        break;
                    case REMOVE_DEVICE:
                        postData = new JSONObject();
                        postData.put(KEY_DEVICE_DB_ID, deviceAccessId);
                        break;
                    case GET_DEVICES:
                        postData = new JSONObject();
                        if (deviceShareCodes != null && deviceShareCodes.length > 0) {
                            JSONArray array = new JSONArray();
                            for (String shareCode : deviceShareCodes) {
                                array.put(shareCode);
                            }
                            postData.put(KEY_DEVICE_SHARE_CODE, array);
                        }
                        break;
                    case CHANGE_DEVICE_SHARE_CODE:
                        postData = new JSONObject();
                        postData.put(KEY_APP_ID, appId);
                        postData.put(KEY_DEVICE_DB_ID, deviceAccessId);
                        break;
                    case CHANGE_DEVICE_NAME:
                        postData = new JSONObject();
                        postData.put(KEY_APP_ID, appId);
                        postData.put(KEY_DEVICE_DB_ID, deviceAccessId);
                        postData.put(KEY_DEVICE_NAME, deviceName);
                        break;
                    case CHANGE_DEVICE_REGION:
                        postData = new JSONObject();
                        postData.put(KEY_APP_ID, appId);
                        postData.put(KEY_DEVICE_DB_ID, deviceAccessId);
                        postData.put(KEY_REGION_SD, regionSido);
                        postData.put(KEY_REGION_SGG, regionSgg);
                        postData.put(KEY_REGION_UMD, regionUmd);
                        break;
                    case GET_SENSOR_HISTORY:
                        postData = new JSONObject();
                        postData.put(KEY_DEVICE_SERIAL_NUMBER, deviceMacAddress);
                        postData.put(KEY_HISTORY_TYPE, historyType);
                        break;
                    case GET_REGION_WEATHER:
                        postData = new JSONObject();
                        postData.put(KEY_REGION_ID, regionCode);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return postData;
        }

        @Override
        public String toString() {
            return "HttpOperation{" +
                    "requestCommand=" + requestCommand +
                    ", requestUrl='" + requestUrl + '\'' +
                    ", userAccessId='" + userAccessId + '\'' +
                    ", email='" + email + '\'' +
                    ", password='" + password + '\'' +
                    ", confirmPassword='" + confirmPassword + '\'' +
                    ", token='" + token + '\'' +
                    ", deviceShareCodes='" + deviceShareCodes + '\'' +
                    ", deviceAccessId='" + deviceAccessId + '\'' +
                    ", deviceMacAddress='" + deviceMacAddress + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", regionSido='" + regionSido + '\'' +
                    ", regionSgg='" + regionSgg + '\'' +
                    ", regionUmd='" + regionUmd + '\'' +
                    ", regionCode='" + regionCode + '\'' +
                    '}';
        }
    }

    private void executeApi(final HttpOperation operation, final HttpCallback callback) {
        if (operation != null) {
            try {
                HttpsURLConnection connection = Http.getHttpsConnection(operation.getRequestUrl(), mSSLContext.getSocketFactory());

                if (operation.hasToken()) {
                    String jwt = HTTP_TOKEN_PREFIX + operation.getToken();
                    connection.setRequestProperty("Authorization", jwt);
                }

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Connection", "close");

                JSONObject postData = operation.getPostData();
                if (postData != null) {
                    Http.post(connection, postData.toString(), callback);
                } else {
                    Http.post(connection, (String) null, callback);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendDistrictVersionRequest() {
    }

    @Override
    public void sendDistrictListRequest(String districtVersion) {
    }

    private String getVersionJsonUrl(String productCode) {
        StringBuilder builder = new StringBuilder();
        String category = getProductCategory(productCode);

        builder.append(OTA_JSON_URL_BASE);
        builder.append("/");
        builder.append(category);
        builder.append("/");
        builder.append(productCode);
        builder.append("/");
        builder.append("versions.json");

        return builder.toString();
    }

    private String getFirmwareBinaryUrl(String productCode, String firmwareLocation) {
        StringBuilder builder = new StringBuilder();
        if (!firmwareLocation.toLowerCase().startsWith("https://")) {
            String category = getProductCategory(productCode);

            builder.append(OTA_BIN_URL_BASE);
            builder.append("/");
            builder.append(category);
            builder.append("/");
            builder.append(productCode);
            builder.append("/");
            builder.append(firmwareLocation);

            return builder.toString();
        } else {
            return firmwareLocation;
        }
    }

    @Override
    public void sendFirmwareVersionOfLatestRequest(final String productCode, final String deviceMacAddress) {
        final String urlString = getVersionJsonUrl(productCode);
        Trace.d("urlString:"+urlString+", productModel:"+productCode);
        Http.get(urlString, mSSLContext.getSocketFactory(), new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                Trace.d("responseCode:"+responseCode+", httpResponse:"+httpResponse);
                if (mCallback != null) {
                    if (Http.isOkResponse(responseCode)) {
                        try {
                            JSONObject jsonObject = new JSONObject(httpResponse);
                            ArrayList<Version> versions = Version.parseVersions(jsonObject);
                            Trace.d("versions:"+versions);
                            if (versions != null && versions.size() > 0) {
                                Version latest = null;
                                Version latestVersion = null;
                                for (Version version : versions) {
                                    String firmwareLocation = version.getFirmwareLocation();
                                    Trace.d("firmwareLocation:"+firmwareLocation);
                                    if (!firmwareLocation.toLowerCase().startsWith("http://")) {
                                        String newFirmwareLocation = getFirmwareBinaryUrl(productCode, firmwareLocation);
                                        Trace.d("firmwareLocation changed:"+newFirmwareLocation);
                                        version.setFirmwareLocation(newFirmwareLocation);
                                    }
                                    if (version.isLatestVersion()) {
                                        latest = version;
                                        break;
                                    }
                                    if (latestVersion == null) {
                                        latestVersion = version;
                                    } else {
                                        if (latestVersion.getVersionCode() < version.getVersionCode()) {
                                            latestVersion = version;
                                        }
                                    }
                                }
                                if (latest != null) {
                                    latestVersion = latest;
                                }
                                Trace.d("latest:"+latestVersion);
                                mCallback.onFirmwareVersionOfLatest(HttpOperation.ERROR_OK, productCode,
                                        deviceMacAddress, latestVersion);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mCallback.onFirmwareVersionOfLatest(HttpOperation.ERROR_HTTP_ERROR, productCode,
                            deviceMacAddress, null);
                }
            }

            @Override
            public void onFailed() {
                Trace.d("sendFirmwareVersionOfLatestRequest failed");
                if (mCallback != null) {
                    mCallback.onFirmwareVersionOfLatest(HttpOperation.ERROR_HTTP_ERROR, productCode,
                            deviceMacAddress, null);
                }
            }
        });
    }

    @Override
    public void sendAddDeviceByMacRequest(String appId, String deviceMacAddress) {
        HttpOperation operation = new HttpOperation(HttpOperation.ADD_DEVICE_BY_MAC);
        operation.setAppId(appId);
        operation.setDeviceMacAddress(deviceMacAddress);
        executeApi(operation, new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                Trace.d("responseCode:"+responseCode+", response:"+httpResponse);
                if (mCallback != null) {
                    if (Http.isOkResponse(responseCode)) {
                        try {
                            JSONObject responseJson = new JSONObject(httpResponse);
                            int returnCode = responseJson.getInt(HttpOperation.KEY_RETURN_CODE);
                            if (returnCode == HttpOperation.ERROR_OK) {
                                JSONObject airCleanerJson = responseJson.getJSONObject(HttpOperation.KEY_RESULT);
                                AirCleaner airCleaner = AirCleaner.from(airCleanerJson);
                                mCallback.onDeviceAdded(returnCode, airCleaner);
                            } else {
                                mCallback.onDeviceAddingFailed(returnCode, deviceMacAddress);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mCallback.onDeviceAddingFailed(HttpOperation.ERROR_UNKNOWN_DEVICE, deviceMacAddress);
                        }
                    } else {
                        mCallback.onDeviceAddingFailed(HttpOperation.ERROR_HTTP_ERROR, deviceMacAddress);
                    }
                }
            }

            @Override
            public void onFailed() {
                Trace.d("sendAddDeviceByMacRequest failed");
                mCallback.onDeviceAddingFailed(HttpOperation.ERROR_HTTP_ERROR, deviceMacAddress);
            }
        });
    }

    @Override
    public void sendAddDeviceByShareCodeRequest(String appId, String shareCode) {
        HttpOperation operation = new HttpOperation(HttpOperation.ADD_DEVICE_BY_SHARE_CODE);
        operation.setAppId(appId);
        operation.setShareCode(shareCode);
        executeApi(operation, new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                Trace.d("responseCode:"+responseCode+", response:"+httpResponse);
                if (mCallback != null) {
                    if (Http.isOkResponse(responseCode)) {
                        try {
                            JSONObject responseJson = new JSONObject(httpResponse);
                            int returnCode = responseJson.getInt(HttpOperation.KEY_RETURN_CODE);
                            AirCleaner airCleaner = null;
                            if (returnCode == HttpOperation.ERROR_OK) {
                                JSONObject airCleanerJson = responseJson.getJSONObject(HttpOperation.KEY_RESULT);
                                airCleaner = AirCleaner.from(airCleanerJson);
                            }
                            mCallback.onDeviceAdded(returnCode, airCleaner);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mCallback.onDeviceAdded(HttpOperation.ERROR_HTTP_ERROR, null);
                    }
                }
            }

            @Override
            public void onFailed() {
                Trace.d("sendAddDeviceByMacRequest failed");
                mCallback.onDeviceAdded(HttpOperation.ERROR_HTTP_ERROR, null);
            }
        });
    }

    @Override
    public void sendGetDevicesRequest(String[] shareCodes) {
        HttpOperation operation = new HttpOperation(HttpOperation.GET_DEVICES);
        operation.setDeviceShareCodes(shareCodes);
        executeApi(operation, new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                Trace.d("responseCode:"+responseCode+", response:"+httpResponse);
                if (mCallback != null) {
                    if (Http.isOkResponse(responseCode)) {
                        try {
                            JSONObject responseJson = new JSONObject(httpResponse);
                            int returnCode = responseJson.getInt(HttpOperation.KEY_RETURN_CODE);
                            if (returnCode == HttpOperation.ERROR_OK) {
                                ArrayList<AirCleaner> airCleaners = null;
                                JSONArray airCleanersJson = responseJson.getJSONArray(HttpOperation.KEY_RESULT);
                                if (airCleanersJson != null && airCleanersJson.length() > 0) {
                                    airCleaners = new ArrayList<AirCleaner>();
                                    for (int i = 0; i < airCleanersJson.length(); i++) {
                                        AirCleaner airCleaner = AirCleaner.from(airCleanersJson.getJSONObject(i));
                                        if (airCleaner != null) {
                                            airCleaners.add(airCleaner);
                                        }
                                    }
                                }
                                mCallback.onGetDevices(returnCode, airCleaners);
                            } else {
                                mCallback.onGetDevices(returnCode, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mCallback.onGetDevices(HttpOperation.ERROR_HTTP_ERROR, null);
                    }
                }
            }

            @Override
            public void onFailed() {
                Trace.d("sendGetDevicesRequest failed");
                mCallback.onGetDevices(HttpOperation.ERROR_HTTP_ERROR, null);
            }
        });
    }

    @Override
    public void sendChangeDeviceShareCodeRequest(String appId, String token, String deviceAccessId) {
        HttpOperation operation = new HttpOperation(HttpOperation.CHANGE_DEVICE_SHARE_CODE);
        Trace.d("appId:"+appId+", deviceAccessId:"+deviceAccessId);
        operation.setAppId(appId);
        operation.setToken(token);
        operation.setDeviceAccessId(deviceAccessId);
        executeApi(operation, new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                Trace.d("responseCode:" + responseCode + ", response:" + httpResponse);
                if (mCallback != null) {
                    if (Http.isOkResponse(responseCode)) {
                        try {
                            JSONObject responseJson = new JSONObject(httpResponse);
                            int returnCode = responseJson.getInt(HttpOperation.KEY_RETURN_CODE);
                            AirCleaner airCleaner = null;
                            if (returnCode == HttpOperation.ERROR_OK) {
                                JSONObject airCleanerJson = responseJson.getJSONObject(HttpOperation.KEY_RESULT);
                                airCleaner = AirCleaner.from(airCleanerJson);
                            }
                            mCallback.onDeviceShareCodeChanged(returnCode, airCleaner);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mCallback.onDeviceShareCodeChanged(HttpOperation.ERROR_HTTP_ERROR, null);
                    }
                }
            }

            @Override
            public void onFailed() {
                Trace.d("sendChangeDeviceShareCodeRequest failed");
                mCallback.onDeviceShareCodeChanged(HttpOperation.ERROR_HTTP_ERROR, null);
            }
        });
    }

    @Override
    public void sendChangeDeviceNameRequest(String appId, String token, String deviceAccessId, String deviceName) {
        HttpOperation operation = new HttpOperation(HttpOperation.CHANGE_DEVICE_NAME);
        Trace.d("appId:"+appId+", deviceAccessId:"+deviceAccessId);
        operation.setAppId(appId);
        operation.setToken(token);
        operation.setDeviceAccessId(deviceAccessId);
        operation.setDeviceName(deviceName);
        executeApi(operation, new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                Trace.d("responseCode:" + responseCode + ", response:" + httpResponse);
                if (mCallback != null) {
                    if (Http.isOkResponse(responseCode)) {
                        try {
                            JSONObject responseJson = new JSONObject(httpResponse);
                            int returnCode = responseJson.getInt(HttpOperation.KEY_RETURN_CODE);
                            AirCleaner airCleaner = null;
                            if (returnCode == HttpOperation.ERROR_OK) {
                                JSONObject airCleanerJson = responseJson.getJSONObject(HttpOperation.KEY_RESULT);
                                airCleaner = AirCleaner.from(airCleanerJson);
                            }
                            mCallback.onDeviceNameChanged(returnCode, airCleaner);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mCallback.onDeviceNameChanged(HttpOperation.ERROR_HTTP_ERROR, null);
                    }
                }
            }

            @Override
            public void onFailed() {
                Trace.d("sendChangeDeviceNameRequest failed");
                mCallback.onDeviceNameChanged(HttpOperation.ERROR_HTTP_ERROR, null);
            }
        });
    }

    @Override
    public void sendChangeDeviceRegionRequest(String appId, String token, String deviceAccessId,
                                              String regionSido, String regionSgg, String regionUmd) {
        HttpOperation operation = new HttpOperation(HttpOperation.CHANGE_DEVICE_REGION);
        operation.setAppId(appId);
        operation.setToken(token);
        operation.setDeviceAccessId(deviceAccessId);
        operation.setRegionSido(regionSido);
        operation.setRegionSgg(regionSgg);
        operation.setRegionUmd(regionUmd);
        executeApi(operation, new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                if (mCallback != null) {
                    if (Http.isOkResponse(responseCode)) {
                        try {
                            JSONObject responseJson = new JSONObject(httpResponse);
                            int returnCode = responseJson.getInt(HttpOperation.KEY_RETURN_CODE);
                            AirCleaner airCleaner = null;
                            if (returnCode == HttpOperation.ERROR_OK) {
                                JSONObject airCleanerJson = responseJson.getJSONObject(HttpOperation.KEY_RESULT);
                                airCleaner = AirCleaner.from(airCleanerJson);
                            }
                            mCallback.onDeviceRegionChanged(returnCode, airCleaner);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mCallback.onDeviceRegionChanged(HttpOperation.ERROR_HTTP_ERROR, null);
                    }
                }
            }

            @Override
            public void onFailed() {
                Trace.d("sendChangeDeviceRegionRequest failed");
                mCallback.onDeviceRegionChanged(HttpOperation.ERROR_HTTP_ERROR, null);
            }
        });
    }

    @Override
    public void sendGetSensorHistoryRequest(String deviceSerialNumber, String token, int historyType) {
        HttpOperation operation = new HttpOperation(HttpOperation.GET_SENSOR_HISTORY);
        operation.setDeviceMacAddress(deviceSerialNumber);
        operation.setToken(token);
        operation.setHistoryType(historyType);
        executeApi(operation, new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                Trace.d("responseCode:"+responseCode+", response:"+httpResponse);
                if (mCallback != null) {
                    if (Http.isOkResponse(responseCode)) {
                        try {
                            JSONObject responseJson = new JSONObject(httpResponse);
                            int returnCode = responseJson.getInt(HttpOperation.KEY_RETURN_CODE);
                            if (returnCode == HttpOperation.ERROR_OK) {
                                JSONArray sensorHistoriesJson = responseJson.getJSONArray(HttpOperation.KEY_RESULT);
                                ArrayList<AppDataFrame.SensorHistory> sensorHistories = new ArrayList<>();
                                if (sensorHistoriesJson != null && sensorHistoriesJson.length() > 0) {
                                    for (int i=0; i<sensorHistoriesJson.length(); i++) {
                                        AppDataFrame.SensorHistory sensorHistory =
                                                AppDataFrame.SensorHistory.from(sensorHistoriesJson.getJSONObject(i));
                                        if (sensorHistory != null) {
                                            sensorHistories.add(sensorHistory);
                                        }
                                    }
                                }
                                mCallback.onDeviceSensorHistory(returnCode, deviceSerialNumber,
                                        historyType, sensorHistories);
                            } else {
                                mCallback.onDeviceSensorHistory(returnCode, deviceSerialNumber,
                                        historyType, null);
                            }
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mCallback.onDeviceSensorHistory(HttpOperation.ERROR_HTTP_ERROR, deviceSerialNumber,
                            historyType, null);
                }
            }

            @Override
            public void onFailed() {
                Trace.d("sendGetSensorHistoryRequest failed");
                mCallback.onDeviceSensorHistory(HttpOperation.ERROR_HTTP_ERROR, deviceSerialNumber,
                        historyType, null);
            }
        });
    }

    @Override
    public void sendRegionWeatherRequest(String token, final String regionCode) {
        HttpOperation operation = new HttpOperation(HttpOperation.GET_REGION_WEATHER);
        operation.setToken(token);
        operation.setRegionCode(regionCode);
        executeApi(operation, new HttpCallback() {
            @Override
            public void onResult(int responseCode, String httpResponse) {
                if (mCallback != null) {
                    if (Http.isOkResponse(responseCode)) {
                        try {
                            JSONObject responseJson = new JSONObject(httpResponse);
                            int returnCode = responseJson.getInt(HttpOperation.KEY_RETURN_CODE);
                            if (returnCode == HttpOperation.ERROR_OK) {
                                JSONObject regionWeatherJson = responseJson.getJSONObject(HttpOperation.KEY_RESULT);
                                AppDataFrame.RegionWeather regionWeather = new AppDataFrame.RegionWeather();
                                mCallback.onRegionWeather(returnCode, regionCode,
                                        regionWeather);
                            } else {
                                mCallback.onRegionWeather(returnCode, regionCode, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mCallback.onRegionWeather(HttpOperation.ERROR_HTTP_ERROR, regionCode, null);
                        }
                    } else {
                        mCallback.onRegionWeather(HttpOperation.ERROR_HTTP_ERROR, regionCode, null);
                    }
                }
            }

            @Override
            public void onFailed() {
                Trace.d("sendRegionWeatherRequest failed");
                mCallback.onRegionWeather(HttpOperation.ERROR_HTTP_ERROR, regionCode, null);
            }
        });
    }

    @Override
    public int sendGetStateRequest(String deviceMacAddress) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":1");
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendSensorStateRequest(String deviceMacAddress) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":11");
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendPowerRequest(String deviceMacAddress, boolean on) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        int commandState = toInt(on);
        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":2");
        dataBuilder.append(",");
        dataBuilder.append(quote("2")+":"+commandState);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendChangeModeRequest(String deviceMacAddress, int mode) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":3");
        dataBuilder.append(",");
        dataBuilder.append(quote("3")+":"+mode);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendShutdownTimeRequest(String deviceMacAddress, int shutdownTimeMinutes) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":4");
        dataBuilder.append(",");
        dataBuilder.append(quote("4")+":"+shutdownTimeMinutes);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendChangeLightRequest(String deviceMacAddress, int lightMode, int lightLevel) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":5");
        dataBuilder.append(",");
        dataBuilder.append(quote("21")+":"+lightMode);
        dataBuilder.append(",");
        dataBuilder.append(quote("5")+":"+lightLevel);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendPlasmaRequest(String deviceMacAddress, boolean on) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        int commandState = toInt(on);
        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":6");
        dataBuilder.append(",");
        dataBuilder.append(quote("6")+":"+commandState);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendKidsLockRequest(String deviceMacAddress, boolean lock) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        int commandState = toInt(lock);
        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":7");
        dataBuilder.append(",");
        dataBuilder.append(quote("7")+":"+commandState);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendFirmwareVersionRequest(String deviceMacAddress) {
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":8");
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendFirmwareUpdateRequest(String deviceMacAddress, String firmwareLocation) {
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":9");
        dataBuilder.append(",");
        dataBuilder.append(quote("17")+":"+quote(firmwareLocation));
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendDebugInfoRequest(String deviceMacAddress) {
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":13");
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendFilterUsedTimeRequest(String deviceMacAddress) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":15");
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendDisplayModeRequest(String deviceMacAddress, int displayMode) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":16");
        dataBuilder.append(",");
        dataBuilder.append(quote("25")+":"+displayMode);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendAirMeasureRequest(String deviceMacAddress, boolean on) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        int commandState = toInt(on);
        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":14");
        dataBuilder.append(",");
        dataBuilder.append(quote("22")+":"+commandState);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+ deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendPingRequest(String deviceMacAddress) {
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote("1")+":17");
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    private String getProductCategory(String productCode) {
        return CATEGORY_AIR_CLEANER;
    }

    // the device encodes off as 1 and on as 2
    private boolean isOn(int commandState) {
        return (commandState > 1);
    }

    private int toInt(boolean flag) {
        return flag ? 2 : 1;
    }
}
