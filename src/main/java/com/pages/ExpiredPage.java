/*
 * Shows the screen for an expired account and offers four ways out: a help article opened with the
 * stored user data appended, logging out, the premium page, and a review flow. The review flow
 * shows a progress dialog and runs ReviewTask. A JSON reply whose status is "success" opens the
 * store listing with startActivityForResult. When that returns, onActivityResult reads the stored
 * username and password and hands them to Check for a fresh login, then finishes this screen. The
 * progress field is shared by showLoading and hideLoading, so the dialog must be shown before the
 * task's callback dismisses it.
 */
package com.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.torlefen.OnReviewTaskCompleted;
import com.calsato.ReviewTask;
import com.raldelix.CommonFunctions;
import com.raldelix.R;

import org.json.JSONObject;

public class ExpiredPage extends Activity{
  /**
   * Each showLoading call replaces this with a new dialog, and hideLoading dismisses whichever was
   * created last, so hideLoading needs showLoading to have run first because the field starts
   * null.
   */
  ProgressDialog progress;
  /**
   * Both store intents carry this request code, and onActivityResult matches on it to start the
   * re-login.
   */
  private final int marketRequestCode = 1369;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_expired_page);
    setFonts();
  }

  /**
   * Reads the tag of the detector view in the inflated layout, and only a tag equal to "tablet"
   * gives Tablet. A missing view or null tag throws and is swallowed, so every other case, failure
   * included, falls through to Phone.
   */
  private CommonFunctions.DeviceType detectDevice(){
    try {
      View detector = findViewById(R.id.detector);
      String tag = detector.getTag().toString();
      if(tag.equals("tablet")){
        return CommonFunctions.DeviceType.Tablet;
      }
    }catch (Exception ex){}
    return CommonFunctions.DeviceType.Phone;
  }

  private void setFonts(){
    Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP-Light.ttf");
    TextView eLogoutTextView = (TextView)findViewById(R.id.eLogoutTextView);
    TextView eContactSupportTextView = (TextView)findViewById(R.id.eContactSupportTextView);
    TextView eErrorTextView = (TextView)findViewById(R.id.eErrorTextView);
    Button ePremiumButton = (Button) findViewById(R.id.ePremiumButton);
    Button eReviewButton = (Button) findViewById(R.id.eReviewButton);
    eLogoutTextView.setTypeface(typeFace);
    eContactSupportTextView.setTypeface(typeFace);
    eErrorTextView.setTypeface(typeFace);
    ePremiumButton.setTypeface(typeFace);
    eReviewButton.setTypeface(typeFace);
  }

  public void expiredSendMail(View view){
    String userData = CommonFunctions.getUserData(this);
    // The user data is appended directly to the end of the article path with no separator or
    // encoding.
    String websiteForHelp = "http://help.appsupport.example/hc/en-us/articles/200632542-I-get-Account-Expired-how-should-I-expand-my-subscription-"+userData;
    CommonFunctions.openWebsite(websiteForHelp,this);
  }
  /**
   * Clears the session through CommonFunctions.logOut, then closes this screen so it is not left
   * on the stack.
   */
  public void expiredLogOut(View view){
    CommonFunctions.logOut(this);
    finish();
  }
  public void eGoToPremiumPage(View view){
    FlurryAgent.logEvent("Premium Page [Expire page]");
    Intent intent = new Intent(this,PremiumPage.class);
    // The device kind goes to the premium page as the enum's string form under the "device-type"
    // extra.
    intent.putExtra("device-type",detectDevice().toString());
    startActivity(intent);
  }

  public void eWriteReview(View view){
    informShare();
  }
  private void showLoading(){
    progress = new ProgressDialog(this);
    String msg = getResources().getString(R.string.gift_loading);
    progress.setMessage(msg);
    progress.show();
  }
  private void hideLoading(){
    progress.dismiss();
  }
  private void informShare(){
    // The dialog is shown before the task starts, so the callback's hideLoading always finds a
    // dialog to dismiss.
    showLoading();
    // The callback sends the task's result string straight to handleInformShareResponse.
    ReviewTask reviewTask = new ReviewTask(this,new OnReviewTaskCompleted() {
      @Override
      public void onReviewTaskCompleted(String res) {
        handleInformShareResponse(res);
      }
    });
    reviewTask.execute("http://stackoverflow.com");
  }
  /**
   * Dismisses the dialog first so every outcome clears it. A reply such as {"status":"success"}
   * opens the store, and any other status shows the gift_failed toast. A null or non-JSON reply,
   * or one without a status string, throws and shows gift_failed_retry instead.
   */
  private void handleInformShareResponse(String response){
    hideLoading();
    try {
      JSONObject jsonResponse = new JSONObject(response);
      String status = jsonResponse.getString("status");
      if(status.equals("success")){
        openMarket();
      }else{
        String msg = getResources().getString(R.string.gift_failed);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      }
    }catch (Exception ex){
      String msg = getResources().getString(R.string.gift_failed_retry);
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Tries the market: scheme first. If no activity handles it, ActivityNotFoundException falls
   * back to the http listing. Both use the same request code, so either path comes back through
   * onActivityResult.
   */
  private void openMarket(){
    final String appPackageName = "com.raldelix";
    Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
    try {
      startActivityForResult(myAppLinkToMarket, marketRequestCode);
      return;
    } catch (ActivityNotFoundException anfe) {
      startActivityForResult(new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)),marketRequestCode);
    }
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    super.onActivityResult(requestCode,resultCode,intent);
    // Only the request code is checked, so any result code starts the re-login, a cancelled store
    // visit included.
    if(requestCode == marketRequestCode){
      String username = CommonFunctions.getCurrentUsername(this);
      String password = CommonFunctions.getCurrentPassword(this);
      reLogin(username,password);
    }
  }

  /**
   * Starts Check with task "login" and the stored credentials as extras. NO_HISTORY keeps Check
   * out of the back stack once it is left, and CLEAR_TOP removes activities above an existing
   * Check. The finish call closes this screen so back does not return to it.
   */
  private void reLogin(String username,String password){
    Intent intent = new Intent(this, Check.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Bundle bundle = new Bundle();
    bundle.putString("task","login");
    bundle.putString("username",username);
    bundle.putString("password",password);
    intent.putExtras(bundle);
    startActivity(intent);
    finish();
  }

  /**
   * Back exits the app through CommonFunctions.exitApp instead of returning to the previous
   * screen, then closes this activity.
   */
  @Override
  public void onBackPressed() {
    CommonFunctions.exitApp(this);
    this.finish();
  }
}
