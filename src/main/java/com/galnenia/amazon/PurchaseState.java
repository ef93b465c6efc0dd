package com.galnenia.amazon;

/**
 * 購入処理の状態一覧
 * <li>取得処理を行っていない場合：{@link #NONE}</li>
 * <li>アマゾン取得／アスビモ側にリクエスト送信中：{@link #AMAZON_PURCHASING}</li>
 * <li>アマゾン取得成功／アスビモ側リクエスト処理中：{@link #GALNENIA_PURCHASING}</li>
 * <li>処理終了：{@link #FINISH}</li>
 */
public enum PurchaseState {

	/**処理なし */
	NONE(0),
	/**アマゾン課金処理中 */
	AMAZON_PURCHASING(1),
	/**アスビモ連携処理中 */
	GALNENIA_PURCHASING(2),
	/**処理終了 */
	FINISH(3);

	/**
	 * Codes 0 to 3 follow the order the states occur in, from NONE to FINISH.
	 */
	private final int code;
	private PurchaseState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
