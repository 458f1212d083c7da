/*
 * Builds its view in code: one TextView holding the joined log lines, inside a ScrollView that
 * lets a long log scroll.
 */
package app.vpn.target;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import app.vpn.target.core.OpenVpnService;

/**
 * Shows the log lines of the VPN service and the injector.
 */
public class VpnLogs extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView logView = new TextView(this);
        // getLog returns a copy, so lines logged after onCreate appear only when the screen is
        // opened again.
        logView.setText(TextUtils.join("\n", OpenVpnService.getLog()));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(logView);
        setContentView(scrollView);
    }
}
