/*
 * Static ad logic over the StartApp SDK, called by AdManagerPlugin, VidknoxApp and BrowserActivity.
 * init starts the SDK once; one interstitial is kept preloaded for showInterstitial and the
 * download gate; rewarded ads load when asked. Native ads get ids that the page uses to report
 * shown, click and release, and hits lays a tap target for each over the page at the rectangle the
 * page gives. The banner sits at the bottom of the main screen above a given offset, or fills the
 * browser's ad bar. The test-ads and ad-free-until settings persist; while ad-free no ad shows.
 * The last* fields keep each format's last outcome for status().
 */
package com.valrarix.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class AdManager {

    /**
     * Told whether the main-screen banner shows: visible with its height in pixels once it shows,
     * false with 0 when it is hidden or removed.
     */
    interface BannerState { void changed(boolean visible, int heightPx); }
    interface Result { void done(boolean ok); }
    /**
     * Receives the array of {id, title, description} objects, or an empty array when ads are off,
     * the SDK is not ready or the load fails.
     */
    interface Natives { void loaded(JSArray ads); }

    static final String APP_ID = "YOUR_APP_ID";
    /**
     * Name of the private preferences file that holds test_ads and ad_free_until.
     */
    private static final String PREFS = "valrarix_ads";
    /**
     * Banner height in dp, turned into pixels with the display density; for example, 50 dp at
     * density 3.0 is 150 px.
     */
    private static final int BANNER_DP = 50;

    static volatile BannerState bannerState;
    /**
     * Starts as "off", becomes "ready" after a successful SDK init, or becomes "failed: " plus the
     * exception message; isReady and the early-return reasons read it.
     */
    static volatile String sdkState = "off";
    static volatile String lastBanner = "", lastNative = "", lastFull = "", lastReward = "";
    /**
     * Set true once a rewarded ad is displayed, and reset at the start of each showRewarded call.
     */
    static volatile boolean rewardShown;

    /**
     * The preloaded interstitial. It is set only when a load succeeds, and cleared when it is
     * taken for display or when the test-ads setting changes.
     */
    private static StartAppAd interstitial;
    private static Banner banner;
    /**
     * Counter behind the native ids "n1", "n2" and so on; it only rises, so an id is not reused
     * within a process.
     */
    private static int nativeSeq;
    /**
     * Native ads by id, kept from loadNative until nativeRelease removes them; reads and writes go
     * through synchronized (natives).
     */
    private static final Map<String, NativeAdDetails> natives = new HashMap<>();
    /**
     * The tap-target view for each native id; this map is only touched inside runOnUiThread
     * blocks.
     */
    private static final Map<String, View> hitViews = new HashMap<>();

    private AdManager() {}

    private static SharedPreferences sp(Context c) {
        // The application context makes any activity or service context reach the same preferences
        // file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Initializes the SDK once per successful start. A later call while ready only runs done; a
     * call after a failure tries again. On failure done is not run.
     */
    static void init(Context c, Runnable done) {
        if (!isReady()) {
            try {
                StartAppSDK.init(c.getApplicationContext(), APP_ID, false);
                // Applies the saved test-ads choice straight after init, so the first requests
                // already follow it.
                StartAppSDK.setTestAdsEnabled(testAds(c));
                sdkState = "ready";
            } catch (Throwable t) {
                sdkState = "failed: " + t.getMessage();
                return;
            }
        }
        // done runs on the calling thread, either after a fresh init or at once when the SDK was
        // already ready.
        if (done != null) done.run();
    }

    static boolean isReady() {
        return "ready".equals(sdkState);
    }

    /**
     * Builds one line such as "sdk ready, test ads, interstitial loaded, banner showing, 2
     * native"; the test-ads and banner parts drop out when they are off.
     */
    static String status() {
        // Reads the field once, so the null check and isReady look at the same ad.
        StartAppAd ad = interstitial;
        return "sdk " + sdkState + (StartAppSDK.isTestAdsEnabled() ? ", test ads" : "")
                + (ad != null && ad.isReady() ? ", interstitial loaded" : ", no interstitial")
                + (banner != null && banner.getVisibility() == View.VISIBLE ? ", banner showing" : "")
                + ", " + natives.size() + " native";
    }

    static boolean testAds(Context c) {
        return sp(c).getBoolean("test_ads", false);
    }

    static void setTestAds(Activity a, boolean on) {
        sp(a).edit().putBoolean("test_ads", on).apply();
        StartAppSDK.setTestAdsEnabled(on);
        // the preloaded ad was asked for under the old setting
        interstitial = null;
        // Asks for a fresh interstitial under the new setting; preloadInterstitial returns early
        // when the SDK is not ready or the user is ad-free.
        preloadInterstitial(a);
    }

    static void setAdFreeUntil(Context c, long until) {
        sp(c).edit().putLong("ad_free_until", until).apply();
    }

    static boolean adFree(Context c) {
        // ad_free_until holds epoch milliseconds. The default 0 is always in the past, so a user
        // is ad-free only while a stored time lies ahead, for example now plus 3,600,000 for one
        // hour.
        return sp(c).getLong("ad_free_until", 0L) > System.currentTimeMillis();
    }

    static void preloadInterstitial(Context c) {
        // Skips the load when the SDK is off, the user is ad-free, or a loaded ad is already
        // waiting, so repeated calls do not replace a ready ad.
        if (!isReady() || adFree(c) || (interstitial != null && interstitial.isReady())) return;
        StartAppAd ad = new StartAppAd(c.getApplicationContext());
        ad.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            // The field is set only on success, so a failed load leaves interstitial as it was and
            // a later call tries again.
            @Override public void onReceiveAd(Ad x) { interstitial = ad; lastFull = "loaded"; }
            @Override public void onFailedToReceiveAd(Ad x) { lastFull = "failed: " + x.getErrorMessage(); }
        });
    }

    /** Shows the preloaded interstitial and loads the next one; false when ad-free or none is ready. */
    static boolean downloadAd(Activity a) {
        StartAppAd ad = interstitial;
        if (adFree(a)) { lastFull = "ad-free"; return false; }
        // With nothing ready, it starts a load for next time and returns false at once rather than
        // waiting.
        if (ad == null || !ad.isReady()) { lastFull = "not ready"; preloadInterstitial(a); return false; }
        // The field is cleared before showing, so this ad cannot be shown twice and
        // preloadInterstitial is free to fetch the next one.
        interstitial = null;
        return ad.showAd(a, new AdDisplayListener() {
            @Override public void adDisplayed(Ad x) { lastFull = "shown"; }
            // The next interstitial is requested after this one closes, and also after a failed
            // display.
            @Override public void adHidden(Ad x) { preloadInterstitial(a); }
            @Override public void adClicked(Ad x) { lastFull = "clicked"; }
            @Override public void adNotDisplayed(Ad x) { lastFull = "not displayed: " + x.getErrorMessage(); preloadInterstitial(a); }
        });
    }

    static void showInterstitial(Activity a, Result cb) {
        // Answers cb synchronously with the boolean that showAd returned, or false when downloadAd
        // bailed out.
        cb.done(downloadAd(a));
    }

    /** Loads and shows a rewarded ad; the callback gets whether the video was watched to the end. */
    static void showRewarded(Activity a, Result cb) {
        // Reset first, so rewardShown reflects only this attempt.
        rewardShown = false;
        if (adFree(a) || !isReady()) {
            // Ad-free is named ahead of the SDK state; for example, before init the reason is "sdk
            // off".
            lastReward = adFree(a) ? "ad-free" : "sdk " + sdkState;
            cb.done(false);
            return;
        }
        // A one-element array, so the video listener lambda can set a flag that adHidden reads
        // later.
        boolean[] rewarded = {false};
        StartAppAd ad = new StartAppAd(a);
        ad.setVideoListener(() -> { rewarded[0] = true; lastReward = "rewarded"; });
        ad.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
            @Override public void onReceiveAd(Ad x) {
                // runOnUiThread puts the show on the main thread, whatever thread the load
                // callback arrives on.
                a.runOnUiThread(() -> ad.showAd(a, new AdDisplayListener() {
                    @Override public void adDisplayed(Ad y) { rewardShown = true; lastReward = "shown"; }
                    // The answer depends on whether the video listener fired before the ad closed;
                    // closing it early gives false.
                    @Override public void adHidden(Ad y) { cb.done(rewarded[0]); }
                    @Override public void adClicked(Ad y) { }
                    @Override public void adNotDisplayed(Ad y) { lastReward = "not displayed: " + y.getErrorMessage(); cb.done(false); }
                }));
            }
            @Override public void onFailedToReceiveAd(Ad x) { lastReward = "failed: " + x.getErrorMessage(); cb.done(false); }
        });
    }

    /** Loads up to count native ads; each comes back as {id, title, description}. */
    static void loadNative(Context c, int count, Natives cb) {
        // With ads off or no SDK, cb gets an empty array at once and no request is made.
        if (adFree(c) || !isReady()) {
            lastNative = adFree(c) ? "ad-free" : "sdk " + sdkState;
            cb.loaded(new JSArray());
            return;
        }
        StartAppNativeAd loader = new StartAppNativeAd(c.getApplicationContext());
        loader.loadAd(new NativeAdPreferences().setAdsNumber(count), new AdEventListener() {
            @Override public void onReceiveAd(Ad x) {
                JSArray arr = new JSArray();
                // The lock is held across the whole loop, so the counter and the map change
                // together.
                synchronized (natives) {
                    for (NativeAdDetails d : loader.getNativeAds()) {
                        // Pre-increment makes the first ad of the process "n1".
                        String id = "n" + (++nativeSeq);
                        natives.put(id, d);
                        JSObject o = new JSObject();
                        o.put("id", id);
                        o.put("title", d.getTitle());
                        o.put("description", d.getDescription());
                        arr.put(o);
                    }
                }
                lastNative = "loaded " + arr.length();
                cb.loaded(arr);
            }
            @Override public void onFailedToReceiveAd(Ad x) { lastNative = "failed: " + x.getErrorMessage(); cb.loaded(new JSArray()); }
        });
    }

    private static NativeAdDetails nativeAd(String id) {
        // Looks up under the same lock that loadNative and nativeRelease use.
        synchronized (natives) { return natives.get(id); }
    }

    /**
     * Lays a transparent tap target over the web view for each item {id, x, y, w, h}, given in
     * CSS pixels of the page's viewport; taps on it count as clicks on that native ad.
     */
    static void hits(Activity a, WebView web, JSArray items, float density) {
        a.runOnUiThread(() -> {
            View root = a.findViewById(android.R.id.content);
            // The content root must be a FrameLayout for the margins below to place each target;
            // otherwise nothing is laid.
            if (!(root instanceof FrameLayout) || web == null) return;
            int[] wl = new int[2], rl = new int[2];
            // Both window positions are read, so the web view's offset inside the content root can
            // be added to each rectangle.
            web.getLocationInWindow(wl);
            root.getLocationInWindow(rl);
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                NativeAdDetails d = it == null ? null : nativeAd(it.optString("id"));
                // Items without an object, or whose id has no loaded ad because it was released or
                // never loaded, are skipped.
                if (d == null) continue;
                String id = it.optString("id");
                View v = hitViews.get(id);
                // A target is created, added and registered once per id; later calls only move and
                // resize it.
                if (v == null) {
                    v = new View(a);
                    hitViews.put(id, v);
                    ((FrameLayout) root).addView(v);
                    d.registerViewForInteraction(v);
                }
                // CSS pixels times density give device pixels, and missing fields count as 0. At
                // density 2.5, an item {x:10, y:30, w:100, h:60} over a web view 120 px below the
                // root's top gives a 250 by 150 px target with left margin 25 and top margin 120 +
                // 75 = 195.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        Math.round((float) it.optDouble("w", 0) * density), Math.round((float) it.optDouble("h", 0) * density));
                lp.leftMargin = wl[0] - rl[0] + Math.round((float) it.optDouble("x", 0) * density);
                lp.topMargin = wl[1] - rl[1] + Math.round((float) it.optDouble("y", 0) * density);
                v.setLayoutParams(lp);
            }
        });
    }

    static void nativeShown(Activity a, String id) {
        NativeAdDetails d = nativeAd(id);
        // Unknown or released ids are ignored.
        if (d != null) { d.sendImpression(a); lastNative = "shown " + id; }
    }

    static void nativeClick(Activity a, String id) {
        NativeAdDetails d = nativeAd(id);
        if (d != null) { d.sendClick(a); lastNative = "clicked " + id; }
    }

    static void nativeRelease(Activity a, String id) {
        NativeAdDetails d;
        // The ad leaves the map first, so later shown, click and hits calls for this id do
        // nothing; the view cleanup then runs on the UI thread.
        synchronized (natives) { d = natives.remove(id); }
        if (d == null) return;
        a.runOnUiThread(() -> {
            d.unregisterView();
            View v = hitViews.remove(id);
            // Detaches the tap target from whatever parent holds it.
            if (v != null && v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        });
    }

    /** Shows the banner at the bottom of the screen, bottomPx above its lower edge. */
    static void showBanner(Activity a, int bottomPx) {
        // Nothing is added when ads are off or the SDK is not ready; the reason goes to
        // lastBanner.
        if (adFree(a) || !isReady()) {
            lastBanner = adFree(a) ? "ad-free" : "sdk " + sdkState;
            return;
        }
        a.runOnUiThread(() -> {
            View root = a.findViewById(android.R.id.content);
            if (!(root instanceof FrameLayout)) return;
            // For example, density 2.75 gives Math.round(137.5) = 138 px.
            int h = Math.round(BANNER_DP * a.getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, h, Gravity.BOTTOM);
            lp.bottomMargin = bottomPx;
            // A banner already in this root is only moved and shown again, and its height is
            // reported at once, without a new load.
            if (banner != null && banner.getParent() == root) {
                banner.setLayoutParams(lp);
                banner.setVisibility(View.VISIBLE);
                report(true, h);
                return;
            }
            // Any banner held elsewhere is removed first, which reports hidden; the new banner
            // reports visible only once it loads.
            destroyBanner(null);
            Banner b = new Banner(a);
            banner = b;
            // The visible report waits for onReceiveAd, so a failed load leaves the banner gone
            // and sends no visible report.
            b.setBannerListener(listener(() -> report(true, h)));
            ((FrameLayout) root).addView(b, lp);
            b.loadAd();
        });
    }

    /**
     * Shared by both banner placements: on success the view is shown and shown runs; on failure
     * the view is hidden.
     */
    private static BannerListener listener(Runnable shown) {
        return new BannerListener() {
            @Override public void onReceiveAd(View v) { v.setVisibility(View.VISIBLE); lastBanner = "shown"; shown.run(); }
            @Override public void onFailedToReceiveAd(View v) { v.setVisibility(View.GONE); lastBanner = "failed"; }
            @Override public void onClick(View v) { lastBanner = "clicked"; }
        };
    }

    private static void report(boolean visible, int h) {
        // Reads the volatile field once, so the null check and the call use the same listener.
        BannerState s = bannerState;
        if (s != null) s.changed(visible, h);
    }

    static void hideBanner(Activity a) {
        Banner b = banner;
        if (b == null) return;
        // The visibility change is posted to the banner's queue while the hidden report goes out
        // at once; the banner stays attached for showBanner to reuse.
        b.post(() -> b.setVisibility(View.GONE));
        report(false, 0);
    }

    static void destroyBanner(Activity a) {
        Banner b = banner;
        if (b == null) return;
        // The field is cleared before the posted removal, so a later showBanner builds a new
        // banner instead of reusing this one.
        banner = null;
        b.post(() -> { if (b.getParent() != null) ((ViewGroup) b.getParent()).removeView(b); });
        report(false, 0);
    }

    /** Fills the browser's ad bar with a banner and shows the bar once the banner has loaded. */
    static void browserBanner(Activity a, FrameLayout bar) {
        if (adFree(a) || !isReady()) return;
        // This banner is not stored in the banner field, so hideBanner, destroyBanner and status
        // do not see it.
        Banner b = new Banner(a);
        b.setBannerListener(listener(() -> bar.setVisibility(View.VISIBLE)));
        // Replaces whatever the bar held, so repeated calls keep a single banner in it.
        bar.removeAllViews();
        // The bar keeps its current visibility until the listener makes it visible on load.
        bar.addView(b, new FrameLayout.LayoutParams(MATCH_PARENT, Math.round(BANNER_DP * a.getResources().getDisplayMetrics().density)));
        b.loadAd();
    }
}
