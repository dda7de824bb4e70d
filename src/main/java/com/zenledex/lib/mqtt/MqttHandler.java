/*
 * Wraps one MQTT client connection and fans its events out to any number of registered callbacks.
 * connect builds options from a setting, reuses or creates the client and reports the outcome
 * asynchronously; subscribe, unSubscribe and publish send requests whose results come back through
 * action listeners that read the topic or PublishObject from the token's user context. Every event
 * passes through one relay callback that calls each registered callback in turn and catches each
 * one's exceptions. Subscribed topics are tracked in a list that is filled when requested,
 * confirmed or pruned by listeners, and emptied on connect, disconnect and unexpected connection
 * loss. Static helpers build hostname verifiers, TLS contexts and connect options for callers to
 * plug into a setting.
 */
package com.zenledex.lib.mqtt;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Control Mqtt Connection Handler
 */
public class MqttHandler {

    public static final String TAG = MqttHandler.class.getSimpleName();

    /**
     * Receives lifecycle, subscription, publish and message events; the host, port and id
     * arguments are read from the stored setting's broker host, port and user, so id carries the
     * broker user name.
     */
    public interface MqttHandlerCallback {
        void onConnected(String host, int port, String id);

        void onConnectionFailed(String host, int port, String id, Throwable cause);

        void onConnectionLost(String host, int port, String id);

        void onDisconnected(String host, int port, String id);

        void onSubscribeResult(String topic, boolean result);

        void onUnSubscribeResult(String topic, boolean result);

        void onPublishResult(PublishObject publishObject, boolean result);

        void onMessageArrived(String topic, MqttMessage message);
    }

    /**
     * Replaced in connect when the broker URL or client id changes and set to null when a
     * disconnect succeeds, which is why readers copy it to a local before use.
     */
    private ExMqttClient mClient = null;
    /**
     * Set by connect before the connect request; supplies the host, port and user for every
     * relayed event and the QoS for subscribe and publish.
     */
    private MqttSetting mSetting;
    /**
     * Set true just before a requested disconnect and back to false on a successful connect, so
     * connectionLost stays silent for disconnects this handler started.
     */
    private boolean disconnectBySelf = false;
    /**
     * Cleared before a disconnect request and set by either listener outcome; disconnect(true)
     * checks it under the lock so it does not wait when the listener already ran.
     */
    private boolean mDisconnectionComplete;

    /* relays every event to all registered callbacks */
    private MqttHandlerCallback mRelayCallback = new MqttHandlerCallback() {
        // Each relay method is synchronized on the relay object, so events arriving from different
        // client threads reach the callbacks one at a time, and iterating the copy-on-write list
        // keeps the loop stable if callbacks are added or removed meanwhile.
        @Override
        public synchronized void onConnected(String host, int port, String id) {
            for (MqttHandlerCallback callback : mCallbacks) {
                try {
                    callback.onConnected(host, port, id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void onConnectionFailed(String host, int port, String id, Throwable cause) {
            for (MqttHandlerCallback callback : mCallbacks) {
                try {
                    callback.onConnectionFailed(host, port, id, cause);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void onConnectionLost(String host, int port, String id) {
            for (MqttHandlerCallback callback : mCallbacks) {
                try {
                    callback.onConnectionLost(host, port, id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void onDisconnected(String host, int port, String id) {
            for (MqttHandlerCallback callback : mCallbacks) {
                try {
                    callback.onDisconnected(host, port, id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void onSubscribeResult(String topic, boolean result) {
            for (MqttHandlerCallback callback : mCallbacks) {
                try {
                    callback.onSubscribeResult(topic, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void onUnSubscribeResult(String topic, boolean result) {
            for (MqttHandlerCallback callback : mCallbacks) {
                try {
                    callback.onUnSubscribeResult(topic, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void onPublishResult(PublishObject publishObject, boolean result) {
            for (MqttHandlerCallback callback : mCallbacks) {
                try {
                    callback.onPublishResult(publishObject, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void onMessageArrived(String topic, MqttMessage message) {
            for (MqttHandlerCallback callback : mCallbacks) {
                try {
                    callback.onMessageArrived(topic, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Installed on the client by every connect; turns unexpected drops and incoming messages into
     * relay events.
     */
    private MqttCallback mMqttCallback = new MqttCallback() {

        @Override
        public void connectionLost(Throwable cause) {
            MqttTrace.d("");
            // A drop after a self-started disconnect is ignored; otherwise unSubscribeAllTopics
            // empties the tracked list, whether or not its individual requests can be sent, before
            // listeners hear of the loss.
            if (!disconnectBySelf) {
                unSubscribeAllTopics();
                mRelayCallback.onConnectionLost(mSetting.getBrokerHost(), mSetting.getBrokerPort(), mSetting.getBrokerUser());
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            MqttTrace.d("topic:" + topic);

            // Messages are forwarded unchanged; exceptions from callbacks are caught inside the
            // relay, so they never propagate back into the client.
            mRelayCallback.onMessageArrived(topic, message);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // Publish outcomes are reported by mPublishActionCallback, so nothing is relayed here.
            MqttTrace.d("");
        }
    };

    /**
     * publish passes the PublishObject as the token's user context; this listener reads it back to
     * report which object succeeded or failed, and tokens with any other context produce no event.
     */
    private IMqttActionListener mPublishActionCallback = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Object context = asyncActionToken.getUserContext();
            MqttTrace.d("Publish Complete. userContext:" + context +
                    ", topics:" + asyncActionToken.getTopics());

            if (context != null && context instanceof PublishObject) {
                mRelayCallback.onPublishResult((PublishObject) context, true);
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Object context = asyncActionToken.getUserContext();
            MqttTrace.d("Publish Failed. userContext:" + context +
                    ", topics:" + asyncActionToken.getTopics());

            if (context != null && context instanceof PublishObject) {
                mRelayCallback.onPublishResult((PublishObject) context, false);
            }

        }
    };


    /**
     * Subscribe operation status callback.
     */
    private IMqttActionListener mSubscribeActionCallback = new IMqttActionListener() {
        // The user context is the topic string set by subscribe; success adds it again if missing,
        // for example when connect or a lost connection cleared the list between request and
        // reply.
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            MqttTrace.d("subscribe Complete. userContext:" + asyncActionToken.getUserContext() +
                    ", topics:" + asyncActionToken.getTopics());
            if (asyncActionToken.getUserContext() != null &&
                    asyncActionToken.getUserContext() instanceof String) {
                String topic = (String) asyncActionToken.getUserContext();
                if (!mMqttSubscribeTopics.contains(topic)) {
                    mMqttSubscribeTopics.add(topic);
                }
                mRelayCallback.onSubscribeResult(topic, true);
            }
        }

        // Failure removes the topic that subscribe tracked ahead of confirmation, so a later
        // subscribe of the same topic is sent again instead of being answered by isSubscribed.
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            MqttTrace.d("subscribe Failed. userContext:" + asyncActionToken.getUserContext() +
                    ", topic:" + asyncActionToken.getTopics());
            if (asyncActionToken.getUserContext() != null &&
                    asyncActionToken.getUserContext() instanceof String) {
                String topic = (String) asyncActionToken.getUserContext();
                mMqttSubscribeTopics.remove(topic);
                mRelayCallback.onSubscribeResult(topic, false);
            }
        }
    };


    /**
     * Unsubscribe operation status callback.
     */
    private IMqttActionListener mUnSubscribeActionCallback = new IMqttActionListener() {
        // The topic leaves the tracked list only once the broker confirms the unsubscribe.
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            MqttTrace.d("unSubscribe Complete. userContext:" + asyncActionToken.getUserContext() +
                    ", topic:" + asyncActionToken.getTopics());
            if (asyncActionToken.getUserContext() != null &&
                    asyncActionToken.getUserContext() instanceof String) {
                String topic = (String) asyncActionToken.getUserContext();
                mMqttSubscribeTopics.remove(topic);
                mRelayCallback.onUnSubscribeResult(topic, true);
            }
        }

        // On failure the topic stays tracked and only the false result is relayed.
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            MqttTrace.d("unSubscribe Failed. userContext:" + asyncActionToken.getUserContext() +
                    ", iMqttToken:" + asyncActionToken.getTopics());
            if (asyncActionToken.getUserContext() != null &&
                    asyncActionToken.getUserContext() instanceof String) {
                String topic = (String) asyncActionToken.getUserContext();
                mRelayCallback.onUnSubscribeResult(topic, false);
            }
        }
    };

    /**
     * mCallbacks is declared further down, but field initializers run before this body, so the
     * list already exists; a null callback is skipped.
     */
    public MqttHandler(MqttHandlerCallback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    /**
     * With allowEveryone set, every host is accepted; otherwise the session's peer host, not the
     * connectedHost argument, is checked against allowedHosts. An entry "*.a.b" is cut to ".a.b"
     * and matched as a suffix, so "x.a.b" passes but "a.b" does not; other entries must equal the
     * peer host exactly. A null list or no match rejects.
     */
    public static final HostnameVerifier createHostnameVerifier(
            final boolean allowEveryone, final String[] allowedHosts) {

        return new HostnameVerifier() {

            @Override
            public boolean verify(String connectedHost, SSLSession session) {
                if (allowEveryone) {
                    return true;
                }

                String peerHost = session.getPeerHost();
                MqttTrace.d("peerHost:" + peerHost);
                if (allowedHosts != null) {
                    for (String allowedHost : allowedHosts) {
                        if (allowedHost.startsWith("*.")) {
                            // keep the leading dot so only real subdomains match
                            if (peerHost.endsWith(allowedHost.substring(1))) {
                                return true;
                            }
                        } else if (allowedHost.equals(peerHost)) {
                            MqttTrace.d("Acceptable peer.");
                            return true;
                        }
                    }
                }

                return false;
            }
        };

    }

    /**
     * Returns null when createSSLContext fails, so callers must check before placing it in
     * connection options.
     */
    public static final SSLSocketFactory createSSLFactory(InputStream certInputStream, String alias) {

        SSLContext sslContext = createSSLContext(certInputStream, alias);
        return (sslContext != null) ? sslContext.getSocketFactory() : null;
    }

    /**
     * Trusts the single certificate read from the stream, stored under alias in a fresh key store
     * of the platform default type; the stream is closed even if parsing fails, and any checked
     * failure is printed and yields null.
     */
    public static final SSLContext createSSLContext(InputStream certInputStream, String alias) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Certificate ca;
            try {
                ca = cf.generateCertificate(certInputStream);
                MqttTrace.d("cert=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                certInputStream.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initializes an empty store; setCertificateEntry throws on a store
            // that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(alias, ca);

            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so the context presents no client certificate and only
            // verifies the server against the one trusted entry.
            sslContext.init(null, tmf.getTrustManagers(), null);
            // The timeout is in seconds; Integer.MAX_VALUE stops cached sessions in the server
            // session context from expiring by time.
            sslContext.getServerSessionContext().setSessionTimeout(Integer.MAX_VALUE);

            return sslContext;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Loads a Bouncy Castle BKS key store with the password and uses its entries as trust anchors
     * for a TLSv1.2 context with no client key; checked failures print and return null, while a
     * null password throws from toCharArray uncaught.
     */
    public static SSLContext createSSLContextWithPassword(InputStream is, String password) {
        try {

            KeyStore ks = KeyStore.getInstance("BKS");

            ks.load(is, password.toCharArray());

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            /** 인증서 초기화 **/
            trustManagerFactory.init(ks);

            TrustManager[] tms = null;

            try {
                /** 초기화된 인증서를 tms에 저장 **/
                tms = trustManagerFactory.getTrustManagers();

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, tms, null);
                sslContext.getServerSessionContext().setSessionTimeout(Integer.MAX_VALUE);

                return sslContext;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Monitor used only so disconnect(true) can wait for the asynchronous disconnect listener.
     */
    private Object mDisconnectionLock = new Object();

    /**
     * User name and password are set only when non-empty, so blank credentials leave them unset;
     * the reconnect, timeout, keep-alive and clean-session values are copied straight from the
     * setting.
     */
    public static MqttConnectOptions generateConnectionOptions(MqttSetting setting) {
        MqttConnectOptions options = new MqttConnectOptions();


        if (setting.getBrokerUser() != null && setting.getBrokerUser().length() > 0) {
            options.setUserName(setting.getBrokerUser());
        }

        if (setting.getBrokerPassword() != null && setting.getBrokerPassword().length() > 0) {
            options.setPassword(setting.getBrokerPassword().toCharArray());
        }

        options.setAutomaticReconnect(setting.isAutoReconnect());
        options.setConnectionTimeout(setting.getConnectionTimeout());
        options.setKeepAliveInterval(setting.getKeepAliveInterval());
        options.setCleanSession(setting.isCleanSession());

        // If getting the socket factory throws, the error is logged and the options are returned
        // without a custom factory.
        if (setting.isSsl()) {
            MqttTrace.d("Enable SSL Connection.");
            try {
                options.setSocketFactory(setting.getSslSocketFactory());

            } catch (Exception e) {
                MqttTrace.e("getSSLSocketFactory error");
                e.printStackTrace();
            }
        }

        return options;
    }

    /**
     * Each status getter reads mClient once into a local, since a disconnect listener can set the
     * field to null from another thread between the check and the call.
     */
    public boolean isConnecting() {
        ExMqttClient client = mClient;
        if (client != null) {
            return client.isConnecting();
        }
        return false;
    }

    public boolean isDisconnecting() {
        ExMqttClient client = mClient;
        if (client != null) {
            return client.isDisconnecting();
        }

        return false;
    }

    public boolean isConnected() {
        ExMqttClient client = mClient;
        if (client != null) {
            return client.isConnected();
        }

        return false;
    }

    /**
     * With no client the handler counts as disconnected and closed, while isConnecting and
     * isConnected answer false.
     */
    public boolean isDisconnected() {
        ExMqttClient client = mClient;
        if (client != null) {
            return client.isDisconnected();
        }

        return true;
    }

    public boolean isClosed() {
        ExMqttClient client = mClient;
        if (client != null) {
            return client.isClosed();
        }

        return true;
    }

    /**
     * Returns false only for a null setting or when the client cannot be built; otherwise true,
     * even when the connect request fails, because failure is reported through onConnectionFailed.
     * A setting equal to the current one while connecting or connected is a no-op; a different one
     * first disconnects and waits up to five seconds.
     */
    public synchronized boolean connect(final MqttSetting setting) {

        MqttTrace.d("current isConnecting()" + isConnecting() + ", isConnected():" + isConnected());
        MqttTrace.d("current setting:" + this.mSetting);
        MqttTrace.d("new setting:" + setting);

        if (setting == null) {
            return false;
        }

        if (isConnecting() || isConnected()) {

            if (setting.equals(this.mSetting)) {
                MqttTrace.d("equal broker setting. return");
                return true;
            }

            MqttTrace.d("disconnect previous broker connection.");

            disconnect(true);
        }


        // mSetting is replaced before the request, so the listener below reports the new broker's
        // host, port and user.
        this.mSetting = setting.clone();

        final MqttConnectOptions options = generateConnectionOptions(setting);

        MemoryPersistence persistence = new MemoryPersistence();

        // The existing client is reused only when both broker URL and client id match; after a
        // successful disconnect mClient is null, so a new client with in-memory persistence is
        // built.
        if (mClient == null || !mClient.getServerURI().equals(setting.getBrokerUrl()) || !mClient.getClientId().equals(setting.getClientId())) {

            try {

                mClient = new ExMqttClient(setting.getBrokerUrl(), setting.getClientId(), persistence);

            } catch (MqttException | IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        }

        // The callback is reattached on every connect, including to a reused client.
        mClient.setCallback(mMqttCallback);


        // Cleared per attempt so isSubscribed reports nothing from a previous connection and
        // subscribe sends those topics again.
        mMqttSubscribeTopics.clear();

        try {

            MqttTrace.d("Broker Connecting...");
            mClient.connect(options, setting, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    MqttTrace.d("Mqtt connection - onSuccess");
                    // Clearing the flag here lets connectionLost report drops again for this new
                    // session.
                    disconnectBySelf = false;
                    mRelayCallback.onConnected(MqttHandler.this.mSetting.getBrokerHost(), MqttHandler.this.mSetting.getBrokerPort(), MqttHandler.this.mSetting.getBrokerUser());

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MqttTrace.d("Mqtt connection - onFailure. " + exception.getMessage());
                    exception.printStackTrace();
                    mRelayCallback.onConnectionFailed(MqttHandler.this.mSetting.getBrokerHost(), MqttHandler.this.mSetting.getBrokerPort(), MqttHandler.this.mSetting.getBrokerUser(), exception);
                }
            });

        } catch (MqttException e) {
            MqttTrace.d("connect exception.");
            mRelayCallback.onConnectionFailed(MqttHandler.this.mSetting.getBrokerHost(), MqttHandler.this.mSetting.getBrokerPort(), MqttHandler.this.mSetting.getBrokerUser(), e.getCause());
        } catch (Exception e) {
            MqttTrace.d("connect exception.");
            e.printStackTrace();
            mRelayCallback.onConnectionFailed(MqttHandler.this.mSetting.getBrokerHost(), MqttHandler.this.mSetting.getBrokerPort(), MqttHandler.this.mSetting.getBrokerUser(), e.getCause());
        }

        return true;
    }


    /**
     * Acts only when a client exists and reports connected, and returns true in every case.
     * Tracked topics are unsubscribed first, while the connection can still carry the requests.
     */
    public synchronized boolean disconnect(final boolean wait) {
        MqttTrace.d("mClient:" + mClient);
        if (mClient != null && mClient.isConnected()) {
            unSubscribeAllTopics();
            try {
                // Set before the request so a connectionLost raised during this disconnect is not
                // relayed as an unexpected loss.
                disconnectBySelf = true;
                MqttTrace.d("broker disconnecting...");
                mDisconnectionComplete = false;
                mClient.disconnect(null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        MqttTrace.d("asyncActionToken:" + asyncActionToken);
                        mDisconnectionComplete = true;
                        // Clearing mClient makes the status getters report disconnected and makes
                        // the next connect build a new client.
                        mClient = null;
                        mRelayCallback.onDisconnected(mSetting.getBrokerHost(), mSetting.getBrokerPort(), mSetting.getBrokerUser());
                        // The flag was set before notifying under the lock, so if this runs before
                        // the caller starts waiting, the caller sees the flag and skips the wait
                        // instead of missing the notify.
                        if(wait) {
                            synchronized (mDisconnectionLock) {
                                MqttTrace.d("mDisconnectionLock notify");
                                mDisconnectionLock.notifyAll();
                            }
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        mDisconnectionComplete = true;
                        if(wait) {
                            synchronized (mDisconnectionLock) {
                                MqttTrace.d("mDisconnectionLock notify");
                                mDisconnectionLock.notifyAll();
                            }
                        }
                        MqttTrace.d("asyncActionToken:" + asyncActionToken);
                        MqttTrace.d("exception:" + exception.getMessage());
                    }
                });

                // Waits at most 5000 ms and returns on timeout or interruption without knowing the
                // outcome; since this method holds the handler's monitor while waiting on another
                // lock, the other synchronized handler methods block for that time.
                if (wait) {
                    synchronized (mDisconnectionLock) {
                        try {
                            if (!mDisconnectionComplete) {
                                MqttTrace.d("mDisconnectionLock waiting...");
                                mDisconnectionLock.wait(5000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }

        }

        return true;
    }

    /**
     * Copy-on-write, so relay loops walk a snapshot while addCallback or removeCallback run on
     * other threads.
     */
    private List<MqttHandlerCallback> mCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Null and duplicates are ignored, so each callback receives each event at most once.
     */
    public synchronized void addCallback(MqttHandlerCallback callback) {
        MqttTrace.d("callback:" + callback);
        if (callback != null) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public synchronized void removeCallback(MqttHandlerCallback callback) {
        MqttTrace.d("callback:" + callback);
        if (callback != null) {
            if (mCallbacks.contains(callback)) {
                mCallbacks.remove(callback);
            }
        }
    }

    /**
     * Written from caller threads and from the client's listener threads; holds topics that were
     * requested or confirmed as subscribed.
     */
    private ArrayList<String> mMqttSubscribeTopics = new ArrayList<>();

    /**
     * Any exception during the scan is printed and the answer is false; a null topic is never
     * subscribed.
     */
    public boolean isSubscribed(String topic) {
        try {
            if (topic != null) {
                for (String subScribedTopic : mMqttSubscribeTopics) {
                    MqttTrace.d("subScribedTopic:" + subScribedTopic);
                    if (subScribedTopic.equals(topic)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**************
     * Subscribe
     ***************/
    public boolean subscribe(String topic) {
        // Returns true when the topic is already tracked or a request was sent, and false for
        // null, no connected client, or a synchronous MqttException. The topic is tracked before
        // the broker confirms and doubles as the token context so the listeners can confirm or
        // drop it.
        MqttTrace.d("subscribe topic:" + topic);
        if (topic != null) {
            if (isSubscribed(topic)) {
                MqttTrace.d("already subscribed");
                return true;
            }

            try {
                if (mClient != null && mClient.isConnected()) {

                    MessageIdGenerator.increaseMessageId();

                    mClient.subscribe(topic, mSetting.getQos(), topic, mSubscribeActionCallback);

                    if (!mMqttSubscribeTopics.contains(topic)) {
                        mMqttSubscribeTopics.add(topic);
                    }

                    MqttTrace.d("subscribe request complete");

                    return true;
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            MqttTrace.d("");
        }

        return false;
    }


    /**
     * Returns true once the request is sent; the topic stays tracked until the success listener
     * removes it.
     */
    public boolean unSubscribe(String topic) {
        MqttTrace.d("topic:" + topic);
        if (topic != null) {
            try {
                if (mClient != null && mClient.isConnected()) {
                    MessageIdGenerator.increaseMessageId();
                    mClient.unsubscribe(topic, topic, mUnSubscribeActionCallback);

                    return true;
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Iterates over a copy because success listeners can remove entries while the loop runs; the
     * list is then cleared no matter what was sent or confirmed.
     */
    private void unSubscribeAllTopics() {

        MqttTrace.d("");

        for (String topic : new ArrayList<>(mMqttSubscribeTopics)) {
            unSubscribe(topic);
        }

        mMqttSubscribeTopics.clear();
    }


    /**
     * The body is the message string's bytes in the platform default charset, the id comes from
     * the PublishObject and the QoS from the stored setting. Returns true once sent; the delivery
     * result arrives through onPublishResult with the same PublishObject.
     */
    public boolean publish(PublishObject publishObject) {

        if (publishObject == null) {
            return false;
        }

        ExMqttClient client = mClient;
        if (client != null && client.isConnected()) {

            MqttMessage message = new MqttMessage(publishObject.getMessage().getBytes());
            message.setId(publishObject.getMessageId());
            message.setQos(mSetting.getQos());
            MqttTrace.d("publish messageId:" + message.getId());

            try {
                mClient.publish(publishObject.getTopic(), message, publishObject, mPublishActionCallback);

                return true;

            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

}
