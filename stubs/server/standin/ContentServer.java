// Stands in for the content server (http://content-server.example:3008/api/meta/{manual,videoguide,faqs}.json)
// and the OTA binary server on the same port (http://ota.appserver.example:3008/air_cleaner/<model>/<file>),
// serving the files of stubs/data/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class ContentServer {
    public static final int PORT = 3008;
    private HttpServer server;
    private volatile boolean contentDown, contentFailing, firmwareDown;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/meta/", ex -> {
            if (contentFailing) Stubs.sendJson(ex, 503, "{\"error\":\"unavailable\"}");
            else serve(ex, contentDown);
        });
        server.createContext("/air_cleaner/", ex -> serve(ex, firmwareDown));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public void reset() {
        contentDown = contentFailing = firmwareDown = false;
    }

    /** Takes /api/meta/ down: connections are dropped without an answer, so the app's request fails. */
    public void setContentDown(boolean down) { contentDown = down; }

    /** Makes /api/meta/ answer 503, so the app's request gets an error status. */
    public void setContentFailing(boolean failing) { contentFailing = failing; }

    /** Takes the firmware files down: they answer 503, so a device's download fails. */
    public void setFirmwareDown(boolean down) { firmwareDown = down; }

    private static void serve(HttpExchange ex, boolean down) throws IOException {
        if (down) {
            if (ex.getRequestURI().getPath().startsWith("/api/meta/")) {
                ex.close(); // no headers sent: the connection is closed unanswered
            } else {
                Stubs.sendJson(ex, 503, "{\"error\":\"unavailable\"}");
            }
            return;
        }
        if (!"GET".equals(ex.getRequestMethod())) {
            Stubs.sendJson(ex, 405, "{\"error\":\"GET only\"}");
            return;
        }
        Stubs.sendDataFile(ex);
    }
}
