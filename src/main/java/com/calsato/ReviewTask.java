/*
 * Sends a GET to the server's review order path for the current user and passes the reply body to
 * an OnReviewTaskCompleted listener. The path carries a code hashed from the current username and
 * the session id from the stored login response, and no body is sent. An empty result string means
 * the request threw a protocol or I/O exception.
 */
package com.calsato;

import android.content.Context;
import android.os.AsyncTask;

import com.torlefen.OnReviewTaskCompleted;
import com.raldelix.CommonFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ReviewTask extends AsyncTask<String, String, String>{
	private OnReviewTaskCompleted listener;
	Context ctx;
	
	public ReviewTask(Context context, OnReviewTaskCompleted applySettingCompleted) {
		listener = applySettingCompleted;
		ctx = context.getApplicationContext();
	}
	
	@Override
	protected String doInBackground(String... uri) {
		HttpParams httpParameters = new BasicHttpParams();
    	// The apply-settings timeout is reused as both the connect and the read timeout.
    	int timeout = CommonFunctions.getApplySettingTimeout();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
    	HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		// CommonFunctions.md5 hashes the username followed by a fixed string, so a given username
		// always yields the same code.
		String secretCode = CommonFunctions.md5(CommonFunctions.getCurrentUsername(ctx) + "REVIEW_SECRET_PLACEHOLDER");
		// CommonFunctions.getLoginResponse(ctx) must be non-null here; its session id follows
		// "/login/" in the path.
		HttpGet httpGet = new HttpGet(CommonFunctions.getServerURL() + "/order/type/vitreview/secret/" + secretCode + "/login/" + CommonFunctions.getLoginResponse(ctx).getSessionId() + CommonFunctions.getConstantURLParameters(ctx));
		String responseString = "";
		try {
			HttpResponse response = httpclient.execute(httpGet);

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
		listener.onReviewTaskCompleted(result);
	}
}
