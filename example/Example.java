// The start: does Unity's part, and no more, under Robolectric (the Android host here). It calls
// what the game calls, delivers what the Android side receives, and prints what comes back.
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.galnenia.amazon.AmazonManager;
import com.galnenia.amazon.PurchaseState;
import com.galnenia.amazon.ResultCode;
import com.galnenia.amazon.listener.OnPurchaseListener;
import com.galnenia.amazon.listener.OnResumePurchaseListener;
import com.galnenia.amazon.util.GalneniaUtil;
import com.galnenia.avabel.AmazonAuthUtil;
import com.galnenia.avabel.AndroidAuthUtil;
import com.galnenia.avabel.AsyncCallback;
import com.galnenia.avabel.BangcleFJSAsync;
import com.galnenia.avabel.CheatAppChecker;
import com.galnenia.avabel_gp_b3.wxapi.WXEntryActivity;
import com.galnenia.avabel_gp_b3.wxapi.WXPayEntryActivity;
import com.galnenia.server.PublisherServer;
import com.galnenia.unity_gcm_plugin.GCMManager;
import com.ixvatra.xypay.XYPaySDK;
import com.lanvanex.konect.sdk.KonectNotificationsListenerService;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs under Robolectric, so every Android call here goes to Robolectric's simulated device, and
 * shadowOf reaches that device's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Unity's activity, built at the start of run; deliver reads its application to find started
	 * services, so it must be set before the first deliver.
	 */
	private Activity activity;

	/**
	 * Prints one indented line such as "  getPermitedUserId -> amzn1.account.example"; the result
	 * is concatenated into the string, so a null result prints as "null".
	 */
	private static void print(String what, Object result) {
		System.out.println("  " + what + " -> " + result);
	}

	/** Runs what Android has queued: the main thread, the services started and their threads. */
	private void deliver() throws Exception {
		// Runs the main looper first: handlers and posted callbacks queued by the calls above run
		// here, and these may start services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Takes one started-service intent at a time from the application's queue and reads the
		// queue again after each, so a service started during another's startCommand is also run.
		while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
			// The intent must name its component explicitly: its class is loaded by name, and
			// asSubclass throws if that class is not a Service.
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Each intent gets a fresh service instance through onCreate and then onStartCommand,
			// with flags 0 and start id 1.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
		// Idles every looper Robolectric knows, which includes the main one again and any
		// background threads' loopers, so work the services posted runs before results are read.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	@Test
	public void run() throws Exception {
		// AsyncTasks run inline on the calling thread, so execute finishes the background step at
		// once and only the callbacks posted to the main looper wait for deliver.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every HTTP call below is pointed at this local server: the API and auth hosts take its
		// URL, and the GAE host takes its host part.
		PublisherServer server = PublisherServer.start();
		GalneniaUtil.setHostApi(server.url());
		GalneniaUtil.setHostAuth(server.url());
		AndroidAuthUtil.setGaeHost(server.host());
		AndroidAuthUtil.setSSLConnection(false);

		// The device: Unity's activity, an Amazon user, a Google account, one cheat tool installed.
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Set before any plugin call, so that code reading UnityPlayer.currentActivity finds this
		// activity.
		UnityPlayer.currentActivity = activity;
		PurchasingManager.setSignedInUser("amzn1.account.example");
		AccountManager accounts = AccountManager.get(activity);
		Account google = new Account("player@example.com", "com.google");
		// Registers the com.google account type, then adds one account of it with an auth token of
		// type "ah"; the Google account list and the token exchange below read these.
		shadowOf(accounts).addAuthenticator("com.google");
		shadowOf(accounts).addAccount(google);
		accounts.setAuthToken(google, "ah", "google-ah-token");
		// Installs a package under this name on the simulated device, for the cheat checks below
		// to look at.
		PackageInfo cheat = new PackageInfo();
		cheat.packageName = "net.gameguardian.plus";
		cheat.applicationInfo = new ApplicationInfo();
		shadowOf(activity.getPackageManager()).installPackage(cheat);

		System.out.println("Amazon sign-in and purchase (publisher server stand-in at " + server.url() + ")");
		// Sign-in work is queued, so deliver must follow; its result reaches Unity as a message to
		// AmazonReceiver's OnAuthResult, for example "AmazonReceiver.OnAuthResult(0)" on success.
		AmazonAuthUtil.initializeAmazon(server.url(), "AmazonReceiver", "OnAuthResult");
		deliver();
		// Read only after deliver, once sign-in has stored the Amazon user and the Galnenia id and
		// token issued for that user.
		print("getPermitedUserId", AmazonAuthUtil.getPermitedUserId());
		print("getPermitedGalneniaId", AmazonAuthUtil.getPermitedGalneniaId());
		print("getPermitedGalneniaToken", AmazonAuthUtil.getPermitedGalneniaToken());
		AmazonManager manager = AmazonManager.getInstance();
		// onUpdate prints each purchase state as it is reached; onFinish prints the final result
		// code.
		manager.setOnPurchaseListener(new OnPurchaseListener() {
			public void onFinish(ResultCode code) {
				print("purchase finished", code);
			}

			public void onUpdate(PurchaseState state) {
				print("purchase state", state);
			}
		});
		manager.setOnResumePurchaseListener(new OnResumePurchaseListener() {
			public void onFinish() {
				print("resume", "finished");
			}
		});
		manager.purchaseFromWebView("amazon://coin100");
		deliver();
		print("hasAbortedPurchase", manager.hasAbortedPurchase());
		// Registers any receipt kept from an aborted purchase; the resume listener above prints
		// once this work is done.
		manager.resumeAbortedPurchase();
		deliver();

		System.out.println("Google account token");
		print("GetGoogleAccountList", Arrays.toString(AndroidAuthUtil.GetGoogleAccountList(activity)));
		// The outcome is written to the system property named by the first argument, an empty
		// string on success; the quotes make an empty result visible.
		AndroidAuthUtil.AcceptUserPermit("google.permit", activity, "player@example.com");
		print("AcceptUserPermit", "\"" + System.getProperty("google.permit") + "\"");
		// Returns the Galnenia token or null; the next call gives the reason for a null, such as
		// GetGoogleTokenFailed or NotUserPermited, and returns null after a success.
		print("GetPermitedGalneniaToken", AndroidAuthUtil.GetPermitedGalneniaToken(activity, "player@example.com"));
		print("GetPermitedGalneniaTokenResult", AndroidAuthUtil.GetPermitedGalneniaTokenResult());

		System.out.println("Cheat-tool checks");
		print("bangcleFJS_CheckBlackListInstalled", CheatAppChecker.bangcleFJS_CheckBlackListInstalled());
		print("bangcleFJS_ScanCount", CheatAppChecker.bangcleFJS_ScanCount());
		CheatAppChecker.bangcleFJS_CheckBlackListInstalledASync();
		// Printed both before and after deliver, so the two lines show what the asynchronous check
		// changed once its queued work ran.
		print("bangcleFJS_IsKickAsync", CheatAppChecker.bangcleFJS_IsKickAsync());
		deliver();
		print("bangcleFJS_IsKickAsync", CheatAppChecker.bangcleFJS_IsKickAsync());
		print("bangcleFJS_IsDetected", CheatAppChecker.bangcleFJS_IsDetected());
		print("bangcleFJS_UpdateBlackList", CheatAppChecker.bangcleFJS_UpdateBlackList());
		// Lets the blacklist update started above run before its flag, status and details are
		// read.
		deliver();
		print("bangcleFJS_IsUpdated", CheatAppChecker.bangcleFJS_IsUpdated());
		print("bangcleFJS_UpdateStatus", CheatAppChecker.bangcleFJS_UpdateStatus());
		print("bangcleFJS_UpdateDetails", CheatAppChecker.bangcleFJS_UpdateDetails());
		print("checkBlackListInstalled", CheatAppChecker.checkBlackListInstalled());
		print("checkBlackListRunningProcess", CheatAppChecker.checkBlackListRunningProcess());
		// Only the start and the result are printed; progress and cancellation are ignored.
		final BangcleFJSAsync scan = new BangcleFJSAsync(new AsyncCallback() {
			public void onPreExecute() {
				print("BangcleFJSAsync", "onPreExecute");
			}

			public void onProgressUpdate(int progress) {
			}

			public void onPostExecute(String result, boolean isDetected) {
				print("BangcleFJSAsync onPostExecute", result + ", detected " + isDetected);
			}

			public void onCancelled() {
			}
		});
		scan.execute();
		deliver();
		// Read after deliver, so any result the scan queued has already been handled.
		print("BangcleFJSAsync IsEnable", scan.IsEnable());

		System.out.println("GCM push");
		// Named before Register, so the registration result has a receiving object.
		GCMManager.SetEventReceiverGameObjectName("PushReceiver");
		GCMManager.Register();
		deliver();
		print("GetRegistrationID", GCMManager.GetRegistrationID());
		// Lists the game's own process as cached, so the push below arrives while the game is not
		// in the foreground.
		RunningAppProcessInfo background = new RunningAppProcessInfo(activity.getPackageName(), 1, null);
		background.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(background));
		// The message extra holds a backslash followed by n as two plain characters, not a line
		// break.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
				.addCategory(activity.getPackageName()).putExtra("title", "Event").putExtra("message", "The raid starts\\nat 20:00"));
		deliver();

		System.out.println("Konect message");
		Bundle data = new Bundle();
		data.putString("message", "Your stamina is full");
		// The listener service is called directly with a sender id and a bundle, without any
		// broadcast.
		Robolectric.buildService(KonectNotificationsListenerService.class).create().get().onMessageReceived("YOUR_GCM_SENDER_ID", data);
		deliver();
		// Each posted notification prints its title, then its list of text lines if it has one,
		// otherwise its single text.
		for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
			print("notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ (lines != null ? Arrays.toString(lines) : notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}

		System.out.println("WeChat login and pay");
		// Stores the app id and names WeChatReceiver as the object that receives login and pay
		// results.
		XYPaySDK.init("wx0123456789", "WeChatReceiver");
		// Only create runs on each entry activity, with no deliver afterwards, so whatever they
		// send to Unity comes from handling these extras during creation.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent(activity, WXEntryActivity.class)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0).putExtra(WXAPIFactory.EXTRA_AUTH_CODE, "wechat-auth-code")).create();
		Robolectric.buildActivity(WXPayEntryActivity.class, new Intent(activity, WXPayEntryActivity.class)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, -2)).create();

		System.out.println("Everything UnitySendMessage received:");
		// Every UnitySendMessage call made above, in the order it was sent.
		for (String message : UnityPlayer.messages) {
			System.out.println("  " + message);
		}
		server.stop();
	}
}
