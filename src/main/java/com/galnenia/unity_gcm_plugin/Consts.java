/*
 * Shared names for the plugin: the manifest meta-data keys read through CommonApi, the Unity
 * method names for the result messages, the title and message keys of the push payload, and the
 * default Unity GameObject that receives events.
 */
package com.galnenia.unity_gcm_plugin;

public class Consts {
	public static final String kSenderIDManifestMetaDataName = "com.google.android.gms.games.APP_ID";
	public static final String kNotificationIconManifestMetaDataName = "com.galnenia.unity_gcm_plugin.notification.icon";
	public static final String kOnRegisteredUnitySendMessageName = "OnRegistered";
	public static final String kOnUnregisteredUnitySendMessageName = "OnUnregistered";
	public static final String kOnErrorUnitySendMessageName = "OnError";
	public static final String kNotificationTitleKey = "title";
	public static final String kNotificationMessageKey = "message";
	public static final String kUnityEventReceiverDefaultName = "GCMEventReceiver";
}
