package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's form listener, under the names the app calls: a() when the form
 * has loaded, b() when it is shown. Every callback does nothing until overridden.
 */
public abstract class ConsentFormListener {
    public void a() {
    }

    public void b() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
