/*
 * Robolectric tests for the Amazon sign-in and purchase flow against a local PublisherServer. Most
 * tests drive the public path: AmazonAuthUtil signs in, AmazonManager buys, and results are read
 * from the listener events and UnityPlayer.messages. The later tests build their own signed-in
 * AmazonObserver and call the tasks, AmazonUtil and PurchaseBackup directly, checking how server
 * codes map to results, retries, receipt backup and user switching. Static state lives in
 * UnityPlayer, PurchasingManager and the AmazonManager instance, so setUp resets it before each
 * test.
 */
package com.galnenia.amazon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.galnenia.amazon.listener.OnPurchaseListener;
import com.galnenia.amazon.listener.OnResumePurchaseListener;
import com.galnenia.amazon.task.PurchaseTask;
import com.galnenia.amazon.task.PurchaseUpdatesTask;
import com.galnenia.amazon.util.AmazonReceipt;
import com.galnenia.amazon.util.AmazonUtil;
import com.galnenia.amazon.util.GalneniaUtil;
import com.galnenia.amazon.util.PurchaseBackup;
import com.galnenia.avabel.AmazonAuthUtil;
import com.galnenia.server.PublisherServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Each test gets a fresh server and activity; the AmazonManager instance is shared across tests,
 * so setUp registers a new purchase listener every time.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
	/**
	 * The Amazon user id, which also names the SharedPreferences file that holds the saved offset.
	 */
	private static final String USER = "amzn1.account.test";
	private PublisherServer server;
	private Activity activity;
	/**
	 * Names of the ResultCode and PurchaseState values in the order the listeners received them.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run inline, so idling the main looper is enough to finish a task and its
		// posted callbacks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = PublisherServer.start();
		GalneniaUtil.setHostApi(server.url());
		GalneniaUtil.setHostAuth(server.url());
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// These are static and would otherwise carry messages, the user and receipts over from an
		// earlier test.
		UnityPlayer.messages.clear();
		PurchasingManager.setSignedInUser(USER);
		PurchasingManager.setPurchaseReceipt(null);
		PurchasingManager.setPurchaseUpdates(Collections.<Receipt>emptyList(), Collections.<String>emptySet());
		AmazonManager.getInstance().setOnPurchaseListener(new OnPurchaseListener() {
			public void onFinish(ResultCode code) {
				events.add(code.name());
			}

			public void onUpdate(PurchaseState state) {
				events.add(state.name());
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void signIn(String shopUrl) {
		AmazonAuthUtil.initializeAmazon(shopUrl, "AmazonReceiver", "OnAuth");
		idle();
	}

	private List<String> purchase(String sku, String token) {
		events.clear();
		if (token != null) {
			PurchasingManager.setPurchaseReceipt(new Receipt(sku, Item.ItemType.CONSUMABLE, null, token));
		}
		AmazonManager.getInstance().purchaseFromWebView("amazon://" + sku);
		idle();
		return new ArrayList<String>(events);
	}

	/**
	 * The event sequence of a purchase that reaches the Galnenia step, ending in the given result.
	 */
	private static List<String> flow(String result) {
		return Arrays.asList("AMAZON_PURCHASING", "GALNENIA_PURCHASING", "FINISH", result);
	}

	@Test
	public void signInSendsUnityTheResultAndKeepsTheUserOnFailure() {
		signIn(server.url());
		assertEquals(Arrays.asList("AmazonReceiver.OnAuth(0)"), UnityPlayer.messages);
		assertEquals(USER, AmazonAuthUtil.getPermitedUserId());
		String token = AmazonAuthUtil.getPermitedGalneniaToken();
		// The Galnenia id is the one getAsoId returns for the issued token.
		assertEquals(GalneniaUtil.getAsoId(token).getResponse(), AmazonAuthUtil.getPermitedGalneniaId());
		assertTrue(AmazonAuthUtil.getPermitedGalneniaId().length() > 0);

		// With the user signed out, the refresh reports 1000, and the earlier user and token are
		// kept.
		PurchasingManager.setSignedInUser(null);
		AmazonAuthUtil.refreshToken();
		idle();
		assertEquals("AmazonReceiver.OnAuth(1000)", UnityPlayer.messages.get(1));
		assertEquals(USER, AmazonAuthUtil.getPermitedUserId());
		assertEquals(token, AmazonAuthUtil.getPermitedGalneniaToken());
	}

	@Test
	public void signInWaitsForWiFiToComeOn() {
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// WiFi off with no MAC address; after 300 ms a second thread supplies one, and sign-in
		// still succeeds, with WiFi off again at the end.
		wifi.setWifiEnabled(false);
		final WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(null);
		shadowOf(wifi).setConnectionInfo(info);
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(info).setMacAddress("02:00:00:00:00:00");
		}).start();
		signIn(server.url());
		assertEquals(Arrays.asList("AmazonReceiver.OnAuth(0)"), UnityPlayer.messages);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void purchaseReportsEachStateAndTheResult() {
		AmazonManager.getInstance().initialize(activity, server.url());
		// Without sign-in, the flow stops after the Amazon step with ERROR_PURCHASE_NOT_LOGIN.
		assertEquals(Arrays.asList("AMAZON_PURCHASING", "FINISH", "ERROR_PURCHASE_NOT_LOGIN"), purchase("coin100", null));

		signIn(server.url());
		// No receipt gives UNKNOWN, a new token gives SUCCESS, and the same token again gives
		// ALREADY_ENTITLED.
		assertEquals(flow("ERROR_PURCHASE_UNKNOWN"), purchase("coin100", null));
		assertEquals(flow("SUCCESS"), purchase("coin100", "purchase-1"));
		assertEquals(flow("ERROR_PURCHASE_ALREADY_ENTITLED"), purchase("coin100", "purchase-1"));
		assertFalse(AmazonManager.getInstance().hasAbortedPurchase());
	}

	@Test
	public void purchaseHistoryRegistersSubscriptionsAndSavesTheOffset() {
		Receipt subscription = new Receipt("monthly", Item.ItemType.SUBSCRIPTION,
				new SubscriptionPeriod(new Date(1700000000000L), null), "subscription-1");
		Receipt coins = new Receipt("coin100", Item.ItemType.CONSUMABLE, null, "history-coins-1");
		PurchasingManager.setPurchaseUpdates(Arrays.asList(subscription, coins), new HashSet<String>());
		signIn(server.url());

		// Two history receipts leave the offset at "2" in the user's preferences file.
		assertEquals("2", activity.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("offset", null));
		// The subscription from history is already registered, while the consumable from history
		// can still be bought.
		assertEquals("ERROR_PURCHASE_ALREADY_ENTITLED", purchase("monthly", "subscription-1").get(3));
		assertEquals("SUCCESS", purchase("coin100", "history-coins-1").get(3));
	}

	@Test
	public void abortedPurchaseIsRegisteredOnResume() throws Exception {
		// A server started and then stopped leaves a URL that nothing answers.
		PublisherServer down = PublisherServer.start();
		down.stop();
		signIn(down.url());
		// The network failure keeps the receipt as an aborted purchase.
		assertEquals(flow("ERROR_PURCHASE_NETWORK"), purchase("coin100", "purchase-2"));
		assertTrue(AmazonManager.getInstance().hasAbortedPurchase());

		final AtomicInteger resumed = new AtomicInteger();
		AmazonManager.getInstance().setOnResumePurchaseListener(new OnResumePurchaseListener() {
			public void onFinish() {
				resumed.incrementAndGet();
			}
		});
		signIn(server.url());
		// Signing in again against the live server does not register the aborted purchase; only
		// resumeAbortedPurchase does, which calls the listener once and clears it.
		assertTrue(AmazonManager.getInstance().hasAbortedPurchase());
		AmazonManager.getInstance().resumeAbortedPurchase();
		idle();
		assertEquals(1, resumed.get());
		assertFalse(AmazonManager.getInstance().hasAbortedPurchase());
		// Token purchase-2 now counts as registered.
		assertEquals("ERROR_PURCHASE_ALREADY_ENTITLED", purchase("coin100", "purchase-2").get(3));
	}

	@Test
	public void checkAuthAcceptsOnlyIssuedTokens() {
		signIn(server.url());
		assertEquals(200, GalneniaUtil.checkAuth(AmazonAuthUtil.getPermitedGalneniaToken()).getCode());
		// A token the server never issued is answered with 401.
		assertEquals(401, GalneniaUtil.checkAuth("forged").getCode());
	}

	// ---- the rules the jobs rest on

	private AmazonObserver signedInObserver(String user) {
		// Builds a second observer on the application context, registers it, and feeds it a
		// successful user-id response; it asserts that the last event is SUCCESS.
		AmazonObserver observer = new AmazonObserver(activity.getApplicationContext());
		observer.setShopUrl(server.url());
		observer.setOnAuthListener(new AmazonObserver.OnAuthListener() {
			public void onFinish(ResultCode result) {
				events.add(result.name());
			}
		});
		PurchasingManager.registerObserver(observer);
		observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, user));
		idle();
		assertEquals("SUCCESS", events.get(events.size() - 1));
		return observer;
	}

	@Test
	public void checkResponseMapsServerCodes() throws Exception {
		// checkResponse is private and static, so it is called by reflection with a null target.
		Method check = AmazonUtil.class.getDeclaredMethod("checkResponse", String.class);
		check.setAccessible(true);
		// Each pair maps a receipt_result_code to the expected ResultCode; for example 20004 gives
		// NETWORK, not INVALID_RECEIPT.
		String[][] cases = {
				{"10001", "ERROR_PURCHASE_NETWORK"}, {"10002", "ERROR_PURCHASE_NOT_GALNENIA_LOGIN"},
				{"20001", "ERROR_PURCHASE_INVALID_RECEIPT"}, {"20004", "ERROR_PURCHASE_NETWORK"},
				{"30003", "ERROR_PURCHASE_NOT_GALNENIA_LOGIN"}, {"40002", "ERROR_PURCHASE_ALREADY_ENTITLED"}};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], ((ResultCode) check.invoke(null, "{\"receipt_result_code\":\"" + c[0] + "\"}")).name());
		}
		// With an overall code of 0, a non-zero item code decides the result: 20001 gives
		// INVALID_RECEIPT and 10001 gives NETWORK; text that is not JSON, or null, gives NETWORK.
		String items = "{\"receipt_result_code\":\"0\",\"receipt_result\":[{\"result_code\":\"0\"},{\"result_code\":\"%s\"}]}";
		assertEquals(ResultCode.SUCCESS, check.invoke(null, String.format(items, "0")));
		assertEquals(ResultCode.ERROR_PURCHASE_INVALID_RECEIPT, check.invoke(null, String.format(items, "20001")));
		assertEquals(ResultCode.ERROR_PURCHASE_NETWORK, check.invoke(null, String.format(items, "10001")));
		assertEquals(ResultCode.ERROR_PURCHASE_NETWORK, check.invoke(null, "not json"));
		assertEquals(ResultCode.ERROR_PURCHASE_NETWORK, check.invoke(null, (Object) null));
	}

	@Test
	public void coinRegisterTriesThreeTimesAndKeepsTheReceipt() throws Exception {
		AmazonObserver observer = signedInObserver(USER);
		final AtomicInteger hits = new AtomicInteger();
		// Port 0 takes any free port; every request is counted and answered with 503 and no body.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		failing.start();
		try {
			AmazonReceipt receipt = new AmazonReceipt("CONSUMABLE", 0, 0, "coin100", "purchase-3");
			String url = "http://127.0.0.1:" + failing.getAddress().getPort();
			assertEquals(ResultCode.ERROR_PURCHASE_NETWORK, AmazonUtil.coinRegister(observer, url, receipt));
			// Three requests were made before giving up, and the receipt is kept in the observer's
			// purchase list.
			assertEquals(3, hits.get());
			assertEquals("purchase-3", observer.getPurchaseList().getReceipts()[0].getPurchaseToken());
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void purchaseBackupKeepsOneReceiptPerTokenForItsUser() {
		AmazonObserver observer = signedInObserver(USER);
		PurchaseBackup backup = observer.getPurchaseList();
		backup.add(new AmazonReceipt("SUBSCRIPTION", 1000L, 2000L, "monthly", "purchase-4"));
		// A second receipt with the same token is not stored, so the first one's fields are what
		// gets read back.
		backup.add(new AmazonReceipt("CONSUMABLE", 0, 0, "monthly", "purchase-4"));
		backup.add(new AmazonReceipt("ENTITLED", 0, 0, "sword", "purchase-5"));

		// A new PurchaseBackup reads what the first one stored, so these entries persist beyond
		// the instance that wrote them.
		AmazonReceipt[] read = new PurchaseBackup(observer).getReceipts();
		assertEquals(2, read.length);
		assertArrayEquals(new Object[] {"SUBSCRIPTION", 1000L, 2000L, "monthly", "purchase-4"}, new Object[] {
				read[0].getItemTypeString(), read[0].getStartDateTime(), read[0].getEndDateTime(), read[0].getSku(),
				read[0].getPurchaseToken()});
		backup.remove(read[0]);
		assertEquals("purchase-5", new PurchaseBackup(observer).getReceipts()[0].getPurchaseToken());

		// Receipts are kept per user, so a different current user sees none.
		observer.setCurrentUser("another-user");
		assertEquals(0, new PurchaseBackup(observer).getReceipts().length);
	}

	@Test
	public void purchaseResponseSwitchesToItsUser() {
		AmazonObserver observer = signedInObserver(USER);
		final List<ResultCode> results = new ArrayList<ResultCode>();
		new PurchaseTask(observer, server.url(), new PurchaseTask.EventListener() {
			public void onFinish(ResultCode result) {
				results.add(result);
			}

			public void onUpdate(PurchaseState state) {
			}
		}).execute(new PurchaseResponse("another-user", PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null));
		idle();
		assertEquals(Arrays.asList(ResultCode.ERROR_PURCHASE_INVALID_PRODUCT), results);
		assertEquals("another-user", observer.getCurrentUser());
	}

	@Test
	public void purchaseUpdatesForAnotherUserAreRefused() {
		AmazonObserver observer = signedInObserver(USER);
		Receipt subscription = new Receipt("monthly", Item.ItemType.SUBSCRIPTION,
				new SubscriptionPeriod(new Date(1700000000000L), null), "subscription-2");
		final List<ResultCode> results = new ArrayList<ResultCode>();
		new PurchaseUpdatesTask(observer, server.url(), new PurchaseUpdatesTask.EventListener() {
			public void OnFinish(ResultCode result) {
				results.add(result);
			}
		}).execute(new PurchaseUpdatesResponse("another-user", PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				new HashSet<Receipt>(Arrays.asList(subscription)), new HashSet<String>(), Offset.fromString("7"), false));
		idle();
		assertEquals(Arrays.asList(ResultCode.ERROR_UPDATE_INVALID_USER), results);
		// The refusal leaves the offset at "0" and stores no receipt.
		assertEquals("0", observer.readOffset().toString());
		assertEquals(0, observer.getPurchaseList().getReceipts().length);
	}

	@Test
	public void observerAndManagerReportWhatTheyWereTold() {
		AmazonObserver observer = new AmazonObserver(activity);
		observer.onSdkAvailable(false);
		assertFalse(observer.isSandboxMode());
		observer.onSdkAvailable(true);
		assertTrue(observer.isSandboxMode());

		AmazonManager.getInstance().initialize(activity, server.url());
		AmazonManager.getInstance().setOnResumePurchaseListener(null);
		// With a null resume listener, resuming must not throw; the test passes only if it does
		// not.
		AmazonManager.getInstance().resumeAbortedPurchase();
	}
}
