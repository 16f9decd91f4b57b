/*
 * Shows which client platforms the account may use, with a layout whose default state is the
 * non-premium one. onCreate inflates the layout, applies fonts and then reads the stored login
 * response. For a premium account it hides the upgrade box, reveals the how-to text and switches
 * the Mac and Windows rows to their available look. Every account gets a title chosen by the
 * premium flag. An analytics session spans onStart to onStop. The click handlers log an event and
 * then open the premium page, passing the device type, or the how-to website.
 */
package com.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.raldelix.CommonFunctions;
import com.raldelix.R;

public class AvailablePlatform extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Every findViewById call in setFonts and handlePremium needs the layout set on the next
        // line first, or the lookups return null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_available_platforms);

        setFonts();
        handlePremium();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Each session started here is closed in onStop, so the two calls stay paired across the
        // visible lifetime.
        FlurryAgent.onStartSession(this, CommonFunctions.getFlurryKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public void apGoBack(View v)
    {
            super.onBackPressed();
    }

    /**
     * Handle Premium aspect of activity.
     * The trick is if user is premium, we show MAC and WINDOWS is
     * available and remove upgrade panel.
     */
    private void handlePremium()
    {
        // Uses the login response that Check stores after a successful login; the premium flag
        // decides every change made below.
        boolean isPremium = CommonFunctions.getLoginResponse(this).isPremium();

        // Only premium accounts change the layout; for other accounts the default state stays as
        // inflated, with the upgrade box shown and Mac and Windows marked as premium only.
        if (isPremium)
        {
            removeGoPremiumBox();
            showHowToAll();
            makeMacAvailable();
            makeWindowsAvailable();
        }

        // Runs for both kinds of account, so the comment text is always replaced by one of the two
        // string resources.
        setTitle(isPremium);
    }

    /**
     * Set title of activity based on user account privilege.
     * @param premium Whether the user has a premium account.
     */
    private void setTitle(boolean premium)
    {
        String title;
        if (premium)
            title  = getResources().getString(R.string.premium_user_available_platforms_title);
        else
            title  = getResources().getString(R.string.lite_user_available_platforms_title);

        TextView availablePlatformsComment = (TextView)findViewById(R.id.availablePlatformsComment);
        availablePlatformsComment.setText(title);
    }

    /**
     * GONE also removes the box from layout measurement, so the views around it close the gap.
     */
    private void removeGoPremiumBox()
    {
        RelativeLayout apGoPremium = (RelativeLayout)findViewById(R.id.goPremiumBox);
        apGoPremium.setVisibility(View.GONE);
    }

    private void showHowToAll()
    {
        TextView allPlatforms = (TextView)findViewById(R.id.allPlatforms);
        allPlatforms.setVisibility(View.VISIBLE);
    }

    /**
     * Marks Mac as available in four steps: it shows the tick, colours the name with the active
     * colour, hides the premium-only label and swaps the icon for the active drawable.
     * makeWindowsAvailable repeats these steps for the Windows views.
     */
    private void makeMacAvailable()
    {
        ImageView macTik = (ImageView)findViewById(R.id.macTik);
        macTik.setVisibility(View.VISIBLE);

        TextView platformMac = (TextView)findViewById(R.id.platformMac);
        platformMac.setTextColor(getResources().getColor(R.color.available_platforms_active));

        TextView macPremiumOnly = (TextView)findViewById(R.id.macPremiumOnly);
        macPremiumOnly.setVisibility(View.GONE);

        ImageView macPic = (ImageView)findViewById(R.id.macPic);
        macPic.setImageResource(R.drawable.platform_mac);
    }

    private void makeWindowsAvailable()
    {
        ImageView windowsTik = (ImageView)findViewById(R.id.windowsTik);
        windowsTik.setVisibility(View.VISIBLE);

        TextView platformWindows = (TextView)findViewById(R.id.platformWindows);
        platformWindows.setTextColor(getResources().getColor(R.color.available_platforms_active));

        TextView windowsPremiumOnly = (TextView)findViewById(R.id.windowsPremiumOnly);
        windowsPremiumOnly.setVisibility(View.GONE);

        ImageView windowsPic = (ImageView)findViewById(R.id.windowsPic);
        windowsPic.setImageResource(R.drawable.platform_windows);
    }


    private void setFonts()
    {
        // The light face is used for platform names and labels; the regular face is used for the
        // title, the comment and the go-premium button text.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP-Light.ttf");
        Typeface typeFaceR = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP.ttf");

        TextView availablePlatformsTitle = (TextView)findViewById(R.id.availablePlatformsTitle);
        TextView availablePlatformsComment = (TextView)findViewById(R.id.availablePlatformsComment);
        TextView platformIOS = (TextView)findViewById(R.id.platformIOS);
        TextView platformAndroid = (TextView)findViewById(R.id.platformAndroid);
        TextView platformMac = (TextView)findViewById(R.id.platformMac);
        TextView platformWindows = (TextView)findViewById(R.id.platformWindows);
        TextView apUpgradeToPremium = (TextView)findViewById(R.id.apUpgradeToPremium);
        TextView apGoPremium = (TextView)findViewById(R.id.apGoPremium);
        TextView iosPremiumOnly = (TextView)findViewById(R.id.iosPremiumOnly);
        TextView androidPremiumOnly = (TextView)findViewById(R.id.androidPremiumOnly);
        TextView macPremiumOnly = (TextView)findViewById(R.id.macPremiumOnly);
        TextView windowsPremiumOnly = (TextView)findViewById(R.id.windowsPremiumOnly);
        TextView allPlatforms = (TextView)findViewById(R.id.allPlatforms);


        availablePlatformsTitle.setTypeface(typeFaceR);
        availablePlatformsComment.setTypeface(typeFaceR);
        platformIOS.setTypeface(typeFace);
        platformAndroid.setTypeface(typeFace);
        platformMac.setTypeface(typeFace);
        platformWindows.setTypeface(typeFace);
        iosPremiumOnly.setTypeface(typeFace);
        androidPremiumOnly.setTypeface(typeFace);
        macPremiumOnly.setTypeface(typeFace);
        windowsPremiumOnly.setTypeface(typeFace);
        allPlatforms.setTypeface(typeFace);

        apUpgradeToPremium.setTypeface(typeFace);
        apGoPremium.setTypeface(typeFaceR);
    }

    /**
     * A tag of "tablet" on the detector view gives Tablet; any other tag, or an exception from a
     * missing view or tag, gives Phone.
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




    public void apGoToPremiumPage(View v)
    {
        FlurryAgent.logEvent("Available Platforms [dashboard]");
        Intent intent = new Intent(this,PremiumPage.class);
        // Passes the enum constant's name, Tablet or Phone, as a string under the "device-type"
        // key for the premium page to read.
        intent.putExtra("device-type", detectDevice().toString());
        startActivity(intent);
    }

    public void goToHowTo(View v)
    {
        FlurryAgent.logEvent("How To [Available Platforms]");
        // The analytics event is logged before the browser opens, so the tap is counted even if
        // the page never loads.
        CommonFunctions.openWebsite("http://acme-networks.example/howto",this);
    }

}
