/*
 * Shown after a login reply that counts as a connection error for a user who is already logged in.
 * It applies the light font to its texts and offers four actions. Retry sends the stored username
 * and password to Check as a new login task. Log out clears the session through CommonFunctions.
 * Support opens a help page with user data appended. Back leaves the app. Retry, log out and back
 * each finish this screen.
 */
package com.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raldelix.CommonFunctions;
import com.raldelix.R;

public class ConnectionError extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_connection_error_page);

        setFonts();
	}

    /**
     * Returns Tablet only when the detector view's tag is "tablet"; other tags, or a missing view
     * or tag that throws, give Phone.
     */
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

    private void setFonts()
    {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP-Light.ttf");

        TextView errorTextView = (TextView)findViewById(R.id.ceErrorTextView);
        errorTextView.setTypeface(typeFace);

        Button retryButton = (Button)findViewById(R.id.ceRetryButton);
        retryButton.setTypeface(typeFace);

        TextView contactSupportTextView = (TextView)findViewById(R.id.ceContactSupportTextView);
        contactSupportTextView.setTypeface(typeFace);

        TextView logOutTextView = (TextView)findViewById(R.id.ceLogutTextView);
        logOutTextView.setTypeface(typeFace);
    }


    public void connectionErrorLogOut(View v)
    {
    	CommonFunctions.logOut(this);
        finish();
    }
	
	public void connectionErrorRetry(View v)
    {
		// Retries with the credentials that Check saved on the last successful login rather than
		// asking the user again.
		login(CommonFunctions.getCurrentUsername(this),
              CommonFunctions.getCurrentPassword(this));
	}

    public void connectionErrorSendMail(View v)
    {
        // CommonFunctions.getUserData is appended to the end of the page address before it is
        // opened.
        CommonFunctions.openWebsite("http://support.acme-networks.example/hc/en-us/articles/200663371-It-says-Connection-Error-what-should-I-do-"+CommonFunctions.getUserData(this),this);
    }
	
	private void login(String username,String password)
	{
		Intent intent = new Intent(this,Check.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing Check in the stack, so
        // this retry does not pile new screens on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle b = new Bundle();
        b.putString("task","login"); b.putString("username", username); b.putString("password", password);
        intent.putExtras(b);
    	startActivity(intent);
    	finish();
	}
	
	@Override
	public void onBackPressed()
	{
        // Back leaves the app through CommonFunctions instead of returning to the previous screen.
        CommonFunctions.exitApp(this);
        finish();
	}
	
	
}
