/*
 * Retries the registration of purchases saved in the observer's PurchaseBackup, off the UI thread.
 * Each non-null stored receipt goes to AmazonUtil.coinRegister together with shopUrl. Only
 * receipts that register with SUCCESS are removed, so failed ones stay stored for a later run. The
 * EventListener is told afterwards, however many succeeded.
 */
package com.galnenia.amazon.task;

import android.os.AsyncTask;

import com.galnenia.amazon.AmazonObserver;
import com.galnenia.amazon.ResultCode;
import com.galnenia.amazon.util.AmazonReceipt;
import com.galnenia.amazon.util.AmazonUtil;
import com.galnenia.amazon.util.PurchaseBackup;

/**
 * 購入初期化処理
 *
 */
public class PurchaseResumeTask extends AsyncTask<Void, Void, Void> {
	private AmazonObserver			observer	= null;
	private EventListener			listener	= null;
	private String					shopUrl		= null;
	
	public static abstract class EventListener {
		public abstract void onFinish();
	}
	
	public PurchaseResumeTask(AmazonObserver observer, EventListener listener, String shopUrl) {
		this.observer	= observer;
		this.listener	= listener;
		this.shopUrl	= shopUrl;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// With a null observer nothing is registered, but onPostExecute still calls the listener.
		if (observer != null) {
			final PurchaseBackup purchaseList = observer.getPurchaseList();
			final AmazonReceipt[] receipts = purchaseList.getReceipts();
			for (int i = 0; i < receipts.length; i++) {
				final AmazonReceipt receipt = receipts[i];
				if (receipt == null) {
					continue;
				}
				final ResultCode code = AmazonUtil.coinRegister(observer, shopUrl, receipt);
				if (code == ResultCode.SUCCESS) {
					purchaseList.remove(receipt);
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (listener != null) {
			listener.onFinish();
		}
	}
}
