/*
 * Connects Unity to AmazonManager's authentication and sends each result back to a Unity object.
 * initializeAmazon first stores the name of the Unity object and method that receive results. It
 * then initializes the manager with the application context and shop URL, registers the shared
 * listener and starts auth. refreshToken registers the same listener again and calls auth. When
 * auth finishes, the listener sends the result code to the stored receiver, and the getters read
 * the ids and token from the manager singleton.
 */
package com.galnenia.avabel;

import com.galnenia.amazon.AmazonManager;
import com.galnenia.amazon.ResultCode;
import com.galnenia.amazon.listener.OnAuthListener;
import com.unity3d.player.UnityPlayer;

public class AmazonAuthUtil
{
	/** ユニティ受信オブジェクト名をセットします。 */
	private static String unityReceiveObjName;
	/** ユニティ受信メソッド名をセットします。 */
	private static String unityCallMethodName;

	/** OnAuthListener**/
	private static OnAuthListener amazonAuthListener = new OnAuthListener()
	{
		/**
		 *	結果
		 */
		@Override
		public void onFinish(final ResultCode result_code)
		{
			// The value sent to Unity is the ResultCode's numeric code as decimal text.
			final String code = String.valueOf(result_code.getCode());

			switch (result_code)
			{
				case SUCCESS:
					break;
				case ERROR_AUTH_NETWORK:
					break;
				case ERROR_AUTH_CANT_LOGIN:
					break;
				case ERROR_AUTH_PROCESS_ERROR:
				default:
					break;
			}

			// 処理結果の返却
			UnityPlayer.UnitySendMessage(unityReceiveObjName, unityCallMethodName, code);
		}
	};


	/**
	 *  Galnenia Id取得
	 */
	public static String getPermitedGalneniaId()
	{
		// Load Api
		return AmazonManager.getInstance().getGalneniaId();
	}

	/**
	 *  Galnenia Token取得
	 */
	public static String getPermitedGalneniaToken()
	{
		// Load Api
		return AmazonManager.getInstance().getGalneniaToken();
	}

	/**
	 *  User Id取得
	 */
	public static String getPermitedUserId()
	{
		// Load Api
		return AmazonManager.getInstance().getUserId();
	}

	/**
	 *  Amazon初期化
	 */
	public static void initializeAmazon(
			final String shop_url,
			final String receive_obj_name,
			final String call_method_name)
	{
		// UnitySendMessageパラメータ
		AmazonAuthUtil.unityReceiveObjName = receive_obj_name;
		// The receiver names are stored before auth starts so that the listener has a target when
		// a result arrives.
		AmazonAuthUtil.unityCallMethodName = call_method_name;

		AmazonManager manager = AmazonManager.getInstance();
		manager.initialize(UnityPlayer.currentActivity.getApplicationContext(), shop_url);
		manager.setOnAuthListener(amazonAuthListener);
		manager.auth();
	}

	/**
	 *  Amazonアカウントの再取得による認証のリフレッシュ
	 */
	public static void refreshToken()
	{
		// This reuses the receiver names and shop URL given to initializeAmazon, so that call must
		// have happened first.
		AmazonManager manager = AmazonManager.getInstance();
		manager.setOnAuthListener(amazonAuthListener);
		manager.auth();
	}

}
