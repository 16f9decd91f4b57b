/*
 * Shows a spinning progress screen while it runs one login or register request, chosen by the
 * "task" extra, and then sends the user on according to the server's JSON reply. A login reply
 * with status "success" is stored through CommonFunctions and then checked for simultaneous use
 * and expiry; the outcome selects the main, expired, max-device, login or connection-error page. A
 * successful registration starts a login with the same credentials. A failed one returns to the
 * register page. The activity finishes after each login outcome, on back and when the user leaves.
 * Pending tasks are cancelled on back and when the user leaves.
 */
package com.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.LoginResponse;
import com.torlefen.OnLoginCompleted;
import com.torlefen.OnRegisterCompleted;
import com.calsato.LoginTask;
import com.calsato.RegisterTask;
import com.raldelix.CommonFunctions;
import com.raldelix.R;

import de.blinkt.openvpn.core.OpenVPNService;

import org.json.JSONArray;
import org.json.JSONObject;

public class Check extends Activity
{
	/**
	 * Both tasks are kept in fields so onBackPressed and onUserLeaveHint can cancel whichever
	 * request is running.
	 */
	LoginTask loginTask;
	RegisterTask registerTask;
	
	enum RegisterError
	{
		RecordFound,
		PasswordNotMatch,
		Unknown
	}

    enum LoginStatus
    {
        OK,
        Epired,
        SimultenousMaxReached,
        ConnectionError,
        UserPassInvalid
    }



    /**
     * Set on the first dispatch and never cleared, so this activity instance starts at most one
     * request from its extras.
     */
    boolean inProgress=false;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);

        setContentView(R.layout.new_check_page);

		Intent in = getIntent();
		Bundle b = in.getExtras();
        
        handleDispatcher(b);

        ImageView image = (ImageView)findViewById(R.id.loadingImage);


        // Spins the loading image a full turn every 5000 ms around its centre, repeating until the
        // activity goes away.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(5000);

// Start animating the image
        image.startAnimation(anim);

        setFonts();

	}

    private void setFonts()
    {
        Typeface typeFaceL = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP-Light.ttf");

        TextView checkingTextView = (TextView)findViewById(R.id.checkingTextView);
        checkingTextView.setTypeface(typeFaceL);
    }

    private CommonFunctions.DeviceType detectDevice()
    {
        try {
            View view = findViewById(R.id.detector);
            String viewTag = view.getTag().toString();
            if (viewTag.equals("tablet"))
                return CommonFunctions.DeviceType.Tablet;

        } catch (Exception ex) {

        }

        return CommonFunctions.DeviceType.Phone;
    }

    private void handleDispatcher(Bundle b)
    {
        if(!inProgress)
        {

            inProgress=true;

            String task =b.getString("task");

            // Only "login" and "register" start work; any other task value leaves the screen
            // spinning with inProgress already set.
            if (task.equals("login"))
            {
                String username = b.getString("username");
                String password = b.getString("password");
                doLogin(username, password);

            }
            else if(task.equals("register"))
            {
                String username = b.getString("username");
                String password = b.getString("password");
                String confirmPassword = b.getString("confirm-password");
                doRegister(username, password, confirmPassword);
            }

        }
    }


	private void doLogin(final String username,final String password)
	{
		// The callback captures the credentials so handleLoginResponse can save them on success or
		// hand them back to the login page.
		loginTask = new LoginTask(Check.this, new OnLoginCompleted() {
			@Override
			public void onLoginCompleted(String result) {
				// The credentials are passed along so a successful login can store them, or a
				// failed one can prefill the login page.
				handleLoginResponse(result, username ,  password);
			}
		}, username , password);
        loginTask.execute("http://stackoverflow.com");
	}
	
	private void doRegister(final String username, final String password,final String confirmPassword)
	{
		// Uses the application context, while the login task gets the activity itself.
		registerTask = new RegisterTask(getApplicationContext(), new OnRegisterCompleted() {
			
			@Override
			public void onRegisterCompleted(String result) {
				handleRegisterResponse(result,username,password);
			}
		}, username, password, confirmPassword);
        registerTask.execute("yaali");
	}
	

	/**
	 * This method and the two below add FLAG_ACTIVITY_NEW_TASK, and the caller finishes this
	 * activity after starting the next page.
	 */
	private void goToConnectionErrorPage()
	{
		Intent intent =  new Intent(this,ConnectionError.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void goToExpirePage()
	{
		Intent intent =  new Intent(this,ExpiredPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void goToMaxDevicePage()
	{
		Intent intent =  new Intent(this,MaxDevicePage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);	
	}

    /**
     * Copies the two device settings into CommonFunctions: a value of "1" means on, and any other
     * string means off. If deviceConfig or either key is missing, the exception is swallowed and
     * the earlier settings stay untouched.
     */
    private void setConfigParameters(JSONObject responseObject)
    {
        try
        {
            JSONObject configObject = responseObject.getJSONObject("deviceConfig");
            String adblocker = configObject.getString("adblocker");
            String compression = configObject.getString("compression");

            if (adblocker.equals("1"))
                CommonFunctions.setAdblocker(true);
            else
                CommonFunctions.setAdblocker(false);

            if (compression.equals("1"))
                CommonFunctions.setCompression(true);
            else
                CommonFunctions.setCompression(false);


        }
        catch (Exception ex)
        {
            //Do Nothing
        }
    }


    private void goToMainPage(String loginResponse)
    {
        try
        {
            // If the stored reply fails to parse here, no page is started, yet handleLoginResponse
            // still finishes this activity.
            JSONObject obj = new JSONObject(loginResponse);
            setConfigParameters(obj);
            Intent intent =  new Intent(this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception ex)
        {
            //Do Nothing
        }

    }

    /**
     * This function will check viability of user in terms of having to check
     * simultaneous requirement and expiration.
     * @param loginResponse The response got from portal.
     * @return The login status of the user.
     */
    private LoginStatus checkUserStatus(LoginResponse loginResponse)
    {
        // A reached device limit takes priority over expiry. For example, an expired account at
        // its device limit reports SimultenousMaxReached.
        LoginStatus status=LoginStatus.OK;

        boolean simultenousMaxReached=checkSimul(loginResponse);
        boolean expired=checkExpiration(loginResponse);

        if(simultenousMaxReached)
            status=LoginStatus.SimultenousMaxReached;

        else if(expired)
            status = LoginStatus.Epired;

        return status;
    }

    private boolean checkExpiration(LoginResponse loginResponse)
    {
        return loginResponse.expire;
    }

    /**
     * The limit counts as reached when current use equals or exceeds the maximum. For example, max
     * 2 and current 2 gives true, and max 0 is reached for any non-negative count.
     */
    private boolean checkSimul(LoginResponse loginResponse)
    {
        int max = loginResponse.maxSimultaneousUse;
        int current = loginResponse.simultaneousUse;

        if(max<=current)
            return true;

        else
            return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    
    /**
     * This function handle and analyze login response and attempt
     * to recognize status of user. 
     * @param result The result from server.
     */
    private LoginStatus checkLoginStatus(String result,String username,String password)
    {
        // Stays ConnectionError when the reply is not JSON, lacks "status", has a status other
        // than "success" or "failed", or throws during the success steps.
        LoginStatus loginStatus= LoginStatus.ConnectionError;
        
        try
        {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if(status.equals("success"))
            {
                // Order matters: the server message is shown and the VPN state and login data are
                // stored before the status check, so they are saved even when the account turns
                // out to be expired or at its device limit.
                handleLoginMessage(jObject);
                LoginResponse loginResponse =new LoginResponse(result);
                setVPNStatus(loginResponse);
                saveLoginData(username, password, result);
                loginStatus = checkUserStatus(loginResponse);
            }
            else if(status.equals("failed"))
            {
                Toast.makeText(this,getResources().getString(R.string.user_pass_wrong),Toast.LENGTH_LONG).show();
                loginStatus = LoginStatus.UserPassInvalid;
            }
        }
        catch (Exception ex)
        {
            loginStatus =LoginStatus.ConnectionError;
        }

        return loginStatus;
    }
	
	private void handleLoginResponse(String result,String username,String password)
	{
        LoginStatus loginStatus = checkLoginStatus(result, username, password);

		// Each branch starts at most one page, and the finish call at the end runs for every
		// status.
		if(loginStatus.equals(LoginStatus.OK))
        {
			goToMainPage(result);
        }
		else if(loginStatus.equals(LoginStatus.Epired))
        {
			goToExpirePage();
        }
		else if(loginStatus.equals(LoginStatus.SimultenousMaxReached))
		{
		    // The VPN status was written from this same reply by setVPNStatus. If this device is
		    // already connected, it is taken to hold one of the counted sessions, so the user
		    // still reaches the main page.
		    if(CommonFunctions.getVPNStatus(this).equals("CONNECTED"))
		    {
		        goToMainPage(result);
		    }
		    else
		    {
		        goToMaxDevicePage();
		    }
		}
		else if(loginStatus.equals(LoginStatus.UserPassInvalid))
        {
            // checkLoginStatus has already shown the wrong-password toast. "empty" is passed in
            // place of the wrong password so the login page does not refill it.
            goToLoginPage(username, "empty");
        }
        else if(loginStatus.equals(LoginStatus.ConnectionError))
        {
            // A user already marked as logged in gets the retry page; a first-time login returns
            // to the login page with the typed credentials and a toast.
            if(isLogin())
                goToConnectionErrorPage();
            else
            {
                Toast.makeText(this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                goToLoginPage(username,password);
            }
        }
		finish();
	}

    /**
     * This function handle the message, which comes from the server.
     * @param jObject The json Object of response.
     */
    private void handleLoginMessage(JSONObject jObject)
    {
        // A missing "message" key is ignored, and an empty message shows no toast.
        try
        {
            String message = jObject.getString("message");
            if (!message.equals(""))
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Save login data for future use.
     */
    private void saveLoginData(String username , String password , String loginResponse){
        // These stored values are what isLogin, the retry on the connection-error page and other
        // pages' reads of the login response later rely on.
        CommonFunctions.setIsLogin(this, true);
        CommonFunctions.setCurrentUsername(this, username);
        CommonFunctions.setCurrentPassword(this, password);
        CommonFunctions.setLoginResponse(this, loginResponse);
    }


    /**
     * Any state other than connected is stored as "DISCONNECTED"; handleLoginResponse compares the
     * stored value with "CONNECTED".
     */
    private void setVPNStatus(LoginResponse loginResponse)
    {
        if(loginResponse.isConnected())
            CommonFunctions.setVPNStatus(this, "CONNECTED");
        else
            CommonFunctions.setVPNStatus(this, "DISCONNECTED");
    }



    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Leaving the app, for example by pressing Home, ends the check screen and its request
        // instead of leaving them half-finished.
        if (loginTask != null) loginTask.cancel(true);
        if (registerTask != null) registerTask.cancel(true);
        finish();
    }


    /**
     * Builds the intent from the runtime class of the given instance, so the instance only serves
     * to name the target page.
     */
    private void goTo(Activity activity)
    {
        Intent i = new Intent(this,activity.getClass());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

	private void handleRegisterResponse(String result,String username,String password)
	{
		
		
		// The defaults cover a reply whose status is neither "success" nor "failed": no toast is
		// shown and the register page reopens with the typed credentials.
		boolean successfully=false;
		String toastText="";
		RegisterError registerError=RegisterError.Unknown;

		try
		{
			JSONObject jObject = new JSONObject(result);
			String status = jObject.getString("status");
			if(status.equals("success"))
			{
				successfully=true;
				try
				{
					// The congratulation text is optional; if it is missing, the toast is skipped
					// and the login still follows.
					toastText = jObject.getString("congratulationPage");
				}
				catch(Exception ex)
				{
										
				}
			}
			else if(status.equals("failed"))
			{
				// Reparses the raw reply to classify the error; only RecordFound gets its own
				// toast text.
				registerError=checkError(result);
				
				if(registerError.equals(RegisterError.RecordFound))
					toastText=getResources().getString(R.string.username_exist);
				
			}
				
		} 
		catch (Exception ex) 
		{
			// Covers unparsable replies and a missing "status"; registerError stays Unknown, so
			// the register page reopens with the typed credentials.
			toastText=getResources().getString(R.string.connection_error);
		}

		if(!toastText.equals(""))
			Toast.makeText(this,toastText, Toast.LENGTH_LONG).show();


		if(successfully)
		{
			// A successful registration goes straight into a login with the same credentials,
			// reusing this screen and its spinner.
			doLogin(username,password);
		}
		else
		{
			// When the username already exists, the register page receives "empty" for both fields
			// rather than the rejected values.
			if(!registerError.equals(RegisterError.RecordFound))
				goToRegisterPage(username,password);

			else
				goToRegisterPage("empty","empty");
		}
	}
	
	
	private void goToRegisterPage(String username,String password)
	{
		Intent intent = new Intent(this,RegisterPage.class);
		// The "register-failed" flag goes with every return to the register page, whatever the
		// reason.
		Bundle b = new Bundle();b.putBoolean("register-failed", true);
		b.putString("username", username);b.putString("password", password);
		intent.putExtras(b);intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Returns RecordFound if the first username error is "recordFound", otherwise PasswordNotMatch
	 * if the first confirm-password error is "not_the_same", and otherwise Unknown.
	 */
	private RegisterError checkError(String result)
	{
		RegisterError e=RegisterError.Unknown;
		
		try 
		{		
			
			JSONObject jObject = new JSONObject(result);
			JSONObject subJ = jObject.getJSONObject("errors");
			
			// Both arrays must exist; if either key is absent, getJSONArray throws and the result
			// is Unknown. An empty array only leaves that error string empty.
			JSONArray jUsernameErrors = subJ.getJSONArray("username");
			JSONArray jConfirmPasswordErrors = subJ.getJSONArray("confirm_password");
			
			String usernameError="" , confirmPasswordError="";
			
			try 
			{
				usernameError = jUsernameErrors.getString(0); 	
			} 
			catch (Exception ex) 
			{
				
			}
			
			try 
			{
				confirmPasswordError = jConfirmPasswordErrors.getString(0); 
			} 
			catch (Exception ex) 
			{
				
			}
			
		
			
			if(usernameError.equals("recordFound"))
				e=RegisterError.RecordFound;
			
			else if(confirmPasswordError.equals("not_the_same"))
				e=RegisterError.PasswordNotMatch;
			
			else 
				e=RegisterError.Unknown;
			
		} 
		catch (Exception ex) 
		{
			e=RegisterError.Unknown;	
		}
		
		
		return e;
		
	}
	
	@Override
	public void onBackPressed()
	{
		// Cancels the task and aborts its HTTP post; exceptions are swallowed so the back action
		// always completes.
		if(loginTask!=null)
			
			try
			{
				loginTask.cancel(true);
	            loginTask.httppost.abort();
			}
			catch(Exception ex)
			{
				
			}
		
		if(registerTask!=null)
			
			try
			{
				registerTask.cancel(true);
				registerTask.httppost.abort();
			}
			catch(Exception ex)
			{
				
			}
		
		
		
		// Without stored login data the user goes back to the login page with both fields set to
		// "empty"; with it, the device's home screen is shown.
		if(!isLogin())
			goToLoginPage("empty", "empty");
		
		
		else
			exit();

		
		// super.onBackPressed is not called, so this finish is what closes the screen after either
		// branch.
		finish();
	}

	
	private void exit()
	{
		// A MAIN intent with the HOME category shows the launcher and sends the app to the
		// background without ending its process.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	
	private boolean isLogin()
	{
		return CommonFunctions.isLogin(this);
	}
	
	private void goToLoginPage(String username , String password)
	{
		try
		{		
			 // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, which is added
			 // below; any exception while launching is swallowed.
			 Intent intent = new Intent(getApplicationContext(),LoginPage.class);
	         Bundle b = new Bundle();b.putBoolean("login-failed", true);
	         b.putString("username", username);b.putString("password", password); 	         
	         intent.putExtras(b);intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	         getApplicationContext().startActivity(intent);
		}
		catch(Exception ex)
		{
	
		}
	}

    @Override
    protected void onResume()
    {
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        super.onResume();
    }
    
    private void cancelRequest()
    {
        loginTask.httppost.abort();
    }
}
