/*
 * Tests push handling: registering when the app starts, passing the token to the account server at
 * login, and turning a message into a notification. deliver hands an intent to the GCM receiver,
 * checks that the receiver started GCMIntentService, and runs that service on the intent
 * synchronously.
 */
package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.pages.LoginPage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

	/** Delivers a push intent through the receiver the manifest names, and runs the service it starts. */
	private void deliver(Intent push) {
		new GCMBroadcastReceiver().onReceive(app, push);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Building and creating the intent service, then calling handleIntent, runs its work in
		// the test thread, so the effects can be asserted straight after.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	@Test
	public void registersOnStartAndSendsTheTokenAtLogin() throws Exception {
		Robolectric.buildActivity(LoginPage.class).setup();
		Intent[] register = new Intent[1];
		// The array cell lets the lambda keep the polled intent, since a lambda may capture only
		// effectively final locals.
		waitFor(() -> (register[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals("com.google.android.c2dm.intent.REGISTER", register[0].getAction());
		assertEquals(CommonFunctions.getSenderID(), register[0].getStringExtra("sender"));

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-42"));
		// A REGISTRATION intent with a registration_id stores that token locally.
		assertEquals("token-42", CommonFunctions.getNotificationToken(app));
		logIn("lite@mail.example", "litepass");
		// Logging in sends the stored token, which the server then holds for that user.
		assertEquals("token-42", server.notificationToken("lite@mail.example"));
	}

	@Test
	public void aMessageShowsANotificationThatOpensTheApp() {
		// The notification has no channel: Android 8 and later drop it for an app that targets 26 or more.
		assertTrue(app.getApplicationInfo().targetSdkVersion < 26);
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Spring offer inside"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message is posted under notification id 1, with the app name as its title and the
		// message as its text.
		Notification notification = shadowOf(nm).getNotification(1);
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Spring offer inside", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens LoginPage.
		assertEquals(LoginPage.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
