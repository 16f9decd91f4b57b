/*
 * Runs the dashboard against the account server with its seeded accounts: what it shows for
 * premium and lite accounts, the VPN profile it builds and starts on connect, the prompt on back
 * while connecting, and how the two setting switches save. Each test logs in through the real
 * login flow before touching the dashboard.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Switch;

import com.pages.MainActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DashboardTest extends AppTestBase {

	@Test
	public void showsTheAccount() throws Exception {
		MainActivity premium = dashboard("premium@mail.example", "premiumpass");
		assertEquals("premium@mail.example", text(premium, R.id.usernameTextView));
		// These values come from the premium account as the account server holds it.
		assertEquals("Premium : 30 days left", text(premium, R.id.remaining));
		assertEquals("United States", text(premium, R.id.selectedLocationTextView));
		assertEquals(app.getString(R.string.extend_premium), text(premium, R.id.dGoPremium));
		assertTrue(((Switch) premium.findViewById(R.id.adBlockerSwitch)).isChecked());
		assertFalse(((Switch) premium.findViewById(R.id.compressionSwitch)).isChecked());

		MainActivity lite = dashboard("special-offer@mail.example", "offerpass");
		// The assertion shows a long username cut to its first 15 characters plus "...".
		assertEquals("special-offer@m...", text(lite, R.id.usernameTextView));
		assertEquals("Lite : 800 MB left", text(lite, R.id.remaining));
		assertEquals(app.getString(R.string.go_premium), text(lite, R.id.dGoPremium));
	}

	@Test
	public void connectsAndDisconnects() throws Exception {
		MainActivity main = dashboard("premium@mail.example", "premiumpass");
		main.findViewById(R.id.connectTextView).performClick();
		// The label changes at once, before the VPN permission has been answered.
		assertEquals(app.getString(R.string.connecting), text(main, R.id.connectTextView));

		// The VPN permission screen answers OK.
		Intent permission = shadowOf(main).getNextStartedActivityForResult().intent;
		assertNotNull(permission);
		shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
		Intent started = startedVpnService();

		VpnProfile profile = ProfileManager.getInstance(app).getProfileByName(app.getString(R.string.app_name));
		assertEquals("us.vpn.example", profile.mServerName);
		assertEquals("7168", profile.mServerPort);
		assertTrue(profile.mUseUdp);
		// The profile's username is the account name, a "#" and four digits.
		assertTrue(profile.mUsername.matches("premium@mail\\.example#\\d{4}"));
		assertEquals("premiumpass", profile.mPassword);

		// Android starts the service the app asked for.
		vpn.onStartCommand(started, 0, 1);
		// Connection state reaches the dashboard asynchronously, hence the wait.
		waitFor(() -> shown(main, R.id.connectedLinearLayout));
		assertFalse(shown(main, R.id.disconnectedLinearLayout));
		assertEquals("CONNECTED", CommonFunctions.getVPNStatus(app));

		main.findViewById(R.id.disconnectTextView).performClick();
		waitFor(() -> shown(main, R.id.disconnectedLinearLayout));
		assertFalse(shown(main, R.id.connectedLinearLayout));
		assertEquals(app.getString(R.string.connect), text(main, R.id.connectTextView));
	}

	@Test
	public void aLiteServerGetsTheDeviceIdAsPassword() throws Exception {
		MainActivity main = dashboard("lite@mail.example", "litepass");
		// The protocol is chosen before connecting, so the profile is built for TCP.
		CommonFunctions.setProtocol(app, "TCP");
		main.findViewById(R.id.connectTextView).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		startedVpnService();
		VpnProfile profile = ProfileManager.getInstance(app).getProfileByName(app.getString(R.string.app_name));
		assertEquals("us-lite.vpn.example", profile.mServerName);
		assertFalse(profile.mUseUdp);
		// On a lite server the password sent is the device id, not the account password.
		assertEquals(CommonFunctions.getDeviceID(app), profile.mPassword);
	}

	@Test
	public void backWhileConnectingAsksFirst() throws Exception {
		MainActivity main = dashboard("premium@mail.example", "premiumpass");
		main.findViewById(R.id.connectTextView).performClick();
		// Back is pressed while the connection is still starting.
		main.onBackPressed();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.findViewById(R.id.cancelButton).performClick();
		assertFalse(prompt.isShowing());
		// Cancelling the prompt keeps the dashboard open.
		assertFalse(main.isFinishing());
	}

	@Test
	public void premiumSwitchesAreSavedAtTheServer() throws Exception {
		MainActivity main = dashboard("premium@mail.example", "premiumpass");
		Switch compression = main.findViewById(R.id.compressionSwitch);
		compression.performClick();
		String saved = app.getString(R.string.successfully_saved);
		// The success toast is the only sign that the save came back from the server.
		waitFor(() -> saved.equals(toast()));
		assertTrue(CommonFunctions.getCompression());
		assertTrue(compression.isChecked());

		// The server restarts and forgets the session: it refuses, and the switch goes back.
		server.stop();
		server = new accountserver.AccountServer();
		server.start(port);
		compression.performClick();
		String failed = app.getString(R.string.save_setting_failed);
		waitFor(() -> failed.equals(toast()));
		// Compression was on, the click turned it off, and the refused save put it back on.
		assertTrue(compression.isChecked());
	}

	@Test
	public void liteSwitchesOnlyShowThePremiumToast() throws Exception {
		MainActivity main = dashboard("lite@mail.example", "litepass");
		Switch adBlocker = main.findViewById(R.id.adBlockerSwitch);
		// Pressed with a down and an up touch event at a point inside the switch.
		adBlocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		adBlocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(app.getString(R.string.only_premium_users), toast());
		// A lite account gets the premium-only toast and the switch stays off.
		assertFalse(adBlocker.isChecked());
	}
}
