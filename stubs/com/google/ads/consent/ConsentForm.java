package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

/**
 * Stand-in for the consent SDK's consent form, under the names the app calls: a plain dialog
 * with one button per offered option. The choice is stored on this device and reported to the
 * listener.
 */
public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /** Loads the form; without a privacy policy URL it reports an error instead. */
    public void a() {
        if (builder.policyUrl == null) {
            builder.listener.onConsentFormError("No privacy policy URL");
        } else {
            builder.listener.a();
        }
    }

    /** Shows the form. */
    public void b() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
                .setTitle("Ads")
                .setMessage("How may ads be shown? Privacy policy: " + builder.policyUrl)
                .setCancelable(false);
        if (builder.personalized) {
            dialog.setPositiveButton("Personalized ads", (d, which) -> close(ConsentStatus.PERSONALIZED, false));
        }
        if (builder.nonPersonalized) {
            dialog.setNegativeButton("Non-personalized ads", (d, which) -> close(ConsentStatus.NON_PERSONALIZED, false));
        }
        if (builder.adFree) {
            dialog.setNeutralButton("Ad-free", (d, which) -> close(ConsentStatus.UNKNOWN, true));
        }
        dialog.show();
        builder.listener.b();
    }

    private void close(ConsentStatus status, boolean adFree) {
        ConsentInformation.getInstance(builder.context).setConsentStatus(status);
        builder.listener.onConsentFormClosed(status, adFree);
    }

    public static class Builder {
        private final Context context;
        private final URL policyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL policyUrl) {
            this.context = context;
            this.policyUrl = policyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Offers personalized ads. */
        public Builder d() {
            personalized = true;
            return this;
        }

        /** Offers non-personalized ads. */
        public Builder c() {
            nonPersonalized = true;
            return this;
        }

        /** Offers the ad-free option. */
        public Builder b() {
            adFree = true;
            return this;
        }

        /** Builds the form. */
        public ConsentForm a() {
            return new ConsentForm(this);
        }
    }
}
