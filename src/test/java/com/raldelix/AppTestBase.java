package com.raldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import com.android.vending.billing.PlayStore;
import com.pages.MainActivity;
import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Runs the app under Robolectric against the account server stand-in, on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected AccountServer server;
	protected int port;
	protected Application app;
	protected OpenVPNService vpn;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new AccountServer();
		// Port 0 lets the server pick a free port; it is kept so a test can restart the server on
		// the same one.
		port = server.start(0);
		System.setProperty("server.url", "http://127.0.0.1:" + port);
		// The host's part: Android creates the bound VPN service and hands its binder to bindService.
		vpn = Robolectric.setupService(OpenVPNService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
				vpn.onBind(new Intent(OpenVPNService.START_SERVICE)));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the app's tasks run in the background. */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling runs the main thread's queued work, such as onPostExecute and handler posts;
			// without it, background results are never delivered.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				// Lets the background threads move on between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next activity the app starts and returns its intent. */
	protected Intent nextStarted() {
		Intent[] next = new Intent[1];
		// Each call takes one entry from the queue of started activities, so successive calls see
		// them in order.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the app to start the VPN service with a profile, and returns the intent it started it with. */
	protected Intent startedVpnService() {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			// Drains every started service and keeps the last with a profile; the others are
			// discarded.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
				if (i.hasExtra("de.blinkt.openvpn.profileUUID"))
					started[0] = i;
			return started[0] != null;
		});
		return started[0];
	}

	/** Installs the Play Store stand-in as the billing service, as a device with the store has it. */
	protected PlayStore installStore() {
		PlayStore store = new PlayStore(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		// queryIntentServices then finds the store, so billing setup goes on to bind.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// bindService hands the store object over as the service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		return store;
	}

	/** The buyer pays in the store's purchase screen, and the screen hands its result back. */
	protected void pay(PlayStore store, Activity activity) {
		// The last intent sender the activity started is the buy intent from launchPurchaseFlow.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertNotNull(request);
		// The store's purchase screen opened.
		assertEquals("com.android.vending.billing.PURCHASE", nextStarted().getAction());
		// Uses the request's own code so handleActivityResult matches the pending purchase.
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, store.completePurchase());
	}

	/** Opens the activity an intent names, as Android does. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		assertNotNull(intent.getComponent());
		// Unchecked cast: a wrong T fails only where the caller assigns the result.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Logs in through the login form and Check, and returns where the app goes next. */
	protected Intent logIn(String username, String password) throws Exception {
		Activity login = Robolectric.buildActivity(com.pages.LoginPage.class).setup().get();
		((TextView) login.findViewById(R.id.lUsernameBox)).setText(username);
		((TextView) login.findViewById(R.id.lPasswordBox)).setText(password);
		login.findViewById(R.id.lLoginLinearLayout).performClick();
		// The login starts Check; opening it runs Check, and the activity Check starts is
		// returned.
		open(nextStarted());
		return nextStarted();
	}

	/** Logs in and opens the dashboard the login leads to. */
	protected MainActivity dashboard(String username, String password) throws Exception {
		Intent next = logIn(username, password);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return open(next);
	}

	/** A phone's screen: tests that tap where a control is drawn run at this size. */
	protected static final String PHONE = "w360dp-h640dp-xhdpi";

	/** A finger's touch at a point of the window whose root is given. */
	protected static void touch(View root, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are equal; the touch carries no meta state.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a text where the screen draws it, after checking that it shows whole in its window. */
	protected static void tap(View root, TextView target) {
		int[] at = new int[2];
		target.getLocationInWindow(at);
		// The text's full height is its layout plus padding; a shorter view clips it.
		int textHeight = target.getLayout().getHeight() + target.getTotalPaddingTop() + target.getTotalPaddingBottom();
		// The view must also lie inside the root vertically.
		assertTrue("not shown whole", target.getHeight() >= textHeight && at[1] >= 0 && at[1] + target.getHeight() <= root.getHeight());
		// Down and up at the view's centre make one tap.
		touch(root, MotionEvent.ACTION_DOWN, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
		touch(root, MotionEvent.ACTION_UP, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
