/*
 * A started service that, for the launch-from-remote-notification action, posts a notification
 * titled with the app's label and showing the intent's "envelop" extra, then stops itself; any
 * other intent only stops it.
 */
package com.lanvanex.konect.sdk;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Shows the envelope of a remote notification that KonectNotificationsListenerService received,
 * then stops.
 */
public class KonectNotificationsPopupService extends Service {
	static final String ACTION_LAUNCH_FROM_REMOTE_NOTIFICATION = "com.lanvanex.konect.sdk.launch_from_remote_notification";
	/**
	 * One fixed id, so each new notification replaces the one shown before.
	 */
	static final int NOTIFICATION_ID = 0x4b4e;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null && ACTION_LAUNCH_FROM_REMOTE_NOTIFICATION.equals(intent.getAction())) {
				String envelop = intent.getStringExtra("envelop");
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(android.R.drawable.stat_notify_chat);
				builder.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()));
				builder.setContentText(envelop);
				builder.setAutoCancel(true);
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(NOTIFICATION_ID, builder.build());
			}
		} catch (Throwable t) {
			// Any throwable is logged instead of crashing the service, and stopSelf still runs
			// afterwards.
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}
		// Stops only if no newer start has arrived since; START_NOT_STICKY keeps the service from
		// being restarted after being killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
