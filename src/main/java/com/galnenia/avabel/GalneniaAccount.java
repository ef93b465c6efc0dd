package com.galnenia.avabel;

import android.util.Log;

import com.galnenia.amazon.util.HttpResult;
import com.galnenia.amazon.util.HttpUtil;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;

/**
 * Exchanges a Google token for a Galnenia token at the auth server. The login URL sets a session
 * cookie and redirects to the page that issues the token for that session.
 */
public class GalneniaAccount
{
	private static boolean mDebugLog = false;

	/**
	 * Returns the body of the page the login URL ends on, or null unless it answers HTTP 200.
	 */
	public static String getToken(String url)
	{
		// The session cookie must survive the redirect, so cookies are kept for the whole process.
		synchronized (GalneniaAccount.class)
		{
			if (!(CookieHandler.getDefault() instanceof CookieManager))
			{
				CookieHandler.setDefault(new CookieManager());
			}
		}
		HttpResult result = HttpUtil.httpGet(url, null, "UTF-8");
		if (result == null || result.getCode() != HttpURLConnection.HTTP_OK)
		{
			debugLog("GalneniaAccount", "getToken failed:" + (result == null ? "no response" : result.getCode()));
			return null;
		}
		debugLog("GalneniaAccount", "getToken succeeded");
		return result.getResponse();
	}

	private static void debugLog(String title, String contents)
	{
		if (mDebugLog)
		{
			Log.d(title, contents);
		}
	}

	public static void enableDebugLog(boolean enable)
	{
		mDebugLog = enable;
	}
}
