/*
 * Shows a list of questions and answers where tapping an entry highlights its layout and clears
 * the highlight on the previously selected one. The selected layout id is persisted through
 * CommonFunctions.getSelectedFAQ and setSelectedFAQ. That lets onCreate restore the highlight and
 * lets handleTouch find the previous selection. Flurry sessions open in onStart and close in
 * onStop, and fonts are reapplied on every start.
 */
package com.pages;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.raldelix.CommonFunctions;
import com.raldelix.R;

public class FAQ extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_faq);
        // The selection stored on an earlier visit shows again.
        try{
            // The stored value is used directly as a view id. If it names no view in this layout,
            // findViewById returns null and setBackgroundColor throws. The exception is swallowed,
            // so the screen opens with nothing highlighted.
            findViewById(CommonFunctions.getSelectedFAQ(this)).setBackgroundColor(getResources().getColor(R.color.selected_question_color));
        }catch (Exception ex){}
    }
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, CommonFunctions.getFlurryKey());
        setFonts();
    }

    private void setFonts(){
        Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/SegoeWP-Light.ttf");
        // The regular weight goes only to the title. Every question and answer, including the two
        // extra parts of answer 3, gets the light weight.
        Typeface typeFaceR = Typeface.createFromAsset(getAssets(),"fonts/SegoeWP.ttf");
        TextView question1 = (TextView)findViewById(R.id.question1),
                question2 = (TextView)findViewById(R.id.question2),
                question3 = (TextView)findViewById(R.id.question3),
                question4 = (TextView)findViewById(R.id.question4),
                question5 = (TextView)findViewById(R.id.question5),
                question6 = (TextView)findViewById(R.id.question6),
                question7 = (TextView)findViewById(R.id.question7),
                question8 = (TextView)findViewById(R.id.question8),
                question9 = (TextView) findViewById(R.id.question9),
                question10 = (TextView) findViewById(R.id.question10),
                question11 = (TextView) findViewById(R.id.question11);

        TextView answer1 = (TextView)findViewById(R.id.answer1),
                answer2 = (TextView)findViewById(R.id.answer2),
                answer3 = (TextView)findViewById(R.id.answer3),
                answer4 = (TextView)findViewById(R.id.answer4),
                answer5 = (TextView)findViewById(R.id.answer5),
                answer6 = (TextView)findViewById(R.id.answer6),
                answer7 = (TextView)findViewById(R.id.answer7),
                answer8 = (TextView)findViewById(R.id.answer8),
                answer9 = (TextView)findViewById(R.id.answer9),
                answer10 = (TextView)findViewById(R.id.answer10),
                answer11 = (TextView) findViewById(R.id.answer11);

        question1.setTypeface(typeFace);
        question2.setTypeface(typeFace);
        question3.setTypeface(typeFace);
        question4.setTypeface(typeFace);
        question5.setTypeface(typeFace);
        question6.setTypeface(typeFace);
        question7.setTypeface(typeFace);
        question8.setTypeface(typeFace);
        question9.setTypeface(typeFace);
        question10.setTypeface(typeFace);
        question11.setTypeface(typeFace);

        answer1.setTypeface(typeFace);
        answer2.setTypeface(typeFace);
        answer3.setTypeface(typeFace);
        answer4.setTypeface(typeFace);
        answer5.setTypeface(typeFace);
        answer6.setTypeface(typeFace);
        answer7.setTypeface(typeFace);
        answer8.setTypeface(typeFace);
        answer9.setTypeface(typeFace);
        answer10.setTypeface(typeFace);
        answer11.setTypeface(typeFace);

        TextView answer3part2 = (TextView)findViewById(R.id.answer3part2);
        TextView answer3part3 = (TextView)findViewById(R.id.answer3part3);

        answer3part2.setTypeface(typeFace);
        answer3part3.setTypeface(typeFace);

        TextView faqTitle = (TextView)findViewById(R.id.faqTitle);
        faqTitle.setTypeface(typeFaceR);
    }
    public void fGoBack(View view){
        super.onBackPressed();
    }

    /**
     * Tap handler shared by the entries. The tapped view's id chooses which layout to highlight
     * and becomes the stored selection.
     */
    public void handleTouch(View view){
        int layoutID = view.getId();
        // question3, answer3 and its two extra parts are cast to TextView in setFonts, so they
        // cannot be used as LinearLayout. All four are mapped to R.id.c, so a tap anywhere in that
        // group highlights that one container.
        if(layoutID == R.id.question3 || layoutID == R.id.answer3 || layoutID==R.id.answer3part2 || layoutID==R.id.answer3part3){
            // Only the second part of answer 3 also opens a web page, and it does so before the
            // highlight changes.
            if(layoutID == R.id.answer3part2){
                CommonFunctions.openWebsite("https://support.google.com/accounts/answer/180744?hl=en",this);
            }
            layoutID = R.id.c;
        }
        int previousLayoutID = CommonFunctions.getSelectedFAQ(this);

        // Tapping the entry that is already selected does nothing, so the stored id and the colors
        // stay as they are.
        if(layoutID != previousLayoutID){
            // Every other tapped id must belong to a LinearLayout or the cast throws, and this
            // step sits outside the try.
            LinearLayout layout = (LinearLayout)findViewById(layoutID);
            layout.setBackgroundColor(getResources().getColor(R.color.selected_question_color));
            // Clearing the old highlight is wrapped in a try because the stored id may name no
            // view, as on a first selection. The new id is still saved when it fails.
            try{
                LinearLayout prevLayout = (LinearLayout)findViewById(previousLayoutID);
                prevLayout.setBackgroundColor(getResources().getColor(R.color.white));
            }catch (Exception ex){}
            // Saved only after the colors change, so the next tap treats this layout as the
            // previous one.
            CommonFunctions.setSelectedFAQ(this, layoutID);
        }
    }
    @Override
    protected void onStop(){
        super.onStop();
        // Closes the Flurry session opened in onStart, keeping the two calls paired across each
        // start and stop.
        FlurryAgent.onEndSession(this);
    }
}
