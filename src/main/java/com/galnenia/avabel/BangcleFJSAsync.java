/*
 * Runs JsUtil.scanJsApps off the UI thread against Unity's current activity and forwards each task
 * stage to the given AsyncCallback. The outcome travels through the is_enabled and is_detected
 * fields, not the returned string, which is always null.
 */
package com.galnenia.avabel;

import android.os.AsyncTask;

import com.launch.plugin.JsItem;
import com.launch.plugin.JsUtil;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class BangcleFJSAsync extends AsyncTask<String, Integer, String> {

	private AsyncCallback async_callback = null;
	private boolean is_enabled = false;
	private boolean is_detected = false;
	
	// Asynctaskクラスのコンストラクタ
	public BangcleFJSAsync(AsyncCallback _async_cb) {
	    this.async_callback = _async_cb;
	}
	
	public boolean IsEnable() {
		return this.is_enabled;
	}
	
	public boolean IsDetected() {
		return this.is_detected;
	}
	
	// 非同期で行う処理を記述(引数型は可変長引数)
	@Override
	protected String doInBackground(String... _astr) {
		
		// If the scan throws, is_enabled stays false and is_detected keeps its prior value, so
		// callers should check IsEnable before trusting IsDetected.
		this.is_enabled = false;

		// JsUtilでアプリを走査（検出あり＝＞true/検出なし＝>false）
		try {
			List<JsItem> _jsList = JsUtil.scanJsApps(UnityPlayer.currentActivity);

			// Any non-empty result counts as detected: one item gives true, an empty list gives
			// false.
			this.is_detected = _jsList.size() > 0;
			this.is_enabled = true;	// 判断完了
		}
		catch (Exception _ex) {
			this.is_enabled = false;
		}
		
	    return null;
	}
	
	// 前処理
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    this.async_callback.onPreExecute();
	}
	
	// 処理中処理
	@Override
	protected void onProgressUpdate(Integer... values) {
	    super.onProgressUpdate(values);
	    this.async_callback.onProgressUpdate(values[0]);
	}
	
	// 処理後処理
	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	    this.async_callback.onPostExecute(result, this.is_detected);
	}
	
	// キャンセル処理
	@Override
	protected void onCancelled() {
	    this.async_callback.onCancelled();
	}
}
