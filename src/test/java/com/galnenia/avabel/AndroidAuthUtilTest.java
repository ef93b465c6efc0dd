package com.galnenia.avabel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.galnenia.amazon.util.GalneniaUtil;
import com.galnenia.server.PublisherServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		assertArrayEquals(new String[] {"player@example.com", "other@example.com"}, AndroidAuthUtil.GetGoogleAccountList(activity));

		accountManager.setAuthToken(account, "ah", "google-token-1");
		AndroidAuthUtil.AcceptUserPermit("permit.result", activity, "player@example.com");
		assertEquals("", System.getProperty("permit.result"));
		AndroidAuthUtil.AcceptUserPermit("permit.result", activity, "nobody@example.com");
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
}
