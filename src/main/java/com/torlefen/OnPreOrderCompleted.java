/*
 * Single-method callback that receives the String response of a pre-order step.
 */
package com.torlefen;

public interface OnPreOrderCompleted{
	
	public void onPreOrderCompleted(String response);

}
