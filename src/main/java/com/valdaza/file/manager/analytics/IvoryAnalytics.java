/*
 * Forwards app analytics events to the Ivory SDK, turning an optional Bundle of parameters into a
 * JSON string by way of a Map. One lazily created instance serves as the Analytics.EventLogger;
 * when no JSON comes out, the event is logged by name alone.
 */
package com.valdaza.file.manager.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.impl.sdk.utils.BundleUtils;
import com.valdaza.file.manager.util.Analytics;
import com.torverel.ivorysdk.core.Ivory_Java;

import java.util.Map;

import org.json.JSONObject;

public class IvoryAnalytics implements Analytics.EventLogger {

    private static final String TAG = "IvoryAnalytics";

    private static IvoryAnalytics sInstance;

    private IvoryAnalytics() {

    }

    /**
     * Any failure while building the JSON yields null instead of an exception, and log treats null
     * as no parameters.
     */
    private String bundleToJson(Bundle bundle) {
        Map<String, Object> map = BundleUtils.toMap(bundle);
        try {
            return new JSONObject(map).toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Checks again inside the lock, so two threads that both saw null do not both create an
     * instance.
     */
    public static IvoryAnalytics getInstance() {
        if (sInstance == null) {
            synchronized (IvoryAnalytics.class) {
                if (sInstance == null) {
                    sInstance = new IvoryAnalytics();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void log(@NonNull String event, @Nullable Bundle bundle) {
        // Replaced by an empty Bundle so bundleToJson never receives null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        String json = bundleToJson(bundle);
        // Null or empty JSON falls back to the LogEvent overload without parameters.
        if (TextUtils.isEmpty(json)) {
            Ivory_Java.Instance.Analytics.LogEvent(event);
        } else {
            Ivory_Java.Instance.Analytics.LogEvent(event, json);
        }
    }
}
