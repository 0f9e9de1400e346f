/*
 * Hosts the Capacitor web app: it registers two plugins, then tunes the WebView's autoplay,
 * mixed-content, text-zoom and background settings.
 */
package com.valrarix.app;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugins are registered before super.onCreate, where the bridge is built.
    registerPlugin(ValrarixDownloaderPlugin.class);
    registerPlugin(AdManagerPlugin.class);
    super.onCreate(savedInstanceState);
    if (getBridge() != null && getBridge().getWebView() != null) {
      WebSettings ws = getBridge().getWebView().getSettings();
      ws.setMediaPlaybackRequiresUserGesture(false);
      // Never load mixed http:// content inside the https WebView.
      ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      // The system font scale is clamped to 0.85–1.3, so a scale of 1.5 gives 130% text zoom.
      float scale = Math.max(0.85f, Math.min(1.3f, getResources().getConfiguration().fontScale));
      ws.setTextZoom(Math.round(scale * 100f));
      getBridge().getWebView().setBackgroundColor(themeBg());
      // Warm BrowserPool once the WebView is alive.
      getBridge().getWebView().postDelayed(
        () -> BrowserPool.warm(getApplicationContext()), 1200L);
    }
  }
  /**
   * Falls back to a fixed dark colour when the loaded theme background is 0.
   */
  private int themeBg() {
    Theme.load(this);
    return Theme.bg != 0 ? Theme.bg : 0xFF0E0D22;
  }
}
