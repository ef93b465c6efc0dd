/*
 * Gets "ah" auth tokens for Google accounts through AccountManager and exchanges them for a server
 * token for a Unity caller. AcceptUserPermit checks write-settings permission, then asks for a
 * token; if the account still needs user consent, it runs the consent activity on a background
 * thread. Its outcome goes into the system property named by envName, where an empty string means
 * success. GetPermitedGalneniaToken gets a Google token from GetPermitedGoogleToken, sends it to
 * the login URL through GalneniaAccount.getToken with retries, and records a failure reason that
 * GetPermitedGalneniaTokenResult returns. This class only ever sets the public result fields to
 * 100, so the activity results that end its waits must be stored into them elsewhere.
 */
package com.galnenia.avabel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

public class AndroidAuthUtil
{
	/**
	 * Number of getAuthToken attempts, 100 ms apart, made after the consent activity returns
	 * RESULT_OK.
	 */
	private static final int ASOBIMOTOKEN_TRY_COUNT = 10;
	/**
	 * This is how many exchange requests are made per pass in GetPermitedGalneniaToken, with 2 s
	 * between them.
	 */
	private static final int CONNECTION_TRY_COUNT = 3;


	/**
	 * Holds the failure reason from the last GetPermitedGalneniaToken call. It is cleared at the
	 * start of each call and on success, and is null while no reason has been recorded.
	 */
	private static String	getPermitedGalneniaTokenResultMessage;
	private static boolean	mDebugLog = false;
	// OnActivityResultのresultCode
	public static volatile	int		GAE_RESULT	= 100;
	/**
	 * The waits below poll these until they equal RESULT_OK (-1) or RESULT_CANCELED (0). Each wait
	 * sets its field back to 100, which matches neither, before it starts the activity.
	 */
	public static volatile	int		MODIFY_SYSTEM_SETTINGS_RESULT	= 100;
	/**
	 * Set by GetPermitedGoogleToken when the token result carries a consent intent.
	 * GetPermitedGalneniaToken reads it to stop at once, because another pass would meet the same
	 * missing consent.
	 */
	private static	boolean	isNotUserPermited = false;

	/**
	 * The scheme and host form the login URL in GetPermitedGalneniaToken. They can be changed
	 * through setGaeHost and setSSLConnection.
	 */
	private static String gaeHost = "auth-server.example";
	private static boolean SSLConnection = true;

	/**
	 *  ユーザー権限の許可
	 */
	public static void AcceptUserPermit(final String envName, final Activity activity, final String accountName)
	{
		// Write-settings permission is only requested from API 23 onward, and ExecActivity needs
		// it to change the rotation setting. Older versions go straight to the account step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(activity.getApplicationContext()) == false)
			{
				Intent settingsIntent = new Intent();
				settingsIntent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				settingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
				MODIFY_SYSTEM_SETTINGS_RESULT = 100;
				// Request code 3 identifies this settings screen. The loop below checks the result
				// field continuously, with no sleep, until it becomes RESULT_OK or
				// RESULT_CANCELED.
				activity.startActivityForResult(settingsIntent, 3);

				// Wait
				while (true)
				{
					if ((MODIFY_SYSTEM_SETTINGS_RESULT == Activity.RESULT_OK) || (MODIFY_SYSTEM_SETTINGS_RESULT == Activity.RESULT_CANCELED))
					{
						break;
					}
				}

				// ペルミットされなかったら
				if (Settings.System.canWrite(activity.getApplicationContext()) == false)
				{
					// エラー
					System.setProperty(envName, "NotPermitted_ModifySystemSetting");
					// The permission itself is read again, so the outcome depends on the actual
					// setting, not on which result code came back. Without permission the account
					// step is never attempted.
					return;
				}
			}
		}

		// Only com.google accounts are searched, matched by exact name. For an unknown name the
		// property holds the name that was looked up.
		final AccountManager accountManager = AccountManager.get(activity);
		final Account account = GetGoogleAccount(accountManager, accountName);
		if (account == null)
		{
			// エラー
			debugLog( "AcceptUserPermitErr", "NoSuchGoogleId:" + accountName );
			System.setProperty(envName, "NoSuchGoogleId:" + accountName);
			return;
		}

		debugLog("AcceptUserPermit", "AccountName:" + account.name);
		AccountManagerFuture<Bundle> future;
		try
		{
			// With notifyAuthFailure false, an account that still needs consent returns an intent
			// in the bundle instead of a token, and no notification is posted.
			future = accountManager.getAuthToken(account, "ah", false, null, null);
		}
		catch (Exception e)
		{
			debugLog( "AcceptUserPermitErr", "GetAuthTokenFutureFailed:" + e.toString() );
			System.setProperty(envName, "GetAuthTokenFutureFailed");
			return;
		}

		final Bundle results;
		try
		{
			// getResult blocks until the account service answers, and any failure here is reported
			// with the exception text attached.
			results = future.getResult();
		}
		catch (Exception e)
		{
			debugLog( "AcceptUserPermitErr", "GetAuthTokenResultFailed:" + e.toString() );
			System.setProperty(envName, "GetAuthTokenResultFailed" + e.toString());
			return;
		}

		try
		{
			// An intent in the result means the user has not granted access yet. With no intent, a
			// token was issued, and that counts as success.
			Intent intent = (Intent) results.get("intent");
			if (intent == null)
			{
				// 権限が許可されていれば成功とする
				debugLog( "AcceptUserPermit", "authtoken permited" );
				System.setProperty(envName, "");
				return;
			}

			// 権限処理に遷移

			// 非同期スレッドで遷移先のActivityを開始する.
			new Thread(new Runnable()
			{
				// ExecActivity blocks while it polls, so the consent flow runs on its own thread.
				// AcceptUserPermit returns before this thread writes the property.
				@Override
				public void run()
				{
					try
					{
						ExecActivity(activity, intent);

						// Any result other than RESULT_OK, including RESULT_CANCELED, is reported
						// as userCanceled without asking for a token.
						if (GAE_RESULT != Activity.RESULT_OK)
						{
							System.setProperty(envName, "userCanceled");
							return;
						}

						//==========================
						// 権限設定が出来ているはずなので、AuthToken取得
						//==========================
						{
							try { Thread.sleep( 500 ); } catch ( InterruptedException e )
							{
								AndroidAuthUtil.debugLog("AcceptUserPermit","ThreadSleepInterrupted:" + e.toString());
							}

							String authToken = null;
							Bundle authTokenResult = null;
							// Up to 10 attempts. A null or empty token is invalidated and retried
							// after 100 ms, so the sleeps add at most about one second.
							for (int cnt = 0; cnt < ASOBIMOTOKEN_TRY_COUNT; cnt++)
							{
								// 権限取得
								authTokenResult = accountManager.getAuthToken(account, "ah", false, null, null).getResult();
								authToken = authTokenResult.getString("authtoken");
								if ((authToken != null) && (authToken.length() > 0))
								{
									break;
								}

								// 権限をクリア
								accountManager.invalidateAuthToken(account.type, authToken);

								// スリープ
								try { Thread.sleep( 100 ); } catch ( InterruptedException e )
								{
									AndroidAuthUtil.debugLog("AcceptUserPermit","ThreadSleepInterrupted:" + e.toString());
								}
							}

							// AuthTokenが取得できなければキャンセル扱い
							if (authToken == null)
							{
								System.setProperty(envName, "userCanceled");
								return;
							}
							else
							{
								System.setProperty(envName, "");
								return;
							}
						}
					}
					catch ( Throwable e )
					{
						// Any failure in this thread ends up in the property with the
						// AcceptUserPermitTaskError prefix. This includes exceptions from
						// getResult inside the loop.
						AndroidAuthUtil.debugLog("AcceptUserPermitErr", "AcceptUserPermitTaskError:" + e.toString());
						System.setProperty(envName, "AcceptUserPermitTaskError:" + e.toString());
					}
				}
			}).start();
		}
		catch (Exception e)
		{
			debugLog( "AcceptUserPermitErr", "An unexpected error:" + e.toString() );
			System.setProperty(envName, "An unexpected error:" + e.toString());
		}
	}


	/**
	 * Starts the intent with request code 2 and blocks the calling thread, checking GAE_RESULT
	 * once a second until it becomes RESULT_OK or RESULT_CANCELED. If auto-rotation was off (0),
	 * it is switched on for the wait and off again afterwards. If the setting cannot be read,
	 * auto_rotate stays -1 and rotation is left as it was.
	 */
	public static void ExecActivity(Activity activity, Intent intent)
	{
		debugLog("UnityGalneniaPlugin:ExecActivity","### Entrance");

		int auto_rotate = -1;
		try
		{
			auto_rotate = Settings.System.getInt( activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION );
		}
		catch( Settings.SettingNotFoundException e )
		{
			e.printStackTrace();
		}

		// 画面回転を一時的に有効化
		if( auto_rotate == 0 )
		{
			Settings.System.putInt( activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1 );
		}

		// NEW_TASKフラグを外す
		intent.setFlags(intent.getFlags() & (~Intent.FLAG_ACTIVITY_NEW_TASK));
		GAE_RESULT = 100;
		// FLAG_ACTIVITY_NEW_TASK was cleared above because an activity started in a new task
		// returns RESULT_CANCELED at once instead of its real result. The field was also reset to
		// 100 so that an earlier result cannot end the wait.
		activity.startActivityForResult( intent, 2 );
		debugLog("UnityGalneniaPlugin:ExecActivity","### StartActivity");

		while( (GAE_RESULT != Activity.RESULT_OK) && (GAE_RESULT != Activity.RESULT_CANCELED) )
		{
			try
			{
				debugLog("UnityGalneniaPlugin:ExecActivity","### Wait");
				Thread.sleep( 1000 );
			}
			catch( InterruptedException e )
			{
				debugLog("UnityGalneniaPlugin:ExecActivity","### Sleep exception = " + e.toString());
			}
		}

		// 画面回転最終処理
		if( auto_rotate == 0 )
		{
			Settings.System.putInt( activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0 );
		}
	}

	/**
	 * Returns the first com.google account whose name equals accountName exactly, or null if none
	 * matches; a null accountName also gives null.
	 */
	private static Account GetGoogleAccount(AccountManager accountManager, String accountName)
	{
		Account tgtAccount = null;
		Account[] accounts = accountManager.getAccountsByType("com.google");
		for (int i = 0; i < accounts.length; i++)
		{
			if (accounts[i].name.equals(accountName))
			{
				tgtAccount = accounts[i];
				break;
			}
		}
		return tgtAccount;
	}

	/**
	 * Returns the names of all com.google accounts in the order AccountManager gives them, or an
	 * empty array when there are none.
	 */
	public static String[] GetGoogleAccountList(Activity activity)
	{
		debugLog("UnityGalneniaPlugin:GetGoogleAccountList", "### begin.");
		AccountManager accountManager = AccountManager.get(activity);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		String[] rtnaccounts = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++)
		{
			rtnaccounts[i] = accounts[i].name;
		}
		debugLog("UnityGalneniaPlugin:GetGoogleAccountList", "### end.");
		return rtnaccounts;
	}

	/**
	 *  Galnenia Token取得
	 */
	public static String GetPermitedGalneniaToken(Activity activity, String accountName )
	{
		// Cleared first so that a reason left by an earlier call is not reported.
		// GetPermitedGoogleToken may set it during the loop.
		getPermitedGalneniaTokenResultMessage = null;

		String googleIdToken = "";
		String galneniaToken = "";
		final String protocol = (SSLConnection ? "https://" : "http://");
		final String gaeHost = AndroidAuthUtil.gaeHost;
		// At most two passes. The first uses the cached Google token; the second asks
		// GetPermitedGoogleToken to invalidate it and fetch a fresh one. For example, if all three
		// exchanges fail on pass 0, pass 1 retries with a new Google token.
		for (int cnt = 0; cnt < 2; cnt++)
		{
			debugLog("UAP:GetGalneniaToken", "loop:" + cnt);

			//==========================
			// 1.GoogleIdToken取得
			//==========================
			googleIdToken = GetPermitedGoogleToken(activity, accountName, (cnt > 0));
			debugLog("UAP:GetGalneniaToken", "GoogleToken=" + googleIdToken);
			if( (googleIdToken == null) || ( googleIdToken == "" ) )
			{
				debugLog("UAP:GetGalneniaToken", "error:token is empty!");
				// A missing token caused by absent consent ends the call at once with null. Other
				// empty results go on to the next pass.
				if (isNotUserPermited == true)
				{
					// ユーザー同意を得ていなければ処理を継続しても同じなのでここで終了する
					return null;
				}
			}
			else
			{
				//==========================
				// 2.GoogleIdTokenで、GalneniaTokenを取得
				// ※通信は時間がかかるため単発で見つからなかったら2回まで追加でトライする
				//==========================
				for (int trycnt = 0; trycnt < CONNECTION_TRY_COUNT; trycnt++)
				{
					// Each pass makes up to three exchanges, and a 2 s sleep follows every failed
					// one. Two fully failed passes therefore make six requests and sleep 12 s in
					// total.
					galneniaToken = GalneniaAccount.getToken(protocol	+ gaeHost + "/_ah/login?continue=/authcreate&auth=" + googleIdToken);
					if ((galneniaToken != null) && (galneniaToken.length() > 0))
					{
						break;
					}

					// スリープ
					try { Thread.sleep(2000); } catch (InterruptedException e)
					{
						debugLog("UAP:GetGalneniaToken", e.toString());
					}
				}

				// A token ends both loops. Without one the next pass asks for a fresh Google token.
				if ((galneniaToken != null) && (galneniaToken.length() > 0))
				{
					// GalneniaToken取得成功
					break;
				}
			}
		}

		// Only the Google token from the last pass is checked here. A more specific reason already
		// recorded, such as GoogleTokenConnectionFailed or InvalidateAuthTokenFailed, is kept;
		// otherwise the reason becomes GetGoogleTokenFailed.
		if ((googleIdToken == null) || (googleIdToken == ""))
		{
			debugLog("UAP:GetGalneniaToken", "error:token is empty!");
			if (getPermitedGalneniaTokenResultMessage == null)
			{
				getPermitedGalneniaTokenResultMessage = "GetGoogleTokenFailed";
			}
			return null;
		}

		if( (galneniaToken == null) || (galneniaToken.length() == 0) )
		{
			debugLog( "UAP:GetGalneniaToken", "GalneniaToken Not Found" );
			// This replaces any reason recorded while the Google token was fetched, since the
			// Google step ended with a token.
			getPermitedGalneniaTokenResultMessage = "GetGalneniaTokenFailed";
			return null;
		}

		getPermitedGalneniaTokenResultMessage = null;
		return galneniaToken;
	}

	/**
	 * Returns the reason from the last GetPermitedGalneniaToken call, or null after a success.
	 */
	public static String GetPermitedGalneniaTokenResult()
	{
		return getPermitedGalneniaTokenResultMessage;
	}

	/**
	 * Returns an "ah" token for the named Google account, or null. With isRetryLoop it makes two
	 * requests: before the second it invalidates the first token. Getting the same token back
	 * counts as failure (InvalidateAuthTokenFailed), so a token that is returned differs from the
	 * cached one.
	 */
	static String GetPermitedGoogleToken(Activity activity, String accountName, boolean isRetryLoop)
	{
		isNotUserPermited = false;	// 初期化

		AccountManager accountManager = AccountManager.get(activity);
		Account account = GetGoogleAccount(accountManager, accountName);
		if( account == null )
		{
			// エラー
			debugLog( "ERR", "NoSuchGoogleId:" + accountName );
			return null;
		}

		int loopCount = 1;
		if (isRetryLoop)
		{
			loopCount = 2;
		}

		Bundle authTokenResult = null;
		String reqGoogleToken = null;
		String authToken = null;
		for (int cnt = 0; cnt < loopCount; cnt++)
		{
			// リトライは1回しか行わない
			if (cnt > 0)
			{
				// 前回のキャッシュを保持
				reqGoogleToken = authToken;

				// 最新のGoogleTokenを取得するために一度削除
				accountManager.invalidateAuthToken(account.type, authToken);

				debugLog("UAP:GetGoogleToken", "GoogleTokenCacheClear");
			}

			// 権限取得
			authTokenResult = null;
			try
			{
				// A failed request leaves authTokenResult null and records
				// GoogleTokenConnectionFailed, but the loop goes on. For example, if the second of
				// two requests fails, the token from the first request is returned.
				authTokenResult = accountManager.getAuthToken(account, "ah", false, null, null).getResult();
			}
			catch( IOException e )
			{
				// 本処理は通信を行うので不安定です(ネットワーク状態の確認が必要です
				debugLog( "UAP:GetGoogleToken", "GoogleToken Connection Failed:" + e );
				getPermitedGalneniaTokenResultMessage = "GoogleTokenConnectionFailed";
			}
			catch( Exception e )
			{
				debugLog( "UAP:GetGoogleToken", "GoogleToken Connection Failed:" + e );
				getPermitedGalneniaTokenResultMessage = "GoogleTokenConnectionFailed";
			}

			if ( authTokenResult != null )
			{
				Intent intent = (Intent) authTokenResult.get("intent");
				authToken = authTokenResult.getString("authtoken");	// Authorization:GoogleToken

				if( intent != null )
				{
					debugLog( "UAP:GetGoogleToken", "NotUserPermited" );
					getPermitedGalneniaTokenResultMessage = "NotUserPermited";

					// 通信不安定による取得エラーと区別するため、
					// ユーザーの権限チェックが通っていない可能性を外部にも通知するための変数
					isNotUserPermited = true;

					// The reason is recorded as NotUserPermited and the flag is set, so the caller
					// can tell missing consent from a network failure.
					return null;
				}

				if( (authToken == null) || (authToken.length() == 0) )
				{
					// エラー
					debugLog( "UAP:GetGoogleToken", "GoogleToken Not Found" );
					return null;
				}

				// 既存のTokenがキャッシュ然としている場合はInvalidateできていないと判断
				if( (reqGoogleToken != null) && authToken.equals( reqGoogleToken ) )
				{
					debugLog( "UAP:GetGoogleToken", "GoogleToken Invalidate Failed" );
					getPermitedGalneniaTokenResultMessage = "InvalidateAuthTokenFailed";

					return null;
				}
			}
		}
		// With one pass this is the first token received; with two it is the fresh token that
		// passed the equality check.
		return authToken;
	}

//*********************************************************************************************//
// デバッグ情報
//*********************************************************************************************//
	private static void debugLog( String title, String contents )
	{
		// ログ出力用(*特に問題が無ければOFF
		if( mDebugLog )
		{
			Log.d( title, contents );
		}
	}

	/**
	 * Also switches GalneniaAccount's logging, so both classes log together.
	 */
	public static void enableDebugLog(boolean enable)
	{
		mDebugLog = enable;
		GalneniaAccount.enableDebugLog(enable);
	}

	public static void setGaeHost(String host)
	{
		// Takes effect on the next GetPermitedGalneniaToken call, which copies the host once at
		// its start.
		gaeHost = host;
	}

	public static void setSSLConnection(boolean connection)
	{
		SSLConnection = connection;
	}
}
