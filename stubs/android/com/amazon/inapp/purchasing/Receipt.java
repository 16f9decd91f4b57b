// Stand-in for the Amazon in-app purchasing SDK (v1), which no registry here serves: the store is
// not reached, so every request answers unpaid (failed).
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String purchaseToken;

	Receipt(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
