/* Stand-in for the StartApp SDK, used so the app's code can run here; it is not the real SDK. */
package com.startapp.sdk.ads.nativead;

public class NativeAdPreferences {
    private int adsNumber = 1;

    public NativeAdPreferences setAdsNumber(int n) {
        adsNumber = Math.max(1, n);
        return this;
    }

    public int getAdsNumber() {
        return adsNumber;
    }
}
