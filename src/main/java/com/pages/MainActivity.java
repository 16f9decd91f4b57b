/*
 * Runs the main dashboard of a VPN client built on the OpenVPN library. It shows connection state,
 * account plan, selected server and premium feature switches, and it starts or stops the tunnel.
 * Starting a connection follows one path: startVPN finds or creates a profile and fills it with
 * the selected server and credentials, then launchVPN asks for system VPN permission,
 * onActivityResult (with askForPW if needed) checks for a password, and startOpenVpnThread
 * launches the tunnel. The current status is kept as a string through
 * CommonFunctions.setVPNStatus. Broadcasts from the service update that status and swap the
 * connected and disconnected layouts. Settings changes go to a server through ApplyTask, and
 * in-app billing purchases are consumed at startup.
 */
package com.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zalritra.LoginResponse;
import com.zalritra.Offer;
import com.zalritra.PlanInUse;
import com.zalritra.Server;
import com.torlefen.OnApplySettingCompleted;
import com.calsato.ApplyTask;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;
import com.raldelix.CommonFunctions;
import com.raldelix.CommonFunctions.DeviceType;
import com.raldelix.MySharedPreferences;
import com.raldelix.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNService.LocalBinder;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;

import org.json.JSONObject;

public class MainActivity extends ListActivity {
    /**
     * Request code for the VPN permission activity; onActivityResult acts only on results with
     * this code, and launchVPN and askForPW reuse it when they call onActivityResult directly.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Filled by mConnection once the service binds and cleared on disconnect; stopVPN does nothing
     * while it is null.
     */
    protected OpenVPNService mService;
    private ProfileManager mPM;
    /**
     * The profile being launched; startVPN sets it and the later steps of the launch chain
     * (launchVPN, askForPW, onActivityResult, startOpenVpnThread) read it.
     */
    private VpnProfile mSelectedProfile;
    /**
     * Set once a root command exits with status 0, so the /dev/tun ownership change in launchVPN
     * is not run again during this activity's life.
     */
    private boolean mCmfixed = false;
    /**
     * Loading dialog created by showLoading and dismissed by hideLoading when the settings request
     * completes.
     */
    ProgressDialog progress;
    ApplyTask applyTask;
    PopupWindow pw;

    // Manages the Google Play service
    IabHelper mHelper;

    /**
     * Runs after the billing inventory query. A failed query is ignored. On success it consumes
     * only the first purchase whose developer payload matches, so any other owned purchases stay
     * unconsumed until a later query.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            // Is it a failure?
            if (result.isFailure()) {

                return;
            }

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */
            for (Purchase purchase : inventory.mPurchaseMap.values()) {
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    // consume the first verified purchase
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    return;
                }
            }


        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        // Reports the consume result to the user with a toast only; no app state changes on either
        // outcome.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {

                Toast.makeText(MainActivity.this, "Consume Successful",
                        Toast.LENGTH_LONG).show();


            } else {

                Toast.makeText(MainActivity.this, "Failed", Toast.LENGTH_LONG)
                        .show();
            }

        }
    };
    /**
     * Shared by both feature switches. It logs the new state of the switch that changed, then
     * sends both switch states to the server for premium accounts. For other accounts it shows the
     * premium-only toast and unchecks the switch. Unchecking fires this listener again, but the
     * second pass finds the switch already off and stops there.
     */
    public OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.adBlockerSwitch) {
                Switch adBlockerSwitch = (Switch) findViewById(R.id.adBlockerSwitch);
                String eventText = adBlockerSwitch.isChecked() ? "Ad-blocker turned on" : "Ad-blocker turned off";
                FlurryAgent.logEvent(eventText);

            } else {
                Switch compressionSwitch = (Switch) findViewById(R.id.compressionSwitch);
                String eventText = compressionSwitch.isChecked() ? "Compression turned on" : "Compression turned off";
                FlurryAgent.logEvent(eventText);


            }
            // Premium status is read again at each change instead of being cached, so a login
            // response refreshed elsewhere takes effect here.
            boolean isPremium = CommonFunctions.getLoginResponse(MainActivity.this).isPremium();
            if (isPremium) {
                applySettings();
            } else {
                CommonFunctions.showOnlyPremiumToast(MainActivity.this);
                buttonView.setChecked(false);

            }
        }
    };
    /**
     * Binds to the local OpenVPN service only to get its instance; the connection object is passed
     * to every bindService call and to unbindService in onDestroy.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get
            // the service instance
            LocalBinder binder = (LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };
    // Connect button: stops the VPN while connecting, otherwise starts it.
    OnClickListener connectHandler = new OnClickListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View arg0) {

            String vpnStatus = CommonFunctions.getVPNStatus(MainActivity.this);
            if (vpnStatus.equals("CONNECTING")) {
                stopVPN();
            } else {
                FlurryAgent.logEvent("Connect Clicked");
                startVPN();
            }

        }
    };
    /**
     * Disconnect only asks the service to stop; the layout switches back later, when the service
     * broadcasts its new status.
     */
    OnClickListener disconnectHandler = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            FlurryAgent.logEvent("Disconnect Clicked");
            stopVPN();
        }
    };
    //get VPN status from VPN service.
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String status = intent.getStringExtra("status");
            if (status != null) {
                if (status.equals("Connected")) {
                    doConnectedProcedure();
                } else if (status.equals("Not running")) {
                    doDisconnectedProcedure();
                } else if (status.equals("Stopped")) {
                    String connectionStatus = CommonFunctions.getVPNStatus(MainActivity.this);
                    if (connectionStatus.equals("CONNECTED")) {
                        doDisconnectedProcedure();
                    }
                }
            }

        }
    };

    //return type of device e.g(Phone, Tablet);
    private DeviceType detectDevice() {

        // Returns Phone unconditionally, so every caller that branches on the device type takes
        // its Phone path.
        return CommonFunctions.DeviceType.Phone;

    }

    /**
     * Binds the service first so mService can be ready before the user taps disconnect. The
     * billing setup and the offer check then run once per creation of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_main_page);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        handleVITOrGoVPN();
        setupPurchase();
        handleOffer();
    }

    private void handleVITOrGoVPN() {
        CommonFunctions.isVIT();
    }


    /**
     * When CommonFunctions.isAmazon() is false, creates the billing helper and, only after setup
     * succeeds, queries the inventory, which leads to the consume step in mGotInventoryListener.
     */
    private void setupPurchase() {
        if (!CommonFunctions.isAmazon()) {
            mHelper = new IabHelper(this);


            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        // IAB is set up, look for owned purchases
                        mHelper.queryInventoryAsync(mGotInventoryListener);


                    }
                }
            });
        }
    }

    //verify purchase message match with app developer
    boolean verifyDeveloperPayload(Purchase p) {
        // The expected payload comes from CommonFunctions and must not be null, because equals is
        // called on it; a purchase with a null payload just fails the match.
        String payload = CommonFunctions.getDeveloperPayload();

        return payload.equals(p.getDeveloperPayload());
    }

    /**
     * Wires the connect and disconnect buttons and the two feature switches. Premium accounts get
     * the checked-change listener. Other accounts get touch listeners that consume every event by
     * returning true, so the switch never toggles and a single toast and event fire on the press.
     */
    private void setListeners() {
        //VPN status listeners************************************
        TextView connect = (TextView) findViewById(R.id.connectTextView);

        connect.setOnClickListener(connectHandler);
        TextView disconect = (TextView) findViewById(R.id.disconnectTextView);
        disconect.setOnClickListener(disconnectHandler);
        //**********************************************
        //User functionality listeners*******************************
        Switch adBlocker = (Switch) findViewById(R.id.adBlockerSwitch);
        final Switch compressionSwitch = (Switch) findViewById(R.id.compressionSwitch);

        boolean isPremium = CommonFunctions.getLoginResponse(this).isPremium();
        if (isPremium) {
            compressionSwitch.setOnCheckedChangeListener(checkedChangeListener);
            adBlocker.setOnCheckedChangeListener(checkedChangeListener);


        } else {

            compressionSwitch.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        CommonFunctions.showOnlyPremiumToast(MainActivity.this);
                        FlurryAgent.logEvent("Lite user Compression");
                    }
                    return true;
                }
            });

            adBlocker.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        CommonFunctions.showOnlyPremiumToast(MainActivity.this);
                        FlurryAgent.logEvent("Lite user Adblocker");
                    }
                    return true;
                }
            });
        }

    }

    /**
     * Returns the default display size as {width, height} in pixels.
     */
    private int[] getScreenSize() {
        int result[] = new int[2];
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        result[0] = displaymetrics.widthPixels;
        result[1] = displaymetrics.heightPixels;
        return result;
    }

    /**
     * Shows the opposite of the stored protocol as the menu action, and keeps that target protocol
     * in the view tag for changeProtocol. For example, with UDP stored the item reads the use-TCP
     * text and its tag is "TCP".
     */
    private void setProtocol(TextView menuProtocolTextView) {
        String protocol = CommonFunctions.getProtocol(this);

        if (protocol.equals("UDP")) {
            menuProtocolTextView.setText(getResources().getString(R.string.use_tcp));
            menuProtocolTextView.setTag("TCP");

        } else {
            menuProtocolTextView.setText(getResources().getString(R.string.use_udp));
            menuProtocolTextView.setTag("UDP");
        }
    }

    /**
     * Height of the tablet center frame, in pixels, read from dimension resources; setMenu sizes
     * the popup from it.
     */
    private int getCenterFrameHeightPixels() {
        return getResources().getDimensionPixelSize(R.dimen.tablet_center_frame_height);
    }

    /**
     * Builds the settings popup each time it is opened, sets its fonts and click actions, and
     * places it by the settings icon.
     */
    private void setMenu() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View pview = layoutInflater.inflate(R.layout.menu, null, false);
        // The popup is one third of the tablet center frame height, in pixels.
        int menuHeight = getCenterFrameHeightPixels() / 3;
        // Passing true makes the popup focusable, so it takes key input while shown.
        pw = new PopupWindow(pview, ViewGroup.LayoutParams.WRAP_CONTENT, menuHeight, true);

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP.ttf");
        TextView menuContactSupport = (TextView) pview.findViewById(R.id.menuContactSupport);
        TextView menuFAQ = (TextView) pview.findViewById(R.id.menuFAQ);
        TextView menuAbout = (TextView) pview.findViewById(R.id.menuAbout);
        TextView menuProtocol = (TextView) pview.findViewById(R.id.menuProtocol);
        TextView menuLogOut = (TextView) pview.findViewById(R.id.menuLogOut);

        menuContactSupport.setTypeface(typeFace);
        menuFAQ.setTypeface(typeFace);
        menuAbout.setTypeface(typeFace);
        menuLogOut.setTypeface(typeFace);
        menuProtocol.setTypeface(typeFace);

        // Sets the protocol item's text and tag before it gets a click listener, so changeProtocol
        // always finds a tag.
        setProtocol(menuProtocol);


        menuContactSupport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account data from CommonFunctions.getUserData is appended directly to the
                // support address before the page is opened.
                CommonFunctions.openWebsite("http://support.example-vpn.example" + CommonFunctions.getUserData(MainActivity.this), MainActivity.this);

            }
        });

        menuFAQ.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("FAQ page");
                goToFAQPage();

            }
        });

        menuAbout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("About page");
                goToAboutPage();

            }
        });
        menuProtocol.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                changeProtocol(view);
                FlurryAgent.logEvent("Change protocol");

            }
        });

        menuLogOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Logged out");
                signOut();

            }
        });

        // An empty background drawable combined with an outside-touchable popup lets a tap outside
        // the popup close it.
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setOutsideTouchable(true);
        int centerFrameWidth = getResources().getDimensionPixelSize(R.dimen.tablet_center_frame_width);

        // Horizontal gap between the screen edge and the center frame; for example a 1080 px wide
        // screen and a 600 px frame give (1080 - 600) / 2 = 240 px. With RIGHT gravity the popup
        // is placed that far from the right edge.
        int sideSpace = (getDeviceWidth() - centerFrameWidth) / 2;
        // The popup's top lines up with the top of the settings icon on screen. locateView returns
        // null if the icon is missing, and then reading location.top throws.
        Rect location = locateView(findViewById(R.id.settingImageView));
        pw.showAtLocation((View) findViewById(R.id.settingImageView), Gravity.TOP | Gravity.RIGHT, sideSpace, location.top);

    }

    /**
     * Width of the default display in pixels, from Display.getSize.
     */
    private int getDeviceWidth() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }


    /**
     * Stores the protocol held in the tapped item's tag, then flips the text and tag so the next
     * tap switches back. The new protocol is read only when prepareProfile builds a profile, so a
     * live or pending connection keeps its current one; the toast tells the user this when the
     * status is not DISCONNECTED.
     */
    private void changeProtocol(View view) {
        String status = CommonFunctions.getVPNStatus(MainActivity.this);
        if (!status.equals("DISCONNECTED")) {
            Toast.makeText(this, getResources().getString(R.string.protocol_change_toast), Toast.LENGTH_LONG).show();
        }

        String TappedProtocol = (String) view.getTag();
        TextView protocolTextView = (TextView) view;

        if (TappedProtocol.equals("TCP")) {
            CommonFunctions.setProtocol(this, "TCP");
            protocolTextView.setText(getResources().getString(R.string.use_udp));
            view.setTag("UDP");
        } else {
            protocolTextView.setText(getResources().getString(R.string.use_tcp));
            CommonFunctions.setProtocol(this, "UDP");
            view.setTag("TCP");
        }
    }

    /**
     * The hardware menu key opens the settings popup; the event is still passed to the superclass
     * afterwards.
     */
    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                setMenu();
                break;
        }

        return super.onKeyUp(keycode, e);
    }

    /**
     * Each list row carries its Server in its tag. A premium server chosen by a non-premium user
     * only triggers the toast and leaves the selection unchanged. Otherwise the tick marks are
     * cleared, this row gets the tick, and the server is saved for the next prepareProfile call,
     * which is why a change made while connected or connecting only warns the user.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Server selectedServer = (Server) v.getTag();
        boolean isPremiumUser = CommonFunctions.getLoginResponse(MainActivity.this).isPremium();
        if (selectedServer.isPremium() && !isPremiumUser) {
            FlurryAgent.logEvent("Unavailable server selected ["+selectedServer.location+"]");

            CommonFunctions.showOnlyPremiumToast(MainActivity.this);
        } else {
            FlurryAgent.logEvent("Available server selected ["+selectedServer.location+"]");

            unSelectOther(l);
            unSelectOther(l);
            setAsSelectedServer(v);
            saveLocation(selectedServer);

            try {
                String status = CommonFunctions.getVPNStatus(MainActivity.this);
                if (!status.equals("DISCONNECTED")) {
                    Toast.makeText(this, getResources().getString(R.string.location_change_after_connecting), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }

    }

    private void setAsSelectedServer(View v) {

        ImageView imageView = (ImageView) v.findViewById(R.id.tickImageView);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the tick on each row view currently attached to the list; getChildCount covers only
     * these, not rows scrolled out of view.
     */
    private void unSelectOther(ListView l) {
        int lc = l.getChildCount();
        for (int i = 0; i < lc; i++) {
            View child = l.getChildAt(i);
            ImageView imageView = (ImageView) child.findViewById(R.id.tickImageView);
            imageView.setVisibility(View.INVISIBLE);

        }
    }

    private void saveLocation(Server selectedServer) {
        CommonFunctions.setSelectedServer(this, selectedServer);
    }

    /**
     * Refreshes the whole dashboard from stored state. It runs on both onStart and onResume, so
     * changes made on other pages or by the service while this page was hidden appear when it
     * returns. The status layout is set first, and fonts are applied after texts are filled.
     */
    private void setUserDashboard() {

        DeviceType deviceType = detectDevice();
        setConnectStatus();

        if (deviceType.equals(DeviceType.Phone)) {
            setSelectedLocation();
        }
        setUsername(deviceType);
        setRemaining(deviceType);
        setSwitches();
        setFonts(deviceType);
        if (deviceType.equals(DeviceType.Tablet)) {
        }
        handlePremiumUsers(deviceType);
    }

    /**
     * The tablet-only steps run only for the Tablet type; the premium or extend link text is set
     * for every device.
     */
    private void handlePremiumUsers(DeviceType deviceType) {
        boolean isPremium = CommonFunctions.getLoginResponse(MainActivity.this).isPremium();
        if (deviceType.equals(DeviceType.Tablet)) {
            setFeaturesAccessability(isPremium);
            setAccountType(isPremium);
            setPlatformsPictures(isPremium);
        }
        extendOrGoPremium(isPremium);
    }


    private void setPlatformsPictures(boolean isPremium) {
    }

    /**
     * Premium accounts see the extend-premium text on the dashboard link and other accounts the
     * go-premium text.
     */
    private void extendOrGoPremium(boolean isPremium) {
        String text = "";

        text = isPremium ? getResources().getString(R.string.extend_premium) : getResources().getString(R.string.go_premium);
        TextView dGoPremium = (TextView) findViewById(R.id.dGoPremium);
        dGoPremium.setText(text);

    }

    private void setFeaturesAccessability(boolean isPremium) {
    }

    private void setLocationList() {


    }

    /**
     * Shows the saved server's title; if no server is stored or the view is missing, the exception
     * is swallowed and the text stays as it was.
     */
    private void setSelectedLocation() {
        try {
            TextView selectedLocationTextView = (TextView) findViewById(R.id.selectedLocationTextView);
            Server srv = CommonFunctions.getSelectedServer(this);
            selectedLocationTextView.setText(srv.title);
        } catch (Exception e) {
        }
    }

    /**
     * On phones, names longer than 20 characters are cut to their first 15 plus "..."; a
     * 25-character name shows as 18 characters, while names of 16 to 20 characters stay whole. Any
     * failure leaves the view unchanged.
     */
    private void setUsername(DeviceType deviceType) {
        try {
            String username = CommonFunctions.getCurrentUsername(MainActivity.this);
            if (deviceType.equals(DeviceType.Phone)) {
                if (username.length() > 20) {
                    username = username.substring(0, 15) + "...";
                }
            }
            TextView usernameTextView = (TextView) findViewById(R.id.usernameTextView);
            usernameTextView.setText(username);
        } catch (Exception e) {
        }
    }

    /**
     * Plans of type "Monthly" count remaining time in seconds, and any other type counts remaining
     * bytes. The figure is formatted by evaulateRemaining and written as HTML only on non-tablet
     * layouts. A missing plan or view is swallowed, leaving the old text.
     */
    private void setRemaining(DeviceType deviceType) {
        try {
            LoginResponse response = CommonFunctions.getLoginResponse(this);
            PlanInUse planInUse = response.getPlanInUse();
            boolean isMonthly = planInUse.type.equals("Monthly");
            Long rest = isMonthly ? planInUse.seconds : planInUse.bytes;
            String remaining[] = evaulateRemaining(rest, isMonthly);
            if (!deviceType.equals(DeviceType.Tablet)) {
                boolean isPremium = CommonFunctions.getLoginResponse(MainActivity.this).isPremium();
                TextView remainingTextView = (TextView) findViewById(R.id.remaining);
                remainingTextView.setText(Html.fromHtml(generatePhoneRemainingHTML(remaining, isPremium)));
            }
        } catch (Exception e) {
        }


    }

    /**
     * Builds bold markup of the form "<b>plan label </b> : <b> number </b>unit text", where
     * remaining[0] is the number and remaining[1] the localized unit phrase, for Html.fromHtml.
     */
    private String generatePhoneRemainingHTML(String[] remaining, boolean isPremium) {
        String premium = isPremium ? getResources().getString(R.string.premium) : getResources().getString(R.string.lite);
        String result = "<b>" + premium + " </b> : <b> " + remaining[0] + " </b>" + remaining[1];
        return result;
    }

    private void setAccountType(boolean isPremium) {
    }

    /**
     * Returns {number, unit text} using whole-number division, so values are rounded down.
     * Monthly: 200000 s gives 200000 / 86400 = 2 days; 7200 s gives 0 days and falls back to 7200
     * / 3600 = 2 hours; anything under an hour shows "0" with the plural hours text. Data:
     * 2,500,000,000 bytes gives 2 GB; 500,000,000 bytes gives 0 GB and falls back to 500 MB. Units
     * are decimal (1000-based), not 1024-based.
     */
    private String[] evaulateRemaining(Long rest, boolean isMonthly) {
        String result[] = new String[2];
        // Unboxing a null rest here throws; setRemaining catches that and leaves the text
        // unchanged.
        long remainingInteger = rest;
        int daySeconds = 86400;
        int hourSeconds = 3600;
        int mgBytes = 1000000;
        int ggBytes = 1000000000;


        if (isMonthly) {
            long daysRemaining = remainingInteger / daySeconds;
            long hoursRemaining = remainingInteger / hourSeconds;
            if (daysRemaining != 0) {
                result[0] = daysRemaining + "";
                if (daysRemaining == 1) {
                    result[1] = getResources().getString(R.string.day_left);
                } else {
                    result[1] = getResources().getString(R.string.days_left);
                }

            } else {
                result[0] = hoursRemaining + "";
                if (hoursRemaining == 1) {
                    result[1] = getResources().getString(R.string.hour_left);
                } else {
                    result[1] = getResources().getString(R.string.hours_left);
                }

            }
        } else {
            long gBytesRemaining = remainingInteger / ggBytes;
            long mBytesRemaining = remainingInteger / mgBytes;
            if (gBytesRemaining != 0) {
                result[0] = gBytesRemaining + "";
                result[1] = getResources().getString(R.string.gb_left);

            } else {

                result[0] = mBytesRemaining + "";
                result[1] = getResources().getString(R.string.mb_left);
            }
        }
        return result;
    }

    /**
     * Loads the light and regular faces from assets and applies them; the label views get the
     * light face on phones and the regular face otherwise. All the work sits in one try, so the
     * first missing view or asset stops the remaining assignments without any message.
     */
    private void setFonts(DeviceType deviceType) {
        try {
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP-Light.ttf");
            Typeface typeFaceR = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP.ttf");
            if (deviceType.equals(DeviceType.Phone)) {

                TextView selectedLocationTextView = (TextView) findViewById(R.id.selectedLocationTextView);
                selectedLocationTextView.setTypeface(typeFace);
            }
            TextView dGoPremium = (TextView) findViewById(R.id.dGoPremium);
            dGoPremium.setTypeface(typeFaceR);

            TextView platformsTextView = (TextView) findViewById(R.id.platformsTextView);
            TextView compressionTextView = (TextView) findViewById(R.id.compressionTextView);
            TextView adBlcokerTextView = (TextView) findViewById(R.id.adblockerTextView);
            TextView locationTextView = (TextView) findViewById(R.id.locationTextView);

            if (deviceType.equals(DeviceType.Phone)) {
                platformsTextView.setTypeface(typeFace);
                compressionTextView.setTypeface(typeFace);
                adBlcokerTextView.setTypeface(typeFace);
                locationTextView.setTypeface(typeFace);
            } else {
                platformsTextView.setTypeface(typeFaceR);
                compressionTextView.setTypeface(typeFaceR);
                adBlcokerTextView.setTypeface(typeFaceR);
                locationTextView.setTypeface(typeFaceR);
            }

            TextView usernameTextView = (TextView) findViewById(R.id.usernameTextView);
            usernameTextView.setTypeface(typeFaceR);

            // VPN status fonts
            TextView connectedTextView = (TextView) findViewById(R.id.connectedTextView);
            connectedTextView.setTypeface(typeFace);
            TextView disconnectTextView = (TextView) findViewById(R.id.disconnectTextView);
            disconnectTextView.setTypeface(typeFace);
            TextView connectTextView = (TextView) findViewById(R.id.connectTextView);
            connectTextView.setTypeface(typeFace);
            TextView remainingTextView = (TextView) findViewById(R.id.remaining);
            remainingTextView.setTypeface(typeFace);
        } catch (Exception e) {

        }
    }

    /**
     * Sets both switches to the stored feature states. The listener is removed before setChecked
     * and restored after, so restoring a value does not count as a user change and does not send a
     * request to the server. handleApplySettingResponse relies on this to undo a failed change.
     */
    private void setSwitches() {
        try {
            Switch adBlockerSwitch = (Switch) findViewById(R.id.adBlockerSwitch);
            adBlockerSwitch.setOnCheckedChangeListener(null);
            adBlockerSwitch.setChecked(CommonFunctions.getAdblocker());
            adBlockerSwitch.setOnCheckedChangeListener(checkedChangeListener);
            Switch compressionSwitch = (Switch) findViewById(R.id.compressionSwitch);
            compressionSwitch.setOnCheckedChangeListener(null);
            compressionSwitch.setChecked(CommonFunctions.getCompression());
            compressionSwitch.setOnCheckedChangeListener(checkedChangeListener);
        } catch (Exception e) {
        }
    }

    public void goToGiftPage(View v) {
        Intent intent = new Intent(this, Gift.class);
        startActivity(intent);
    }


    /**
     * A new dialog is created for each request and kept in progress for hideLoading; touches
     * outside the dialog do not close it.
     */
    private void showLoading() {
        progress = new ProgressDialog(this);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage(getResources().getString(R.string.sending_data));
        progress.show();

    }

    private void hideLoading() {

        progress.dismiss();
    }


    /**
     * Dashboard and listeners are rebuilt each time the page becomes visible; the analytics
     * session opened here is closed in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setUserDashboard();
        setListeners();

       FlurryAgent.onStartSession(this, CommonFunctions.getFlurryKey());


    }

    /**
     * Releases the service binding and the status receiver that onCreate and onResume set up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
        unregisterReceiver(receiver);

    }

    /**
     * Backing out during CONNECTING asks the user first, since leaving would stop the pending
     * connection; in any other state the app exits directly.
     */
    @Override
    public void onBackPressed() {
        String status = CommonFunctions.getVPNStatus(MainActivity.this);
        if (status.equals("CONNECTING")) {
            promptUserAtConnecting();

        } else {
            CommonFunctions.exitApp(this);
            finish();

        }

    }


    private void goToOfferPage() {
        Intent intent = new Intent(this, OfferPage.class);
        startActivity(intent);
    }

    private void goToFAQPage() {
        Intent intent = new Intent(this, FAQ.class);
        startActivity(intent);
    }

    private void goToAboutPage() {
        Intent intent = new Intent(this, AboutPage.class);
        startActivity(intent);
    }

    /**
     * Confirmation shown when logging out with a tunnel not fully disconnected; confirming stops
     * the VPN before the login state is cleared. Errors while building the dialog are swallowed,
     * and then nothing happens.
     */
    private void promptUserForLogout() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.vpn_prompt_logout);
            TextView exitButton = (TextView) dialog.findViewById(R.id.logOutExitButton);
            TextView cancelButton = (TextView) dialog.findViewById(R.id.logOutCancelButton);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            exitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    stopVPN();
                    doLogout();
                }
            });

            dialog.show();
        } catch (Exception ex) {

        }


    }

    /**
     * Confirmation shown on back press while connecting; confirming stops the VPN, then exits the
     * app and closes this page.
     */
    private void promptUserAtConnecting() {
        try {
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.vpn_prompt);
            TextView exitButton = (TextView) dialog.findViewById(R.id.exitButton);
            TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            exitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    stopVPN();
                    CommonFunctions.exitApp(MainActivity.this);
                    finish();
                }
            });

            dialog.show();
        } catch (Exception ex) {

        }


    }

    @Override
    protected void onResume() {

        // The receiver is registered on every resume, and stays registered while the page is
        // paused so no status change is missed; onDestroy unregisters it.
        registerReceivers();
        // Binds again on each resume so mService is set again if the service went away.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        setUserDashboard();
        super.onResume();

    }

    /**
     * Rebuilds the status layout from the stored status string; a value other than the three
     * handled leaves the layout as it is.
     */
    @SuppressWarnings("deprecation")
    private void setConnectStatus() {
        String connectionStatus = CommonFunctions.getVPNStatus(MainActivity.this);
        if (connectionStatus.equals("CONNECTED")) {
            doConnectedProcedure();
        } else if (connectionStatus.equals("DISCONNECTED")) {
            doDisconnectedProcedure();
        } else if (connectionStatus.equals("CONNECTING")) {
            doConnectingProcedure();
        }
    }

    /**
     * Subscribes to the "go-VPN-status" action, which carries the status extra read by the
     * receiver.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("go-VPN-status");
        registerReceiver(receiver, filter);
    }

    public void openMenu(View v) {
        setMenu();

    }

    /**
     * Returns the view's on-screen box, or null if the view is null or its location cannot be
     * read. The screen x value is stored as right and left is derived as right minus width;
     * setMenu reads only top.
     */
    public Rect locateView(View v) {
        Rect loc = null;
        int[] location = new int[2];
        if (v != null) {
            try {
                v.getLocationOnScreen(location);
            } catch (NullPointerException npe) {
                //Happens when the view doesn't exist on screen anymore.
                return loc;
            }

            loc = new Rect();
            loc.top = location[1];
            loc.right = location[0];
            loc.left = loc.right - v.getWidth();
            loc.bottom = loc.top + v.getHeight();
        }

        return loc;
    }

    public void dGoToPremiumPage(View v) {
        FlurryAgent.logEvent("Premium Page [dashboard]");
        Intent intent = new Intent(this, PremiumPage.class);
        // The extra carries the enum name from detectDevice, "Phone" with the current code.
        intent.putExtra("device-type", detectDevice().toString());
        startActivity(intent);
    }

    public void goToLocationPage(View v) {
        FlurryAgent.logEvent("Location Page [dashboard]");
        Intent intent = new Intent(this, LocationPage.class);
        startActivity(intent);
    }

    public void goToPlatformPage(View v) {
        FlurryAgent.logEvent("Available Platforms [dashboard]");
        Intent intent = new Intent(this, AvailablePlatform.class);
        startActivity(intent);
    }

    /**
     * A tunnel in any state other than DISCONNECTED requires confirmation before logging out;
     * otherwise logout happens at once.
     */
    private void signOut() {
        String vpnStatus = CommonFunctions.getVPNStatus(MainActivity.this);
        if (!vpnStatus.equals("DISCONNECTED")) {
            promptUserForLogout();
        } else {
            doLogout();
        }
    }

    /**
     * Clears the stored login flag, closes this page and opens the login page.
     */
    private void doLogout() {
        CommonFunctions.setIsLogin(MainActivity.this, false);
        finish();
        Intent intent = new Intent(MainActivity.this, LoginPage.class);
        startActivity(intent);
    }

    private void setConnectButtonText(String txt) {
        TextView connect = (TextView) findViewById(R.id.connectTextView);
        connect.setText(txt);
    }

    //stop Service
    private void stopVPN() {

        if (mService != null)
            if (mService.getManagement() != null)
                mService.getManagement().stopVPN();

    }

    /**
     * True only when the stored protocol string is exactly "UDP"; any other value means TCP.
     */
    private boolean useUDP() {
        String protocol = CommonFunctions.getProtocol(this);
        return protocol.equals("UDP");
    }

    /**
     * Overwrites connection fields on the reused profile at each connect, so server, protocol and
     * credentials always come from the current settings. Port 7168 is fixed. The username gets "#"
     * and a 4-digit random suffix, e.g. "name#4821". Premium servers use the account password, and
     * other servers use the device ID as the password. A missing selected server throws here.
     */
    private VpnProfile prepareProfile(VpnProfile vp) {
        Server srv = CommonFunctions.getSelectedServer(this);
        String user = CommonFunctions.getCurrentUsername(this);
        String password = CommonFunctions.getCurrentPassword(this);
        vp.mServerPort = "7168";
        vp.mUseUdp = useUDP();
        vp.mServerName = srv.host;
        vp.mUsername = user + "#" + getRandomNumber();
        boolean isPremium = srv.isPremium();
        if (isPremium)
            vp.mPassword = password;
        else
            vp.mPassword = CommonFunctions.getDeviceID(this);
        return vp;
    }

    /**
     * Math.random() is in [0, 1), so multiplying by 9000 and truncating gives 0 to 8999; adding
     * 1000 gives 1000 to 9999 inclusive.
     */
    private int getRandomNumber() {
        int min = 1000;
        int max = 9999;
        int generatedNumber = min + (int) (Math.random() * ((max - min) + 1));
        return generatedNumber;
    }

    /**
     * Compares the stored last-shown offer ID with this offer's ID. Any failure, such as no stored
     * value, counts as not shown, so the offer is displayed.
     */
    private boolean hasOfferBeenDisplayed(Offer offer) {
        try {
            MySharedPreferences pref = new MySharedPreferences();
            String offerID = pref.getValue(this, "offer-shown");
            if (offerID.equals(offer.id)) {
                return true;
            }

        } catch (Exception ex) {
            //offer has to be displayed when there is an error.
        }
        return false;
    }

    private void setOfferDisplayed(Offer offer) {
        MySharedPreferences pref = new MySharedPreferences();
        pref.setValue(this, "offer-shown", offer.id);
    }

    /**
     * Shows the offer page at most once per offer ID, checked on each activity creation.
     */
    private void handleOffer() {
        LoginResponse loginResponse = CommonFunctions.getLoginResponse(this);
        Offer offer = checkOffer(loginResponse);
        if (offer != null) {
            if (!hasOfferBeenDisplayed(offer)) {
                showOffer(offer);
            }
        }
    }

    /**
     * Only the first offer in the login response is considered; an empty array gives null. The
     * array itself must not be null.
     */
    private Offer checkOffer(LoginResponse loginResponse) {
        Offer[] offers = loginResponse.offers;
        return offers.length > 0 ? offers[0] : null;
    }

    /**
     * The offer is marked as shown right after its page is started, so returning here will not
     * show it again.
     */
    private void showOffer(Offer offer) {
        goToOfferPage();
        setOfferDisplayed(offer);
    }

    //start service for VPN connection.
    private void startVPN() {
        if (CommonFunctions.isOnline(this)) {
            String name = getResources().getString(R.string.app_name);
            doConnectingProcedure();
            ProfileManager pm = ProfileManager.getInstance(this);
            mSelectedProfile = pm.getProfileByName(name);
            if (mSelectedProfile == null) {
                VpnProfile np = new VpnProfile(name, "dummy");
                Intent result = new Intent();
                ProfileManager vpl = ProfileManager.getInstance(this);
                vpl.addProfile(np);
                vpl.saveProfile(this, np);
                vpl.saveProfileList(this);
                result.putExtra("de.blinkt.openvpn.profileUUID", np.getUUID().toString());
                setResult(Activity.RESULT_OK, result);
                // Looked up again by name after saving, so mSelectedProfile refers to the instance
                // the manager holds.
                mSelectedProfile = pm.getProfileByName(name);
            }
            mSelectedProfile = prepareProfile(mSelectedProfile);
            launchVPN();
        } else {
            Toast.makeText(this, getResources().getString(R.string.internet_unavailable), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores CONNECTED and shows the connected layout with the disconnect button.
     */
    private void doConnectedProcedure() {
        CommonFunctions.setVPNStatus(MainActivity.this, "CONNECTED");
        LinearLayout disconnectLinearLayout = (LinearLayout) findViewById(R.id.disconnectedLinearLayout);
        disconnectLinearLayout.setVisibility(View.GONE);
        LinearLayout connectedLinearLayout = (LinearLayout) findViewById(R.id.connectedLinearLayout);
        connectedLinearLayout.setVisibility(View.VISIBLE);
        TextView disconnectLayout = (TextView) findViewById(R.id.disconnectTextView);
        disconnectLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores DISCONNECTED, shows the disconnected layout, hides the disconnect button and resets
     * the connect text.
     */
    private void doDisconnectedProcedure() {
        CommonFunctions.setVPNStatus(MainActivity.this, "DISCONNECTED");
        setConnectButtonText(getResources().getString(R.string.connect));
        LinearLayout disconnectLinearLayout = (LinearLayout) findViewById(R.id.disconnectedLinearLayout);
        disconnectLinearLayout.setVisibility(View.VISIBLE);
        LinearLayout connectedLinearLayout = (LinearLayout) findViewById(R.id.connectedLinearLayout);
        connectedLinearLayout.setVisibility(View.GONE);
        TextView disconnectLayout = (TextView) findViewById(R.id.disconnectTextView);
        disconnectLayout.setVisibility(View.GONE);
        setConnectButtonText(getResources().getString(R.string.connect));
    }

    /**
     * Only the stored status and the connect button text change; the layout stays as it is, so the
     * same button can cancel (see connectHandler).
     */
    private void doConnectingProcedure() {
        CommonFunctions.setVPNStatus(this, "CONNECTING");
        setConnectButtonText(getResources().getString(R.string.connecting));
    }

    /**
     * Sends the current state of both switches with the session ID and shows the loading dialog;
     * the completion callback in sendSettingsToServer closes that dialog.
     */
    private void applySettings() {
        Switch adBlockerSwitch = (Switch) findViewById(R.id.adBlockerSwitch);
        Switch compressionSwitch = (Switch) findViewById(R.id.compressionSwitch);
        boolean adblockerParam = adBlockerSwitch.isChecked();
        boolean compressionParam = compressionSwitch.isChecked();
        LoginResponse response = CommonFunctions.getLoginResponse(this);
        String sessionID = response.sessionId;
        sendSettingsToServer(adblockerParam, compressionParam, sessionID);
        showLoading();
    }

    private void sendSettingsToServer(boolean adBlocker, boolean compression, String sessionID) {
        // The application context is passed to the task instead of this activity. When the task
        // finishes, the callback processes the response before closing the loading dialog.
        applyTask = new ApplyTask(getApplicationContext(), new OnApplySettingCompleted() {
            @Override
            public void onApplySettingCompleted(String output) {
                handleApplySettingResponse(output);
                hideLoading();
            }
        }, adBlocker, compression, sessionID);
        applyTask.execute("");
    }

    /**
     * Counts as success only if the response parses as JSON with status "success"; bad JSON or any
     * other status is a failure. On success the returned config is stored. On failure the switches
     * revert to the stored values through setSwitches, without firing a new request. A toast
     * reports either outcome.
     */
    private void handleApplySettingResponse(String jsonResponse) {
        boolean isSuccessful = false;
        try {
            JSONObject responseObject = new JSONObject(jsonResponse);
            String status = responseObject.getString("status");
            if (status.equals("success")) {
                isSuccessful = true;
            }
        } catch (Exception ex) {
        }
        String toastText = "";
        if (isSuccessful) {
            setConfigParameters(jsonResponse);
            toastText = getResources().getString(R.string.successfully_saved);
        } else {
            toastText = getResources().getString(R.string.save_setting_failed);
            setSwitches();

        }
        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads config.adblocker and config.compression, and only the string "1" means on. For
     * {"config":{"adblocker":"1","compression":"0"}} ad blocking is stored on and compression off.
     * If either key is missing, the exception is swallowed and neither value is stored.
     */
    private void setConfigParameters(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            JSONObject configObject = responseObject.getJSONObject("config");
            String adblocker = configObject.getString("adblocker");
            String compression = configObject.getString("compression");
            CommonFunctions.setAdblocker(adblocker.equals("1"));
            CommonFunctions.setCompression(compression.equals("1"));
        } catch (Exception ex) {

        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    /**
     * Checks the profile first; checkProfile returns a string resource ID, and anything but
     * no_error_found is shown as that message. VpnService.prepare returns an intent when the user
     * must grant VPN permission, and that result comes back to onActivityResult. A null intent
     * means permission is already held, so onActivityResult is called directly with RESULT_OK to
     * follow the same path.
     */
    void launchVPN() {
        int vpnok = mSelectedProfile.checkProfile(this);
        if (vpnok != R.string.no_error_found) {
            showConfigErrorDialog(vpnok);
            return;
        }
        Intent intent = VpnService.prepare(this);

        // Check if we want to fix /dev/tun
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags come from default shared preferences and default to false; when set they run
        // root commands before the launch.
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);


        if (loadTunModule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");

        if (usecm9fix && !mCmfixed) {
            execeuteSUcmd("chown system /dev/tun");

        }

        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Start the query
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // No activity on this device handles the VPN permission request
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Shows the error string from checkProfile; OK only closes the dialog, so the launch stays
     * abandoned.
     */
    void showConfigErrorDialog(int vpnok) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.config_error_found);
        d.setMessage(vpnok);
        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        d.show();

    }

    /**
     * Runs the command through "su -c" and blocks the calling thread until it exits. An exit
     * status of 0 sets mCmfixed; start or wait failures are logged to the VPN status log and
     * otherwise ignored.
     */
    private void execeuteSUcmd(String command) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);

        try {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0)
                mCmfixed = true;
        } catch (InterruptedException e) {
            VpnStatus.logException("SU command", e);
        } catch (IOException e) {
            VpnStatus.logException("SU command", e);
        }


    }

    /**
     * type is the string resource named by needUserPWInput. R.string.password shows the username
     * and password layout; any other value shows a single masked field, stored as the transient
     * PKCS12 password. OK writes the input into the profile and calls onActivityResult again,
     * which asks once more if still more input is needed. Cancel records the cancelled state and
     * does not connect.
     */
    private void askForPW(final int type) {
        final EditText entry = new EditText(this);
        final View userpwlayout = getLayoutInflater().inflate(R.layout.userpass, null, false);

        entry.setSingleLine();
        entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        entry.setTransformationMethod(new PasswordTransformationMethod());

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle("Need " + getString(type));
        dialog.setMessage("Enter the password for profile " + mSelectedProfile.mName);
        dialog.setView(type == R.string.password ? userpwlayout : entry);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == R.string.password) {

                    mSelectedProfile.mUsername = ((EditText) userpwlayout.findViewById(R.id.username)).getText().toString();
                    String pw = ((EditText) userpwlayout.findViewById(R.id.password)).getText().toString();
                    // A checked save box stores the password in the profile; otherwise only the
                    // transient field gets it and the stored password is cleared.
                    if (((CheckBox) userpwlayout.findViewById(R.id.save_password)).isChecked()) {
                        mSelectedProfile.mPassword = pw;
                    } else {
                        mSelectedProfile.mPassword = null;
                        mSelectedProfile.mTransientPW = pw;
                    }
                } else {
                    mSelectedProfile.mTransientPCKS12PW = entry.getText().toString();
                }
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK,
                        null);

            }
        }
        );

        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                VpnStatus.updateStateString("USER_VPN_PASSWORD_CANCELLED", "",
                        R.string.state_user_vpn_password_cancelled,
                        VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        });
        dialog.create().show();

    }


    /**
     * For the VPN request code, RESULT_OK goes on to check whether the profile still needs a
     * password: if needUserPWInput returns non-zero the user is asked, otherwise OpenVPN starts on
     * a new thread. RESULT_CANCELED only records the cancelled state. Other request codes are
     * passed to the superclass only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {

            if (resultCode == Activity.RESULT_OK) {
                int needpw = mSelectedProfile.needUserPWInput(false);
                if (needpw != 0) {
                    VpnStatus.updateStateString(
                            "USER_VPN_PASSWORD",
                            "",
                            R.string.state_user_vpn_password,
                            VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                    askForPW(needpw);
                } else {
                    new startOpenVpnThread().start();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                VpnStatus
                        .updateStateString(
                                "USER_VPN_PERMISSION_CANCELLED",
                                "",
                                R.string.state_user_vpn_permission_cancelled,
                                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }

        }
    }

    /**
     * Starts OpenVPN with the prepared profile and the base context on a separate thread, away
     * from the UI thread.
     */
    private class startOpenVpnThread extends Thread {
        @Override
        public void run() {
            VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext());
        }


    }
}
