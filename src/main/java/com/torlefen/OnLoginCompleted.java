/*
 * Single-method callback that hands a login String result to a listener.
 */
package com.torlefen;

public interface OnLoginCompleted{
	
	public void onLoginCompleted(String result);

}
