package com.raldelix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pages.LoginPage;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: opens the app as Android does when its icon is tapped, against the account server
 * stand-in, and prints what the screen shows. Run it with the README's start command.
 */
public class Start extends AppTestBase {

	@Test
	public void start() {
		// Without server.url among the run's system properties, this prints null.
		System.out.println("Account server stand-in at " + System.getProperty("server.url"));
		Activity screen = Robolectric.buildActivity(LoginPage.class).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view hides its whole subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// EditText goes first because it is also a TextView; it prints its hint and text even when
		// the text is empty.
		if (view instanceof EditText)
			System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
