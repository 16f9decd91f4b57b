/*
 * Checks the server list screen for lite and premium accounts, including row contents, the
 * selection tick and the messages shown on a tap. Server identifiers combine a location with a
 * premium flag, as in US-false. openLocations forces a layout pass so rows exist as child views,
 * and the tests then tap rows through the ListView shadow.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pages.LocationPage;
import com.pages.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationTest extends AppTestBase {

	/**
	 * Measures and lays out the list at exactly 480 by 2000 pixels. Without a layout pass,
	 * getChildCount would be zero and getChildAt would return null.
	 */
	private LocationPage openLocations() {
		LocationPage page = Robolectric.buildActivity(LocationPage.class).setup().get();
		ListView list = page.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return page;
	}

	@Test
	public void liteAccountPicksALiteServerButNotAPremiumOne() throws Exception {
		dashboard("lite@mail.example", "litepass");
		LocationPage page = openLocations();
		ListView list = page.getListView();
		// The lite account's list has six rows. Row 2 is a premium server, and the tick starts on
		// row 0.
		assertEquals(6, list.getChildCount());
		View premiumRow = list.getChildAt(2);
		assertEquals("United States", text(premiumRow, R.id.locationTextView));
		assertEquals(app.getString(R.string.premium_only), text(premiumRow, R.id.premiumOnlyTextView));
		assertNotNull(((ImageView) premiumRow.findViewById(R.id.flag)).getDrawable());
		assertTrue(list.getChildAt(0).findViewById(R.id.tickImageView).getVisibility() == View.VISIBLE);

		// Tapping the premium row only shows a toast. The stored server stays US-false, the one
		// row 0 held.
		shadowOf(list).performItemClick(2);
		assertEquals(app.getString(R.string.only_premium_users), toast());
		assertEquals("US-false", CommonFunctions.getSelectedServer(app).identifier);

		shadowOf(list).performItemClick(1);
		assertEquals("NL-false", CommonFunctions.getSelectedServer(app).identifier);
		// Choosing row 1 moves the tick: it becomes visible on row 1 and invisible, not gone, on
		// row 0.
		assertTrue(list.getChildAt(1).findViewById(R.id.tickImageView).getVisibility() == View.VISIBLE);
		assertTrue(list.getChildAt(0).findViewById(R.id.tickImageView).getVisibility() == View.INVISIBLE);

		// A new dashboard reads the stored selection and shows that server's location name.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Netherlands", text(main, R.id.selectedLocationTextView));
	}

	@Test
	public void premiumAccountSeesPremiumServersAndIsToldAChangeWaitsForTheNextConnect() throws Exception {
		dashboard("premium@mail.example", "premiumpass");
		// Marks the VPN as connected before opening the page, so a server change produces the
		// notice that it applies on the next connection.
		CommonFunctions.setVPNStatus(app, "CONNECTED");
		LocationPage page = openLocations();
		assertTrue(page.findViewById(R.id.locationBox).getVisibility() == View.GONE);
		ListView list = page.getListView();
		// For premium the location box is gone and the list has four rows, whose labels read
		// premium_server rather than premium_only.
		assertEquals(4, list.getChildCount());
		assertEquals(app.getString(R.string.premium_server), text(list.getChildAt(1), R.id.premiumOnlyTextView));
		shadowOf(list).performItemClick(3);
		assertEquals("JP-true", CommonFunctions.getSelectedServer(app).identifier);
		assertEquals(app.getString(R.string.location_change_after_connecting), toast());
	}

	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
