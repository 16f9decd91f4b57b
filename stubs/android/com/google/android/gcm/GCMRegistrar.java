// Stand-in for the GCM push client library: sends the registration request to the push service,
// which doesn't answer here. A REGISTRATION intent carries the answer back.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}
}
