package com.ixvatra.xypay;

import com.unity3d.player.UnityPlayer;

/**
 * Hands WeChat login and pay results to the game object that init names.
 */
public class XYPaySDK {
	private static String wxAppId = "";
	private static String unityReceiveObjName = "";

	public static void init(String appId, String receiveObjName) {
		wxAppId = appId;
		unityReceiveObjName = receiveObjName;
		Debug.Log("XYPaySDK: init = " + appId + ", " + receiveObjName);
	}

	public static String getWxAppId() {
		return wxAppId;
	}

	/** Sends the login's authorisation code, or "ERROR". */
	public static void WechatLoginResult(String code) {
		UnityPlayer.UnitySendMessage(unityReceiveObjName, "WechatLoginResult", code);
	}

	/** Sends "0:" and the text on success, "1:" and the text on failure. */
	public static void PayResult(boolean success, String text) {
		UnityPlayer.UnitySendMessage(unityReceiveObjName, "PayResult", (success ? "0:" : "1:") + (text == null ? "" : text));
	}
}
