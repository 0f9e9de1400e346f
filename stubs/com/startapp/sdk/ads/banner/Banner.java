/* Stand-in for the StartApp SDK, used so the app's code can run here; it is not the real SDK. */
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.startapp.sdk.adsbase.StartAppSDK;

/** A banner view: once loaded, one solid coloured block with the word "Ad". */
public class Banner extends TextView {
    private BannerListener listener;

    public Banner(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> { if (listener != null) listener.onClick(this); });
    }

    public void setBannerListener(BannerListener l) {
        listener = l;
    }

    /** Answers at once: a placeholder when the SDK was started, a failure otherwise. */
    public void loadAd() {
        if (!StartAppSDK.isInitialized()) {
            if (listener != null) listener.onFailedToReceiveAd(this);
            return;
        }
        setText("Ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x3b, 0x6e, 0xd8));
        if (listener != null) listener.onReceiveAd(this);
    }
}
