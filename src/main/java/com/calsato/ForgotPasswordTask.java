/*
 * Posts an email address to the server's forgot-password endpoint off the main thread and passes
 * the raw response body to the listener on the main thread. doInBackground builds the request from
 * CommonFunctions' server URL, timeout and fixed URL parameters, and onPostExecute hands its
 * string on. A ClientProtocolException or IOException is swallowed, so the listener then gets ""
 * rather than an exception.
 */
package com.calsato;

import android.content.Context;
import android.os.AsyncTask;

import com.torlefen.OnForgotPasswordCompleted;
import com.raldelix.CommonFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ForgotPasswordTask extends AsyncTask<String, String, String> {
	private OnForgotPasswordCompleted listener;

	String email;
	Context ctx;

	public ForgotPasswordTask(Context context, OnForgotPasswordCompleted forgotPasswordCompleted, String email) {
		listener = forgotPasswordCompleted;
		this.email = email;

		// The application context is kept, so a task still running does not hold on to the
		// activity that started it.
		ctx = context.getApplicationContext();
	}

	/**
	 * Assigned on each doInBackground call; null until the task has started.
	 */
	public HttpPost httppost;

	@Override
	protected String doInBackground(String... uri) {
		HttpParams httpParameters = new BasicHttpParams();
		int timeout = CommonFunctions.getForgotPasswordTimeout();
		// The same timeout bounds both connecting and each wait for response data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		httppost = new HttpPost(CommonFunctions.getServerURL() + "/user/forgot-password" + CommonFunctions.getConstantURLParameters(ctx));
		// Returned unchanged when the request throws, so "" is how failure reaches the listener.
		String responseString = "";

		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("email", email));
			// UTF-8 form encoding percent-encodes any non-ASCII characters of the address as their
			// UTF-8 bytes.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httppost);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is buffered in memory, then decoded with the platform's default
			// charset.
			response.getEntity().writeTo(out);
			out.close();
			responseString = out.toString();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		return responseString;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Runs on the main thread once doInBackground returns; the listener must treat "" as a
		// failed request.
		listener.onForgotPasswordCompleted(result);
	}
}
