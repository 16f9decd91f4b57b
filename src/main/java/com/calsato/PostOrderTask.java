/*
 * Reports a completed purchase by PUTting the order id and proof of purchase to
 * /order/login/<session id>, then passes the reply body to an OnPostOrderCompleted listener. The
 * proof sent depends on CommonFunctions.isAmazon(): userid and purchaseToken when it is true,
 * receipt otherwise, so the caller must use the matching constructor. The session id is read from
 * the stored login response when doInBackground starts, and any protocol or I/O failure yields an
 * empty result string.
 */
package com.calsato;

import android.content.Context;
import android.os.AsyncTask;

import com.torlefen.OnPostOrderCompleted;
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PostOrderTask extends AsyncTask<String, String, String> {
	public boolean canceled = false;
	private OnPostOrderCompleted listener;
	
	String orderID, receipt;
	String userID, purchaseToken;
	Context ctx;
	
	/**
	 * Receipt form of the task; it leaves userID and purchaseToken null, so it fits only when
	 * CommonFunctions.isAmazon() is false.
	 */
	public PostOrderTask(Context context, OnPostOrderCompleted loginCompleted, String orderID, String receipt) {
		this.orderID	= orderID;
		this.receipt	= receipt;
		
		listener = loginCompleted;

		ctx = context.getApplicationContext();
	}
	
	/**
	 * User-id and token form of the task; it leaves receipt null, so it fits only when
	 * CommonFunctions.isAmazon() is true.
	 */
	public PostOrderTask(Context context, OnPostOrderCompleted loginCompleted, String orderID, String userID, String purchaseToken) {
		this.orderID			= orderID;
		this.userID				= userID;
		this.purchaseToken		= purchaseToken;
		
		listener = loginCompleted;

		ctx = context.getApplicationContext();
	}
	
	/**
	 * Null until doInBackground builds the request.
	 */
	public HttpPut httpput;
	
	@Override
	protected String doInBackground(String... uri) {
		canceled = false;
		
		HttpParams httpParameters = new BasicHttpParams();
    	int timeout = CommonFunctions.getLoginTimeout();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
    	HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		// getSessionId is chained directly, so CommonFunctions.getLoginResponse(ctx) must return a
		// non-null response or this line throws before any request is sent.
		httpput = new HttpPut(CommonFunctions.getServerURL() + "/order/login/" + CommonFunctions.getLoginResponse(ctx).getSessionId() + CommonFunctions.getConstantURLParameters(ctx));
		String responseString = "";
		
		httpput.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		// Execute HTTP Put Request
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("id", orderID));
			
			// For example, with isAmazon() true the body holds id, userid and purchaseToken;
			// otherwise it holds id and receipt.
			if(CommonFunctions.isAmazon()){
				nameValuePairs.add(new BasicNameValuePair("userid", userID));
				nameValuePairs.add(new BasicNameValuePair("purchaseToken", purchaseToken));
			}else{
				nameValuePairs.add(new BasicNameValuePair("receipt", receipt));
			}

			httpput.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			HttpResponse response = httpclient.execute(httpput);
			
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
		// An empty string here means the exchange failed.
		listener.onPostOrderCompleted(result);
	}
	
	@Override
	protected void onCancelled(String result) {
	    // After cancel() this runs in place of onPostExecute, so the listener is not told.
	    super.onCancelled(result);
	    
	}
}
