/*
 * Forwards analytics events to Crashlytics Answers as custom events through one shared instance,
 * and drops them silently while Fabric is not initialized.
 */
package com.valdaza.file.manager.util;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

public class AnswersLogger implements Analytics.EventLogger {

    private static final AnswersLogger INSTANCE = new AnswersLogger();

    private AnswersLogger() {
    }

    public static AnswersLogger getInstance() {
        return INSTANCE;
    }

    @Override
    public void log(@NonNull String eventName, @Nullable Bundle eventParams) {
        if (Fabric.isInitialized()) {
            CustomEvent event = new CustomEvent(eventName);
            if (eventParams != null) {
                for (String key : eventParams.keySet()) {
                    // Each bundle value becomes a string through String.valueOf, so a null value
                    // is sent as "null".
                    event.putCustomAttribute(key, String.valueOf(eventParams.get(key)));
                }
            }
            Answers.getInstance().logCustom(event);
        }
    }
}
