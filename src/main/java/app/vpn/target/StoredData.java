/*
 * Process-wide static state. OpenVpnService trims each list to its newest 300 samples and sets
 * both speeds on every tick.
 */
package app.vpn.target;

import java.util.ArrayList;
import java.util.List;

/**
 * The traffic that OpenVpnService measures each second while connected, for the speed meter and
 * the chart: the samples are bytes per second, oldest first.
 */
public class StoredData {
    public static List<Long> downloadList = new ArrayList<>();
    public static List<Long> uploadList = new ArrayList<>();
    public static long downloadSpeed;
    public static long uploadSpeed;
}
