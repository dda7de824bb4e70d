/*
 * Runs one HTTP call on a background thread and hands the status code and body text to a subclass.
 * A subclass supplies three hooks, which execute calls in order: setRequestProperty configures the
 * connection, writeRequestParameter writes the body, and onResult receives the outcome. The static
 * setPropertyForGet and setPropertyForPost helpers can be called from setRequestProperty, as
 * requestSample does. The method and doOutput flag they set decide whether execute asks for a body
 * at all.
 */
package com.zenledex.lib.http;

import android.os.Build;

import com.zenledex.lib.util.AppTrace;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

/**
 * Http Request interface
 */
public abstract class HttpRequest {
    /**
     * Fixed at construction; execute picks the HTTPS or plain connection from its scheme.
     */
    private String requestUrl;
    /**
     * Null when the one-argument constructor is used; passed unchanged to Http.getHttpsConnection
     * for https URLs.
     */
    private SSLSocketFactory sslFactory;

    public HttpRequest(String url) {
        requestUrl = url;
    }

    public HttpRequest(String url, SSLSocketFactory factory) {
        requestUrl = url;
        sslFactory = factory;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public SSLSocketFactory getSslFactory() {
        return sslFactory;
    }

    public boolean hasSslFactory() {
        return (sslFactory != null);
    }

    public boolean isHttps() {
        if (requestUrl != null) {
            String url = requestUrl.toLowerCase();
            return url.startsWith("https://");
        }
        return false;
    }

    /**
     * Configures a connection for a GET without a body: a 10 s read timeout, a 15 s connect
     * timeout, caching off and an optional Content-Type. A ProtocolException from setRequestMethod
     * is only printed, so the other settings are still applied.
     */
    public static void setPropertyForGet(HttpURLConnection httpConnection, String contentType) {
        if (httpConnection != null) {
            try {
                httpConnection.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            httpConnection.setReadTimeout(10000);
            httpConnection.setConnectTimeout(15000);

            // With doOutput false and method GET, execute skips writeRequestParameter entirely.
            httpConnection.setDoOutput(false);
            httpConnection.setDoInput(true);

            httpConnection.setUseCaches(false);
            // setDefaultUseCaches changes the default shared by URLConnections created later, not
            // just this one.
            httpConnection.setDefaultUseCaches(false);

            if (contentType != null) {
                httpConnection.setRequestProperty("Content-Type", contentType);
            }
            // Asks the server to close the socket after this reply instead of keeping it alive for
            // reuse.
            httpConnection.setRequestProperty("Connection", "close");
        }
    }

    /**
     * Same settings as setPropertyForGet but for POST; doOutput true is what makes execute call
     * writeRequestParameter.
     */
    public static void setPropertyForPost(HttpURLConnection httpConnection, String contentType) {
        if (httpConnection != null) {
            try {
                httpConnection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            httpConnection.setReadTimeout(10000);
            httpConnection.setConnectTimeout(15000);

            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);

            httpConnection.setUseCaches(false);
            httpConnection.setDefaultUseCaches(false);

            if (contentType != null) {
                httpConnection.setRequestProperty("Content-Type", contentType);
            }

            httpConnection.setRequestProperty("Connection", "close");
        }
    }

    /**
     * First hook in execute and runs before anything is sent, so the method, headers and streaming
     * mode must all be set here.
     */
    abstract public void setRequestProperty(HttpURLConnection httpConnection);

    /**
     * Called only for POST connections with doOutput set; execute flushes and closes the stream
     * afterwards.
     */
    abstract public void writeRequestParameter(OutputStream outputStream);

    /**
     * responseCode is the HTTP status, for example 200 or 404, and response is the body decoded as
     * UTF-8.
     */
    abstract public void onResult(int responseCode, String response);

    /**
     * Each call starts a new thread, and onResult runs on that thread rather than the caller's.
     * An IOException is printed, and onResult then gets -1 and a null response.
     */
    public void execute() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpURLConnection httpConnection = null;
                            // The scheme alone chooses the connection type; the SSL factory is
                            // only passed along for https URLs, so it has no effect on a plain
                            // http request.
                            if (isHttps()) {
                                httpConnection = Http.getHttpsConnection(getRequestUrl(), getSslFactory());
                            } else {
                                httpConnection = Http.getHttpConnection(getRequestUrl());
                            }

                            setRequestProperty(httpConnection);

                            // Both checks must pass: a POST without doOutput, or any other method,
                            // sends no body.
                            if ("POST".equalsIgnoreCase(httpConnection.getRequestMethod())) {
                                if (httpConnection.getDoOutput()) {
                                    OutputStream outputStream = httpConnection.getOutputStream();

                                    writeRequestParameter(outputStream);

                                    if (outputStream != null) {
                                        outputStream.flush();
                                        // Closing the request stream ends the body; this has to
                                        // happen before getResponseCode, which sends the request
                                        // and waits for the reply.
                                        outputStream.close();
                                    }
                                }
                            }

                            // For error status codes getInputStream throws, so their body is read
                            // from the error stream.
                            int responseCode = httpConnection.getResponseCode();
                            // Example: 200 and 302 read the normal stream, while 404 and 500 read
                            // the error stream.
                            InputStream inputStream = (responseCode < 400) ? httpConnection.getInputStream() : httpConnection.getErrorStream();

                            // Decoded as UTF-8 whatever charset the server declares.
                            String response = Http.readResponse(inputStream, "UTF-8");

                            onResult(responseCode, response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            onResult(-1, null);
                        }
                    }
                }
        ).start();
    }

    /**
     * Sends data as a JSON POST to a fixed sign-in URL and logs the status and body.
     */
    public static void requestSample(final String data) {
        HttpRequest request = new HttpRequest("http://test.example/signin") {
            @Override
            public void setRequestProperty(HttpURLConnection httpConnection) {
                setPropertyForPost(httpConnection, "application/json");

                // The UTF-8 bytes written below; "{}" gives 2.
                int contentLength = data.getBytes(StandardCharsets.UTF_8).length;

                // Fixed-length streaming sends the body without buffering it first; below KitKat
                // only the Content-Length header is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    httpConnection.setFixedLengthStreamingMode(contentLength);
                }

                httpConnection.setRequestProperty("Content-Length", "" + contentLength);
            }

            @Override
            public void writeRequestParameter(OutputStream outputStream) {
                try {
                    // Encodes with UTF-8, the same charset used for contentLength, so the bytes
                    // sent match the declared length.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(data);
                    writer.flush();
                    // Closing the writer also closes the stream that execute passed in.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(int responseCode, String response) {
                // Runs on the worker thread started by execute, not on the caller's thread.
                AppTrace.d("responseCode:" + responseCode + ", response:" + response);
            }
        };
        request.execute();
    }
}
