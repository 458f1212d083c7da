/*
 * Helpers shared by the Robolectric tests: they write the app's stored config file, launch
 * StartActivity with the first-run flag cleared, run queued main-looper work, poll for conditions
 * that hang on background threads, pick started services from the shadow application, and run a
 * small HTTP or HTTPS server whose answers tests set per path. Tests call writeConfig before
 * launch so the activity reads that config during setup, and fill AppHost.bodies before triggering
 * the request they expect.
 */
package app.vpn.target;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.vpn.target.core.JxApplication;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Steps the tests share: the stored config, the app's launch, the main looper, and a local server
 * standing for the app's host.
 */
final class TestSupport {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A config newer than the bundled one, so that the app keeps it: servers A and B, tweak T1
     * (ServHttp, proxy = server:SquidPort) and tweak T2 (ServSsl, its own proxy).
     */
    static String config(double version, String hostA, String hostB, int servHttp, int squidPort) {
        // Only ConfigVersion is written unquoted; a double such as 2 concatenates as 2.0, which is
        // why the screen is expected to show 2.0, while the ports go in as quoted strings.
        return "{\"ConfigVersion\":" + version + ",\"ConfigUpdateMsg\":\"New servers\","
                + "\"ServHttp\":\"" + servHttp + "\",\"ServSsl\":\"443\",\"SquidPort\":\"" + squidPort + "\","
                + "\"Servers\":[{\"Name\":\"A\",\"Server\":\"" + hostA + "\"},{\"Name\":\"B\",\"Server\":\"" + hostB + "\"}],"
                + "\"Tweaks\":[{\"Name\":\"T1\",\"Payload\":\"CONNECT [host_port] HTTP/1.1\\r\\n\\r\\n\","
                + "\"ModeHttp\":true,\"UseCustom\":false,\"CustomProxy\":\"\"},"
                + "{\"Name\":\"T2\",\"Payload\":\"GET / HTTP/1.1\\r\\n\\r\\n\",\"ModeHttp\":false,"
                + "\"UseCustom\":true,\"CustomProxy\":\"proxy.example:3128\"}]}";
    }

    static void writeConfig(String json) throws Exception {
        // File w in the app's private files directory; MODE_PRIVATE replaces any earlier content.
        OutputStream out = app().openFileOutput("w", Context.MODE_PRIVATE);
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Opens the main screen past its first-run restart.
     */
    static ActivityController<StartActivity> launch() {
        // commit rather than apply, so the flag is written before the activity reads it during
        // setup.
        JxApplication.getPrefs().edit().putBoolean("firstrun", false).commit();
        return Robolectric.buildActivity(StartActivity.class).setup();
    }

    static void idle() {
        // Runs only what is already queued on the paused main looper; work that background threads
        // post later needs another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give about 10 seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The next service start of this class that the app asked for, or null.
     */
    static Intent nextStarted(Class<?> service) {
        Intent intent;
        // Drains the queue while scanning, so starts of other services seen before the match are
        // consumed and lost to later calls.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * A server on this machine that answers each path with the body set for it, 404 otherwise.
     * With tls it listens on 443 as the app's host config.vpn-app.example (the test hosts file
     * names this machine, the test trust store holds its certificate).
     */
    static class AppHost implements AutoCloseable {
        /**
         * Concurrent collections, because the server's handler threads add requests and read
         * bodies while the test thread does the reverse.
         */
        final Map<String, String> bodies = new ConcurrentHashMap<>();
        final List<String> requests = new CopyOnWriteArrayList<>();
        final HttpServer server;

        AppHost(boolean tls) throws Exception {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            if (tls) {
                char[] password = "changeit".toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(TestSupport.class.getResourceAsStream("/tls.p12"), password);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                // Fixed port 443, so only one TLS host can be open at a time.
                HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server = https;
            } else {
                // Port 0 lets the system pick a free port, which url reads back.
                server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            }
            server.createContext("/", exchange -> {
                // The full URI with its query is recorded, but the lookup uses the path alone, so
                // /epdate.php?request=auth&user=alice gets the /epdate.php body.
                requests.add(exchange.getRequestURI().toString());
                String body = bodies.get(exchange.getRequestURI().getPath());
                byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
                // A length of -1 means no body: a 404 always goes out that way, and so would a 200
                // with an empty body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            // Always http on localhost, so it suits only the plain server built with tls false.
            return "http://localhost:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
