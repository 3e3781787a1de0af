// Stand-in for Google's GCM client library: routes the intents that GCMRegistrar delivers, and
// pushes, to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Any action other than REGISTRATION reaches onMessage here, whereas the GCM library
		// passes only its RECEIVE action to onMessage.
		if (!GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			onMessage(context, intent);
			return;
		}
		String regId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		if (regId != null) {
			GCMRegistrar.setRegistrationId(context, regId);
			onRegistered(context, regId);
		} else if (intent.getStringExtra("unregistered") != null) {
			String oldRegId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, null);
			onUnregistered(context, oldRegId);
		} else if (error != null) {
			onError(context, error);
		}
	}
}
