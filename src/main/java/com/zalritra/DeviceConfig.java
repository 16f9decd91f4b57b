/*
 * Turns the "adblocker" and "compression" strings into booleans, with "0" meaning false and any
 * other value true; a missing key stops parsing and leaves that flag and any later one false.
 */
package com.zalritra;

import org.json.JSONObject;

public class DeviceConfig {
	public DeviceConfig(JSONObject deviceConfigObject) {
		try{ 
			String adblocker = deviceConfigObject.getString("adblocker");
			if(adblocker.equals("0"))
				this.adblocker = false;
			else
				this.adblocker = true;
			
			String compression = deviceConfigObject.getString("compression");
			if(compression.equals("0"))
				this.compression = false;
			else
				this.compression = true;
		} catch (Exception e) {

		}
	}
	public boolean adblocker;
	public boolean compression;
}
