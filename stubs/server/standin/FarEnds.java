// Starts the stand-ins of the far ends (broker, app server with OTA data, content server, one air cleaner
// device) once per JVM for tests, and puts their state back before each test. Stands in for nothing itself.
// Needs -Djdk.net.hosts.file=stubs/hosts so the app's host names reach 127.0.0.1.
package standin;

import org.junit.rules.ExternalResource;

public class FarEnds extends ExternalResource {
    private static Broker broker;
    private static AppServer appServer;
    private static ContentServer content;
    private static AirCleanerDevice device;

    public static synchronized void startAll() throws Exception {
        if (device != null) return;
        broker = new Broker();
        broker.start();
        appServer = new AppServer();
        appServer.start();
        content = new ContentServer();
        content.start();
        AirCleanerDevice d = new AirCleanerDevice();
        d.setApPort(Integer.getInteger("standin.ap.port", 789));
        d.start();
        device = d;
        Runtime.getRuntime().addShutdownHook(new Thread(FarEnds::stopAll, "far-ends-stop"));
        if (!appServer.awaitKnown(device.mac(), 5000)) throw new IllegalStateException("app server did not see the device");
    }

    public static synchronized void stopAll() {
        if (device != null) device.stop();
        if (content != null) content.stop();
        if (appServer != null) appServer.stop();
        if (broker != null) broker.stop();
        device = null;
        content = null;
        appServer = null;
        broker = null;
    }

    /** Puts the servers and the device back to their first state; the device announces itself again. */
    public static synchronized void reset() throws Exception {
        appServer.reset();
        content.reset();
        device.reset();
        device.announce();
        if (!appServer.awaitKnown(device.mac(), 5000)) throw new IllegalStateException("app server did not see the device");
    }

    @Override
    protected void before() throws Throwable {
        startAll();
        reset();
    }

    public static AirCleanerDevice device() { return device; }
    public static AppServer appServer() { return appServer; }
    public static ContentServer content() { return content; }
    public static Broker broker() { return broker; }
}
