package com.standin.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app store's billing service (no store on this host). It owns no purchases and
 * leaves every purchase unpaid: a purchase flow is recorded and answered "not completed". Only a
 * test's own call to {@link #setPurchased} adds an owned purchase; connected clients are then sent
 * their owned purchases again. Callbacks arrive later on the main thread, as from a real service.
 */
public final class StoreClient {

    /** Answers of the store, on the main thread. */
    public interface Listener {
        /** The products the user owns, of one kind (in-app items or subscriptions). */
        void onOwnedProductsLoaded(List<String> productIds, boolean isSubscription);

        /** The end of a purchase flow; completed is false when it was not paid. */
        void onPurchaseFinished(String productId, boolean completed);
    }

    private static final List<String> sOwnedInApp = new ArrayList<>();
    private static final List<String> sOwnedSubscriptions = new ArrayList<>();
    private static final List<String> sPurchaseRequests = new ArrayList<>();
    private static final List<StoreClient> sConnected = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Listener mListener;

    /**
     * @param licenseKey the app's key for the store's purchase signatures; the stand-in has no
     *                   signed purchases to check with it.
     */
    public StoreClient(Context context, String licenseKey, Listener listener) {
        mListener = listener;
    }

    /** Connects and then sends the owned in-app items, then the owned subscriptions. */
    public void connect() {
        if (!sConnected.contains(this))
            sConnected.add(this);
        sendOwnedPurchases();
    }

    public void disconnect() {
        sConnected.remove(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    /** Starts a purchase flow; nothing is ever paid, so it finishes not completed. */
    public void purchase(Activity activity, final String productId) {
        sPurchaseRequests.add(productId);
        mHandler.post(() -> mListener.onPurchaseFinished(productId, false));
    }

    private void sendOwnedPurchases() {
        final List<String> inApp = new ArrayList<>(sOwnedInApp);
        final List<String> subscriptions = new ArrayList<>(sOwnedSubscriptions);
        mHandler.post(() -> {
            mListener.onOwnedProductsLoaded(inApp, false);
            mListener.onOwnedProductsLoaded(subscriptions, true);
        });
    }

    /** For tests only: the user owns this product from now on. */
    public static void setPurchased(String productId, boolean isSubscription) {
        (isSubscription ? sOwnedSubscriptions : sOwnedInApp).add(productId);
        for (StoreClient client : new ArrayList<>(sConnected))
            client.sendOwnedPurchases();
    }

    /** For tests only: the products whose purchase flow was started, oldest first. */
    public static List<String> getPurchaseRequests() {
        return Collections.unmodifiableList(sPurchaseRequests);
    }

    /** For tests only: no owned purchases, no requests, no clients. */
    public static void reset() {
        sOwnedInApp.clear();
        sOwnedSubscriptions.clear();
        sPurchaseRequests.clear();
        sConnected.clear();
    }
}
