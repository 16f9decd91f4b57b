package com.raldelix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.pages.ForgotPassword;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordTest extends AppTestBase {

	private void reset(String email, int expected) {
		Activity page = Robolectric.buildActivity(ForgotPassword.class).setup().get();
		((TextView) page.findViewById(R.id.fUsernameBox)).setText(email);
		page.findViewById(R.id.fSubmitTextView).performClick();
		String text = app.getString(expected);
		waitFor(() -> text.equals(toast()));
	}

	@Test
	public void knownAndUnknownAddresses() {
		reset("lite@mail.example", R.string.reset_password_ok);
		reset("nobody@mail.example", R.string.reset_password_failed);
	}
}
