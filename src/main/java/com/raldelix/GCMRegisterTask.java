package com.raldelix;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device for push messages under the app's sender id. The token comes back in
 * GCMIntentService.onRegistered.
 */
public class GCMRegisterTask extends AsyncTask<String, String, String> {
	Context ctx;

	public GCMRegisterTask(Context context) {
		ctx = context.getApplicationContext();
	}

	@Override
	protected String doInBackground(String... params) {
		// Runs on a background thread. The returned "" carries nothing; the token arrives only
		// through the registration callback.
		GCMRegistrar.register(ctx, CommonFunctions.getSenderID());
		return "";
	}
}
