/*
 * Routes the app's ad moments through the Ivory SDK's event system, with every step gated on the
 * premium flag kept in Prefs. initializeEngine must run first, because canShowAds reads the static
 * sPrefs and is called by the click and toolbar methods, initialize and the prestitial check. The
 * click and toolbar methods emit a named event, and when the SDK calls back they post the caller's
 * completion listener to the main thread; premium users skip the event and get the listener at
 * once. A prestitial is requested at most once per process, only after both an interstitial load
 * and remote config readiness. Banners are handed out right away or after the SDK reports the
 * banner loaded.
 */
package com.valdaza.file.manager.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdaza.file.manager.config.RemoteConfig;
import com.valdaza.file.manager.util.Prefs;
import com.torverel.ivorysdk.core.Ivory_Java;

public abstract class AdsEngine {

    /**
     * Created lazily by runOnMainThread and reused for every later post.
     */
    private static   Handler mainThread;
    private final static String TAG = "AdsEngine";

    private final static String BANNER_NAME = "banner_1";
    private static Prefs sPrefs;
    /**
     * Set once the prestitial event is emitted and never reset, so checkForPrestitial fires at
     * most once per process even though both initialize's load listener and onRemoteConfigLoaded
     * call it.
     */
    private static boolean sPrestitialDisplayed = false;

    /**
     * Premium users get no ads; sPrefs is only set by initializeEngine, so this must not run
     * before it.
     */
    public static boolean canShowAds() {
        return !sPrefs.isPremiumUser();
    }

    /**
     * Either trigger can come first, so every condition is checked again on each call: if the
     * interstitial loads before remote config is ready, nothing happens until onRemoteConfigLoaded
     * calls this again.
     */
    private static void checkForPrestitial() {
        if(canShowAds() && RemoteConfig.isReady() && RemoteConfig.isPrestitialEnabled()
                && Ivory_Java.Instance.Ads.IsInterstitialLoaded("interstitial_1")
                && !sPrestitialDisplayed) {
            // Set before emitting, so a repeated call cannot emit the event a second time.
            sPrestitialDisplayed = true;
            Ivory_Java.Instance.Events.Emit("show_prestitial");
        }
    }

    /**
     * With ads allowed, onCompleted is posted to the main thread from the SDK's callback for the
     * emitted event; for premium users it runs synchronously on the caller's thread, so callers
     * must not assume it is deferred.
     */
    public static void directoryClicked(@Nullable InterstitialCompletionListener listener) {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.Emit("directory_clicked", (eventName, eventData) -> {
                if(listener != null) {
                    runOnMainThread(listener::onCompleted);
                }
            });
        } else if(listener != null) {
            listener.onCompleted();
        }
    }

    /**
     * Exceptions from the SDK are logged rather than thrown, so callers need no try block.
     */
    public static void disableAds() {
        try {
            Ivory_Java.Instance.Ads.Disable();
        } catch (Exception e) {
            Log.e(TAG, "Ivory ERROR: " + e.getMessage());
        }
    }

    /**
     * Same pattern as directoryClicked, with the "file_clicked" event.
     */
    public static void fileClicked(@Nullable InterstitialCompletionListener listener) {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.Emit("file_clicked", (eventName, eventData) -> {
                if(listener != null) {
                    runOnMainThread(listener::onCompleted);
                }
            });
        } else if(listener != null) {
            listener.onCompleted();
        }
    }

    private static View getBannerView() {
        return Ivory_Java.Instance.Ads.GetBannerView(BANNER_NAME);
    }

    /**
     * Registers only for non-premium users; because the listener is one-time, only the first
     * interstitial load triggers a check, and a later one relies on onRemoteConfigLoaded.
     */
    public static void initialize() {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loaded, (eventName, eventData) -> {
                AdsEngine.checkForPrestitial();
            });
        }
    }

    /**
     * Keeps the application context rather than the one passed in, so an Activity given here is
     * not held by the static field.
     */
    public static void initializeEngine(@NonNull Context context) {
        sPrefs = new Prefs(context.getApplicationContext());
    }

    /**
     * Defaults to false when the consent key has never been stored.
     */
    public static boolean isGdprAccepted() {
        return sPrefs.getBoolean("has_gdpr_consent", false);
    }

    /**
     * Gives the listener the "banner_1" view either right away, when the SDK already has it, or
     * from a one-time banner-loaded listener.
     */
    static void loadBanner(@Nullable final BannerLoadListener listener) {
        View view = getBannerView();
        if(view != null) {
            if(listener != null) {
                listener.bannerLoaded(view);
            }
        } else {
            // Wait for the banner to finish loading before handing it to the listener
            Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.ADS_BANNER_Loaded, (eventName, eventData) -> {
                // The loaded event may concern other banners; only data naming this banner leads
                // to a delivery, and the view is looked up again because the first lookup returned
                // null.
                if (eventData.contains(BANNER_NAME)) {
                    if (listener != null) {
                        View bannerView = getBannerView();
                        if (bannerView != null) {
                            listener.bannerLoaded(bannerView);
                        }
                    }
                }
            });
        }
    }

    static void showBanner() {
        Ivory_Java.Instance.Ads.ShowBanner(BANNER_NAME);
    }

    /**
     * Second trigger for the prestitial check, covering interstitials that finished loading before
     * remote config was ready.
     */
    public static void onRemoteConfigLoaded() {
        checkForPrestitial();
    }

    /**
     * Lets SDK callbacks hand listeners to the main looper whatever thread they arrive on.
     */
    private static void runOnMainThread(@NonNull Runnable runnable) {
        if(mainThread == null) {
            mainThread = new Handler(Looper.getMainLooper());
        }
        mainThread.post(runnable);
    }

    /**
     * This and the toolbar methods below follow directoryClicked's pattern and differ only in the
     * event name.
     */
    public static void toolbarButtonBookmarksClicked(@Nullable InterstitialCompletionListener listener) {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.Emit("toolbar_button_bookmarks_clicked", (eventName, eventData) -> {
                if(listener != null) {
                    runOnMainThread(listener::onCompleted);
                }
            });
        } else if(listener != null) {
            listener.onCompleted();
        }
    }

    public static void toolbarButtonFilterClicked(@Nullable InterstitialCompletionListener listener) {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.Emit("toolbar_button_filter_clicked", (eventName, eventData) -> {
                if(listener != null) {
                    runOnMainThread(listener::onCompleted);
                }
            });
        } else if(listener != null) {
            listener.onCompleted();
        }
    }

    public static void toolbarButtonHomeClicked(@Nullable InterstitialCompletionListener listener) {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.Emit("toolbar_button_home_clicked", (eventName, eventData) -> {
                if(listener != null) {
                    runOnMainThread(listener::onCompleted);
                }
            });
        } else if(listener != null) {
            listener.onCompleted();
        }
    }

    public static void toolbarButtonNewClicked(@Nullable InterstitialCompletionListener listener) {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.Emit("toolbar_button_new_clicked", (eventName, eventData) -> {
                if(listener != null) {
                    runOnMainThread(listener::onCompleted);
                }
            });
        } else if(listener != null) {
            listener.onCompleted();
        }
    }

    public static void toolbarButtonPreferencesClicked(@Nullable InterstitialCompletionListener listener) {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.Emit("toolbar_button_preferences_clicked", (eventName, eventData) -> {
                if(listener != null) {
                    runOnMainThread(listener::onCompleted);
                }
            });
        } else if(listener != null) {
            listener.onCompleted();
        }
    }

    public static void toolbarButtonSearchClicked(@Nullable InterstitialCompletionListener listener) {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.Emit("toolbar_button_search_clicked", (eventName, eventData) -> {
                if(listener != null) {
                    runOnMainThread(listener::onCompleted);
                }
            });
        } else if(listener != null) {
            listener.onCompleted();
        }
    }

    public static void toolbarButtonSortClicked(@Nullable InterstitialCompletionListener listener) {
        if(canShowAds()) {
            Ivory_Java.Instance.Events.Emit("toolbar_button_sort_clicked", (eventName, eventData) -> {
                if(listener != null) {
                    runOnMainThread(listener::onCompleted);
                }
            });
        } else if(listener != null) {
            listener.onCompleted();
        }
    }

    public interface InterstitialCompletionListener {
        void onCompleted();
    }

    /**
     * bannerLoaded is only called with a non-null view.
     */
    public interface BannerLoadListener {
        void bannerLoaded(@NonNull View view);
    }
}
