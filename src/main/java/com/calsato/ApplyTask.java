/*
 * Sends the user's ad-blocker and compression choices to the server as a PUT for a given session,
 * and hands the raw reply to an OnApplySettingCompleted listener. The constructor turns the two
 * booleans into "1" or "0" strings and stores the session id. doInBackground builds and sends the
 * request on a worker thread and returns the body text, or an empty string if the exchange throws
 * a protocol or I/O exception. onPostExecute then passes that text to the listener on the UI
 * thread, and the md5 helper is not part of this flow.
 */
package com.calsato;

import android.content.Context;
import android.os.AsyncTask;

import com.torlefen.OnApplySettingCompleted;
import com.raldelix.CommonFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApplyTask extends AsyncTask<String, String, String>{
	private OnApplySettingCompleted listener;
	
	/**
	 * Both flags travel as form strings, and each stays "0" unless the constructor receives true
	 * for it.
	 */
	String adBlocker = "0";
	String compression = "0";
	
	String sessionID;
	Context ctx;
	
	public ApplyTask(Context context, OnApplySettingCompleted applySettingCompleted, boolean adBlocker, boolean compression, String sessionID) {
		listener = applySettingCompleted;
		if(adBlocker)
			this.adBlocker = "1";
		if(compression)
			this.compression = "1";
		
		this.sessionID = sessionID;

		// The application context is kept instead of the caller's context, so a request that
		// outlives the calling screen does not hold that screen.
		ctx = context.getApplicationContext();
	}

	/**
	 * Hashes the default-charset bytes of s and returns 32 lowercase hex characters, two for each
	 * of the 16 digest bytes; it returns an empty string if no MD5 provider is available.
	 */
	public String md5(String s) {
	    MessageDigest digest;
	    String md5 = "";
		try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	        md5 = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

	    return md5;
	}
	
	@Override
	protected String doInBackground(String... uri) {
		HttpParams httpParameters = new BasicHttpParams();
    	int timeout = CommonFunctions.getApplySettingTimeout();
    	// The same value serves as connect and read timeout, in milliseconds as
    	// HttpConnectionParams expects.
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
    	HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		// The session id forms the last path segment, followed by the shared query parameters from
		// CommonFunctions.
		HttpPut httpPut = new HttpPut(CommonFunctions.getServerURL() + "/user/login/" + sessionID + CommonFunctions.getConstantURLParameters(ctx));
		String responseString = "";
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("adblocker", adBlocker));
	        nameValuePairs.add(new BasicNameValuePair("compression", compression));
	        nameValuePairs.add(new BasicNameValuePair("device_id", CommonFunctions.getDeviceID(ctx)));
	        
	        // No charset is given here, so the library's default form charset encodes the values.
	        httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httpPut);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			// ByteArrayOutputStream.toString decodes the body with the platform default charset.
			responseString = out.toString();

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		
        return responseString;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The result is "" when the request failed, so the listener must handle an empty string.
		listener.onApplySettingCompleted(result);
	}
}
