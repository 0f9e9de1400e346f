/*
 * Robolectric tests for AdManager's static ad state against a fresh activity whose content view is
 * a WebView, so any view AdManager adds shows up as an extra child of android.R.id.content. Setup
 * first resets the shared statics by destroying any banner and forcing sdkState to "off", so init
 * starts the SDK again. It then wires bannerState to record "visible height" strings in the banner
 * list. Hiding and destroying a banner only take effect once the main looper runs, so tests call
 * idle() before checking visibility or child counts.
 */
package com.valrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.adsbase.StartAppSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    Activity a;
    WebView web;
    ViewGroup content;
    final List<String> banner = new ArrayList<>(); // bannerState reports

    @Before public void setUp() {
        // Clears any banner left by an earlier test; no activity exists yet at this point, so null
        // is passed.
        AdManager.destroyBanner(null);
        AdManager.sdkState = "off";
        AdManager.init(a = Robolectric.buildActivity(Activity.class).setup().get(), null);
        a.setContentView(web = new WebView(a));
        // The content frame starts with one child, the WebView, and the tests count children
        // against that baseline.
        content = a.findViewById(android.R.id.content);
        AdManager.bannerState = (visible, h) -> banner.add(visible + " " + h);
    }

    /**
     * Runs posted main-thread work such as banner hide and destroy, which must be flushed before
     * asserting on it.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    JSArray natives(int n) {
        JSArray[] got = {null};
        // The array is read right after the call, so this relies on loadNative delivering its
        // result before returning.
        AdManager.loadNative(a, n, ads -> got[0] = ads);
        return got[0];
    }

    @Test public void testAdsSettingOutlivesTheProcess() {
        // The SDK flag is cleared right after, so only a re-init reading the saved setting can
        // turn it back on.
        AdManager.setTestAds(a, true);
        StartAppSDK.setTestAdsEnabled(false);
        AdManager.sdkState = "off"; // a new process starts the SDK again
        AdManager.init(a, null);
        assertTrue(StartAppSDK.isTestAdsEnabled());
    }

    @Test public void whileAdFreeNoAdShows() {
        AdManager.preloadInterstitial(a);
        // An ad-free window one minute ahead: every ad entry point must refuse, yet the
        // interstitial preloaded above is kept.
        AdManager.setAdFreeUntil(a, System.currentTimeMillis() + 60_000);
        boolean[] shown = {true};
        AdManager.showInterstitial(a, ok -> shown[0] = ok);
        assertFalse(shown[0]);
        assertFalse(AdManager.downloadAd(a));
        assertEquals(0, natives(2).length());
        AdManager.showBanner(a, 30);
        idle();
        // Still only the WebView: no banner view was added, and bannerState never fired.
        assertEquals(1, content.getChildCount());
        assertEquals(List.of(), banner);
        // Passing 0 ends the ad-free window, so the kept preload can be used again.
        AdManager.setAdFreeUntil(a, 0);
        assertTrue(AdManager.downloadAd(a)); // the preloaded ad was kept
    }

    @SuppressWarnings("unchecked")
    @Test public void nativeIdsReportShownAndClicksAndHitsPlaceATapTarget() throws Exception {
        JSArray ads = natives(2);
        String id = ads.getJSONObject(0).getString("id");
        // natives is a private static map from the generated id to the SDK's ad details, read
        // reflectively to check impressions and clicks.
        Field f = AdManager.class.getDeclaredField("natives");
        f.setAccessible(true);
        Map<String, NativeAdDetails> m = (Map<String, NativeAdDetails>) f.get(null);
        NativeAdDetails d = m.get(id), other = m.get(ads.getJSONObject(1).getString("id"));
        AdManager.nativeShown(a, id);
        AdManager.nativeClick(a, id);
        assertTrue(d.isImpressionSent());
        assertFalse(other.isImpressionSent());
        assertEquals(1, d.getClicks());

        JSArray items = new JSArray();
        items.put(new JSONObject().put("id", id).put("x", 10).put("y", 20).put("w", 100).put("h", 50));
        items.put(new JSONObject().put("id", "unknown").put("w", 1).put("h", 1));
        // Boxes are scaled by 2, so x 10, y 20, 100x50 becomes margins 20,40 and 200x100 pixels;
        // the unknown id gets no view, so one hit view is added.
        AdManager.hits(a, web, items, 2f);
        assertEquals(2, content.getChildCount());
        View hit = content.getChildAt(1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hit.getLayoutParams();
        assertEquals("20,40 200x100", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);
        // Tapping the hit view counts as a click on the same ad, taking clicks from 1 to 2.
        hit.performClick();
        assertEquals(2, d.getClicks());

        // Release removes the hit view and forgets the id, after which neither a tap nor
        // nativeClick changes the count.
        AdManager.nativeRelease(a, id);
        assertEquals(1, content.getChildCount());
        hit.performClick();
        AdManager.nativeClick(a, id);
        assertEquals(2, d.getClicks());
    }

    @Test public void bannerSitsAboveTheGivenOffsetAndReportsItsState() {
        // Expected banner height in pixels is 50 dp times density, rounded; a density of 2.0 gives
        // 100.
        int h = Math.round(50 * a.getResources().getDisplayMetrics().density);
        AdManager.showBanner(a, 30);
        Banner b = (Banner) content.getChildAt(1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) b.getLayoutParams();
        // Gravity, height and bottom margin are joined into one string so one assert checks all
        // three; the offset is used as the raw margin.
        assertEquals(Gravity.BOTTOM + " " + h + " 30", lp.gravity + " " + lp.height + " " + lp.bottomMargin);
        assertEquals(View.VISIBLE, b.getVisibility());
        AdManager.hideBanner(a);
        idle();
        assertEquals(View.GONE, b.getVisibility());
        AdManager.showBanner(a, 40); // the same banner comes back at the new offset
        assertSame(b, content.getChildAt(1));
        assertEquals(40, ((FrameLayout.LayoutParams) b.getLayoutParams()).bottomMargin);
        AdManager.destroyBanner(a);
        idle();
        assertEquals(1, content.getChildCount());
        // Each show reports true with the banner height and each hide or destroy reports false
        // with 0, in call order.
        assertEquals(List.of("true " + h, "false 0", "true " + h, "false 0"), banner);
    }
}
