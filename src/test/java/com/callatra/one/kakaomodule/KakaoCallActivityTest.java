/*
 * Robolectric tests that drive KakaoCallActivity through the static KakaoStaticCaller entry
 * points, through AlarmReceiver, and through the app's GCMIntentService. They check what reaches
 * Unity, which they read back from log entries tagged "Unity", along with scheduled alarms, posted
 * notifications, started activities and services, and the registration id stored in the database.
 * Calls that need the activity are followed by idle(), so the queued work runs on the main looper
 * before anything is asserted. The static handler and DEVICE_REGID outlive each test and are reset
 * before each one; tests that use controller must call launch() first.
 */
package com.callatra.one.kakaomodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.facebook.unity.FB;
import com.norveria.warstory.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KakaoCallActivityTest {

	/**
	 * Set by launch(); pause() and newIntent() in the tests use it, so they only work after a
	 * launch.
	 */
	private Application app;
	private ActivityController<KakaoCallActivity> controller;

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		// Static state outlives each test's activity and application.
		KakaoStaticCaller.kakaoMessageHandler = null;
		// Leaving this null is why deviceInfoSendsRegIdDeviceVersionAndPhoneNumber expects the
		// text "REGID|null".
		GCMUtilities.DEVICE_REGID = null;
	}

	private KakaoCallActivity launch() {
		// setup() runs the whole create, start and resume sequence, so the onResume message is
		// already logged when this returns.
		controller = Robolectric.buildActivity(KakaoCallActivity.class).setup();
		return controller.get();
	}

	private static void idle() {
		// Runs every task queued on the main looper; without it, work that KakaoStaticCaller hands
		// to the activity would not have happened when the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What went to Unity, as the stand-in logs it: AndroidManager.Method(arg). */
	static List<String> unity() {
		// ShadowLog keeps entries in logging order, so list indices give the send order that the
		// ordering test compares.
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			sent.add(item.msg);
		}
		return sent;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void setTopTask(String packageName) {
		// Replaces whatever ActivityManager reports as the running tasks with a single task whose
		// top activity is in packageName.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	static void handle(Intent intent) {
		// handleIntent() runs onHandleIntent synchronously on the test thread, so its effects can
		// be checked without idling; the example class reuses this helper.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private String storedRegId() {
		Cursor cursor = new WarstorySQLiteHelper(app).getReadableDatabase()
				.rawQuery("SELECT value FROM gcmdevice WHERE key = ?", new String[] {"DEVICE_REGID"});
		// The result of moveToFirst is not checked, so getString throws if no DEVICE_REGID row
		// exists; callers only use this after a registration intent has been handled.
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	@Test
	public void launchHooksTheCallerKeepsTheScreenOnAndTellsUnityOfResumeAndPause() {
		KakaoCallActivity activity = launch();

		assertSame(activity.kakaoHandler, KakaoStaticCaller.kakaoMessageHandler.get());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		controller.pause();
		// The exact two-item list also shows that launching sends nothing else to Unity.
		assertEquals(List.of("AndroidManager.Log(onResume)", "AndroidManager.Log(onPause)"), unity());

		// A data URI with no query part
		Robolectric.buildActivity(KakaoCallActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("warstory://login"))).setup();
	}

	@Test
	public void aRequestQueuedBeforeLaunchGoesOutAtLaunchBeforeTheNextRequest() {
		// Runs while kakaoMessageHandler is still null after reset(); the test expects the request
		// to be held and sent once launch() hooks the handler.
		KakaoStaticCaller.SendPayment(1.5f, "KRW");
		launch();
		KakaoStaticCaller.DeviceInfo();
		idle();
		List<String> sent = unity();
		int payment = sent.indexOf("AndroidManager.SendPayment(start)");
		assertTrue(payment >= 0);
		// The payment message must come before the VERSION message; for example, index 1 is less
		// than index 4.
		assertTrue(payment < sent.indexOf("AndroidManager.DeviceInfo(VERSION|" + Build.VERSION.RELEASE + ")"));
	}

	@Test
	public void deviceInfoSendsRegIdDeviceVersionAndPhoneNumber() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("010-1234-5678");
		launch();
		KakaoStaticCaller.DeviceInfo();
		idle();

		List<String> sent = unity();
		// Drops the onResume message that launch() logs first, leaving only the four DeviceInfo
		// messages in the order REGID, DEVICE, VERSION, PHONENUMBER.
		sent = sent.subList(1, sent.size());
		assertEquals(4, sent.size());
		assertEquals("AndroidManager.DeviceInfo(REGID|null)", sent.get(0));
		assertTrue(sent.get(1).startsWith("AndroidManager.DeviceInfo(DEVICE|" + Build.MANUFACTURER + "-" + Build.MODEL + "("));
		assertEquals("AndroidManager.DeviceInfo(VERSION|" + Build.VERSION.RELEASE + ")", sent.get(2));
		assertEquals("AndroidManager.DeviceInfo(PHONENUMBER|010-1234-5678)", sent.get(3));
	}

	@Test
	public void pushAlarmSetsAnRtcAlarmForAlarmReceiverAndPopAlarmCancelsIt() {
		launch();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		KakaoStaticCaller.PushAlarm(7, 60, "tick", "Title", "Body");
		// The three-argument form leaves ticker and title to default to "Warstory", as the else
		// branch checks.
		KakaoStaticCaller.PushAlarm(8, 30, "Short");
		idle();

		List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(2, alarms.size());
		// The alarms are matched by notify_id rather than by list position, so their order does
		// not matter.
		for (ScheduledAlarm alarm : alarms) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlarmManager.RTC, alarm.getType());
			assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
			if (intent.getIntExtra("notify_id", -1) == 7) {
				// The trigger time is now plus the seconds argument times 1000: 60 gives now +
				// 60000 ms, with 2000 ms of slack for the time the test takes to run.
				assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 2_000);
				assertEquals("tick", intent.getStringExtra("ticker"));
				assertEquals("Title", intent.getStringExtra("title"));
				assertEquals("Body", intent.getStringExtra("msg"));
			} else {
				assertEquals(8, intent.getIntExtra("notify_id", -1));
				assertEquals(System.currentTimeMillis() + 30_000, alarm.getTriggerAtMs(), 2_000);
				assertEquals("Warstory", intent.getStringExtra("ticker"));
				assertEquals("Warstory", intent.getStringExtra("title"));
				assertEquals("Short", intent.getStringExtra("msg"));
			}
		}

		// Only the alarm for id 7 is cancelled, so the two pending intents must be told apart by
		// their notify_id.
		KakaoStaticCaller.PopAlarm(7);
		idle();
		alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(8, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("notify_id", -1));
	}

	@Test
	public void theAlarmPostsANotificationThatOpensTheActivity() throws Exception {
		launch();
		KakaoStaticCaller.PushAlarm(7, 60, "tick", "Title", "Body");
		idle();
		// Sending the alarm's PendingIntent delivers its broadcast to AlarmReceiver, and the idle
		// lets the receiver run; the notification is then posted under notify_id 7.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		idle();

		Notification n = shadowOf(notifications()).getNotification(7);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("tick", n.tickerText.toString());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(KakaoCallActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void theAlarmPostsNothingWhileAUcubeNeowizTaskIsOnTop() {
		// While a task from this package is on top, the receiver posts nothing, even with a
		// notify_id given.
		setTopTask("com.ucube.neowiz.game");
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("notify_id", 3));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void sendEmailStartsAChooserAndGotoMarketOpensTheMarketPage() {
		KakaoCallActivity activity = launch();
		KakaoStaticCaller.SendEmail("to@example.com", "cc@example.com", "Subject", "Body");
		idle();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		// Each address is sent as a one-element array in EXTRA_EMAIL and EXTRA_CC.
		assertArrayEquals(new String[] {"to@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] {"cc@example.com"}, email.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));

		KakaoStaticCaller.GotoMarket("com.norveria.warstory");
		idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.norveria.warstory", market.getDataString());
	}

	@Test
	public void sendPaymentTellsUnityItStarted() {
		launch();
		KakaoStaticCaller.SendPayment(1.5f, "KRW");
		idle();
		assertTrue(unity().contains("AndroidManager.SendPayment(start)"));
	}

	@Test
	public void registerGcmStoresTheNewIdAndDeviceInfoReportsIt() {
		launch();
		KakaoStaticCaller.RegisterGCM();
		idle();
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		String regId = registration.getStringExtra("registration_id");
		// The registrar forms the id as the sender ids, a colon, then a random UUID.
		assertTrue(regId.startsWith("YOUR_GCM_SENDER_ID:"));

		// Handling the REGISTRATION intent is what stores the id in the database and in the
		// registrar's preferences; before this, DeviceInfo would still report the old value.
		handle(registration);
		assertEquals(regId, storedRegId());
		KakaoStaticCaller.DeviceInfo();
		idle();
		assertTrue(unity().contains("AndroidManager.DeviceInfo(REGID|" + regId + ")"));

		// Already registered: no new registration is asked for.
		KakaoStaticCaller.RegisterGCM();
		idle();
		// getNextStartedService removes what it returns, so null here means no service was started
		// after the registration was taken.
		assertNull(shadowOf(app).getNextStartedService());

		KakaoStaticCaller.UnregisterGCM();
		idle();
		Intent unregistration = shadowOf(app).getNextStartedService();
		assertTrue(unregistration.hasExtra("unregistered"));
	}

	@Test
	public void unregisterGcmDoesNothingBeforeARegistration() {
		launch();
		KakaoStaticCaller.UnregisterGCM();
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aGcmPushPostsANotificationAndOtherIntentsPostNone() {
		// notify_id arrives as a string, and the notification is posted under its numeric value,
		// 5.
		handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notify_id", "5")
				.putExtra("title", "Title").putExtra("msg", "Body").putExtra("ticker", "tick"));
		Notification n = shadowOf(notifications()).getNotification(5);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("tick", n.tickerText.toString());

		// An empty notify_id results in notification id 0.
		handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notify_id", "").putExtra("title", "Zero"));
		assertEquals("Zero", shadowOf(notifications()).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		handle(new Intent("com.example.OTHER").putExtra("notify_id", "6"));
		// The other action is passed to onMessage but posts nothing, so the count stays at 2.
		assertEquals(2, shadowOf(notifications()).size());

		handle(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", ""));
		// An empty registration_id is still non-null, so it is handled as a registration and
		// stored as "".
		assertEquals("", storedRegId());
	}

	@Test
	public void isRootingAndIsOtherAudioPlayingAnswer() {
		// su can be started on these machines.
		assertTrue(KakaoStaticCaller.IsRooting());

		launch();
		// No task list and no active music give false.
		assertFalse(KakaoStaticCaller.IsOtherAudioPlaying());
		setTopTask(app.getPackageName());
		// Having this app's own package on top still gives false.
		assertFalse(KakaoStaticCaller.IsOtherAudioPlaying());
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);
		assertTrue(KakaoStaticCaller.IsOtherAudioPlaying());
		shadowOf(audio).setIsMusicActive(false);
		setTopTask("com.example.music");
		// Another package on top gives true even with music turned off.
		assertTrue(KakaoStaticCaller.IsOtherAudioPlaying());
	}

	@Test
	public void onNewIntentHandsTheIntentToFacebook() {
		launch();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		controller.newIntent(intent);
		// The very same Intent object is handed over, not a copy.
		assertSame(intent, FB.intent);
	}
}
