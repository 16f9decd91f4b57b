/*
 * Follows the review gift from the dashboard and from the expired page through the store page and
 * back into a new login, and checks what the account has afterwards. It also covers a refused
 * second gift, a non-ASCII username, an unreachable server, and the links on the expired and
 * max-device pages.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calsato.RegisterTask;
import com.pages.Check;
import com.pages.ExpiredPage;
import com.pages.Gift;
import com.pages.LoginPage;
import com.pages.MainActivity;
import com.pages.MaxDevicePage;
import com.pages.PremiumPage;

import org.junit.Test;

public class GiftTest extends AppTestBase {

	/** The review is sent: the gift is granted, the store page opens, and coming back logs in again. */
	private Intent afterReview(Activity page) throws Exception {
		// Taken from the app's started activities, so that the wait for the page after Check's login
		// cannot return it instead.
		Intent market = nextStarted();
		// The review opens the store's page for this app.
		assertEquals("market://details?id=com.raldelix", market.getDataString());
		// Coming back from the store counts as done even with RESULT_CANCELED.
		shadowOf(page).receiveResult(market, Activity.RESULT_CANCELED, null);
		// The app then goes to Check, which logs in again.
		Intent check = nextStarted();
		assertEquals(Check.class.getName(), check.getComponent().getClassName());
		open(check);
		// Where Check sends the user after that login.
		return nextStarted();
	}

	@Test
	public void giftFromTheDashboardIsGrantedOnce() throws Exception {
		MainActivity main = dashboard("lite@mail.example", "litepass");
		main.goToGiftPage(null);
		Intent giftIntent = nextStarted();
		Gift gift = open(giftIntent);
		gift.writeReview(null);
		MainActivity after = open(afterReview(gift));
		// The gift shows at once in the fresh dashboard's remaining data.
		assertEquals("Lite : 3 GB left", text(after, R.id.remaining));

		// Reopening the same gift page for a second review is refused.
		Gift again = open(giftIntent);
		again.writeReview(null);
		String failed = app.getString(R.string.gift_failed);
		waitFor(() -> failed.equals(toast()));
	}

	@Test
	public void aUsernameBeyondAsciiGetsTheGift() throws Exception {
		// An account made outside the app, under a name that is not plain ASCII.
		boolean[] made = new boolean[1];
		// The account is made through RegisterTask directly; waitFor runs the main looper so the
		// task's callback gets to set the flag.
		new RegisterTask(app, result -> made[0] = true, "jürgen", "jurgenpass", "jurgenpass").execute();
		waitFor(() -> made[0]);
		dashboard("jürgen", "jurgenpass");
		Gift gift = open(new Intent(app, Gift.class));
		gift.writeReview(null);
		// A non-ASCII name still ends on the dashboard after the review.
		assertEquals(MainActivity.class.getName(), afterReview(gift).getComponent().getClassName());
	}

	@Test
	public void anUnreachableServerAsksToRetry() throws Exception {
		dashboard("lite@mail.example", "litepass");
		// The server is stopped after login, so only the gift request fails.
		server.stop();
		Gift gift = open(new Intent(app, Gift.class));
		gift.writeReview(null);
		String retry = app.getString(R.string.gift_failed_retry);
		waitFor(() -> retry.equals(toast()));
		// Restarted on the same port before the test ends, so the stop in @After meets a running
		// server.
		server.start(port);
	}

	@Test
	public void theGiftLiftsAnExpiry() throws Exception {
		// The expired account's login leads to the expired page.
		Intent expired = logIn("expired@mail.example", "expiredpass");
		ExpiredPage page = open(expired);
		page.findViewById(R.id.eReviewButton).performClick();
		assertEquals(MainActivity.class.getName(), afterReview(page).getComponent().getClassName());
		// The gift turns the expired account into one with 7 days of premium.
		assertEquals("Premium : 7 days left", text(open(new Intent(app, MainActivity.class)), R.id.remaining));
	}

	@Test
	public void expiredPageLinks() throws Exception {
		ExpiredPage page = open(logIn("expired@mail.example", "expiredpass"));
		page.findViewById(R.id.eContactSupportTextView).performClick();
		Intent help = nextStarted();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString().startsWith("http://help.appsupport.example/hc/en-us/articles/200632542-"));
		page.findViewById(R.id.ePremiumButton).performClick();
		Intent premium = nextStarted();
		assertEquals(PremiumPage.class.getName(), premium.getComponent().getClassName());
		// The premium page is told the device type.
		assertEquals("Phone", premium.getStringExtra("device-type"));
		page.findViewById(R.id.eLogoutTextView).performClick();
		assertEquals(LoginPage.class.getName(), nextStarted().getComponent().getClassName());
		// Logging out clears the stored login as well as going to the login page.
		assertFalse(CommonFunctions.isLogin(app));
	}

	@Test
	public void maxDevicePageLinks() throws Exception {
		// The busy account's login leads to the max-device page.
		MaxDevicePage page = open(logIn("busy@mail.example", "busypass"));
		page.findViewById(R.id.mdContactSupportButton).performClick();
		assertTrue(nextStarted().getDataString().startsWith("http://support.app-vendor.example/hc/en-us/articles/200663441-"));
		page.findViewById(R.id.mdLogoutTextView).performClick();
		assertEquals(LoginPage.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(CommonFunctions.isLogin(app));
	}
}
