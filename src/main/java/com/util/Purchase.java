package com.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the JSON it was made from, its signature, and the fields read
 * from that JSON.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Text that is not a JSON object throws JSONException; absent fields read as "".
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// "token" wins when present, then "purchaseToken"; with neither the token is "".
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getSignedData() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
