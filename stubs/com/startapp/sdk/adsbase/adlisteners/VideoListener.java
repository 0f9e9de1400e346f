/* Stand-in for the StartApp SDK, used so the app's code can run here; it is not the real SDK. */
package com.startapp.sdk.adsbase.adlisteners;

/** Told when a rewarded video has played to the end. */
public interface VideoListener {
    void onVideoCompleted();
}
