/*
 * Handles push messages for the signed-in user. On registration the id is passed to
 * ServerUtilities.register, and on unregistration the registrar is marked as no longer registered
 * on the server. onMessage reads the push extras and acts only when the addressed user id equals
 * the id saved in the "com.evriza.preference" shared preferences. A HAVE_MESSAGE packet type then
 * goes to showNotification, while CALL_INVITE only prints a line. showNotification keys both the
 * notification and its PendingIntent by the sender's user id, so each sender keeps at most one
 * visible notification.
 */
package com.zalbetia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.gcm.ServerUtilities;
import com.zalbetia.network.packet.ServiceType;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
    public GCMIntentService() { 
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, registrationId);
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        GCMRegistrar.setRegisteredOnServer(context, false);
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
    	String strToUserId = intent.getExtras().getString("pushToId");
    	int toUserId = Integer.parseInt(strToUserId);
    	// The saved id defaults to 0 when none is stored, so until a user id is saved only a push
    	// whose pushToId is "0" passes the check below.
    	int myUserId = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE).
    			getInt("com.evriza.userid", 0);
    	if ( toUserId == myUserId ) {
    		String strUserId = intent.getExtras().getString("pushFromId");
    		int userId = Integer.parseInt(strUserId);
    		String message = intent.getExtras().getString("pushMessage").trim();
    		String name = intent.getExtras().getString("pushFrom");
    		
    		String strPacketType = intent.getExtras().getString("pushPacketType");
    		// If the packet type does not parse, it stays 0 and is compared against both service
    		// values like any parsed type.
    		int pushPacketType = 0;
    		try {
    			pushPacketType = Integer.parseInt(strPacketType);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		if (pushPacketType == ServiceType.HAVE_MESSAGE.getValue())
    			showNotification(context, userId, name, message);
    		else if (pushPacketType == ServiceType.CALL_INVITE.getValue()) {
    			System.out.println("Push call");
    		}
    	}
    }
 
    @Override
    protected void onDeletedMessages(Context context, int total) {
    	
    }
 
    @Override
    public void onError(Context context, String errorId) {

    }
 
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }
    
    public static void showNotification(Context context, int userId, String name, String message) {
		// Vibrates for 500 ms through the shared Common.vibrator before the notification is built,
		// and does so even when sound is turned off.
		Common.vibrator.vibrate(500);
		
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    	builder.setSmallIcon(R.drawable.app_icon);
    	builder.setContentTitle(name);
    	
    	// Show preview and message received sound of message
    	String text = message;
		SharedPreferences pref = context.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
    	// Preview defaults to on; with it off, the body becomes a generic "new message" string so
    	// the message text never appears in the notification.
    	if ( !pref.getBoolean("com.evriza.new_msg_preview", true) )
    		text = context.getString(R.string.have_new_message);
    	builder.setContentText(text);
    	builder.setAutoCancel(true);

    	if ( pref.getBoolean("com.evriza.new_msg_sound", true) ) {
	    	// Points at the raw resource msg_received inside this app's own package, and is used
	    	// only while the sound preference (default on) is set.
	    	Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/msg_received");
	    	builder.setSound(sound);
    	}
    	
    	// The LED is red, on for 300 ms and off for 3000 ms.
    	builder.setLights(Color.RED, 300, 3000);
    	
    	// when notification is clicked
    	Intent resultIntent = new Intent(context, ChatActivity.class);
    	// ChatActivity reads the sender's id from the "userId" extra to open that conversation.
    	resultIntent.putExtra("userId", userId);

    	// Intents that differ only in extras match, so the request code is the sender, as the
    	// notification id is: a newer message replaces only that sender's PendingIntent.
    	PendingIntent pendingIntent = PendingIntent.getActivity(
    			context, userId, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    	builder.setContentIntent(pendingIntent);

    	NotificationManager mNotificationManager =
    			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    	// Using the sender id as the notification id makes a new message from the same sender
    	// replace the earlier notification, while different senders each get their own.
    	mNotificationManager.notify(
    			/*id*/userId,
    			builder.getNotification() // use pendingIntent
    			);
    }
}
