/*
 * Starts the Ivory SDK in a fixed order: the consent request first, and the module set-up and the
 * remote config only from inside its callback.
 */
package com.valdaza.file.manager.util;

import androidx.annotation.NonNull;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.valdaza.file.manager.config.RemoteConfig;

/**
 * Start-up of the Ivory SDK: consent first, then the SDK modules.
 */
public final class IvoryHelper {

    private IvoryHelper() {
    }

    /**
     * Requests the user's ad consent, then initializes the SDK modules and loads the remote config.
     * The callback runs once all are done.
     */
    public static void requestConsentAndInitializeModules(@NonNull final Runnable onInitialized) {
        Ivory_Java.Instance.Consents.RequestConsent(() -> {
            // The modules are started only inside the consent callback, never before the user's
            // answer.
            Ivory_Java.Instance.InitializeModules();
            RemoteConfig.load();
            // The caller's callback runs last, after the calls to InitializeModules and
            // RemoteConfig.load.
            onInitialized.run();
        });
    }
}
