/*
 * Tests the premium purchase screen: plan listing and discount display, paging through pack
 * titles, buying monthly and data plans through PlayStore, retrying a failed order post, and
 * consuming owned purchases. startBuyingAPlan installs the store, picks a plan type, taps buy and
 * waits for the purchase request. pay then completes it, and the app posts the order and opens
 * Check, whose next intent is the dashboard.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import com.android.vending.billing.PlayStore;
import com.pages.Check;
import com.pages.MainActivity;
import com.pages.PremiumPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class PremiumTest extends AppTestBase {
	/**
	 * Set by startBuyingAPlan or the consume test. owned() reads from it, so it stays null in
	 * tests that install no store.
	 */
	private PlayStore store;

	private PremiumPage openPremium() {
		Intent intent = new Intent(app, PremiumPage.class).putExtra("device-type", "Phone");
		return Robolectric.buildActivity(PremiumPage.class, intent).setup().get();
	}

	/** The texts of a plan row: title, old price, price. */
	private static TextView[] planRow(PremiumPage page, int layout, int index) {
		// The plan's row sits at that index inside the layout, and its second child holds the
		// title at 0 and a price group at 1. These casts depend on that nesting.
		ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) page.findViewById(layout)).getChildAt(index)).getChildAt(1);
		ViewGroup prices = (ViewGroup) row.getChildAt(1);
		return new TextView[] { (TextView) row.getChildAt(0), (TextView) prices.getChildAt(0), (TextView) prices.getChildAt(1) };
	}

	@Test
	public void showsPlansDiscountAndFeatures() throws Exception {
		dashboard("special-offer@mail.example", "offerpass");
		PremiumPage page = openPremium();
		assertEquals(3, ((ViewGroup) page.findViewById(R.id.monthlyPlansLinearLayout)).getChildCount());
		TextView[] sixMonths = planRow(page, R.id.monthlyPlansLinearLayout, 1);
		assertEquals("6 months", sixMonths[0].getText().toString());
		assertEquals("$41.94", sixMonths[1].getText().toString());
		// The old price is struck through, and the new price keeps its two leading spaces in the
		// comparison.
		assertTrue((sixMonths[1].getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("  $29.99", sixMonths[2].getText().toString());
		assertEquals("30% off every plan this week", text(page, R.id.happyTextView));

		sixMonths[0].performClick();
		// $5.00 matches the $29.99 plan spread over six months, 4.998, rounded to cents. Picking
		// the plan also unchecks plan0.
		assertEquals("$5.00", text(page, R.id.perMonthPriceTextView));
		assertFalse(((RadioButton) page.findViewById(R.id.plan0)).isChecked());

		// Switching to data plans shows their layout, hides the monthly one, changes the unit
		// label to per GB and checks plan3.
		page.findViewById(R.id.dataTextView).performClick();
		assertTrue(shown(page, R.id.dataPlansLinearLayout));
		assertFalse(shown(page, R.id.monthlyPlansLinearLayout));
		assertEquals(app.getString(R.string.per_GB), text(page, R.id.perMonthTextView));
		assertEquals("20 GB", planRow(page, R.id.dataPlansLinearLayout, 1)[0].getText().toString());
		assertTrue(((RadioButton) page.findViewById(R.id.plan3)).isChecked());

		String[] titles = app.getResources().getStringArray(R.array.premiumPackTitles);
		// Two steps right and one left land on index 1, so paging starts at index 0 and moves one
		// title per call.
		page.pageRight(null);
		page.pageRight(null);
		assertEquals(titles[2], text(page, R.id.premiumPackageTitleTextView));
		page.pageLeft(null);
		assertEquals(titles[1], text(page, R.id.premiumPackageTitleTextView));
	}

	@Test
	public void noDiscountHidesTheMessage() throws Exception {
		dashboard("lite@mail.example", "litepass");
		assertFalse(shown(openPremium(), R.id.happyTextView));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void withoutABillingServiceNothingIsOrdered() throws Exception {
		dashboard("lite@mail.example", "litepass");
		PremiumPage page = openPremium();
		// The buyer scrolls the page up with a finger to reach Buy, and taps it.
		View screen = page.getWindow().getDecorView();
		// Drags from y 1100 up to 200 in steps of 100 to scroll the Buy text into view before
		// tapping it.
		touch(screen, MotionEvent.ACTION_DOWN, 300, 1100);
		for (int y = 1000; y >= 200; y -= 100)
			touch(screen, MotionEvent.ACTION_MOVE, 300, y);
		touch(screen, MotionEvent.ACTION_UP, 300, 200);
		tap(screen, (TextView) page.findViewById(R.id.pBuyTextView));
		// With no store installed, Buy only toasts billing_unavailable and sends no purchase
		// request.
		assertEquals(app.getString(R.string.billing_unavailable), toast());
		assertNull(shadowOf(page).getLastIntentSenderRequest());
	}

	/**
	 * A lite account on a device with the store picks a plan type and taps Buy: the type's first
	 * plan is pre-ordered and the store's purchase starts.
	 */
	private PremiumPage startBuyingAPlan(int planType) throws Exception {
		dashboard("lite@mail.example", "litepass");
		// Stored in the field so that pay and owned can use the same store.
		store = installStore();
		PremiumPage page = openPremium();
		page.findViewById(planType).performClick();
		page.findViewById(R.id.innerBuyButton).performClick();
		waitFor(() -> shadowOf(page).getLastIntentSenderRequest() != null);
		return page;
	}

	private List<String> owned() {
		// Asks the billing API, version 3, for owned in-app items and returns their product id
		// list. The null continuation token requests the first page.
		return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void buyingAPlanMakesThePremiumAccount() throws Exception {
		PremiumPage page = startBuyingAPlan(R.id.monthlyTextView);
		pay(store, page);

		Intent check = nextStarted();
		assertEquals(Check.class.getName(), check.getComponent().getClassName());
		assertEquals(app.getString(R.string.purchase_successful), toast());
		open(check);
		MainActivity main = open(nextStarted());
		assertTrue(CommonFunctions.getLoginResponse(app).isPremium());
		// The monthly plan bought here leaves 30 days of premium. Afterwards the purchase is
		// consumed, so the owned list becomes empty.
		assertEquals("Premium : 30 days left", text(main, R.id.remaining));
		waitFor(() -> owned().isEmpty());
	}

	@Test
	public void aDataPlanGivesItsTraffic() throws Exception {
		PremiumPage page = startBuyingAPlan(R.id.dataTextView);
		pay(store, page);
		open(nextStarted());
		// The data plan bought here gives 5 GB of traffic rather than days.
		assertEquals("Premium : 5 GB left", text(open(nextStarted()), R.id.remaining));
	}

	@Test
	public void aFailedPostOrderOffersRetry() throws Exception {
		PremiumPage page = startBuyingAPlan(R.id.monthlyTextView);
		// With the server stopped, posting the order fails and a dialog offers retryPostOrder.
		// Restarting the server before the tap lets the retry reach Check.
		server.stop();
		pay(store, page);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.retryPostOrder) != null);
		Dialog prompt = ShadowDialog.getLatestDialog();

		server.start(port);
		prompt.findViewById(R.id.retryPostOrder).performClick();
		assertEquals(Check.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(app.getString(R.string.purchase_successful), toast());
	}

	@Test
	public void ownedPurchasesWithTheAppsPayloadAreConsumed() throws Exception {
		dashboard("lite@mail.example", "litepass");
		store = installStore();
		// Two purchases are made outside the screen: one with a foreign payload, and one whose
		// payload is "7" followed by the app's developer payload. Opening the page consumes only
		// the second, which leaves the six-month item.
		store.getBuyIntent(3, app.getPackageName(), "vit_mn_6month", "inapp", "another app's payload");
		store.completePurchase();
		store.getBuyIntent(3, app.getPackageName(), "vit_mn_1month", "inapp", "7" + CommonFunctions.getDeveloperPayload());
		store.completePurchase();
		openPremium();
		waitFor(() -> owned().size() == 1);
		assertEquals("vit_mn_6month", owned().get(0));
	}
}
