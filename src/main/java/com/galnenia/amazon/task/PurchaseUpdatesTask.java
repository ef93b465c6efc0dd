/*
 * Processes one page of Amazon purchase history off the UI thread. doInBackground rejects a
 * response for any user other than the observer's current one. Otherwise it registers each
 * subscription receipt through AmazonUtil.coinRegister and stores the response offset through the
 * observer. When more pages exist, it requests the next page from that offset. The resulting
 * ResultCode goes to the EventListener's OnFinish.
 */
package com.galnenia.amazon.task;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.galnenia.amazon.AmazonObserver;
import com.galnenia.amazon.ResultCode;
import com.galnenia.amazon.util.AmazonReceipt;
import com.galnenia.amazon.util.AmazonUtil;

import java.util.Date;
import java.util.LinkedList;

/**
 * Amazon Serverからの購入履歴情報取得処理
 *
 */
public class PurchaseUpdatesTask extends AsyncTask<PurchaseUpdatesResponse, Void, ResultCode> {
	private AmazonObserver			observer	= null;
	private EventListener			listener	= null;
	private String					shopUrl		= null;
	
	public static abstract class EventListener {
		public abstract void OnFinish(ResultCode result);
	}
	
	public PurchaseUpdatesTask(AmazonObserver observer, String shopUrl, EventListener listener) {
		this.observer  	= observer;
		this.listener	= listener;
		this.shopUrl	= shopUrl;
	}
	
	@Override
	protected ResultCode doInBackground(PurchaseUpdatesResponse... params) {
		
		/**
		 * 理論上、古いユーザーIDで賞品を受け取る可能性がある場合、課金処理を行わない。
		 */
		final PurchaseUpdatesResponse response		= params[0];
		final String 				currentUser		= observer.getCurrentUser();
		final String				responseUserId	= response.getUserId();
		
		// A mismatched user returns ERROR_UPDATE_INVALID_USER before any receipt is registered or
		// the offset is stored.
		if (!responseUserId.equals(currentUser)) {
			return ResultCode.ERROR_UPDATE_INVALID_USER;
		}

		for (final String sku : response.getRevokedSkus()) {
			sku.toString();
		}

		ResultCode result = ResultCode.ERROR_UPDATE_UNKNOWN;
		
		switch (response.getPurchaseUpdatesRequestStatus()) {
		case SUCCESSFUL:
			{
				SubscriptionPeriod latestSubscriptionPeriod = null;
				final LinkedList<SubscriptionPeriod> latestSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();
				
				// Tracks the subscription periods with the latest start: a later start clears the
				// list and an equal start adds to it. For example, starts t1, t3, t3, t2 leave the
				// two t3 periods.
				for (final Receipt receipt : response.getReceipts()) {
					switch (receipt.getItemType()) {
					case SUBSCRIPTION:
						{
							final SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
							final Date startDate = subscriptionPeriod.getStartDate();
							if (latestSubscriptionPeriod == null || startDate.after(latestSubscriptionPeriod.getStartDate())) {
								latestSubscriptionPeriod = subscriptionPeriod;
								latestSubscriptionPeriods.clear();
								latestSubscriptionPeriods.add(latestSubscriptionPeriod);
							} 
							else if (startDate.equals(latestSubscriptionPeriod.getStartDate())) {
								latestSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
							}
							// A failure to register one receipt is printed and the loop goes on,
							// so the task still returns SUCCESS.
							try {
								final AmazonReceipt r = new AmazonReceipt(receipt);
								AmazonUtil.coinRegister(observer, shopUrl, r);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					// The subscription case falls through to here; consumable and entitled
					// receipts are not registered by this task.
					case CONSUMABLE:
					case ENTITLED:
					default:
						break;
					}
				}
				
				if (latestSubscriptionPeriod != null) {
					for (final SubscriptionPeriod subscriptionPeriod : latestSubscriptionPeriods) {
						if (subscriptionPeriod.getEndDate() == null) {
						} 
						else {
							break;
						}
					}
				}

				// Stores this page's offset through the observer, and if isMore is true, asks for
				// the following page starting from it.
				final Offset newOffset = response.getOffset();
				observer.writeOffset(newOffset);
				if (response.isMore()) {
					PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				}
				return ResultCode.SUCCESS;
			}
		// FAILED falls into default; every status other than SUCCESSFUL returns
		// ERROR_UPDATE_UNKNOWN.
		case FAILED:
			result = ResultCode.ERROR_UPDATE_UNKNOWN;
		default:
		}
		
		return result;
	}
	
	/**
	 * Delivers the code on the UI thread when a listener is set.
	 */
	@Override
	protected void onPostExecute(ResultCode result) {
		super.onPostExecute(result);
		if (this.listener != null) {
			this.listener.OnFinish(result);
		}
	}
}
