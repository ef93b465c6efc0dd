// Small working replacement for the anti-cheat SDK, which no registry serves.
// Its list of cheat tools comes from cheat_tools.txt beside it, which stands for the vendor's list
// server: read at first use and again by update.
package com.bangcle.acsdk.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AcUtil {
	private static final int UPDATE_OK = 0;
	private static final int UPDATE_FAILED = 1;
	private static Set<String> cheatTools;

	public static synchronized List<CheatingItem> scanApps(Context context, ScanRange range) throws IOException {
		if (cheatTools == null) {
			cheatTools = loadList();
		}
		PackageManager pm = context.getPackageManager();
		List<CheatingItem> found = new ArrayList<CheatingItem>();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			boolean system = info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if (!system && cheatTools.contains(info.packageName)) {
				CharSequence label = info.applicationInfo == null ? info.packageName : pm.getApplicationLabel(info.applicationInfo);
				found.add(new CheatingItem(label.toString(), info.packageName));
			}
		}
		return found;
	}

	public static void update(Context context, final AcUpdateListener listener) {
		int status;
		String details;
		try {
			Set<String> list = loadList();
			synchronized (AcUtil.class) {
				cheatTools = list;
			}
			status = UPDATE_OK;
			details = list.size() + " entries";
		} catch (IOException e) {
			status = UPDATE_FAILED;
			details = e.toString();
		}
		final int answerStatus = status;
		final String answerDetails = details;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.updateComplete(answerStatus, answerDetails);
			}
		});
	}

	private static Set<String> loadList() throws IOException {
		InputStream in = AcUtil.class.getResourceAsStream("cheat_tools.txt");
		if (in == null) {
			throw new IOException("cheat tool list not found");
		}
		Set<String> list = new HashSet<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					list.add(line.trim());
				}
			}
		} finally {
			reader.close();
		}
		return list;
	}
}
