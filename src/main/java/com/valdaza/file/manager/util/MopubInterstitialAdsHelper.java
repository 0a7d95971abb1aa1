/*
 * Loads and shows MoPub interstitials picked by screen orientation and a tablet flag, and
 * rate-limits them with limits from Firebase Remote Config. initAds must run before anything else,
 * since it sets spref, isTablet and the remote config that canShowAd and interstitialClosed read,
 * then preloads one ad. showInterstitial shows whichever loaded ad is ready; on dismissal a
 * timestamp and a counter are stored in SharedPreferences, the next ad is preloaded and the
 * one-shot completion listener fires. canShowAd checks those stored timestamps against a minimum
 * gap and an hourly count.
 */
package com.valdaza.file.manager.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jrummyapps.rootbrowser.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MopubInterstitialAdsHelper {

    private Activity mHostActivity;

    /**
     * Only the field for the orientation at preload time is replaced; after a rotation both can be
     * non-null, and showInterstitial then handles each one.
     */
    private MoPubInterstitial moPubLandscapeInterstitial;
    private MoPubInterstitial moPubPortraitInterstitial;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static final String LOGTAG = "InterstitialAdsHelper";
    /**
     * Preference key for the set of show times, stored as millisecond strings.
     */
    private static final String INTERSTITAL_SHOWING_TIME = "showing_time";
    /**
     * Preference key for the running count of dismissed ads; it only grows.
     */
    private static final String INTERSTITAL_SHOWING_COUNT = "showing_count";
    private SharedPreferences spref;
    /**
     * One-shot callback, cleared after a dismissal or after the no-ad path in showInterstitial.
     */
    private InterstitialCompleteListener listener;
    private boolean isTablet;

    public interface InterstitialCompleteListener
    {
        void onComplete();
    }

    public MopubInterstitialAdsHelper(Activity activity) {
        mHostActivity = activity;
    }

    /**
     * No fetch is made here, so canShowAd reads the XML defaults or values already activated;
     * "count_in_hour" and "between_time_in_sec" must parse as ints there.
     */
    private void initRemoteConfig() {
        FirebaseApp.initializeApp(mHostActivity);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.defaults);
    }

    /**
     * Runs on every dismissal: the time set grows by one entry and is never pruned, and the count
     * goes up by one.
     */
    private void interstitialClosed()
    {
        preloadNewInterstitial();

        // Copy the stored set, the instance returned by getStringSet must not be modified
        Set<String> hourDate = new HashSet<String>(spref.getStringSet(INTERSTITAL_SHOWING_TIME, new HashSet<String>()));
        int count = spref.getInt(INTERSTITAL_SHOWING_COUNT, 0);
        String currentTime = String.valueOf(System.currentTimeMillis());
        hourDate.add(currentTime);
        spref.edit().putStringSet(INTERSTITAL_SHOWING_TIME, hourDate).apply();
        spref.edit().putInt(INTERSTITAL_SHOWING_COUNT, ++count).apply();
    }

    private MoPubInterstitial.InterstitialAdListener mInterstitalListener = new MoPubInterstitial.InterstitialAdListener() {


        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            Log.d(LOGTAG, "AS-I-F ::: PRELOAD READY");
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            Log.d(LOGTAG, "AS-I-F ::: FAILED_TO_LOAD");
        }

        // A view is counted when the ad is shown, not when it is preloaded.
        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            trackInterstital();
        }

        // A click reloads the same interstitial so it can be shown again.
        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            // Load the next interstitial ad.
            interstitial.load();
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {

            Log.d(LOGTAG, "AS-I-DISMISS");
            interstitialClosed();
            // Exceptions from the callback are caught so the listener is still cleared below.
            if (listener != null)
            {
                try
                {
                    listener.onComplete();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            listener = null;
        }
    };

    /**
     * An orientation that is neither portrait nor landscape loads nothing and leaves both fields
     * as they were.
     */
    private void preloadNewInterstitial() {
        String AD_UNIT_ID_PORTRAIT = "";
        String AD_UNIT_ID_LANDSCAPE = "";

        if (mHostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isTablet) {
                AD_UNIT_ID_PORTRAIT = "YOUR_TABLET_PORTRAIT_AD_UNIT_ID";
            } else {
                AD_UNIT_ID_PORTRAIT = "YOUR_PHONE_PORTRAIT_AD_UNIT_ID";
            }
            moPubPortraitInterstitial = new MoPubInterstitial(mHostActivity, AD_UNIT_ID_PORTRAIT);
            moPubPortraitInterstitial.setInterstitialAdListener(mInterstitalListener);
            moPubPortraitInterstitial.load();
        } else if (mHostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (isTablet) {
                AD_UNIT_ID_LANDSCAPE = "YOUR_TABLET_LANDSCAPE_AD_UNIT_ID";
            } else {
                AD_UNIT_ID_LANDSCAPE = "YOUR_PHONE_LANDSCAPE_AD_UNIT_ID";
            }
            moPubLandscapeInterstitial = new MoPubInterstitial(mHostActivity, AD_UNIT_ID_LANDSCAPE);
            moPubLandscapeInterstitial.setInterstitialAdListener(mInterstitalListener);
            moPubLandscapeInterstitial.load();
        }
    }

    private void trackInterstital()
    {
        Log.d(LOGTAG, "Track interstital");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Interstitial Ad");
        FirebaseAnalytics.getInstance(mHostActivity).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Times are sorted newest first, skipping entries that do not parse as numbers, and no entries
     * means true. The first check blocks if the newest show is under between_time_in_sec old; the
     * second, once more than count_in_hour - 1 ads were counted, blocks if the count_in_hour-th
     * newest show is under an hour old. Example: count_in_hour 3, gap 60, count 5, newest 120 s
     * ago passes the gap; index 2 is the third newest, and if that was 30 minutes ago, three ads
     * fell within the hour, so false.
     */
    public boolean canShowAd()
    {
        Set<String> hourTimesSet = spref.getStringSet(INTERSTITAL_SHOWING_TIME, new HashSet<String>());
        List<Long> hourDates = new ArrayList<>();
        for (String hourDateString:hourTimesSet)
        {
            try {
                Long hourDate = Long.valueOf(hourDateString);
                hourDates.add(hourDate);
            }
            catch (Exception e)
            {

            }
        }
        Collections.sort(hourDates, new Comparator<Long>() {
            @Override
            public int compare(Long time1, Long time2) {

                if (time1 > time2) return -1;
                else if (time1 == time2) return 0;
                else return 1;
            }
        });
        List<String> hourDatesString = new ArrayList<>();
        for (Long longTimes:hourDates)
        {
            hourDatesString.add(String.valueOf(longTimes));
        }
        int displayCount = spref.getInt(INTERSTITAL_SHOWING_COUNT, 0);

        if (hourDatesString.isEmpty())
            return true;
        // Seconds since the newest recorded show.
        int lastTime = (int) ((System.currentTimeMillis() - Long.valueOf(hourDatesString.get(0)))/1000);
        int countInHour = Integer.valueOf(mFirebaseRemoteConfig.getString("count_in_hour"));
        int bTimeinSec = Integer.valueOf(mFirebaseRemoteConfig.getString("between_time_in_sec"));
        int countIndex = countInHour - 1;
        if (lastTime < bTimeinSec)
            return false;
        // Below the hourly count index 0 is used, but the check below then fails on displayCount,
        // so the result is true.
        countIndex = displayCount > countIndex?countIndex:0;
        long currentTimeDiff = System.currentTimeMillis() - Long.valueOf(hourDatesString.get(countIndex));
        // 1000*60*60 is one hour in milliseconds.
        if (displayCount > countInHour - 1 && currentTimeDiff < (1000*60*60))
            return false;
        return true;
    }

    /**
     * Preferences and remote config must be ready before the first preload and before any call to
     * canShowAd.
     */
    public void initAds()
    {
        spref = PreferenceManager.getDefaultSharedPreferences(mHostActivity);
        isTablet = mHostActivity.getResources().getBoolean(R.bool.is_tablet);
        initRemoteConfig();
        preloadNewInterstitial();
    }

    public void setListener(InterstitialCompleteListener completeListener)
    {
        this.listener = completeListener;
    }

    /**
     * An ad that is not ready gets a load request instead, and the listener stays set until a
     * later dismissal. Only when neither ad exists is one preloaded and the listener fired at
     * once.
     */
    public void showInterstitial() {

        if (moPubPortraitInterstitial != null)
        {
            if (moPubPortraitInterstitial.isReady())
            {
                moPubPortraitInterstitial.show();
            }
            else
            {
                moPubPortraitInterstitial.load();
            }
        }
        if (moPubLandscapeInterstitial != null)
        {
            if (moPubLandscapeInterstitial.isReady())
            {
                moPubLandscapeInterstitial.show();
            }
            else
            {
                moPubLandscapeInterstitial.load();
            }
        }
        if (moPubPortraitInterstitial == null && moPubLandscapeInterstitial == null)
        {
            preloadNewInterstitial();
            if (listener != null)
            {
                try
                {
                    listener.onComplete();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            listener = null;
        }
    }
}
