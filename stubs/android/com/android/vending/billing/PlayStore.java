// Stand-in for the Play Store behind the billing service. It answers unpaid: it owns nothing and
// completes no purchase unless a test's own call (completePurchase) makes it. Nothing installs it;
// a test that wants it registers it as the billing service.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {
	static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private JSONObject pending;
	private int orders;

	public PlayStore(Context context) {
		this.context = context;
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return bundle;
		}
		try {
			pending = new JSONObject().put("orderId", "GPA." + (++orders)).put("packageName", packageName)
					.put("productId", sku).put("type", type).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0).put("developerPayload", developerPayload)
					.put("purchaseToken", "token-" + packageName + "-" + sku + "-" + orders);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		bundle.putInt("RESPONSE_CODE", OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, buy, 0));
		return bundle;
	}

	/** The buyer pays for the item of the last buy intent; returns what the store hands back to the app. */
	public synchronized Intent completePurchase() {
		JSONObject purchase = pending;
		pending = null;
		owned.put(purchase.optString("productId"), purchase);
		// Play signs INAPP_PURCHASE_DATA with the app's key, but this stub puts the literal
		// "unsigned" in the signature.
		return new Intent().putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", "unsigned");
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		// All owned items of the type come back in one reply, and continuationToken and
		// packageName are ignored. Play instead pages long lists with INAPP_CONTINUATION_TOKEN and
		// keeps purchases per app.
		for (JSONObject purchase : owned.values()) {
			if (!type.equals(purchase.optString("type")))
				continue;
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
			signatures.add("unsigned");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
			if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(entry.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
