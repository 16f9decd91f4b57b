/*
 * Single-method callback that hands a registration String result to a listener.
 */
package com.torlefen;

public interface OnRegisterCompleted{
	
	public void onRegisterCompleted(String result);

}
