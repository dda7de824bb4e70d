/*
 * Connects the app to air purifiers over two channels: MQTT commands and device reports, and HTTPS
 * calls to a device-management API and an OTA version listing. Outgoing MQTT commands are JSON
 * strings built by hand and queued in mPublishQueue. A single background task drains the queue; it
 * starts when the broker connects, stops on loss or disconnect, and is woken through
 * mPublishQueueLock. Incoming device messages are parsed by command id into typed calls on the
 * AppServerCallback. HTTP requests are described by an HttpOperation and sent through executeApi,
 * and each response becomes a return code plus a result object for the callback. On/off flags
 * travel as 1 and 2 on the wire and are converted by isOn and toInt.
 */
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

import kr.alrazo.app.airpurifier.AppDataFrame.ControlCommand;
import kr.alrazo.app.airpurifier.AppDataFrame.Key;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves callers as broker control plus HTTP and MQTT operations, and also acts as the
 * MqttHandler's callback. Each instance owns one MqttHandler, created in the constructor. After
 * disconnectBroker that handler is null, so later connects return false, publishes return -1 and
 * subscriptions do nothing.
 */
public class AppServerHandler implements AppServerOperation.BrokerControl,
        AppServerOperation.HttpOperations, AppServerOperation.MqttOperations, MqttHandler.MqttHandlerCallback {
    public static final String TAG = AppServerHandler.class.getSimpleName();

    /**
     * A message id of 0; publish reports its own failure with -1 rather than this value.
     */
    public static final int INVALID_MESSAGE_ID = 0;

    private MqttHandler mMqttHandler;
    private AppServerCallback mCallback;

    /**
     * Outgoing commands go to this prefix plus the device MAC address. Replies are expected on
     * SUBSCRIBE_TOPIC_PREFIX plus the same address, which is why every send subscribes first.
     */
    private final String PUBLISH_TOPIC_PREFIX = "aircleaner/app/";
    private final String SUBSCRIBE_TOPIC_PREFIX = "aircleaner/device/";
    /**
     * The only category getProductCategory returns, so every OTA URL uses this path segment
     * whatever the product code.
     */
    private static final String CATEGORY_AIR_CLEANER = "air_cleaner";

    /**
     * Prepended to the token in the Authorization header; the trailing space separates the scheme
     * from the token.
     */
    private static final String HTTP_TOKEN_PREFIX = "inco ";

    /**
     * Base for the versions listing, which is fetched with the handler's SSL context. Firmware
     * binaries given by a relative location resolve against OTA_BIN_URL_BASE instead.
     */
    private static final String OTA_JSON_URL_BASE = "https://ota.appserver.example:4008";
    private static final String OTA_BIN_URL_BASE = "http://ota.appserver.example:3008";

    /**
     * Filled by publish on any caller thread and drained by the publishing task. Because the queue
     * is concurrent, offer and poll need no extra lock.
     */
    private ConcurrentLinkedQueue<PublishObject> mPublishQueue = new ConcurrentLinkedQueue<PublishObject>();
    /**
     * Monitor the publishing task waits on while the queue is empty; publish and
     * stopPublishingTask notify it.
     */
    private Object mPublishQueueLock = new Object();
    /**
     * Non-null while a publishing task exists. The task sets it back to null as it exits, so the
     * next onConnected can start a fresh one.
     */
    private BackgroundTask mPublishTask;
    /**
     * Read by the task loop and set by stopPublishingTask; the task resets it to false when it
     * starts running.
     */
    private boolean mPublishingTaskStop;

    /**
     * Supplies the socket factory for every HTTPS call, both API requests and the version listing.
     */
    private SSLContext mSSLContext;

    /**
     * The handler is created here with this object as its callback, so broker events reach the
     * onXxx methods below. Nothing connects until connectBroker is called.
     */
    public AppServerHandler(SSLContext sslContext, AppServerCallback callback) {
        mSSLContext = sslContext;
        mCallback = callback;
        mMqttHandler = new MqttHandler(this);
        Trace.d("mMqttHandler:"+mMqttHandler);
    }

    /**
     * Wraps a string in double quotes for the hand-built JSON payloads; for example "mode" becomes
     * "\"mode\"". The content is inserted as it is.
     */
    public static String quote(String str) {
        return '\"'+str+'\"';
    }

    /**
     * Counterpart of quote; it delegates to Util.removeSurroundChar with the double-quote
     * character.
     */
    public static String unquote(String str) {
        return Util.removeSurroundChar(str, "\"");
    }

    @Override
    public void onConnected(String host, int port, String clientId) {
        // The publishing task starts before the callback is told. Commands the callback sends in
        // reaction are therefore drained, and so are any commands queued since the last task
        // stopped.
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
        // The callback is told first, then the task is asked to stop. The task discards any
        // commands still queued when it exits.
        Trace.d();
        if (mCallback != null) {
            mCallback.onBrokerConnectionLost(host, port, clientId);
        }
        stopPublishingTask();
    }

    @Override
    public void onDisconnected(String host, int port, String clientId) {
        // Same order as a lost connection: report first, then stop the task and drop pending
        // commands.
        Trace.d();
        if (mCallback != null) {
            mCallback.onBrokerDisconnected(host, port, clientId);
        }
        stopPublishingTask();
    }

    @Override
    public void onPublishResult(PublishObject po, boolean success) {
        // Forwards the delivery result of each queued PublishObject; a result without an object is
        // not forwarded.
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
        // Every arriving message goes straight to processMqttMessage, on whatever thread
        // MqttHandler calls this from.
        Trace.d("topic:"+topic+", mqttMessage:"+mqttMessage);
        processMqttMessage(topic, mqttMessage);
    }

    /**
     * Decodes one device message and sends it, by command id, to one callback method. Nothing is
     * parsed when no callback is set. A message with no command key or with an unknown id is
     * ignored. A JSONException stops parsing with only a stack trace, so that message's callback
     * is not made.
     */
    private void processMqttMessage(String topic, MqttMessage mqttMessage) {
        Trace.d("topic:"+topic+", mqttMessage:"+mqttMessage);
        if (topic == null || mqttMessage == null) {
            return;
        }
        // The device address is the last topic segment; "aircleaner/device/A1B2" gives "A1B2".
        // With no slash, lastIndexOf returns -1 and the whole topic is used.
        int lastSlashPosition = topic.lastIndexOf("/");
        String deviceMacAddress = topic.substring(lastSlashPosition+1);
        Trace.d("deviceMacAddress:"+deviceMacAddress+", mMqttHandler messageId:"+mqttMessage.getId());

        // The payload bytes are decoded with the platform default charset.
        String msgString =  new String(mqttMessage.getPayload());
        try {
            if (mCallback != null) {
                JSONObject messageObj = new JSONObject(msgString);
                if (messageObj.has(Key.KEY_CMD)) {
                    int commandId = messageObj.getInt(Key.KEY_CMD);
                    switch (commandId) {
                        // Full state report: an optional debug block, the model, the firmware
                        // version, a nested control object and a nested sensor object. Any absent
                        // part stays unset, leaving controlState or sensorState null, before
                        // onDeviceState is called.
                        case ControlCommand.DEVICE_STATE: // state
                            AppDataFrame.DeviceState newDeviceState = new AppDataFrame.DeviceState();
                            // The local IP key alone decides whether debug info is present.
                            // onDeviceDebug fires before the state itself is reported.
                            if (messageObj.has(Key.KEY_DEBUG_LOCAL_IP)) {
                                AppDataFrame.DebugInfo debugInfo = new AppDataFrame.DebugInfo();
                                if (messageObj.has(Key.KEY_DEBUG_TOPIC)) {
                                    debugInfo.topic = messageObj.getString(Key.KEY_DEBUG_TOPIC);
                                }
                                if (messageObj.has(Key.KEY_DEBUG_LOCAL_IP)) {
                                    debugInfo.ipAddress = messageObj.getString(Key.KEY_DEBUG_LOCAL_IP);
                                }
                                if (messageObj.has(Key.KEY_DEBUG_HOST_CONNECTED)) {
                                    // The connection flag is read as a JSON boolean, not with the
                                    // 1/2 encoding.
                                    debugInfo.hostConnected = messageObj.getBoolean(Key.KEY_DEBUG_HOST_CONNECTED);
                                }
                                mCallback.onDeviceDebug(deviceMacAddress, debugInfo);
                            }
                            if (messageObj.has(Key.KEY_PRODUCT_MODEL)) { // product model
                                newDeviceState.productModel = messageObj.getString(Key.KEY_PRODUCT_MODEL);
                            }
                            if (messageObj.has(Key.KEY_FIRMWARE_VER)) { // firmware version
                                newDeviceState.firmwareVersion = messageObj.getInt(Key.KEY_FIRMWARE_VER);
                            }
                            // Control values come nested under their own object. In the
                            // single-value commands below the same keys sit at the top level.
                            if (messageObj.has(Key.KEY_CONTROL_STATES)) {
                                JSONObject controlObject = messageObj.getJSONObject(Key.KEY_CONTROL_STATES);
                                newDeviceState.controlState = new AppDataFrame.ControlState();
                                if (controlObject.has(Key.KEY_POWER)) { // power on state
                                    // Flags use the 1/2 encoding; see isOn.
                                    newDeviceState.controlState.setPowerOn(isOn(controlObject.getInt(Key.KEY_POWER)));
                                }
                                if (controlObject.has(Key.KEY_MODE)) { // mode
                                    newDeviceState.controlState.setMode(controlObject.getInt(Key.KEY_MODE));
                                }
                                if (controlObject.has(Key.KEY_SHUTDOWN_TIME)) { // shutdown timer (minutes)
                                    newDeviceState.controlState.setShutdownTimeMins(controlObject.getInt(Key.KEY_SHUTDOWN_TIME));
                                }
                                if (controlObject.has(Key.KEY_PLASMA)) { // plasma on state
                                    newDeviceState.controlState.setPlasmaOn(isOn(controlObject.getInt(Key.KEY_PLASMA)));
                                }
                                if (controlObject.has(Key.KEY_LIGHT_LEVEL)) { // light level
                                    newDeviceState.controlState.setLightLevel(controlObject.getInt(Key.KEY_LIGHT_LEVEL));
                                }
                                if (controlObject.has(Key.KEY_LIGHT_MODE)) { // light mode
                                    newDeviceState.controlState.setLightMode(controlObject.getInt(Key.KEY_LIGHT_MODE));
                                }
                                if (controlObject.has(Key.KEY_KIDS_LOCK)) { // kids lock state
                                    newDeviceState.controlState.setKidsLock(isOn(controlObject.getInt(Key.KEY_KIDS_LOCK)));
                                }
                                if (controlObject.has(Key.KEY_DISPLAY_MODE)) { // display mode
                                    newDeviceState.controlState.setDisplayMode(controlObject.getInt(Key.KEY_DISPLAY_MODE));
                                }
                                if (controlObject.has(Key.KEY_AIR_MEASURE)) { // air measure mode
                                    newDeviceState.controlState.setAirMeasure(isOn(controlObject.getInt(Key.KEY_AIR_MEASURE)));
                                }
                                if (controlObject.has(Key.KEY_FILTER_USED_TIME_POWER)) { // filter used time (power)
                                    newDeviceState.controlState.setFilterUsedTimePower(controlObject.getInt(Key.KEY_FILTER_USED_TIME_POWER));
                                }
                                if (controlObject.has(Key.KEY_FILTER_USED_TIME_MOTOR)) { // filter used time (motor)
                                    newDeviceState.controlState.setFilterUsedTimeMotor(controlObject.getInt(Key.KEY_FILTER_USED_TIME_MOTOR));
                                }
                            }
                            // Nested sensor readings. Temperature and humidity are read as
                            // doubles, the rest as ints.
                            if (messageObj.has(Key.KEY_SENSOR_VALUES)) { // sensor data
                                JSONObject sensorObject = messageObj.getJSONObject(Key.KEY_SENSOR_VALUES);
                                newDeviceState.sensorState = new AppDataFrame.SensorState();
                                if (sensorObject.has(Key.KEY_CO2)) { // co2
                                    newDeviceState.sensorState.setCo2(sensorObject.getInt(Key.KEY_CO2));
                                }
                                if (sensorObject.has(Key.KEY_PM10)) { // pm10
                                    newDeviceState.sensorState.setPm10(sensorObject.getInt(Key.KEY_PM10));
                                }
                                if (sensorObject.has(Key.KEY_PM2)) { // pm2.5
                                    newDeviceState.sensorState.setPm2(sensorObject.getInt(Key.KEY_PM2));
                                }
                                if (sensorObject.has(Key.KEY_PM1)) { // pm1.0
                                    newDeviceState.sensorState.setPm1(sensorObject.getInt(Key.KEY_PM1));
                                }
                                if (sensorObject.has(Key.KEY_TEMPERATURE)) { // temperature
                                    newDeviceState.sensorState.setTemperature(sensorObject.getDouble(Key.KEY_TEMPERATURE));
                                }
                                if (sensorObject.has(Key.KEY_HUMIDITY)) { // humidity
                                    newDeviceState.sensorState.setHumidity(sensorObject.getDouble(Key.KEY_HUMIDITY));
                                }
                                if (sensorObject.has(Key.KEY_SMELL)) { // smell sensor data
                                    newDeviceState.sensorState.setSmell(sensorObject.getInt(Key.KEY_SMELL));
                                }
                                if (sensorObject.has(Key.KEY_TOTAL_AIR_QUALITY)) { // total air quality
                                    newDeviceState.sensorState.setTotalAirQuality(sensorObject.getInt(Key.KEY_TOTAL_AIR_QUALITY));
                                }
                            }
                            // Called once per state message, even when only the command key was
                            // present.
                            mCallback.onDeviceState(deviceMacAddress, newDeviceState);
                            break;
                        // Single-value change notifications. Each case fires its callback only
                        // when its key is present; otherwise the message is dropped.
                        case ControlCommand.POWER: // power
                            if (messageObj.has(Key.KEY_POWER)) {
                                boolean powerOn = isOn(messageObj.getInt(Key.KEY_POWER));
                                mCallback.onDevicePowerStateChanged(deviceMacAddress, powerOn);
                            }
                            break;
                        case ControlCommand.MODE: // mode
                            if (messageObj.has(Key.KEY_MODE)) {
                                int mode = messageObj.getInt(Key.KEY_MODE);
                                mCallback.onDeviceModeChanged(deviceMacAddress, mode);
                            }
                            break;
                        case ControlCommand.SHUTDOWN_TIME: // shutdown timer
                            if (messageObj.has(Key.KEY_SHUTDOWN_TIME)) {
                                int shutdownMinutes = messageObj.getInt(Key.KEY_SHUTDOWN_TIME);
                                mCallback.onDeviceShutdownTimeChanged(deviceMacAddress, shutdownMinutes);
                            }
                            break;
                        case ControlCommand.LIGHT_MODE: // light
                            // Only the level key gates this case. The mode key is then read with
                            // getInt, which throws JSONException if it is absent.
                            if (messageObj.has(Key.KEY_LIGHT_LEVEL)) {
                                int lightLevel = messageObj.getInt(Key.KEY_LIGHT_LEVEL);
                                int lightMode = messageObj.getInt(Key.KEY_LIGHT_MODE);
                                // The callback takes mode before level, the reverse of the order
                                // in which they are read.
                                mCallback.onDeviceLightChanged(deviceMacAddress, lightMode, lightLevel);
                            }
                            break;
                        case ControlCommand.PLASMA_WAVE: // plasma
                            if (messageObj.has(Key.KEY_PLASMA)) {
                                boolean plasmaOn = isOn(messageObj.getInt(Key.KEY_PLASMA));
                                mCallback.onDevicePlasmaStateChanged(deviceMacAddress, plasmaOn);
                            }
                            break;
                        case ControlCommand.KIDS_LOCK: // kids lock
                            if (messageObj.has(Key.KEY_KIDS_LOCK)) {
                                boolean kidsLockOn = isOn(messageObj.getInt(Key.KEY_KIDS_LOCK));
                                mCallback.onDeviceKidsLockStateChanged(deviceMacAddress, kidsLockOn);
                            }
                            break;
                        case ControlCommand.FIRMWARE_VERSION: // firmware version
                            if (messageObj.has(Key.KEY_FIRMWARE_VER)) {
                                int version = messageObj.getInt(Key.KEY_FIRMWARE_VER);
                                mCallback.onDeviceFirmwareVersion(deviceMacAddress, version);
                            }
                            break;
                        case ControlCommand.FILTER_CHECK:
                            if (messageObj.has(Key.KEY_FILTER_CHECK)) {
                                int resultCode = messageObj.getInt(Key.KEY_FILTER_CHECK);
                            }
                            break;
                        // Stand-alone sensor reply: the same sensor keys as in a state report, but
                        // at the top level of the message.
                        case ControlCommand.SENSOR_STATE: // sensor read
                            AppDataFrame.SensorState newSensorState = new AppDataFrame.SensorState();
                            if (messageObj.has(Key.KEY_CO2)) { // co2
                                newSensorState.setCo2(messageObj.getInt(Key.KEY_CO2));
                            }
                            if (messageObj.has(Key.KEY_PM10)) { // pm10
                                newSensorState.setPm10(messageObj.getInt(Key.KEY_PM10));
                            }
                            if (messageObj.has(Key.KEY_PM2)) { // pm2.5
                                newSensorState.setPm2(messageObj.getInt(Key.KEY_PM2));
                            }
                            if (messageObj.has(Key.KEY_PM1)) { // pm1.0
                                newSensorState.setPm1(messageObj.getInt(Key.KEY_PM1));
                            }
                            if (messageObj.has(Key.KEY_TEMPERATURE)) { // temperature
                                newSensorState.setTemperature(messageObj.getDouble(Key.KEY_TEMPERATURE));
                            }
                            if (messageObj.has(Key.KEY_HUMIDITY)) { // humidity
                                newSensorState.setHumidity(messageObj.getDouble(Key.KEY_HUMIDITY));
                            }
                            if (messageObj.has(Key.KEY_SMELL)) { // smell sensor data
                                newSensorState.setSmell(messageObj.getInt(Key.KEY_SMELL));
                            }
                            if (messageObj.has(Key.KEY_TOTAL_AIR_QUALITY)) { // total air quality
                                newSensorState.setTotalAirQuality(messageObj.getInt(Key.KEY_TOTAL_AIR_QUALITY));
                            }
                            mCallback.onDeviceSensorStateChanged(deviceMacAddress, newSensorState);
                            break;
                        case ControlCommand.ERROR: // notify error
                            if (messageObj.has(Key.KEY_ERROR)) {
                                int errorCode = messageObj.getInt(Key.KEY_ERROR);
                                mCallback.onDeviceError(deviceMacAddress, errorCode);
                            }
                            break;
                        // Debug reply, parsed like the debug block of a state report. It is always
                        // reported, with fields left unset when their keys are missing.
                        case ControlCommand.GET_DEBUG: // debug information
                            AppDataFrame.DebugInfo debugInfo = new AppDataFrame.DebugInfo();
                            if (messageObj.has(Key.KEY_DEBUG_TOPIC)) {
                                debugInfo.topic = messageObj.getString(Key.KEY_DEBUG_TOPIC);
                            }
                            if (messageObj.has(Key.KEY_DEBUG_LOCAL_IP)) {
                                debugInfo.ipAddress = messageObj.getString(Key.KEY_DEBUG_LOCAL_IP);
                            }
                            if (messageObj.has(Key.KEY_DEBUG_HOST_CONNECTED)) {
                                debugInfo.hostConnected = messageObj.getBoolean(Key.KEY_DEBUG_HOST_CONNECTED);
                            }
                            mCallback.onDeviceDebug(deviceMacAddress, debugInfo);
                            break;
                        case ControlCommand.AIR_MEASURE: // air measure state
                            if (messageObj.has(Key.KEY_AIR_MEASURE)) {
                                boolean airMeasureState = isOn(messageObj.getInt(Key.KEY_AIR_MEASURE));
                                mCallback.onDeviceAirMeasureChanged(deviceMacAddress, airMeasureState);
                            }
                            break;
                        case ControlCommand.FILTER_USED_TIME: // filter used time
                            // Both hour counters must be present; with only one, nothing is
                            // reported.
                            if (messageObj.has(Key.KEY_FILTER_USED_TIME_POWER) && messageObj.has(Key.KEY_FILTER_USED_TIME_MOTOR)) {
                                int hourPower = messageObj.getInt(Key.KEY_FILTER_USED_TIME_POWER);
                                int hourMotor = messageObj.getInt(Key.KEY_FILTER_USED_TIME_MOTOR);
                                mCallback.onDeviceFilterUsedTimeChanged(deviceMacAddress, hourPower, hourMotor);
                            }
                            break;
                        case ControlCommand.DISPLAY_MODE: // display mode state
                            if (messageObj.has(Key.KEY_DISPLAY_MODE)) {
                                int displayMode = messageObj.getInt(Key.KEY_DISPLAY_MODE);
                                mCallback.onDeviceDisplayModeChanged(deviceMacAddress, displayMode);
                            }
                            break;
                        // A ping reply carries no fields besides the command id.
                        case ControlCommand.PING: // ping
                            mCallback.onDevicePing(deviceMacAddress);
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a value of the wrong type ends here. Earlier callbacks for the
            // same message, such as onDeviceDebug, may already have fired.
            e.printStackTrace();
        }
    }

    /**
     * Runs at most one publishing loop at a time; a call while mPublishTask is set does nothing.
     * Each pass sends one queued message after a 100 ms pause, so commands leave in queue order at
     * no more than about ten per second. When the queue is empty the loop waits on
     * mPublishQueueLock until publish or stopPublishingTask notifies. On stop it clears the queue
     * and nulls mPublishTask.
     */
    private void startPublishingTask() {
        Trace.d("mPublishTask:"+mPublishTask);
        if (mPublishTask == null) {
            mPublishTask = new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // Reset inside the task, so a stop flag left by the previous connection does
                    // not end this new loop at once.
                    mPublishingTaskStop = false;
                    Trace.d("startPublishingTask mPublishTask run()");
                    while (!mPublishingTaskStop) {
                        Trace.d("mPublishQueue.size():"+mPublishQueue.size());
                        if (mPublishQueue.size() > 0) {
                            PublishObject publishObject = mPublishQueue.poll();
                            Trace.d("publishObject:"+publishObject);
                            try {
                                // Pause between sends. An interrupt only shortens it, and the
                                // message is still sent.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (publishObject != null) {
                                Trace.d("MQTT send:"+publishObject.getMessage());
                                if (mMqttHandler != null) {
                                    // The handler may have been nulled by disconnectBroker while
                                    // the message sat in the queue; the message is then dropped
                                    // without a result.
                                    mMqttHandler.publish(publishObject);
                                }
                            }
                        } else {
                            try {
                                Trace.d("mPublishQueueLock.wait()");
                                // Checked again under the lock: publish offers before it notifies, so a
                                // message queued since the size check above is not left waiting.
                                synchronized (mPublishQueueLock) {
                                    // The stop flag is also checked under the lock, so a stop
                                    // signalled just before this point does not leave the task
                                    // waiting.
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
                        // Commands still queued when the task stops are discarded, not carried
                        // over to the next connection.
                        mPublishQueue.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Trace.d("exit mPublishTask");
                    // Clearing the reference lets the next startPublishingTask create a new task.
                    mPublishTask = null;
                }
            });
            Trace.d("mPublishTask.execute()");
            mPublishTask.execute();
        }
    }

    /**
     * Sets the flag before notifying under the lock, so a waiting task wakes, sees the flag and
     * leaves. A task in the middle of a send finishes that one message, then exits at the loop
     * check.
     */
    private void stopPublishingTask() {
        Trace.d();
        mPublishingTaskStop = true;
        synchronized (mPublishQueueLock) {
            Trace.d("mPublishQueueLock.notify()");
            mPublishQueueLock.notify();
        }
        Trace.d();
    }

    /**
     * Queues a message for the publishing task and wakes it, returning the PublishObject's message
     * id at once, before anything is sent. Delivery is reported later through onPublishResult.
     * Returns -1 without queuing when the handler is gone. The offer comes before the notify,
     * which the task's re-check under the lock depends on.
     */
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

    /**
     * Listens on the device's reply topic and ignores a null address. It is called before every
     * send, so repeated sends subscribe to the same topic each time.
     */
    private void subscribe(String deviceMacAddress) {
        if (mMqttHandler != null && deviceMacAddress != null) {
            String topic = SUBSCRIBE_TOPIC_PREFIX+deviceMacAddress;
            Trace.d("topic:"+topic);
            mMqttHandler.subscribe(topic);
        }
    }

    /**
     * Inverse of subscribe, built on the same topic.
     */
    private void unSubscribe(String deviceMacAddress) {
        if (mMqttHandler != null && deviceMacAddress != null) {
            String topic = SUBSCRIBE_TOPIC_PREFIX+deviceMacAddress;
            mMqttHandler.unSubscribe(topic);
        }
    }

    @Override
    public boolean isBrokerConnected() {
        Trace.d("mMqttHandler:"+mMqttHandler);
        // Reports the handler's own connection flag; false once disconnectBroker has dropped the
        // handler.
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
        // Returns the handler's result, or false without trying when the handler or setting is
        // null. The connection outcome arrives later through onConnected or onConnectionFailed.
        if (mMqttHandler != null && mqttSetting != null) {
            return mMqttHandler.connect(mqttSetting);
        } else {
            return false;
        }
    }

    @Override
    public void disconnectBroker(boolean force) {
        Trace.d("mMqttHandler:"+mMqttHandler);
        // Disconnects and drops the handler. Only the constructor creates one, so this instance
        // cannot connect again afterwards.
        if (mMqttHandler != null) {
            mMqttHandler.disconnect(force);
            mMqttHandler = null;
        }
    }

    @Override
    public void addListening(String deviceMacAddress) {
        // Starts receiving reports from a device without sending it anything, on the same topic
        // every send subscribes to.
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        subscribe(deviceMacAddress);
    }

    @Override
    public void removeListening(String deviceMacAddress) {
        // Stops reports from the device; a later send to it subscribes again.
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        unSubscribe(deviceMacAddress);
    }

    /**
     * Replaces the listener for all later events. Requests already running report to whichever
     * listener is set when their response arrives.
     */
    public void setCallback(AppServerCallback callback) {
        mCallback = callback;
    }

    /**
     * Describes one API request. The command chosen at construction fixes the URL, and the setters
     * fill the fields that getPostData writes into the JSON body for that command. Fields the
     * command does not use are ignored. The key constants name the JSON fields of both requests
     * and responses.
     */
    public static class HttpOperation {
        /**
         * Command ids, each mapped to its own API path in the constructor.
         */
        public static final int ADD_DEVICE_BY_MAC = 1;
        public static final int ADD_DEVICE_BY_SHARE_CODE = 2;
        public static final int REMOVE_DEVICE = 3;
        public static final int GET_DEVICES = 4;
        public static final int CHANGE_DEVICE_SHARE_CODE = 5;
        public static final int CHANGE_DEVICE_NAME = 6;
        public static final int CHANGE_DEVICE_REGION = 7;
        public static final int GET_SENSOR_HISTORY = 8;
        public static final int GET_REGION_WEATHER = 9;

        /**
         * ERROR_OK is compared with the server's return code. ERROR_HTTP_ERROR is reported locally
         * for a non-OK HTTP status or a failed request. ERROR_UNKNOWN_DEVICE is reported locally
         * when an add-by-MAC response cannot be parsed.
         */
        public static final int ERROR_OK = 0;
        public static final int ERROR_HTTP_ERROR = 500;
        public static final int ERROR_REGISTERED_DEVICE = -200;
        public static final int ERROR_UNKNOWN_DEVICE = -201;

        /**
         * Short field names used by the server; every API response carries KEY_RETURN_CODE and
         * KEY_RESULT.
         */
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

        /**
         * A token becomes an Authorization header only when this is true, which is whenever the
         * token is non-null, even an empty string.
         */
        public boolean hasToken() {
            return token != null;
        }

        public int getHistoryType() {
            return historyType;
        }

        public void setHistoryType(int historyType) {
            this.historyType = historyType;
        }

        /**
         * Starts with every field null and the history type set to TYPE_TODAY, then picks the URL
         * from the command. An unknown command leaves the URL null.
         */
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
            historyType = AppDataFrame.SensorHistory.TYPE_TODAY;
            switch (requestCommand) {
                case ADD_DEVICE_BY_MAC:
                    // Each path is joined to the API base by AppSettings.BUILD_API_URL.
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

        /**
         * Builds the JSON body for the command, or returns null for an unknown command. Field
         * values are put as given, without checks. A JSONException is printed, and whatever was
         * built so far is returned.
         */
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
                        // Share codes go in as an array only when at least one is set, so
                        // {"A","B"} becomes an "sc" array of both, while a null or empty list
                        // sends {}.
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
                        // The history type is sent as a number and is TYPE_TODAY unless set.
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

    /**
     * Opens an HTTPS connection to the operation's URL with this handler's SSL context, then adds
     * the optional token header and the JSON content type. The body is posted through Http.post,
     * which reports to the callback. A null operation does nothing. An IOException while opening
     * is only printed, so the callback is not called in that case.
     */
    private void executeApi(final HttpOperation operation, final HttpCallback callback) {
        if (operation != null) {
            try {
                HttpsURLConnection connection = Http.getHttpsConnection(operation.getRequestUrl(), mSSLContext.getSocketFactory());

                if (operation.hasToken()) {
                    // For example, token "abc" gives the header value "inco abc".
                    String jwt = HTTP_TOKEN_PREFIX + operation.getToken();
                    connection.setRequestProperty("Authorization", jwt);
                }

                connection.setRequestProperty("Content-Type", "application/json");
                // Asks the server to close the connection after this single request.
                connection.setRequestProperty("Connection", "close");

                JSONObject postData = operation.getPostData();
                if (postData != null) {
                    Http.post(connection, postData.toString(), callback);
                } else {
                    // With no body, the post is made with a null string.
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

    /**
     * Product code "X1" gives OTA_JSON_URL_BASE followed by "/air_cleaner/X1/versions.json"; the
     * category is always air_cleaner.
     */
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

    /**
     * A location that already starts with the HTTPS protocol header, compared in lower case, is
     * returned unchanged. Any other location is treated as a path under the binary base. For
     * example, "fw_10.bin" for product X1 becomes OTA_BIN_URL_BASE followed by
     * "/air_cleaner/X1/fw_10.bin".
     */
    private String getFirmwareBinaryUrl(String productCode, String firmwareLocation) {
        StringBuilder builder = new StringBuilder();
        if (!firmwareLocation.toLowerCase().startsWith(AppSettings.HTTPS_PROTOCOL_HEADER)) {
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

    /**
     * Fetches the product's versions listing and reports one Version to the callback. Each
     * location that does not start with the HTTP protocol header is first rewritten into a full
     * URL. The first version marked latest wins at once; otherwise the highest version code wins,
     * and a tie keeps the earlier entry. Codes 3, 5, 4 with no latest mark give 5. A non-OK
     * status, unparseable JSON or an empty list reports ERROR_HTTP_ERROR with null.
     */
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
                                    // The loop breaks at a marked version, so only entries up to
                                    // and including that one are rewritten.
                                    if (!firmwareLocation.toLowerCase().startsWith(AppSettings.HTTP_PROTOCOL_HEADER)) {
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
                                // A marked version overrides the highest-code pick.
                                if (latest != null) {
                                    latestVersion = latest;
                                }
                                Trace.d("latest:"+latestVersion);
                                mCallback.onFirmwareVersionOfLatest(HttpOperation.ERROR_OK, productCode,
                                        deviceMacAddress, latestVersion);
                                // The return skips the error report below; every other path falls
                                // through to it.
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

    /**
     * Registers a device by MAC. A return code of ERROR_OK passes the parsed device to
     * onDeviceAdded. Any other code, a non-OK status or a failed request goes to
     * onDeviceAddingFailed.
     */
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
                            // getInt throws when the return code is missing, and the catch reports
                            // that as ERROR_UNKNOWN_DEVICE.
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

    /**
     * Adds a shared device by its code. Unlike the MAC variant, every reported outcome goes to
     * onDeviceAdded: the device when the code is OK, null with the server's code otherwise, and
     * ERROR_HTTP_ERROR for a bad status or failed request. A JSON parse error reports nothing.
     */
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

    /**
     * Fetches the devices for the given share codes. With an OK code, the list holds each entry
     * AirCleaner.from could build, and an empty result array gives null rather than an empty list.
     * JSON errors report nothing.
     */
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
                                // getJSONArray throws if the result is not an array, which ends in
                                // the catch with no callback.
                                JSONArray airCleanersJson = responseJson.getJSONArray(HttpOperation.KEY_RESULT);
                                if (airCleanersJson != null && airCleanersJson.length() > 0) {
                                    airCleaners = new ArrayList<AirCleaner>();
                                    for (int i = 0; i < airCleanersJson.length(); i++) {
                                        // Entries for which AirCleaner.from returns null are
                                        // skipped, so the list can be shorter than the array.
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

    /**
     * Asks the server for a new share code for a device. The updated device comes back on success;
     * otherwise null comes back with the code. The token travels in the Authorization header, not
     * in the body.
     */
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

    /**
     * Renames a device, handling the response the same way as the share-code change and reporting
     * through onDeviceNameChanged.
     */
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

    /**
     * Moves a device to the region named by its three parts, with result handling that matches the
     * name change.
     */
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

    /**
     * Requests a device's sensor history. With an OK code the callback gets a list; with any other
     * code it gets null. A non-OK status, a parse error or a failed request reports
     * ERROR_HTTP_ERROR. historyType is passed back in every case, so callers can match replies.
     */
    @Override
    public void sendGetSensorHistoryRequest(String deviceSerialNumber, String token, int historyType) {
        HttpOperation operation = new HttpOperation(HttpOperation.GET_SENSOR_HISTORY);
        // The serial number travels in the MAC address field, which getPostData writes under the
        // serial-number key.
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
                                // Created before the loop, so an OK reply always yields a list,
                                // empty when the server sends no entries.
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

    /**
     * Requests weather for a region code and passes the code back in every callback. Here a parse
     * error is reported as ERROR_HTTP_ERROR.
     */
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

    /**
     * Every send method follows one pattern: take a new message id, build JSON with the command id
     * and its values, subscribe to the device's reply topic, then queue on the app topic. The
     * returned id is the queued message's id, or -1 when there is no handler. This one sends only
     * the command id, and the device answers with a state report.
     */
    @Override
    public int sendGetStateRequest(String deviceMacAddress) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        // Produces an object with one member: the quoted command key and the DEVICE_STATE id as a
        // bare number.
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.DEVICE_STATE);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        // Subscribing before publishing means the reply topic is already being listened to when
        // the device answers.
        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendSensorStateRequest(String deviceMacAddress) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.SENSOR_STATE);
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

        // The flag goes out as 2 for on and 1 for off; on=true sends power 2 alongside the command
        // id.
        int commandState = toInt(on);
        dataBuilder.append("{");
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.POWER);
        dataBuilder.append(",");
        dataBuilder.append(quote(Key.KEY_POWER)+":"+commandState);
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
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.MODE);
        dataBuilder.append(",");
        // The mode number is passed through as given.
        dataBuilder.append(quote(Key.KEY_MODE)+":"+mode);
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
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.SHUTDOWN_TIME);
        dataBuilder.append(",");
        // The minutes go out as given; SHUTDOWN_TIME replies carry the value back under the same
        // key.
        dataBuilder.append(quote(Key.KEY_SHUTDOWN_TIME)+":"+shutdownTimeMinutes);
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
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.LIGHT_MODE);
        dataBuilder.append(",");
        // Mode is written before level; replies are read back under the same two keys.
        dataBuilder.append(quote(Key.KEY_LIGHT_MODE)+":"+lightMode);
        dataBuilder.append(",");
        dataBuilder.append(quote(Key.KEY_LIGHT_LEVEL)+":"+lightLevel);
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

        // Same 1/2 flag encoding as power.
        int commandState = toInt(on);
        dataBuilder.append("{");
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.PLASMA_WAVE);
        dataBuilder.append(",");
        dataBuilder.append(quote(Key.KEY_PLASMA)+":"+commandState);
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

        // Kids lock also uses the 1/2 encoding; lock=true sends 2.
        int commandState = toInt(lock);
        dataBuilder.append("{");
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.KIDS_LOCK);
        dataBuilder.append(",");
        dataBuilder.append(quote(Key.KEY_KIDS_LOCK)+":"+commandState);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendFirmwareVersionRequest(String deviceMacAddress) {
        // The reply comes back as FIRMWARE_VERSION and reaches onDeviceFirmwareVersion.
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.FIRMWARE_VERSION);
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
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.FIRMWARE_UPDATE);
        dataBuilder.append(",");
        // The location is not resolved here, so it must already be a full address, such as one
        // produced by the latest-version lookup.
        dataBuilder.append(quote(Key.KEY_FIRMWARE_URL)+":"+quote(firmwareLocation));
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendDebugInfoRequest(String deviceMacAddress) {
        // The reply comes back as GET_DEBUG and reaches onDeviceDebug.
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.GET_DEBUG);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendFilterUsedTimeRequest(String deviceMacAddress) {
        Trace.d("deviceMacAddress:"+deviceMacAddress);
        // The reply carries both hour counters and is reported only when both are present.
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.FILTER_USED_TIME);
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
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.DISPLAY_MODE);
        dataBuilder.append(",");
        dataBuilder.append(quote(Key.KEY_DISPLAY_MODE)+":"+displayMode);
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

        // The measurement flag uses the same 1/2 encoding.
        int commandState = toInt(on);
        dataBuilder.append("{");
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.AIR_MEASURE);
        dataBuilder.append(",");
        dataBuilder.append(quote(Key.KEY_AIR_MEASURE)+":"+commandState);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+ deviceMacAddress, publishData, messageId);
    }

    @Override
    public int sendPingRequest(String deviceMacAddress) {
        // The reply has only the command id and reaches onDevicePing.
        int messageId = MessageIdGenerator.generateMessageId();
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("{");
        dataBuilder.append(quote(Key.KEY_CMD)+":"+ControlCommand.PING);
        dataBuilder.append("}");

        String publishData = dataBuilder.toString();
        Trace.d("publish data:"+publishData);

        subscribe(deviceMacAddress);
        return publish(PUBLISH_TOPIC_PREFIX+deviceMacAddress, publishData, messageId);
    }

    /**
     * Ignores its argument and returns the one known category.
     */
    private String getProductCategory(String productCode) {
        return CATEGORY_AIR_CLEANER;
    }

    // the device encodes off as 1 and on as 2
    private boolean isOn(int commandState) {
        // Any value above 1 counts as on, so 2 gives true, while 1, 0 or a negative value give
        // false.
        return (commandState > 1);
    }

    /**
     * Inverse of isOn: true gives 2 and false gives 1, so isOn(toInt(b)) equals b.
     */
    private int toInt(boolean flag) {
        return flag ? 2 : 1;
    }
}
