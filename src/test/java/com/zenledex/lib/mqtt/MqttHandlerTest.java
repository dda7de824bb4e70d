/*
 * Tests MqttHandler's connection handling without a real broker. Where a test only needs to see a
 * TCP connection arrive, a bare ServerSocket stands in. The tests cover a listener that removes
 * itself during a callback, reconnecting to a different broker after a failure, a malformed host
 * rejected by connect, and certificate bytes that cannot be parsed.
 */
package com.zenledex.lib.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

/** Without a broker: nothing listens on port 1, so a connect there fails at once. */
public class MqttHandlerTest {

    /** Does nothing; each test overrides what it listens to. */
    private static class Listener implements MqttHandler.MqttHandlerCallback {
        /**
         * Every callback is empty, so an anonymous subclass overrides only the event it watches.
         */
        public void onConnected(String host, int port, String id) {}
        public void onConnectionFailed(String host, int port, String id, Throwable cause) {}
        public void onConnectionLost(String host, int port, String id) {}
        public void onDisconnected(String host, int port, String id) {}
        public void onSubscribeResult(String topic, boolean result) {}
        public void onUnSubscribeResult(String topic, boolean result) {}
        public void onPublishResult(PublishObject publishObject, boolean result) {}
        public void onMessageArrived(String topic, MqttMessage message) {}
    }

    private static MqttSetting setting(String host, int port) {
        // Host and port come from the caller; every other argument is fixed for all tests.
        return new MqttSetting(host, port, null, null, 1, false, null, false);
    }

    /**
     * Completes the future with the cause of the first connection failure.
     */
    private static Listener failures(CompletableFuture<Throwable> failed) {
        return new Listener() {
            @Override
            public void onConnectionFailed(String host, int port, String id, Throwable cause) {
                failed.complete(cause);
            }
        };
    }

    @Test
    public void listenerLeavingDuringAnEventLetsTheOthersHearIt() throws Exception {
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        MqttHandler[] handler = new MqttHandler[1];
        // The first listener removes itself inside onConnectionFailed. The one-element array lets
        // the anonymous class reach the handler while it is still being constructed.
        handler[0] = new MqttHandler(new Listener() {
            @Override
            public void onConnectionFailed(String host, int port, String id, Throwable cause) {
                handler[0].removeCallback(this);
            }
        });
        handler[0].addCallback(new Listener());
        // The third listener must still hear the same failure, so a removal during dispatch must
        // neither skip the remaining listeners nor interrupt delivery.
        handler[0].addCallback(failures(failed));

        handler[0].connect(setting("127.0.0.1", 1));
        assertNotNull(failed.get(10, SECONDS));
    }

    @Test
    public void connectAfterAFailureGoesToTheNewBroker() throws Exception {
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        MqttHandler handler = new MqttHandler(failures(failed));
        handler.connect(setting("127.0.0.1", 1));
        // Waits for the first failure before connecting again, so the second connect starts from a
        // failed state.
        failed.get(10, SECONDS);

        // Backlog 1 on a free loopback port; accept times out after ten seconds if the handler
        // never dials.
        try (ServerSocket broker = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            broker.setSoTimeout(10000);
            handler.connect(setting("127.0.0.1", broker.getLocalPort()));
            // A returned socket proves that the handler dialed the new port rather than retrying
            // the old one.
            try (Socket client = broker.accept()) {
                assertNotNull(client);
            }
        }
    }

    @Test
    public void invalidBrokerUrlFailsTheConnect() {
        // A host containing a space cannot form a broker URL, so connect itself returns false. A
        // null callback is enough because no event is expected.
        assertFalse(new MqttHandler(null).connect(setting("air cleaner", 1883)));
    }

    @Test
    public void unreadableCertificateGivesNoSocketFactory() {
        // Text that is not a certificate must yield null rather than an exception.
        assertNull(MqttHandler.createSSLFactory(
                new ByteArrayInputStream("no certificate".getBytes(StandardCharsets.UTF_8)), "ca"));
    }
}
