/*
 * Handles GCM callbacks in a background service. Registration, unregistration and errors are
 * forwarded to a Unity GameObject with UnitySendMessage. A push message becomes a system
 * notification, but only while the app is not in the foreground. The receiving GameObject name is
 * a static field set through GCMManager, so a new name applies to every later callback.
 */
package com.galnenia.unity_gcm_plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
	    Log.d(tag, "GCMIntentService()");
	}
	
	static final String tag = "GCMIntentService";
	/**
	 * Static and shared: GCMManager reads it directly to send its own error messages to the same
	 * GameObject.
	 */
	static String event_receiver_game_object_name = Consts.kUnityEventReceiverDefaultName;
	/**
	 * Id for the next notification. It cycles through 0 to 99, so the 101st message reuses id 0
	 * and replaces that notification if it is still shown. The counter restarts at 0 when the
	 * process restarts.
	 */
	static int notification_number = 0;
	  
	public static void SetEventReceiverGameObjectName(String name) {
		event_receiver_game_object_name = name;
	}

    @Override
    protected String[] getSenderIds(Context context) {
        return new String[]{CommonApi.GetSenderID(context)};
    }
    
    @Override
    protected void onError(Context context, String error_id) {
    	Log.d(tag, "onError:" + error_id);
    	
    	UnityPlayer.UnitySendMessage(event_receiver_game_object_name, Consts.kOnErrorUnitySendMessageName, error_id);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.d(tag, "onMessage");
    	
        // While the app is in the foreground the message is dropped: no notification is shown and
        // nothing is sent to Unity.
        if (CommonApi.IsApplicationRunning(context)) {
            return;
        }

        // Icon resource id taken from manifest meta-data; 0 if the lookup fails or the key is
        // absent.
        int icon = CommonApi.GetIntFromManifestMetaData(context, Consts.kNotificationIconManifestMetaDataName);
        
        String title = intent.getStringExtra(Consts.kNotificationTitleKey);
        String message = intent.getStringExtra(Consts.kNotificationMessageKey);
        // A notification needs both a non-empty title and a non-empty message; otherwise the push
        // is ignored.
        if (title == null || title.isEmpty() || message == null
				|| message.isEmpty()) {
			return;
		}
        
        // The regex matches a literal backslash followed by n. For example, payload text a\nb
        // becomes two real lines, "a" and "b".
        message = message.replaceAll("\\\\n", "\n");
        
        Intent push_intent = new Intent(Intent.ACTION_MAIN);
        push_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        push_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        push_intent.setClassName(context.getPackageName(), CommonApi.GetMainActivityName(context));
        PendingIntent pending_intent;
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, so all of them open the same launcher activity.
        pending_intent = PendingIntent.getActivity(context, 0, push_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(title);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        builder.setContentIntent(pending_intent);
        // Inbox style lists each line of the message separately when the notification is expanded.
        // The notification is built through the style so that this layout is applied.
        NotificationCompat.InboxStyle inbox_style = new NotificationCompat.InboxStyle(builder);
        String lines[] = message.split("\n");
        for (int i = 0; i < lines.length; i++) {
            inbox_style.addLine(lines[i]);
        }

        Notification notification = inbox_style.build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notification_number, notification);
        notification_number = (notification_number + 1) % 100;
    }

    @Override
    protected void onRegistered(Context context, String registration_id) {
    	Log.d(tag, "onRegistered:" + registration_id);

        UnityPlayer.UnitySendMessage(event_receiver_game_object_name, Consts.kOnRegisteredUnitySendMessageName, registration_id);
    }

    @Override
    protected void onUnregistered(Context context, String registration_id) {
    	Log.d(tag, "onUnregistered:" + registration_id);
    	
        UnityPlayer.UnitySendMessage(event_receiver_game_object_name, Consts.kOnUnregisteredUnitySendMessageName, registration_id);
    }
}
