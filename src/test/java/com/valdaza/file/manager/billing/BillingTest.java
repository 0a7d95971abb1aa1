/*
 * Starts RootBrowserLite through StartedApp and checks its upgrade, purchase and ad paths against
 * StoreClient. StoreClient's static state (recorded purchase requests and purchased products) is
 * reset before and after each test so no purchase leaks into the next one. Purchases meant to be
 * seen at launch are set before start, while those set later need idle() for the app to react.
 * Helpers open the options-menu unlock dialog and the toolbar's upgrade DialogFragment, and
 * listenForAdHooks records Ivory_Java event names to show whether clicks went through the ad
 * hooks.
 */
package com.valdaza.file.manager.billing;

import static com.valdaza.file.manager.StartedApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;
import com.standin.store.StoreClient;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.ads.AdsEngine;
import com.valdaza.file.manager.config.RemoteConfig;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.lite.RootBrowserLite;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;
import com.valdaza.file.manager.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Upgrade, billing and ads, from the program's start (RootBrowserLite). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The in-app product id; each unlock or banner purchase adds exactly this id to StoreClient's
     * request list.
     */
    private static final String AD_FREE = BillingConstants.getInAppPurchaseProductId();

    private StartedApp t;
    private RootBrowserLite activity;
    /** Ad hook events the SDK got from clicks. */
    private final List<String> adHooks = new ArrayList<>();

    @Before
    public void setUp() {
        StoreClient.reset();
    }

    @After
    public void tearDown() {
        StoreClient.reset();
    }

    private void start(String name, String... files) throws Exception {
        t = new StartedApp(name, files);
        activity = t.activity;
    }

    private View banner() {
        return activity.findViewById(R.id.ad_banner_container);
    }

    private boolean isPremium() {
        return new Prefs(activity).isPremiumUser();
    }

    /**
     * Builds the options menu on a RoboMenu, requires exactly one item (the unlock item) and
     * selects it; the dialog that item opens is then the latest one.
     */
    private EasyDialog openUnlockDialog() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.dt_unlock_features), menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        return (EasyDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Builds a fresh row view from the adapter, used both to read its label and as the clicked
     * view, with the position passed again as the id.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    /**
     * executePendingTransactions makes the fragment shown by the toolbar press findable by tag at
     * once; without it the lookup could return null.
     */
    private Dialog openUpgradeDialog() {
        t.press(ToolbarItem.UPGRADE);
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("DialogCustomizableUpgrade");
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The listeners are one-time, so each event name is recorded at most once per call.
     */
    private void listenForAdHooks() {
        for (String event : Arrays.asList("file_clicked", "directory_clicked"))
            Ivory_Java.Instance.Events.AddOneTimeListener(event, (name, data) -> adHooks.add(name));
    }

    /** The unlock item's two rows: the store page, and a purchase the stand-in leaves unpaid. */
    @Test
    public void unlockDialogOpensStorePageOrStartsPurchaseThatStaysUnpaid() throws Exception {
        start("billing");
        assertTrue(RootBrowserLite.ENABLE_ADS);
        assertEquals(View.VISIBLE, banner().getVisibility());

        EasyDialog dialog = openUnlockDialog();
        ListView list = (ListView) dialog.findViewById(com.jrummyapps.ui.R.id.easy_dialog_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.i_rtp), ((TextView) row(list, 0)
                .findViewById(com.jrummyapps.ui.R.id.easy_dialog_item_label)).getText().toString());
        assertEquals(activity.getString(R.string.i_ra), ((TextView) row(list, 1)
                .findViewById(com.jrummyapps.ui.R.id.easy_dialog_item_label)).getText().toString());

        // Row 0 only opens the store page: the dialog closes and no purchase request is made.
        clickRow(list, 0);
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valdaza.liberty.toolboxpro", store.getDataString());
        assertTrue(StoreClient.getPurchaseRequests().isEmpty());

        dialog = openUnlockDialog();
        clickRow((ListView) dialog.findViewById(com.jrummyapps.ui.R.id.easy_dialog_list), 1);
        // idle lets the queued purchase flow run. Afterwards exactly one request exists, but
        // nothing is paid, so ads, banner and non-premium state stay as they were.
        idle();
        assertEquals(Collections.singletonList(AD_FREE), StoreClient.getPurchaseRequests());
        assertTrue(RootBrowserLite.ENABLE_ADS);
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertFalse(isPremium());
        assertTrue(AdsEngine.canShowAds());

        // The banner itself also starts the ad-free purchase.
        banner().performClick();
        assertEquals(Arrays.asList(AD_FREE, AD_FREE), StoreClient.getPurchaseRequests());
    }

    /** The toolbar's UPGRADE item: the dialog's texts; its action buys, the close button only closes. */
    @Test
    public void upgradeDialogShowsConfigTextsActionPurchasesCloseOnlyCloses() throws Exception {
        start("billing");
        // The dialog's texts come from RemoteConfig, so it must be ready before the dialog opens.
        assertTrue(RemoteConfig.isReady());
        Dialog dialog = openUpgradeDialog();
        assertEquals(RemoteConfig.getUpdateDialogTitle(), text(dialog, R.id.tv_title));
        assertEquals(RemoteConfig.getUpdateDialogMessage(), text(dialog, R.id.tv_body));
        assertEquals(RemoteConfig.getUpdateDialogButtonText(), text(dialog, R.id.tv_action));
        assertFalse(text(dialog, R.id.tv_title).isEmpty());
        // idle lets layout run; otherwise the card's width would not yet be measured.
        idle();
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.upgrade_dialog_width),
                ((View) dialog.findViewById(R.id.tv_title).getParent()).getWidth());

        dialog.findViewById(R.id.tv_action).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList(RemoteConfig.getUpdateDialogProductId()),
                StoreClient.getPurchaseRequests());
        assertEquals(View.VISIBLE, banner().getVisibility());

        dialog = openUpgradeDialog();
        dialog.findViewById(R.id.iv_close_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Closing added no request, so the count is still the one from the action button.
        assertEquals(1, StoreClient.getPurchaseRequests().size());
    }

    /**
     * A premium subscription (set through the stand-in) hides the banner and the unlock item, and
     * clicks open files and folders at once, without the ad hooks.
     */
    @Test
    public void premiumUserHasNoBannerNoAdHookAndClicksOpenAtOnce() throws Exception {
        // Set before start so the subscription is already purchased when the app launches.
        StoreClient.setPurchased("premium_subscription", true);
        start("billing_premium", "folder/", "note.txt");

        assertFalse(RootBrowserLite.ENABLE_ADS);
        assertTrue(isPremium());
        assertEquals(View.GONE, banner().getVisibility());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Premium users get no unlock item, so the menu is empty.
        assertEquals(0, menu.size());

        final FileList list = t.list;
        listenForAdHooks();
        ListView listView = (ListView) list.mRootView.findViewById(R.id.listview);

        Dialog before = ShadowDialog.getLatestDialog();
        // Positions come from names(), which must follow the adapter's order for the right row to
        // be clicked.
        clickRow(listView, t.names().indexOf("note.txt"));
        // No idle: the open-with dialog is up at once.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        // No idle either: the folder's loader starts from the click itself.
        final String folder = new File(t.dir, "folder").getAbsolutePath();
        clickRow(listView, t.names().indexOf("folder"));
        // Polls for up to 20 seconds for the folder's loader; if time runs out, the assertEquals
        // below fails.
        for (long end = System.currentTimeMillis() + 20000; !folder.equals(list.mPath)
                && System.currentTimeMillis() < end;)
            Thread.sleep(5);
        assertEquals(folder, list.mPath);
        assertTrue(adHooks.isEmpty());
    }

    /** The ad-free in-app purchase hides the ads too; ads-on users go through the click hooks. */
    @Test
    public void inAppPurchaseRestoredHidesAdsWhileUnpaidClicksGoThroughAdHooks() throws Exception {
        start("billing");
        listenForAdHooks();
        final boolean[] opened = new boolean[1];
        // With ads on, fileClicked first fires the file_clicked hook and only runs the callback
        // once queued work runs at idle.
        AdsEngine.fileClicked(() -> opened[0] = true);
        assertEquals(Collections.singletonList("file_clicked"), adHooks);
        assertFalse(opened[0]);
        idle();
        assertTrue(opened[0]);

        // The purchase is set after start, so idle is needed for the app to see it and turn off
        // ENABLE_ADS and the banner.
        StoreClient.setPurchased(AD_FREE, false);
        idle();
        assertFalse(RootBrowserLite.ENABLE_ADS);
        assertEquals(View.GONE, banner().getVisibility());
        // Only a subscription marks the user premium; the in-app item hides the ads of this run.
        assertFalse(isPremium());
    }
}
