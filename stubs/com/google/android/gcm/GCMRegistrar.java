// Stand-in for Google's GCM client library, which no registry serves. It does the library's own
// work on the device; the GCM server's part is plain: register and unregister are answered at once
// with a registration intent to this app.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.UUID;

/**
 * Answers register on the device: a name-based UUID of the package name, a slash and the
 * comma-joined sender ids becomes the registration id, so equal senders always get equal ids,
 * whereas the real library gets its id from the GCM server; blank or null senders give
 * INVALID_SENDER.
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("GCM needs Android 2.2 or later");
		}
	}

	/** The app must declare the permission that keeps its GCM messages to itself. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent answer = registrationIntent(context);
		String senders = String.join(",", Arrays.asList(senderIds));
		if (senders.trim().isEmpty() || Arrays.asList(senderIds).contains(null)) {
			answer.putExtra(EXTRA_ERROR, "INVALID_SENDER");
		} else {
			String id = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + senders).getBytes()).toString();
			answer.putExtra(EXTRA_REGISTRATION_ID, id);
		}
		context.sendBroadcast(answer);
	}

	public static void unregister(Context context) {
		context.sendBroadcast(registrationIntent(context).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static Intent registrationIntent(Context context) {
		return new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).addCategory(context.getPackageName());
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
