/*
 * Creates an account by POSTing the username, both password fields, device details, a hash derived
 * from the username and the notification token to the server's /user endpoint, then passes the
 * reply body to an OnRegisterCompleted listener. doInBackground gathers these values on a worker
 * thread, where getNotificationToken may start a separate registration task if no token is stored
 * yet. Protocol or I/O failures produce an empty result, and a cancelled run ends in onCancelled
 * without notifying the listener.
 */
package com.calsato;

import android.content.Context;
import android.os.AsyncTask;

import com.torlefen.OnRegisterCompleted;
import com.raldelix.CommonFunctions;
import com.raldelix.GCMRegisterTask;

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

public class RegisterTask extends AsyncTask<String, String, String>{
	private OnRegisterCompleted listener;
	
	String username;
	String password;
	String confirmPassword;
	
	Context ctx;
	
	public RegisterTask(Context context, OnRegisterCompleted onRegisterCompleted, String username, String password, String confirmPassword) {
		listener = onRegisterCompleted;
		this.username = username;
		this.password = password;
		this.confirmPassword = confirmPassword;
		
		ctx = context.getApplicationContext();
	}
	
	/**
	 * Reset to false each time doInBackground starts.
	 */
	boolean canceled = false;
	
	/**
	 * Null until doInBackground creates the request.
	 */
	public HttpPost httppost;
	
	@Override
	protected String doInBackground(String... uri) {
		canceled = false;
		
		HttpParams httpParameters = new BasicHttpParams();
    	int timeout = CommonFunctions.getRegisterTimeout();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
    	HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		httppost = new HttpPost(CommonFunctions.getServerURL() + "/user" + CommonFunctions.getConstantURLParameters(ctx));
		String responseString = "";
		// Execute HTTP Post Request
		try {
			// CommonFunctions.md5 hashes the username followed by a fixed string, so the same
			// username always gives the same hashID.
			String hashID = CommonFunctions.md5(this.username + "HASH_ID_SALT_PLACEHOLDER");
			
			// The 2 is only an initial capacity; the list grows to hold the eight pairs added
			// below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("username", this.username));
	        nameValuePairs.add(new BasicNameValuePair("password", this.password));  
	        nameValuePairs.add(new BasicNameValuePair("confirm_password", this.confirmPassword));
	        nameValuePairs.add(new BasicNameValuePair("device", "Android"));  
	        nameValuePairs.add(new BasicNameValuePair("hashID", hashID));
	        nameValuePairs.add(new BasicNameValuePair("identifier", CommonFunctions.getDeviceID(ctx)));  
	        // The value may be "" when no token was stored; see getNotificationToken.
	        nameValuePairs.add(new BasicNameValuePair("notfication-token", getNotificationToken()));
	        nameValuePairs.add(new BasicNameValuePair("lang", CommonFunctions.getSelectedLanguage()));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			HttpResponse response = httpclient.execute(httppost);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			// The body is decoded with the platform default charset.
			responseString = out.toString();

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		
        return responseString;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		listener.onRegisterCompleted(result);
	}
	
	/**
	 * Returns the stored token; when it is empty it starts a GCMRegisterTask but still returns "",
	 * so any token that task obtains is not part of this request.
	 */
	public String getNotificationToken(){		
		String notificationToken = CommonFunctions.getNotificationToken(ctx);
		if(notificationToken.equals("")){
			new GCMRegisterTask(ctx).execute("dummy");
		}

		return notificationToken;
	}
	
	@Override
	protected void onCancelled(String result) {
	    super.onCancelled(result);
	    
	}
}
