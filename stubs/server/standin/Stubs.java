// Shared plumbing of the far-end stand-ins (servers and device): where stubs/ is, TLS from stubs/tls,
// small HTTP and MQTT helpers. Stands in for nothing itself.
package standin;

import com.sun.net.httpserver.HttpExchange;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Stubs {
    public static final String BROKER_URL = "ssl://localhost:8883";

    private Stubs() {}

    /** The project's stubs/ folder: -Dstandin.root=<project dir>, else found upward from the working directory. */
    public static File dir() {
        String root = System.getProperty("standin.root");
        File f = new File(root != null ? root : System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = f; d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/tls/ca.pem").isFile()) return new File(d, "stubs");
        }
        throw new IllegalStateException("stubs/ not found from " + f);
    }

    public static File file(String relative) {
        return new File(dir(), relative);
    }

    /** A TLS context that trusts only the stand-ins' CA (stubs/tls/ca.pem), as the app does. */
    public static SSLContext clientTls() {
        try (InputStream in = new FileInputStream(file("tls/ca.pem"))) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server side: key and chain from stubs/tls/server.p12. */
    public static SSLContext serverTls() {
        try (InputStream in = new FileInputStream(file("tls/server.p12"))) {
            char[] pw = "standin".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaves the broker; a client already gone is fine. */
    public static void close(MqttClient client) {
        try {
            if (client != null) {
                client.disconnectForcibly(1000);
                client.close();
            }
        } catch (Exception ignored) {
        }
    }

    /** A connected Paho client on the broker (TLS, trusting the CA; any user is accepted). */
    public static MqttClient mqtt(String clientId, org.eclipse.paho.client.mqttv3.MqttCallback callback) throws Exception {
        MqttClient c = new MqttClient(BROKER_URL, clientId, new MemoryPersistence());
        c.setCallback(callback);
        MqttConnectOptions o = new MqttConnectOptions();
        o.setSocketFactory(clientTls().getSocketFactory());
        o.setUserName(clientId);
        o.setPassword(clientId.toCharArray());
        o.setCleanSession(true);
        o.setAutomaticReconnect(true);
        o.setKeepAliveInterval(30);
        c.connect(o);
        return c;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Query parameters of a request, decoded and trimmed (the app ends some queries with a newline). */
    public static Map<String, String> query(URI uri) {
        Map<String, String> m = new HashMap<>();
        String q = uri.getRawQuery();
        if (q == null) return m;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8).trim(), URLDecoder.decode(v, StandardCharsets.UTF_8).trim());
        }
        return m;
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a file under stubs/data/ named by the request path; 404 when there is none. */
    public static void sendDataFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File f = file("data" + path);
        if (path.contains("..") || !f.isFile()) {
            sendJson(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        byte[] body;
        try (InputStream in = new FileInputStream(f)) {
            body = readAll(in);
        }
        send(ex, 200, path.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream", body);
    }
}
