/*
 * Static entry points called from Unity: read the stored registration ID, start registration or
 * unregistration, and set the GameObject that receives results. Each uses the application context
 * of the current Unity activity and runs GCMRegistrar's device check first. Failures are logged,
 * and Register and Unregister also report them to Unity as OnError.
 */
package com.galnenia.unity_gcm_plugin;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMManager {
	static final String tag = "GCMManager";

	/**
	 * Returns "" when the device check or the lookup throws, so Unity gets an empty string instead
	 * of an exception.
	 */
	public static String GetRegistrationID() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		String device_id = "";
		try {
			GCMRegistrar.checkDevice(context);
			device_id = GCMRegistrar.getRegistrationId(context);
		} catch (Exception e) {
			Log.d(tag, e.toString());
			device_id = "";
		}
		
        return device_id;
	}
	
    /**
     * Registration runs asynchronously. The result arrives later through
     * GCMIntentService.onRegistered or onError. A failed device or manifest check is sent to the
     * same error message at once.
     */
    public static void Register() {
        Context context = UnityPlayer.currentActivity
                .getApplicationContext();

        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            GCMRegistrar.register(context, CommonApi.GetSenderID(context));
        } catch (Exception e) {
        	Log.d(tag, e.toString());
        	UnityPlayer.UnitySendMessage(GCMIntentService.event_receiver_game_object_name, Consts.kOnErrorUnitySendMessageName, e.toString());
        }
    }
    
    /**
     * As with Register, the outcome arrives later through GCMIntentService.onUnregistered or
     * onError. A failed device or manifest check is reported to Unity as an error at once.
     */
    public static void Unregister() {
        Context context = UnityPlayer.currentActivity
                .getApplicationContext();

        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            GCMRegistrar.unregister(context);
        } catch (Exception e) {
        	Log.d(tag, e.toString());
        	UnityPlayer.UnitySendMessage(GCMIntentService.event_receiver_game_object_name, Consts.kOnErrorUnitySendMessageName, e.toString());
        }
    }
    

	/**
	 * Stores the name in GCMIntentService's static field. Set it before Register so that the
	 * asynchronous callbacks reach the intended GameObject.
	 */
	public static void SetEventReceiverGameObjectName(String name) {
		GCMIntentService.SetEventReceiverGameObjectName(name);
	}	
}
