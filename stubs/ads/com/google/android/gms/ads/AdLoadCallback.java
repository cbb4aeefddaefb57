// Stand-in for the Google Mobile Ads SDK, which is not served in a usable form (see README).
package com.google.android.gms.ads;

/** Callback of a full-screen ad's load; answered on the main thread. */
public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}

    /** Loads ad for adUnitId with request and answers this callback. */
    public void answer(AdRequest request, String adUnitId, T ad) {
        LoadAdError error = request.validate(adUnitId);
        MobileAds.runOnMainThread(() -> {
            if (error == null) onAdLoaded(ad); else onAdFailedToLoad(error);
        });
    }
}
