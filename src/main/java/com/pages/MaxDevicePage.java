/*
 * Screen for the maximum-device case: an error text, a contact-support button and a logout text
 * share one light typeface. Its click handlers open a support web page, log the user out, or exit
 * the app.
 */
package com.pages;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raldelix.CommonFunctions;
import com.raldelix.R;

public class MaxDevicePage extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_max_device_page);
	
		setFonts();
	}

	private CommonFunctions.DeviceType detectDevice() {
		try {
			View view = findViewById(R.id.detector);
			String tag = view.getTag().toString();
			if (tag.equals("tablet"))
				return CommonFunctions.DeviceType.Tablet;
			else
				// must be phone
				return CommonFunctions.DeviceType.Phone;
		} catch (Exception e) {
			return CommonFunctions.DeviceType.Phone;
		}
	}

	private void setFonts() {

		TextView mdErrorTextView = (TextView) findViewById(R.id.mdErrorTextView);
		Button mdContactSupportButton = (Button) findViewById(R.id.mdContactSupportButton);
		TextView mdLogoutTextView = (TextView) findViewById(R.id.mdLogoutTextView);

		Typeface typeFaceL = Typeface.createFromAsset(getAssets(),
				"fonts/SegoeWP-Light.ttf");
		mdErrorTextView.setTypeface(typeFaceL);
		mdContactSupportButton.setTypeface(typeFaceL);
		mdLogoutTextView.setTypeface(typeFaceL);
	}

	/**
	 * Opens a web page rather than composing mail; the result of CommonFunctions.getUserData is
	 * appended directly to the end of the support address.
	 */
	public void maxDeviceSendMail(View view) {
		CommonFunctions
				.openWebsite(
						"http://support.app-vendor.example/hc/en-us/articles/200663441-I-get-Maximum-Device-Reached-what-does-it-mean-"
								+ CommonFunctions.getUserData(this), this);
	}

	/**
	 * Logs out through CommonFunctions, then finishes so this page does not stay on the back
	 * stack.
	 */
	public void maxDeviceLogOut(View view) {
		CommonFunctions.logOut(this);
		finish();
	}

	@Override
	public void onBackPressed() {
		// finish follows exitApp so this activity ends in any case.
		CommonFunctions.exitApp(this);
		finish();
	}

}
