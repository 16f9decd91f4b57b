/*
 * Collects an email address and asks ForgotPasswordTask to start a password reset, showing a
 * progress dialog until the task calls back. The reply counts as successful only when it parses as
 * JSON with status "success". Every other outcome, unparseable text included, shows the failure
 * toast.
 */
package com.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlefen.OnForgotPasswordCompleted;
import com.calsato.ForgotPasswordTask;
import com.raldelix.CommonFunctions;
import com.raldelix.R;

import org.json.JSONObject;

public class ForgotPassword extends Activity{
  ProgressDialog progress;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_forgot_password);
    setFonts();
  }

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

    EditText fUsernameBox = (EditText)findViewById(R.id.fUsernameBox);
    TextView fSubmitTextView = (TextView)findViewById(R.id.fSubmitTextView);

    fUsernameBox.setTypeface(typeFace);
    fSubmitTextView.setTypeface(typeFace);
  }

  private void showLoading(){
    progress = new ProgressDialog(this);
    String msg = getResources().getString(R.string.forgot_pass_apply);
    progress.setMessage(msg);
    progress.show();
  }
  private void hideLoading(){
    progress.dismiss();
  }
  private void handleForgotPasswordResponse(String res){
    // The dialog is dismissed before parsing, so it closes whatever the reply holds.
    hideLoading();
    // Starts false so a parse error, a missing status key or any other status leads to the failure
    // message.
    boolean success = false;
    try{
      JSONObject response = new JSONObject(res);
      if(response.getString("status").equals("success")){
        success = true;
      }
    }catch (Exception ex){}
    String msg = "";
    if(success){
      msg = getResources().getString(R.string.reset_password_ok);
    }else{
      msg = getResources().getString(R.string.reset_password_failed);
    }
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  }
  /**
   * Handler for the submit view. The box text is passed as it is, with no trimming or empty check,
   * so an empty box still sends a request.
   */
  public void sendForgotPassword(View view){
    showLoading();
    EditText fUsernameBox = (EditText)findViewById(R.id.fUsernameBox);
    String email = fUsernameBox.getText().toString();

    // The task gets the application context while its callback still runs
    // handleForgotPasswordResponse on this activity.
    ForgotPasswordTask forgotPasswordTask = new ForgotPasswordTask(getApplicationContext(),new OnForgotPasswordCompleted() {
      @Override
      public void onForgotPasswordCompleted(String s) {
        handleForgotPasswordResponse(s);
      }
    },email);

    // The email goes through the constructor, and execute is given an empty string.
    forgotPasswordTask.execute("");
  }
}
