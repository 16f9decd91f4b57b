/*
 * Checks the dashboard's rules on hand-written login responses stored straight through
 * CommonFunctions, with no login request made: the wording of what a plan has left, and which
 * server is selected for free and premium accounts.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;

import com.pages.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DashboardRulesTest extends AppTestBase {
	/**
	 * Two free servers, then two premium ones; the identifiers asserted below read as location,
	 * then whether the server is premium.
	 */
	private static final String SERVERS = "\"servers\":[{\"host\":\"a\",\"location\":\"US\",\"title\":\"US\",\"ips\":[]},{\"host\":\"b\",\"location\":\"NL\",\"title\":\"NL\",\"ips\":[]}],"
			+ "\"premiumServers\":[{\"host\":\"c\",\"location\":\"DE\",\"title\":\"DE\",\"ips\":[]},{\"host\":\"d\",\"location\":\"JP\",\"title\":\"JP\",\"ips\":[]}],";

	private static void login(boolean premium, String type, long seconds, long bytes) {
		CommonFunctions.setLoginResponse(RuntimeEnvironment.getApplication(), "{\"status\":\"success\",\"sessionId\":\"s\",\"expire\":\"0\",\"clientIp\":\"127.0.0.1\","
				+ "\"account\":{\"is_premium\":\"" + (premium ? 1 : 0) + "\"}," + SERVERS
				+ "\"deviceConfig\":{\"adblocker\":\"0\",\"compression\":\"0\"},\"planInUse\":{\"type\":\"" + type + "\",\"detail\":{\"traffic\":\"\",\"remained\":\"\",\"seconds\":" + seconds + ",\"bytes\":" + bytes + "}},"
				+ "\"plans\":{\"Monthly\":[],\"Data\":[]},\"offers\":[]}");
		// The stored VPN status is reset too, so each dashboard opens from the same disconnected
		// state.
		CommonFunctions.setVPNStatus(RuntimeEnvironment.getApplication(), "DISCONNECTED");
	}

	private static String remaining(boolean premium, String type, long seconds, long bytes) {
		login(premium, type, seconds, bytes);
		// A fresh dashboard reads the stored login response as it is created.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return ((android.widget.TextView) main.findViewById(R.id.remaining)).getText().toString();
	}

	@Test
	public void remainingWording() {
		// 86400 + 3599 seconds shows as 1 day, so the spare hours are dropped; 86399 is 23.99
		// hours and shows as 23; 3600 uses the singular "hour".
		assertEquals("Premium : 1 day left", remaining(true, "Monthly", 86400 + 3599, 0));
		assertEquals("Premium : 23 hours left", remaining(true, "Monthly", 86399, 0));
		assertEquals("Premium : 1 hour left", remaining(true, "Monthly", 3600, 0));
		// Bytes count in thousands: 2999999999 shows as 2 GB and 999999 as 0 MB, always rounded
		// down.
		assertEquals("Lite : 2 GB left", remaining(false, "Data", 0, 2999999999L));
		assertEquals("Lite : 0 MB left", remaining(false, "Data", 0, 999999));
	}

	@Test
	public void defaultServer() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		login(false, "Data", 0, 1);
		// A free account starts on the first free server, and choosing index 2 leaves it there.
		assertEquals("US-false", CommonFunctions.getSelectedServer(app).identifier);
		CommonFunctions.setSelectedServer(app, CommonFunctions.getLoginResponse(app).getServers()[2]);
		assertEquals("US-false", CommonFunctions.getSelectedServer(app).identifier);

		login(true, "Monthly", 1, 0);
		// A premium account starts on the first premium server and can move to another one.
		assertEquals("DE-true", CommonFunctions.getSelectedServer(app).identifier);
		CommonFunctions.setSelectedServer(app, CommonFunctions.getLoginResponse(app).getServers()[1]);
		assertEquals("JP-true", CommonFunctions.getSelectedServer(app).identifier);
	}
}
