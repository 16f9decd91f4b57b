// Stand-in for the OpenVPN engine, which no registry here serves. It opens no tunnel: there is no VPN
// device here.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;

/**
 * Keeps the profiles by name for the life of the process.
 */
public class ProfileManager {
	private static ProfileManager instance;
	private final HashMap<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

	public static synchronized ProfileManager getInstance(Context context) {
		if (instance == null)
			instance = new ProfileManager();
		return instance;
	}

	public VpnProfile getProfileByName(String name) {
		return profiles.get(name);
	}

	public void addProfile(VpnProfile profile) {
		profiles.put(profile.mName, profile);
	}

	public VpnProfile get(String uuid) {
		for (VpnProfile profile : profiles.values())
			if (profile.getUUID().toString().equals(uuid))
				return profile;
		return null;
	}

	/** Profiles live in memory here, so saving keeps the one already added. */
	public void saveProfile(Context context, VpnProfile profile) {
		addProfile(profile);
	}

	public void saveProfileList(Context context) {
	}
}
