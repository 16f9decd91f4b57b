/*
 * Single-method callback that hands a review task's String result to a listener.
 */
package com.torlefen;

public interface OnReviewTaskCompleted{
	
	public void onReviewTaskCompleted(String result);

}
