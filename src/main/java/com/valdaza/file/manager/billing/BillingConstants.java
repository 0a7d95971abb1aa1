/*
 * Holds the store product id for the one-time ad-free purchase, read through
 * getInAppPurchaseProductId.
 */
package com.valdaza.file.manager.billing;

/**
 * Product ids sold in the store.
 */
public final class BillingConstants {

    /** The one-time purchase that removes the ads. */
    private static final String IN_APP_PURCHASE_PRODUCT_ID = "root_browser_ad_free";

    /**
     * The constructor is private, so the class is never instantiated.
     */
    private BillingConstants() {
    }

    public static String getInAppPurchaseProductId() {
        return IN_APP_PURCHASE_PRODUCT_ID;
    }
}
