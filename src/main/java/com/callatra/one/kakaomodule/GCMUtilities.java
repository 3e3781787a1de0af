/*
 * Wraps the GCM client registrar for the calling activity: OnCreate checks the device and
 * manifest, Register finds or requests a registration id and, when one is available, saves it to
 * the gcmdevice table on a background thread, and Unregister acts only after Register has run. The
 * id and the enabled flag live in static fields, so every caller in the process shares them.
 */
package com.callatra.one.kakaomodule;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

/**
 * Helper class for GCM registration and storing the device registration id.
 */
public final class GCMUtilities {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM sender id

	static final boolean DELAY_WHILE_IDLE = true;

	static final int RETRY = 3;

	static final String TAG = "WARSTORY-GCM-UTIL";

	static boolean GCM_ENABLED = false;
	
	static final int TIME_TO_LIVE = 60 * 5;

	static String DEVICE_REGID = null;


	public static void OnCreate(final KakaoCallActivity kkact) {
		GCMRegistrar.checkDevice(kkact.getApplicationContext());
		GCMRegistrar.checkManifest(kkact.getApplicationContext());
	}

	public static void OnDestroy(final KakaoCallActivity kkact) {
		GCMRegistrar.onDestroy(kkact.getApplicationContext());
	}

	public static void Register(final KakaoCallActivity kkact) {
		Log.d("GCM", "REGISTERING...");
		String regId =	GCMRegistrar.getRegistrationId(kkact.getApplicationContext());

		// An empty or null id means none is stored yet, so a registration request is sent and the
		// id is read again.
		if ("".equals(regId) || null == regId) { 
			GCMRegistrar.register(kkact.getApplicationContext(), SENDER_ID); //GCM 서비스 등록

			regId = GCMRegistrar.getRegistrationId(kkact.getApplicationContext());

			Log.i(TAG, "New Registered : " + regId);

			// The re-read id is saved only when it is non-empty; otherwise nothing is stored and
			// DEVICE_REGID keeps its value.
			if (null != regId && !"".equals(regId)) {

				Call_InitDeviceRegId(kkact, regId);
			}
		} else {
			Log.w(TAG, "Already Registered : " + regId);

			Call_InitDeviceRegId(kkact, regId);
			DEVICE_REGID = regId;
		} 

		GCM_ENABLED = true;
	}

	public static void Unregister(final KakaoCallActivity kkact) {
		// GCM_ENABLED starts false and only Register sets it, so unregistering before Register has
		// run does nothing.
		if (!GCM_ENABLED) {
			return;
		}
		Log.d("GCM", "UNREGISTERING...");
		GCMRegistrar.unregister(kkact.getApplicationContext());
	}





	/**
	 * The database write runs on a new thread, off the caller's thread; any exception is printed
	 * and not passed back.
	 */
	private static void Call_InitDeviceRegId (final Context context, final String regId) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InitDeviceRegId(context, regId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		t.start();
	}

	public static void InitDeviceRegId(Context context, String regId) {
		try {
			WarstorySQLiteHelper	sqlHelper = new WarstorySQLiteHelper(context);
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			
			String[] whereArgs = {"DEVICE_REGID" };
			ContentValues updValues = new ContentValues();
			updValues.put("value", regId );
			
			// Only an existing row keyed DEVICE_REGID is updated; with no such row, recAffected is
			// 0, nothing is inserted, yet DEVICE_REGID is still set below.
			int recAffected = db.update("gcmdevice", updValues, "key=?", whereArgs);
			
			db.close();
			
			Log.i(TAG, "Update Device Registered Id : " + recAffected);
			
			DEVICE_REGID = regId;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
