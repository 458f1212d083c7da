/*
 * Robolectric tests of the main screen: the first-run restart, how stored config file w is
 * replaced or kept by version, how the server and tweak spinners set JxApplication's connection
 * fields, how typed credentials and the force-reconnect box persist, and how the crash handler
 * logs and then chains to the previous handler. Most tests write a config with TestSupport.config,
 * launch through TestSupport.launch, change a widget and run the main looper with idle before
 * reading JxApplication's static state.
 */
package app.vpn.target;

import static app.vpn.target.TestSupport.app;
import static app.vpn.target.TestSupport.await;
import static app.vpn.target.TestSupport.config;
import static app.vpn.target.TestSupport.idle;
import static app.vpn.target.TestSupport.launch;
import static app.vpn.target.TestSupport.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.vpn.target.core.JxApplication;
import app.vpn.target.core.Utils;

import com.garvimex.xyz.R;
import com.github.mikephil.charting.charts.LineChart;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The main screen (J1), its stored config (J2), pickers (J3, J4), fields (J5, J6) and crash
 * handler (J20).
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Reads each adapter entry as a String, so an adapter holding other types fails with
     * ClassCastException.
     */
    private static List<String> items(Spinner spinner) {
        String[] items = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) spinner.getAdapter().getItem(i);
        }
        return Arrays.asList(items);
    }

    private static String text(StartActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunRestartsOnceIntoTheMainScreen() throws Exception {
        // Set before the first build so the restarted screen can show them in its fields.
        JxApplication.setUsername("alice");
        JxApplication.setPassword("secret");
        // Built without TestSupport.launch, so the firstrun flag is left as it is and the test
        // expects this instance to finish and ask for a restart.
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue(first.isFinishing());
        Intent restart = shadowOf(first).getNextStartedActivity();
        // The restart intent is replayed into a second build, which must stay open and show the
        // bundled config: version 1.0, two servers after Auto Select, and three tweak choices.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, restart).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("1.0", text(activity, R.id.buildVersion));
        assertEquals("1.0", text(activity, R.id.configVersion));
        assertEquals(Arrays.asList("Auto Select", "Server 1", "Server 2"), items((Spinner) activity.findViewById(R.id.serv)));
        assertEquals(Arrays.asList("Direct", "HTTP Tweak", "Custom Proxy Tweak"), items((Spinner) activity.findViewById(R.id.pay)));
        assertEquals("alice", text(activity, R.id.username));
        assertEquals("secret", text(activity, R.id.password));
        // The chart stub keeps whatever setData receives, so non-null data shows the screen filled
        // its chart.
        assertNotNull(((LineChart) activity.findViewById(R.id.JxChart)).getData());
    }

    @Test
    public void storedConfigIsReplacedWhenOlderAndKeptWhenNewer() throws Exception {
        // Version 0.5 is older than the bundled 1.0, so launch must overwrite file w; version 2 is
        // newer and is kept, giving servers A and B after Auto Select.
        writeConfig(config(0.5, "a.example", "b.example", 80, 8080));
        launch();
        assertEquals(1.0, new JSONObject(Utils.readFile(app(), "w")).getDouble("ConfigVersion"), 0);

        writeConfig(config(2, "a.example", "b.example", 80, 8080));
        StartActivity activity = launch().get();
        assertEquals("2.0", text(activity, R.id.configVersion));
        assertEquals(Arrays.asList("Auto Select", "A", "B"), items((Spinner) activity.findViewById(R.id.serv)));
    }

    @Test
    public void pickingAServerStoresItsHostAndAutoSelectPicksOne() throws Exception {
        writeConfig(config(2, "a.example", "b.example", 80, 8080));
        Spinner servers = (Spinner) launch().get().findViewById(R.id.serv);

        // Index 2 is B, the second config server, as Auto Select takes index 0.
        servers.setSelection(2);
        idle();
        assertEquals("b.example", JxApplication.getServer());
        assertEquals(2, JxApplication.getSelectedServer());

        // Auto Select stores index 0 but still puts one of the config hosts into getServer.
        servers.setSelection(0);
        idle();
        assertTrue(Arrays.asList("a.example", "b.example").contains(JxApplication.getServer()));
        assertEquals(0, JxApplication.getSelectedServer());
    }

    @Test
    public void pickingATweakStoresPayloadPortAndTheChosenServersProxy() throws Exception {
        writeConfig(config(2, "a.example", "b.example", 80, 8080));
        StartActivity activity = launch().get();
        Spinner servers = (Spinner) activity.findViewById(R.id.serv);
        Spinner tweaks = (Spinner) activity.findViewById(R.id.pay);

        // Server A with tweak T1 (ModeHttp true): the port is ServHttp 80 and the proxy is the
        // chosen host joined to SquidPort, a.example:8080.
        servers.setSelection(1);
        tweaks.setSelection(1);
        idle();
        assertFalse(JxApplication.getDirectMode());
        assertEquals("CONNECT [host_port] HTTP/1.1\r\n\r\n", JxApplication.getPayload());
        assertEquals("80", JxApplication.getPort());
        assertEquals("a.example:8080", JxApplication.getSquid());

        // Server B with tweak T2: ModeHttp false gives ServSsl 443, and UseCustom true takes
        // CustomProxy instead of the server's host.
        servers.setSelection(2);
        tweaks.setSelection(2);
        idle();
        assertEquals("443", JxApplication.getPort());
        assertEquals("proxy.example:3128", JxApplication.getSquid());
        assertEquals(2, JxApplication.getSelectedTweak());

        // Index 0 is Direct: direct mode on and the port back to 80.
        tweaks.setSelection(0);
        idle();
        assertTrue(JxApplication.getDirectMode());
        assertEquals("80", JxApplication.getPort());
    }

    @Test
    public void typedCredentialsAreSavedAndTheUsernameRefreshesTheAccountLine() throws Exception {
        try (TestSupport.AppHost host = new TestSupport.AppHost(true)) {
            // A bare date body; the TLS host answers the account line request made when the
            // username changes.
            host.bodies.put("/epdate.php", "2031-02-03");
            StartActivity activity = launch().get();
            ((EditText) activity.findViewById(R.id.password)).setText("pw");
            ((EditText) activity.findViewById(R.id.username)).setText("bob");

            // The values are expected in JxApplication right after setText, with no looper run in
            // between.
            assertEquals("bob", JxApplication.getUsername());
            assertEquals("pw", JxApplication.getPassword());
            await("the account line", () -> text(activity, R.id.validity).equals("Validity: 2031-02-03")
                    && host.requests.contains("/epdate.php?request=auth&user=bob"));
        }
    }

    @Test
    public void forceReconnectChoiceIsRemembered() {
        ((CheckBox) launch().get().findViewById(R.id.force_recon)).setChecked(true);

        // A second launch builds a new activity, so a checked box there shows the choice was
        // stored rather than kept in the old view.
        assertTrue(((CheckBox) launch().get().findViewById(R.id.force_recon)).isChecked());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() {
        // A one-element array lets the lambda record the throwable.
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before launch, so the test expects the app's handler, set during launch, to
        // find this one as the previous handler and chain to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        try {
            launch();
            RuntimeException crash = new RuntimeException("boom");
            // Calls whatever handler is now default, expected to be the app's, which must log the
            // stack trace and pass the same exception on.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("java.lang.RuntimeException: boom")));
        } finally {
            // Restores the JVM-wide handler so later tests don't inherit the app's.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
