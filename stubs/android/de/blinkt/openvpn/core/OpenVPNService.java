// Stand-in for the OpenVPN engine, which no registry here serves. It opens no tunnel: there is no VPN
// device here.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

/**
 * Broadcasts "go-VPN-status" with "Connected" when started with a profile and "Not running" when
 * stopVPN is called through getManagement().
 */
public class OpenVPNService extends VpnService {
	public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
	private final IBinder mBinder = new LocalBinder();
	private VpnProfile mProfile;

	public class LocalBinder extends Binder {
		public OpenVPNService getService() {
			return OpenVPNService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (START_SERVICE.equals(intent.getAction()))
			return mBinder;
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String uuid = intent == null ? null : intent.getStringExtra("de.blinkt.openvpn.profileUUID");
		mProfile = ProfileManager.getInstance(this).get(uuid);
		if (mProfile != null) {
			VpnStatus.updateStateString("CONNECTED", mProfile.mServerName, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
			sendStatus("Connected");
		}
		return START_NOT_STICKY;
	}

	/** The management side of a running connection, or null while none runs. */
	public OpenVPNService getManagement() {
		return mProfile == null ? null : this;
	}

	public boolean stopVPN() {
		mProfile = null;
		VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
		sendStatus("Not running");
		return true;
	}

	private void sendStatus(String status) {
		Intent intent = new Intent("go-VPN-status");
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}
}
