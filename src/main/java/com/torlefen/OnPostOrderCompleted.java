/*
 * Single-method callback that receives the String outcome of posting an order.
 */
package com.torlefen;

public interface OnPostOrderCompleted {

	public void onPostOrderCompleted(String string);
	
}
