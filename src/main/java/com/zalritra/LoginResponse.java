/*
 * Parses a login reply JSON string into fields for the session, account, servers, offers, plans
 * and device settings. The constructor reads keys in a fixed order inside one outer try, so a
 * missing required key silently abandons every later step and leaves those fields null or zero.
 * Optional sections have their own inner try. Private create* helpers turn JSON arrays into
 * arrays, leaving null slots for entries that fail. isConnected, getCompleteName and getLocations
 * read the finished servers array.
 */
package com.zalritra;

import com.raldelix.CommonFunctions;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse{
	
	public String sessionId;
	public boolean expire;
	private String externalIP;
	public boolean premium;
	public Server[] servers;
	public Discount discount;
	public int maxSimultaneousUse;
	public int simultaneousUse;
	public Offer[] offers;
	public String password;
	public DeviceConfig deviceConfig;
	private PlanInUse planInUse;
	public String username;
	/**
	 * Monthly plans are filled whenever parsing reaches "plans"; dataPlans is filled only when
	 * CommonFunctions.isVIT() is true and otherwise stays null.
	 */
	Plan[] monthlyPlans;
	Plan[] dataPlans;
	
	public LoginResponse(String loginResponseString){
		try{
			JSONObject object = new JSONObject(loginResponseString);
			// sessionId, expire and clientIp are required: if any one is missing, the outer catch
			// skips all remaining parsing.
			sessionId = object.getString("sessionId");
			
			String expireTemp = object.getString("expire");
			if(expireTemp.equals("1"))
				expire = true;
			else
				expire = false;

			externalIP = object.getString("clientIp");
			
			// This must run before createServers, which reads isPremium() to pick and order
			// servers; a missing "account" leaves premium false.
			try{
				JSONObject account = object.getJSONObject("account");
				String isPremium = account.getString("is_premium");
				if(isPremium.equals("1"))
					premium = true;
				else
					premium = false;
			}
			catch(Exception e){}
			
			// Both server lists are required; if either is missing, parsing stops here and servers
			// and every later field stay unset.
			JSONArray liteServersArray = object.getJSONArray("servers");
			JSONArray premiumServersArray = object.getJSONArray("premiumServers");
			servers = createServers(liteServersArray , premiumServersArray);
			
			try{
				JSONObject obj = object.getJSONObject("discount");
				discount = createDiscount(obj);
			}catch(Exception e){}
			
			// Counts arrive as strings; a missing key or non-numeric text leaves the field at 0.
			try{
				String maxSimultaneousUseTemp = object.getString("maxSimultaneousUse");
				this.maxSimultaneousUse = Integer.parseInt(maxSimultaneousUseTemp);
			}
			catch(Exception e){}
			
			try{
				String simultaneousUseTemp = object.getString("simultaneousUse");
				this.simultaneousUse = Integer.parseInt(simultaneousUseTemp);
			}
			catch(Exception e){}
			
			try{
				JSONArray jArray = object.getJSONArray("offers");
				this.offers = createOffers(jArray);
			}
			catch(Exception e){
			}
			
			// These two share one try, so a missing "deviceConfig" also skips planInUse, while a
			// missing "planInUse" still keeps deviceConfig.
			try{
				JSONObject deviceConfigObject = object.getJSONObject("deviceConfig");
				deviceConfig = new DeviceConfig(deviceConfigObject);
				JSONObject planInUseObject = object.getJSONObject("planInUse");
				planInUse = createPlanInUse(planInUseObject);
			}
			catch(Exception e){}
			
			// A missing "plans" or "Monthly" is caught by the outer try; this is the last step, so
			// fields parsed earlier are kept.
			JSONObject plansObject = object.getJSONObject("plans");
			JSONArray monthlyObject = plansObject.getJSONArray("Monthly");
			monthlyPlans = createPlans(monthlyObject);

			if(CommonFunctions.isVIT()){
				JSONArray dataObject = plansObject.getJSONArray("Data");
				dataPlans = createPlans(dataObject);
			}

			
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Builds one Offer per element; an element that is not a JSON object leaves its slot null.
	 */
	private Offer[] createOffers(JSONArray array) {
		Offer[] offers = new Offer[array.length()];
		for(int i = 0 ; i < array.length() ; i++){
			try {
				JSONObject oneObject;
				oneObject = array.getJSONObject(i);
				offers[i] = new Offer(oneObject);
			} catch (JSONException e) {	}
		}
		return offers;
	}

	public String getSessionId(){
		return sessionId;
	}
	
	public Server[] getServers(){
		return servers;
	}
	
	public PlanInUse getPlanInUse(){
		return planInUse;
	}
	
	/**
	 * Gathers every IP of every server into one array and asks isOurIP whether clientIp is among
	 * them; a server without an ips list is skipped by the catch.
	 */
	public boolean isConnected(){
		LinkedList<String> ipsLinkedList = new LinkedList<String>();
		for(Server server:servers){
			try{
				String[] ipsArray = server.ips;
				for(int i = 0; i < ipsArray.length ; i++)
					ipsLinkedList.add(ipsArray[i]);
			}catch(Exception e){}
		}
		String[] array = new String[ipsLinkedList.size()];
		for(int i = 0; i < ipsLinkedList.size() ; i++)
			array[i] = ipsLinkedList.get(i);
		boolean ipMatch = isOurIP(array);
		return ipMatch ;
	}

	private boolean isOurIP(String[] IPsArray){
		boolean match = false;
		String IPv4 = externalIP;
		for(String ip : IPsArray){
			if (IPv4.equals(ip)) {
				match = true;
				break;
			}
		}
		return match;
	}
	
	public boolean isPremium(){
		return premium;
	}
	
	/**
	 * Returns the title of the first server whose location contains iso or is contained in it,
	 * else "". For example, iso "us" matches location "us-east".
	 */
	public String getCompleteName(String iso){
		String title = "";
		for(Server server:servers){
			if(server.location.indexOf(iso)!=-1 ||
				iso.indexOf(server.location) != -1){
				title = server.title;
				break;
			}
		}
		return title;
	}
	
	/**
	 * Builds both lists, with each Server tagged with its premium flag. Premium VIT accounts keep
	 * only the premium list; all other accounts get both lists merged.
	 */
	private Server[] createServers(JSONArray liteServersArray,
			JSONArray premiumServersArray) {
		Server[] liteServers = createLiteServers(liteServersArray);
		Server[] premiumServers = createPremiumServers(premiumServersArray);
		Server[] tempServers = null;
		// Premium VIT accounts only get the premium servers
		if(CommonFunctions.isVIT() && isPremium())
			tempServers = premiumServers;
		else{
			tempServers = unionServers(liteServers , premiumServers);
		}
		return tempServers;
	}

	// Premium users see premium servers first, others see lite servers first
	private Server[] unionServers(Server[] liteServers, Server[] premiumServers) {
		// Sized to hold both lists. With 2 lite and 3 premium servers, a premium account gets
		// premium servers at indexes 0-2 and lite at 3-4, and any other account gets lite at 0-1
		// and premium at 2-4.
		Server[] tempServers = new Server[liteServers.length +premiumServers.length];
		int index = 0;
		if(isPremium())
			for(Server server : premiumServers){
				tempServers[index] = server;
				index++;
			}
		for( Server server : liteServers){
			tempServers[index] =  server;
			index++;
		}
		if(!isPremium())
			for(Server server : premiumServers){
				tempServers[index] = server;
				index++;
			}
		return tempServers;
	}

	/**
	 * The lite and premium builders differ only in the flag passed to Server; elements that are
	 * not objects leave null slots.
	 */
	private Server[] createLiteServers(JSONArray liteServersArray){
		Server[] tempServers = new Server[liteServersArray.length()];
		for(int i = 0 ; i < liteServersArray.length() ; i++){
			try {
				tempServers[i] = new Server(liteServersArray.getJSONObject(i) , false);
			} catch (JSONException e) {	}
		}
		return tempServers;
	}

	private Server[] createPremiumServers(JSONArray premiumServersArray) {
		Server[] tempServers = new Server[premiumServersArray.length()];
		for(int i = 0 ; i < premiumServersArray.length() ; i++){
			try {
				tempServers[i] = new Server(premiumServersArray.getJSONObject(i) , true);
			} catch (JSONException e) {	}
		}
		return tempServers;
	}
	
	/**
	 * Needs "type" and a "detail" object holding traffic, remained, seconds and bytes; any missing
	 * or mistyped key returns null instead of a partial PlanInUse.
	 */
	private PlanInUse createPlanInUse(JSONObject planInUseObject) {
		PlanInUse use = null;
		try{ 
			String type = planInUseObject.getString("type");
			JSONObject detailObject = planInUseObject.getJSONObject("detail");
			String traffic = detailObject.getString("traffic");
			String remained = detailObject.getString("remained");
			long seconds = detailObject.getLong("seconds");
			long bytes = detailObject.getLong("bytes");
			use = new PlanInUse(type ,traffic , remained , seconds , bytes);
		} catch (Exception e) {

		}
		return use;
	}
	
	/**
	 * Keeps the order of servers, so index i of the result belongs to servers[i].
	 */
	public String[] getLocations(){
		String[] result = new String[servers.length];
		for(int i = 0 ; i < result.length ; i++)
			result[i] = servers[i].location;
		return result;
	}
	
	
	/**
	 * Returns null rather than a half-filled Discount when "message" or an integer "remained" is
	 * absent.
	 */
	private Discount createDiscount(JSONObject obj) {
		Discount discount;
		try{ 
			discount = new Discount();
			discount.message = obj.getString("message");
			discount.remaind = obj.getInt("remained");
		} catch (Exception e) {
			discount = null;
		}
		return discount;
	}
	
	/**
	 * Used for both the "Monthly" and "Data" arrays; elements that are not objects stay null.
	 */
	private Plan[] createPlans(JSONArray monthlyArray) {
		int plansCount = monthlyArray.length();
		Plan[] temp = new Plan[plansCount];
		for(int i = 0 ; i < plansCount ; i++){
			try {
				JSONObject oneObject = monthlyArray.getJSONObject(i);
				temp[i] = new Plan(oneObject);
			} catch (JSONException e) {	}
		}
		return temp;
	}


	public Plan[] getMonthlyPlans(){
		return monthlyPlans;
	}
	
	public Plan[] getDataPlans(){
		return dataPlans;
	}
}
