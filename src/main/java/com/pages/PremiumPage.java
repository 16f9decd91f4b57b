/*
 * Runs a premium purchase screen with three parts: a five-page feature pager, plan radio buttons
 * built at runtime from the stored login response, and a purchase sequence. The purchase sequence
 * goes pre-order, then store purchase, then post-order. buyIt asks PreOrderTask for an order ID,
 * then starts either the Amazon PurchasingManager flow or the IabHelper flow; the IabHelper flow
 * carries the order ID in the developer payload. The store's result reaches makePostOrder. Its
 * server response either logs the user in again through Check or opens a retry/email dialog. Plan
 * buttons get IDs plan0..plan19 by position, monthly plans first and then data plans. unCheckOther
 * and the inProgress flag keep only one of them checked.
 */
package com.pages;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.flurry.android.FlurryAgent;
import com.zalritra.Plan;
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

import java.util.Iterator;

import org.json.JSONObject;

public class PremiumPage extends Activity {
	/**
	 * Picks which plan list is visible and which plan setDefaultPlan checks. It starts true, and
	 * setPlans ends by calling switchToMonthly.
	 */
	private boolean isMonthlySelected = true;
	PreOrderTask preOrderTask;
	PostOrderTask postOrderTask;
	ProgressDialog progress;
	/**
	 * Set in the pre-order callback and read by MyObserver.onPurchaseResponse on the Amazon path.
	 * A second pre-order that completes before the first purchase response would overwrite it.
	 */
	String globalOrderID = "";

	// For google billing
	IabHelper mHelper;
	/**
	 * Request code given to launchPurchaseFlow. onActivityResult hands results back to
	 * mHelper.handleActivityResult so the helper can match them.
	 */
	int RC_REQUEST = 10032;
	/**
	 * Becomes true only when IabHelper setup succeeds. buyIt checks it only on the non-Amazon
	 * path.
	 */
	private boolean purchaseEnabled = false;
	/**
	 * Set only when setup fails with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. Any other setup
	 * failure leaves it null.
	 */
	private String purchaseDisableReason;
	/**
	 * Both flags are reset in onStart, so each Flurry arrow event is logged at most once per start
	 * from each source: the buttons and the pager.
	 */
	boolean arrowUsed;
	boolean viewPagerScrolled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView must run before setPager, setupPurchase and handleVITorGoVPN, because all
		// three look up views from this layout.
		super.onCreate(savedInstanceState);
		String deviceType = getIntent().getStringExtra("device-type");
		setContentView(R.layout.new_premium_page);
		setPager();
		setupPurchase();

		// The launching intent must carry a device-type extra, because equals is called on it
		// directly.
		if(deviceType.equals("Tablet")) {
			preparePageForTablet();
		}
		
		// For VIT and GoVPN
		handleVITorGoVPN();
	}

	private void handleVITorGoVPN() {
		// setPlans receives this flag but also calls CommonFunctions.isVIT itself to decide
		// whether to build data plans.
		boolean isVIT = CommonFunctions.isVIT();

		setPlans(this, isVIT);
		
		if(isVIT) {
			((LinearLayout)findViewById(R.id.fLoginLinearLayout)).setBackgroundResource(R.drawable.vit_her_shape);
			((LinearLayout)findViewById(R.id.innerBuyButton)).setBackgroundResource(R.drawable.vit_order_button_shape);
		}
	}

	private void preparePageForTablet() {
		removeTopSection();
	}

	private void removeTopSection() {
		// Tablets hide this whole segment. Views inside it that setFonts looks up still exist and
		// are only hidden.
		LinearLayout constantSegment = (LinearLayout) findViewById(R.id.constantSegment);
		constantSegment.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		arrowUsed = false;
		viewPagerScrolled = false;
		// Paired with onEndSession in onStop, so each visible period is one Flurry session.
		FlurryAgent.onStartSession(this,CommonFunctions.getFlurryKey());
		setFonts();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On Amazon, every resume asks for the user ID. MyObserver.onGetUserIdResponse stores it
		// and then requests purchase updates.
		if (CommonFunctions.isAmazon())
			PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void setFonts() {
		// typeFace (light) is used for the title and price texts, and typeFaceR (regular) for the
		// other labels.
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/SegoeWP-Light.ttf");
		Typeface typeFaceR = Typeface.createFromAsset(getAssets(),
				"fonts/SegoeWP.ttf");
		TextView premiumTextView = (TextView) findViewById(R.id.premiumTextView);
		TextView premiumPageTitle = (TextView) findViewById(R.id.premiumPageTitle);
		TextView choosePlanTextView = (TextView) findViewById(R.id.choosePlanTextView);
		TextView premiumPackgeTitleTextView = (TextView) findViewById(R.id.premiumPackageTitleTextView);
		TextView pBuyTextView = (TextView) findViewById(R.id.pBuyTextView);
		TextView happyTextView = (TextView) findViewById(R.id.happyTextView);
		TextView perMonthPriceTextView = (TextView) findViewById(R.id.perMonthPriceTextView);
		TextView perMonthTextView = (TextView) findViewById(R.id.perMonthTextView);
		premiumPageTitle.setTypeface(typeFace);
		premiumPackgeTitleTextView.setTypeface(typeFaceR);
		choosePlanTextView.setTypeface(typeFaceR);
		happyTextView.setTypeface(typeFaceR);
		pBuyTextView.setTypeface(typeFaceR);
		premiumTextView.setTypeface(typeFaceR);
		perMonthPriceTextView.setTypeface(typeFace);
		perMonthTextView.setTypeface(typeFace);
	}

	/**
	 * Returns {widthPixels, heightPixels}. Only index 1 (the height) is read, as the width of each
	 * plan radio button.
	 */
	private int[] getScreenSize() {
		int[] size = new int[2];
		DisplayMetrics metrics;
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		size[0] = metrics.widthPixels;
		size[1] = metrics.heightPixels;
		return size;
	}

	private void setupPurchase() {
		// Amazon builds register an observer and never create mHelper. Other builds start
		// IabHelper's asynchronous setup, and the listener records whether buying is possible.
		if (CommonFunctions.isAmazon())
			PurchasingManager.registerObserver(new MyObserver());
		else {
			mHelper = new IabHelper(this);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// Only the billing-unavailable response sets a reason. Other failures leave
					// purchaseEnabled false with no message.
					if (!result.isSuccess()) {
						// Failed to setup in app billing
						if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
							purchaseDisableReason = getResources().getString(
									R.string.billing_unavailable);

					} else {
						// After setup succeeds, the inventory query looks for an earlier verified
						// purchase that was never consumed.
						purchaseEnabled = true; // Purchase works!
						mHelper.queryInventoryAsync(mGotInventoryListener);
						return;
					}
				}
			});
		}
	}

	/**
	 * Receives the result of launchPurchaseFlow. Failures only show a toast. A success is consumed
	 * and then reported to the server as a post-order.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// The code pairs response 7 with the item_owned message. It then re-queries
				// inventory, so mGotInventoryListener can consume the owned item.
				if (result.getResponse() == 7) {
					Toast.makeText(
							PremiumPage.this,
							getResources().getString(R.string.item_owned),
							Toast.LENGTH_LONG).show();
					mHelper.queryInventoryAsync(mGotInventoryListener);

				} else if (result.getResponse() == 4) {
					Toast.makeText(
							PremiumPage.this,
							getResources().getString(R.string.item_unavailable),
							Toast.LENGTH_LONG).show();
				} else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
					Toast.makeText(
							PremiumPage.this,
							getResources().getString(
									R.string.billing_unavailable),
							Toast.LENGTH_LONG).show();
				}
			} else {
				// Only purchases whose payload contains the configured suffix go on. Consumption
				// and the post-order are started one after the other and run independently; the
				// post-order does not wait for the consume result.
				if (verifyDeveloperPayload(purchase)) {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					String receipt = generateReceipt(purchase);
					String developerPayload = purchase.getDeveloperPayload();
					// The payload was built as orderID + suffix in makePreOrder, so the order ID
					// can be recovered from it.
					String orderID = getOrderIDFromDeveloperPayload(developerPayload);
					makePostOrder(orderID, receipt);
				}
			}
		}
	};
	/**
	 * Query failures are ignored. On success, it consumes the first verified purchase found and
	 * returns, so any others wait for a later query. Nothing is posted to the server here.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isFailure()) {
			} else {
				Purchase p;
				for (Iterator<Purchase> iterator = inventory.mPurchaseMap
						.values().iterator(); iterator.hasNext();) {
					p = iterator.next();
					if (p != null && verifyDeveloperPayload(p)) {
						mHelper.consumeAsync(p, mConsumeFinishedListener);
						return;
					}
				}
			}
		}
	};

	/**
	 * The consume result is not acted on.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		}
	};

	/**
	 * Builds the JSON by string concatenation. Only double quotes in the signed data are escaped;
	 * the signature goes in unchanged. Example: data {"a":1} and signature s give {"signedData" :
	 * "{\"a\":1}","signature" : "s"}.
	 */
	private String generateReceipt(Purchase purchase) {
		String data = purchase.getSignedData();
		String sig = purchase.getSignature();
		String receipt = "{\"signedData\" : \""
				+ data.replace("\"", "\\\"") + "\",\"signature\" : \""
				+ sig + "\"}";
		return receipt;
	}

	private void showLoading() {
		// Each call creates a new dialog and overwrites progress, so hideLoading dismisses only
		// the most recent one. Every showLoading is matched by one hideLoading in the response
		// handlers.
		progress = new ProgressDialog(this);
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage("Please Wait");
		progress.show();
	}

	private void hideLoading() {
		// showLoading must have run first, otherwise progress is null.
		progress.dismiss();
	}

	/**
	 * Returns the text before the first occurrence of the suffix. Example: with suffix S, the
	 * token A17S gives index 3 and order ID A17. It is called only after verifyDeveloperPayload
	 * has confirmed the suffix is present; without it, indexOf returns -1 and substring throws.
	 */
	private String getOrderIDFromDeveloperPayload(String developerToken) {
		String developerPayload = CommonFunctions.getDeveloperPayload();
		int index = developerToken.indexOf(developerPayload);
		String orderID = developerToken.substring(0, index);
		return orderID;
	}

	boolean verifyDeveloperPayload(Purchase p) {
		String developerPayload = CommonFunctions.getDeveloperPayload();
		String purchasePayload = p.getDeveloperPayload();
		// A containment check, not an equality check: any payload that includes the suffix
		// anywhere passes.
		return (purchasePayload.indexOf(developerPayload) != -1);
	}

	public void makePreOrder(final Plan plan) {

		// Stays visible until handlePreOrderResponse hides it in the task callback.
		showLoading();

		final boolean subscription = plan.isSubscription();
		final String planName = plan.planName;

		// Store SKUs are the plan name in lower case, with subs_ added for subscriptions. Example:
		// a subscription plan Gold becomes subs_gold, and a one-time plan Gold becomes gold.
		String prefix = subscription ? "subs_" : "";
		final String planNameInStore = prefix + planName.toLowerCase();

		preOrderTask = new PreOrderTask(this, new OnPreOrderCompleted() {
			@Override
			public void onPreOrderCompleted(String response) {
				// Returns null after showing a failure toast, in which case no purchase is
				// started.
				String orderID = handlePreOrderResponse(response);
				if (orderID != null) {
					String purchaseType;
					if (subscription)
						purchaseType = "subs";
					else
						purchaseType = "inapp";
					// Stored before either store flow starts, so the Amazon observer can find the
					// order ID when the purchase response arrives.
					globalOrderID = orderID;
					if (CommonFunctions.isAmazon())
						PurchasingManager.initiatePurchaseRequest(planNameInStore);
					else
						mHelper.launchPurchaseFlow(
								PremiumPage.this, planNameInStore, purchaseType,
								RC_REQUEST, mPurchaseFinishedListener,
								orderID + CommonFunctions.getDeveloperPayload());
				}
			}
		}, planName, subscription);
		// The task gets its real inputs through its constructor; the execute argument is only a
		// placeholder.
		preOrderTask.execute("dummy");
	}

	/**
	 * Receipt-based overload used by the IabHelper path. The callback keeps orderID and receipt so
	 * a failed post-order can be retried with the same data.
	 */
	public void makePostOrder(final String orderID, final String receipt) {
		showLoading();
		postOrderTask = new PostOrderTask(this, new OnPostOrderCompleted() {

			@Override
			public void onPostOrderCompleted(String response) {
				handlePostOrderResponse(response, orderID, receipt);
			}
		}, orderID, receipt);

		postOrderTask.execute("dummy");
	}
	
	/**
	 * Overload for the Amazon path, which reports the user ID and purchase token instead of a
	 * receipt.
	 */
	public void makePostOrder(final String orderID, final String userID, final String purchaseToken) {
		showLoading();
		postOrderTask = new PostOrderTask(this, new OnPostOrderCompleted() {

			@Override
			public void onPostOrderCompleted(String response) {
				handlePostOrderResponse(response, orderID, userID, purchaseToken);
			}
		}, orderID, userID, purchaseToken);

		postOrderTask.execute("dummy");
	}

	private void handleSuccessfulPurchase() {
		Toast.makeText(this,
				getResources().getString(R.string.purchase_successful),
				Toast.LENGTH_LONG).show();
		// Reuses the saved credentials, so the login run by Check can pick up the account's new
		// premium state.
		String username = CommonFunctions.getCurrentUsername(this);
		String password = CommonFunctions.getCurrentPassword(this);

		reLogin(username, password);
	}

	private void reLogin(String username, String password) {
		Intent i = new Intent(this, Check.class);
		// CLEAR_TOP removes activities above an existing Check instance. NO_HISTORY keeps Check
		// off the back stack. finish then closes this page.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle b = new Bundle();
		b.putString("task", "login");
		b.putString("username", username);
		b.putString("password", password);
		i.putExtras(b);
		startActivity(i);
		finish();
	}

	private void handleFailedPurchase(final String orderID, final String receipt) {
		try {
			// Any exception while building or showing the dialog is swallowed, which leaves the
			// user with no prompt at all.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.postorder_failed_prompt);
			TextView retryButton = (TextView) dialog.findViewById(R.id.retryPostOrder);
			TextView emailButton = (TextView) dialog.findViewById(R.id.emailData);
			
			retryButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Retry repeats the same post-order. Each failure opens this dialog again, so
					// the user can retry any number of times.
					makePostOrder(orderID, receipt);
				}
			});
			
			emailButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Hands the order ID and receipt to a mail client, so the purchase data can be
					// sent by hand.
					CommonFunctions.openMailClient(PremiumPage.this, orderID, receipt);
				}
			});
			
			dialog.show();
		} catch (Exception e) {
		}
	}

	private void handleFailedPurchase(final String orderID, final String userID, final String purchaseToken) {
		try {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.postorder_failed_prompt);
			TextView retryButton = (TextView) dialog.findViewById(R.id.retryPostOrder);
			TextView emailButton = (TextView) dialog.findViewById(R.id.emailData);
			
			retryButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Same retry loop as the receipt version, but with the Amazon user ID and
					// token.
					makePostOrder(orderID, userID, purchaseToken);
				}
			});
			
			emailButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					CommonFunctions.openMailClient(PremiumPage.this, orderID, userID, purchaseToken);
				}
			});
			
			dialog.show();
		} catch (Exception e) {
		}
	}
	
	public void handlePostOrderResponse(String response, final String orderID,
			final String receipt) {
		// Hides the dialog from makePostOrder before branching, on success and failure alike.
		hideLoading();
		PurchaseState purchaseState = getPurchaseState(response);
		if (purchaseState.equals(PurchaseState.OK)) {
			handleSuccessfulPurchase();
		} else {
			handleFailedPurchase(orderID, receipt);
		}
	}
	
	public void handlePostOrderResponse(String response, final String orderID, final String userID, final String purchaseToken) {
		hideLoading();
		PurchaseState purchaseState = getPurchaseState(response);
		if (purchaseState.equals(PurchaseState.OK)) {
			handleSuccessfulPurchase();
		} else {
			handleFailedPurchase(orderID, userID, purchaseToken);
		}
	}
	
	/**
	 * getPurchaseState returns only OK or Failed.
	 */
	enum PurchaseState {
		OK, NoResponse, Failed
	}

	/**
	 * Returns OK only when the response parses as JSON and its status field equals success.
	 * Example: {"status":"pending"} gives Failed, and so do malformed text, a missing status key
	 * or a null response.
	 */
	public PurchaseState getPurchaseState(String response) {
		try {
			JSONObject jobj;
			jobj = new JSONObject(response);
			String status = jobj.getString("status");

			if (status.equals("success")) {
				return PurchaseState.OK;
			}
		} catch (Exception ex) {
		}
		return PurchaseState.Failed;
	}

	/**
	 * Returns the id field when status is success, otherwise null. A failed status gets the
	 * status-failed toast. A parse error, or a success response with no id, lands in the catch and
	 * gets the connection-failed toast.
	 */
	public String handlePreOrderResponse(String response) {
		hideLoading();
		JSONObject jobj;
		String receipt = null;
		try {
			jobj = new JSONObject(response);
			String status = jobj.getString("status");

			if (status.equals("success")) {
				String orderID = jobj.getString("id");
				receipt = orderID;
			} else {
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.pre_order_status_failed),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.pre_order_connection_failed),
					Toast.LENGTH_SHORT).show();
		}

		return receipt;
	}

	public void buyIt(View v) {
		// Amazon builds skip the purchaseEnabled check, because they never run IabHelper setup.
		if (purchaseEnabled || CommonFunctions.isAmazon())
			makePreOrder(getSelectedPlan());
		else
			Toast.makeText(this, purchaseDisableReason, Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Scans plan0..plan19 in order, skipping IDs that have no view, and returns the tag of the
	 * first checked button. It returns null if none is checked. Hidden data-plan buttons are still
	 * in the view tree, so they are found too.
	 */
	private Plan getSelectedPlan() {
		int plansId[] = new int[] { R.id.plan0, R.id.plan1, R.id.plan2,
				R.id.plan3, R.id.plan4, R.id.plan5, R.id.plan6, R.id.plan7,
				R.id.plan8, R.id.plan9, R.id.plan10, R.id.plan11, R.id.plan12,
				R.id.plan13, R.id.plan14, R.id.plan15, R.id.plan16, R.id.plan17,
				R.id.plan18, R.id.plan19 };
		Plan plan = null;
		for (int i = 0; i < plansId.length; i++) {
			RadioButton temp = (RadioButton) findViewById(plansId[i]);
			if (temp == null)
				continue;

			if (temp.isChecked()) {
				plan = (Plan) temp.getTag();
				break;
			}
		}

		return plan;
	}

	/**
	 * Only the IabHelper path sets mHelper. It consumes results for its own request code, and
	 * everything else goes to the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the billing helper, then clears the field so a later null check sees it is
		// gone.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	/**
	 * Receives Amazon purchasing callbacks. Only the user-ID and purchase responses do anything.
	 * The purchase response is what starts the post-order on this path.
	 */
	private class MyObserver extends BasePurchasingObserver {
		private String currentUserID = null;

		public MyObserver() {
			super(PremiumPage.this);
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse response) {
			if (response
					.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				currentUserID = response.getUserId();
				// Runs only after a successful user-ID lookup, and asks for updates from the start
				// of history.
				PurchasingManager
						.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(
				PurchaseUpdatesResponse purchaseUpdatesResponse) {
		}

		@Override
		public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			final PurchaseResponse.PurchaseRequestStatus status = response
					.getPurchaseRequestStatus();
			// Only SUCCESSFUL purchases continue. Other statuses end silently; the loading dialog
			// was already hidden by handlePreOrderResponse.
			if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
				Receipt receipt = response.getReceipt();
				String purchaseToken = receipt.getPurchaseToken();
				String userId = response.getUserId();
				// globalOrderID links this Amazon purchase to the order created by the preceding
				// pre-order.
				makePostOrder(globalOrderID, userId, purchaseToken);
			}
		}
	}

	private void setPager() {
		MyPagerAdapter adapter = new MyPagerAdapter();
		final ViewPager premiumPackPager = (ViewPager) findViewById(R.id.premiumPackPager);
		premiumPackPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int index) {
						// The title is looked up by page index in premiumPackTitles, so that array
						// needs an entry for each of the adapter's five pages.
						setPremiumPackTitle(index);

						// On the last page, 30 px of padding moves to the right side; on every
						// other page it sits on the left. This shifts where the narrower pages sit
						// inside the pager.
						if (index == premiumPackPager.getAdapter().getCount() - 1) {
							premiumPackPager.setPadding(0, 0, 30, 0);
						} else {
							premiumPackPager.setPadding(30, 0, 0, 0);
						}
						
						// Flurry
						if(!viewPagerScrolled) {
							viewPagerScrolled = true;
							FlurryAgent.logEvent("Arrow used [Premium Page]");
						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
		premiumPackPager.setAdapter(adapter);
		premiumPackPager.setPageMargin(15);
		// Keeps all five pages instantiated, so swiping does not rebuild them.
		premiumPackPager.setOffscreenPageLimit(adapter.getCount());
	}

	private void setPremiumPackTitle(int index) {
		String titlesArray[] = this.getResources().getStringArray(
				R.array.premiumPackTitles);
		TextView premiumPackageTitleTextView = (TextView) findViewById(R.id.premiumPackageTitleTextView);
		premiumPackageTitleTextView.setText(titlesArray[index]);
	}

	/**
	 * Serves a fixed five pages. Each page's view is also its key object, which is why
	 * isViewFromObject compares them by identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view is added to the container before it is returned, as PagerAdapter requires
			// for view-based keys.
			LinearLayout mainContainer = createMainContainer(position);
			container.addView(mainContainer);
			return mainContainer;
		}

		// support-v4 r7's PagerAdapter has no getPageWidth, so pages take the pager's whole width.
		public float getPageWidth(int position) {
			return 0.9f;
		}

		private LinearLayout createMainContainer(int position) {

			// Each page stacks a feature image above a centred comment text, inside a bordered
			// vertical layout.
			LinearLayout containerMain = new LinearLayout(PremiumPage.this);
			containerMain.setOrientation(LinearLayout.VERTICAL);
			containerMain.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			containerMain.setGravity(Gravity.CENTER);
			containerMain.setBackgroundResource(R.drawable.border);

			ImageView featureImageView = createFeatureImageView(position);

			String commentText = getContent(position);
			LinearLayout featureCommentBox = createFeatureCommentBox(commentText);

			containerMain.addView(featureImageView);
			containerMain.addView(featureCommentBox);

			return containerMain;
		}

		private ImageView createFeatureImageView(int position) {
			ImageView imageView = new ImageView(PremiumPage.this);

			int image = getImage(position);

			// The drawable is set as a background, so it stretches to the fixed
			// image_feature_width by image_feature_height size.
			imageView.setBackgroundResource(image);

			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelOffset(
							R.dimen.image_feature_width),
					getResources().getDimensionPixelOffset(
							R.dimen.image_feature_height));
			imageParams.gravity = Gravity.CENTER_HORIZONTAL;
			imageView.setLayoutParams(imageParams);

			return imageView;
		}

		private LinearLayout createFeatureCommentBox(String commentText) {
			LinearLayout featureCommentBox = new LinearLayout(PremiumPage.this);
			featureCommentBox.setOrientation(LinearLayout.VERTICAL);
			featureCommentBox.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			featureCommentBox.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

			TextView comment = createFeatureComment(commentText);

			featureCommentBox.addView(comment);
			return featureCommentBox;
		}

		private TextView createFeatureComment(String commentText) {
			// The font is loaded again from assets for every page that is created.
			Typeface typeFace = Typeface.createFromAsset(getAssets(),
					"fonts/SegoeWP-Light.ttf");
			TextView comment = new TextView(PremiumPage.this);
			comment.setTextColor(getResources().getColor(R.color.premium_texts));
			comment.setTypeface(typeFace);
			comment.setText(commentText);
			comment.setGravity(Gravity.CENTER_HORIZONTAL);

			return comment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private int getImage(int position) {
		// Positions 0, 1, 2 and 4 have their own banners. Position 3 and any other index fall back
		// to platforms_pic.
		int imageId = R.drawable.platforms_pic;
		switch (position) {
		case 0:
			imageId = R.drawable.banner_ad_blocker;
			break;
		case 1:
			imageId = R.drawable.banner_data_saving;
			break;
		case 2:
			imageId = R.drawable.banner_location;
			break;
		case 4:
			imageId = R.drawable.servers_pic;
			break;

		default:
			break;
		}
		return imageId;
	}

	private String getContent(int position) {
		String titlesArray[] = this.getResources().getStringArray(
				R.array.premiumPackComments);
		// Indexed by page position, so premiumPackComments needs at least five entries.
		return titlesArray[position];
	}

	public void monthlyPlanTapped(View v) {
		switchToMonthly();
	}

	public void dataPlanTapped(View v) {
		switchToData();		
	}

	private void switchToMonthly() {
		// setDefaultPlan checks plan0. That fires its listener, which updates the price and
		// unchecks every other plan, including any data plan.
		isMonthlySelected = true;
		setDefaultPlan(isMonthlySelected);

		TextView monthlyTextView = (TextView) findViewById(R.id.monthlyTextView);
		monthlyTextView.setBackgroundColor(getResources().getColor(
				R.color.white));

		TextView dataTextView = (TextView) findViewById(R.id.dataTextView);
		dataTextView.setBackgroundColor(getResources().getColor(
				R.color.border_location_faq));
		dataTextView
				.setTextColor(getResources().getColor(R.color.locations_faq));
		monthlyTextView.setTextColor(getResources()
				.getColor(R.color.blue_texts));

		
		// Only the monthly list is shown, and the per-month label is restored to match.
		showMonthlyPlans();
		hideDataPlans();
		
		TextView perMonth = (TextView) findViewById(R.id.perMonthTextView);
		perMonth.setText(getResources().getString(R.string.per_month));
	}

	private void switchToData() {
		// The first data plan's ID is the number of monthly plans, because data plans are numbered
		// right after the monthly ones.
		isMonthlySelected = false;
		setDefaultPlan(isMonthlySelected);

		TextView monthlyTextView = (TextView) findViewById(R.id.monthlyTextView);
		monthlyTextView.setBackgroundColor(getResources().getColor(
				R.color.border_location_faq));

		TextView dataTextView = (TextView) findViewById(R.id.dataTextView);
		dataTextView.setBackgroundColor(getResources().getColor(R.color.white));
		dataTextView.setTextColor(getResources().getColor(R.color.blue_texts));
		monthlyTextView.setTextColor(getResources().getColor(
				R.color.locations_faq));

		TextView perMonth = (TextView) findViewById(R.id.perMonthTextView);
		perMonth.setText(getResources().getString(R.string.per_GB));

		showDataPlans();
		hideMonthlyPlans();
	}

	private void showMonthlyPlans() {
		LinearLayout monthlyPlansView = (LinearLayout) findViewById(R.id.monthlyPlansLinearLayout);
		monthlyPlansView.setVisibility(View.VISIBLE);
	}

	private void hideMonthlyPlans() {
		LinearLayout monthlyPlansView = (LinearLayout) findViewById(R.id.monthlyPlansLinearLayout);
		monthlyPlansView.setVisibility(View.GONE);
	}

	private void showDataPlans() {
		LinearLayout dataPlansView = (LinearLayout) findViewById(R.id.dataPlansLinearLayout);
		dataPlansView.setVisibility(View.VISIBLE);
	}
	
	private void hideDataPlans() {
		LinearLayout dataPlansView = (LinearLayout) findViewById(R.id.dataPlansLinearLayout);
		dataPlansView.setVisibility(View.GONE);
	}

	/**
	 * Hides both the plan-type chooser and its separator line. hidePlanTypeChooser hides only the
	 * chooser.
	 */
	private void removeChoosePlanType() {
		LinearLayout choosePlanTypeLayout = (LinearLayout) findViewById(R.id.choosePlanTypeLinearLayout);
		choosePlanTypeLayout.setVisibility(View.GONE);
		
		View choosePlanVerticalLine = findViewById(R.id.choosePlanTypeVerticalLine);
		choosePlanVerticalLine.setVisibility(View.GONE);
	}
	
	private void setPlans(Context ctx, boolean isVIT) {
		// The login response is fetched once for each plan list, and the monthly array must not be
		// null.
		Plan monthlyPlans[] = CommonFunctions.getLoginResponse(ctx).getMonthlyPlans();
		Plan dataPlans[] = CommonFunctions.getLoginResponse(ctx).getDataPlans();
		int i;
		// Monthly plans take indexes 0..n-1. The loop leaves i at n, so data plans carry on from
		// there. Example: 3 monthly and 2 data plans give plan0-plan2 and plan3-plan4.
		for (i = 0; i < monthlyPlans.length; i++) {
			Plan plan = monthlyPlans[i];
			addMonthlyPlan(i, plan);
		}
		
		if(CommonFunctions.isVIT()) {
			// With no data plans, the monthly/data chooser is removed, because the data list would
			// be empty.
			if(dataPlans == null) {
				removeChoosePlanType();
			} else {
				for (int j = 0;j < dataPlans.length; j++, i++) {
					Plan plan = dataPlans[j];
					addDataPlan(i, plan);
				}
			}
		}
		
		// This check is repeated by switchToMonthly two lines below. switchToMonthly also sets the
		// tab colours and which list is visible.
		setDefaultPlan(isMonthlySelected);
		setDiscountMessage();
		switchToMonthly();
		
		// Outside VIT only monthly plans are built, so the plan-type chooser is hidden.
		if(!isVIT) {
		hidePlanTypeChooser();
		}
	}
	
	private void hidePlanTypeChooser() {
		LinearLayout choosePlanTypeLinearLayout = (LinearLayout) findViewById(R.id.choosePlanTypeLinearLayout);
		choosePlanTypeLinearLayout.setVisibility(View.GONE);
	}
	
	private void addMonthlyPlan(int index, Plan plan) {
		// Each row is a vertical layout with a 1-pixel separator on top. Below it is a relative
		// layout holding the radio button and the right-aligned price segment.
		LinearLayout l = (LinearLayout)findViewById(R.id.monthlyPlansLinearLayout);
		
		RadioButton rb = createPlanRadioButton(index, plan);	
		View verticalLine = createPlanVerticalLine();		
		LinearLayout priceSegment = createPlanPriceSegment(plan.planPrice, plan.planPriceOff);		
		RelativeLayout rl = createPlanRelativeLayout();
		LinearLayout ll = createPlanLinearLayout();
		
		rl.addView(rb);
		rl.addView(priceSegment);

		ll.addView(verticalLine);
		ll.addView(rl);
		
		l.addView(ll);
	}
	
	private void addDataPlan(int index, Plan plan) {
		// Builds the same row shape as addMonthlyPlan, but adds it to the data plans list.
		LinearLayout l = (LinearLayout)findViewById(R.id.dataPlansLinearLayout);
		
		RadioButton rb = createPlanRadioButton(index, plan);
		
		View verticalLine = createPlanVerticalLine();
		
		LinearLayout priceSegment = createPlanPriceSegment(plan.planPrice, plan.planPriceOff);
		
		RelativeLayout rl = createPlanRelativeLayout();
		
		LinearLayout ll = createPlanLinearLayout();
		
		
		rl.addView(rb);
		rl.addView(priceSegment);
		
		ll.addView(verticalLine);
		ll.addView(rl);
		l.addView(ll);
		
	}
	
	

	private void setDiscountMessage() {
		String discountMessage = "";
		try {
			// Any exception while reading the discount leaves the message empty, which hides
			// happyTextView.
			discountMessage = CommonFunctions.getLoginResponse(this).discount.message;
		} catch (Exception ex) {
		}

		try {
			TextView happyTextView = (TextView) findViewById(R.id.happyTextView);
			// A null or empty message hides the line; otherwise it replaces the text.
			if (discountMessage == null || discountMessage.equals(""))
				happyTextView.setVisibility(View.GONE);
			else
				happyTextView.setText(discountMessage);
		} catch (Exception ex) {
		}

	}

	/**
	 * Checking the button fires its listener, which shows that plan's average price and unchecks
	 * the rest.
	 */
	private void setDefaultPlan(boolean monthlySelected) {
		int defaultPlanID;
		if(monthlySelected) {
			 defaultPlanID = R.id.plan0;
		} else {
			int plansId[] = new int[] { R.id.plan0, R.id.plan1, R.id.plan2,
					R.id.plan3, R.id.plan4, R.id.plan5, R.id.plan6, R.id.plan7,
					R.id.plan8, R.id.plan9, R.id.plan10, R.id.plan11, R.id.plan12,
					R.id.plan13, R.id.plan14, R.id.plan15, R.id.plan16, R.id.plan17,
					R.id.plan18, R.id.plan19 };
			// Needs at least one data plan built with this ID; otherwise findViewById returns null
			// and setChecked fails. The monthly count must also be below 20.
			int firstDataPlanIndex = CommonFunctions.getLoginResponse(this).getMonthlyPlans().length;
			defaultPlanID = plansId[firstDataPlanIndex];
		}
		RadioButton temp = (RadioButton) findViewById(defaultPlanID);
		temp.setChecked(true);
	}
	
	private void handleSubscription(Plan plan) {
		CheckBox subscriptionCheckBox = (CheckBox) findViewById(R.id.subscriptionCheckBox);
		if (plan.isSubscription()) {
			subscriptionCheckBox.setVisibility(View.VISIBLE);
			subscriptionCheckBox.setChecked(true);
		} else {
			subscriptionCheckBox.setVisibility(View.GONE);
			subscriptionCheckBox.setChecked(false);
		}
	}
	
	private LinearLayout createPlanLinearLayout() {
		LinearLayout ll = new LinearLayout(this);
		
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, (int)getResources().getDimension(R.dimen.plan_height));
		ll.setLayoutParams(p);
		ll.setOrientation(LinearLayout.VERTICAL);
		return ll;
	}
	
	private View createPlanVerticalLine() {
		View verticalLine = new View(this);
		verticalLine.setBackgroundColor(getResources().getColor(
						R.color.plan_vertical_line));

		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 1);
		verticalLine.setLayoutParams(p);
		return verticalLine;
	}
	
	private RelativeLayout createPlanRelativeLayout() {
		RelativeLayout rl = new RelativeLayout(this);
		ViewGroup.LayoutParams p1 = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		rl.setLayoutParams(p1);
		return rl;
	}
	
	private RadioButton createPlanRadioButton(int index, final Plan plan) {
		// The buttons are not in a RadioGroup, so unCheckOther is what makes them exclusive.
		RadioButton rb = new RadioButton(this);
		rb.setText(plan.planTitle);


		rb.setTextColor(getResources().getColor(R.color.premium_texts));
		// getSelectedPlan reads this tag to find out which Plan to buy.
		rb.setTag(plan);

		// This colour replaces the one set a few lines above.
		rb.setTextColor(getResources().getColor(
				R.color.error_button_border_color));
		rb.setGravity(Gravity.CENTER_VERTICAL);
				// The width is the screen height in pixels, from getScreenSize()[1].
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						getScreenSize()[1], ViewGroup.LayoutParams.FILL_PARENT);
		
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/SegoeWP-Light.ttf");
		rb.setTypeface(typeFace);
		
		if(CommonFunctions.isVIT()) {
			rb.setButtonDrawable(R.drawable.vit_radio_button_shape);
		} else {
			rb.setButtonDrawable(R.drawable.radio_button_shape);
		}
		rb.setLayoutParams(params);
		rb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// unCheckOther sets inProgress while it unchecks the other buttons. The listeners
				// those unchecks fire therefore return at once and do not recurse or overwrite the
				// price.
				if (!inProgress) {
					int id = compoundButton.getId();
					// Uses the plan this button was built with, which is also its tag.
					setPerMonthPrice(plan.average);
					unCheckOther(id);
				}
			}
		});
		// Only indexes 0 to 19 get an ID. A plan at a higher index gets none, so getSelectedPlan
		// and unCheckOther cannot see it.
		switch (index) {
		case 0:
			rb.setId(R.id.plan0);
			break;
		case 1:
			rb.setId(R.id.plan1);
			break;
		case 2:
			rb.setId(R.id.plan2);
			break;
		case 3:
			rb.setId(R.id.plan3);
			break;
		case 4:
			rb.setId(R.id.plan4);
			break;
		case 5:
			rb.setId(R.id.plan5);
			break;
		case 6:
			rb.setId(R.id.plan6);
			break;
		case 7:
			rb.setId(R.id.plan7);
			break;
		case 8:
			rb.setId(R.id.plan8);
			break;
		case 9:
			rb.setId(R.id.plan9);
			break;
		case 10:
			rb.setId(R.id.plan10);
			break;
		case 11:
			rb.setId(R.id.plan11);
			break;
		case 12:
			rb.setId(R.id.plan12);
			break;
		case 13:
			rb.setId(R.id.plan13);
			break;
		case 14:
			rb.setId(R.id.plan14);
			break;
		case 15:
			rb.setId(R.id.plan15);
			break;
		case 16:
			rb.setId(R.id.plan16);
			break;
		case 17:
			rb.setId(R.id.plan17);
			break;
		case 18:
			rb.setId(R.id.plan18);
			break;
		case 19:
			rb.setId(R.id.plan19);
			break;
		}
		return rb;
	}

	private void setPerMonthPrice(String price) {
		TextView totalPriceTextView = (TextView) findViewById(R.id.perMonthPriceTextView);
		totalPriceTextView.setText(price);
	}

	/**
	 * A re-entry guard shared by every plan button's listener. It is true only while unCheckOther
	 * is running.
	 */
	boolean inProgress = false;

	/**
	 * IDs are assigned contiguously from plan0, so the loop stops at the first ID with no view.
	 * Example: with five plans and plan2 checked, it unchecks plan0, plan1, plan3 and plan4, then
	 * stops at plan5.
	 */
	private void unCheckOther(int checkedId) {
		inProgress = true;
		int plansId[] = new int[] { R.id.plan0, R.id.plan1, R.id.plan2,
				R.id.plan3, R.id.plan4, R.id.plan5, R.id.plan6, R.id.plan7,
				R.id.plan8, R.id.plan9, R.id.plan10, R.id.plan11, R.id.plan12,
				R.id.plan13, R.id.plan14, R.id.plan15, R.id.plan16, R.id.plan17,
				R.id.plan18, R.id.plan19 };
		for (int i = 0; i < plansId.length; i++) {
			if (plansId[i] == checkedId)
				continue;
			RadioButton temp = (RadioButton) findViewById(plansId[i]);
			if (temp == null)
				break;
			temp.setChecked(false);
		}
		inProgress = false;
	}

	private LinearLayout createPlanPriceSegment(String currentPrice,
			String prevPrice) {
		LinearLayout ll = new LinearLayout(this);
		// Right-aligned within the row, at the same plan_height as the row.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				(int) getResources().getDimension(R.dimen.plan_height));
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ll.setLayoutParams(p);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		TextView ptv = createPlanPreviousPriceTextView(prevPrice);

		TextView tv = createPlanCurrentPriceTextView(currentPrice);

		// The old price is added first, so it appears to the left of the current price.
		ll.addView(ptv);
		ll.addView(tv);
		return ll;
	}

	private TextView createPlanCurrentPriceTextView(String currentPrice) {
		TextView tv = new TextView(this);
		// The two leading spaces separate the current price from the struck-through old price
		// before it.
		tv.setText("  " + currentPrice);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(getResources().getColor(R.color.premium_texts));

		Typeface typeFaceS = Typeface.createFromAsset(getAssets(),
				"fonts/SegoeWP-Semibold.ttf");
		tv.setTypeface(typeFaceS);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		tv.setLayoutParams(params);
		return tv;
	}

	private TextView createPlanPreviousPriceTextView(String prevPrice) {
		TextView tv = new TextView(this);
		// The strike-through flag is OR-ed into the existing paint flags, so the other flags are
		// kept.
		tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		tv.setText(prevPrice);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(getResources().getColor(R.color.red));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		tv.setLayoutParams(params);
		return tv;
	}

	public void pageLeft(View v) {
		try {
			ViewPager premiumPackPager = (ViewPager) findViewById(R.id.premiumPackPager);
			// On the first page this asks for item -1. Any exception from the lookup or the move
			// is swallowed, and the Flurry event is still logged.
			premiumPackPager
					.setCurrentItem(premiumPackPager.getCurrentItem() - 1);
		} catch (Exception ex) {
		}
		if (!arrowUsed) {
			arrowUsed = true;
			FlurryAgent.logEvent("Arrow used [Premium Page]");
		}
	}

	public void pageRight(View v) {
		try {
			ViewPager premiumPackPager = (ViewPager) findViewById(R.id.premiumPackPager);
			// Same as pageLeft, but one page forward; a failure here also still allows the event
			// to be logged.
			premiumPackPager
					.setCurrentItem(premiumPackPager.getCurrentItem() + 1);
		} catch (Exception ex) {
		}
		if (!arrowUsed) {
			arrowUsed = true;
			FlurryAgent.logEvent("Arrow used [Premium Page]");
		}
	}
}
