/*
 * Decides when ads may be requested, based on MoPub SDK state and stored GDPR consent. setup()
 * initializes MoPub unless it is already initialized and consent is stored; after initialization,
 * stored consent reports success at once, otherwise checkGDPR asks the Google consent library
 * where the user is. Outside the EEA consent is stored automatically; elsewhere a non-cancelable
 * dialog asks for it. Every success path ends in AdsListener.onAdsSuccess, and consent lives in
 * default SharedPreferences under the "CONSENT" key.
 */
package com.valdaza.file.manager.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.jrummyapps.rootbrowser.BuildConfig;
import com.jrummyapps.rootbrowser.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.onesignal.OneSignal;

public class AdsProvider {

    private Activity mActivity;
    private AdsListener mAdsListener;
    SharedPreferences prefs;

    /**
     * Preference key for the consent flag; checkGDPR and the dialog write it, the constructor
     * reads it.
     */
    private String consent = "CONSENT";
    PersonalInfoManager personalInfoManager;

    /**
     * Read once in the constructor; later writes to the preference do not change it, so only a new
     * AdsProvider sees them.
     */
    private boolean isConsent;

    public AdsProvider(Activity activity, AdsListener adsListener) {

        this.mActivity = activity;
        this.mAdsListener = adsListener;
        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
        personalInfoManager = MoPub.getPersonalInformationManager();
        isConsent = prefs.getBoolean(consent, false);

    }

    public interface AdsListener {
        void onAdsSuccess();
    }

    private void checkGDPR() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(mActivity.getBaseContext());
        // Only the first configured publisher ID is sent with the consent request.
        String[] publisherIds = {BuildConfig.PUBLISHER_IDS[0]};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation consentInformation = ConsentInformation.getInstance(mActivity.getBaseContext());
                // In the EEA or an unknown region only UNKNOWN status opens the dialog; a
                // PERSONALIZED or NON_PERSONALIZED status reaches neither the dialog nor the
                // listener here.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        showGDPRDialog();
                    }
                } else {
                    Log.i("Ads", "User is not in EU");
                    // The flag is written only when a listener is present.
                    if (mAdsListener != null)
                    {
                        prefs.edit().putBoolean(consent, true).apply();
                        mAdsListener.onAdsSuccess();
                    }
                }
            }

            // On failure the error text is shown as a toast and the listener is not called.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Toast.makeText(mActivity.getBaseContext(), errorDescription, Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void showGDPRDialog() {

        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setTitle(mActivity.getString(R.string.gdpr_consent_dialog_title));
        alert.setMessage(Html.fromHtml(mActivity.getString(R.string.gdpr_consent_dialog_msg)));

        alert.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.gdpr_consent_positive_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ConsentInformation consentInformation = ConsentInformation.getInstance(mActivity.getBaseContext());
                        // The positive button grants consent to the consent library, MoPub when
                        // its manager exists, and OneSignal, then stores the flag.
                        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);

                        if (personalInfoManager != null) {
                            personalInfoManager.grantConsent();
                        }
                        OneSignal.provideUserConsent(true);
                        prefs.edit().putBoolean(consent, true).apply();
                        if (mAdsListener != null)
                            mAdsListener.onAdsSuccess();
                    }
                });
        // Not cancelable, so the positive button is the only way to close the dialog and go on to
        // onAdsSuccess.
        alert.setCancelable(false);
        alert.show();
        // The message view exists only after show(); LinkMovementMethod makes links in the HTML
        // message clickable.
        TextView msgTxt = (TextView) alert.findViewById(android.R.id.message);
        msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setup() {

        // An initialized SDK plus stored consent reports success without initializing again or
        // checking consent.
        if (MoPub.isSdkInitialized() && isConsent) {
            if (mAdsListener != null)
                mAdsListener.onAdsSuccess();
            return;
        }

        String MY_AD_UNIT_ID = "YOUR_MOPUB_SDK_AD_UNIT_ID";
        final SdkConfiguration sdkConfiguration;

        sdkConfiguration = new SdkConfiguration.Builder(MY_AD_UNIT_ID).build();
        // Initialization is asynchronous; the consent check waits for this callback.
        MoPub.initializeSdk(mActivity, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // SDK initialization is complete, so you can now request ads.
                if (!isConsent)
                    checkGDPR();
                else if (mAdsListener != null)
                    mAdsListener.onAdsSuccess();
            }
        });


    }
}
