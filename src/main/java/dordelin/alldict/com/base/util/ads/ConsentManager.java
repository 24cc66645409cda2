/*
 * Checks the user's ad consent status as soon as it is constructed. For users the consent library
 * places in the EEA or an unknown region, it either builds a non-personalized ad request or shows
 * the consent form. requestConsentInfo drives the flow: its callback picks showConsentForm or
 * loadNonPersonalizedAds, and the form's close callback may then open the policy link or take the
 * non-personalized path. The link passed to the constructor decides whether an ad-free choice is
 * offered, while the form is built with the privacy-policy URL from resources. Update and form
 * errors are ignored.
 */
package dordelin.alldict.com.base.util.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.prodict.ptes.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    private Context context;
    private ConsentForm form;
    private String policyUrl;
    /**
     * True when a policy link was given; it decides whether the form offers the ad-free option.
     */
    private boolean hasPolicyUrl;

    public ConsentManager(Context context, String policyUrl) {
        this.context = context;
        this.hasPolicyUrl = policyUrl != null;
        this.policyUrl = policyUrl;


        requestConsentInfo();
    }

    /**
     * Builds a form offering personalized and non-personalized ads, plus ad-free only when a
     * policy link exists, then loads it; the form is shown asynchronously, from
     * onConsentFormLoaded.
     */
    private void showConsentForm() {
        ConsentForm.Builder builder = new ConsentForm.Builder(context, getPrivacyPolicyUrl())
                .withListener(new ConsentFormListener() {
                    /**
                     * Called when a consent form has successfully loaded.
                     */
                    @Override
                    public void onConsentFormLoaded() {
                        form.show();  // Display consent form.
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                    }


                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing ad-free opens the policy link; a non-personalized choice builds
                        // the matching request, and a personalized choice needs no further step
                        // here.
                        if (userPrefersAdFree) {
                            openPolicyUrl();
                        } else {
                            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                loadNonPersonalizedAds();
                            }
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {}
                }).withPersonalizedAdsOption().withNonPersonalizedAdsOption();
        if (hasPolicyUrl)
            builder.withAdFreeOption();
        // form is assigned before load(), so the loaded callback can call form.show() on it.
        form = builder.build();
        form.load();
    }

    /**
     * Reads the URL from resources; if it is malformed this returns null, and that null is handed
     * straight to the form builder.
     */
    private URL getPrivacyPolicyUrl() {
        URL url = null;
        try {
            url = new URL(context.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    private void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        String[] publisherIds = {context.getString(R.string.admob_id)};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        loadNonPersonalizedAds();
                    } else if (consentStatus != ConsentStatus.PERSONALIZED) {
                        showConsentForm();
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    private void openPolicyUrl() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(policyUrl));
        context.startActivity(intent);
    }

    /**
     * Builds an ad request with an extras bundle attached for the AdMob adapter.
     */
    private void loadNonPersonalizedAds() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        adRequestBuilder.build();
    }
}
