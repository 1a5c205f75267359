// Stand-in for the GCM client's com.google.android.gcm.GCMBroadcastReceiver, for manifests that
// declare it: it passes GCM intents on to the app's GCMBaseIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context, new Intent(intent));
	}
}
