/*
 * Resets a password through the forgot-password page and reads the mail the account server prints
 * to standard output. It then checks that the printed password logs in and the old one does not.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.pages.ForgotPassword;
import com.pages.LoginPage;
import com.pages.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordTest extends AppTestBase {

	/**
	 * The wait ends only when the expected toast shows, so a wrong outcome times out.
	 */
	private void reset(String email, int expected) {
		Activity page = Robolectric.buildActivity(ForgotPassword.class).setup().get();
		((TextView) page.findViewById(R.id.fUsernameBox)).setText(email);
		page.findViewById(R.id.fSubmitTextView).performClick();
		String text = app.getString(expected);
		waitFor(() -> text.equals(toast()));
	}

	@Test
	public void theMailedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		// Standard output is captured for the printed mail and restored in finally, so a failing
		// reset cannot leave it redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		System.setOut(new PrintStream(mail, true));
		try {
			reset("nobody@mail.example", R.string.reset_password_failed);
			// An unknown address sends no mail.
			assertEquals("", mail.toString());
			reset("lite@mail.example", R.string.reset_password_ok);
		} finally {
			System.setOut(out);
		}
		Matcher sent = Pattern.compile("To: lite@mail.example\nYour new password: (\\S+)").matcher(mail.toString());
		assertTrue(sent.find());
		// The old password leads back to the login page, the mailed one to the dashboard.
		assertEquals(LoginPage.class.getName(), logIn("lite@mail.example", "litepass").getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), logIn("lite@mail.example", sent.group(1)).getComponent().getClassName());
	}
}
