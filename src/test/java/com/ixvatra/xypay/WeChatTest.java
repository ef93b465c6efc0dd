/*
 * Tests that the WeChat login and pay entry activities pass their result to the Unity object set
 * in XYPaySDK.init. Each call sends one message string, and each success finishes its activity.
 * open() builds the intent the WeChat app would send, with the error code and text and an optional
 * auth code as extras.
 */
package com.ixvatra.xypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.galnenia.avabel_gp_b3.wxapi.WXEntryActivity;
import com.galnenia.avabel_gp_b3.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		XYPaySDK.init("wx0123456789", "WeChatReceiver");
	}

	/** Opens the entry activity as the WeChat app does, with its result in the extras. */
	private static Activity open(Class<? extends Activity> entry, int errCode, String errStr, String authCode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode).putExtra(WXAPIFactory.EXTRA_ERR_STR, errStr);
		if (authCode != null) {
			intent.putExtra(WXAPIFactory.EXTRA_AUTH_CODE, authCode);
		}
		return Robolectric.buildActivity(entry, intent).create().get();
	}

	@Test
	public void loginResultReachesTheGame() {
		assertTrue(open(WXEntryActivity.class, 0, null, "auth-code-1").isFinishing());
		// Code -4 gives no auth code, and the game gets ERROR in place of one.
		open(WXEntryActivity.class, -4, "auth denied", null);
		assertEquals(Arrays.asList("WeChatReceiver.WechatLoginResult(auth-code-1)", "WeChatReceiver.WechatLoginResult(ERROR)"),
				UnityPlayer.messages);
	}

	@Test
	public void payResultReachesTheGame() {
		assertTrue(open(WXPayEntryActivity.class, 0, null, null).isFinishing());
		// Pay code -2 must map to 1:UserCancel, and -1 to 1: followed by the error text; 0 maps to
		// 0: with no text.
		open(WXPayEntryActivity.class, -2, null, null);
		open(WXPayEntryActivity.class, -1, "order check failed", null);
		assertEquals(Arrays.asList("WeChatReceiver.PayResult(0:)", "WeChatReceiver.PayResult(1:UserCancel)",
				"WeChatReceiver.PayResult(1:order check failed)"), UnityPlayer.messages);
	}
}
