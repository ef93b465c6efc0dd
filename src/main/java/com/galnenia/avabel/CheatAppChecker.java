/*
 * Detects cheat tools for a Unity caller in two ways. One compares a fixed list of package names
 * with installed packages and running processes. The other uses the Bangcle SDK's app scan and
 * list update. The synchronous scan stores its count in scan_count_list. The asynchronous scan and
 * the update are posted to the UI thread and report through static fields that Unity polls;
 * kick_async and is_kick_updated let only one of each run at a time.
 */
package com.galnenia.avabel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.bangcle.acsdk.api.AcUpdateListener;
import com.bangcle.acsdk.api.AcUtil;
import com.bangcle.acsdk.api.CheatingItem;
import com.bangcle.acsdk.api.ScanRange;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class CheatAppChecker
{
	/**
	 * Exact names used by checkBlackListInstalled and checkBlackListRunningProcess. The Bangcle
	 * scans do not use this list.
	 */
	private static String[] sta_black_list_pkg =
	{
		"com.cih.game_cih",
		"com.saitesoft.gamecheater",
		"com.aqua.gameguardian",
		"com.android.xxx",
		"net.gameguardian.plus",
		"com.DaxHax.DaxAtk_AX",
		"cn.mc.sq",
		"co.kr.fuckingdetect",
		"cn.mc1.sq",
		"org.aqua.gg",
		"pl.Nyki.DaX",
		"net.da.nga",
		"com.DaxHax.DaxAttack_AE",
		"org.dax.attack",
		"az.lver.seven",
		"azg.new.eight",
		"com.cih.gamecih2",
		"org.sbtools.gamehack",
		"com.oozhushou",
		"com.xxAssistant"
	};

	/**
	 * Turns on per-item logging. In the list checks it also makes the loops visit every entry
	 * instead of stopping at the first match.
	 */
	private static boolean stb_is_dbglog = false;

	/**
	 * -1 means no synchronous scan has finished.
	 */
	private static int scan_count_list = -1;

	/**
	 * kick_async is true from a request until onPostExecute. Both flags are volatile because the
	 * worker thread writes them while the caller's thread reads them.
	 */
	private static volatile boolean kick_async = false;
	private static volatile boolean is_detected = false;

	/**
	 * Written only by the update callback. Until it arrives, update_status stays -1 and
	 * update_details holds the text set when the request started.
	 */
	private static boolean is_updated = false;
	private static int update_status = -1;
	private static String update_details = "Invalid";

	/**
	 * Guards bangcleFJS_UpdateBlackList so that a second request made while one is pending returns
	 * false.
	 */
	private static boolean is_kick_updated = false;


///////////////////////////////////////////////////////////////////////////////
//
//	BangcleSDK用の処理。
//
///////////////////////////////////////////////////////////////////////////////
	/**
	 * 【NDKモード用】
	 * チートアプリの同期検出処理
	 * @return チートアプリを発見した場合はtrue。
	 */
	public static boolean bangcleFJS_CheckBlackListInstalled()
	{
		// bangcle scan
		scan_count_list = -1;
		// The scan runs on the calling thread, so the return below reads its result. A scan that
		// throws leaves -1.
		new Runnable() {
				@Override
				public void run()
				{
					List<CheatingItem> list = null;
					try
					{
						list = AcUtil.scanApps(UnityPlayer.currentActivity, ScanRange.THIRD);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return;
					}
					// Log result
					if (stb_is_dbglog)
					{
						for (int i = 0; i < list.size(); ++i)
						{
							CheatingItem item = list.get(i);
							Log.d("### ", "detected：" + item.apkName + ", pkgName：" + item.pkgName);
						}
					}

					scan_count_list = list.size();
				}
			}.run();
		return (scan_count_list > 0);
	}

	/**
	 * 【Asyncモード用】
	 * チートアプリの非同期検出処理
	 * 結果はbangcleFJS_IsDetected()で取得する。
	 */
	public static void bangcleFJS_CheckBlackListInstalledASync()
	{
		// A request made while a scan is still running is ignored and leaves is_detected
		// unchanged.
		if (kick_async) return;

		kick_async = true;
		// Reset before the scan so that bangcleFJS_IsDetected reads false until a scan finds
		// something.
		is_detected = false;
		// The AsyncTask is created and started on the UI thread, and doInBackground runs the scan
		// on a worker thread.
		UnityPlayer.currentActivity.runOnUiThread(
			new Runnable() {
				@Override
				public void run()
				{
					AsyncTask<Integer, Void, Boolean> task = null;
					try
					{
						task = new AsyncTask<Integer, Void, Boolean>()
						{
							@Override
							protected Boolean doInBackground(Integer... params)
							{
								try
								{
									// A scan that throws leaves is_detected false, the same value
									// as a scan that found nothing.
									is_detected =
										(AcUtil.scanApps(UnityPlayer.currentActivity, ScanRange.THIRD).size() > 0);
								}
								catch(Exception e)
								{
								}
								return is_detected;
							}

							@Override
							protected void onPostExecute(Boolean aBoolean)
							{
								// onPostExecute runs after doInBackground has stored is_detected,
								// so once kick_async is false the detection result is final.
								kick_async = false;
							}
						};
					}
					catch (Exception e)
					{
						Log.d("####Fatal ", e.toString());
					}
					try
					{
						task.execute(0);
					}
					catch(Exception e)
					{
						Log.d("####Fatal ", e.toString());
					}
				}
			});
	}

	/**
	 * 【NDKモード用】
	 * 処理なし。
	 */
	public static void bangcleFJS_CheckBlackListInstalledandExit()
	{
	}

	/**
	 * 非同期検出の結果
	 * @return チートアプリを検出していればtrue。
	 */
	public static boolean bangcleFJS_IsDetected()
	{
		return (is_detected);
	}

	/**
	 * 非同期処理の実行チェック
	 * @return 非同期処理が実行中であれば、True。
	 */
	public static boolean bangcleFJS_IsKickAsync()
	{
		return (kick_async);
	}

	/**
	 * 非同期処理(更新判定)の完了チェック
	 * @return 更新判定が完了する時に、この関数がtrueに変わる。
	 */
	public static boolean bangcleFJS_IsUpdated()
	{
		return (is_updated);
	}

	/**
	 * チートアプリ発見数を取得
	 * @return 同期処理で発見したチートアプリの数
	 */
	public static int bangcleFJS_ScanCount()
	{
		return (scan_count_list);
	}

	/**
	 * bangcelSDK-仕様リスト更新処理
	 * bangcleサーバーから最新版仕様リストを取得する。
	 * @return 更新リクエストが開始された場合は、true。既に他のリクエストが更新中の場合は、False。
	 */
	public static boolean bangcleFJS_UpdateBlackList()
	{
		// Only one update runs at a time. The completion callback, or a failure to start the update,
		// clears is_kick_updated.
		if (is_kick_updated) return (false);

		is_kick_updated = true;
		is_updated = false;
		// -1 with the text "Update kicked" marks a pending request until the callback overwrites
		// both.
		update_status = -1;
		update_details = "Update kicked";
		try
		{
			UnityPlayer.currentActivity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Kick updating
							AcUtil.update(
								UnityPlayer.currentActivity,
								new AcUpdateListener()
								{
									public void updateComplete(int i, String s)
									{
										// is_updated is set before is_kick_updated is cleared, so
										// a new request can start only after this result is
										// recorded.
										is_updated = true;
										update_status = i;
										update_details = s;
										is_kick_updated = false;
									}
								});
						}
						catch (Exception e)
						{
							Log.d("###Fatal ", e.toString());
							is_kick_updated = false;
						}
					}
				});
		}
		catch(Exception e)
		{
			Log.d("###Fatal ", e.toString());
		}
		// Returns true for every request that passed the busy check; the outcome arrives later
		// through bangcleFJS_IsUpdated and the status getters.
		return (true);
	}

	/**
	 * 非同期処理(更新判定）が完了してから呼び出される。
	 * @return 更新結果のステータス。未完了時は-1。
	 */
	public static int bangcleFJS_UpdateStatus()
	{
		return (update_status);
	}

	/**
	 * 非同期処理(更新判定）が完了してから呼び出される。
	 * @return 更新結果の詳細。
	 */
	public static String bangcleFJS_UpdateDetails()
	{
		return (update_details);
	}

	//=========================================================================//
//
//
//=========================================================================//
	public static boolean checkBlackListInstalled()
	{
		// getInstalledPackages(0) lists packages without extra metadata. Each package name is
		// compared with the list entries until one matches. A null entry stops the scan, and ret
		// keeps whatever was found before it.
		final Activity activity = UnityPlayer.currentActivity;
		PackageManager  _pm = activity.getPackageManager();
		boolean ret = false;

		if(_pm == null)	// すべて取得できなかった場合エラー
		{
    		if(stb_is_dbglog) Log.d("#### CheatAppChecker.checkBlackListInstalled()", "_pm==NULL!!");
    		ret = false;
		}
		else		// 取得できそうなやつは処理して行く
		{
			List<PackageInfo> _pi_list;
			_pi_list	= _pm.getInstalledPackages(0);
			if(_pi_list != null)
			{
				for(PackageInfo _pi : _pi_list)
				{
					if(_pi == null)
					{
		    			if(stb_is_dbglog) Log.d("## CheatAppChecker.checkBlackListInstalled()", "_pi==NULL!!");
						break;
					}

		    		if(stb_is_dbglog) Log.d("## CheatAppChecker.checkBlackListInstalled()", _pi.packageName);

		    		// After a match, comparison is skipped so that ret stays true while the
		    		// remaining entries are only logged.
		    		if(ret == false)
		    		{
						for ( String black_pkgs : sta_black_list_pkg )
						{
							ret = _pi.packageName.equals(black_pkgs);
							if(ret) break;
						}
		    		}

		    		if(ret && !stb_is_dbglog) break;	// 検出済み＋dbglog出力がoffの場合はもうこれ以上ループしない
				}
			}
			else
			{
	    		if(stb_is_dbglog) Log.d("#### CheatAppChecker.checkBlackListInstalled()", "_pi_list==NULL!!");
	    		ret = false;
			}
		}

		return	ret;
	}

	//=========================================================================//
//
//
//=========================================================================//
	public static boolean checkBlackListRunningProcess()
	{
		// Matches the same way as checkBlackListInstalled, but against process names. On Android
		// 5.0 and later, getRunningAppProcesses returns only the calling app's own processes.
		final Activity activity = UnityPlayer.currentActivity;
		ActivityManager _am = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
		boolean	ret	= false;

		if(_am == null)	// すべて取得できなかった場合エラー
		{
    		if (stb_is_dbglog) Log.d("#### CheatAppChecker.checkBlackListRunningProcess()", "_am==NULL!!");
    		ret = false;
		}
		else		// 取得できそうなやつは処理して行く
		{
			List<ActivityManager.RunningAppProcessInfo> _rapii_list;
			_rapii_list 		= _am.getRunningAppProcesses();
			if(_rapii_list != null)
			{
				for(ActivityManager.RunningAppProcessInfo _rapii :  _rapii_list)
				{
					if(_rapii == null)
					{
	            		if(stb_is_dbglog) Log.d("#### CheatAppChecker.checkBlackListRunningProcess()", "_rapi==NULL!!");
						break;
					}

		    		if(stb_is_dbglog) Log.d("## CheatAppChecker.checkBlackListRunningProcess()", _rapii.processName);

		    		if( ret == false)
		    		{
						for ( String black_pkgs : sta_black_list_pkg)
						{
							ret = _rapii.processName.equals(black_pkgs);
							if(ret) break;
						}
		    		}

		    		if(ret && !stb_is_dbglog) break;	// 検出済み＋dbglog出力がoffの場合はもうこれ以上ループしない
				}
			}
			else
			{
	    		if(stb_is_dbglog) Log.d("#### CheatAppChecker.checkBlackListRunningProcess()", "_rapi_list==NULL!!");
	    		ret = false;
			}
		}
		return ret;
	}

	public static boolean	setDebugLog( boolean set )
	{
		// The previous setting is returned so that a caller can restore it.
		boolean prev = stb_is_dbglog;
		stb_is_dbglog = set;
		return prev;
	}
}
