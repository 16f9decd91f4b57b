/*
 * Checks that a special-offer account is sent to OfferPage once after reaching the dashboard, and
 * that buying the offer through the installed PlayStore makes the account premium. An account
 * without an offer starts nothing.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.PlayStore;
import com.pages.MainActivity;
import com.pages.OfferPage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OfferTest extends AppTestBase {

	@Test
	public void theOfferShowsOnceAndCanBeBought() throws Exception {
		dashboard("special-offer@mail.example", "offerpass");
		Intent offer = nextStarted();
		assertEquals(OfferPage.class.getName(), offer.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class).setup();
		// A second dashboard start opens no further page, so the offer is not repeated.
		assertNull(shadowOf(app).getNextStartedActivity());

		PlayStore store = installStore();
		OfferPage page = open(offer);
		assertEquals("Spring offer: 1 month of Premium", text(page, R.id.offerTitleTextView));
		assertEquals("$2.99", text(page, R.id.offerPriceTextView));
		page.findViewById(R.id.offerOrderTextView).performClick();
		// Waits until the page hands the store purchase to the activity as an IntentSender
		// request; pay then completes it.
		waitFor(() -> shadowOf(page).getLastIntentSenderRequest() != null);
		pay(store, page);
		waitFor(() -> "postorder successful".equals(toast()));

		// A fresh login reloads the account, so the stored login response reflects the purchase.
		logIn("special-offer@mail.example", "offerpass");
		assertTrue(CommonFunctions.getLoginResponse(app).isPremium());
	}

	@Test
	public void noOfferNoPage() throws Exception {
		dashboard("lite@mail.example", "litepass");
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
