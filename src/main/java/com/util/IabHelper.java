/*
 * Drives the store's in-app billing service through purchase, inventory and consume calls, always
 * at API version 3. startSetup binds the service, and mService is set only in onServiceConnected
 * and cleared by onServiceDisconnected or dispose; each call that uses the service first checks it
 * and reports BILLING_UNAVAILABLE when it is null. A purchase spans two calls: launchPurchaseFlow
 * stores the request code and listener, and handleActivityResult, fed from the activity's
 * onActivityResult, uses them once. Inventory queries and consumes run on a new thread each and
 * post their listener call through mHandler to the main thread.
 */
package com.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing through the Play Store's billing service (API 3). The listeners are called on the
 * main thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, so they never clash with the store's response codes,
	 * which are zero or positive.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper: background threads post their listener calls here.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set by launchPurchaseFlow; handleActivityResult only accepts a result carrying this code.
	 */
	int mRequestCode;
	/**
	 * Non-null only between a started purchase screen and its handled result.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// With no store service on the device, setup fails synchronously on the caller's thread
		// and nothing is bound, so mServiceConn stays null and dispose has nothing to unbind.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Version 3 and inapp items are the only combination this helper later uses,
					// so that is what is checked.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// This listener call comes later, through the connection callback; startSetup
				// itself returns before it.
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		// Unbinds only when setup got as far as binding.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// The service is null before setup connects, after a disconnect, or after dispose.
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			// An absent code reads as OK, as getResponseCode maps null to success.
			int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			// A second launch before a result arrives replaces the earlier listener, which then
			// never hears back.
			mPurchaseListener = listener;
			// The result comes to the activity's onActivityResult, which must pass it on to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands the result of the store's purchase screen to the purchase listener. Returns false when
	 * the result is not for the purchase this helper started.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a second result with the same code returns false instead
		// of reporting twice.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int response = getResponseCode(data.getExtras().get("RESPONSE_CODE"));
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Checked in order: a cancel wins over any response code, then the store's code, then
		// verification of the data, then JSON parsing.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (purchaseData == null || !Security.verifyPurchase(purchaseData)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			try {
				Purchase purchase = new Purchase(purchaseData, signature);
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The inventory is posted even when the query fails, and may then hold purchases
				// read from earlier pages.
				final Inventory inventory = new Inventory();
				final IabResult result = queryPurchases(inventory);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) {
		if (mService == null)
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
		// Null asks for the first page; each later call passes the token the previous page
		// returned, until it is null or empty. For example, a first page with a token and a second
		// page without one make two getPurchases calls.
		String continueToken = null;
		try {
			do {
				Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(ownedItems.get("RESPONSE_CODE"));
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error refreshing inventory.");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are read index by index as matching pairs; data
				// failing verifyPurchase is skipped without affecting the result, and a later
				// purchase of the same sku replaces an earlier one.
				for (int i = 0; i < purchaseDataList.size(); i++) {
					String purchaseData = purchaseDataList.get(i);
					if (Security.verifyPurchase(purchaseData)) {
						Purchase purchase = new Purchase(purchaseData, signatureList.get(i));
						inventory.mPurchaseMap.put(purchase.getSku(), purchase);
					}
				}
				continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			} while (continueToken != null && continueToken.length() > 0);
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			// A purchase whose data is not JSON ends the whole query, not just that item.
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// Without a connected service the store is not called and the consume reports
					// BILLING_UNAVAILABLE.
					response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * The store may leave RESPONSE_CODE out, which counts as OK; an Integer or Long is used as is
	 * (a Long of 7 gives 7), and any other type gives BAD_RESPONSE.
	 */
	private int getResponseCode(Object o) {
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		if (o instanceof Long)
			return (int) ((Long) o).longValue();
		return IABHELPER_BAD_RESPONSE;
	}
}
