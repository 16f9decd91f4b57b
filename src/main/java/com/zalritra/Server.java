/*
 * Copies one server's host, location, title and IP list from JSON and tags it with the premium
 * flag its caller passes. identifier joins location and that flag, so location "de" on the premium
 * list gives "de-true".
 */
package com.zalritra;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {

	
	public String host;
	public String location;
	public String title;
	public String identifier;
	public String[] ips;
	private boolean premium;
	
	public Server(JSONObject serverObject , boolean isPremium){
		try{ 
			host = serverObject.getString("host");
			location = serverObject.getString("location");
			title = serverObject.getString("title");
			// The flag is stored only after host, location and title are read, so a missing key
			// leaves premium false.
			this.premium = isPremium;
			identifier = location + "-" + premium;
			JSONArray ipsArray = serverObject.getJSONArray("ips");
			ips = new String[ipsArray.length()];
			// An IP entry that cannot be read as a string leaves a null slot.
			for(int i = 0 ; i < ipsArray.length() ; i++){
				try {
					ips[i] = ipsArray.getString(i);
				} catch (JSONException e) {	}
			}
		} catch (Exception e) {}
	}
	
	public boolean isPremium(){
		return premium;
	}
	
	
}
