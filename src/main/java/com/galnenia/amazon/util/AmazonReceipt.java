/*
 * Holds one in-app purchase receipt in a form that can be stored and rebuilt. One constructor
 * copies the fields from a purchasing-library Receipt, and the other builds them from a type name,
 * epoch-millisecond times and strings. The time getters return 0 for a missing date, so values
 * round-trip through storage.
 */
package com.galnenia.amazon.util;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.Date;

public class AmazonReceipt {
    private Item.ItemType itemType;
    private Date startDate;
    private Date endDate;
    private String sku;
    private String purchaseToken;

    public AmazonReceipt(Receipt receipt) {
        SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
        this.itemType = receipt.getItemType();
        // A receipt with no subscription period keeps both dates null, and they later read back as
        // 0.
        this.startDate = subscriptionPeriod == null ? null : subscriptionPeriod.getStartDate();
        this.endDate = subscriptionPeriod == null ? null : subscriptionPeriod.getEndDate();
        this.sku = receipt.getSku();
        this.purchaseToken = receipt.getPurchaseToken();
    }

    public AmazonReceipt(String itemType, long startDate, long endDate, String sku, String purchaseToken) {
        // CONSUMABLE is the fallback when the name matches no enum constant; for example, an empty
        // string from storage makes valueOf throw and leaves this default.
        this.itemType = Item.ItemType.CONSUMABLE;
        try {
            this.itemType = Item.ItemType.valueOf(itemType);
        } catch (Exception e) {
        }
        // Zero or negative times mean "no date", mirroring the 0 that the time getters return for
        // null.
        this.startDate = startDate > 0 ? new Date(startDate) : null;
        this.endDate = endDate > 0 ? new Date(endDate) : null;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public long getEndDateTime() {
        return this.endDate != null ? this.endDate.getTime() : 0;
    }

    public Item.ItemType getItemType() {
        return this.itemType;
    }

    public String getItemTypeString() {
        return this.itemType.name();
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public String getSku() {
        return this.sku;
    }

    public long getStartDateTime() {
        return this.startDate != null ? this.startDate.getTime() : 0;
    }
}
