/*
 * Drives the registration page through Robolectric: each page case builds RegisterPage, types an
 * email and a password into its two boxes and clicks its button, then checks the toast, the next
 * started activity or the stored login. Cases that reach the account server open the intent the
 * page started and then take the next started intent, so the order of the nextStarted and open
 * calls has to follow the app's screen flow. The last case checks EmailValidator on its own, with
 * no page.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pages.MainActivity;
import com.pages.RegisterPage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends AppTestBase {

	/**
	 * Each call builds a fresh page and returns it after the click, so callers read the toast or
	 * the started intent afterwards.
	 */
	private Activity fill(String email, String password) {
		Activity page = Robolectric.buildActivity(RegisterPage.class).setup().get();
		((TextView) page.findViewById(R.id.rUsernameBox)).setText(email);
		((TextView) page.findViewById(R.id.rPasswordBox)).setText(password);
		page.findViewById(R.id.rButton).performClick();
		return page;
	}

	@Test
	public void badEmailAndShortPasswordAreRefusedOnThePage() {
		fill("not-an-email", "longenough");
		assertEquals(app.getString(R.string.email_invalid_format), toast());
		fill("new@mail.example", "abcd");
		assertEquals(app.getString(R.string.password_short), toast());
		// Neither refusal leaves a started activity queued.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aNewAccountLogsIn() throws Exception {
		// A password in another script logs in as it was typed.
		fill("new@mail.example", "new-пароль");
		open(nextStarted());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("new@mail.example", CommonFunctions.getCurrentUsername(app));
		assertFalse(CommonFunctions.getLoginResponse(app).isPremium());
	}

	@Test
	public void aTakenUsernameClearsTheFields() throws Exception {
		fill("lite@mail.example", "whatever");
		open(nextStarted());
		Intent back = nextStarted();
		assertEquals(RegisterPage.class.getName(), back.getComponent().getClassName());
		assertEquals(app.getString(R.string.username_exist), toast());
		Activity page = open(back);
		assertEquals("", text(page, R.id.rUsernameBox));
		assertEquals("", text(page, R.id.rPasswordBox));
	}

	@Test
	public void emailFormat() {
		EmailValidator validator = new EmailValidator();
		assertTrue(validator.validate("first.last+tag@mail.example.org"));
		assertFalse(validator.validate("no-at.example"));
		assertFalse(validator.validate("user@nodot"));
		assertFalse(validator.validate("user@@mail.example"));
		assertFalse(validator.validate(""));
	}
}
