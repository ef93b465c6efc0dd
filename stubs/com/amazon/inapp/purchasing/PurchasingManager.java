// Stand-in for the Amazon in-app purchasing SDK (billing and sign-in service); no registry serves it.
// It answers the registered observer on the main thread, as the SDK does. It is a sandbox: no
// Amazon user is signed in and nothing is paid until a test or the example says so.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {
	private static BasePurchasingObserver observer;
	private static String signedInUser;
	private static Receipt paidReceipt;
	private static final List<Receipt> history = new ArrayList<Receipt>();
	private static final Set<String> revokedSkus = new HashSet<String>();

	/** The Amazon user signed in on the device, or null for none. */
	public static void setSignedInUser(String userId) {
		signedInUser = userId;
	}

	/** The receipt that answers the next purchase request; without one a purchase fails. */
	public static void setPurchaseReceipt(Receipt receipt) {
		paidReceipt = receipt;
	}

	/** The signed-in user's purchase history and revoked SKUs. */
	public static void setPurchaseUpdates(List<Receipt> receipts, Set<String> revoked) {
		history.clear();
		history.addAll(receipts);
		revokedSkus.clear();
		revokedSkus.addAll(revoked);
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		answer(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		final String userId = signedInUser;
		answer(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(userId == null
						? GetUserIdResponse.GetUserIdRequestStatus.FAILED
						: GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final Receipt receipt = paidReceipt != null && paidReceipt.getSku().equals(sku) ? paidReceipt : null;
		paidReceipt = null;
		final String userId = signedInUser;
		answer(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(new PurchaseResponse(userId, receipt == null
						? PurchaseResponse.PurchaseRequestStatus.FAILED
						: PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt));
			}
		});
		return UUID.randomUUID().toString();
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		int start = Math.min(Integer.parseInt(offset.toString()), history.size());
		final Set<Receipt> receipts = new LinkedHashSet<Receipt>(history.subList(start, history.size()));
		final Set<String> revoked = new HashSet<String>(revokedSkus);
		final Offset next = Offset.fromString(String.valueOf(history.size()));
		final String userId = signedInUser;
		answer(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(userId,
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, revoked, next, false));
			}
		});
		return UUID.randomUUID().toString();
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}
