/*
 * Fixed set of outcomes reported to auth and purchase listeners, each pairing a numeric code with
 * a user-facing message. Codes are grouped by thousands: the 1000s for auth, the 2000s for
 * purchase update, 3000 for item data and the 4000s for purchase.
 */
package com.galnenia.amazon;

/**
 * 処理結果一覧
 */
public enum ResultCode {
	/** 成功 */
	SUCCESS(0, "成功"),
	/** 認証 Amazonアカウントに正常にログインできなかった場合 */
	ERROR_AUTH_CANT_LOGIN(1000, "Amazonアカウントの認証に失敗しました。\namazon appsをご確認下さい。"),
	/** 認証 ネットワークエラーが発生した場合 */
	ERROR_AUTH_NETWORK(1001, "認証中にネットワークエラーが発生しました。"),
	/** 認証 その他の処理エラーが発生した場合 */
	ERROR_AUTH_PROCESS_ERROR(1002, "認証中に処理エラーが発生しました。"),

	/** 購入情報更新 未ログイン */
	ERROR_UPDATE_INVALID_USER(2000, "ユーザ情報に誤りがあります。"),
	/** 購入情報更新 その他の処理エラーが発生した場合 */
	ERROR_UPDATE_UNKNOWN(2001, "購入情報更新にエラーが発生しました。"),

	/** 商品情報取得失敗 */
	ERROR_ITEMDATA_UNKNOWN(3000, "商品情報の取得に失敗しました。"),

	/** アマゾンアカウントにログインしていなかった場合 */
	ERROR_PURCHASE_NOT_LOGIN(4000, "Amazonアカウントにログインしていないため、購入出来ません。"),
	/** アスビモにログインしていない場合 */
	ERROR_PURCHASE_NOT_GALNENIA_LOGIN(4002, "ログインしていないため、購入出来ません。"),
	/** 購入がキャンセルされた場合 */
	ERROR_PURCHASE_CANSELLED(4003, "キャンセルされました。"),
	/** リクエストされた商品は無効 */
	ERROR_PURCHASE_INVALID_PRODUCT(4004, "リクエストされた商品はありません。"),
	/** リクエストをレジスターした後に追跡出来ているトランザクション */
	ERROR_PURCHASE_ALREADY_ENTITLED(4005, "既に購入済みです。"),
	/** ネットワークエラーが発生 */
	ERROR_PURCHASE_NETWORK(4006, "ネットワークエラーが発生しました。"),
	/** 購入情報が不正 */
	ERROR_PURCHASE_INVALID_RECEIPT(4007, "購入情報が不正です。"),
	/** 購入処理で不明な/未知のエラーが発生します */
	ERROR_PURCHASE_UNKNOWN(4010, "購入に失敗しました。");

	private final int code;
	private final String message;
	
	/**
	 * Code and message are fixed per constant and never change after creation.
	 */
	private ResultCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Joins code and message with a colon, e.g. ERROR_PURCHASE_NETWORK renders as "4006:" followed
	 * by its message.
	 */
	public String toString() {
		return code + ":" + message;
	}

}
