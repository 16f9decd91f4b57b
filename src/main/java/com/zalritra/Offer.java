/*
 * Holds one offer's four string fields copied from JSON; a missing key stops the copy and leaves
 * that field and later ones null. start and end are parsed separately from constant strings with
 * the pattern yyyy-MM-dd HH:mm:ss.S, so they do not depend on the JSON.
 */
package com.zalritra;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Offer {

	public String offer_price;
	public String offer_title;
	public String plan_name;
	public String id;
	public Date start;
	public Date end;
	
	public Offer(JSONObject offerObject){
		try {
			offer_price = offerObject.getString("offer_price");
			offer_title = offerObject.getString("offer_title");
			plan_name = offerObject.getString("plan_name");
			id = offerObject.getString("id");
		} catch (Exception e) {	}
		
		String startString = "2012-01-18 00:00:00.0";
		String endString = "2014-01-18 00:00:00.0";
		try {
			start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(startString);
			end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(endString);
		} catch (Exception e) {
		}
	}
	
}
