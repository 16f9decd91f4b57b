// Stand-in for the Amazon in-app purchasing SDK (v1), which no registry here serves: the store is
// not reached, so every request answers unpaid (failed).
package com.amazon.inapp.purchasing;

public final class PurchasingManager {
	private static BasePurchasingObserver observer;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	/**
	 * Calls back at once, unlike the asynchronous SDK.
	 */
	public static void initiateGetUserIdRequest() {
		observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
	}

	public static void initiatePurchaseUpdatesRequest(Offset offset) {
		observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse());
	}

	public static void initiatePurchaseRequest(String sku) {
		observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null, null));
	}
}
