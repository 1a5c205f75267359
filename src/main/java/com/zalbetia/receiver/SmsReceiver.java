/*
 * Reads incoming SMS broadcasts and joins the bodies of all PDUs into one text. When the sender
 * matches one of three fixed addresses, it keeps only the digits and rebroadcasts them as the
 * "code" extra on ACTION_RECEIVER_CODE, limited to this app's package.
 */
package com.zalbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

	public static final String SMS_RECEIVER = "android.provider.Telephony.SMS_RECEIVED";
	public static final String ACTION_RECEIVER_CODE = "com.anni3cplus.receiver.sms.code";

	@Override
	public void onReceive(Context context, Intent intent) {
		handlerSmsReceiver(context, intent);
	}

	private void handlerSmsReceiver(Context context, Intent intent) {
		Bundle receivBundle = intent.getExtras();
		if (receivBundle != null) {
			Object[] pdus = (Object[]) receivBundle.get("pdus");
			StringBuffer messagesBuffers = new StringBuffer();
			String addressSender = "";
			// A long SMS arrives as several PDUs whose bodies are appended in order; addressSender
			// ends up holding the last PDU's sender.
			for (Object pdu : pdus) {
				SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdu);
				addressSender = currentMessage.getDisplayOriginatingAddress();
				String message = currentMessage.getDisplayMessageBody();
				messagesBuffers.append(message);
			}
			if (addressSender.equals("+908") || addressSender.equals("908") || addressSender.equals("BChat")) {
				// All non-digit characters are stripped, e.g. "Code: 12-34" becomes "1234"; a body
				// with no digits yields an empty string.
				String bodyCode = messagesBuffers.toString().replaceAll("[^0-9]", "");
				Intent receivIntent = new Intent();
				receivIntent.setAction(ACTION_RECEIVER_CODE);
				// Setting the package limits delivery to receivers inside this app.
				receivIntent.setPackage(context.getPackageName());
				receivIntent.putExtra("code", bodyCode);
				context.sendBroadcast(receivIntent);
			}
		}
	}

	// Cho sms vào database
	@SuppressWarnings("unused")
	private void insertInbox(Context context, String address, String message) {
		try {
			ContentValues values = new ContentValues();
			values.put("address", address);
			values.put("body", message);
			values.put("read", 0);
			context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
