/*
 * Offers a free gift in return for a review. A tap shows a progress dialog and runs ReviewTask,
 * and a JSON reply with status "success" opens the app's store listing for a result. When the
 * store activity returns with the matching request code, the stored username and password go to
 * Check for a new login and this screen finishes. Any other reply shows one of two failure toasts.
 * The progress field links showLoading to the hideLoading call in the response handler.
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
import android.widget.TextView;
import android.widget.Toast;

import com.torlefen.OnReviewTaskCompleted;
import com.calsato.ReviewTask;
import com.raldelix.CommonFunctions;
import com.raldelix.R;

import org.json.JSONObject;

public class Gift extends Activity{
  ProgressDialog progress;
  private final int marketRequestCode = 1369;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.free_gift);

    setFonts();
  }

  private void setFonts(){
    // The regular weight goes to the title and the light weight to the description.
    Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/SegoeWP-Light.ttf");
    Typeface typeFaceR = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP.ttf");

    TextView free_gift_title = (TextView) findViewById(R.id.free_gift_title);
    free_gift_title.setTypeface(typeFaceR);

    TextView free_gift_desc = (TextView) findViewById(R.id.free_gift_desc);
    free_gift_desc.setTypeface(typeFace);
  }

  public void writeReview(View view){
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
    // Shown before the task starts so the response handler's hideLoading has a dialog to dismiss.
    showLoading();
    ReviewTask reviewTask = new ReviewTask(this, new OnReviewTaskCompleted() {
      @Override
      public void onReviewTaskCompleted(String s) {
        handleInformShareResponse(s);
      }
    });
    reviewTask.execute("http://stackoverflow.com");
  }

  /**
   * Dismisses the dialog before branching so it closes on every path. A status other than
   * "success" shows gift_failed. A null, non-JSON or status-less reply throws and shows
   * gift_failed_retry.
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
      Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The market: scheme is tried first, and when no app can open it the http listing is used
   * instead. Both carry the same request code, so either path ends in onActivityResult.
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
  /**
   * NO_HISTORY and CLEAR_TOP keep Check off the back stack and clear activities above an existing
   * Check. The finish call removes this screen.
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
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    super.onActivityResult(requestCode,resultCode,intent);
    // Only the request code is tested, so coming back from the store for any reason, backing out
    // included, starts the re-login.
    if(requestCode == marketRequestCode) {
      String username = CommonFunctions.getCurrentUsername(this);
      String password = CommonFunctions.getCurrentPassword(this);
      reLogin(username,password);
    }
  }
}
