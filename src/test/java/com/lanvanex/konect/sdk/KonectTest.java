/*
 * Tests KonectNotificationsListenerService. A message from the expected sender must start
 * KonectNotificationsPopupService. That service shows the text as a notification, sends the same
 * text in a local broadcast, and stops itself. Other senders, and a null payload, must start
 * nothing. In the null case an exception is logged under the KonectSDK tag.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KonectTest {
	private Application app;
	private KonectNotificationsListenerService listener;
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		listener = Robolectric.buildService(KonectNotificationsListenerService.class).create().get();
		// Records the envelop extra of each local launch broadcast, so tests can check both what
		// was sent and how many times.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getStringExtra("envelop"));
			}
		}, new IntentFilter("com.lanvanex.konect.sdk.launch_from_remote_notification"));
	}

	private static Bundle payload(String message) {
		Bundle data = new Bundle();
		data.putString("message", message);
		return data;
	}

	@Test
	public void messageFromTheSenderShowsTheEnvelope() {
		// YOUR_GCM_SENDER_ID is the sender the listener accepts in these tests; someone-else,
		// below, is ignored.
		listener.onMessageReceived("YOUR_GCM_SENDER_ID", payload("Your stamina is full"));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records the started service, so the popup service is built and started
		// with that recorded intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(KonectNotificationsPopupService.class.getName(), started.getComponent().getClassName());

		KonectNotificationsPopupService popup = Robolectric.buildService(KonectNotificationsPopupService.class, started)
				.create().startCommand(0, 1).get();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Your stamina is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The popup service must stop itself after showing one notification and sending one
		// broadcast.
		assertTrue(shadowOf(popup).isStoppedBySelf());
		assertEquals(1, broadcasts.size());
		assertEquals("Your stamina is full", broadcasts.get(0));
	}

	@Test
	public void otherSendersAndMissingPayloads() {
		listener.onMessageReceived("someone-else", payload("spam"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(broadcasts.isEmpty());

		listener.onMessageReceived("YOUR_GCM_SENDER_ID", null);
		List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("KonectSDK");
		// The NullPointerException from the null payload is logged, not thrown out of
		// onMessageReceived, and no popup service starts.
		assertEquals(NullPointerException.class, logged.get(0).throwable.getClass());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
