/*
 * Settings screen that applies a custom font to four labels and offers logout, an FAQ page and a
 * support page. onCreate inflates the layout before calling setFontFaces, which looks up the
 * labels. Each public method taking a View fits the signature of a layout onClick handler.
 */
package com.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raldelix.CommonFunctions;
import com.raldelix.R;

public class SettingPage extends Activity {

	private String sessionID;
	private boolean adBlocker;
	private boolean compression;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_page);
		// This must come after setContentView, because findViewById returns null before the layout
		// exists and setTypeface would then throw.
		setFontFaces();
	}

	public void setFontFaces(){
		// The font file is loaded from the app's assets folder by this relative path.
		Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/SegoeWP-Light.ttf");

		TextView connectTextView = (TextView) findViewById(R.id.connectTextview);
		TextView faqTextView = (TextView) findViewById(R.id.faqTextView);
		TextView WiFiTextView = (TextView) findViewById(R.id.WiFiTextView);
		TextView contactSupportTextView = (TextView) findViewById(R.id.contactSupportTextView);
		
		connectTextView.setTypeface(typeFace);
		faqTextView.setTypeface(typeFace);
		WiFiTextView.setTypeface(typeFace);
		contactSupportTextView.setTypeface(typeFace);
	}
	
	public void logOut(View v){
		// Logs out through CommonFunctions, then finishes this screen so it leaves the back stack.
		CommonFunctions.logOut(this);
		finish();
	}
	
	public void goToFAQPage(View v){
		goToFAQPage();
	}
	
	private void goToFAQPage(){
		Intent intent = new Intent(this, FAQ.class);
		startActivity(intent);
	}
	
	public void openMailClient(View v){
		// Opens a support page whose address is the fixed support URL with
		// CommonFunctions.getUserData(this) appended.
		CommonFunctions.openWebsite("http://support.service.example" + CommonFunctions.getUserData(this), this);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		getIntent();
	}
}
