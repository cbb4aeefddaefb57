// Stand-in for the Google Mobile Ads SDK, which is not served in a usable form (see README).
package com.google.android.gms.ads;

import java.util.regex.Pattern;

/** A request for an ad; only a well-formed ad unit id (ca-app-pub-N/N) can be filled. */
public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private AdRequest() {}

    /** The error a load of this request for adUnitId ends in, or null when it is filled. */
    public LoadAdError validate(String adUnitId) {
        if (adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches()) return null;
        return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: " + adUnitId);
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
