/*
 * Exposes ad controls to the web layer as a Capacitor plugin. Each method reads its arguments,
 * forwards to the static AdManager and resolves the call with a small JSON object. load installs a
 * banner-state listener that converts pixel heights to dp and emits retained banner events.
 * Methods that need an activity resolve with a negative result, or plainly, when there is none.
 * Some calls resolve at once while others resolve only from AdManager's completion callback.
 */
package com.valrarix.app;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AdManager")
public class AdManagerPlugin extends Plugin {

    @Override
    public void load() {
        AdManager.bannerState = (visible, h) -> {
            JSObject d = new JSObject();
            d.put("visible", visible);
            // Pixels are divided by display density and rounded, so 150 px at density 3.0 becomes
            // 50. The true flag keeps the event for listeners that attach later.
            d.put("height", Math.round(h / getContext().getResources().getDisplayMetrics().density));
            notifyListeners("banner", d, true);
        };
    }

    /**
     * Resolves with a one-key object such as {shown: false}.
     */
    private void res(PluginCall call, String k, boolean v) {
        JSObject o = new JSObject();
        o.put(k, v);
        call.resolve(o);
    }

    @PluginMethod
    public void init(PluginCall call) {
        JSObject o = new JSObject();
        o.put("appId", AdManager.APP_ID);
        o.put("testMode", AdManager.testAds(getContext()));
        // skip the interstitial preload when launched ad-free
        boolean premiumLaunch = Boolean.TRUE.equals(call.getBoolean("adFree", false));
        // setAdFreeUntil is called only when adFreeUntil is given.
        Long adFreeUntil = call.getLong("adFreeUntil");
        if (adFreeUntil != null) AdManager.setAdFreeUntil(getContext(), adFreeUntil);
        // The preload waits for init's completion callback, but the call itself resolves straight
        // away without waiting for init.
        AdManager.init(getContext(), () -> {
            if (!premiumLaunch) AdManager.preloadInterstitial(getContext());
        });
        call.resolve(o);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject o = new JSObject();
        o.put("ready", AdManager.isReady());
        o.put("state", AdManager.sdkState);
        o.put("text", AdManager.status());
        o.put("appId", AdManager.APP_ID);
        o.put("testAds", AdManager.testAds(getContext()));
        o.put("banner", AdManager.lastBanner);
        o.put("native", AdManager.lastNative);
        o.put("interstitial", AdManager.lastFull);
        o.put("rewarded", AdManager.lastReward);
        call.resolve(o);
    }

    @PluginMethod
    public void setTestAds(PluginCall call) {
        // getBoolean may return null; Boolean.TRUE.equals treats that as false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        if (getActivity() == null) {
            call.reject("no activity");
            return;
        }
        AdManager.setTestAds(getActivity(), on);
        JSObject o = new JSObject();
        o.put("testAds", on);
        call.resolve(o);
    }

    @PluginMethod
    public void downloadAd(PluginCall call) {
        // Prefers the activity in BrowserActivity.current while it is not finishing and has window
        // focus. Otherwise it falls back to the plugin's activity; with neither, shown is false.
        android.app.Activity target = BrowserActivity.current == null ? null : BrowserActivity.current.get();
        if (target == null || target.isFinishing() || !target.hasWindowFocus())
            target = getActivity();
        boolean shown = target != null && AdManager.downloadAd(target);
        res(call, "shown", shown);
    }

    @PluginMethod
    public void setAdFree(PluginCall call) {
        Long until = call.getLong("until");
        // A missing until is passed as 0.
        AdManager.setAdFreeUntil(getContext(), until == null ? 0L : until);
        call.resolve();
    }

    @PluginMethod
    public void preloadInterstitial(PluginCall call) {
        AdManager.preloadInterstitial(getContext());
        call.resolve();
    }

    @PluginMethod
    public void showInterstitial(PluginCall call) {
        android.app.Activity a = getActivity();
        if (a == null) {
            res(call, "shown", false);
            return;
        }
        // The interstitial is shown on the UI thread, and the call resolves only from AdManager's
        // callback with its shown flag.
        a.runOnUiThread(() -> AdManager.showInterstitial(a, shown -> res(call, "shown", shown)));
    }

    @PluginMethod
    public void showRewarded(PluginCall call) {
        AppCompatActivity a = getActivity();
        if (a == null) {
            res(call, "rewarded", false);
            return;
        }
        AdManager.showRewarded(a, rewarded -> {
            JSObject o = new JSObject();
            o.put("rewarded", rewarded);
            // shown is AdManager.rewardShown as read when the callback runs, separate from the
            // rewarded flag.
            o.put("shown", AdManager.rewardShown);
            call.resolve(o);
        });
    }

    @PluginMethod
    public void loadNative(PluginCall call) {
        // count defaults to 3 when absent.
        int count = call.getInt("count", 3);
        AdManager.loadNative(getContext(), count, arr -> {
            JSObject o = new JSObject();
            o.put("ads", arr);
            call.resolve(o);
        });
    }


    @PluginMethod
    public void hits(PluginCall call) {
        AppCompatActivity a = getActivity();
        JSArray items = null;
        // A missing or unreadable items array is swallowed. The call resolves either way, and hits
        // runs only when there is both an activity and items.
        try { items = call.getArray("items"); } catch (Exception ignored) { }
        if (a != null && items != null) {
            AdManager.hits(a, getBridge().getWebView(), items, getContext().getResources().getDisplayMetrics().density);
        }
        call.resolve();
    }

    @PluginMethod
    public void nativeShown(PluginCall call) {
        AppCompatActivity a = getActivity();
        String id = call.getString("id", "");
        // Empty ids are ignored; nativeClick and nativeRelease use the same guard.
        if (a != null && !id.isEmpty()) AdManager.nativeShown(a, id);
        call.resolve();
    }

    @PluginMethod
    public void nativeClick(PluginCall call) {
        AppCompatActivity a = getActivity();
        String id = call.getString("id", "");
        if (a != null && !id.isEmpty()) AdManager.nativeClick(a, id);
        call.resolve();
    }

    @PluginMethod
    public void nativeRelease(PluginCall call) {
        AppCompatActivity a = getActivity();
        String id = call.getString("id", "");
        if (a != null && !id.isEmpty()) AdManager.nativeRelease(a, id);
        call.resolve();
    }

    // banner offset from the bottom of the content view, measured on the ui thread
    @PluginMethod
    public void showBanner(PluginCall call) {
        android.app.Activity a = getActivity();
        if (a == null) {
            call.resolve();
            return;
        }
        // extra inset in dp above the webview bottom
        int insetDp = call.getInt("bottom", 64);
        float density = getContext().getResources().getDisplayMetrics().density;
        a.runOnUiThread(() -> {
            android.view.View wv = getBridge().getWebView();
            android.view.View root = a.findViewById(android.R.id.content);
            int[] wl = new int[2], rl = new int[2];
            wv.getLocationInWindow(wl);
            root.getLocationInWindow(rl);
            // gap between the webview bottom and the content view bottom
            int gap = Math.max(0, rl[1] + root.getHeight() - (wl[1] + wv.getHeight()));
            AdManager.showBanner(a, gap + Math.round(insetDp * density));
        });
        // Resolves before the UI-thread measurement and showBanner run.
        call.resolve();
    }

    @PluginMethod
    public void hideBanner(PluginCall call) {
        AdManager.hideBanner(getActivity());
        call.resolve();
    }

    @PluginMethod
    public void destroyBanner(PluginCall call) {
        AdManager.destroyBanner(getActivity());
        call.resolve();
    }
}
