/* Stand-in for the StartApp SDK, used so the app's code can run here; it is not the real SDK. */
package com.startapp.sdk.ads.nativead;

import android.content.Context;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.ArrayList;

/** Loads placeholder native ads titled "Ad 1", "Ad 2", ... and answers at once. */
public class StartAppNativeAd extends Ad {
    private static int seq;
    private final ArrayList<NativeAdDetails> ads = new ArrayList<>();

    public StartAppNativeAd(Context context) { }

    public void loadAd(NativeAdPreferences prefs, AdEventListener l) {
        ads.clear();
        if (!StartAppSDK.isInitialized()) {
            errorMessage = "sdk not initialized";
            if (l != null) l.onFailedToReceiveAd(this);
            return;
        }
        int n = prefs == null ? 1 : prefs.getAdsNumber();
        synchronized (StartAppNativeAd.class) {
            for (int i = 0; i < n; i++) ads.add(new NativeAdDetails("Ad " + (++seq), "Placeholder ad"));
        }
        if (l != null) l.onReceiveAd(this);
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return new ArrayList<>(ads);
    }
}
