package com.valdaza.file.manager.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;
import com.standin.store.StoreClient;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.RootBrowser;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Upgrade, billing and ads, from the program's start (RootBrowserLite). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String AD_FREE = BillingConstants.getInAppPurchaseProductId();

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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's loader thread; idleLooper runs the main thread's posts meanwhile. */
    private static void waitFor(Callable<Boolean> condition, boolean idleLooper) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            if (idleLooper)
                idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private RootBrowserLite start(Intent intent) {
        activity = Robolectric.buildActivity(RootBrowserLite.class, intent).setup().get();
        idle();
        return activity;
    }

    private View banner() {
        return activity.findViewById(R.id.ad_banner_container);
    }

    private boolean isPremium() {
        return new Prefs(activity).isPremiumUser();
    }

    private EasyDialog openUnlockDialog() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.dt_unlock_features), menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        return (EasyDialog) ShadowDialog.getLatestDialog();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    private static View findShown(View view, Object tag) {
        if (tag.equals(view.getTag()) && view.isShown())
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), tag);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private Dialog openUpgradeDialog() {
        findShown(activity.getWindow().getDecorView(), ToolbarItem.UPGRADE).performClick();
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("DialogCustomizableUpgrade");
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void listenForAdHooks() {
        for (String event : Arrays.asList("file_clicked", "directory_clicked"))
            Ivory_Java.Instance.Events.AddOneTimeListener(event, (name, data) -> adHooks.add(name));
    }

    /** The unlock item's two rows: the store page, and a purchase the stand-in leaves unpaid. */
    @Test
    public void unlockDialogOpensStorePageOrStartsPurchaseThatStaysUnpaid() {
        start(null);
        assertTrue(RootBrowserLite.ENABLE_ADS);
        assertEquals(View.VISIBLE, banner().getVisibility());

        EasyDialog dialog = openUnlockDialog();
        ListView list = (ListView) dialog.findViewById(com.jrummyapps.ui.R.id.easy_dialog_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.i_rtp), ((TextView) row(list, 0)
                .findViewById(com.jrummyapps.ui.R.id.easy_dialog_item_label)).getText().toString());
        assertEquals(activity.getString(R.string.i_ra), ((TextView) row(list, 1)
                .findViewById(com.jrummyapps.ui.R.id.easy_dialog_item_label)).getText().toString());

        clickRow(list, 0);
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valdaza.liberty.toolboxpro", store.getDataString());
        assertTrue(StoreClient.getPurchaseRequests().isEmpty());

        dialog = openUnlockDialog();
        clickRow((ListView) dialog.findViewById(com.jrummyapps.ui.R.id.easy_dialog_list), 1);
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
    public void upgradeDialogShowsConfigTextsActionPurchasesCloseOnlyCloses() {
        start(null);
        assertTrue(RemoteConfig.isReady());
        Dialog dialog = openUpgradeDialog();
        assertEquals(RemoteConfig.getUpdateDialogTitle(), text(dialog, R.id.tv_title));
        assertEquals(RemoteConfig.getUpdateDialogMessage(), text(dialog, R.id.tv_body));
        assertEquals(RemoteConfig.getUpdateDialogButtonText(), text(dialog, R.id.tv_action));
        assertFalse(text(dialog, R.id.tv_title).isEmpty());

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
        assertEquals(1, StoreClient.getPurchaseRequests().size());
    }

    /**
     * A premium subscription (set through the stand-in) hides the banner and the unlock item, and
     * clicks open files and folders at once, without the ad hooks.
     */
    @Test
    public void premiumUserHasNoBannerNoAdHookAndClicksOpenAtOnce() throws Exception {
        File home = new File(Constants.EXTERNAL_STORAGE, "billing_premium");
        new File(home, "folder").mkdirs();
        new File(home, "note.txt").createNewFile();
        StoreClient.setPurchased("premium_subscription", true);
        start(new Intent("com.valdaza.root.browser.action.BROWSE_TO")
                .putExtra("browse_to_path", home.getAbsolutePath()));

        assertFalse(RootBrowserLite.ENABLE_ADS);
        assertTrue(isPremium());
        assertEquals(View.GONE, banner().getVisibility());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());

        final FileList list = RootBrowser.sFileLists.get(0);
        waitFor(() -> list.mAdapter.getCount() >= 2, true);
        listenForAdHooks();
        ListView listView = (ListView) list.mRootView.findViewById(R.id.listview);

        Dialog before = ShadowDialog.getLatestDialog();
        clickRow(listView, position(list, "note.txt"));
        // No idle: the open-with dialog is up at once.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        // No idle either: the folder's loader starts from the click itself.
        final String folder = new File(home, "folder").getAbsolutePath();
        clickRow(listView, position(list, "folder"));
        waitFor(() -> folder.equals(list.mPath), false);
        assertTrue(adHooks.isEmpty());
    }

    /** The ad-free in-app purchase hides the ads too; ads-on users go through the click hooks. */
    @Test
    public void inAppPurchaseRestoredHidesAdsWhileUnpaidClicksGoThroughAdHooks() throws Exception {
        start(null);
        listenForAdHooks();
        final boolean[] opened = new boolean[1];
        AdsEngine.fileClicked(() -> opened[0] = true);
        assertEquals(Collections.singletonList("file_clicked"), adHooks);
        assertFalse(opened[0]);
        idle();
        assertTrue(opened[0]);

        StoreClient.setPurchased(AD_FREE, false);
        idle();
        assertFalse(RootBrowserLite.ENABLE_ADS);
        assertEquals(View.GONE, banner().getVisibility());
        // Only a subscription marks the user premium; the in-app item hides the ads of this run.
        assertFalse(isPremium());
    }

    private static int position(FileList list, String name) {
        for (int i = 0; i < list.mAdapter.getCount(); i++) {
            if (list.mAdapter.getItem(i).getFilename().equals(name))
                return i;
        }
        throw new AssertionError(name + " not listed");
    }
}
