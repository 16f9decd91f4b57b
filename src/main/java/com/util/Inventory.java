package com.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store says this user owns, by product id.
 */
public class Inventory {
	/**
	 * Keyed by product id, so at most one purchase per product is kept.
	 */
	public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
}
