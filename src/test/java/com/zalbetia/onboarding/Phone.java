package com.zalbetia.onboarding;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;

/** What the phone does in the onboarding tests: an incoming SMS, a tap on the shown dialog's button. */
class Phone {

	/** Delivers an SMS as the radio does: an SMS_RECEIVED broadcast with one GSM SMS-DELIVER PDU (UCS-2 text). */
	static void receiveSms(String sender, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(sender.length());
		pdu.write(0x81); // unknown type of number, ISDN plan
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		pdu.write(new byte[] { 0x51, 0x10, 0x10, 0, 0, 0, 0 }); // time stamp 2015-01-01
		byte[] body = text.getBytes("UTF-16BE");
		pdu.write(body.length);
		pdu.write(body);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
	}

	/** The text of a view (by id) on the dialog shown last, or null when no dialog shows. */
	static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null
				: ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps a button (by id) on the dialog shown last. */
	static void tapDialog(int buttonId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(buttonId).performClick();
	}
}
