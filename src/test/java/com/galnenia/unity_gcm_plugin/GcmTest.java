/*
 * Robolectric tests of the GCM plugin. Registration, unregistration and errors must reach the
 * Unity object named by SetEventReceiverGameObjectName as strings in UnityPlayer.messages. A
 * received message must post a notification only while the app is not in the foreground. The tests
 * also cover CommonApi's foreground check and main activity lookup. deliver() plays the part of
 * Android: it runs queued broadcasts, starts each service they ask for, and then drains every
 * looper.
 */
package com.galnenia.unity_gcm_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	private Activity activity;
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		app = activity.getApplication();
		UnityPlayer.currentActivity = activity;
		// UnityPlayer.messages is static, so it is cleared before each test; the index checks
		// below count from an empty list.
		UnityPlayer.messages.clear();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Does what Android does with the broadcasts and the services they start. */
	private void deliver() {
		// Delivers the broadcasts queued on the main looper. Robolectric only records the services
		// that receivers start, so the loop builds and starts each one itself, and it must be
		// GCMIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
			Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		}
		// Then drains every looper, so any work the service queued lands before the test asserts.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	private void setForeground(boolean foreground) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		// The app's own package is the only process, either foreground or cached, which is all
		// IsApplicationRunning can look at in these tests.
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
	}

	private void receiveMessage(String title, String message) {
		// Addressed to the app's package, with its package as the category, as the GCM receive
		// broadcast is sent.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("title", title).putExtra("message", message);
		app.sendBroadcast(intent);
		deliver();
	}

	@Test
	public void registrationReachesTheNamedReceiver() {
		GCMManager.SetEventReceiverGameObjectName("PushReceiver");
		GCMManager.Register();
		deliver();
		String id = GCMManager.GetRegistrationID();
		assertTrue(id.length() > 0);
		// Registration must send exactly one message, OnRegistered with the same id that
		// GetRegistrationID returns.
		assertEquals(Arrays.asList("PushReceiver.OnRegistered(" + id + ")"), UnityPlayer.messages);

		GCMManager.Unregister();
		deliver();
		assertEquals("PushReceiver.OnUnregistered(" + id + ")", UnityPlayer.messages.get(1));
		// After unregistering, the stored id is the empty string.
		assertEquals("", GCMManager.GetRegistrationID());

		// A registration broadcast that carries an error extra must end in OnError with the error
		// text.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		deliver();
		assertEquals("PushReceiver.OnError(SERVICE_NOT_AVAILABLE)", UnityPlayer.messages.get(2));
	}

	@Test
	public void messageInTheBackgroundPostsANotification() {
		setForeground(false);
		// Used as the id of the next notification; the test expects it reset to 0 after posting.
		GCMIntentService.notification_number = 99;
		// The Java string holds a backslash followed by n, not a newline; the two text lines
		// checked below show the service splits on that pair.
		receiveMessage("News", "first line\\nsecond line");

		Notification notification = shadowOf(notifications).getNotification(99);
		int icon = app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName());
		assertEquals(icon, notification.getSmallIcon().getResId());
		assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(0, GCMIntentService.notification_number);

		receiveMessage(null, "no title");
		setForeground(true);
		receiveMessage("News", "in the foreground");
		// One notification in total after all three messages: neither the untitled one nor the one
		// received in the foreground adds another.
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void applicationRunningAndMainActivity() {
		assertEquals(UnityPlayerActivity.class.getName(), CommonApi.GetMainActivityName(app));
		setForeground(true);
		assertTrue(CommonApi.IsApplicationRunning(app));
		setForeground(false);
		assertFalse(CommonApi.IsApplicationRunning(app));
		// A foreground process of another package must not count as this app running.
		RunningAppProcessInfo other = new RunningAppProcessInfo("not.a.package", 2, null);
		other.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other));
		assertFalse(CommonApi.IsApplicationRunning(app));
	}
}
