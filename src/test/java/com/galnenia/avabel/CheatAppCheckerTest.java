/*
 * Robolectric tests of CheatAppChecker's blacklist checks: scans of installed packages and running
 * processes, the synchronous and async scan entry points, the one-at-a-time list update, and the
 * callbacks of BangcleFJSAsync. Each test installs fake packages or sets fake processes through
 * the activity's own services, then asserts on the checker's static results. Work posted to the
 * main looper only lands when idle() runs it, so async state is checked both before and after
 * idle(). PackageListWithNull adds a null entry to the installed list, to test how each scan
 * reacts to it.
 */
package com.galnenia.avabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CheatAppCheckerTest {
	private Activity activity;

	@Before
	public void setUp() {
		// Each AsyncTask's background work runs at once on the thread that calls execute, but its
		// results still reach the main looper as queued messages. That is why the async tests can
		// see a busy state until idle() runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Code under test that reads UnityPlayer.currentActivity gets this started activity, whose
		// package and activity services install() and setProcesses() fill.
		UnityPlayer.currentActivity = activity;
	}

	/**
	 * The ApplicationInfo keeps flags 0, so AcUtil.scanApps does not skip the package as a system
	 * app, and it takes the label from it.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * Runs everything queued on the main looper, including results that AcUtil.update and
	 * AsyncTask post there.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setProcesses(String... names) {
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
		for (String name : names) {
			// A null name becomes a null list entry, not a process, so tests can check how the
			// process scan treats it.
			processes.add(name == null ? null : new RunningAppProcessInfo(name, 1, null));
		}
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	@Test
	public void syncScanCountsInstalledCheatTools() throws Exception {
		assertFalse(CheatAppChecker.bangcleFJS_CheckBlackListInstalled());
		// A scan count of 0 when nothing listed is installed, then 1 below: com.example.notes adds
		// nothing and net.gameguardian.plus is the one match.
		assertEquals(0, CheatAppChecker.bangcleFJS_ScanCount());
		install("com.example.notes");
		install("net.gameguardian.plus");
		assertTrue(CheatAppChecker.bangcleFJS_CheckBlackListInstalled());
		assertEquals(1, CheatAppChecker.bangcleFJS_ScanCount());

		// The game calls in from its own thread.
		final boolean[] found = new boolean[1];
		// The same check run from a thread other than the main one must give the same answer and
		// count.
		Thread game = new Thread(() -> found[0] = CheatAppChecker.bangcleFJS_CheckBlackListInstalled());
		game.start();
		game.join();
		assertTrue(found[0]);
		assertEquals(1, CheatAppChecker.bangcleFJS_ScanCount());
	}

	@Test
	public void asyncScanIsBusyUntilItsResult() {
		CheatAppChecker.bangcleFJS_CheckBlackListInstalledASync();
		// The async scan reports busy from the call until idle() delivers its result.
		assertTrue(CheatAppChecker.bangcleFJS_IsKickAsync());
		idle();
		assertFalse(CheatAppChecker.bangcleFJS_IsKickAsync());
		assertFalse(CheatAppChecker.bangcleFJS_IsDetected());

		// After a listed package is installed, a second async run must report it as detected.
		install("org.aqua.gg");
		CheatAppChecker.bangcleFJS_CheckBlackListInstalledASync();
		idle();
		assertTrue(CheatAppChecker.bangcleFJS_IsDetected());
	}

	@Test
	public void listUpdateRunsOnceAtATime() {
		assertTrue(CheatAppChecker.bangcleFJS_UpdateBlackList());
		// A second request while one is pending returns false.
		assertFalse(CheatAppChecker.bangcleFJS_UpdateBlackList());
		assertFalse(CheatAppChecker.bangcleFJS_IsUpdated());
		// Status stays -1 until the posted result arrives, then becomes 0, the UPDATE_OK code that
		// AcUtil.update sends.
		assertEquals(-1, CheatAppChecker.bangcleFJS_UpdateStatus());
		idle();
		assertTrue(CheatAppChecker.bangcleFJS_IsUpdated());
		assertEquals(0, CheatAppChecker.bangcleFJS_UpdateStatus());
		// The count comes from AcUtil.update's list.size() + " entries", so cheat_tools.txt must
		// hold eight distinct non-blank lines after trimming.
		assertEquals("8 entries", CheatAppChecker.bangcleFJS_UpdateDetails());
		// A new update may start once the last one has finished; idle() lets it complete before
		// the test ends.
		assertTrue(CheatAppChecker.bangcleFJS_UpdateBlackList());
		idle();
	}

	@Test
	public void installedPackagesAreMatchedAgainstTheList() {
		assertFalse(CheatAppChecker.checkBlackListInstalled());
		install("com.cih.game_cih");
		assertTrue(CheatAppChecker.checkBlackListInstalled());
	}

	/** Android's package manager, with a null entry in the installed list where the test puts it. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class PackageListWithNull extends ShadowApplicationPackageManager {
		/**
		 * Static and shared by every test that uses this shadow; it defaults to 0, which puts the
		 * null first.
		 */
		static int nullAt;

		@Implementation
		@Override
		public List<PackageInfo> getInstalledPackages(int flags) {
			List<PackageInfo> packages = new ArrayList<PackageInfo>(super.getInstalledPackages(flags));
			// Math.min keeps the index between 0 and size, so Integer.MAX_VALUE puts the null
			// last: with 5 packages it lands at index 5.
			packages.add(Math.min(nullAt, packages.size()), null);
			return packages;
		}
	}

	@Test
	@Config(shadows = PackageListWithNull.class)
	public void aNullInstalledPackageEndsTheScan() {
		install("com.cih.game_cih");
		PackageListWithNull.nullAt = 0;
		// With the null first, the check must return false even though a listed package follows.
		assertFalse(CheatAppChecker.checkBlackListInstalled());
		PackageListWithNull.nullAt = Integer.MAX_VALUE;
		// With the null last, the listed package is matched before the null is reached.
		assertTrue(CheatAppChecker.checkBlackListInstalled());
	}

	@Test
	@Config(shadows = PackageListWithNull.class)
	public void aSyncScanThatFailsFindsNothing() {
		// The scan library fails on the null entry.
		install("com.cih.game_cih");
		// AcUtil.scanApps reads info.applicationInfo on the null entry, wherever it is, and
		// throws. The checker must then report no match and a count of -1.
		assertFalse(CheatAppChecker.bangcleFJS_CheckBlackListInstalled());
		assertEquals(-1, CheatAppChecker.bangcleFJS_ScanCount());
	}

	@Test
	public void runningProcessesAreMatchedAndANullEntryEndsTheScan() {
		setProcesses("com.example.notes", "org.sbtools.gamehack");
		assertTrue(CheatAppChecker.checkBlackListRunningProcess());
		setProcesses("com.example.notes");
		assertFalse(CheatAppChecker.checkBlackListRunningProcess());
		setProcesses("com.example.notes", null, "org.sbtools.gamehack");
		// A null before the listed name stops the scan early, so false; a null after a match, as
		// below, does not undo it.
		assertFalse(CheatAppChecker.checkBlackListRunningProcess());
		setProcesses("org.sbtools.gamehack", null);
		assertTrue(CheatAppChecker.checkBlackListRunningProcess());
	}

	@Test
	public void speedHackScanReportsToItsCallback() {
		final List<String> calls = new ArrayList<String>();
		AsyncCallback callback = new AsyncCallback() {
			public void onPreExecute() {
				calls.add("pre");
			}

			public void onProgressUpdate(int progress) {
			}

			public void onPostExecute(String result, boolean isDetected) {
				calls.add("post:" + result + ":" + isDetected);
			}

			public void onCancelled() {
			}
		};
		// The callback records only the pre and post calls, with the result text and the detected
		// flag, so their order can be compared at the end.
		BangcleFJSAsync scan = new BangcleFJSAsync(callback);
		scan.execute();
		idle();
		assertTrue(scan.IsEnable());
		assertFalse(scan.IsDetected());

		install("org.gamespeed.changer");
		scan = new BangcleFJSAsync(callback);
		scan.execute();
		idle();
		assertTrue(scan.IsDetected());
		// Each scan calls pre then post, and both pass a null result; only the detected flag
		// differs once org.gamespeed.changer is installed.
		assertEquals(Arrays.asList("pre", "post:null:false", "pre", "post:null:true"), calls);
	}
}
