// Stand-in for the Amazon in-app purchasing SDK (v1), which no registry here serves: the store is
// not reached, so every request answers unpaid (failed).
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	protected final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context;
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}
}
