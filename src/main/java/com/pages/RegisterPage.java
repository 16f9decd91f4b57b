/*
 * Registration screen that validates an email and password locally and, when they pass, hands them
 * to the Check activity with task "register". Checks run in a fixed order (email format, password
 * match, then length), and the first one that fails picks the toast message. onStart refills the
 * fields when the launching intent is flagged "register-failed" and opens an analytics session
 * that onStop closes. Back leads to the home screen rather than an earlier page.
 */
package com.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.raldelix.CommonFunctions;
import com.raldelix.EmailValidator;
import com.raldelix.R;

public class RegisterPage extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_register_page);
		
		LinearLayout registerLinearLayout = (LinearLayout) findViewById(R.id.rButton);
		registerLinearLayout.setOnClickListener(registerHandler);
		
		TextView loginTextView = (TextView)findViewById(R.id.rLoginTextView);
		loginTextView.setOnClickListener(loginHandler);

		setFonts();
	}

	/**
	 * A "tablet" tag on the detector view gives Tablet; any other tag gives Phone, as does a
	 * missing view or tag caught as an exception.
	 */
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
	private void setFonts(){
		
		Typeface typeFace=Typeface.createFromAsset(getAssets(),"fonts/SegoeWP-Light.ttf"); 
		EditText rUsernameEditText = (EditText)findViewById(R.id.rUsernameBox);
		EditText rPasswordEditText = (EditText)findViewById(R.id.rPasswordBox);
		TextView rRegisterTextView = (TextView)findViewById(R.id.rRegisterTextView);
		TextView rLoginTextView = (TextView)findViewById(R.id.rLoginTextView);
		
		rRegisterTextView.setTypeface(typeFace);
		rUsernameEditText.setTypeface(typeFace);
		rPasswordEditText.setTypeface(typeFace);
		rLoginTextView .setTypeface(typeFace);
		
	}
	
	View.OnClickListener registerHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	EditText usernameEditText  = (EditText) findViewById(R.id.rUsernameBox);
        	String email = usernameEditText.getText().toString();
        	EditText passwordEditText  = (EditText) findViewById(R.id.rPasswordBox);
        	String password = passwordEditText.getText().toString();
        	
        	// With no confirm box on the form, the password serves as its own confirmation, so the
        	// match check always passes on this path.
        	String confirmPassword = password;
        	if(CommonFunctions.isOnline(getApplicationContext()))
        		register(email,password,confirmPassword);
        	else
        		Toast.makeText(RegisterPage.this, getResources().getString(R.string.internet_unavailable), Toast.LENGTH_LONG).show();
        }
        
	};
	
	View.OnClickListener loginHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	goTologinPage();
        }
	};
	private void goTologinPage(){
		Intent intent = new Intent(getApplicationContext(), LoginPage.class);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// Launches the home screen as a new task and finishes this activity instead of returning
		// to an earlier screen.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        finish();
	}
	
	
	enum LocalRegisterStatus {OK,PasswordNotMatch,PasswordShort,EmailInvalid};
	
	private boolean checkEamilFormat(String email)
	{
		EmailValidator emailValidator = new EmailValidator();
		return emailValidator.validate(email);
	}
	/**
	 * Returns the first failure in order. For a valid email with password "abcd", the match check
	 * passes and length 4 is under 5, giving PasswordShort; "abcde" gives OK.
	 */
	private LocalRegisterStatus checkRegisterFields(String email,String password,String confirmPassowrd){
		if(!checkEamilFormat(email))
			return LocalRegisterStatus.EmailInvalid;
		else if(!password.equals(confirmPassowrd))
			return LocalRegisterStatus.PasswordNotMatch;
		else if(password.length()<5)
			return LocalRegisterStatus.PasswordShort;
		else
			return LocalRegisterStatus.OK;
	}
	
	private void register(String email,String password, String confirmPassword){
		LocalRegisterStatus status = checkRegisterFields(email,password,confirmPassword);
		if(status.equals(LocalRegisterStatus.OK)){
			Intent intent = new Intent(this, Check.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			Bundle bundle=new Bundle();
			bundle.putString("task", "register");
	        bundle.putString("username", email);
	        bundle.putString("password", password);
	        bundle.putString("confirm-password", confirmPassword);
	        intent.putExtras(bundle);
			// finish comes before startActivity; the launch still happens because finish only
			// marks the activity to end.
			finish();
			startActivity(intent);
			
			
		}
		else{
			// Starts empty, but every non-OK status sets a message below.
			String message="";
			if(status.equals(LocalRegisterStatus.EmailInvalid))
				message = getResources().getString(R.string.email_invalid_format);
			else if(status.equals(LocalRegisterStatus.PasswordNotMatch))
				message = getResources().getString(R.string.passwords_not_match);
			else if(status.equals(LocalRegisterStatus.PasswordShort))
				message = getResources().getString(R.string.password_short);
			Toast.makeText(getApplicationContext(), message,Toast.LENGTH_LONG).show();
			
		}
	}
	@Override
	protected void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, CommonFunctions.getFlurryKey());
		
		try{
			Intent intent = this.getIntent();
			Bundle bundle = intent.getExtras();
			// getExtras returns null when no extras were sent; that NullPointerException is caught
			// and the fields stay as they are.
			boolean afterRegisterFailed = bundle.getBoolean("register-failed");
			if(afterRegisterFailed)
			{
				String u = bundle.getString("username");
				String p = bundle.getString("password");
						
				// A null value or the literal "empty" leaves the field untouched rather than
				// clearing it.
				if(u != null && !u.equals("empty")){
					TextView usernameEdit  = (TextView) findViewById(R.id.rUsernameBox);
					usernameEdit.setText(u);
					
				}
				
				if(p != null && !p.equals("empty")){
					TextView passwordEdit  = (TextView) findViewById(R.id.rPasswordBox);
					passwordEdit.setText(p);
				}
			}
		}
		catch(Exception e){}
	}
	
	@Override
	protected void onStop(){
		// Closes the analytics session opened in onStart, so each start has one matching end.
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
