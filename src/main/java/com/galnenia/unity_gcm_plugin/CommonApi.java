/*
 * Reads this app's own manifest meta-data and package info so the GCM plugin can get its sender
 * ID, its notification icon, its launcher activity name, and whether the app is in the foreground.
 * Each helper catches failed package lookups, logs them under the class tag, and returns a
 * fallback (0, "" or false) instead of throwing. The methods are static and share no state except
 * the log tag.
 */
package com.galnenia.unity_gcm_plugin;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class CommonApi {
	static final String tag = "CommonApi";
	
	/**
	 * Returns 0 when the package lookup fails. Bundle.getInt also yields 0 for a key that is
	 * absent, so a caller cannot tell "missing" from a stored 0.
	 */
	public static int GetIntFromManifestMetaData(Context context, String meta_name) {
		ApplicationInfo info = null;
		int value = 0;
		try {
			PackageManager packageManager = context.getPackageManager();
			info = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			Log.e(CommonApi.tag,
					e.toString() + " GetIntFromManifestMetaData(" + meta_name
							+ ")");
		}

		if (info != null) {
			value = info.metaData.getInt(meta_name);
		}
		return value;
	}

	public static String GetStringFromManifestMetaData(Context context, String meta_name) {
		ApplicationInfo info = null;
		String value = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			info = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			Log.e(CommonApi.tag,
					e.toString() + " GetIntFromManifestMetaData(" + meta_name
							+ ")");
		}

		if (info != null) {
			// Bundle.getString returns null for a missing key, so this method can return null as
			// well as "".
			value = info.metaData.getString(meta_name);
		}
		return value;
	}
	
	public static String GetSenderID(Context context) {
		return GetStringFromManifestMetaData(context, Consts.kSenderIDManifestMetaDataName);
	}

	/**
	 * Returns the first activity that both answers MAIN/LAUNCHER and appears in this package's
	 * declared activities. Returns "" if the package info can't be read or nothing matches.
	 */
	public static String GetMainActivityName(Context context) {
		PackageInfo package_info = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			package_info = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			Log.e(tag, e.toString());
		}

		if (package_info != null && package_info.activities != null && package_info.activities.length >= 1) {
			Intent i = new Intent(Intent.ACTION_MAIN, null);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			// The query can return launcher activities from any installed app. The nested loop
			// keeps only class names that this package also declares, and the first match in query
			// order wins.
			List<ResolveInfo> activities = context.getPackageManager()
					.queryIntentActivities(i,
							PackageManager.GET_RESOLVED_FILTER);
			for (int index = 0; index < activities.size(); index++) {
				String activity_name = activities.get(index).activityInfo.name;
				for (int j = 0; j < package_info.activities.length; j++) {
					String activity_name_from_manifest_file = package_info.activities[j].name;
					if (activity_name.equals(activity_name_from_manifest_file)) {
						return activity_name_from_manifest_file;
					}
				}
			}
		}

		return "";
	}

	/**
	 * True only when a foreground process, whose name is looked up as a package name, resolves to
	 * this package.
	 */
	public static boolean IsApplicationRunning(Context context) {
		boolean is_running = false;
		// Get the ActivityManager
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Get the list of running processes
		List<RunningAppProcessInfo> appInfo = am.getRunningAppProcesses();
		PackageManager packageManager = context.getPackageManager();
		String package_name = context.getPackageName();
		if (appInfo != null) {
			// Walk the list from the end
			int size = appInfo.size();
			for (int i = size - 1; i >= 0; i--) {
				// Only foreground processes are considered
				if (appInfo.get(i).importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					try {
						// Passes the process name as a package name. A process named differently
						// from its package makes the lookup throw, and that entry is logged and
						// skipped.
						ApplicationInfo apInfo = packageManager
								.getApplicationInfo(appInfo.get(i).processName,
										0);
						if (apInfo.packageName.equals(package_name)) {
							// This app is running in the foreground
							is_running = true;
							break;
						}
					} catch (Exception e) {
						Log.e(tag, e.toString());
					}
				}
			}
		}
		return is_running;
	}
}
