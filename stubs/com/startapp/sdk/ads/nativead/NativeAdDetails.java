/* Stand-in for the StartApp SDK, used so the app's code can run here; it is not the real SDK. */
package com.startapp.sdk.ads.nativead;

import android.content.Context;
import android.view.View;

/** One native ad: plain text the app draws itself, plus impression and click reporting. */
public class NativeAdDetails {
    private final String title, description;
    private View view;
    private boolean impressionSent;
    private int clicks;

    NativeAdDetails(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Taps on the view count as clicks on this ad. */
    public void registerViewForInteraction(View v) {
        unregisterView();
        view = v;
        v.setOnClickListener(x -> sendClick(x.getContext()));
    }

    public void unregisterView() {
        if (view != null) view.setOnClickListener(null);
        view = null;
    }

    public void sendImpression(Context context) {
        impressionSent = true;
    }

    /** The placeholder has no landing page; the click is only counted. */
    public void sendClick(Context context) {
        clicks++;
    }

    public boolean isImpressionSent() {
        return impressionSent;
    }

    public int getClicks() {
        return clicks;
    }
}
