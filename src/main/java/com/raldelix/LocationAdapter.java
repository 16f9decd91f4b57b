/*
 * Fills a list with one row per entry from the stored login response. The adapter's items come
 * from getLocations, but each row is built from the Server at the same position in getServers, so
 * the two arrays are expected to line up. Rows show the server title, a flag drawable looked up by
 * location code, a label for premium servers and a tick on the selected server.
 */
package com.raldelix;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalritra.Server;

public class LocationAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  
	  Typeface typeFace;

	  public LocationAdapter(Context context) {
	    super(context, R.layout.location_list, CommonFunctions.getLoginResponse(context).getLocations());
	    this.context = context;
	  } 
	  
	  
	  
	  
	  private String getCompleteName(String isoName) {
		return CommonFunctions.getLoginResponse(context).getCompleteName(isoName);
	  }


	  /**
	   * Maps a code such as "US" to the drawable "flag_us". getIdentifier returns 0 when no such
	   * drawable exists.
	   */
	  private int getFlag(String isoName) {
		String cleanName =  "flag_" + isoName.toLowerCase();
		int resID = context.getResources().getIdentifier(cleanName , "drawable", context.getPackageName());
		return resID;
	  }


	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    // Each row is inflated anew, and convertView is not reused.
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    Server[] servers = CommonFunctions.getLoginResponse(context).getServers();
	    Server currentServer = servers[position];
	    String location = currentServer.location;
	    String locationTitle = currentServer.title;
	    
	    View rowView = inflater.inflate(R.layout.location_list, parent, false);
	    
	    // The tag lets a click handler read the Server straight from the row view.
	    rowView.setTag(currentServer);
	    
	    TextView locationTextView = (TextView) rowView.findViewById(R.id.locationTextView);
	    locationTextView.setText(locationTitle);
	    
        typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/SegoeWP-Light.ttf");
        locationTextView.setTypeface(typeFace);
        

        
	    if (currentServer.isPremium()) {
		    TextView premiumOnlyTextView = (TextView) rowView.findViewById(R.id.premiumOnlyTextView);
		    premiumOnlyTextView.setTypeface(typeFace);
		    premiumOnlyTextView.setVisibility(View.VISIBLE);
		    // Premium users see the premium_server text, and others see premium_only.
		    premiumOnlyTextView.setText(CommonFunctions.getLoginResponse(context).isPremium() ? context.getResources().getString(R.string.premium_server) : context.getResources().getString(R.string.premium_only));
	    }
	    
	    
	    
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.flag);
	    ImageView tickImageView = (ImageView) rowView.findViewById(R.id.tickImageView);
	    
	    if (isSelectedServer(currentServer)) {
	    	tickImageView.setVisibility(View.VISIBLE);
	    }
	    
	    
	    int icon = getFlag(location);
	    imageView.setImageResource(icon);	    
	    return rowView;	    
	  }

	  
	  /**
	   * Compares against getSelectedServer, which may substitute a default server, so the tick
	   * marks the server actually in effect.
	   */
	  private boolean isSelectedServer(Server currentServer) {
		return currentServer.identifier.equals(CommonFunctions.getSelectedServer(context).identifier);
	  }
}
