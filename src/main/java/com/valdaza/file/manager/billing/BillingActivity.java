/*
 * An abstract activity that connects a StoreClient in onCreate when billing is enabled and
 * disconnects it in onDestroy. Each load of owned products goes through mStoreListener. For in-app
 * products, it compares ownership of the ad-free product with the last load and calls
 * onInAppPurchaseRestored or onInAppPurchaseLost on a change. It then passes the list to
 * onOwnedPurchasesLoaded. A purchase started with purchaseProduct reports back only through a
 * later load.
 */
package com.valdaza.file.manager.billing;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.standin.store.StoreClient;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.ads.AdsEngine;

import java.util.List;

/**
 * The main activity with the store's billing: loads the owned purchases when it starts and starts
 * purchase flows. Subclasses get the owned purchases and the ad-free purchase's state.
 */
public abstract class BillingActivity extends RootBrowser {

    private static final String TAG = "BillingActivity";

    /**
     * Null when billing is disabled; purchaseProduct then does nothing and onDestroy skips
     * disconnect.
     */
    private StoreClient mStoreClient;
    /** Whether the ad-free in-app purchase was owned at the last load. */
    private boolean mInAppPurchaseOwned;

    /** @return the app's licence key for the store. */
    public abstract String getLicenseKey();

    /** @return false to leave the store alone (no purchases load and none can start). */
    protected abstract boolean isBillingEnabled();

    /** Called with the owned products of one kind each time the purchases load. */
    public abstract void onOwnedPurchasesLoaded(@NonNull List<String> items, boolean isSubscription);

    /** The ad-free in-app purchase is owned (again). */
    public abstract void onInAppPurchaseRestored();

    /** The ad-free in-app purchase, owned before, is no longer owned. */
    public abstract void onInAppPurchaseLost();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ads engine reads its prefs from the first click and from the subclass's onCreate.
        AdsEngine.initializeEngine(this);
        super.onCreate(savedInstanceState);
        if (isBillingEnabled()) {
            // mStoreListener is a field set when the object is built, so it already exists when
            // the client is created here.
            mStoreClient = new StoreClient(this, getLicenseKey(), mStoreListener);
            mStoreClient.connect();
        }
    }

    @Override
    public void onDestroy() {
        if (mStoreClient != null)
            mStoreClient.disconnect();
        super.onDestroy();
    }

    /** Starts the store's purchase flow for the product. */
    public void purchaseProduct(String productId) {
        if (mStoreClient == null)
            return;
        mStoreClient.purchase(this, productId);
    }

    public void purchaseAdFreeVersion() {
        purchaseProduct(BillingConstants.getInAppPurchaseProductId());
    }

    private final StoreClient.Listener mStoreListener = new StoreClient.Listener() {
        @Override
        public void onOwnedProductsLoaded(List<String> productIds, boolean isSubscription) {
            // Subscriptions never change the ad-free flag; they only reach onOwnedPurchasesLoaded.
            if (!isSubscription) {
                boolean owned = productIds.contains(BillingConstants.getInAppPurchaseProductId());
                // The flag starts false, so the first load that holds the product calls
                // onInAppPurchaseRestored, while a first load without it calls nothing. After
                // that, only a change calls back.
                if (owned && !mInAppPurchaseOwned)
                    onInAppPurchaseRestored();
                else if (!owned && mInAppPurchaseOwned)
                    onInAppPurchaseLost();
                // Stored so that the next load is compared with this one.
                mInAppPurchaseOwned = owned;
            }
            onOwnedPurchasesLoaded(productIds, isSubscription);
        }

        @Override
        public void onPurchaseFinished(String productId, boolean completed) {
            // A completed purchase is among the owned purchases the store sends next; an unpaid
            // one changes nothing.
            Log.d(TAG, "purchase of " + productId + (completed ? " completed" : " not completed"));
        }
    };
}
