/*
 * Tests the HTTP client against a JDK HttpServer that starts before each test on a free loopback
 * port and stops after it. One handler serves every path. It records the request body and sets a
 * sid cookie when none was sent. It answers by path: the cookie echoed for /session, a 404 text
 * for /missing, and otherwise a 3000-byte file, sent chunked for /chunked. The tests cover
 * download progress, multipart bodies, session cookies, error and unreachable endpoints, the
 * sample request sent through a proxy, and host parsing in the https helpers.
 */
package com.zenledex.lib.http;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Against a small server of the test's own on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private static final byte[] FILE = new byte[3000];

    static {
        // (byte) i wraps every 256 values, so the file repeats 0..255, and a dropped, duplicated
        // or reordered block shows up in the byte comparison.
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) i;
        }
    }

    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread once the client callback has
     * fired, hence volatile.
     */
    private volatile byte[] uploaded;
    /**
     * Only the first request completes it, and later completions are ignored, so only a test that
     * makes one request may rely on it.
     */
    private final CompletableFuture<byte[]> received = new CompletableFuture<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read on every request; for a GET it is empty.
            uploaded = exchange.getRequestBody().readAllBytes();
            received.complete(uploaded);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // Only a request without a Cookie header gets Set-Cookie, so the second /session
            // answer shows whether the client sent the saved cookie back.
            if (cookie == null) {
                exchange.getResponseHeaders().add("Set-Cookie", "sid=42");
            }
            // String.valueOf turns a missing cookie into "null", which is what the first /session
            // answer echoes.
            byte[] body = path.equals("/session") ? String.valueOf(cookie).getBytes(StandardCharsets.UTF_8)
                    : path.equals("/missing") ? "no such file".getBytes(StandardCharsets.UTF_8) : FILE;
            // a length of 0 sends the body in chunks, with no Content-Length
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/chunked") ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears the static session manager so that cookies from one test do not reach the next.
        Http.setSessionManager(null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Folds both outcomes into one string: "failed", or the status code, a space and the body.
     */
    private static HttpCallback into(CompletableFuture<String> result) {
        return new HttpCallback() {
            @Override
            public void onFailed() {
                result.complete("failed");
            }

            @Override
            public void onResult(int responseCode, String response) {
                result.complete(responseCode + " " + response);
            }
        };
    }

    /**
     * Downloads the path into one cache file and collects each percent reported. It checks for
     * success (error code 0 marks completion here) and a byte-identical file before it returns the
     * progress list.
     */
    private List<Integer> download(String path) throws Exception {
        File file = new File(dir, "download.bin");
        List<Integer> progress = new CopyOnWriteArrayList<>();
        CompletableFuture<Integer> done = new CompletableFuture<>();
        Http.download(url(path), file, new DownloadCallback() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onCompleted() {
                done.complete(0);
            }

            @Override
            public void onFailed(int errorCode) {
                done.complete(errorCode);
            }
        });
        assertEquals(0, (int) done.get(10, SECONDS));
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
        return progress;
    }

    @Test
    public void downloadReportsProgressOnlyAgainstAKnownLength() throws Exception {
        List<Integer> progress = download("/file");
        // With a Content-Length of 3000, the last report must be 100 and every report must lie in
        // 1..100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.toString(), progress.stream().allMatch(p -> p > 0 && p <= 100));

        // Without a Content-Length the test expects no progress reports at all, while the file
        // must still arrive whole.
        assertEquals("[]", download("/chunked").toString());
    }

    @Test
    public void multipartUploadSendsItsFieldsAndFiles() throws Exception {
        File file = new File(dir, "readings.pm25");
        Files.write(file.toPath(), "12,15,9".getBytes(StandardCharsets.UTF_8));
        MultipartEntity entity = new MultipartEntity(null);
        entity.addField("device", "aabbccddee01");
        entity.addFile("log", file);
        CompletableFuture<String> result = new CompletableFuture<>();

        Http.post(url("/upload"), entity, into(result));
        assertTrue(result.get(10, SECONDS).startsWith("200 "));
        // Each part opens with two dashes and the boundary, then CRLF-separated headers, a blank
        // line and the content. The final boundary gets two more dashes.
        String boundary = "--" + entity.getBoundary();
        assertEquals(boundary + "\r\nContent-Disposition: form-data; name=\"device\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\naabbccddee01\r\n"
                + boundary + "\r\nContent-Disposition: form-data; name=\"log\"; filename=\"readings.pm25\"\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n12,15,9\r\n"
                + boundary + "--\r\n", new String(uploaded, StandardCharsets.UTF_8));
        // The length the entity declares must equal the number of bytes the server read.
        assertEquals(entity.getContentLength(), uploaded.length);
    }

    @Test
    public void sessionCookieGoesBackToItsUrl() throws Exception {
        Http.setSessionManager(new SessionManager(RuntimeEnvironment.getApplication()));
        // The first request carries no cookie and is given sid=42; the second must send it back.
        // Each expected answer ends in a newline that the body itself does not contain, so the
        // client adds it.
        for (String expected : new String[] {"200 null\n", "200 sid=42\n"}) {
            CompletableFuture<String> result = new CompletableFuture<>();
            Http.get(url("/session"), into(result));
            assertEquals(expected, result.get(10, SECONDS));
        }

        // Clearing the session for that URL makes the next request cookieless again, so the server
        // echoes null.
        Http.getSessionManager().clearSession(url("/session"));
        CompletableFuture<String> result = new CompletableFuture<>();
        Http.get(url("/session"), into(result));
        assertEquals("200 null\n", result.get(10, SECONDS));
    }

    private static String request(String url) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Smallest anonymous request: GET properties, no body, and the result captured as the code
        // plus the response.
        new HttpRequest(url) {
            @Override
            public void setRequestProperty(HttpURLConnection httpConnection) {
                setPropertyForGet(httpConnection, null);
            }

            @Override
            public void writeRequestParameter(OutputStream outputStream) {
            }

            @Override
            public void onResult(int responseCode, String response) {
                result.complete(responseCode + " " + response);
            }
        }.execute();
        return result.get(10, SECONDS);
    }

    @Test
    public void requestTellsItsEndOnAnErrorStatusOrNoAnswer() throws Exception {
        // An error status still delivers its body with the same trailing newline. A request that
        // gets no answer reports -1 and a null response.
        assertEquals("404 no such file\n", request(url("/missing")));
        // nothing listens on port 1
        assertEquals("-1 null", request("http://127.0.0.1:1/"));
        // made without a socket factory, an https request takes the platform's
        assertEquals("-1 null", request("https://127.0.0.1:1/"));
    }

    @Test
    public void requestSampleSendsTheWholeUtf8Body() throws Exception {
        String data = "{\"name\":\"거실\"}";
        // Saves the default selector so that the finally block can restore it for other tests.
        ProxySelector proxies = ProxySelector.getDefault();
        // the sample's fixed host is reached through the local server as its proxy
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        try {
            HttpRequest.requestSample(data);
            // received holds the raw body bytes. Multi-byte text checks that the whole UTF-8
            // encoding is sent, not a length counted in characters.
            assertArrayEquals(data.getBytes(StandardCharsets.UTF_8), received.get(10, SECONDS));
        } finally {
            ProxySelector.setDefault(proxies);
        }
    }

    @Test
    public void httpsHelpersTakeAHostTheUriParserRejects() throws Exception {
        assertEquals("bad_host.example", Http.getDomainName("https://www.bad_host.example/faq"));
        CompletableFuture<String> result = new CompletableFuture<>();
        Http.get("https://bad_host.example/faq", (SSLSocketFactory) SSLSocketFactory.getDefault(), into(result));
        // The reserved example domain never resolves, so the callback reports failure instead of
        // an exception escaping.
        assertEquals("failed", result.get(10, SECONDS));
    }
}
