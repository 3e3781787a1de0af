/*
 * Runs one scripted session: it launches the activity, registers, runs the registration through
 * GCMIntentService, asks for device info and sets a one-hour alarm, then prints the Unity
 * messages, fires each alarm and prints the resulting notifications. It reuses the static helpers
 * of KakaoCallActivityTest and, having no reset step, relies on a fresh Robolectric environment
 * for its static state.
 */
package com.callatra.one.kakaomodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: plays the hosts' part. Android launches KakaoCallActivity, Unity's scripts call
 * KakaoStaticCaller, and the GCM stand-in's registration is run through the app's
 * GCMIntentService. Prints what went to Unity, the alarm set and the notifications posted.
 */
@RunWith(RobolectricTestRunner.class)
public class KakaoModuleExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(KakaoCallActivity.class).setup();

		KakaoStaticCaller.RegisterGCM();
		// RegisterGCM's work only runs on the main looper, so the registration service start is
		// not there to take until after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the started intent stores the new id, so the DeviceInfo call that follows
		// reports it rather than null.
		KakaoCallActivityTest.handle(shadowOf(app).getNextStartedService());

		KakaoStaticCaller.DeviceInfo();
		KakaoStaticCaller.PushAlarm(1, 3600, "Warstory", "Energy full", "Come back and fight!");
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== Sent to Unity");
		for (String message : KakaoCallActivityTest.unity()) {
			System.out.println(message);
		}
		System.out.println("== Alarms set");
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Integer division truncates: an alarm set 3600 s ahead, read a few milliseconds
			// later, prints "in 3599 s".
			System.out.println("in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s: "
					+ intent.getComponent().getShortClassName() + " " + intent.getExtras());
			// Firing each alarm delivers its broadcast to AlarmReceiver; the idle below lets the
			// receiver post its notification before the list is read.
			alarm.operation.send();
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== Notifications posted once the alarm fired");
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println(n.tickerText + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
