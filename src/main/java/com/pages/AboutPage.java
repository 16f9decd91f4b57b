package com.pages;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.raldelix.CommonFunctions;
import com.raldelix.R;

public class AboutPage extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_about);


        TextView copyRight = (TextView)findViewById(R.id.copyRight);
        TextView aboutTitle = (TextView)findViewById(R.id.aboutTitle);

        String copyRightHtml =
                "<p><b>"+getResources().getString(R.string.app_name)+"</b><p>" +
                        "<p>Version : "+CommonFunctions.getAppVersion(this)+"</p>" +
                        "<p>&copy; Copyright 2011-2013 Acme Networks Company and its licenses. All rights reserved.</p>" +
                        "<p>Any suggestion or question, please contact us via support@acme-networks.example</p>" +
                        "<p>You can visit our <a href='http://acme-networks.example/legal#terms'>terms and conditions</a></p>" +
                        "<p>Follow us at our <a href='http://www.acme-networks.example/'>website</a></p>";
        // Html.fromHtml turns the markup into styled text whose anchors become URL spans; those
        // spans only react to taps once the movement method below is set.
        copyRight.setText(Html.fromHtml(copyRightHtml));


        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP-Light.ttf");
        Typeface typeFaceR = Typeface.createFromAsset(getAssets(), "fonts/SegoeWP.ttf");
        aboutTitle.setTypeface(typeFaceR);
        copyRight.setTypeface(typeFace);
        // Without LinkMovementMethod the anchors are drawn as links but tapping them does nothing.
        copyRight.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Reads the tag of the detector view. A tag of "tablet" gives Tablet; any other tag, or a
     * missing view or tag that throws, falls through to Phone.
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


    public void aGoBack(View v)
    {
            super.onBackPressed();
    }
}
