/*
 * Copies a plan's seven string fields from JSON in order, then sets subscription only when
 * "subscription" is exactly "1". The first missing key ends the copy, leaving that field and every
 * later one null and subscription at its false default.
 */
package com.zalritra;

import org.json.JSONObject;

public class Plan {

	public Plan(JSONObject object) {
		try{
			planName = object.getString("plan_name");
			planTitle = object.getString("plan_title");
			planDesc = object.getString("plan_desc");
			planPrice = object.getString("plan_price");
			planOff = object.getString("plan_off");
			planPriceOff = object.getString("plan_price_off");
			average = object.getString("average");
			if(object.getString("subscription").equals("1"))
				subscription = true;
		}catch(Exception e){ 	}
	}

	public String planName;
	public String planTitle;
	public String planDesc;
	public String planPrice;
	public String planOff;
	public String planPriceOff;
	public String average;
	private boolean subscription = false;
	
	public boolean isSubscription() {
		return subscription;
	}
}
