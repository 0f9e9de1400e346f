/* Stand-in for the StartApp SDK, used so the app's code can run here; it is not the real SDK. */
package com.startapp.sdk.adsbase;

import android.content.Context;

/** Remembers that init ran and whether test ads are on; no network. */
public class StartAppSDK {
    private static volatile boolean initialized;
    private static volatile boolean testAds;

    public static void init(Context context, String appId, boolean returnAds) {
        if (context == null || appId == null || appId.isEmpty())
            throw new IllegalArgumentException("context and appId needed");
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setTestAdsEnabled(boolean on) {
        testAds = on;
    }

    public static boolean isTestAdsEnabled() {
        return testAds;
    }
}
