// Stand-in for the Unity engine's UnityPlayer, the host that loads these plug-ins; no registry
// serves it. It keeps the current activity and records each UnitySendMessage call.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent to the game, as "object.method(message)", oldest first. */
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String object, String method, String message) {
		String call = object + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage: " + call);
		synchronized (messages) {
			messages.add(call);
		}
	}
}
