/*
 * A process-wide map from UUID string to profile. Both methods synchronize on the class. Profiles
 * are never removed, so get returns null only for a UUID that was never created here.
 */
package app.vpn.target.core;

import app.vpn.target.VpnProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the created profiles, so that OpenVpnService finds one by the UUID in its start intent.
 */
public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
