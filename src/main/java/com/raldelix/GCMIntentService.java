/*
 * Handles push events from the GCM client library. Registration stores the token under the same
 * key that getNotificationToken reads. Each incoming message is shown as a notification that opens
 * LoginPage when tapped. The base class is built with the sender ID from CommonFunctions, while
 * unregistration and errors are only logged.
 */
package com.raldelix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.pages.LoginPage;

public class GCMIntentService extends GCMBaseIntentService {
	
    private static final String TAG = "GCM Tutorial::Service";
    Context ctx;
 
    public GCMIntentService() {
        super(CommonFunctions.getSenderID());
    }
    
    /**
     * Every notification uses id 1, so a new message replaces any one still shown.
     */
    private void showNotification(Context context, String message) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.vit_icon;
        Notification.Builder nbuilder = new Notification.Builder(this);
        Intent intent = new Intent(context, LoginPage.class);
        PendingIntent pIntent = PendingIntent.getActivity(context,0, intent, 0);
        nbuilder.setContentTitle(getResources().getString(R.string.app_name));
        nbuilder.setContentText(message);
        nbuilder.setContentIntent(pIntent);
        nbuilder.setSmallIcon(icon);
        nbuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.vit_icon));
        nbuilder.setTicker(message);
        
        Notification notification = nbuilder.getNotification();
        // Plain assignment replaces any flags the builder set. FLAG_INSISTENT repeats the alert
        // until the user responds, and FLAG_AUTO_CANCEL removes the notification on tap.
        notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }
 
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	MySharedPreferences msp = new MySharedPreferences();
    	msp.setValue(context, "new-notification-token", registrationId);
    	Log.i(TAG, "onRegistered");
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "onUnregistered");
    }
 
    @Override
    protected void onMessage(Context context, Intent data) {
        // Only the "message" extra is shown, and any other payload keys are ignored.
        String message = data.getExtras().getString("message");
		showNotification(context.getApplicationContext(), message);
    }
 
    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG,"onError: errorId=" + errorId);
    }
}
