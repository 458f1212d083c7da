/*
 * Work is split between two places. A session thread per start owns the socket and counts bytes.
 * The main thread, through a Handler, applies state changes and runs the once-a-second ticker.
 * Bound VPNConnectors register themselves and get onUpdate after every state change and every
 * tick, reading state and byte totals from this instance. The static log is shared with the
 * injector and read by VpnLogs as a copy.
 */
package app.vpn.target.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.vpn.target.StoredData;
import app.vpn.target.VpnProfile;

import mph.trunksku.apps.opc.injector.ProxyRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The VPN service. The VPN protocol engine and the tun device are not rebuilt here: the
 * connection is a plain TCP session standing in for them, to the profile's host:port in Direct
 * mode, or through the injector's local port when a tweak is picked. It sends the saved login
 * form data, then counts the bytes that flow until the peer closes or stopVPN() is called.
 */
public class OpenVpnService extends VpnService {
    public static final String EXTRA_UUID = "app.openconnect.UUID";
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;
    /**
     * The chart's x axis runs 0 to 299, one sample a second.
     */
    private static final int MAX_SAMPLES = 300;
    /**
     * Every access synchronizes on the list itself, because session threads, injector threads and
     * the main thread all write to it or read it.
     */
    private static final List<String> logLines = new ArrayList<>();

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new TickRunnable();
    // The fields below are used on the main thread only, but for the socket, the byte counts
    // and the failure, which the session thread writes.
    private final List<VPNConnector> connectors = new ArrayList<>();
    private int state = STATE_DISCONNECTED;
    private long lastIn;
    private long lastOut;
    private AlertDialog activeDialog;
    private volatile Socket socket;
    /**
     * Package-private and volatile, so VPNConnector can read the totals on the main thread while
     * the session thread adds to them.
     */
    volatile long bytesIn;
    volatile long bytesOut;
    /**
     * The session thread sets this on a real error. startActiveDialog consumes it and clears it,
     * so each message shows once.
     */
    private volatile String failure;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    /**
     * Adds a time-stamped line to the log that VpnLogs shows; the injector logs here too.
     */
    public static void log(String line) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        synchronized (logLines) {
            logLines.add(time + " " + line);
        }
    }

    public static List<String> getLog() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A start that names a known profile opens its session; any other start only keeps the
     * service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a UUID that ProfileManager does not know, gives no profile, and then
        // nothing starts.
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        if (profile != null) {
            // The connect and the read loop block, so each session runs on its own thread. A
            // second start while one session runs starts another thread, and socket then refers to
            // the newer one.
            new Thread(new SessionRunnable(profile.mName)).start();
        }
        return START_NOT_STICKY;
    }

    void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    public int getConnectionState() {
        return state;
    }

    public String getConnectionStateName() {
        switch (state) {
            case STATE_CONNECTING:
                return "Connecting";
            case STATE_CONNECTED:
                return "Connected";
            default:
                return "Disconnected";
        }
    }

    /**
     * Closes the session, if one runs.
     */
    public void stopVPN() {
        // The field is read once into a local because the session thread may replace it. Closing
        // the socket makes the blocked connect or read throw, and the session then ends as a
        // disconnect.
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Shows the reason of the last failed connection once.
     */
    public void startActiveDialog(Activity activity) {
        if (failure != null) {
            activeDialog = new AlertDialog.Builder(activity)
                    .setTitle("Connection failed")
                    .setMessage(failure)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            failure = null;
        }
    }

    public void stopActiveDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    private void setState(int newState) {
        // The change is posted rather than set directly, because session threads call this while
        // state, the ticker and the connectors belong to the main thread.
        handler.post(new ReportRunnable(newState));
    }

    private void report() {
        // Iterates over a copy, so a connector that unbinds inside onUpdate does not disturb the
        // loop.
        for (VPNConnector connector : new ArrayList<>(connectors)) {
            connector.onUpdate(this);
        }
    }

    private static void addSample(List<Long> samples, long value) {
        samples.add(value);
        // Drops the oldest sample once the list passes 300. For example, the 301st add removes
        // index 0 and leaves 300.
        if (samples.size() > MAX_SAMPLES) {
            samples.remove(0);
        }
    }

    /**
     * Takes a state on the main thread and reports it, so each state the session passes through
     * is seen.
     */
    class ReportRunnable implements Runnable {
        private final int newState;

        ReportRunnable(int newState) {
            this.newState = newState;
        }

        @Override
        public void run() {
            state = newState;
            if (newState == STATE_CONNECTED) {
                // The baselines restart at 0 because each session zeroes its byte totals. The
                // first tick, one second later, then measures everything since connecting.
                lastIn = 0;
                lastOut = 0;
                handler.postDelayed(ticker, 1000);
            }
            report();
        }
    }

    /**
     * Once a second while connected: the bytes of that second become the current speeds and the
     * chart's newest samples.
     */
    class TickRunnable implements Runnable {
        @Override
        public void run() {
            // Returning without reposting ends the chain, so the ticker stops after a disconnect
            // and the next connect starts a fresh one.
            if (state != STATE_CONNECTED) {
                return;
            }
            long in = bytesIn;
            long out = bytesOut;
            // For example, 4096 bytes in now against 0 at the last tick gives a download speed of
            // 4096 for that second.
            StoredData.downloadSpeed = in - lastIn;
            StoredData.uploadSpeed = out - lastOut;
            lastIn = in;
            lastOut = out;
            addSample(StoredData.downloadList, StoredData.downloadSpeed);
            addSample(StoredData.uploadList, StoredData.uploadSpeed);
            report();
            handler.postDelayed(this, 1000);
        }
    }

    class SessionRunnable implements Runnable {
        private final String name;

        SessionRunnable(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            Socket s = new Socket();
            // Published before connecting, so stopVPN can close the socket even while connect is
            // still waiting.
            socket = s;
            bytesIn = 0;
            bytesOut = 0;
            setState(STATE_CONNECTING);
            try {
                InetSocketAddress address;
                // Direct mode splits the profile name at its last colon: "host:1194" gives host
                // "host" and port 1194. A name with no colon makes substring throw, which ends the
                // session as a failure. With a tweak picked, the session goes to the injector on
                // loopback instead.
                if (JxApplication.getDirectMode()) {
                    int colon = name.lastIndexOf(':');
                    address = new InetSocketAddress(name.substring(0, colon), Integer.parseInt(name.substring(colon + 1)));
                } else {
                    address = new InetSocketAddress(InetAddress.getLoopbackAddress(), ProxyRequest.PORT);
                }
                log("Connecting to " + address.getHostString() + ":" + address.getPort());
                s.connect(address, 15000);
                log("Connected");
                setState(STATE_CONNECTED);

                SharedPreferences prefs = JxApplication.getPrefs();
                // The login is the saved username and password, each ending in a newline, so
                // "alice" and "pw" make the 9 bytes "alice\npw\n". These bytes count toward the
                // outgoing total.
                byte[] login = (prefs.getString("FORMDATA-username", "") + "\n"
                        + prefs.getString("FORMDATA-password", "") + "\n").getBytes("UTF-8");
                OutputStream out = s.getOutputStream();
                out.write(login);
                out.flush();
                bytesOut += login.length;

                InputStream in = s.getInputStream();
                byte[] buffer = new byte[8192];
                int size;
                // read returns -1 when the peer closes, which ends the loop normally. Received
                // bytes are only counted, never kept.
                while ((size = in.read(buffer)) > 0) {
                    bytesIn += size;
                }
            } catch (Exception e) {
                // A socket closed by stopVPN() is a disconnect, not a failure.
                if (!s.isClosed()) {
                    failure = e.toString();
                    log("Error: " + failure);
                }
            } finally {
                try {
                    // Closing an already closed socket has no effect. Disconnected is reported
                    // whatever the outcome.
                    s.close();
                } catch (IOException e) {
                }
                log("Disconnected");
                setState(STATE_DISCONNECTED);
            }
        }
    }
}
