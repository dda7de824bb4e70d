/*
 * Holds the connection settings for one MQTT broker: host, port, TLS choice and socket factory,
 * credentials, QoS, timeouts, session and reconnect flags, and a client id. getBrokerUrl builds
 * the scheme-prefixed URL from ssl, host and port each time it is called. getClientId creates an
 * id on first request and keeps it. equals treats two settings as the same broker account when
 * their URLs and users match. clone gives an independent copy whose client id is left unset.
 */
package com.zenledex.lib.mqtt;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class MqttSetting implements Cloneable{

    /**
     * Standard MQTT ports are 1883 for plain TCP and 8883 for TLS. Only MQTT_PORT is used as a
     * default here, and nothing changes the port when ssl is set, so callers choose 8883
     * themselves.
     */
    public static final int MQTT_PORT = 1883;
    public static final int MQTT_PORT_SSL = 8883;
    /**
     * Default for publishingTimeoutDelay. Neither constructor sets that field, so each new
     * instance starts with this value until setPublishingTimeoutDelay runs; clone copies the
     * current value.
     */
    public static final int PUBLISHING_TIMEOUT_DELAY = 10000;
    /**
     * Both constructors apply these defaults to connectionTimeout and keepAliveInterval. The
     * setters accept any int with no range check.
     */
    public static final int CONNECTION_TIMEOUT = 30;
    public static final int KEEP_ALIVE_INTERVAL = 60;

    private boolean ssl = false;
    private boolean autoReconnect = false;

    private String brokerHost = null;
    private int brokerPort = MQTT_PORT;
    /**
     * Default QoS of 1. It stays in place when a constructor or setQos is given a level outside
     * 0..2.
     */
    private int qos = 1;
    private String brokerUser = null;
    private String brokerPassword = null;
    private long publishingTimeoutDelay = PUBLISHING_TIMEOUT_DELAY;

    /**
     * Null until getClientId first runs or setClientId is called. toString reads the field
     * directly, so it prints null before then.
     */
    private String clientId = null;
    private int connectionTimeout;
    private int keepAliveInterval;
    private boolean cleanSession;

    private SSLSocketFactory sslSocketFactory = null;

    /**
     * Only clone() calls this constructor, and clone() overwrites the fields it copies. clientId
     * is not copied, so the copy makes its own id on first use.
     */
    private MqttSetting() {
        this.ssl = false;
        this.autoReconnect = false;
        this.brokerHost = null;
        this.brokerPort = MQTT_PORT;
        this.qos = 1;
        this.ssl = false;
        this.brokerUser = null;
        this.brokerPassword = null;
        this.sslSocketFactory = null;
        this.autoReconnect = true;

        this.connectionTimeout = CONNECTION_TIMEOUT;
        this.keepAliveInterval = KEEP_ALIVE_INTERVAL;
        this.cleanSession = true;
    }

    /**
     * Field initializers run before this body, so an out-of-range qos keeps the default: passing 5
     * gives getQos() == 1. Port and ssl are stored as given, with no check that they agree, and
     * cleanSession starts false.
     */
    public MqttSetting(final String brokerHost, final int brokerPort, final String brokerUser, final String brokerPassword, final int qos, final boolean ssl, final SSLSocketFactory sslSocketFactory, final boolean autoReconnect) {
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
        // Only valid MQTT QoS levels (0..2) are accepted
        if(qos >= 0 && qos <= 2) {
            this.qos = qos;
        }
        this.ssl = ssl;
        this.brokerUser = brokerUser;
        this.brokerPassword = brokerPassword;
        this.sslSocketFactory = sslSocketFactory;
        this.autoReconnect = autoReconnect;

        this.connectionTimeout = CONNECTION_TIMEOUT;
        this.keepAliveInterval = KEEP_ALIVE_INTERVAL;
        this.cleanSession = false;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public String getBrokerUrl() {
        if (ssl) {
            return "ssl://" + brokerHost + ":" + brokerPort;
        } else {
            return "tcp://" + brokerHost + ":" + brokerPort;
        }
    }

    public String getBrokerHost() {
        return brokerHost;
    }

    public void setBrokerHost(String brokerHost) {
        this.brokerHost = brokerHost;
    }

    public int getBrokerPort() {
        return brokerPort;
    }

    public void setBrokerPort(int brokerPort) {
        this.brokerPort = brokerPort;
    }

    public int getQos() {
        return qos;
    }

    /**
     * A value outside 0..2 is dropped without error, and the previous level is kept.
     */
    public void setQos(int qos) {
        if(qos >= 0 && qos <= 2) {
            this.qos = qos;
        }
    }

    public String getBrokerUser() {
        return brokerUser;
    }

    public void setBrokerUser(String brokerUser) {
        this.brokerUser = brokerUser;
    }

    public String getBrokerPassword() {
        return brokerPassword;
    }

    public void setBrokerPassword(String brokerPassword) {
        this.brokerPassword = brokerPassword;
    }

    public long getPublishingTimeoutDelay() {
        return publishingTimeoutDelay;
    }

    public void setPublishingTimeoutDelay(long publishingTimeoutDelay) {
        this.publishingTimeoutDelay = publishingTimeoutDelay;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * On the first call, generates an id through Paho's MqttClient.generateClientId and stores it,
     * so later calls return the same id. setClientId(null) makes the next call generate a new one.
     */
    public String getClientId() {
        if(clientId == null) {
            clientId = MqttClient.generateClientId();
        }
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean equals(MqttSetting setting) {
        boolean result = false;
        if(setting != null) {
            boolean url = getBrokerUrl().equals(setting.getBrokerUrl());
            boolean user;
            if(brokerUser == null && setting.getBrokerUser() == null) {
                user = true;
            } else {
                user = brokerUser != null && brokerUser.equals(setting.getBrokerUser());
            }
            if(url && user) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the copy field by field through the private constructor instead of super.clone. The
     * strings become new String objects, but original and copy share the same SSLSocketFactory
     * object.
     */
    @Override
    protected MqttSetting clone() {
        MqttSetting setting = new MqttSetting();

        setting.brokerHost = this.brokerHost != null ? new String(this.brokerHost) : null;
        setting.brokerPort = this.brokerPort;
        setting.qos = this.qos;
        setting.ssl = this.ssl;
        setting.brokerUser = this.brokerUser != null ? new String(this.brokerUser) : null;
        setting.brokerPassword = this.brokerPassword != null ? new String(this.brokerPassword) : null;
        setting.sslSocketFactory = this.sslSocketFactory;
        setting.autoReconnect = this.autoReconnect;

        setting.connectionTimeout = this.connectionTimeout;
        setting.keepAliveInterval = this.keepAliveInterval;
        setting.cleanSession = this.cleanSession;
        setting.publishingTimeoutDelay = this.publishingTimeoutDelay;

        return setting;
    }

    /**
     * A set password appears as **** and an unset one as null, so the secret never appears in the
     * text; all other fields are shown as stored.
     */
    @Override
    public String toString() {
        return "MqttSetting{" +
                "ssl=" + ssl +
                ", autoReconnect=" + autoReconnect +
                ", brokerHost='" + brokerHost + '\'' +
                ", brokerPort=" + brokerPort +
                ", qos=" + qos +
                ", brokerUser='" + brokerUser + '\'' +
                ", brokerPassword='" + (brokerPassword != null ? "****" : null) + '\'' +
                ", publishingTimeoutDelay=" + publishingTimeoutDelay +
                ", connectionTimeout=" + connectionTimeout +
                ", keepAliveInterval=" + keepAliveInterval +
                ", cleanSession=" + cleanSession +
                ", clientId='" + clientId + '\'' +
                ", sslSocketFactory=" + sslSocketFactory +
                '}';

    }
}
