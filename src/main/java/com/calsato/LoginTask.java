/*
 * Posts the username, password, notification token and device details to the server's /auth
 * endpoint on a background thread, then gives the reply to an OnLoginCompleted listener.
 * doInBackground first reads the stored notification token, starting a registration task if there
 * is none, then sends the form and reads the body. When the body parses as a JSON object, the
 * username and password are added to it before it is returned. A protocol or I/O failure leaves
 * the result as an empty string, and a cancelled run ends in onCancelled, which does not call the
 * listener.
 */
package com.calsato;

import android.content.Context;
import android.os.AsyncTask;

import com.torlefen.OnLoginCompleted;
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
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, String, String> {
	public boolean canceled = false;
	private OnLoginCompleted listener;
	
	String username;
	String password;
	
	Context ctx;
	
	public LoginTask(Context context, OnLoginCompleted loginCompleted, String username, String password) {
		listener = loginCompleted;
		this.username = username;
		this.password = password;

		ctx = context.getApplicationContext();
	}
	
	/**
	 * Returns the stored token unchanged; when it is empty a GCMRegisterTask is started, but this
	 * call still returns "", so the current login sends an empty notification_token.
	 */
	public String getNotificationToken(){		
		String notificationToken = CommonFunctions.getNotificationToken(ctx);
		if(notificationToken.equals("")){
			new GCMRegisterTask(ctx).execute("");
		}

		return notificationToken;
	}
	
	/**
	 * Assigned only inside doInBackground, so it is null until the task has started running.
	 */
	public HttpPost httppost;
	
	@Override
	protected String doInBackground(String... uri) {
		canceled = false;
		
		HttpParams httpParameters = new BasicHttpParams();
    	int timeout = CommonFunctions.getLoginTimeout();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
    	HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		// The form content type is declared explicitly, and the entity below is also encoded as
		// UTF-8.
		httppost = new HttpPost(CommonFunctions.getServerURL() + "/auth" + CommonFunctions.getConstantURLParameters(ctx));
		String responseString = "";
		
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		int tries = 8;
		
		// Execute HTTP Post Request
		try {
			String notificationID = getNotificationToken();
			
			// The 2 is only an initial capacity; the list grows to hold the six pairs added below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("username", username));
	        nameValuePairs.add(new BasicNameValuePair("password", password));
	        nameValuePairs.add(new BasicNameValuePair("notification_token", notificationID));
	        nameValuePairs.add(new BasicNameValuePair("device", "Android"));
	        nameValuePairs.add(new BasicNameValuePair("identifier", CommonFunctions.getDeviceID(ctx)));
	        nameValuePairs.add(new BasicNameValuePair("lang", CommonFunctions.getSelectedLanguage()));

	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			HttpResponse response = httpclient.execute(httppost);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			responseString = out.toString();
			
			try{//to add username and password to the login response
				// If the body is not a JSON object, for example the empty string left by a failed
				// request, the constructor throws and responseString keeps its raw value.
				JSONObject json = new JSONObject(responseString);
				json.put("username", username);
				json.put("password", password);
				responseString = json.toString();
			}catch(Exception ex){
				
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		
        return responseString;
	}
	
	private boolean isLogin(){
		return CommonFunctions.isLogin(ctx);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Runs on the UI thread with the value doInBackground returned.
		listener.onLoginCompleted(result);
	}
	
	enum UserStatus{OK, Epired, SimultenousMaxReached};
	
	@Override
	protected void onCancelled(String result) {
	    // Android calls this instead of onPostExecute after cancel(), so the listener gets no
	    // result.
	    super.onCancelled(result);
	    
	}
}
