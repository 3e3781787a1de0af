// Stand-in for Google's GCM client library. No push service can be reached here: register issues
// a new id itself and, like the service, delivers it later as a REGISTRATION intent to the app's
// <package>.GCMIntentService; the id is stored once that service has handled it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PROPERTY_REG_ID = "regId";

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void onDestroy(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, "registration_id", String.join(",", senderIds) + ":" + UUID.randomUUID());
	}

	public static void unregister(Context context) {
		deliver(context, "unregistered", context.getPackageName());
	}

	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = preferences(context).edit();
		(regId == null ? editor.remove(PROPERTY_REG_ID) : editor.putString(PROPERTY_REG_ID, regId)).commit();
	}

	private static void deliver(Context context, String extra, String value) {
		context.startService(new Intent(ACTION_REGISTRATION)
				.setClassName(context, context.getPackageName() + ".GCMIntentService")
				.putExtra(extra, value));
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
