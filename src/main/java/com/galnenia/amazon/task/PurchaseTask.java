/*
 * Handles an Amazon purchase response off the UI thread and reports a ResultCode. onPreExecute
 * first signals GALNENIA_PURCHASING to the EventListener. doInBackground then syncs the current
 * user with the observer and maps the request status; a successful purchase of a consumable,
 * entitled or subscription item is registered through AmazonUtil.coinRegister with shopUrl.
 * onPostExecute delivers the final code to the listener.
 */
package com.galnenia.amazon.task;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.galnenia.amazon.AmazonObserver;
import com.galnenia.amazon.PurchaseState;
import com.galnenia.amazon.ResultCode;
import com.galnenia.amazon.util.AmazonReceipt;
import com.galnenia.amazon.util.AmazonUtil;

/**
 * 購入処理
 */
public class PurchaseTask extends AsyncTask<PurchaseResponse, PurchaseState, ResultCode> {
	private AmazonObserver			observer	= null;
	private EventListener			listener	= null;
	private String					shopUrl		= null;
	
	public static abstract class EventListener {
		public abstract void onFinish(ResultCode result);
		public abstract void onUpdate(PurchaseState state);
	}
	
	public PurchaseTask(AmazonObserver observer, String shopUrl, EventListener listener) {
		this.observer	= observer;
		this.listener	= listener;
		this.shopUrl	= shopUrl;
	}
	
	/**
	 * If the response belongs to a user other than the observer's current one, the observer
	 * switches to that user and asks for a purchase update; the purchase itself is still processed
	 * afterwards.
	 */
	private void checkPurchaseUser(PurchaseResponse response, String currentUser) {
		final String	responseUserId		= response.getUserId();				// Amazon UserID
		
		if (!responseUserId.equals(currentUser)) {
			/**
			 * すでにユーザーが変わっている場合、現在のユーザーを記録し、購入履歴の更新を要求する。
			 */
			observer.setCurrentUser(response.getUserId());
			observer.requestPurchaseUpdate();
		}
	}
	

	/**
	 * An already-entitled purchase is reported as an error and nothing is registered.
	 */
	private ResultCode purchaseAlreadyEntitled(Receipt receipt) {
		return ResultCode.ERROR_PURCHASE_ALREADY_ENTITLED;
	}
	
	private ResultCode purchaseConsumableItem(Receipt receipt) {
		final AmazonReceipt r = new AmazonReceipt(receipt);
		return AmazonUtil.coinRegister(this.observer, this.shopUrl, r);
	}
	
	private ResultCode purchaseEntitledItem(Receipt receipt) {
		final AmazonReceipt r = new AmazonReceipt(receipt);
		return AmazonUtil.coinRegister(this.observer, this.shopUrl, r);
	}
	
	private ResultCode purchaseFailed(Receipt receipt) {
		return ResultCode.ERROR_PURCHASE_UNKNOWN;
	}

	private ResultCode purchaseInvalidSku(Receipt receipt) {
		return ResultCode.ERROR_PURCHASE_INVALID_PRODUCT;
	}
	
	private ResultCode purchaseSubscriptionItem(Receipt receipt) {
		final AmazonReceipt r = new AmazonReceipt(receipt);
		return AmazonUtil.coinRegister(this.observer, this.shopUrl, r);
	}
	
	/**
	 * Consumable, entitled and subscription items all register the same way; an unlisted item
	 * type, or any exception during registration, gives ERROR_PURCHASE_UNKNOWN.
	 */
	private ResultCode purchaseSuccess(Receipt receipt) {
		try {
			switch (receipt.getItemType()) {
			case CONSUMABLE:
				return purchaseConsumableItem(receipt);
			case ENTITLED:
				return purchaseEntitledItem(receipt);
			case SUBSCRIPTION:
				return purchaseSubscriptionItem(receipt);
			default:
				break;
			}
		}
		catch (Exception e) {
		}
		return ResultCode.ERROR_PURCHASE_UNKNOWN;
	}
	
	/**
	 * Unlisted statuses and any exception, such as a null user ID reaching equals in
	 * checkPurchaseUser, end at ERROR_PURCHASE_UNKNOWN.
	 */
	@Override
	protected ResultCode doInBackground(PurchaseResponse... params) {
		try {
			final PurchaseResponse response		= params[0];
			final String			currentUser	= observer.getCurrentUser();
			
			checkPurchaseUser(response, currentUser);
			
			switch (response.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				return purchaseSuccess(response.getReceipt());
			case FAILED:
				return purchaseFailed(response.getReceipt());
			case INVALID_SKU:
				return purchaseInvalidSku(response.getReceipt());
			case ALREADY_ENTITLED:
				return purchaseAlreadyEntitled(response.getReceipt());
			default:
				break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ResultCode.ERROR_PURCHASE_UNKNOWN;
	}
	
	@Override
	protected void onPostExecute(ResultCode result) {
		// Listener exceptions are caught and printed, so they are not thrown on the UI thread.
		try {
			super.onPostExecute(result);
			if (this.listener != null) {
				this.listener.onFinish(result);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs on the UI thread before doInBackground, so the listener sees the purchasing state
	 * before any registration starts.
	 */
	@Override
	protected void onPreExecute() {
		try {
			if (this.listener != null) {
				this.listener.onUpdate(PurchaseState.GALNENIA_PURCHASING);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
