/*
 * Lists server locations through LocationAdapter and lets the user pick one, saving it with
 * CommonFunctions.setSelectedServer. Each row's tag holds its Server, and a tick image marks the
 * chosen row. Premium servers can be picked only by premium users, and anyone else gets a toast.
 * The upgrade box is hidden for premium users. When the VPN status is anything but DISCONNECTED at
 * the time of a pick, a notice about changing location while connected is shown.
 */
package com.pages;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zalritra.Server;
import com.raldelix.CommonFunctions;
import com.raldelix.LocationAdapter;
import com.raldelix.R;

public class LocationPage extends ListActivity{

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_location_page);
    setList();

    handlePremiumBox();
  }

  @Override
  public void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, CommonFunctions.getFlurryKey());
    setFonts();
  }

  /**
   * The premium flag comes from the stored login response and is read only in onCreate, so it is
   * not checked again on resume.
   */
  private void handlePremiumBox(){
    LinearLayout locationBox = (LinearLayout)findViewById(R.id.locationBox);
    boolean premium = CommonFunctions.getLoginResponse(this).isPremium();
    if(premium){
      locationBox.setVisibility(View.GONE);
    }
  }

  public void setFonts(){
    TextView locationTitle = (TextView) findViewById(R.id.locationTitle);
    Typeface typeFaceR = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP.ttf");
    locationTitle.setTypeface(typeFaceR);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private void setList() {
    LocationAdapter locationAdapter = new LocationAdapter(this);
    setListAdapter(locationAdapter);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Relies on the adapter tagging each row view with its Server, and the cast fails otherwise.
    Server selectedServer = (Server) v.getTag();
    boolean premiumUser = CommonFunctions.getLoginResponse(this).isPremium();
    // Free servers are open to everyone and premium servers only to premium users. For example, a
    // premium server tapped by a non-premium user falls to the else branch.
    if (!selectedServer.isPremium() || premiumUser) {
      FlurryAgent.logEvent("Available server selected ]" + selectedServer.location + "]");
      // Clears the tick on every attached row before showing it on the tapped one. Only the child
      // views currently attached to the list are reset.
      unSelectOther(l);
      setAsSelectedServer(v);
      saveLocation(selectedServer);

      // The status check runs after the pick is saved. If getVPNStatus throws or returns null, the
      // exception is swallowed and no notice is shown.
      try{
        String status = CommonFunctions.getVPNStatus(this);
        if(!status.equals("DISCONNECTED")){
          //changed location after connection was active.
          String msg = getResources().getString(R.string.location_change_after_connecting);
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
      }catch (Exception ex){}

    } else {
      FlurryAgent.logEvent("Unavailable server selected [" + selectedServer.location +"]");
      CommonFunctions.showOnlyPremiumToast(this);
    }
  }

  private void setAsSelectedServer(View v) {
    ImageView tickImageView = (ImageView) v.findViewById(R.id.tickImageView);
    tickImageView.setVisibility(View.VISIBLE);
  }

  private void unSelectOther(ListView l) {
    ImageView tickImageView;
    View otherView;
    int childsC = l.getChildCount();

    for (int i = 0; i < childsC; i++) {
      otherView = l.getChildAt(i);
      tickImageView = (ImageView) otherView.findViewById(R.id.tickImageView);
      tickImageView.setVisibility(View.INVISIBLE);
    }
  }

  public void dGoToPremiumPage(View view){
    FlurryAgent.logEvent("Premium Page [location]");
    Intent intent = new Intent(this,PremiumPage.class);
    // Always sends "Phone" as the device kind, with no detector tag read here.
    intent.putExtra("device-type","Phone");
    startActivity(intent);
  }

  private void saveLocation(Server server) {
    CommonFunctions.setSelectedServer(this,server);
  }

  @Override
  protected void onStop(){
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  public void lGoBack(View view){
    super.onBackPressed();
  }
}
