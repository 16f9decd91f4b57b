/*
 * Drives the help screens through Robolectric and checks what each one shows and where a tap
 * leads. Each test builds an activity, clicks views by id, and then compares backgrounds, texts,
 * link spans or the intent the tap started. The FAQ test depends on the chosen question being
 * stored in CommonFunctions, so a second FAQ instance must restore it. The platform and settings
 * tests first log in through the inherited dashboard helper, so the pages see a lite or a premium
 * account.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.pages.AboutPage;
import com.pages.AvailablePlatform;
import com.pages.FAQ;
import com.pages.LoginPage;
import com.pages.PremiumPage;
import com.pages.SettingPage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpPagesTest extends AppTestBase {

	/**
	 * Reads the solid colour of a view's background. The cast assumes a ColorDrawable; any other
	 * background throws ClassCastException and fails the test.
	 */
	private int background(Activity page, int id) {
		return ((ColorDrawable) page.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void faqHighlightsTheTappedItemAndKeepsTheChoice() {
		int selected = app.getColor(R.color.selected_question_color);
		FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();
		faq.findViewById(R.id.a).performClick();
		assertEquals(selected, background(faq, R.id.a));
		faq.findViewById(R.id.b).performClick();
		assertEquals(selected, background(faq, R.id.b));
		// Selecting b also resets a to white, so only one question is highlighted at a time.
		assertEquals(app.getColor(R.color.white), background(faq, R.id.a));

		// A fresh FAQ activity reads the stored choice back, which shows the selection outlives
		// the first instance.
		FAQ next = Robolectric.buildActivity(FAQ.class).setup().get();
		assertEquals(R.id.b, CommonFunctions.getSelectedFAQ(app));
		// A tap inside the third answer moves both the highlight and the stored choice to c, and
		// it also opens a web link.
		next.findViewById(R.id.answer3part2).performClick();
		assertEquals(selected, background(next, R.id.c));
		assertEquals(R.id.c, CommonFunctions.getSelectedFAQ(app));
		Intent link = nextStarted();
		assertEquals("https://support.google.com/accounts/answer/180744?hl=en", link.getDataString());
	}

	@Test
	public void aboutShowsNameVersionAndLinks() {
		AboutPage about = Robolectric.buildActivity(AboutPage.class).setup().get();
		TextView copyRight = about.findViewById(R.id.copyRight);
		assertTrue(copyRight.getText().toString().contains(app.getString(R.string.app_name)));
		assertTrue(copyRight.getText().toString().contains("Version : 1.0"));
		// The URL spans come back in text order: index 0 is the terms link and index 1 is the home
		// page.
		URLSpan[] links = ((Spanned) copyRight.getText()).getSpans(0, copyRight.length(), URLSpan.class);
		assertEquals("http://acme-networks.example/legal#terms", links[0].getURL());
		assertEquals("http://www.acme-networks.example/", links[1].getURL());
	}

	@Test
	public void platformsForLiteAndPremium() throws Exception {
		dashboard("lite@mail.example", "litepass");
		AvailablePlatform lite = Robolectric.buildActivity(AvailablePlatform.class).setup().get();
		// A lite account sees the premium-only labels and the go-premium box, without ticks or the
		// all-platforms link.
		assertTrue(shown(lite, R.id.macPremiumOnly) && shown(lite, R.id.windowsPremiumOnly) && shown(lite, R.id.goPremiumBox));
		assertFalse(shown(lite, R.id.macTik) || shown(lite, R.id.allPlatforms));
		assertEquals(app.getString(R.string.lite_user_available_platforms_title), text(lite, R.id.availablePlatformsComment));
		lite.findViewById(R.id.apGoPremium).performClick();
		assertEquals(PremiumPage.class.getName(), nextStarted().getComponent().getClassName());

		dashboard("premium@mail.example", "premiumpass");
		AvailablePlatform premium = Robolectric.buildActivity(AvailablePlatform.class).setup().get();
		// For premium the roles flip: ticks and the all-platforms link show, and the premium-only
		// labels and upsell are hidden.
		assertTrue(shown(premium, R.id.macTik) && shown(premium, R.id.windowsTik) && shown(premium, R.id.allPlatforms));
		assertFalse(shown(premium, R.id.macPremiumOnly) || shown(premium, R.id.windowsPremiumOnly) || shown(premium, R.id.goPremiumBox));
		assertEquals(app.getString(R.string.premium_user_available_platforms_title), text(premium, R.id.availablePlatformsComment));
		premium.findViewById(R.id.allPlatforms).performClick();
		assertEquals("http://acme-networks.example/howto", nextStarted().getDataString());
	}

	@Test
	public void settingsPage() throws Exception {
		dashboard("lite@mail.example", "litepass");
		SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
		// Each settings item is checked by the intent its tap starts. For support only the scheme
		// and host are compared, not the full address.
		settings.findViewById(R.id.faqTextView).performClick();
		assertEquals(FAQ.class.getName(), nextStarted().getComponent().getClassName());
		settings.findViewById(R.id.contactSupportTextView).performClick();
		Intent support = nextStarted();
		assertEquals("http", support.getData().getScheme());
		assertEquals("support.service.example", support.getData().getHost());
		settings.findViewById(R.id.connectTextview).performClick();
		assertEquals(LoginPage.class.getName(), nextStarted().getComponent().getClassName());
		// The connect item leads to LoginPage and also clears the stored login flag.
		assertFalse(CommonFunctions.isLogin(app));
	}
}
