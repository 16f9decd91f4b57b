/*
 * Shows the first offer from the stored login response and sells a plan through in-app billing in
 * three stages. First, a server pre-order returns an order id. Next, the store purchase flow runs
 * with that id prefixed to the developer payload. Finally, a server post-order sends the order id
 * with a receipt built from the store's signed data and signature. IabHelper setup starts in
 * onCreate; once it is ready, an inventory query consumes an earlier purchase whose payload
 * carries the developer payload. The progress field is shared: each server call shows a dialog
 * that its response handler dismisses.
 */
package com.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.Offer;
import com.torlefen.OnPostOrderCompleted;
import com.torlefen.OnPreOrderCompleted;
import com.calsato.PostOrderTask;
import com.calsato.PreOrderTask;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;
import com.raldelix.CommonFunctions;
import com.raldelix.R;

import org.json.JSONObject;

public class OfferPage extends Activity {
	PreOrderTask preOrderTask;
	PostOrderTask postOrderTask;
	IabHelper mHelper;
	ProgressDialog progress;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_page);

		setupPurchase();
		setFonts();
		setPlan();
	}
	private void setPlan() {
		Offer offerPlan = getOffer();
		// With no readable offer, the views keep the text from the layout.
		if(offerPlan == null)
			return;
		setOfferTitle(offerPlan);
		setOfferPrice(offerPlan);
	}
	
	private void setOfferExpiration(Offer offerPlan) {
		TextView textView = (TextView)findViewById(R.id.offerExpirationTextView);
		textView.setText(offerPlan.end.toString());
	}
	private void setOfferPrice(Offer offerPlan) {
		TextView textView = (TextView)findViewById(R.id.offerPriceTextView);
		textView.setText(offerPlan.offer_price);
	}
	private void setOfferTitle(Offer offerPlan) {
		TextView textView = (TextView)findViewById(R.id.offerTitleTextView);
		textView.setText(offerPlan.offer_title);
	}
	
	/**
	 * Any failure reading offers[0], such as a null response or an empty array, is caught and
	 * yields null.
	 */
	private Offer getOffer(){
		Offer offer = null;
		try{
			offer = CommonFunctions.getLoginResponse(this).offers[0];
		
		}	
		catch(Exception e){
		}
		return offer;
	}
	
	private void setFonts(){
		

		Typeface typeFaceR=Typeface.createFromAsset(getAssets(),"fonts/SegoeWP.ttf"); 
		Typeface typeFaceS=Typeface.createFromAsset(getAssets(),"fonts/SegoeWP-Semibold.ttf");
		
		TextView specialOfferTextView = (TextView)findViewById(R.id.specialOfferTextView);
		
		TextView offerCommentTextView = (TextView)findViewById(R.id.offerCommentTextView);
		
		TextView offerTitleTextView = (TextView)findViewById(R.id.offerTitleTextView);
		
		TextView mobileVPNTextView = (TextView)findViewById(R.id.mobileVPNTextView);
		
		TextView offerFeature1 = (TextView)findViewById(R.id.offerFeature1);
		TextView offerFeature2 = (TextView)findViewById(R.id.offerFeature2);
		TextView offerFeature3 = (TextView)findViewById(R.id.offerFeature3);
		
		TextView onlyForTextView = (TextView)findViewById(R.id.onlyForTextView);
		
		TextView offerPriceTextView = (TextView)findViewById(R.id.offerPriceTextView);
		
		TextView offerExpirationTextView = (TextView)findViewById(R.id.offerExpirationTextView);
		
		TextView offerOrderTextView = (TextView)findViewById(R.id.offerOrderTextView);
		
		
		specialOfferTextView.setTypeface(typeFaceR);
		offerCommentTextView.setTypeface(typeFaceR);
		offerTitleTextView.setTypeface(typeFaceR);
		mobileVPNTextView .setTypeface(typeFaceR);
		offerFeature1.setTypeface(typeFaceR);
		offerFeature2.setTypeface(typeFaceR);
		offerFeature3.setTypeface(typeFaceR);
		onlyForTextView.setTypeface(typeFaceR);
		offerPriceTextView.setTypeface(typeFaceS);
		offerExpirationTextView.setTypeface(typeFaceR);
		offerOrderTextView.setTypeface(typeFaceR);

	}
	private void setupPurchase()
	{
        if (getPackageName().startsWith("com.example")) throw new RuntimeException("Please change the sample's package name! See README.");
		
        
		mHelper = new IabHelper(this);

		
		// Setup is asynchronous; inventory is queried only after it reports success, while a
		// failure only shows an "Error" toast.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess())
					Toast.makeText(OfferPage.this, "Error", Toast.LENGTH_LONG).show();
				else
				{
					mHelper.queryInventoryAsync(mGotInventoryListener);
					Toast.makeText(OfferPage.this, "OK", Toast.LENGTH_LONG).show();
				}
			}
		});

	}
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// Runs after setup and again after a failed purchase; a failed query does nothing.
			if (!result.isFailure())
			{
				// consume the first purchase that carries our payload
				for (Purchase purchase : inventory.mPurchaseMap.values())
				{
					if (purchase == null)
						continue;
						
					if(!verifyDeveloperPayload(purchase))
					{
						// not my token
						continue;
					}
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					break;

				}
			}
		}
	};
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			if (result.isSuccess())
			{
				Toast.makeText(OfferPage.this, "Consume Successful", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(OfferPage.this, "Failed", Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Each call creates a new dialog and stores it in progress, so hideLoading dismisses the
	 * latest one; touches outside the dialog do not cancel it.
	 */
	private void showLoading() {
		progress = new ProgressDialog(this);
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage("Please Wait");
		progress.show();
	}
	private void hideLoading() {
		progress.dismiss();
	}
	public void buyOffer(View view)
	{
		makePreOrder("VIT_MN_1month", false);
	}
	private Offer getOfferPlan() {
		Offer offer = CommonFunctions.getLoginResponse(this).offers[0];
		return offer;
	}
	/**
	 * Request code given to launchPurchaseFlow; mHelper.handleActivityResult in onActivityResult
	 * uses it to recognise the store's reply.
	 */
	int RC_REQUEST = 10033;
	public void makePreOrder(String planName, boolean subscription)
	{
		showLoading();

		// Store product id built from the plan name: "VIT_MN_1month" becomes "vit_mn_1month_gv".
		String planNameInStore = planName.toLowerCase() + "_gv";
		OnPreOrderCompleted onPreOrderCompleted = new OnPreOrderCompleted()
		{
			public void onPreOrderCompleted(String jsonStr)
			{
				// handlePreOrderResponse has already dismissed the dialog; a null result, from a
				// non-success status or bad JSON, starts no purchase.
				String orderID = handlePreOrderResponse(jsonStr);
				if (orderID != null)
				{
					String type;

					// The subscription flag picks the store item type.
					type = (subscription) ? "subs" : "inapp";
					// the payload is the order id followed by the developer payload
					mHelper.launchPurchaseFlow(OfferPage.this, planNameInStore, type, RC_REQUEST,
							mPurchaseFinishedListener, orderID + CommonFunctions.getDeveloperPayload());
				}
			}
		};

		preOrderTask = new PreOrderTask(this, onPreOrderCompleted, planName, subscription);
		// The pre-order runs asynchronously and reports back through onPreOrderCompleted.
		preOrderTask.execute("dummy");
		
	}
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (result.isFailure())
			{
				Toast.makeText(OfferPage.this, "This item is not available now,Retry some seconds later.", Toast.LENGTH_LONG).show();
				// Re-querying inventory lets mGotInventoryListener consume any purchase left
				// unconsumed.
				mHelper.queryInventoryAsync(mGotInventoryListener);
				return;
			}
			else if(verifyDeveloperPayload(purchase))
			{
				// Reached only when the payload ends with the developer payload; a purchase
				// failing that check is neither consumed nor reported. Consumption and the
				// post-order start side by side, and neither waits for the other.
				String signedData = purchase.getSignedData();
				String signature = purchase.getSignature();
				String receipt = generateReceipt(signedData, signature);
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);

				String devToken = purchase.getDeveloperPayload();
				String orderID = getOrderIDFromDeveloperPayload(devToken);
				makePostOrder(orderID, receipt);
			}
		}
	};
	/**
	 * Cuts the developer payload off the end of the purchase payload. With developer payload "XYZ"
	 * and token "4711XYZ", indexOf gives 4 and substring(0, 4) returns "4711". It is called only
	 * after verifyDeveloperPayload has passed, so the payload is present.
	 */
	private String getOrderIDFromDeveloperPayload(String devToken) {
		String developerPayload = CommonFunctions.getDeveloperPayload();
		
		int ind = devToken.indexOf(developerPayload);
		String orderID = devToken.substring(0, ind);
		return orderID;
	}
	/**
	 * Builds the receipt JSON by hand: double quotes in signedData are backslash-escaped so they
	 * do not end the string value, and the signature goes in as is. For example, {"a":1} is
	 * written as {\"a\":1}.
	 */
	private String generateReceipt(String signedData, String signature) {
		String receipt = "{\"signedData\" : \"" + signedData.replace("\"", "\\\"") + "\","
			+ "\"signature\" : \"" + signature + "\"}";

		return receipt;
	}
	public void makePostOrder(String orderID,
			String receipt)
	{
		showLoading();
		OnPostOrderCompleted onPostOrderCompleted = new OnPostOrderCompleted()
		{
			public void onPostOrderCompleted(String jsonStr)
			{   
				handlePostOrderResponse(jsonStr);
			}
		};
		
		postOrderTask = new PostOrderTask(this, onPostOrderCompleted, orderID, receipt);
		postOrderTask.execute("dummy");
			
	}
	/**
	 * True only when the text parses and its status equals "success"; bad JSON or a missing status
	 * gives false.
	 */
	public boolean purchaseSuccessful(String jsonString)
	{
		try
		{
			JSONObject obj = new JSONObject(jsonString);
			String status = obj.getString("status");
			if(status.equals("success"))
				return true;
		}
		catch(Exception e)
		{}
		
		return false;
		
	}
	public String handlePreOrderResponse(String jsonString)
	{
		hideLoading();
		try
		{
			JSONObject obj = new JSONObject(jsonString);
			String status = obj.getString("status");
			// "id" is read before status is checked, so a response without an id also throws and
			// yields null.
			String orderId = obj.getString("id");
			if(status.equals("success"))
				return orderId;
		}
		catch(Exception e)
		{}
		
		return null;
	
	}
	public void handlePostOrderResponse(String jsonString)
	{
		hideLoading();
		boolean purchaseSuccessful = purchaseSuccessful(jsonString);
		if(purchaseSuccessful)
			Toast.makeText(this, "postorder successful", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, "postorder failed", Toast.LENGTH_LONG).show();
		
	}
	/**
	 * Matches by suffix because the payload sent at purchase is the order id followed by the
	 * developer payload; a null payload fails.
	 */
	boolean verifyDeveloperPayload(Purchase p)
	{
		String random = CommonFunctions.getDeveloperPayload();
		String payload = p.getDeveloperPayload();
		return payload != null && payload.endsWith(random);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// the store's purchase screen answers here; the helper hands it to mPurchaseFinishedListener
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	public void soGoBack(View view)
	{
		// Calls the base Activity back handling, which by default finishes this activity.
		super.onBackPressed();
	}
	
}
