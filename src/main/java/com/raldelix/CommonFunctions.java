/*
 * Static helpers shared across the app. Most of them read or write one string key through a new
 * MySharedPreferences each call, so the stored values are the shared state, not any instance.
 * getLoginResponse rebuilds a LoginResponse from the saved text on every call, and getUserData,
 * getSelectedServer and the premium checks read from that result. Other members build intents for
 * the browser, the mail chooser, the login page and the home screen, read package and build info,
 * and return fixed timeouts and URL parts. The adblocker and compression flags live only in static
 * fields for the life of the process.
 */
package com.raldelix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.zalritra.LoginResponse;
import com.zalritra.Server;
import com.pages.LoginPage;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CommonFunctions {

	/**
	 * Held only in memory. These are set through setAdblocker and setCompression, are never
	 * persisted, and read false until set.
	 */
	private static boolean adblocker;
	private static boolean compression;

	
	public static void setVPNStatus (Context context, String status) {
		MySharedPreferences msp = new MySharedPreferences();
		msp.setValue(context, "VPNStatus", status);
	}
	
	public static String getVPNStatus(Context context) {
		MySharedPreferences msp = new MySharedPreferences();
		return msp.getValue(context, "VPNStatus");
	}
	
	public static void setProtocol (Context context, String protocol) {
		MySharedPreferences msp = new MySharedPreferences();
		msp.setValue(context, "protocol", protocol);
	}
	
	public static String getProtocol(Context context) {
		MySharedPreferences msp = new MySharedPreferences();
		String protocol = msp.getValue(context, "protocol");
		// Any stored value other than exactly "TCP" (case-sensitive) is treated as UDP and written
		// back. After one call the key holds either "TCP" or "UDP", so a stored "tcp" becomes
		// "UDP".
		if (!protocol.equals("TCP")) {
			setProtocol(context, "UDP");
			protocol = "UDP";
		}
		return protocol;
	}
	
	/**
	 * Returns only the language code of the default locale, such as "en", with no country part.
	 */
	public static String getSelectedLanguage() {
		Locale l = Locale.getDefault();
		return l.getLanguage();
	}
	
	/**
	 * Hands the URL to whatever activity handles ACTION_VIEW, so the context must be able to start
	 * activities.
	 */
	public static void openWebsite(String URL,Context ctx) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		ctx.startActivity(browserIntent);
	}
	
	public static String getDeveloperPayload() {
		return "1viS0fT";
	}
	
	/**
	 * Hashes the bytes of s in the platform default charset, so the digest of non-ASCII text
	 * depends on that charset. Returns null for null input, or when MD5 is unavailable and the
	 * exception is only printed.
	 */
	public static String md5(final String s) {
	    final String MD5 = "MD5";
	    String retval = null;
	    try {
		    if (s==null) return null;
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        BigInteger bi = new BigInteger(1, messageDigest);
	        retval = bi.toString(16);
	        // BigInteger drops leading zero digits, so a digest whose first byte is 0x00 yields
	        // fewer than 32 characters. The padding restores the fixed 32-character width.
	        while (retval.length() < 32)
	        	retval = "0" + retval;
	    } catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    }
	    return retval;
	}
	
	/**
	 * Builds a query-style string prefixed with "#". Username and device are URL-encoded, while
	 * app version and SDK level are appended raw. For a premium account the device is the fixed
	 * text "Android". Otherwise it is "android " plus manufacturer-model, so manufacturer "M" and
	 * model "P" give "android M-P", encoded as "android+M-P".
	 */
	public static String getUserData(Context context) {
		String dataStr = "";
		dataStr = dataStr + "username" + "=";
		dataStr += URLEncode(CommonFunctions.getCurrentUsername(context));
		
		dataStr = dataStr + "&appVersion" + "=";
		dataStr += CommonFunctions.getAppVersion(context);
		
		dataStr = dataStr + "&osVersion" + "=";
		dataStr += CommonFunctions.getVersion();
		
		dataStr = dataStr + "&device" + "=";
		dataStr += URLEncode(getLoginResponse(context).isPremium() ? "Android" : "android " + CommonFunctions.getDeviceModel());
		
		return "#" + dataStr;
	}
	
	/**
	 * Uses form encoding with UTF-8, so spaces become "+". If encoding throws, the input is
	 * returned unchanged.
	 */
	public static String URLEncode(String parameter) {
		try {
			parameter = URLEncoder.encode(parameter, "utf-8");
		} catch (Exception e) {}
		return parameter;
	}
	
	public static boolean isAmazon() {
		return false;
	}
	
	public static boolean isVIT() {
		return true;
	}
	
	public static void showOnlyPremiumToast(Context context) {
		Toast.makeText(context, context.getResources().getString(R.string.only_premium_users), Toast.LENGTH_SHORT).show();
	}	
	
	public static String getNotificationToken(Context context) {
		MySharedPreferences msp = new MySharedPreferences();
		return msp.getValue(context, "new-notification-token");
	}
	
	/**
	 * Saves the flag as the text "true" or "false". isLogin compares against "true", so only that
	 * exact text counts as logged in.
	 */
	public static void setIsLogin(Context context, boolean isLogin) {
		MySharedPreferences msp = new MySharedPreferences();
		if (isLogin)
			msp.setValue(context, "is-login", "true");
		else
			msp.setValue(context, "is-login", "false");			
	}
	
	public static boolean getAdblocker() {
		return adblocker;
	}
	
	public static boolean getCompression() {
		return compression;
	}
	
	public static void setAdblocker(boolean _adblocker) {
		adblocker = _adblocker;
	}
	
	public static void setCompression(boolean _compression) {
		compression = _compression;			
	}
	

	/**
	 * Stores the raw response text. getLoginResponse parses it again on each call, so callers get
	 * a new LoginResponse every time.
	 */
	public static void setLoginResponse(Context ctx,String _loginResponse) {
		MySharedPreferences msp = new MySharedPreferences();
		msp.setValue(ctx, "login-response", _loginResponse);
	}
	
	public static LoginResponse getLoginResponse(Context ctx) {
    	MySharedPreferences msp = new MySharedPreferences();
    	String loginResponseString = msp.getValue(ctx, "login-response");
    	LoginResponse loginResponse = new LoginResponse(loginResponseString);
    	return loginResponse;
	}
	
	
	
	
	/**
	 * Appends to ANDROID_ID the decimal lengths of eight Build fields, joined as digits: lengths
	 * 5, 6 and 4 contribute "564". If any field access throws, the digits gathered so far are kept
	 * and the rest are skipped.
	 */
	public static String getDeviceID(Context ctx) {
		String deviceId = Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		String m_szDevIDShort = "";
		try {
			m_szDevIDShort += Build.BOARD.length();
			m_szDevIDShort += Build.BRAND.length();
			m_szDevIDShort += Build.DEVICE.length();
			m_szDevIDShort += Build.DISPLAY.length();
			m_szDevIDShort += Build.ID.length();
			m_szDevIDShort += Build.MANUFACTURER.length();
			m_szDevIDShort += Build.MODEL.length();
			m_szDevIDShort += Build.PRODUCT.length();
		} catch (Exception e) {}
		return deviceId + m_szDevIDShort;
	}	

	
    
    /**
     * Returns the versionName of this package, or an empty string if the package lookup throws.
     */
    public static String getAppVersion(Context context) {
        String s = "";
    	try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 );
            s =  info.versionName;
    	} catch (Exception e) {
    		
    	}
        return s;
    }      
    
    /**
     * Returns the versionCode of this package, or 0 if the lookup throws. getConstantURLParameters
     * sends this value.
     */
    public static int getAppVersionCode(Context context) {
    	int i = 0;
    	try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 );
            i =  info.versionCode;
    	} catch (Exception e) {
    		
    	}
        return i;
    }          
    
    public static void openNewMailClient(final Context context, final String pageIssue) {
    
    }
    
    /**
     * Opens a share chooser for a support mail with an empty subject. The body starts with blank
     * lines for the user's own text, followed by a block with username, page, app version, SDK
     * level and device model.
     */
    public static void openMailClient(Context context, String pageIssue) {
    	String subject = "";
    	String body = "\n\n\n";

    	body+="------------ Please DO NOT change anything below this line ------------------\n";
    	body+="Username : [" + CommonFunctions.getCurrentUsername(context) + "]\n";
    	body+="Page : [" + pageIssue + "]\n";
    	body+="VIT [" + CommonFunctions.getAppVersion(context) + "]\n";    		
    	body+="Android [" + CommonFunctions.getVersion() + "]\n";
    	body+="[" + CommonFunctions.getDeviceModel() + "]";
    	
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.setType("text/plain");            
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, ""));    	
    }

    /**
     * Mail variant for a failed purchase. Subject and first line come from string resources,
     * followed by order ID, user ID and purchase token on separate lines.
     */
    public static void openMailClient(Context context, String orderID, String userID, String purchaseToken) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");            
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.post_order_failed_object));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, context.getResources().getString(R.string.static_line_purchase_failed) + "\ntransaction: " + orderID + "\nuserID:" + userID + "\npurchaseToken:" + purchaseToken);
        context.startActivity(Intent.createChooser(intent, ""));    	
    }    
    
    /**
     * Same as the purchase variant above, but reports a receipt instead of a user ID and token.
     */
    public static void openMailClient(Context context, String orderID, String receipt) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");            
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.post_order_failed_object));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, context.getResources().getString(R.string.static_line_purchase_failed) + "\ntransaction: " + orderID + "\nreceipt:" + receipt);
        context.startActivity(Intent.createChooser(intent, ""));    	
    }    
    
    
    
    
    /**
     * Joins manufacturer and model with a hyphen. getUserData and the support mail body both use
     * it.
     */
    public static String getDeviceModel() {
    	return Build.MANUFACTURER + "-" + Build.MODEL;
    }
    
    public static String getSenderID() {
    	return "YOUR_GCM_SENDER_ID";
    }
    
    /**
     * Gives the SDK level, such as 19, which getUserData and openMailClient append as text.
     */
    private static int getVersion() {
		return android.os.Build.VERSION.SDK_INT;
    }
    
    public static String getFlurryKey() {
    	return "YOUR_FLURRY_API_KEY";
    }    
    
    public static enum DeviceType {
    	Phone,
    	Tablet;
	}

    /**
     * Clears only the stored login flag, so username, password and login response stay saved. It
     * then starts the login page from the given context.
     */
    public static void logOut(Context context) {
    	CommonFunctions.setIsLogin(context,false);
    	Intent intent = new Intent(context, LoginPage.class);
    	context.startActivity(intent);
    }

	public static String getCurrentUsername(Context context) {
		MySharedPreferences msp = new MySharedPreferences();
    	String currentUsername = msp.getValue(context, "username");
    	return currentUsername;
	}

	public static String getCurrentPassword(Context context) {
		MySharedPreferences msp = new MySharedPreferences();
    	String currentPassword = msp.getValue(context, "password");
    	return currentPassword;
	}

	public static void setCurrentUsername(Context context, String username) {
		MySharedPreferences msp = new MySharedPreferences();
    	msp.setValue(context, "username", username);
	}

	public static void setCurrentPassword(Context context, String password) {
		MySharedPreferences msp = new MySharedPreferences();
    	msp.setValue(context, "password", password);
	}

	public static boolean isLogin(Context context) {
		MySharedPreferences msp = new MySharedPreferences();
    	return msp.getValue(context, "is-login").equals("true");		
	}
    	
	
	/**
	 * Stored as decimal text, which getSelectedFAQ parses back.
	 */
	public static void setSelectedFAQ(Context context, int id) {
		MySharedPreferences msp = new MySharedPreferences();
		msp.setValue(context, "selected-faq", id+"");
	}
	
	/**
	 * Returns -1 when the stored value is missing or not an integer, because any exception from
	 * reading or parsing falls through to that default.
	 */
	public static int getSelectedFAQ(Context context) {
		try {
			MySharedPreferences msp = new MySharedPreferences();
			String selecteFAQ = msp.getValue(context, "selected-faq");
			int id = Integer.parseInt(selecteFAQ);
			return id;
		} catch (Exception e) {}
		return -1;
	}
	
	
	private static String getSelectedServerID(Context context) {
		MySharedPreferences msp = new MySharedPreferences();
		String selectedServerIdentifer = msp.getValue(context, "selected-server");
		return selectedServerIdentifer;
	}	
		
	/**
	 * Resolves the saved server identifier against the servers in the current login response. If
	 * nothing matches, or a free user has a premium server saved, it falls back to
	 * getDefaultServer. The saved identifier itself is left unchanged.
	 */
	public static Server getSelectedServer(Context context) {
		String selectedServerIdentifer = CommonFunctions.getSelectedServerID(context);
		
		Server[] servers = CommonFunctions.getLoginResponse(context).getServers();
		Server selectedServer = null;
		
		// The loop does not break, so if identifiers repeat, the last match wins.
		for (Server server : servers) {
			if (server.identifier.equals(selectedServerIdentifer))
				selectedServer = server;
		}
		
		boolean currentUserIsPremium = CommonFunctions.getLoginResponse(context).isPremium(); 
		
		if (selectedServer == null || (!currentUserIsPremium && selectedServer.isPremium())) {
			selectedServer = CommonFunctions.getDefaultServer(servers, currentUserIsPremium);
		}
		
		
		return selectedServer;
	}
	
	/**
	 * For free users returns the first non-premium server, or the first server if none is free.
	 * Premium users always get the first server.
	 */
	private static Server getDefaultServer(Server[] servers, boolean isPremium) {
		
		if (!isPremium) {
			for (Server server : servers) {
				if (!server.isPremium())
					return server;
			}			
			return servers[0];
		}
		
		return servers[0];
	}


	/**
	 * Only the identifier is saved. getSelectedServer maps it back to a Server from the current
	 * login response.
	 */
	public static void setSelectedServer(Context context, Server server) {
		MySharedPreferences msp = new MySharedPreferences();
		String selectedServer = server.identifier;
		msp.setValue(context, "selected-server", selectedServer);
	}
	
	
	/**
	 * True when an active network exists and is connected or connecting. Having no active network
	 * counts as offline.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		    return true;
		return false;
	}
	
	/**
	 * Brings up the home screen without finishing any activity. NEW_TASK lets this start from a
	 * context that is not an activity.
	 */
	public static void exitApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);		
	}
	
	/**
	 * Always ends with "&app=vit" because isVIT returns true. Version code 42 gives
	 * "?version=42&store=android&ovpn=1&app=vit".
	 */
	public static String getConstantURLParameters(Context context) {
		boolean isVIT = isVIT();
		int appVersionCode = CommonFunctions.getAppVersionCode(context);
		String constantParameters = "?version=" + appVersionCode + "&store=android&ovpn=1";
		if (isVIT)
			constantParameters += "&app=vit";
		else
			constantParameters += "&app=govpn";
		return constantParameters;
	}
	
	/**
	 * A "server.url" system property overrides the built-in default endpoint.
	 */
	public static String getServerURL() {
		return System.getProperty("server.url", "https://api.service.example");
	}
	
	public static int getLoginTimeout() {
		return 15000;
	}
	
	public static int getRegisterTimeout() {
		return 10000;
	}	
	
	public static int getApplySettingTimeout() {
		return 8000;
	}
	
	public static int getForgotPasswordTimeout() {
		return 15000;
	}
	
}
