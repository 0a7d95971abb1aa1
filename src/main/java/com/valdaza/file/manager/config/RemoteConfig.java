/*
 * Holds a static, string-keyed table of the ad and upgrade-dialog settings. The defaults are built
 * once when the class loads. load() copies them into the live table and only then notifies
 * AdsEngine, so isReady() is already true when the engine is called back. Every getter reads
 * through getString, which falls back to the defaults while the live table is still null. Values
 * are stored as strings and each getter parses its own.
 */
package com.valdaza.file.manager.config;

import com.valdaza.file.manager.ads.AdsEngine;
import com.valdaza.file.manager.billing.BillingConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings the publisher can change without an update: the prestitial ad and the upgrade dialog's
 * content. This build has no remote source, so {@link #load()} takes the built-in defaults; until
 * then the getters answer the defaults too.
 */
public final class RemoteConfig {

    private static final String KEY_PRESTITIAL_ENABLED = "prestitial_enabled";
    private static final String KEY_UPDATE_DIALOG_ICON = "update_dialog_icon";
    private static final String KEY_UPDATE_DIALOG_TITLE = "update_dialog_title";
    private static final String KEY_UPDATE_DIALOG_MESSAGE = "update_dialog_message";
    private static final String KEY_UPDATE_DIALOG_BUTTON_TEXT = "update_dialog_button_text";
    private static final String KEY_UPDATE_DIALOG_PRODUCT_ID = "update_dialog_product_id";

    /**
     * Keyed by the KEY_ constants and only written in the static block below.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put(KEY_PRESTITIAL_ENABLED, "true");
        // No icon URL: the dialog keeps the app icon from its layout.
        DEFAULTS.put(KEY_UPDATE_DIALOG_ICON, "");
        DEFAULTS.put(KEY_UPDATE_DIALOG_TITLE, "Go ad-free");
        DEFAULTS.put(KEY_UPDATE_DIALOG_MESSAGE,
                "Remove all ads from Root Browser with a one-time purchase.");
        DEFAULTS.put(KEY_UPDATE_DIALOG_BUTTON_TEXT, "Upgrade");
        // The product id is read from BillingConstants once, when this class is initialised.
        DEFAULTS.put(KEY_UPDATE_DIALOG_PRODUCT_ID, BillingConstants.getInAppPurchaseProductId());
    }

    /** The loaded values; null until {@link #load()}. */
    private static Map<String, String> sValues;

    private RemoteConfig() {
    }

    /**
     * Loads the values (the built-in defaults) and tells the ads engine, which waits for them
     * before a prestitial.
     */
    public static void load() {
        // A copy, so DEFAULTS stays as built whatever happens to the live table.
        sValues = new HashMap<>(DEFAULTS);
        // Called after sValues is set, so a check of isReady() from the engine sees true.
        AdsEngine.onRemoteConfigLoaded();
    }

    public static boolean isReady() {
        // True once load() has run; the getters answer even before that.
        return sValues != null;
    }

    public static boolean isPrestitialEnabled() {
        // parseBoolean gives true only for "true" in any case; any other text, or a missing key
        // (null), gives false.
        return Boolean.parseBoolean(getString(KEY_PRESTITIAL_ENABLED));
    }

    /** @return the icon's URL, or an empty string for none. */
    public static String getUpdateDialogIcon() {
        return getString(KEY_UPDATE_DIALOG_ICON);
    }

    public static String getUpdateDialogTitle() {
        return getString(KEY_UPDATE_DIALOG_TITLE);
    }

    public static String getUpdateDialogMessage() {
        return getString(KEY_UPDATE_DIALOG_MESSAGE);
    }

    public static String getUpdateDialogButtonText() {
        return getString(KEY_UPDATE_DIALOG_BUTTON_TEXT);
    }

    /** @return the product the dialog's action button buys. */
    public static String getUpdateDialogProductId() {
        return getString(KEY_UPDATE_DIALOG_PRODUCT_ID);
    }

    private static String getString(String key) {
        // Before load() the defaults answer; a key found in neither map gives null.
        Map<String, String> values = sValues != null ? sValues : DEFAULTS;
        return values.get(key);
    }
}
