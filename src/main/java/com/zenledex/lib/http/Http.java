/*
 * Static helpers that open HttpURLConnection and HttpsURLConnection objects, set GET or POST
 * request properties, send string, byte or multipart bodies, and hand the status code and body
 * text to an HttpCallback from a new background thread, or copy a GET response into a file while
 * reporting progress. One process-wide SessionManager, set through setSessionManager, is shared by
 * every request: while it is set, its session cookie is applied before sending and kept after a
 * 2xx response. Each async helper follows the same order: open the connection, set method and
 * headers, apply the session, write the body or connect, then read the answer in
 * processHttpResponse. An IOException anywhere on that path ends in the callback's onFailed
 * instead of onResult.
 */
package com.zenledex.lib.http;

import android.os.Build;
import android.util.Patterns;

import com.zenledex.lib.util.AppTrace;
import com.zenledex.lib.util.SSLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * All members are static, so the session manager and cookie flag below act as global state for
 * every thread these helpers start.
 */
public class Http {
    /**
     * Method names for setRequestMethod; the helpers in this class only ever set GET and POST.
     */
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_TRACE = "TRACE";
    public static final String METHOD_CONNECT = "CONNECT";

    public static final String METHOD_PATCH = "PATCH";

    /**
     * Charset names; UTF-8 is used both to encode string bodies and to decode every response read
     * by processHttpResponse.
     */
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final String ENCODING_EUCKR = "EUC-KR";

    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * The multipart helpers append the entity's boundary to this prefix, so a boundary "xyz"
     * yields the header value "multipart/form-data; boundary=xyz".
     */
    public static final String CONTENT_TYPE_MULTIPART_PREFIX = "multipart/form-data; boundary=";
    public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

    public static final String HTTPS_PROTOCOL = "https://";
    /**
     * This is the response header name, whereas PROPERTY_COOKIE below is the request header that
     * carries cookies back to the server.
     */
    public static final String HEADER_COOKIE = "Set-Cookie";
    public static final String NO_CACHE = "no-cache";
    public static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";
    public static final String CONNECTION_CLOSE = "close";

    public static final String PROPERTY_AUTHORIZATION = "Authorization";
    public static final String PROPERTY_CONTENT_TYPE = "Content-Type";
    public static final String PROPERTY_CONTENT_LENGTH = "Content-Length";
    public static final String PROPERTY_CONNECTION = "Connection";
    public static final String PROPERTY_COOKIE = "Cookie";
    public static final String PROPERTY_CACHE_CONTROL = "Cache-Control";

    public static final int CAUSE_INVALID_URL = -1;
    public static final int CAUSE_INVALID_CERTIFICATE = -2;

    /**
     * Read from every worker thread; mAutoCookie mirrors whether this is non-null, and the async
     * helpers check it before applying the session.
     */
    private static  SessionManager mSessionManager;
    private static boolean mAutoCookie = false;

    /**
     * Passing null turns automatic cookie handling off; both fields are plain statics read by
     * worker threads, so set them before starting requests.
     */
    public static void setSessionManager(SessionManager sessionManager) {
        mSessionManager =  sessionManager;
        mAutoCookie = (sessionManager != null);
    }

    public static SessionManager getSessionManager() {
        return mSessionManager;
    }

    public static String getDomainName(String urlString) {
        URI uri;
        try {
            uri = new URI(urlString);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }

        String domain = (uri.getHost() != null) ? uri.getHost() : getHost(urlString);
        return (domain != null && domain.startsWith("www.")) ? domain.substring(4) : domain;
    }

    public static boolean isIpAddress(String host) {
        return  Patterns.IP_ADDRESS.matcher(host).matches();
    }

    public static String getProtocol(String url) {
        if (url != null) {
            try {
                URL u = new URL(url);
                return u.getProtocol();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getHost(String url) {
        if (url != null) {
            try {
                URL u = new URL(url);
                return u.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 성공적인 http 호출이 일어났을 경우 세션 등록.
     * 주의 : async 메소드를 이용하지 않고 직접 connection 메소드를 호출하였다면 직접 불러줘야함.
     * @param conn
     */
    public static void keepSession(HttpURLConnection conn) {
        // No-op unless both the connection and a manager exist; processHttpResponse calls it only
        // after a 2xx status.
        if (conn != null && mSessionManager != null) {
            mSessionManager.keepSessionCookie(conn);
        }
    }

    public static void clearSession(HttpURLConnection conn) {
        // Like the other session helpers, this does nothing when no manager has been set.
        if (conn != null && mSessionManager != null) {
            mSessionManager.clearSession(conn);
        }
    }

    /**
     * 직접 connection 메소드를 호출하기 전에 필요하면 호출
     * @param conn
     */
    public static void applySession(HttpURLConnection conn) {
        // Must run before the request is sent, because HttpURLConnection refuses new request
        // properties once it is connected.
        if (conn != null && mSessionManager != null) {
            mSessionManager.applySessionCookie(conn);
        }
    }

    /**
     * setRequestProperty replaces any value already stored under the Cookie request header on this
     * connection.
     */
    public static void setCookie(HttpURLConnection conn, String cookie) {
        if (conn != null) {
            conn.setRequestProperty(PROPERTY_COOKIE, cookie);
        }
    }

    /**
     * auth token설정
     * @param conn
     * @param auth
     */
    public static void setAuthorization(HttpURLConnection conn, String auth) {
        // The value is sent as given, so the caller supplies any scheme prefix, e.g. "Bearer abc".
        if (conn != null)
            conn.setRequestProperty(PROPERTY_AUTHORIZATION, auth);
    }

    /**
     * Must be called before connect. A ProtocolException from setRequestMethod is only printed,
     * leaving the connection's previous method in place.
     */
    public static void setPropertyForGet(HttpURLConnection conn) {
        if (conn != null) {
            try {
                conn.setRequestMethod(METHOD_GET);
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            conn.setDoInput(true);
            // With output disabled no body stream can be opened, so the request goes out as a
            // plain GET.
            conn.setDoOutput(false);
            // Both caches are turned off and Cache-Control: no-cache is sent so each call reaches
            // the server; setDefaultUseCaches changes the default for connections created
            // afterwards, not only this one.
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);

            conn.setRequestProperty(PROPERTY_CONNECTION, CONNECTION_CLOSE); // 반드시 close로 설정
            conn.setRequestProperty(PROPERTY_CACHE_CONTROL, NO_CACHE);
        }
    }

    /**
     * Same settings as the GET variant except doOutput is true, which the post helpers test before
     * writing a body.
     */
    public static void setPropertyForPost(HttpURLConnection conn) {
        if (conn != null) {
            try {
                conn.setRequestMethod(METHOD_POST);
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);

            conn.setRequestProperty(PROPERTY_CONNECTION, CONNECTION_CLOSE);
            conn.setRequestProperty(PROPERTY_CACHE_CONTROL, NO_CACHE);
        }
    }

    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n" and any
     * non-empty result ends with a newline. An empty stream gives "", while a null stream or an
     * IOException gives null.
     */
    public static final String readResponse(final InputStream is, final String encoding) {
        if (is != null) {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = null;
            String line = null;
            try {
                // A null encoding falls back to the platform default charset; an unknown charset
                // name throws UnsupportedEncodingException, an IOException, so the method returns
                // null.
                reader = (encoding != null) ? new BufferedReader(new InputStreamReader(is, encoding)) : new BufferedReader(new InputStreamReader(is));
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return builder.toString();
        }

        return null;
    }

    /**
     * HttpURLConnection 에서 response를 획득하고 콜백으로 전달
     * @param conn
     * @param cb
     * @return
     */
    private static final boolean processHttpResponse(final HttpURLConnection conn, final HttpCallback cb) {
        AppTrace.d();
        if (conn != null && cb != null) {
            try {
                int responseCode = conn.getResponseCode();
                AppTrace.d("responseCode:" + responseCode);
                // Example: 404 reads the error stream, which HttpURLConnection may report as null,
                // giving a null response; 302 reads the input stream but is not 2xx, so
                // keepSession is skipped.
                String response = readResponse((responseCode < 400) ? conn.getInputStream() : conn.getErrorStream(), ENCODING_UTF8);
                AppTrace.d("response:" + response);
                if (isOkResponse(responseCode)) {
                    keepSession(conn);
                }
                cb.onResult(responseCode, response);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * openConnection does not contact the server, so the returned connection can still be
     * configured. The cast throws ClassCastException for non-http schemes such as "ftp:".
     */
    public static HttpURLConnection getHttpConnection(final String urlString) throws MalformedURLException, ProtocolException, IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The session is applied here and again by the async helpers after their request
        // properties are set.
        if (mAutoCookie) {
            applySession(conn);
        }
        return conn;
    }

    /**
     * Applies the given factory, if any, and a hostname verifier built from the host list below.
     * The session cookie is applied here and again by the https helpers after properties are set.
     */
    public static final HttpsURLConnection getHttpsConnection(final String urlString, final SSLSocketFactory sf) throws MalformedURLException, ProtocolException, IOException  {
        AppTrace.d("urlString:" + urlString);
        // The cast below requires an https URL; an http URL opens a plain HttpURLConnection and
        // the cast throws ClassCastException.
        URL url = new URL(urlString);
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();

        // Null when the URL cannot be parsed as a URI or has no host; the list then holds only the
        // fixed wildcard entry and the first verifier argument becomes true.
        String domain = getDomainName(urlString);

        AppTrace.d("domain:" + domain);
        String[] hosts = (domain != null) ? new String[] {"*.sample-vendor.example", domain} : new String[] {"*.sample-vendor.example"};
        // A null factory leaves the connection's default SSL socket factory in place.
        if (sf != null) {
            conn.setSSLSocketFactory(sf);
        }
        conn.setHostnameVerifier(SSLUtil.createHostnameVerifier(domain == null, hosts));
        if (mAutoCookie) {
            applySession(conn);
        }

        return conn;
    }

    /**
     * async 방식으로 request를 전송
     * setPropertyForGet을 따로 호출하지 않고 요청할 경우 사용. 여기서는 따로 session추가 안함.
     * @param conn :요청을 보낼 HttpURLConnection
     * @param cb : response를 받을 callback
     */
    public static void get(final HttpURLConnection conn, final HttpCallback cb)  {
        if (conn == null || cb == null) {
            return;
        }

        // Each call starts its own thread; cb's methods run on that worker thread, not on the
        // caller's thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    conn.connect();
                    boolean success = processHttpResponse(conn, cb);
                    // Reaching the end of run means onResult did not run, so the caller gets
                    // either onResult or onFailed, not both.
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AppTrace.d();
                cb.onFailed();
            }
        });
        thread.start();
    }
    /**
     * async 방식으로 request를 전송
     * @param urlString : request를 전송할 주소
     * @param cb : response를 받을 callback
     */
    public static void get(final String urlString, final HttpCallback cb)  {
        if (urlString == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppTrace.d("urlString:" + urlString);
                    HttpURLConnection conn = getHttpConnection(urlString);
                    // getHttpConnection throws rather than returning null for a malformed URL, so
                    // that case reaches the catch and the onFailed below.
                    if (conn == null) {
                        cb.onFailed(); // invalid url
                        return;
                    }
                    setPropertyForGet(conn);
                    // Applied again after setPropertyForGet, even though getHttpConnection already
                    // applied it.
                    if (mAutoCookie) {
                        applySession(conn);
                    }
                    conn.connect();
                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AppTrace.d();
                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * async 방식으로 request를 전송
     * @param urlString : request를 전송할 주소
     * @param cb : response를 받을 callback
     */
    public static void get(final String urlString, final SSLSocketFactory sf, final HttpCallback cb)  {
        if (urlString == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppTrace.d("urlString:" + urlString);
                    HttpsURLConnection conn = getHttpsConnection(urlString, sf);
                    if (conn == null) {
                        cb.onFailed(); // invalid url
                        return;
                    }

                    // Method and headers go on after the factory and hostname verifier from
                    // getHttpsConnection and before connect.
                    setPropertyForGet(conn);
                    if (mAutoCookie) {
                        applySession(conn);
                    }

                    conn.connect();
                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }

                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AppTrace.d();
                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * async 방식으로 문자열 응답을 기대하는 request를 전송
     * setPropertyForPost을 따로 호출하지 않고 요청할 경우 사용.
     * @param conn : HttpConnection
     * @param postData : request를 통해 전송할 data
     * @param cb : response를 받을 callback
     */
    public static void post(final HttpURLConnection conn, final String postData, final HttpCallback cb)  {
        if (conn == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setPropertyForPost(conn);

                    if (mAutoCookie) {
                        applySession(conn);
                    }

                    // doOutput is always true after setPropertyForPost, so the else branch is
                    // taken only when postData is null, sending a POST with an empty body.
                    if (postData != null && conn.getDoOutput()) { // body가 존재하는 Data가 있을 경우 getOutput stream 열어서 전송
                        // Opening the output stream connects implicitly, which is why connect is
                        // called only in the else branch.
                        OutputStream os = conn.getOutputStream();
                        // String bodies are always encoded as UTF-8, whatever charset the caller's
                        // Content-Type names.
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, ENCODING_UTF8));
                        writer.write(postData);
                        writer.flush();
                        writer.close();
                        os.close();
                    } else {
                        conn.connect();
                    }

                    // response처리
                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * async 방식으로 문자열 응답을 기대하는 request를 전송
     * setPropertyForPost을 따로 호출하지 않고 요청할 경우 사용.
     * @param conn : HttpConnection
     * @param postData : request를 통해 전송할 data
     * @param cb : response를 받을 callback
     */
    public static void post(final HttpURLConnection conn, final byte[] postData, final HttpCallback cb)  {
        if (conn == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setPropertyForPost(conn);

                    if (mAutoCookie) {
                        applySession(conn);
                    }
                    if (postData != null && conn.getDoOutput()) { // body가 존재하는 Data가 있을 경우 getOutput stream 열어서 전송
                        OutputStream os = conn.getOutputStream();
                        os.write(postData);
                        os.close();
                    } else {
                        conn.connect();
                    }

                    // response처리
                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * async 방식으로 문자열 응답을 기대하는 request를 전송
     * setPropertyForPost을 따로 호출하지 않고 요청할 경우 사용.
     * @param conn : HttpConnection
     * @param entity : request를 MultiPart Data 입니다. 전송할 여러개의 데이터가 존재할 경우 사용
     * @param cb : response를 받을 callback
     */
    public static void post(final HttpURLConnection conn, final MultipartEntity entity, final HttpCallback cb)  {
        if (conn == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setPropertyForPost(conn);

                    if (mAutoCookie) {
                        applySession(conn);
                    }
                    if (entity != null && conn.getDoOutput()) {
                        // Streaming mode must be set before getOutputStream. Without it the
                        // connection buffers the whole multipart body in memory before sending.
                        // setFixedLengthStreamingMode with a long length needs API 19.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                            // In fixed-length mode getContentLength must equal the number of bytes
                            // writeContent writes, or HttpURLConnection throws an IOException and
                            // the callback gets onFailed.
                            conn.setFixedLengthStreamingMode( entity.getContentLength() );
                        }

                        // Example: an entity of 2048 bytes gives the header value "2048"; below
                        // API 19 only this header is set.
                        conn.setRequestProperty(PROPERTY_CONTENT_LENGTH, "" + entity.getContentLength());
                        conn.setRequestProperty(PROPERTY_CONNECTION, CONNECTION_CLOSE);
                        conn.setRequestProperty(PROPERTY_CONTENT_TYPE, CONTENT_TYPE_MULTIPART_PREFIX + entity.getBoundary());

                        OutputStream os = conn.getOutputStream();
                        entity.writeContent(os);
                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                    } else {
                        conn.connect();
                    }

                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cb.onFailed();
            }
        });
        thread.start();
    }
    
    /**
     * async 방식으로 문자열 응답을 기대하는 request를 전송
     * @param urlString : request를 전송할 주소
     * @param postData : request를 통해 전송할 data
     * @param cb : response를 받을 callback
     */
    public static void post(final String urlString, final String postData, final HttpCallback cb)  {
        if (urlString == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = getHttpConnection(urlString);
                    if (conn == null) {
                        cb.onFailed(); // invalid url
                        return;
                    }
                    setPropertyForPost(conn);

                    if (mAutoCookie) {
                        applySession(conn);
                    }

                    // doOutput is set by setPropertyForPost, so a null postData is the only way to
                    // reach the bare connect.
                    if (postData != null && conn.getDoOutput()) { // body가 존재하는 Data가 있을 경우 getOutput stream 열어서 전송
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, ENCODING_UTF8));
                        writer.write(postData);
                        writer.flush();
                        writer.close();
                        os.close();
                    } else {
                        conn.connect();
                    }

                    // response처리
                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * async 방식으로 문자열 응답을 기대하는 request를 전송
     * @param urlString : request를 전송할 주소
     * @param postData : request를 통해 전송할 data
     * @param cb : response를 받을 callback
     */
    public static void post(final String urlString, final byte[] postData, final HttpCallback cb)  {
        if (urlString == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = getHttpConnection(urlString);
                    if (conn == null) {
                        cb.onFailed(); // invalid url
                        return;
                    }
                    setPropertyForPost(conn);

                    if (mAutoCookie) {
                        applySession(conn);
                    }

                    if (postData != null && conn.getDoOutput()) { // body가 존재하는 Data가 있을 경우 getOutput stream 열어서 전송
                        OutputStream os = conn.getOutputStream();
                        os.write(postData);
                        os.close();
                    } else {
                        conn.connect();
                    }

                    // response처리
                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * async 방식으로 문자열 응답을 기대하는 request를 https 프로토콜을 이용하여 전송
     * @param urlString : request를 전송할 주소
     * @param postData : request를 통해 전송할 data
     * @param cb : response를 받을 callback
     */
    public static void post(final String urlString, final String postData, final SSLSocketFactory sf, final HttpCallback cb)  {
        if (urlString == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpsURLConnection conn = getHttpsConnection(urlString, sf);
                    if (conn == null) {
                        cb.onFailed(); // invalid url
                        return;
                    }
                    setPropertyForPost(conn);

                    if (mAutoCookie) {
                        applySession(conn);
                    }

                    if (postData != null && conn.getDoOutput()) { // body가 존재하는 Data가 있을 경우 getOutput stream 열어서 전송
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, ENCODING_UTF8));
                        writer.write(postData);
                        writer.flush();
                        writer.close();
                        os.close();
                    } else {
                        conn.connect();
                    }

                    // response처리
                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * async 방식으로 문자열 응답을 기대하는 request를 https 프로토콜을 이용하여 전송
     * @param urlString : request를 전송할 주소
     * @param postData : request를 통해 전송할 data
     * @param cb : response를 받을 callback
     */
    public static void post(final String urlString, final byte[] postData, final SSLSocketFactory sf, final HttpCallback cb)  {
        if (urlString == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpsURLConnection conn = getHttpsConnection(urlString, sf);

                    if (conn == null) {
                        cb.onFailed();
                        return;
                    }
                    setPropertyForPost(conn);
                    if (mAutoCookie) {
                        applySession(conn);
                    }

                    if (postData != null && conn.getDoOutput()) { // body가 존재하는 Data가 있을 경우 getOutput stream 열어서 전송
                        OutputStream os = conn.getOutputStream();
                        os.write(postData);
                        os.close();
                    } else {
                        conn.connect();
                    }

                    // response처리
                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * async 방식으로 request를 전송하되 request body에 MultiPart Data를 전송해야할 경우
     * @param urlString : request를 전송할 주소
     * @param entity : request를 MultiPart Data 입니다. 전송할 여러개의 데이터가 존재할 경우 사용
     * @param cb : response를 받을 callback
     */
    public static void post(final String urlString, final MultipartEntity entity, final HttpCallback cb)  {
        if (urlString == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = getHttpConnection(urlString);
                    if (conn == null) {
                        cb.onFailed();
                        return;
                    }

                    setPropertyForPost(conn);

                    if (mAutoCookie) {
                        applySession(conn);
                    }

                    if (entity != null && conn.getDoOutput()) {
                        // As in the connection-based multipart post, fixed-length streaming needs
                        // API 19 for the long length.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                            conn.setFixedLengthStreamingMode( entity.getContentLength() );
                        }

                        conn.setRequestProperty(PROPERTY_CONTENT_LENGTH, "" + entity.getContentLength());
                        conn.setRequestProperty(PROPERTY_CONNECTION, CONNECTION_CLOSE);
                        conn.setRequestProperty(PROPERTY_CONTENT_TYPE, CONTENT_TYPE_MULTIPART_PREFIX + entity.getBoundary());

                        OutputStream os = conn.getOutputStream();
                        entity.writeContent(os);
                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                    } else {
                        conn.connect();
                    }

                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * async 방식으로 request를 전송하되 request body에 MultiPart Data를 전송해야할 경우
     * @param urlString : request를 전송할 주소
     * @param entity : request를 MultiPart Data 입니다. 전송할 여러개의 데이터가 존재할 경우 사용
     * @param cb : response를 받을 callback
     */
    public static void post(final String urlString, final MultipartEntity entity, final SSLSocketFactory sf, final HttpCallback cb)  {
        if (urlString == null || cb == null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpsURLConnection conn = getHttpsConnection(urlString, sf);
                    if (conn == null) {
                        cb.onFailed();
                        return;
                    }
                    setPropertyForPost(conn);

                    if (mAutoCookie) {
                        applySession(conn);
                    }

                    if (entity != null && conn.getDoOutput()) {
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                            // The byte count writeContent produces must match getContentLength, or
                            // the fixed-length stream throws an IOException.
                            conn.setFixedLengthStreamingMode( entity.getContentLength() );
                        }
                        conn.setRequestProperty(PROPERTY_CONTENT_LENGTH, "" + entity.getContentLength());
                        conn.setRequestProperty(PROPERTY_CONNECTION, CONNECTION_CLOSE);
                        conn.setRequestProperty(PROPERTY_CONTENT_TYPE, CONTENT_TYPE_MULTIPART_PREFIX + entity.getBoundary());

                        OutputStream os = conn.getOutputStream();
                        entity.writeContent(os);
                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                    } else {
                        conn.connect();
                    }

                    boolean success = processHttpResponse(conn, cb);
                    if (success) {
                        return;
                    }
                } catch (MalformedURLException | ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cb.onFailed();
            }
        });
        thread.start();
    }

    /**
     * Streams a GET response into targetFile on a new thread, overwriting any existing file. A
     * null URL or file reports onFailed(1) at once on the caller's thread; any exception during
     * transfer reports onFailed(3).
     */
    public static void download(final String urlString, final File targetFile, final DownloadCallback callback) {
        if (urlString != null && targetFile != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection conn = getHttpConnection(urlString);
                        if (conn == null) {
                            callback.onFailed(2);
                            return;
                        }

                        setPropertyForGet(conn);
                        if (mAutoCookie) {
                            applySession(conn);
                        }

                        // The status code is not checked; for an error status getInputStream
                        // throws an IOException, which leads to onFailed(3).
                        conn.connect();
                        // -1 when the server sends no length or the length does not fit in an int.
                        int downloadFileLength = conn.getContentLength();
                        InputStream input = null;
                        OutputStream output = null;
                        // 8192-byte buffered reads, copied to the file in chunks of at most 1024
                        // bytes.
                        input = new BufferedInputStream(conn.getInputStream(), 8192);
                        output = new FileOutputStream(targetFile);
                        byte data[] = new byte[1024];
                        // A long keeps downloadedSize * 100 from overflowing for files larger than
                        // about 21 MB.
                        long downloadedSize = 0;
                        int count = 0;

                        while ((count = input.read(data)) != -1) {
                            downloadedSize += count;
                            AppTrace.d("count:" + count + ", downloadedSize:" + downloadedSize + ", downloadFileLength:" + downloadFileLength);

                            // Without a Content-Length (-1, as for chunked answers) no progress can be told.
                            if (callback != null && downloadFileLength > 0) {
                                // Example: 512000 of 1024000 bytes gives 50; it fires once per
                                // chunk, so the same percentage may be reported several times.
                                callback.onProgress((int) ((downloadedSize * 100) / downloadFileLength));
                            }

                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();

                        if (callback != null) {
                            callback.onCompleted();
                        }
                        return;
                    } catch (MalformedURLException | ProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // targetFile is not deleted here, so a partially written file may remain after
                    // a failure.
                    if (callback != null) {
                        callback.onFailed(3);
                    }

                }
            });

            thread.start();
        } else {
            AppTrace.d("invalid parameter");
            if (callback != null) {
                callback.onFailed(1);
            }
        }
    }

    /**
     * Only 2xx counts: 200 and 204 are true, while 199, 304 and 404 are false.
     */
    public static boolean isOkResponse(int statusCode) {
        return (200 <= statusCode && statusCode < 300);
    }
}
