/* Stand-in for the StartApp SDK, used so the app's code can run here; it is not the real SDK. */
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

/**
 * A full-screen ad (interstitial or rewarded). Loading answers at once; showing puts one solid
 * block with the word "Ad" over the activity and reports displayed, completed and hidden at once.
 * The block itself goes away when tapped or after two seconds.
 */
public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    private static volatile boolean splash = true;
    private VideoListener videoListener;
    private AdMode mode;
    private boolean loaded;

    public StartAppAd(Context context) { }

    public static void disableSplash() {
        splash = false;
    }

    public void setVideoListener(VideoListener l) {
        videoListener = l;
    }

    public void loadAd(AdMode mode, AdEventListener l) {
        this.mode = mode;
        loaded = StartAppSDK.isInitialized();
        errorMessage = loaded ? null : "sdk not initialized";
        if (l == null) return;
        if (loaded) l.onReceiveAd(this);
        else l.onFailedToReceiveAd(this);
    }

    public boolean isReady() {
        return loaded;
    }

    /** Shows the loaded ad once; false (and adNotDisplayed) when nothing is loaded. */
    public boolean showAd(Activity activity, AdDisplayListener l) {
        View root = activity == null ? null : activity.findViewById(android.R.id.content);
        if (!loaded || !(root instanceof ViewGroup)) {
            errorMessage = loaded ? "no activity" : "not loaded";
            if (l != null) l.adNotDisplayed(this);
            return false;
        }
        loaded = false;
        TextView v = new TextView(activity);
        v.setText("Ad");
        v.setTextSize(48);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(mode == AdMode.REWARDED_VIDEO ? Color.rgb(0x8e, 0x3b, 0xd8) : Color.rgb(0xd8, 0x6e, 0x3b));
        ViewGroup g = (ViewGroup) root;
        g.addView(v, new ViewGroup.LayoutParams(-1, -1));
        Runnable close = () -> { if (v.getParent() == g) g.removeView(v); };
        v.setOnClickListener(x -> close.run());
        v.postDelayed(close, 2000);
        if (l != null) l.adDisplayed(this);
        if (mode == AdMode.REWARDED_VIDEO && videoListener != null) videoListener.onVideoCompleted();
        if (l != null) l.adHidden(this);
        return true;
    }
}
