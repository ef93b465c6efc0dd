/*
 * Keeps the receipts the server has not yet confirmed and mirrors them into the current user's
 * SharedPreferences, so unsent purchases survive a restart. The constructor loads the list. add
 * and remove change it in memory and then rewrite the whole stored set, matching receipts by
 * purchase token. Each entry is stored as one key per field with the index appended, e.g. Sku0 and
 * Sku1, plus a count key.
 */
package com.galnenia.amazon.util;

import android.content.SharedPreferences;

import com.galnenia.amazon.AmazonObserver;

import java.util.ArrayList;

public class PurchaseBackup {
    private static final String RECEIPT_COUNT_KEY = "ReceiptCount";
    private static final String RECEIPT_ITEM_TYPE_KEY = "ItemType";
    private static final String RECEIPT_START_DATE_KEY = "StartDate";
    private static final String RECEIPT_END_DATE_KEY = "EndDate";
    private static final String RECEIPT_SKU_KEY = "Sku";
    private static final String RECEIPT_PURCHASE_TOKEN_KEY = "PurchaseToken";

    private AmazonObserver observer;
    private ArrayList<AmazonReceipt> purchaseList;

    public PurchaseBackup(AmazonObserver amazonObserver) {
        this.observer = amazonObserver;
        read();
    }

    /**
     * Reads the stored entries, not the in-memory list, so after write it shows what was
     * committed. It prints only when Logger output is on.
     */
    private void dump() {
        Logger.log("PurchaseBackup");
        SharedPreferences sharedPreferences = this.observer.getCurrentUserSharedPreferences();
        int count = sharedPreferences.getInt(RECEIPT_COUNT_KEY, 0);
        Logger.log("count = " + count);
        for (int i = 0; i < count; ++i) {
            Logger.log(RECEIPT_ITEM_TYPE_KEY + "     " + i + ":" + sharedPreferences.getString(RECEIPT_ITEM_TYPE_KEY + i, ""));
            Logger.log(RECEIPT_START_DATE_KEY + "    " + i + ":" + sharedPreferences.getLong(RECEIPT_START_DATE_KEY + i, 0));
            Logger.log(RECEIPT_END_DATE_KEY + "      " + i + ":" + sharedPreferences.getLong(RECEIPT_END_DATE_KEY + i, 0));
            Logger.log("SKU          " + i + ":" + sharedPreferences.getString(RECEIPT_SKU_KEY + i, ""));
            // the token itself is a purchase credential and is not written to the log
            Logger.log(RECEIPT_PURCHASE_TOKEN_KEY + i + ":" + (sharedPreferences.getString(RECEIPT_PURCHASE_TOKEN_KEY + i, "").length() > 0 ? "****" : ""));
        }
    }

    private void read() {
        this.purchaseList = new ArrayList<AmazonReceipt>();
        SharedPreferences sharedPreferences = this.observer.getCurrentUserSharedPreferences();
        // A missing count reads as 0, which gives an empty list for a user with nothing stored.
        int count = sharedPreferences.getInt(RECEIPT_COUNT_KEY, 0);
        for (int i = 0; i < count; ++i) {
            AmazonReceipt amazonReceipt =
                    new AmazonReceipt(sharedPreferences.getString(RECEIPT_ITEM_TYPE_KEY + i, ""),
                            sharedPreferences.getLong(RECEIPT_START_DATE_KEY + i, 0),
                            sharedPreferences.getLong(RECEIPT_END_DATE_KEY + i, 0),
                            sharedPreferences.getString(RECEIPT_SKU_KEY + i, ""),
                            sharedPreferences.getString(RECEIPT_PURCHASE_TOKEN_KEY + i, ""));
            this.purchaseList.add(amazonReceipt);
        }
        dump();
    }

    private void write() {
        if (this.purchaseList == null) {
            return;
        }

        SharedPreferences.Editor editor = this.observer.getCurrentUserSharedPreferencesEditor();
        AmazonReceipt[] receipts = getReceipts();
        if (receipts == null) {
            return;
        }
        // The count is rewritten every time. After a removal, keys past the new count stay stored
        // but are never read, because read and dump stop at the count.
        editor.putInt(RECEIPT_COUNT_KEY, receipts.length);
        for (int i = 0; i < receipts.length; ++i) {
            AmazonReceipt amazonReceipt = receipts[i];
            editor.putString(RECEIPT_ITEM_TYPE_KEY + i, amazonReceipt.getItemTypeString());
            editor.putLong(RECEIPT_START_DATE_KEY + i, amazonReceipt.getStartDateTime());
            editor.putLong(RECEIPT_END_DATE_KEY + i, amazonReceipt.getEndDateTime());
            editor.putString(RECEIPT_SKU_KEY + i, amazonReceipt.getSku());
            editor.putString(RECEIPT_PURCHASE_TOKEN_KEY + i, amazonReceipt.getPurchaseToken());
        }
        // commit applies the edits before dump reads the preferences back.
        editor.commit();
        dump();
    }

    public void add(AmazonReceipt receipt) {
        if (this.purchaseList == null) {
            return;
        }
        if (receipt == null) {
            return;
        }
        // A receipt whose token is already listed is ignored, so the same purchase is never stored
        // twice.
        for (AmazonReceipt amazonReceipt : getReceipts()) {
            if (amazonReceipt.getPurchaseToken().equals(receipt.getPurchaseToken())) {
                return;
            }
        }
        this.purchaseList.add(receipt);
        write();
    }

    public AmazonReceipt[] getReceipts() {
        return this.purchaseList.toArray(new AmazonReceipt[] {});
    }

    public void remove(AmazonReceipt receipt) {
        if (this.purchaseList == null) {
            return;
        }
        if (receipt == null) {
            return;
        }
        // Only the first entry with a matching token is removed, and write runs even when none
        // matched.
        for (int i = 0; i < this.purchaseList.size(); ++i) {
            AmazonReceipt r = this.purchaseList.get(i);
            if (r.getPurchaseToken().equals(receipt.getPurchaseToken())) {
                this.purchaseList.remove(i);
                break;
            }
        }
        write();
    }

}
