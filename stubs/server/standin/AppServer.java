// Stands in for the app server (a small working replacement): the HTTPS JSON API on app-server.example:4000
// (/api/v3/device/register, /share, /change_sc, /history; records kept in memory, sensor history averaged
// from the sensor frames it sees on the broker) and the OTA version data on ota.appserver.example:4008.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class AppServer implements MqttCallbackExtended {
    public static final int API_PORT = 4000;
    public static final int OTA_PORT = 4008;
    public static final int RC_OK = 0, RC_REGISTERED = -200, RC_UNKNOWN = -201;
    private static final String[] SAMPLE_KEYS = {"temp", "hu", "co2", "aq", "pm10", "pm25", "pm1"};
    private static final String[] FRAME_KEYS = {"13", "14", "12", "27", "9", "10", "11"};

    /** A registered device, as the API returns it. */
    public static class Record {
        public String dsn, utk, uid, sc, did, productModel, dn, sd, sgg, umd, rrg;

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            String[][] kv = {{"dsn", dsn}, {"utk", utk}, {"uid", uid}, {"sc", sc}, {"did", did},
                    {"productModel", productModel}, {"dn", dn}, {"sd", sd}, {"sgg", sgg}, {"umd", umd}, {"rrg", rrg}};
            for (String[] p : kv) {
                try {
                    if (p[1] != null) o.put(p[0], p[1]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return o;
        }
    }

    private static class Sample {
        final String dsn;
        final long time;
        final double[] values; // in SAMPLE_KEYS order

        Sample(String dsn, long time, double[] values) {
            this.dsn = dsn;
            this.time = time;
            this.values = values;
        }
    }

    private final Map<String, String> seen = new HashMap<>();     // dsn -> model, from its frames on the broker
    private final Map<String, Record> records = new HashMap<>();  // dsn -> record
    private final List<Sample> samples = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextDid = 1;
    private HttpsServer api, ota;
    private MqttClient client;

    public void start() throws Exception {
        api = https(API_PORT);
        api.createContext("/api/v3/", this::handleApi);
        api.start();
        ota = https(OTA_PORT);
        ota.createContext("/air_cleaner/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/versions.json")) Stubs.sendDataFile(ex);
            else Stubs.sendJson(ex, 404, "{\"error\":\"not found\"}");
        });
        ota.start();
        client = Stubs.mqtt("app-server", this);
        client.subscribe("aircleaner/device/+", 1);
    }

    private static HttpsServer https(int port) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(Stubs.serverTls()));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server-" + port);
            t.setDaemon(true);
            return t;
        }));
        return s;
    }

    public void stop() {
        if (api != null) api.stop(0);
        if (ota != null) ota.stop(0);
        api = ota = null;
        Stubs.close(client);
        client = null;
    }

    public synchronized void reset() {
        seen.clear();
        records.clear();
        samples.clear();
        nextDid = 1;
    }

    static String dsnOf(String mac) {
        return mac == null ? null : mac.replace(":", "").replace("-", "").trim().toLowerCase();
    }

    // ---- what tests use ----

    /** True once a frame of that device has been seen on the broker. */
    public synchronized boolean knows(String mac) { return seen.containsKey(dsnOf(mac)); }

    public synchronized boolean awaitKnown(String mac, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!knows(mac) && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return knows(mac);
    }

    /** The record of a registered device (by MAC in either form), or null. */
    public synchronized Record record(String mac) { return records.get(dsnOf(mac)); }

    public synchronized Record recordByShareCode(String sc) {
        for (Record r : records.values()) if (r.sc.equals(sc)) return r;
        return null;
    }

    /** Registers a device that has announced itself, for appId; null when the device is unknown or owned by another app. */
    public synchronized Record register(String mac, String appId) {
        String dsn = dsnOf(mac);
        Record r = records.get(dsn);
        if (r != null) return appId != null && appId.equals(r.uid) ? r : null;
        if (!seen.containsKey(dsn)) return null;
        r = new Record();
        r.dsn = dsn;
        r.uid = appId;
        r.did = String.valueOf(nextDid++);
        r.utk = token();
        r.sc = newShareCode();
        r.productModel = seen.get(dsn);
        r.dn = "Air Cleaner " + dsn.substring(8).toUpperCase();
        records.put(dsn, r);
        return r;
    }

    /** Adds a sensor reading of a device at a given time, as if its sensor frame had come then. */
    public synchronized void seedSensorSample(String mac, long timeMillis, double temperature, double humidity,
                                              double co2, double airGrade, double pm10, double pm25, double pm1) {
        samples.add(new Sample(dsnOf(mac), timeMillis, new double[]{temperature, humidity, co2, airGrade, pm10, pm25, pm1}));
    }

    /** Rows of /device/history: ht 2 today and 1 yesterday per hour, 7 and 30 the last days before today per day. */
    public synchronized JSONArray history(String mac, int ht) {
        String dsn = dsnOf(mac);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        boolean hourly = ht == 1 || ht == 2;
        LocalDate from = ht == 2 ? today : ht == 1 ? today.minusDays(1) : today.minusDays(ht);
        LocalDate to = ht == 2 ? today : today.minusDays(1);
        TreeMap<String, double[]> sums = new TreeMap<>(); // "yyyyMMdd hh" -> sums..., count
        for (Sample s : samples) {
            if (!s.dsn.equals(dsn)) continue;
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(s.time), zone);
            if (t.toLocalDate().isBefore(from) || t.toLocalDate().isAfter(to)) continue;
            String key = t.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format(" %02d", hourly ? t.getHour() : 0);
            double[] sum = sums.computeIfAbsent(key, k -> new double[SAMPLE_KEYS.length + 1]);
            for (int i = 0; i < SAMPLE_KEYS.length; i++) sum[i] += s.values[i];
            sum[SAMPLE_KEYS.length]++;
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            JSONObject row = new JSONObject();
            double[] sum = e.getValue();
            try {
                row.put("bd", e.getKey().substring(0, 8));
                row.put("sh", Integer.parseInt(e.getKey().substring(9)));
                for (int i = 0; i < SAMPLE_KEYS.length; i++) {
                    row.put(SAMPLE_KEYS[i], Math.round(sum[i] / sum[SAMPLE_KEYS.length] * 10) / 10.0);
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            rows.put(row);
        }
        return rows;
    }

    // ---- HTTPS API ----

    private void handleApi(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            Stubs.sendJson(ex, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/api/v3".length());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("inco ") ? auth.substring(5).trim() : null;
        JSONObject in;
        try {
            String body = new String(Stubs.readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            in = new JSONObject(body.isEmpty() ? "{}" : body);
        } catch (Exception e) {
            Stubs.sendJson(ex, 400, "{\"error\":\"bad json\"}");
            return;
        }
        Object result;
        int rc = RC_OK;
        synchronized (this) {
            switch (path) {
                case "/device/register": {
                    String dsn = dsnOf(in.optString("dsn", null));
                    Record r = register(dsn, in.optString("appid", null));
                    if (r == null) rc = records.containsKey(dsn) ? RC_REGISTERED : RC_UNKNOWN;
                    result = r == null ? JSONObject.NULL : r.toJson();
                    break;
                }
                case "/device/share": {
                    Record r = recordByShareCode(in.optString("sc", null));
                    if (r == null) rc = RC_UNKNOWN;
                    result = r == null ? JSONObject.NULL : r.toJson();
                    break;
                }
                case "/device/change_sc": {
                    Record r = null;
                    for (Record x : records.values()) if (x.did.equals(in.optString("did"))) r = x;
                    if (r == null || !r.utk.equals(token)) {
                        rc = RC_UNKNOWN;
                        result = JSONObject.NULL;
                    } else {
                        r.sc = newShareCode();
                        result = r.toJson();
                    }
                    break;
                }
                case "/device/history": {
                    Record r = records.get(dsnOf(in.optString("dsn", null)));
                    if (r == null || !r.utk.equals(token)) {
                        rc = RC_UNKNOWN;
                        result = JSONObject.NULL;
                    } else {
                        result = history(r.dsn, in.optInt("ht", 2));
                    }
                    break;
                }
                default:
                    Stubs.sendJson(ex, 404, "{\"error\":\"not found\"}");
                    return;
            }
        }
        JSONObject out = new JSONObject();
        try {
            out.put("rc", rc);
            out.put("result", result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Stubs.sendJson(ex, 200, out.toString());
    }

    private String token() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) b.append(Integer.toHexString(random.nextInt(16)));
        return b.toString();
    }

    private String newShareCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(chars.charAt(random.nextInt(chars.length())));
            if (recordByShareCode(b.toString()) == null) return b.toString();
        }
    }

    // ---- MQTT: what the devices publish ----

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String dsn = topic.substring(topic.lastIndexOf('/') + 1);
        JSONObject f;
        try {
            f = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        synchronized (this) {
            seen.put(dsn, f.optString("28", seen.get(dsn)));
            if (f.optInt("1") == 11) {
                double[] v = new double[FRAME_KEYS.length];
                for (int i = 0; i < v.length; i++) v[i] = f.optDouble(FRAME_KEYS[i], 0);
                samples.add(new Sample(dsn, System.currentTimeMillis(), v));
            }
            notifyAll();
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (!reconnect) return;
        try {
            client.subscribe("aircleaner/device/+", 1);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
