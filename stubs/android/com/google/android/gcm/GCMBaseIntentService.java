// Stand-in for the GCM client's com.google.android.gcm.GCMBaseIntentService: the app's service gets
// the registration results that GCMRegistrar hands it, and any message intent delivered to it.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public abstract class GCMBaseIntentService extends IntentService {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	/**
	 * The sender ids are ignored here; the GCM client keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		// Only registration, unregistration and message intents are handled, so onError,
		// onRecoverableError and onDeletedMessages never run here, unlike in the GCM client.
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			}
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}

	/**
	 * Starts the app's subclass of this service (the one its manifest declares) with the intent.
	 */
	static void runIntentInService(Context context, Intent intent) {
		// This is only the default. Unlike the GCM client, the code below takes the first declared
		// service that subclasses GCMBaseIntentService.
		String className = context.getPackageName() + ".GCMIntentService";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo service : info.services) {
					try {
						Class<?> c = Class.forName(service.name, false, context.getClassLoader());
						if (GCMBaseIntentService.class.isAssignableFrom(c)) {
							className = service.name;
							break;
						}
					} catch (ClassNotFoundException e) {
						// Not a class of this app's code; look at the next one.
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		intent.setClassName(context, className);
		context.startService(intent);
	}
}
