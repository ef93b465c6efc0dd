package com.galnenia.amazon.listener;

import com.galnenia.amazon.PurchaseState;
import com.galnenia.amazon.ResultCode;

/**
 * 購入処理結果リスナ
 *
 */
public abstract class OnPurchaseListener {
	/**
	 * 購入処理イベント
	 * @param code	処理結果
	 */
	public abstract void onFinish(ResultCode code);
	
	/**
	 * 購入処理更新イベント
	 * @param state	処理状態
	 */
	public abstract void onUpdate(PurchaseState state);
}
