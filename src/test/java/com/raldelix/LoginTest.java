/*
 * Runs the login flow against the account server held by AppTestBase and follows where the app
 * routes each outcome. Most tests call logIn, read the intent it returns, and open that intent
 * when the flow continues. Stopping and restarting the server on the same port simulates an
 * unreachable backend, both on a first login and on the automatic login of a stored account.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.pages.ConnectionError;
import com.pages.ExpiredPage;
import com.pages.LoginPage;
import com.pages.MainActivity;
import com.pages.MaxDevicePage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

	@Test
	public void logInOpensTheDashboard() throws Exception {
		Intent next = logIn("premium@mail.example", "premiumpass");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(CommonFunctions.isLogin(app));
		assertEquals("premium@mail.example", CommonFunctions.getCurrentUsername(app));
	}

	@Test
	public void wrongPasswordGoesBackToTheFormWithTheUsernameKept() throws Exception {
		Intent next = logIn("premium@mail.example", "wrong");
		assertEquals(LoginPage.class.getName(), next.getComponent().getClassName());
		assertEquals(app.getString(R.string.user_pass_wrong), toast());
		// Opening the returned intent rebuilds the form, which keeps the username and clears the
		// password.
		Activity form = open(next);
		assertEquals("premium@mail.example", text(form, R.id.lUsernameBox));
		assertEquals("", text(form, R.id.lPasswordBox));
		assertTrue(!CommonFunctions.isLogin(app));
	}

	@Test
	public void noNetworkShowsAToastAndStays() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection, so the login tap only toasts and
		// starts no activity.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity login = Robolectric.buildActivity(LoginPage.class).setup().get();
		login.findViewById(R.id.lLoginLinearLayout).performClick();
		assertEquals(app.getString(R.string.internet_unavailable), toast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void logsInAgainOnStartWhenLoggedIn() throws Exception {
		logIn("lite@mail.example", "litepass");
		// With a stored login, starting LoginPage at once launches a check carrying the username.
		// Opening that check finishes the automatic login into the dashboard.
		Robolectric.buildActivity(LoginPage.class).setup();
		Intent check = nextStarted();
		assertEquals("lite@mail.example", check.getStringExtra("username"));
		open(check);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void routesByAccount() throws Exception {
		assertEquals(ExpiredPage.class.getName(), logIn("expired@mail.example", "expiredpass").getComponent().getClassName());
		assertEquals(MaxDevicePage.class.getName(), logIn("busy@mail.example", "busypass").getComponent().getClassName());
	}

	@Test
	public void aRefusedDeviceTakesNoSlot() throws Exception {
		// Each attempt sets a different ANDROID_ID to act as a new device and clears the stored
		// login flag first. phone-3 is sent to MaxDevicePage, while the later phone-1 attempt
		// still reaches the dashboard.
		String[] devices = { "phone-1", "phone-2", "phone-3", "phone-1" };
		String[] pages = { MainActivity.class.getName(), MainActivity.class.getName(), MaxDevicePage.class.getName(), MainActivity.class.getName() };
		for (int i = 0; i < devices.length; i++) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, devices[i]);
			CommonFunctions.setIsLogin(app, false);
			assertEquals(pages[i], logIn("premium@mail.example", "premiumpass").getComponent().getClassName());
		}
	}

	@Test
	public void unreachableServerWhileLoggedInOffersRetry() throws Exception {
		logIn("premium@mail.example", "premiumpass");
		// After a successful login the server is stopped. The automatic login's check then routes
		// to ConnectionError.
		server.stop();
		Robolectric.buildActivity(LoginPage.class).setup();
		open(nextStarted());
		Intent next = nextStarted();
		assertEquals(ConnectionError.class.getName(), next.getComponent().getClassName());
		Activity error = open(next);

		// A new server is started on the same port before the retry tap. The retry starts the
		// check again, and opening it reaches the dashboard.
		server = new accountserver.AccountServer();
		server.start(port);
		error.findViewById(R.id.ceRetryButton).performClick();
		open(nextStarted());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void unreachableServerOnAFirstLoginGoesBackToTheForm() throws Exception {
		server.stop();
		Intent next = logIn("premium@mail.example", "premiumpass");
		assertEquals(LoginPage.class.getName(), next.getComponent().getClassName());
		assertEquals(app.getString(R.string.connection_error), toast());
		// Restarts the stopped server on the same port before the test ends.
		server.start(port);
	}
}
