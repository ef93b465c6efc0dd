/*
 * SDK observer that hands each Amazon purchasing callback to a background task and keeps the
 * session state those tasks use: user id, the two galnenia values, shop URL, sandbox flag and the
 * aborted-purchase backup. The flow starts with requestAuth; a successful user id response stores
 * the user and then requests purchase updates from the offset saved in a preferences file named
 * after that user. Purchase responses run a PurchaseTask whose events reach the purchase listener,
 * with FINISH sent before each final result. The backup exists only after a user id response, so
 * hasAbortedPurchase is false before then.
 */
package com.galnenia.amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.galnenia.amazon.task.GetUserIdTask;
import com.galnenia.amazon.task.ItemDataTask;
import com.galnenia.amazon.task.PurchaseResumeTask;
import com.galnenia.amazon.task.PurchaseTask;
import com.galnenia.amazon.task.PurchaseUpdatesTask;
import com.galnenia.amazon.util.AmazonReceipt;
import com.galnenia.amazon.util.Logger;
import com.galnenia.amazon.util.PurchaseBackup;

public class AmazonObserver extends BasePurchasingObserver {

	public abstract static class OnAuthListener {
		public abstract void onFinish(ResultCode result);
	}

	public abstract static class OnPurchaseListener {
		public abstract void onFinish(ResultCode result);
		public abstract void onUpdate(PurchaseState state);
	}

	public abstract static class OnResumePurchaseListener {
		public abstract void onFinish();
	}

	/**
	 * Set by onSdkAvailable; false until the SDK reports.
	 */
	private boolean isSandboxMode = false;
	private Context applicationContext = null;
	/**
	 * Stays empty until a successful user id response; an empty id counts as logged out in
	 * hasAbortedPurchase and the manager.
	 */
	private String currentUser = "";
	private String shopUrl;
	private String galneniaId = "";
	private String galneniaToken = "";
	/**
	 * Null until the first user id response, whether it succeeded or not.
	 */
	private PurchaseBackup purchaseBackup;

	private OnAuthListener onAuthListener;
	private OnPurchaseListener onPurchaseListener;
	private OnResumePurchaseListener onResumePurchaseListener;

	protected AmazonObserver(Context context) {
		super(context);
		applicationContext = context;
	}

	public boolean isSandboxMode() {
		return isSandboxMode;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public String getGalneniaId() {
		return galneniaId;
	}

	public String getGalneniaToken() {
		return galneniaToken;
	}

	public void setGalneniaToken(String token) {
		this.galneniaToken = token;
	}

	/**
	 * The file name is the current user id, so each user keeps a separate saved offset.
	 */
	public SharedPreferences getCurrentUserSharedPreferences() {
		return applicationContext.getApplicationContext().getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getCurrentUserSharedPreferencesEditor() {
		return getCurrentUserSharedPreferences().edit();
	}

	public PurchaseBackup getPurchaseList() {
		return purchaseBackup;
	}

	/**
	 * True only when a user is set, the backup exists and it holds at least one receipt; any
	 * missing piece gives false.
	 */
	public boolean hasAbortedPurchase() {
		boolean result = false;
		if (getCurrentUser().length() > 0) {
			PurchaseBackup purchaseList = getPurchaseList();
			if (purchaseList != null) {
				AmazonReceipt[] receipts = purchaseList.getReceipts();
				if (receipts != null && receipts.length != 0) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		this.isSandboxMode = isSandboxMode;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		// The task processes the response; getUserIdFinishListener applies its result back to this
		// observer.
		new GetUserIdTask(this, getUserIdFinishListener).execute(response);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		new ItemDataTask(itemDataFinishListener).execute(response);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// shopUrl is passed when the response arrives, so setShopUrl must have run before a
		// purchase completes.
		new PurchaseTask(this, shopUrl, purchaseEventListener).execute(response);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		new PurchaseUpdatesTask(this, shopUrl, purchaseUpdateFinishListener).execute(response);
	}

	public Offset readOffset() {
		SharedPreferences prefs = getCurrentUserSharedPreferences();
		// Falls back to Offset.BEGINNING when this user has no saved offset, so the first update
		// request starts from the beginning.
		return Offset.fromString(prefs.getString(Constants.SHARED_PREFERENCES_KEY_OFFSET, Offset.BEGINNING.toString()));
	}

	public void requestAuth() {
		PurchasingManager.initiateGetUserIdRequest();
	}

	public void requestPurchaseUpdate() {
		PurchasingManager.initiatePurchaseUpdatesRequest(readOffset());
	}

	public void resumeAbortedPurchase() {
		new PurchaseResumeTask(this, this.resumePurchaseEventListener, shopUrl).execute();
	}

	protected void setGalneniaId(String id) {
		galneniaId = id;
	}

	public void setCurrentUser(String id) {
		currentUser = id;
	}

	public void setOnAuthListener(OnAuthListener listener) {
		onAuthListener = listener;
	}

	public void setOnPurchaseListener(OnPurchaseListener listener) {
		onPurchaseListener = listener;
	}

	public void setOnResumePurchaseListener(OnResumePurchaseListener listener) {
		onResumePurchaseListener = listener;
	}

	public void setShopUrl(String url) {
		shopUrl = url;
	}

	public void writeOffset(Offset offset) {
		SharedPreferences.Editor editor = getCurrentUserSharedPreferencesEditor();
		editor.putString(Constants.SHARED_PREFERENCES_KEY_OFFSET, offset.toString());
		// commit writes synchronously, so a readOffset right after sees the new value.
		editor.commit();
	}

	/**
	 * Forwards purchase task events to the manager's relay; with no listener set they are dropped.
	 */
	private PurchaseTask.EventListener purchaseEventListener = new PurchaseTask.EventListener() {
		@Override
		public void onFinish(ResultCode result) {
			// FINISH is sent before the result, the same order purchaseDirect uses when not logged
			// in.
			onUpdate(PurchaseState.FINISH);
			if (onPurchaseListener == null) {
				return;
			}
			onPurchaseListener.onFinish(result);
		}
		@Override
		public void onUpdate(PurchaseState state) {
			if (onPurchaseListener == null) {
				return;
			}
			onPurchaseListener.onUpdate(state);
		}
	};

	/**
	 * Item data results are ignored.
	 */
	private ItemDataTask.OnFinishListener itemDataFinishListener = new ItemDataTask.OnFinishListener() {
		@Override
		public void onFinish(ResultCode result) {}
	};

	private GetUserIdTask.OnFinishListener getUserIdFinishListener = new GetUserIdTask.OnFinishListener() {
		@Override
		public void onFinish(AmazonObserver observer, ResultCode result,
			String userId, String galneniaId,  String galneniaToken) {
			Logger.log("UserIdFinish");
			Logger.log("result      :" + result.getMessage());
			Logger.log("userId      :" + userId);
			Logger.log("galneniaId   :" + galneniaId);
			Logger.log("galneniaToken:" + galneniaToken);
			// Only success updates the session and starts the purchase update request; on failure
			// the earlier values remain.
			if (ResultCode.SUCCESS == result) {
				observer.setCurrentUser(userId);
				observer.setGalneniaId(galneniaId);
				observer.setGalneniaToken(galneniaToken);
				observer.requestPurchaseUpdate();
			}
			// The backup is rebuilt after every user id response, once the new user has been set
			// on success; onAuthListener is then called for every result, so it must already be
			// set.
			observer.purchaseBackup = new PurchaseBackup(observer);
			observer.onAuthListener.onFinish(result);
		}
	};

	private PurchaseUpdatesTask.EventListener purchaseUpdateFinishListener = new PurchaseUpdatesTask.EventListener() {
		// Purchase update results are ignored.
		@Override
		public void OnFinish(ResultCode result) {}
	};

	private PurchaseResumeTask.EventListener resumePurchaseEventListener = new PurchaseResumeTask.EventListener() {
		@Override
		public void onFinish() {
			if (onResumePurchaseListener == null) {
				return;
			}
			onResumePurchaseListener.onFinish();
		}
	};

}
