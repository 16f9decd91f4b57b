/*
 * Opens an order with the server by POSTing the plan name, store method and subscription flag to
 * /order/login/<session id>, then gives the reply body to an OnPreOrderCompleted listener.
 * PostOrderTask later PUTs to the same path to report the finished purchase. The session id comes
 * from the stored login response when the request is built, and a protocol or I/O failure leaves
 * the result as an empty string.
 */
package com.calsato;

import android.content.Context;
import android.os.AsyncTask;

import com.torlefen.OnPreOrderCompleted;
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

public class PreOrderTask extends AsyncTask<String, String, String> {
	public boolean canceled = false;
	private OnPreOrderCompleted listener;
	
	private String planName;
	/**
	 * Sent as the form value "1" for true and "0" for false.
	 */
	private boolean subscription;
	Context ctx;
	
	public PreOrderTask(Context context, OnPreOrderCompleted loginCompleted, String planName, boolean subscription) {
		this.planName	  = planName;
		this.subscription = subscription;
		
		listener = loginCompleted;

		ctx = context.getApplicationContext();
	}
	
	public HttpPost httppost;
	
	@Override
	protected String doInBackground(String... uri) {
		canceled = false;
		
		HttpParams httpParameters = new BasicHttpParams();
    	int timeout = CommonFunctions.getLoginTimeout();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
    	HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		// This needs a non-null CommonFunctions.getLoginResponse(ctx); otherwise the chained
		// getSessionId call throws here.
		httppost = new HttpPost(CommonFunctions.getServerURL() + "/order/login/" + CommonFunctions.getLoginResponse(ctx).getSessionId() + CommonFunctions.getConstantURLParameters(ctx));
		String responseString = "";
		
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		// Execute HTTP Post Request
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("plan_name", planName));
			// The method value is "amazon" when CommonFunctions.isAmazon() is true and "android"
			// otherwise.
			if(CommonFunctions.isAmazon()){
				nameValuePairs.add(new BasicNameValuePair("method", "amazon"));
			}else{
				nameValuePairs.add(new BasicNameValuePair("method", "android"));
			}

			String subscriptionValue = "";
			// For example, planName "monthly" with subscription true and isAmazon() false gives
			// plan_name=monthly&method=android&subscription=1.
			if(subscription){
				subscriptionValue = "1";
			}else{
				subscriptionValue = "0";				
			}
			
			nameValuePairs.add(new BasicNameValuePair("subscription", subscriptionValue));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			HttpResponse response = httpclient.execute(httppost);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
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
		// An empty string means the exchange failed.
		listener.onPreOrderCompleted(result);
	}
	
	@Override
	protected void onCancelled(String result) {
	    // After cancel() this runs in place of onPostExecute, so the listener is not told.
	    super.onCancelled(result);
	    
	}
}
