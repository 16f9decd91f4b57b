/*
 * Parses hand-built login JSON into LoginResponse and checks server ordering, the optional plan
 * and device settings, and detection of an active connection. Every response shares the same two
 * server lists and differs only in the premium flag, extra fields and client address.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalritra.LoginResponse;
import com.zalritra.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginResponseTest {
	/**
	 * One lite server in US and one premium server in DE. The premium server's only address is the
	 * default client address used by parse.
	 */
	private static final String SERVERS = "\"servers\":[{\"host\":\"l\",\"location\":\"US\",\"title\":\"US lite\",\"ips\":[\"192.0.2.1\"]}],"
			+ "\"premiumServers\":[{\"host\":\"p\",\"location\":\"DE\",\"title\":\"DE\",\"ips\":[\"198.51.100.1\"]}],";

	private static LoginResponse parse(String premium, String rest) {
		return parse(premium, rest, "198.51.100.1");
	}

	/**
	 * Builds the JSON from its parts. A non-empty rest must end with a comma, because the plans
	 * field follows it.
	 */
	private static LoginResponse parse(String premium, String rest, String clientIp) {
		return new LoginResponse("{\"sessionId\":\"s\",\"expire\":\"0\",\"clientIp\":\"" + clientIp + "\",\"account\":{\"is_premium\":\"" + premium + "\"},"
				+ SERVERS + rest + "\"plans\":{\"Monthly\":[],\"Data\":[]}}");
	}

	@Test
	public void premiumAccountGetsOnlyPremiumServersAndLiteGetsLiteFirst() {
		// A premium account keeps only the premium server.
		Server[] premium = parse("1", "").getServers();
		assertEquals(1, premium.length);
		assertTrue(premium[0].isPremium());

		// A lite account gets both servers, lite first: US-false and then DE-true.
		Server[] lite = parse("0", "").getServers();
		assertEquals(2, lite.length);
		assertEquals("US-false", lite[0].identifier);
		assertEquals("DE-true", lite[1].identifier);
	}

	@Test
	public void missingDeviceConfigLeavesPlanInUseEmpty() {
		String plan = "\"planInUse\":{\"type\":\"Data\",\"detail\":{\"traffic\":\"1 MB\",\"remained\":\"0 days\",\"seconds\":0,\"bytes\":1000000}},";
		// Without deviceConfig, the plan in use parses to null even though planInUse is present.
		assertNull(parse("0", plan).getPlanInUse());
		LoginResponse withConfig = parse("0", plan + "\"deviceConfig\":{\"adblocker\":\"1\",\"compression\":\"0\"},");
		// Once deviceConfig is present, the plan's traffic appears as its rest value. The flag
		// strings "1" and "0" become true and false.
		assertEquals("1 MB", withConfig.getPlanInUse().getRest());
		assertTrue(withConfig.deviceConfig.adblocker);
		assertFalse(withConfig.deviceConfig.compression);
	}

	@Test
	public void connectedWhenClientAddressIsOneOfTheServers() {
		assertTrue(parse("1", "").isConnected());
		assertFalse(parse("1", "", "127.0.0.1").isConnected());
	}
}
