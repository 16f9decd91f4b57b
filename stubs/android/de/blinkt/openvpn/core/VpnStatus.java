// Stand-in for the OpenVPN engine, which no registry here serves. It opens no tunnel: there is no VPN
// device here.
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the engine's last state and its log lines.
 */
public class VpnStatus {
	public enum ConnectionStatus {
		LEVEL_CONNECTED,
		LEVEL_NOTCONNECTED,
		LEVEL_WAITING_FOR_USER_INPUT
	}

	public static String lastState = "NOPROCESS";
	public static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
	public static final List<String> log = new ArrayList<String>();

	public static synchronized void updateStateString(String state, String message, int resid, ConnectionStatus level) {
		lastState = state;
		lastLevel = level;
		log.add(state + " " + message);
	}

	public static synchronized void logError(int resourceId) {
		log.add("error " + resourceId);
	}

	public static synchronized void logException(String context, Exception e) {
		log.add(context + ": " + e);
	}
}
