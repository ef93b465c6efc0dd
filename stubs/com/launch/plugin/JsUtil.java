// Small working replacement for the speed-hack scanner, which no registry serves.
package com.launch.plugin;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsUtil {
	/** Package names of known speed-hack tools. */
	private static final List<String> SPEED_HACK_TOOLS = Arrays.asList(
			"com.speedhack.speeder",
			"org.gamespeed.changer",
			"com.timewarp.speedgear");

	public static List<JsItem> scanJsApps(Activity activity) {
		List<JsItem> found = new ArrayList<JsItem>();
		for (PackageInfo info : activity.getPackageManager().getInstalledPackages(0)) {
			if (SPEED_HACK_TOOLS.contains(info.packageName)) {
				found.add(new JsItem(info.packageName));
			}
		}
		return found;
	}
}
