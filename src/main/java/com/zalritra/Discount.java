/*
 * Plain holder for a discount message and its remaining count, filled by
 * LoginResponse.createDiscount.
 */
package com.zalritra;

public class Discount {
	
	public String message;
	public int remaind;

}
