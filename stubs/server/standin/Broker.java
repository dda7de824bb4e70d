// Stands in for the app server's MQTT broker (ssl://app-server.example:8883): runs Debian's mosquitto
// with stubs/mosquitto.conf (TLS listener on 127.0.0.1:8883) from the project root.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class Broker {
    public static final int PORT = 8883;
    private Process process;

    public synchronized void start() throws IOException, InterruptedException {
        if (process != null && process.isAlive()) return;
        File stubs = Stubs.dir();
        File log = new File(stubs.getParentFile(), "target/mosquitto.log");
        log.getParentFile().mkdirs();
        String exe = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        process = new ProcessBuilder(exe, "-c", "stubs/mosquitto.conf")
                .directory(stubs.getParentFile())
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) throw new IOException("mosquitto exited (" + process.exitValue() + "), see " + log);
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        stop();
        throw new IOException("mosquitto did not open port " + PORT + ", see " + log);
    }

    public synchronized void stop() {
        if (process == null) return;
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    public synchronized boolean isRunning() {
        return process != null && process.isAlive();
    }
}
