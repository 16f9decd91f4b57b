/*
 * Login screen that forces an English locale, styles its fields, and passes credentials to the
 * Check activity, which performs the actual sign-in. In onStart it first starts a GCM registration
 * task if no notification token is stored. If CommonFunctions reports an existing login, it then
 * replays the saved username and password through login(), which also finishes this screen. The
 * login button sends the typed credentials the same way, but only after a connectivity check. An
 * intent flagged "login-failed" refills the form, and an analytics session runs from onStart to
 * onStop.
 */
package com.pages;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.raldelix.CommonFunctions;
import com.raldelix.GCMRegisterTask;
import com.raldelix.MySharedPreferences;
import com.raldelix.R;

import java.util.Locale;

public class LoginPage  extends Activity
{
	/**
	 * Sets the process default locale to English and applies a new Configuration carrying it to
	 * the application resources, so later resource lookups resolve against English.
	 */
	private void disableLocalization() {
		Resources res = this.getApplicationContext().getResources();
        Locale locale = new Locale("en");
		Locale.setDefault(locale);	        
		Configuration config = new Configuration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before setContentView so the layout is inflated with the English configuration
		// already applied.
		disableLocalization();
		setContentView(R.layout.new_login_page);
		
		LinearLayout loginLinearLayout = (LinearLayout) findViewById(R.id.lLoginLinearLayout);
		loginLinearLayout.setOnClickListener(loginHandler);
		
		
		TextView registerTextView = (TextView)findViewById(R.id.lRegisterTextView);
		registerTextView.setOnClickListener(registerHandler);
		
		setFonts();
	    setUnderLine();
		
	}
	
	private CommonFunctions.DeviceType detectDevice()
	{
	    try 
	    {
	    	View view = findViewById(R.id.detector);
	    	String tag = view.getTag().toString();
	    	if(tag.equals("tablet"))
	    		return CommonFunctions.DeviceType.Tablet;
	    	else // must be phone
	    		return CommonFunctions.DeviceType.Phone;
	    }
	    catch(Exception e)
	    {
	    	return CommonFunctions.DeviceType.Phone;
	    }
    
	}
	
	private void setUnderLine()
	{
		TextView textView = (TextView)findViewById(R.id.lForgotPasswordTextView);
		// ORs the underline bit into the current paint flags so any flags already set stay on.
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);	
	}
	
	private void setFonts()
	{
		Typeface typeFace=Typeface.createFromAsset(getAssets(),"fonts/SegoeWP-Light.ttf"); 
		EditText lUsernameEditText = (EditText)findViewById(R.id.lUsernameBox);
		EditText lPasswordEditText = (EditText)findViewById(R.id.lPasswordBox);
		TextView lRegisterTextView = (TextView)findViewById(R.id.lRegisterTextView);
		TextView lForgotPasswordTextView = (TextView)findViewById(R.id.lForgotPasswordTextView);
		TextView lLoginTextView = (TextView)findViewById(R.id.lLoginTextView);
		
		lUsernameEditText.setTypeface(typeFace);
		lPasswordEditText.setTypeface(typeFace);
		lRegisterTextView.setTypeface(typeFace);
		lForgotPasswordTextView.setTypeface(typeFace);
		lLoginTextView.setTypeface(typeFace);
		
	}
	
	@Override
	public void onStart()
	{
	       super.onStart();
	       FlurryAgent.onStartSession(this, CommonFunctions.getFlurryKey());
	       
	       checkUDPavailablity();
	       checkNotificationID();
	       
	       // Credentials are read back from MySharedPreferences; login() then starts Check and
	       // finishes this activity, though the rest of onStart still runs.
	       if(isLogin())
	       {
	    	   MySharedPreferences sharedPreferences = new MySharedPreferences();
	    	   String username = sharedPreferences.getValue(getApplicationContext(), "username");
	    	   String password = sharedPreferences.getValue(getApplicationContext(), "password");
	    	   login(username,password);
	       }
	       
	       Intent intent = this.getIntent();	       
	       reFillFields(intent);

	}
	
	private void checkUDPavailablity() {
	}
	
	@Override
	public void onResume()
	{
	       super.onResume();
	       
	}
	
	/**
	 * Fills the boxes only when the extra login-failed is true, and the literal "empty" clears a
	 * field instead of being shown. With no extras, getExtras returns null; that
	 * NullPointerException, like a null username or password reaching equals, is swallowed and
	 * ends the refill.
	 */
	private void reFillFields(Intent intent){
		try{
			Bundle bundle = intent.getExtras();
			boolean afterLoginFailed = bundle.getBoolean("login-failed");
			if(afterLoginFailed)
			{
				String u = bundle.getString("username");
				String p = bundle.getString("password");
				TextView usernameEdit  = (TextView) findViewById(R.id.lUsernameBox);
				if(!u.equals("empty"))
					usernameEdit.setText(u);
				else
					usernameEdit.setText("");
				
				TextView passwordEdit  = (TextView) findViewById(R.id.lPasswordBox);
				if(!p.equals("empty"))
					passwordEdit.setText(p);
				else
					passwordEdit.setText("");
				
			}
			
		}
		catch(Exception e){}
		
	}
	
	/**
	 * Registration starts only when the stored "new-notification-token" equals the empty string;
	 * any other stored value skips it.
	 */
	private void checkNotificationID(){
		MySharedPreferences sharedPreferences = new MySharedPreferences();
		String notificationID = sharedPreferences.getValue(LoginPage.this, "new-notification-token");
		if(notificationID.equals("")){
			new GCMRegisterTask(LoginPage.this).execute("yaali");
		}
	}
	
	private void resetOfferDisplayed(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("offer-shown", false);
		editor.commit();
	}
	
	View.OnClickListener registerHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	goToRegisterPage();
        }
	};
	
	/**
	 * Reads both boxes at click time; when CommonFunctions.isOnline is false, only the
	 * internet_unavailable toast is shown and no login starts.
	 */
	View.OnClickListener loginHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	EditText usernameEditText  = (EditText) findViewById(R.id.lUsernameBox);
        	String username = usernameEditText.getText().toString();
        	EditText passwordEditText  = (EditText) findViewById(R.id.lPasswordBox);
        	String password = passwordEditText.getText().toString();
        	
        	if(CommonFunctions.isOnline(getApplicationContext()))
        		login(username,password);
        	else
        		Toast.makeText(LoginPage.this, getResources().getString(R.string.internet_unavailable), Toast.LENGTH_LONG).show();
        }
	};
	
	/**
	 * Public with a single View parameter, the shape an android:onClick attribute in a layout
	 * requires.
	 */
	public void forgotPassword(View view){
		goToForgotPasswordPage();
	}
	
	private void goToForgotPasswordPage(){
		Intent intent = new Intent(this, ForgotPassword.class);
		startActivity(intent);
	}
	
	private void goToRegisterPage(){
		Intent intent = new Intent(this, RegisterPage.class);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		CommonFunctions.exitApp(this);
	}
	
	private boolean isLogin(){
		return CommonFunctions.isLogin(this);
	}
	
	/**
	 * NO_HISTORY keeps Check out of the back stack once it is left, and CLEAR_TOP clears
	 * activities above an existing Check. finish() removes this screen so that Back does not
	 * return to it.
	 */
	private void login(String username,String password){
		Intent intent = new Intent(this, Check.class);	
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Bundle bundle=new Bundle();
		bundle.putString("task", "login");
        bundle.putString("username", username);
        bundle.putString("password", password);
        intent.putExtras(bundle);
      	
		startActivity(intent);
		finish();
	}
	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
