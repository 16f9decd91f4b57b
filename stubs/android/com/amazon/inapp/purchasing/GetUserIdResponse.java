// Stand-in for the Amazon in-app purchasing SDK (v1), which no registry here serves: the store is
// not reached, so every request answers unpaid (failed).
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final GetUserIdRequestStatus status;
	private final String userId;

	GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
		this.status = status;
		this.userId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}
}
