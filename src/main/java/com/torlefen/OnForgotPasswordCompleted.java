/*
 * Single-method callback that hands a forgot-password String result to a listener.
 */
package com.torlefen;

public interface OnForgotPasswordCompleted{
	
	public void onForgotPasswordCompleted(String result);

}
