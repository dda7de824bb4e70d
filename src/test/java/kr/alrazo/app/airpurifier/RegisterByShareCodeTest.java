/*
 * Tests registering an air cleaner by share code, and the app-server plumbing behind it, running
 * the real AppActivity under Robolectric. Two tests register the device on the app server, enter
 * its share code in the register dialog, and await either the home screen or a no-match toast. Two
 * more call the app's TLS setup and AppServerHandler directly: one checks the host name verifier
 * on two names, and one serves error codes through routes added by reflection. Screens.close after
 * each test drops the activity and the storage instance.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.idle;
import static kr.alrazo.app.airpurifier.Screens.text;
import static kr.alrazo.app.airpurifier.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import kr.alrazo.app.airpurifier.storage.AppStorage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppServer;
import standin.FarEnds;
import standin.Stubs;

@RunWith(RobolectricTestRunner.class)
public class RegisterByShareCodeTest {

    @Rule
    public FarEnds farEnds = new FarEnds();

    @After
    public void release() {
        Screens.close();
    }

    /**
     * Returns right after tapping done, before any reply, so callers must await the outcome.
     */
    private static AppActivity enterShareCode(String shareCode) {
        AppActivity activity = Screens.start().get();
        click(activity, R.id.register_by_share_code);
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.register_share_code)).setText(shareCode);
        dialog.findViewById(R.id.register_done).performClick();
        return activity;
    }

    @Test
    public void knownShareCodeAddsTheAirCleanerAndOpensItsHome() {
        // Registered under an app id other than the one Screens.start gives this app, as if
        // another phone had added it.
        AppServer.Record record = FarEnds.appServer().register(FarEnds.device().mac(), "another-phone");
        AppActivity activity = enterShareCode(record.sc);
        Screens.await(() -> activity.findViewById(R.id.home_air_cleaner_name) != null, 15);

        // the app names a new air cleaner itself
        assertEquals(activity.getString(R.string.alrazo_air_cleaner_name), text(activity.getWindow().getDecorView(), R.id.home_air_cleaner_name));
        // Storage is keyed by the device's dsn, and the stored cleaner must keep the code it was
        // found by.
        AirCleaner stored = AppStorage.getInstance().getAirCleanerByMacAddress(FarEnds.device().dsn());
        assertNotNull(stored);
        assertEquals(record.sc, stored.getDeviceShareCode());
    }

    @Test
    public void shareCodeMatchingNoneExactlyShowsItsToast() {
        AppServer.Record record = FarEnds.appServer().register(FarEnds.device().mac(), "another-phone");
        // The lowercased code is one the test expects no record to match exactly, so the app must
        // show its toast instead of opening a home.
        AppActivity activity = enterShareCode(record.sc.toLowerCase());
        Screens.await(() -> activity.getString(R.string.message_no_air_cleaner_matched_share_code).equals(toastOrNull()), 10);
    }

    /** The app server's name check takes a certificate only for the name it was issued to. */
    @Test
    public void hostNameCheckWantsTheCertificateIssuedForTheHost() throws Exception {
        SSLContext tls = AppSSL.getAppSSLContext(RuntimeEnvironment.getApplication());
        // the stand-in's certificate names app-server.example, not factory-lb.example
        for (String host : new String[] {"app-server.example", "factory-lb.example"}) {
            // Both handshakes must complete, so only the verifier tells the two names apart.
            try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(host, AppServer.API_PORT)) {
                socket.startHandshake();
                // Expected true only for app-server.example; the host serves as the failure
                // message.
                assertEquals(host, host.equals("app-server.example"),
                        AppSSL.getAppHostnameVerifier().verify(host, socket.getSession()));
            }
        }
    }

    /** A device list or weather answered with an error code reaches the caller with that code. */
    @Test
    public void errorCodesOfTheDeviceListAndTheWeatherReachTheCaller() throws Exception {
        HttpServer api = (HttpServer) field(AppServer.class, "api").get(FarEnds.appServer());
        for (String path : new String[] {"/api/v3/device/info", "/api/v3/region/weather"}) {
            // Each route answers HTTP 200 with rc -201, so the handler must pass on the code in
            // the body even though the transport succeeded.
            api.createContext(path, ex -> Stubs.sendJson(ex, 200, "{\"rc\":-201}"));
        }
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        // The proxy records each callback as its method name and first argument; poll waits up to
        // 10 s and gives null if nothing came, which fails the assertion.
        AppServerHandler handler = new AppServerHandler(AppSSL.getAppSSLContext(RuntimeEnvironment.getApplication()),
                (AppServerCallback) Proxy.newProxyInstance(AppServerCallback.class.getClassLoader(),
                        new Class<?>[] {AppServerCallback.class}, (proxy, method, args) -> {
                            calls.add(method.getName() + " " + args[0]);
                            return null;
                        }));
        try {
            handler.sendGetDevicesRequest(new String[] {"SC12345"});
            assertEquals("onGetDevices -201", calls.poll(10, TimeUnit.SECONDS));
            handler.sendRegionWeatherRequest("token", "1111051500");
            assertEquals("onRegionWeather -201", calls.poll(10, TimeUnit.SECONDS));
        } finally {
            api.removeContext("/api/v3/device/info");
            api.removeContext("/api/v3/region/weather");
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Screens.toast dereferences the latest toast, which is null until one is shown, so the
     * exception means no toast yet and await keeps polling.
     */
    private static String toastOrNull() {
        try {
            return toast();
        } catch (NullPointerException e) {
            return null;
        }
    }
}
