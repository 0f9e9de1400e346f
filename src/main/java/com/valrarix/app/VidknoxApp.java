/*
 * Turns off the ad SDK's splash screen, then starts AdManager, whose callback schedules an
 * interstitial preload on the main thread three seconds later.
 */
package com.valrarix.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.StartAppAd;

public class VidknoxApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try { StartAppAd.disableSplash(); } catch (Throwable ignored) {}
        AdManager.init(this, () -> new Handler(Looper.getMainLooper()).postDelayed(
                () -> AdManager.preloadInterstitial(this), 3000));
    }
}
