// Stand-in for the OpenVPN engine, which no registry here serves. It opens no tunnel: there is no VPN
// device here.
package de.blinkt.openvpn;

import android.content.Context;

import com.raldelix.R;

import java.util.UUID;

/**
 * The connection settings the app fills in before a launch.
 */
public class VpnProfile {
	public String mName;
	public String mServerName;
	public String mServerPort;
	public boolean mUseUdp = true;
	public String mUsername;
	public String mPassword;
	public String mTransientPW;
	public String mTransientPCKS12PW;
	private final UUID mUuid = UUID.randomUUID();

	public VpnProfile(String name, String type) {
		mName = name;
	}

	public UUID getUUID() {
		return mUuid;
	}

	/** Returns R.string.no_error_found when a server is set, else the error's string id. */
	public int checkProfile(Context context) {
		if (isEmpty(mServerName))
			return R.string.config_error_found;
		return R.string.no_error_found;
	}

	/** Returns R.string.password while the username or password is missing, else 0. */
	public int needUserPWInput(boolean ignoreTransient) {
		boolean noPassword = isEmpty(mPassword) && (ignoreTransient || isEmpty(mTransientPW));
		if (isEmpty(mUsername) || noPassword)
			return R.string.password;
		return 0;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
