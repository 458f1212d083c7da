/*
 * Each subclass instance binds itself in the constructor. Once the binder arrives, it registers
 * with the service, so every state change and tick calls onUpdate on the main thread. unbind must
 * be called to stop those calls and release the binding. The other methods read the bound service
 * and return nothing useful while unbound.
 */
package app.vpn.target.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Locale;

/**
 * Binds to OpenVpnService and hears each report of its state and traffic through onUpdate.
 */
public abstract class VPNConnector implements ServiceConnection {
    /**
     * The bound service; null until bound, and while the binding hands no binder.
     */
    public OpenVpnService service;
    private final Context context;

    /**
     * With bindOnly false the service is also started, so that it outlives the binding.
     */
    public VPNConnector(Context context, boolean bindOnly) {
        this.context = context;
        Intent intent = new Intent(context, OpenVpnService.class);
        if (!bindOnly) {
            context.startService(intent);
        }
        // BIND_AUTO_CREATE creates the service for this binding if it is not already running.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A binder of any other type leaves service null.
        if (binder instanceof OpenVpnService.LocalBinder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(this);
            // One immediate update lets the subclass show the current state without waiting for
            // the next change.
            onUpdate(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public void unbind() {
        if (service != null) {
            service.removeConnector(this);
            service = null;
        }
        context.unbindService(this);
    }

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog();
        }
    }

    /**
     * The session's totals in and out, e.g. "In: 1.5 KB  Out: 20 B".
     */
    public String getByteCountSummary() {
        if (service == null) {
            return "";
        }
        return "In: " + humanReadable(service.bytesIn) + "  Out: " + humanReadable(service.bytesOut);
    }

    static String humanReadable(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            // For example, 1536 bytes gives "1.5 KB" and 1048576 gives "1.0 MB". Locale.US keeps
            // the decimal separator a dot.
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
