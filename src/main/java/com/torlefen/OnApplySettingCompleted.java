/*
 * Single-method callback that hands the String response of applying settings to a listener.
 */
package com.torlefen;

public interface OnApplySettingCompleted{
	
	public void onApplySettingCompleted(String response);

}
