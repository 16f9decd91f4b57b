// Stand-in for the OpenVPN engine, which no registry here serves. It opens no tunnel: there is no VPN
// device here.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

	/** Starts OpenVPNService with the profile. */
	public static void startOpenVpn(VpnProfile profile, Context context) {
		Intent intent = new Intent(context, OpenVPNService.class);
		intent.putExtra("de.blinkt.openvpn.profileUUID", profile.getUUID().toString());
		context.startService(intent);
	}
}
