/*
 * Robolectric tests for AndroidAuthUtil's Google account path: listing Google accounts, exchanging
 * an account's "ah" token for a Galnenia token at a local server, and the permit flow.
 * AcceptUserPermit writes its outcome to a named system property, and
 * GetPermitedGalneniaTokenResult explains a null token. The waiting tests answer from another
 * thread after a delay while the call waits, so an answer left over from an earlier screen must
 * not end the wait. A custom account manager shadow checks that a stale Google token is
 * invalidated and replaced.
 */
package com.galnenia.avabel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;

import com.galnenia.amazon.util.GalneniaUtil;
import com.galnenia.server.PublisherServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * setUp adds two Google accounts and one of another type, and points the GAE and auth hosts at the
 * local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAuthUtilTest {
	private PublisherServer server;
	private Activity activity;
	private AccountManager accountManager;
	private final Account account = new Account("player@example.com", "com.google");

	@Before
	public void setUp() throws Exception {
		server = PublisherServer.start();
		AndroidAuthUtil.setGaeHost(server.host());
		AndroidAuthUtil.setSSLConnection(false);
		GalneniaUtil.setHostAuth(server.url());
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		accountManager = AccountManager.get(activity);
		shadowOf(accountManager).addAuthenticator("com.google");
		shadowOf(accountManager).addAccount(account);
		shadowOf(accountManager).addAccount(new Account("other@example.com", "com.google"));
		shadowOf(accountManager).addAccount(new Account("someone", "com.example"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void googleAccountGetsAGalneniaToken() {
		// Only com.google accounts are listed, in the order they were added.
		assertArrayEquals(new String[] {"player@example.com", "other@example.com"}, AndroidAuthUtil.GetGoogleAccountList(activity));

		accountManager.setAuthToken(account, "ah", "google-token-1");
		AndroidAuthUtil.AcceptUserPermit("permit.result", activity, "player@example.com");
		assertEquals("", System.getProperty("permit.result"));
		AndroidAuthUtil.AcceptUserPermit("permit.result", activity, "nobody@example.com");
		// An unknown id gives "NoSuchGoogleId:" followed by that id, while success gives an empty
		// string.
		assertEquals("NoSuchGoogleId:nobody@example.com", System.getProperty("permit.result"));

		String token = AndroidAuthUtil.GetPermitedGalneniaToken(activity, "player@example.com");
		assertEquals(200, GalneniaUtil.checkAuth(token).getCode());
		assertNull(AndroidAuthUtil.GetPermitedGalneniaTokenResult());
	}

	@Test
	public void tokenFailureReasons() {
		assertNull(AndroidAuthUtil.GetPermitedGalneniaToken(activity, "nobody@example.com"));
		assertEquals("GetGoogleTokenFailed", AndroidAuthUtil.GetPermitedGalneniaTokenResult());

		// No token granted yet: the account manager asks for the user's consent.
		assertNull(AndroidAuthUtil.GetPermitedGalneniaToken(activity, "player@example.com"));
		assertEquals("NotUserPermited", AndroidAuthUtil.GetPermitedGalneniaTokenResult());
	}

	/**
	 * Runs answer on a new thread after 300 ms, while the call under test is still waiting.
	 */
	private static void later(Runnable answer) {
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			answer.run();
		}).start();
	}

	@Test
	public void eachPermitWaitsForItsOwnSettingsScreen() {
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		accountManager.setAuthToken(account, "ah", "google-token-1");
		// An earlier settings screen already answered.
		AndroidAuthUtil.MODIFY_SYSTEM_SETTINGS_RESULT = Activity.RESULT_OK;
		later(() -> {
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
			AndroidAuthUtil.MODIFY_SYSTEM_SETTINGS_RESULT = Activity.RESULT_OK;
		});
		AndroidAuthUtil.AcceptUserPermit("permit.result", activity, "player@example.com");
		assertEquals("", System.getProperty("permit.result"));
	}

	@Test
	public void consentWaitsForItsOwnResultWithRotationOn() throws Exception {
		// Rotation starts off; the consent screen turns it on, and it is back to 0 once the result
		// is written.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		// An earlier consent screen already answered.
		AndroidAuthUtil.GAE_RESULT = Activity.RESULT_OK;
		System.clearProperty("consent.result");
		AndroidAuthUtil.AcceptUserPermit("consent.result", activity, "player@example.com");
		Thread.sleep(300);
		assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));

		accountManager.setAuthToken(account, "ah", "google-token-1");
		AndroidAuthUtil.GAE_RESULT = Activity.RESULT_OK;
		for (int i = 0; i < 100 && System.getProperty("consent.result") == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("", System.getProperty("consent.result"));
		assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
	}

	/** Android's account manager, where a token once invalidated is followed by a fresh one. */
	@Implements(AccountManager.class)
	public static class RenewingAccountManager extends ShadowAccountManager {
		@Implementation
		@Override
		protected void invalidateAuthToken(String accountType, String authToken) {
			// After the stale token is invalidated, the account gets "fresh-google-token", so the
			// retry can succeed.
			super.invalidateAuthToken(accountType, authToken);
			setAuthToken(new Account("player@example.com", accountType), "ah", "fresh-google-token");
		}
	}

	@Test
	@Config(shadows = RenewingAccountManager.class)
	public void aStaleGoogleTokenIsRenewed() throws Exception {
		// The auth server answers a stale Google token with an empty page.
		HttpServer auth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		auth.createContext("/_ah/login", exchange -> {
			// A query containing auth=fresh gets the token; anything else gets 200 with no body,
			// since a length of -1 means none.
			byte[] body = exchange.getRequestURI().getQuery().contains("auth=fresh") ? "galnenia-token".getBytes() : new byte[0];
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		auth.start();
		try {
			AndroidAuthUtil.setGaeHost("127.0.0.1:" + auth.getAddress().getPort());
			accountManager.setAuthToken(account, "ah", "stale-google-token");
			// Succeeds only if the empty answer to the stale token led to invalidating it and
			// retrying with the fresh one.
			assertEquals("galnenia-token", AndroidAuthUtil.GetPermitedGalneniaToken(activity, "player@example.com"));
		} finally {
			auth.stop(0);
		}
	}
}
