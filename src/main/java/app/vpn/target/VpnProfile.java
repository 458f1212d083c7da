/*
 * Each instance gets a random UUID when it is built, and ProfileManager uses its string form as
 * the lookup key.
 */
package app.vpn.target;

import java.util.UUID;

/**
 * One VPN connection target: its name is the "host:port" that the service connects to.
 */
public class VpnProfile {
    public final String mName;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
