/*
 * Activity that shows or hides a banner ad and offers a menu entry leading to an unlock dialog.
 * onCreate sets the static ENABLE_ADS flag from AdsEngine.canShowAds() and uses it to set up the
 * toolbar, the banner and the options menu. Billing callbacks from the base class change this
 * state: a restored purchase or an owned subscription clears the flag and hides the banner, while
 * a lost purchase re-initialises ads and shows the banner again. The dialog's first choice opens a
 * store listing and the second starts an in-app purchase.
 */
package com.valdaza.file.manager.lite;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.ads.AdsEngine;
import com.valdaza.file.manager.ads.BannerAdContainer;
import com.valdaza.file.manager.billing.BillingActivity;
import com.valdaza.file.manager.billing.BillingConstants;
import com.valdaza.file.manager.util.Prefs;
import com.jrummyapps.rootbrowser.R;

import java.util.ArrayList;
import java.util.List;

public class RootBrowserLite extends BillingActivity {

    private static final String TAG = "RootBrowserLite";
    private static final int MENU_BILLING = 153;
    private static final String ID_ROM_TOOLBOX = "com.valdaza.liberty.toolboxpro";

    protected BannerAdContainer adBannerContainer;
    /**
     * Static, so one value is shared by every instance for the life of the process; it also
     * decides whether onCreateOptionsMenu adds the unlock item.
     */
    public static boolean ENABLE_ADS = true;
    protected Prefs prefs;

    /**
     * Passes false to initToolbar, matching the cleared ENABLE_ADS value that both callers set
     * just before calling this.
     */
    private void hideAds() {
        AdsEngine.disableAds();
        if (adBannerContainer != null) adBannerContainer.setVisibility(View.GONE);
        initToolbar(false);
    }

    private void loadAds() {
        AdsEngine.initialize();
        if (adBannerContainer != null) adBannerContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public String getLicenseKey() {
        return "YOUR_LICENSE_KEY";
    }

    @Override
    protected boolean isBillingEnabled() {
        return true;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adBannerContainer != null) adBannerContainer.invalidateBannerPosition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new Prefs(getApplicationContext());

        ENABLE_ADS = AdsEngine.canShowAds();
        initToolbar(ENABLE_ADS);

        // Cast and used without a null check, so the layout must contain R.id.ad_banner_container;
        // the other methods check for null before touching it.
        adBannerContainer = (BannerAdContainer) findViewById(R.id.ad_banner_container);
        adBannerContainer.setVisibility(ENABLE_ADS ? View.VISIBLE : View.GONE);
        if (ENABLE_ADS) {
            loadAds();
            // Only when ads are enabled does a click on the banner start the ad-free purchase.
            adBannerContainer.setup(v -> purchaseAdFreeVersion());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (ENABLE_ADS) {
            // Added only while ads are enabled, so a user whose ads were disabled at creation
            // never sees the unlock entry.
            menu.add(0, MENU_BILLING, 0, getString(R.string.dt_unlock_features))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onInAppPurchaseLost() {
        Log.d(TAG, "onInAppPurchaseLost: loadAds");
        loadAds();
    }

    @Override
    public void onInAppPurchaseRestored() {
        Log.d(TAG, "onInAppPurchaseRestored: hideAds");
        ENABLE_ADS = false;
        hideAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_BILLING:
                showUnlockFeaturesDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onOwnedPurchasesLoaded(@NonNull List<String> items, boolean isSubscription) {
        // Only a non-empty subscription list grants premium; non-subscription owned lists are
        // ignored here, and the premium flag is saved to prefs before the ads are hidden.
        if (!items.isEmpty() && isSubscription) {
            Log.d(TAG, "premium purchased - hide ads");
            prefs.setIsPremiumUser(true);
            ENABLE_ADS = false;
            hideAds();
        }
    }

    void showUnlockFeaturesDialog() {
        // productIds, titles, descriptions and drawables are parallel arrays of two entries; the
        // loop bound of 2 and the click index which both rely on that shared order.
        final String[] productIds = new String[]{
                ID_ROM_TOOLBOX,
                BillingConstants.getInAppPurchaseProductId()
        };
        final String[] titles = new String[]{
                getString(R.string.i_rtp),
                getString(R.string.i_ra)
        };
        final String[] descriptions = new String[]{
                getString(R.string.is_rtp),
                getString(R.string.fi_is_ra)
        };
        final Drawable[] drawables = new Drawable[]{
                getResources().getDrawable(R.drawable.appicon),
                getResources().getDrawable(R.drawable.tb_deselect)
        };

        List<EasyDialog.ListItem> items = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            items.add(new EasyDialog.ListItem(drawables[i], titles[i], descriptions[i]));
        }

        new EasyDialog.Builder(this)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher_root_browser)
                .setTitle(R.string.dt_unlock_features)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String productId = productIds[which];
                        // The first option is not bought in the app; it opens the store details
                        // page for that package, and if no app handles the market URI the
                        // exception is caught and nothing happens.
                        if (productId.equals(ID_ROM_TOOLBOX)) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + ID_ROM_TOOLBOX)));
                            } catch (ActivityNotFoundException anfe) {
                            }
                        } else {
                            // Any other choice goes to the billing base class as an in-app
                            // purchase.
                            purchaseProduct(productId);
                        }
                    }
                })
                .setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
