/*
 * Holds the action and extra names shared by the app's broadcasts, so senders and receivers such
 * as AppEventReceiver compare against the same constants. Of these, AppEventReceiver checks the
 * device-state, network-disconnect and broker-disconnect actions.
 */
package kr.alrazo.app.airpurifier;

/**
 * 방송되는 Intent 의 Action 과 Extra 를 정의한다.
 */
public class AppIntent {

    /**
     * Actions for device state changes, sensor value changes and time changes.
     */
    public static final String ACTION_DEVICE_STATE_CHANGED = "zenledex.alrazo.action.DEVICE_STATE_CHANGED";
    public static final String ACTION_DEVICE_SENSOR_VALUE_CHANGED = "zenledex.alrazo.action.DEVICE_SENSOR_VALUE_CHANGED";
    public static final String ACTION_TIME_CHANGED = "zenledex.alrazo.action.time.CHANGED";

    /**
     * Actions that report the network connection lifecycle.
     */
    public static final String ACTION_NET_CONNECTED = "zenledex.alrazo.action.net.CONNECTED";
    public static final String ACTION_NET_CHANGED = "zenledex.alrazo.action.net.CHANGED";
    public static final String ACTION_NET_CONNECTION_ERROR = "zenledex.alrazo.action.net.CONNECTION_ERROR";
    public static final String ACTION_NET_DISCONNECTED = "zenledex.alrazo.action.net.DISCONNECTED";

    /**
     * Actions that report the broker connection lifecycle, plus completed message delivery.
     */
    public static final String ACTION_BROKER_CONNECTED = "zenledex.alrazo.action.broker.CONNECTED";
    public static final String ACTION_BROKER_CONNECTING = "zenledex.alrazo.action.broker.CONNECTING";
    public static final String ACTION_BROKER_DISCONNECTING = "zenledex.alrazo.action.broker.DISCONNECTING";
    public static final String ACTION_BROKER_DISCONNECTED = "zenledex.alrazo.action.broker.DISCONNECTED";
    public static final String ACTION_BROKER_CONNECTION_LOST = "zenledex.alrazo.action.broker.CONNECTION_LOST";
    public static final String ACTION_BROKER_CONNECTION_FAILED = "zenledex.alrazo.action.broker.CONNECTION_FAILED";
    public static final String ACTION_BROKER_MESSAGE_DELIVERED = "zenledex.alrazo.action.message.delivery.COMPLETED";

    /**
     * Keys under which extra values are put on these intents.
     */
    public static final String EXTRA_STATE = "zenledex.alrazo.extra.STATE";
    public static final String EXTRA_MESSAGE_ID = "zenledex.alrazo.extra.MESSAGE_ID";
    public static final String EXTRA_ERROR_CAUSE = "zenledex.alrazo.extra.ERROR_CAUSE";
    public static final String EXTRA_DEVICE_ID = "zenledex.alrazo.extra.DEVICE_ID";
    public static final String EXTRA_CO2 = "zenledex.alrazo.extra.CO2";
    public static final String EXTRA_COOL = "zenledex.alrazo.extra.COOL";
    public static final String EXTRA_WARM = "zenledex.alrazo.extra.WARM";
    public static final String EXTRA_LIGHT = "zenledex.alrazo.extra.LIGHT";
}
