/*
 * Extends the Paho asynchronous MQTT client so callers can see its connection lifecycle state,
 * which lives in the inherited comms object. Each constructor passes its arguments unchanged to
 * the matching superclass constructor. Each query method reads the current state straight from
 * comms.
 */
package com.zenledex.lib.mqtt;

import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPingSender;

class ExMqttClient extends MqttAsyncClient {
    public ExMqttClient(String serverURI, String clientId) throws MqttException {
        super(serverURI, clientId);
    }

    public ExMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    public ExMqttClient(String serverURI, String clientId, MqttClientPersistence persistence, MqttPingSender pingSender) throws MqttException {
        super(serverURI, clientId, persistence, pingSender);
    }

    public ExMqttClient(String serverURI, String clientId, MqttClientPersistence persistence, MqttPingSender pingSender, ScheduledExecutorService executorService) throws MqttException {
        super(serverURI, clientId, persistence, pingSender, executorService);
    }

    /**
     * The connecting, disconnecting, disconnected and closed states are read from the inherited
     * protected comms field, which the public superclass API does not otherwise report.
     */
    public boolean isConnecting() {
        return comms.isConnecting();
    }

    public boolean isDisconnecting() {
        return comms.isDisconnecting();
    }

    /**
     * Overrides the superclass check so that it reads comms directly, like the other state
     * queries.
     */
    @Override
    public boolean isConnected() {
        return comms.isConnected();
    }

    public boolean isDisconnected() {
        return comms.isDisconnected();
    }

    public boolean isClosed() {
        return comms.isClosed();
    }


}
