/*
 * Process-wide facade over the Amazon in-app purchasing SDK. initialize builds an AmazonObserver
 * on the application context, wires three relay listeners into it and registers it with
 * PurchasingManager. Later calls for auth, purchase, resume and the id getters all go through that
 * observer. Observer callbacks come back through the relays to whichever app listener is set at
 * that moment, so listeners may be set or replaced at any time. hasLogin, the id getters and both
 * purchase methods read observer without a null check, so initialize must run first.
 */
package com.galnenia.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.galnenia.amazon.listener.OnAuthListener;
import com.galnenia.amazon.listener.OnPurchaseListener;
import com.galnenia.amazon.listener.OnResumePurchaseListener;
import com.galnenia.amazon.util.Logger;

public class AmazonManager {

	/**
	 * Lazily created singleton, created under a lock on the class in getInstance.
	 */
	private static AmazonManager instance = null;
	private OnAuthListener authListener;
	private OnResumePurchaseListener resumePurchaseListener;
	/**
	 * Reads authListener when the result arrives, so a listener set after initialize still
	 * receives it.
	 */
	private AmazonObserver.OnAuthListener observerAuthListener = new AmazonObserver.OnAuthListener() {
		@Override
		public void onFinish(ResultCode result) {
			callOnAuthListener(result);
		}
	};

	private AmazonObserver.OnPurchaseListener observerPurchaseListener = new AmazonObserver.OnPurchaseListener() {
		@Override
		public void onFinish(ResultCode result) {
			callOnPurchaseListenerFinish(result);
		}

		@Override
		public void onUpdate(PurchaseState state) {
			callOnPurchaseListenerUpdate(state);
		}
	};

	private AmazonObserver.OnResumePurchaseListener observerResumePurchaseListener = new AmazonObserver.OnResumePurchaseListener() {
		@Override
		public void onFinish() {
			callOnResumePurchaseListenerFinish();
		}
	};

	/**
	 * Null until initialize; only auth and hasAbortedPurchase check for that.
	 */
	private AmazonObserver observer = null;
	private OnPurchaseListener purchaseListener = null;

	private AmazonManager() {}

	private void callOnAuthListener(ResultCode result) {
		if (authListener != null) {
			authListener.onFinish(result);
		}
	}

	private void callOnPurchaseListenerFinish(ResultCode result) {
		if (purchaseListener != null) {
			purchaseListener.onFinish(result);
		}
	}

	private void callOnPurchaseListenerUpdate(PurchaseState result) {
		if (purchaseListener != null) {
			purchaseListener.onUpdate(result);
		}
	}

	private void callOnResumePurchaseListenerFinish() {
		if (resumePurchaseListener != null) {
			resumePurchaseListener.onFinish();
		}
	}

	/**
	 * The lock covers creation, so concurrent first calls still produce a single instance.
	 */
	public static AmazonManager getInstance() {
		synchronized (AmazonManager.class) {
			if(instance == null) {
				instance = new AmazonManager();
			}
		}
		return instance;
	}

	/**
	 * Logged in means the observer holds a non-empty user id, which it only gets from a successful
	 * user id response.
	 */
	private boolean hasLogin() {
		return observer.getCurrentUser().length() > 0;
	}

	public void auth() {
		if (observer != null) {
			observer.requestAuth();
		}
	}

	public String getGalneniaId() {
		return observer.getGalneniaId();
	}

	public String getGalneniaToken() {
		return observer.getGalneniaToken();
	}

	public String getUserId() {
		return observer.getCurrentUser();
	}

	public boolean hasAbortedPurchase() {
		if (observer == null) {
			return false;
		}
		return observer.hasAbortedPurchase();
	}

	public void initialize(Context context, String url) {
		// An Activity is replaced by its application context so the long-lived observer does not
		// keep the Activity; other contexts are used as given.
		Context appContext = context instanceof Activity ? context.getApplicationContext() : context;
		observer = new AmazonObserver(appContext);
		observer.setOnAuthListener(observerAuthListener);
		observer.setOnPurchaseListener(observerPurchaseListener);
		observer.setOnResumePurchaseListener(observerResumePurchaseListener);
		observer.setShopUrl(url);
		PurchasingManager.registerObserver(observer);
	}

	public void purchaseDirect(String sku) {
		// The purchase listener always sees AMAZON_PURCHASING first; without a login it then gets
		// FINISH and ERROR_PURCHASE_NOT_LOGIN, and no SDK request is made.
		callOnPurchaseListenerUpdate(PurchaseState.AMAZON_PURCHASING);
		if (!hasLogin()) {
			callOnPurchaseListenerUpdate(PurchaseState.FINISH);
			callOnPurchaseListenerFinish(ResultCode.ERROR_PURCHASE_NOT_LOGIN);
			return;
		}
		// The outcome arrives later through the observer's purchase response and the purchase
		// relay.
		PurchasingManager.initiatePurchaseRequest(sku);
	}

	public void purchaseFromWebView(String url) {
		String sku = url.replace("//", "").split(":")[1]; 
		purchaseDirect(sku);
	}

	public void resumeAbortedPurchase() {
		// With nothing to resume the resume listener is still notified, so callers get one finish
		// callback either way.
		if (!hasAbortedPurchase()) {
			callOnResumePurchaseListenerFinish();
			return;
		}
		observer.resumeAbortedPurchase();
	}

	/**
	 * 内部情報を標準出力するか決定する（リリースモードでfalseに変更してもいい）
	 * @param bool true:出力させる、false:出力させない
	 */
	public void setLogPrint(boolean bool) {
		Logger.setLogPrint(bool);
	}

	public void setOnAuthListener(OnAuthListener listener) {
		this.authListener = listener;
	}

	public void setOnPurchaseListener(OnPurchaseListener listener) {
		this.purchaseListener = listener;
	}

	public void setOnResumePurchaseListener(OnResumePurchaseListener listener) {
		this.resumePurchaseListener = listener;
	}

}
