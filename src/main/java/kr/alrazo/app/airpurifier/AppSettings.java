/*
 * Holds the app's fixed configuration: text encoding and date patterns, MQTT broker host, ports
 * and options, the provisioning endpoint and paths, HTTP API host and ports, and the two accepted
 * server hosts. Most values are constants. The methods derive URLs, ports and flags from them, and
 * getMqttSetting builds one MqttSetting and caches it for the process.
 */
package kr.alrazo.app.airpurifier;

import com.zenledex.lib.mqtt.MqttSetting;
import com.zenledex.lib.util.Trace;

import java.nio.charset.Charset;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class AppSettings {

    public static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Resolved once at class load from DEFAULT_ENCODING.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_ENCODING);

    // DATE TIME FORMATs
    //
    public static final String DATETIME_FORMAT = "yyyy/MM/dd HH:mm";
    public static final String DATE_FORMAT = "yyyy/MM/dd";
    public static final String TIME_FORMAT = "HH:mm";

    // MQTT
    //
    private static final boolean MQTT_SSL_OFFICIAL = true;
    public static final String MQTT_HOST = "app-server.example";
    public static final int MQTT_PORT = 1883;
    public static final int MQTT_SSL_PORT = 8883;
    public static final boolean MQTT_USE_SSL = true;

    private static final boolean MQTT_SSL_FACTORY_TEST = true;
    private static final boolean MQTT_AUTO_RECONNECT = false;
    private static final int MQTT_QOS = 1;

    public static final String OTA_SERVER_HOST = "app-server.example";


    /////////////////////////
    // APP SERVER SETTINGS //
    ////////////////////////

    // AP Provisioning
    //
    public static final String PROVISION_SOCKET_IP = System.getProperty("provision.socket.ip", "192.168.4.1");
    public static final int PROVISION_SOCKET_PORT = 789;
    public static final boolean PROVISION_METHOD_POST = false;
    public static final String PROVISION_URL_GET_ID = "/getid";
    public static final String PROVISION_URL_GET_SCAN_RESULT = "/getnetworklist";
    public static final String PROVISION_URL_SET_AP = "/provision";
    public static final String PROVISION_URL_SET_BROKER = "/setbroker";
    public static final String PROVISION_URL_RESET = "/endprovision";

    // HTTP API
    //
    public static final String HTTP_API_VER="v3";

    public static final String HTTP_PROTOCOL_HEADER = "http://";
    public static final String HTTPS_PROTOCOL_HEADER = "https://";

    public static final int HTTP_PORT = 3000;

    public static final int HTTPS_PORT = 4000;

    private static final boolean HTTP_API_SSL_OFFICIAL = true;

    public static final boolean HTTP_API_PROTOCOL_SSL = false;

    /**
     * Reports HTTP_API_SSL_OFFICIAL, the same flag that picks https in HTTP_API_SERVER_URL_ROOT.
     */
    public static boolean HTTP_API_SSL_USING() {return HTTP_API_SSL_OFFICIAL;}

    private static final boolean HTTP_API_SSL_FACTORY_TEST = true;
    public static final boolean HTTP_API_METHOD_POST = true;

    public static final int OTA_BIN_PORT = 3008;
    public static final int OTA_JSON_PORT = 4008;
    public static final String CERTIFICATE_CA_ALIAS = "AlrazoAirCA";

    ////////////////
    //  RELEASE  //
    //////////////
    public static final String APP_SERVER_OFFICIAL_HOST = "app-server.example";
    public static final String APP_SERVER_TEST_HOST = "factory-lb.example";

    public static String BUILD_API_URL(String apiPath) {
        return HTTP_API_SERVER_URL_ROOT() + "/api/" + HTTP_API_VER + apiPath;
    }

    private static MqttSetting mMqttSetting;
    /**
     * Only the first call builds the setting; later calls return the cached one and ignore their
     * clientId, appToken and sslContext. Its port comes from MQTT_USE_SSL, 8883 here, and the
     * clientId passed in is replaced by a random id from Paho, so the id used is not the argument.
     */
    public static MqttSetting getMqttSetting(String clientId, String appToken, SSLContext sslContext) {

        Trace.d("socketFactory:" + sslContext);
        // A null context, as AppSSL returns on failure, gives a null socket factory.
        SSLSocketFactory socketFactory =
                sslContext == null ?
                        null
                        : sslContext.getSocketFactory();
        if(mMqttSetting==null) {
            mMqttSetting = new MqttSetting(MQTT_SERVER_HOST(), MQTT_USE_SSL ? MQTT_SSL_PORT : MQTT_PORT, clientId, appToken, MQTT_QOS(), MQTT_USE_SSL, socketFactory, MQTT_AUTO_RECONNECT());
            mMqttSetting.setKeepAliveInterval(60);
            mMqttSetting.setClientId(MqttClient.generateClientId());
        }

        return mMqttSetting;
    }

    public static final String APP_SERVER_OFFICIAL_HOST() {
        return APP_SERVER_OFFICIAL_HOST;
    }

    public static final String APP_SERVER_TEST_HOST() {
        return APP_SERVER_TEST_HOST;
    }

    public static final String SERVER_HOST() {
        return OTA_SERVER_HOST;
    }

    /**
     * With HTTP_API_SSL_OFFICIAL true this yields https on the official host and port 4000;
     * otherwise plain http on OTA_SERVER_HOST and port 3000.
     */
    public static final String HTTP_API_SERVER_URL_ROOT() {
        return HTTP_API_SSL_OFFICIAL?
                HTTPS_PROTOCOL_HEADER + APP_SERVER_OFFICIAL_HOST +":"+ HTTPS_PORT
                :HTTP_PROTOCOL_HEADER + OTA_SERVER_HOST+":"+ HTTP_PORT;
    }


    public static final String MQTT_SERVER_HOST() {
        return MQTT_HOST;
    }

    public static final boolean MQTT_AUTO_RECONNECT() {
        return MQTT_AUTO_RECONNECT;
    }

    public static final int MQTT_QOS() {
        return MQTT_QOS;
    }

    /**
     * MQTT_SSL_USING is true if either the official or the factory-test flag is set, so with both
     * true this gives 8883; getMqttSetting picks its port from MQTT_USE_SSL instead.
     */
    public static final int MQTT_SERVER_PORT() {
        return MQTT_SSL_USING() ?
                MQTT_SSL_PORT
                : MQTT_PORT;
    }

    public static boolean MQTT_SSL_USING() {
        return MQTT_SSL_OFFICIAL || MQTT_SSL_FACTORY_TEST;
    }
}
