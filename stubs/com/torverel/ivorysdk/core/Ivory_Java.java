package com.torverel.ivorysdk.core;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Ivory ad SDK (not served by any Maven repository). No ad ever loads: no
 * interstitial or banner is available and the ad-load events are never emitted. Events.Emit calls
 * its listener back at once, so the caller's action goes on; consent and module start-up complete
 * at once. Only the members the app calls.
 */
public final class Ivory_Java {

    public static final Ivory_Java Instance = new Ivory_Java();

    public final AdsModule Ads = new AdsModule();
    public final EventsModule Events = new EventsModule();
    public final ConsentsModule Consents = new ConsentsModule();

    private Ivory_Java() {
    }

    /** Starts the SDK modules; the stand-in has none to start. */
    public void InitializeModules() {
    }

    /** Events the SDK emits itself. */
    public static final class SystemEvents {
        public static final String ADS_INTERSTITIAL_Loaded = "sys_ads_interstitial_loaded";
        public static final String ADS_BANNER_Loaded = "sys_ads_banner_loaded";

        private SystemEvents() {
        }
    }

    /** Called with the event's name and its data (never null). */
    public interface EventListener {
        void invoke(String eventName, String eventData);
    }

    public static final class AdsModule {
        public boolean IsInterstitialLoaded(String name) {
            return false;
        }

        /** @return the loaded banner's view; null, as no banner loads. */
        public View GetBannerView(String name) {
            return null;
        }

        public void ShowBanner(String name) {
        }

        /** Turns all ads off; none ever load here. */
        public void Disable() {
        }
    }

    public static final class EventsModule {
        private final Map<String, List<EventListener>> mOneTimeListeners = new HashMap<>();

        public void Emit(String eventName) {
            Emit(eventName, null);
        }

        /**
         * Hands the event to the listeners waiting for it, then calls the given listener back
         * at once (no ad is shown in between).
         */
        public void Emit(String eventName, EventListener listener) {
            List<EventListener> waiting = mOneTimeListeners.remove(eventName);
            if (waiting != null) {
                for (EventListener l : waiting)
                    l.invoke(eventName, "");
            }
            if (listener != null)
                listener.invoke(eventName, "");
        }

        /** The listener is called on the next emission of the event only. */
        public void AddOneTimeListener(String eventName, EventListener listener) {
            List<EventListener> list = mOneTimeListeners.get(eventName);
            if (list == null) {
                list = new ArrayList<>();
                mOneTimeListeners.put(eventName, list);
            }
            list.add(listener);
        }
    }

    public static final class ConsentsModule {
        /** Asks for the user's ad consent; the stand-in has no form and calls back at once. */
        public void RequestConsent(Runnable onDone) {
            onDone.run();
        }
    }
}
