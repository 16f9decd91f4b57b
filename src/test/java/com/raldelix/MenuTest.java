/*
 * Tests the dashboard's settings popup: the protocol toggle, the help links, and logging out with
 * and without an active VPN. openMenu taps the settings icon and takes the latest popup window
 * from the application shadow. The connected case starts the VPN service by hand and polls the
 * stored VPN status with waitFor until it changes.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pages.AboutPage;
import com.pages.FAQ;
import com.pages.LoginPage;
import com.pages.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends AppTestBase {

	/**
	 * Fails unless the popup is showing, and returns its content so the items can be found by id.
	 */
	private View openMenu(MainActivity main) {
		main.findViewById(R.id.settingImageView).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		return menu.getContentView();
	}

	@Test
	public void switchesProtocolAndOpensHelp() throws Exception {
		MainActivity main = dashboard("premium@mail.example", "premiumpass");
		View menu = openMenu(main);
		TextView protocol = menu.findViewById(R.id.menuProtocol);
		// The label names the protocol the next tap selects. It reads use_tcp while UDP is active,
		// and after the switch to TCP it reads use_udp.
		assertEquals(app.getString(R.string.use_tcp), protocol.getText().toString());
		protocol.performClick();
		assertEquals("TCP", CommonFunctions.getProtocol(app));
		assertEquals(app.getString(R.string.use_udp), protocol.getText().toString());
		protocol.performClick();
		assertEquals("UDP", CommonFunctions.getProtocol(app));

		menu.findViewById(R.id.menuContactSupport).performClick();
		Intent support = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		// The support link carries the current username URL-encoded, with @ written as %40.
		assertTrue(support.getDataString().startsWith("http://support.example-vpn.example#username=premium%40mail.example"));
		menu.findViewById(R.id.menuFAQ).performClick();
		assertEquals(FAQ.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.menuAbout).performClick();
		assertEquals(AboutPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void logsOutAtOnceWhenDisconnected() throws Exception {
		MainActivity main = dashboard("premium@mail.example", "premiumpass");
		View menu = openMenu(main);
		// Runs pending main-looper tasks before tap sends the touch through the popup's root view.
		shadowOf(Looper.getMainLooper()).idle();
		tap(menu.getRootView(), (TextView) menu.findViewById(R.id.menuLogOut));
		assertEquals(LoginPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(CommonFunctions.isLogin(app));
	}

	@Test
	public void asksBeforeLoggingOutWhileConnected() throws Exception {
		MainActivity main = dashboard("premium@mail.example", "premiumpass");
		main.findViewById(R.id.connectTextView).performClick();
		// Returns RESULT_OK for the intent the connect tap started for a result. It then starts
		// the VPN service with the intent startedVpnService returns.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
		vpn.onStartCommand(startedVpnService(), 0, 1);
		waitFor(() -> "CONNECTED".equals(CommonFunctions.getVPNStatus(app)));

		openMenu(main).findViewById(R.id.menuLogOut).performClick();
		// While connected, logout only opens a prompt and the login is kept. The exit button first
		// brings the status to DISCONNECTED, and only then is the login cleared and LoginPage
		// started.
		assertTrue(CommonFunctions.isLogin(app));
		Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.logOutExitButton).performClick();
		waitFor(() -> "DISCONNECTED".equals(CommonFunctions.getVPNStatus(app)));
		assertFalse(CommonFunctions.isLogin(app));
		assertEquals(LoginPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
