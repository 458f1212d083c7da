/*
 * Drives StartActivity and both services under Robolectric with real loopback sockets. Each test
 * writes a config, builds OpenVpnService and gives its binder to bind calls, launches the screen
 * and records every status text. connect() plays the system's part: it builds InjectorService from
 * the intent the screen started, then hands the tunnel start to OpenVpnService by hand. Sessions
 * and relays run on real threads, so tests wait with await and advance the main looper to run
 * posted reports and ticks.
 */
package app.vpn.target;

import static app.vpn.target.TestSupport.app;
import static app.vpn.target.TestSupport.await;
import static app.vpn.target.TestSupport.config;
import static app.vpn.target.TestSupport.idle;
import static app.vpn.target.TestSupport.launch;
import static app.vpn.target.TestSupport.nextStarted;
import static app.vpn.target.TestSupport.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.vpn.target.core.JxApplication;
import app.vpn.target.core.OpenVpnService;

import com.garvimex.xyz.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mph.trunksku.apps.opc.injector.InjectorService;
import mph.trunksku.apps.opc.injector.ProxyRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Connect in Direct mode (J7) and through a tweak's injector (J8), disconnect (J9), traffic (J10),
 * logs (J13) and the injector's binding (J19), with the services run as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Test servers bind to loopback only, so no outside network is used.
     */
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * Every text the status view takes, in order, so tests can check both that a state was shown
     * and the order of states.
     */
    private final List<String> statuses = new ArrayList<>();
    private ServiceController<OpenVpnService> vpn;
    private ActivityController<StartActivity> screen;
    private StartActivity activity;
    private Intent tunnelStart;

    /**
     * Opens the main screen on this config, its connectors bound to a running OpenVpnService.
     */
    private void open(String config) throws Exception {
        writeConfig(config);
        vpn = Robolectric.buildService(OpenVpnService.class).create();
        // Makes binding to OpenVpnService return this instance's binder, so the screen's
        // connectors and the test share one service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), OpenVpnService.class), vpn.get().onBind(null));
        // A null prepare result means VPN permission is already granted, so Connect proceeds
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Set before launch; the session is expected to send them as the 9 bytes "alice\npw\n".
        JxApplication.setUsername("alice");
        JxApplication.setPassword("pw");
        screen = launch();
        activity = screen.get();
        ((TextView) activity.findViewById(R.id.status)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
    }

    /**
     * Taps Connect and runs the injector and the tunnel start it asks for.
     */
    private ServiceController<InjectorService> connect() throws Exception {
        button().performClick();
        // The screen only asks for InjectorService to start. Its start intent is used here to
        // build, create and start the service as the system would.
        ServiceController<InjectorService> injector =
                Robolectric.buildService(InjectorService.class, nextStarted(InjectorService.class)).create().startCommand(0, 1);
        // Polls until the screen has asked to start OpenVpnService. That intent, which carries the
        // profile UUID, is then delivered to the service by hand.
        await("the tunnel start", () -> (tunnelStart = nextStarted(OpenVpnService.class)) != null);
        vpn.get().onStartCommand(tunnelStart, 0, 1);
        return injector;
    }

    /**
     * Connects in Direct mode to this server, and returns the server's end once connected.
     */
    private Socket connectDirect(ServerSocket server) throws Exception {
        open(config(2, "localhost", "localhost", server.getLocalPort(), 1));
        connect();
        // accept blocks until the session's socket arrives, so the connection has reached the
        // server before the status is awaited.
        Socket peer = server.accept();
        // Connected is posted to the main thread, so the test waits for it rather than asserting
        // at once.
        await("connected", () -> statuses.contains("Connected"));
        return peer;
    }

    private Button button() {
        return (Button) activity.findViewById(R.id.btnConnect);
    }

    private static String read(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until exactly length bytes are gathered, so it returns without
        // waiting for the stream to end.
        while (out.size() < length) {
            out.write(in.read());
        }
        return out.toString("UTF-8");
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // Only when a screen was opened: close any session so its thread and socket do not
            // outlive the test, then pause the screen, which unbinds its connectors.
            vpn.get().stopVPN();
            screen.pause();
        }
    }

    @Test
    public void connectInDirectModeReachesTheServerAndLocksTheInputs() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            Socket peer = connectDirect(server);

            // The login arrives first: 6 bytes of "alice\n" and 3 of "pw\n" make the 9 read.
            assertEquals("alice\npw\n", read(peer.getInputStream(), 9));
            assertTrue(statuses.indexOf("Connecting") < statuses.indexOf("Connected"));
            assertEquals("Disconnect", button().getText().toString());
            // While connected, the login fields and both spinners are locked.
            assertFalse(activity.findViewById(R.id.username).isEnabled());
            assertFalse(activity.findViewById(R.id.password).isEnabled());
            assertFalse(activity.findViewById(R.id.serv).isEnabled());
            assertFalse(activity.findViewById(R.id.pay).isEnabled());
        }
    }

    @Test
    public void connectWithAnEmptyUsernameOrADeclinedVpnPermissionStartsNoInjector() throws Exception {
        open(config(2, "localhost", "localhost", 1, 1));
        // The username is cleared after launch, and Connect must then start nothing and keep its
        // label.
        JxApplication.setUsername("");
        button().performClick();

        assertNull(nextStarted(InjectorService.class));
        assertEquals("Connect", button().getText().toString());

        JxApplication.setUsername("alice");
        // A non-null prepare result makes the screen ask for VPN consent. Answering
        // RESULT_CANCELED must also start no injector.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        button().performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(nextStarted(InjectorService.class));
    }

    @Test
    public void pausingTheScreenUnbindsEachConnector() throws Exception {
        open(config(2, "localhost", "localhost", 1, 1));
        screen.pause();

        // Pausing must leave no bound connection, so no connector stays registered with the
        // service.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        // Resumed again, so tearDown's pause acts on a resumed screen.
        screen.resume();
    }

    @Test
    public void anUnreachableServerEndsDisconnectedAndShowsTheReasonOnce() throws Exception {
        // A port bound and then released, so nothing listens there and the connect fails.
        ServerSocket closed = new ServerSocket(0, 1, loopback);
        closed.close();
        open(config(2, "localhost", "localhost", closed.getLocalPort(), 1));
        connect();

        // Both states must appear: Connecting, then Disconnected after the failure.
        await("the failure", () -> statuses.contains("Disconnected") && statuses.contains("Connecting"));
        assertEquals("Connect", button().getText().toString());
        assertTrue(activity.findViewById(R.id.username).isEnabled());
        List<String> failures = new ArrayList<>();
        // Counts the shown dialogs whose message names ConnectException. Exactly one proves that
        // startActiveDialog cleared the failure after showing it.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            if (message != null && message.toString().contains(ConnectException.class.getName())) {
                failures.add(message.toString());
            }
        }
        assertEquals(1, failures.size());
    }

    @Test
    public void disconnectStopsTheSessionAndTheInjectorAndUnlocksTheInputs() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            Socket peer = connectDirect(server);

            // The same button now reads Disconnect, so this tap ends the session.
            button().performClick();
            await("disconnected", () -> statuses.contains("Disconnected"));
            assertEquals("Connect", button().getText().toString());
            assertTrue(activity.findViewById(R.id.username).isEnabled());
            assertTrue(activity.findViewById(R.id.serv).isEnabled());
            assertTrue(activity.findViewById(R.id.pay).isEnabled());
            // Disconnect must also ask InjectorService to stop, using ACTION_STOP.
            assertEquals(InjectorService.ACTION_STOP, nextStarted(InjectorService.class).getAction());
            // The 9 login bytes are consumed first, and then a read of -1 shows the session closed
            // its socket. The timeout turns a hang into a failure.
            peer.setSoTimeout(10000);
            read(peer.getInputStream(), 9);
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void trafficShowsInTheSpeedMeterAndTheChart() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            Socket peer = connectDirect(server);
            // Small enough to arrive in one read, so that one second's sample holds it all.
            peer.getOutputStream().write(new byte[4096]);
            TextView speedMeter = (TextView) activity.findViewById(R.id.speedmeter);

            // Each poll advances the main looper by one second so the ticker runs. The 4096 bytes
            // in show as 4.0 KB, and the 9 login bytes as 9 B.
            await("the speed meter", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return speedMeter.getText().toString().equals("  In: 4.0 KB  Out: 9 B");
            });
            assertTrue(StoredData.downloadList.contains(4096L));
            LineChart chart = (LineChart) activity.findViewById(R.id.JxChart);
            await("the chart", () -> {
                ILineDataSet download = chart.getData().getDataSets().get(0);
                for (int i = 0; i < download.getEntryCount(); i++) {
                    // The chart plots download values in KB, so the 4096-byte sample appears as 4.
                    if (download.getEntryForIndex(i).getY() == 4f) {
                        return true;
                    }
                }
                return false;
            });
            LimitLine peak = chart.getAxisLeft().getLimitLines().get(0);
            assertEquals("4 KB/s", peak.getLabel());
            assertEquals(256f, chart.getAxisLeft().getAxisMaximum(), 0);
        }
    }

    @Test
    public void viewLogsShowsTheSessionsLines() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            connectDirect(server);

            // Opens the side menu and picks its second item, which must start VpnLogs.
            activity.findViewById(R.id.action_bar_left_bmb).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent logs = shadowOf(activity).getNextStartedActivity();
            VpnLogs screen = Robolectric.buildActivity(VpnLogs.class, logs).setup().get();
            // VpnLogs sets a ScrollView as its content with one TextView inside, so the log text
            // is that view's first child.
            ScrollView content = (ScrollView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            String text = ((TextView) content.getChildAt(0)).getText().toString();
            // The text is also the assertion message, so a failure prints the whole log.
            assertTrue(text, text.contains("Connecting to localhost:" + server.getLocalPort()));
            assertTrue(text, text.contains("Connected"));
        }
    }

    @Test
    public void aTweakConnectsThroughTheInjectorWhichSendsThePayloadThenRelays() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, loopback)) {
            open(config(2, "localhost", "localhost", 8443, proxy.getLocalPort()));
            ((Spinner) activity.findViewById(R.id.serv)).setSelection(1);
            ((Spinner) activity.findViewById(R.id.pay)).setSelection(1);
            idle();
            ServiceController<InjectorService> injector = connect();
            Socket remote = proxy.accept();

            // [host_port] becomes localhost:8443 from the config, so the proxy receives this line
            // first, then the relayed login.
            String payload = "CONNECT localhost:8443 HTTP/1.1\r\n\r\n";
            assertEquals(payload + "alice\npw\n", read(remote.getInputStream(), payload.length() + 9));
            // Five bytes from the proxy reach the session through the relay and show as In: 5 B.
            remote.getOutputStream().write("hello".getBytes("UTF-8"));
            await("connected", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return ((TextView) activity.findViewById(R.id.speedmeter)).getText().toString().startsWith("  In: 5 B");
            });

            assertTrue(OpenVpnService.getLog().stream().anyMatch(line -> line.endsWith("Injector sent payload")));

            button().performClick();
            await("disconnected", () -> statuses.contains("Disconnected"));
            // The stop intent is delivered to the existing injector by hand, as the system would
            // do.
            injector.get().onStartCommand(nextStarted(InjectorService.class), 0, 2);
            remote.setSoTimeout(10000);
            // -1 shows that the injector closed its socket to the proxy.
            assertEquals(-1, remote.getInputStream().read());
            await("the injector to stop listening", () -> {
                // Polls until a connect to PORT is refused, which proves the listener has closed.
                try (Socket probe = new Socket(loopback, ProxyRequest.PORT)) {
                    return false;
                } catch (IOException e) {
                    return true;
                }
            });
        }
    }

    @Test
    public void injectorBindsToItselfAndReportsWhetherItIsStarted() {
        Intent start = new Intent(app(), InjectorService.class).setAction(InjectorService.ACTION_START);
        ServiceController<InjectorService> injector = Robolectric.buildService(InjectorService.class, start).create();

        // onBind returns a MyBinder whose getService is this same instance.
        assertSame(injector.get(), ((InjectorService.MyBinder) injector.get().onBind(start)).getService());
        injector.startCommand(0, 1);
        assertTrue(InjectorService.isServiceStarted());
        injector.get().onStartCommand(new Intent(start).setAction(InjectorService.ACTION_STOP), 0, 2);
        assertFalse(InjectorService.isServiceStarted());
        // A null intent must not throw.
        injector.get().onStartCommand(null, 0, 3);
    }
}
