/*
 * Runs the in-app browser: one pooled WebView at a time is attached to a page area framed by a top
 * bar, a bottom nav, a floating download button, a snackbar, a loading skeleton and an offline or
 * error card. onCreate and onNewIntent choose a tab from BrowserPool, and show() swaps that tab's
 * WebView onto the stage and calls wire(), which installs clients that keep the tab's url,
 * platform, media and blocked count in step and re-run the detector script. A once-a-second poll
 * asks the page what it plays and relabels the download button; tapping it emits a browserDownload
 * event to the plugin, and choose, show and startedCard post their work to the UI thread, so they
 * can be called from other threads to fill the same DownloadSheet or post notices. The web and tab
 * fields always move together, and pageError decides whether page-finish callbacks may hide the
 * skeleton or record a visit.
 */
package com.valrarix.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/// The built-in browser. Tabs are WebViews kept in BrowserPool; this Activity
/// attaches one at a time to its page area and detaches it on switch.
public class BrowserActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance, so an
     * older activity's teardown never wipes a newer one; the weak reference keeps the static field
     * from holding a finished activity alive.
     */
    static WeakReference<BrowserActivity> current = new WeakReference<>(null);

    /**
     * Every delayed job (poll, snackbar and card hides, banner, grid opening) is posted here, and
     * onDestroy removes all callbacks and messages at once so none of them touches views after
     * teardown.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private WebView web;            // the one on screen; null while the tab rests
    /**
     * The pool entry that web belongs to; the WebView clients write its url, platform, media,
     * blocked count and title. Closing the active tab in the grid sets both this and web to null
     * until show() runs again.
     */
    private BrowserPool.Tab tab;
    /**
     * root holds the column plus the bottom overlays; stage is the page area, where the WebView is
     * inserted at index 0 so the skeleton, offline card, button, snackbar and started card all
     * draw above it.
     */
    private FrameLayout root, stage;
    private LinearLayout topBar, pill, nav, started, offline;
    private TextView tabsBtn, snack, fabBadge, hostView, offText, offTitle;
    private ImageView lockIc, refreshBtn, backBtn, fwdBtn, shieldBtn, deskBtn;
    private EditText urlEdit;
    private ProgressBar progress;
    private View fab, skeleton;
    private ObjectAnimator skelAnim;
    private FrameLayout adBar;
    /**
     * tabsDialog is kept so opening the grid again first dismisses a grid already showing.
     */
    private Dialog tabsDialog, popupDialog;
    /**
     * At most one sheet is referenced here; its dismiss listener clears the field only when it is
     * still this same sheet.
     */
    private DownloadSheet sheet;
    private Toast toast;
    /**
     * The pending fade-out runnables, kept so a new notice can cancel the timer of the one it
     * replaces.
     */
    private Runnable snackHide, startedHide;

    /**
     * A pending file-chooser answer; it is answered with null if a newer chooser replaces it, or
     * with the picked files in onActivityResult, and cleared after either.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * The full-screen view a page asks for (such as a playing video) and the callback that must be
     * told when it goes; both are cleared together in hideCustom.
     */
    private WebChromeClient.CustomViewCallback customCb;
    private View customView;
    /**
     * True from the moment the offline or error card is shown; while set, page-commit and
     * page-finish callbacks leave the skeleton alone and skip recording the visit. Page start, a
     * new tab shown and the retry button clear it.
     */
    private boolean pageError = false;
    /**
     * The last page URL a browserWarm event was sent for, so repeated polls on one page announce
     * it only once.
     */
    private String warmed = null;

    // Sticky scroll-hide: slide the overlay nav off-screen when scrolling
    // down, bring it back scrolling up.
    private boolean navHidden = false;

    // Floating-button state: setFab shows/hides it and fabKind is its
    // current label.
    private String fabKind = null;

    // Once a second, ask the page what it is playing and relabel the
    // download button from the answer.
    private final Runnable poll = new Runnable() {
        // Each tick runs the same probe script as the download tap, then falls back to the tab's
        // last intercepted media, then to the tab's platform, and ends by rescheduling itself.
        @Override public void run() {
            // Skipped when no WebView is on screen or the offline card covers the page, so nothing
            // relabels the button over an error.
            if (web != null && offline.getVisibility() != View.VISIBLE) {
                try {
                    // The script returns a page link wrapped as {k:'link',u:...} when the page
                    // exposes one, else the media object the page reports, else an empty string;
                    // any script error also becomes an empty string.
                    web.evaluateJavascript("(function(){try{var l=window.__valrarixLink?window.__valrarixLink():'';if(l)return JSON.stringify({k:'link',u:l});var m=window.__vkMedia?window.__vkMedia():null;return m?JSON.stringify(m):''}catch(e){return ''}})()",
                            raw -> {
                        // parse unwraps the JSON-encoded string evaluateJavascript hands back;
                        // empty or unparsable answers give null and fall through to the later
                        // cases.
                        JSONObject h = parse(raw);
                        if (h != null && "link".equals(h.optString("k"))) {
                            setFab("HD");
                            return;
                        }
                        // Worked cases: audio true gives MP3; h 1080 gives HD; h 480 gives SD; h
                        // missing or 0 gives MP4, because a height of zero is treated as unknown
                        // rather than low.
                        if (h != null && h.optString("u").startsWith("http")) {
                            int height = h.optInt("h", 0);
                            String kind = "HD";
                            if (h.optBoolean("audio")) kind = "MP3";
                            else if (height < 720) kind = height > 0 ? "SD" : "MP4";
                            setFab(kind);
                            return;
                        }
                        // Only on non-platform pages: the extension test is case-insensitive and
                        // allows a query string, so ".../clip.M4A?x=1" gives MP3 while
                        // ".../clip.mp4" gives MP4.
                        if (tab != null && tab.media != null && tab.platform.isEmpty()) {
                            setFab(tab.media.matches("(?i).*\\.(mp3|m4a|aac|ogg|wav)(\\?.*)?$") ? "MP3" : "MP4");
                            return;
                        }
                        // A platform page with nothing found keeps the button with no badge (empty
                        // kind); any other page hides it (null).
                        setFab(tab != null && !tab.platform.isEmpty() ? "" : null);
                    });
                } catch (Exception ignored) {}
            }
            // Rescheduled even when the tick was skipped or threw, so polling runs for the
            // activity's whole life until onDestroy clears the handler.
            ui.postDelayed(this, 1000);
        }
    };

    // Colors — the app's own palette, loaded in onCreate.
    private int ACCENT, ON_ACCENT, INK, GREY, BG, CARD, LINE;
    /**
     * A faint tint for placeholder blocks and cover boxes: white at 7% on the dark theme, a fixed
     * dark colour at 5% on the light one.
     */
    private int FILL;
    private int R_CARD;

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(6) is 16.5 and becomes 16.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }


    // The detector script ships as a raw resource and is read once.
    private static String injectJs;

    /**
     * The script is cached in a static field, so it is read from resources once per process and
     * shared by every activity instance.
     */
    private String script() {
        if (injectJs != null) return injectJs;
        try (InputStream in = getResources().openRawResource(R.raw.valrarix_inject);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The loop stops when read returns 0 or -1; each chunk is written only up to the count
            // actually read.
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // A read failure caches an empty string, so later calls never retry and inject() then
            // only sets the platform variable.
            injectJs = out.toString("UTF-8");
        } catch (Exception e) { injectJs = ""; }
        return injectJs;
    }

    // Hands the page its platform and the detector script.
    private void inject() {
        // Both must be present because the platform comes from the tab and the script runs in the
        // attached WebView.
        if (web == null || tab == null) return;
        // JSONObject.quote makes the platform a safe JavaScript string literal; a null platform
        // becomes an empty one. For one platform key the pool's own extra script is placed before
        // the detector.
        String code = "window.__valrarixP=" + JSONObject.quote(
                tab.platform == null ? "" : tab.platform) + ";"
                + ("tiktok".equals(tab.platform) ? BrowserPool.ttScript(this) + ";" : "")
                + script();
        try {
            // No result callback is needed. inject() runs on progress at 60 and above, page
            // commit, page finish, history updates, tab re-show and pop-up dismissal, so the same
            // script is run many times per page.
            web.evaluateJavascript(code, null);
        } catch (Exception ignored) {}
    }

    /**
     * Order matters: the theme must be loaded before the colour fields are copied, the colours
     * before buildUi reads them, and the saved tabs restored before any tab is opened or chosen.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Window features must be requested before content is set, which buildUi does at its end.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        current = new WeakReference<>(this);
        // Invalidating first makes load read the current theme instead of a cached one.
        Theme.invalidate();
        Theme.load(this);
        ACCENT = Theme.accent;
        ON_ACCENT = Theme.onAccent;
        INK = Theme.text;
        GREY = Theme.muted;
        BG = Theme.bg;
        CARD = Theme.card;
        LINE = Theme.border;
        FILL = Theme.dark ? Theme.alpha(Color.WHITE, 0.07f) : Theme.alpha(0xFF0F172A, 0.05f);
        R_CARD = dp(Theme.radius);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(CARD);
        // Dark status and navigation-bar icons on a light theme.
        if (!Theme.dark) {
            // On a light theme the status-bar icons go dark; the navigation-bar flag exists only
            // from API 26, so it is added only there.
            int f = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(f);
        }
        // The page resizes to clear the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Builds every view, so the fields used by show() (stage, skeleton, offline, fab) exist
        // before a tab is attached.
        buildUi();

        Intent it = getIntent();
        // Three extras steer the start: a URL to open, whether it must go in a new tab, and
        // whether to open the tab grid.
        String asked = it.getStringExtra("url");
        boolean fresh = it.getBooleanExtra("newTab", false);
        boolean openGrid = it.getBooleanExtra("showTabs", false);

        BrowserPool.restore(this);
        // With a URL the pool opens it or switches to a matching tab; without one the pool's
        // current tab is reused, and an empty pool falls back to a new home tab.
        BrowserPool.Tab t = (asked != null && !asked.isEmpty())
                ? BrowserPool.openOrSwitch(this, asked, fresh)
                : BrowserPool.currentTab();
        if (t == null) t = BrowserPool.open(this, BrowserPool.homeUrl(this));
        // The link is handed to the tab only when it isn't already on that
        // site; a tab already there is not told to load the page again.
        String handoff = (asked == null || asked.isEmpty() || t.web == null
                || sameHost(t.web.getUrl(), asked)) ? null : asked;
        // Example: the tab is already on a page whose host key equals the requested link's, so
        // handoff is null and show() keeps that page unless the tab has no WebView yet.
        show(t, handoff);
        // Posted rather than called so it runs after onCreate returns, giving the first layout
        // time to size the WebView that snapCurrent draws.
        if (openGrid) ui.postDelayed(this::showTabSwitcher, 120);

        // The first poll tick comes 900 ms after start; each later tick reschedules itself.
        ui.postDelayed(poll, 900);
    }

    // Came back with a link (or a request for the tab grid).
    @Override protected void onNewIntent(Intent it) {
        // The grid request wins over a URL in the same intent, and an intent with neither does
        // nothing.
        super.onNewIntent(it);
        String url = it.getStringExtra("url");
        if (it.getBooleanExtra("showTabs", false)) { showTabSwitcher(); return; }
        if (url == null || url.isEmpty()) return;
        BrowserPool.Tab t = BrowserPool.openOrSwitch(this, url,
                it.getBooleanExtra("newTab", false));
        // Hand the link over only when the tab isn't on that site — see onCreate.
        show(t, t.web == null || sameHost(t.web.getUrl(), url) ? null : url);
    }

    // Same site by host key.
    private static boolean sameHost(String a, String b) {
        // A null host key never equals anything, so two URLs without a usable host are treated as
        // different sites and the link is handed over.
        String ha = BrowserPool.hostKey(a), hb = BrowserPool.hostKey(b);
        return ha != null && ha.equals(hb);
    }

    @Override protected void onPause() {
        super.onPause();
        // Save the tabs so they can be restored next time.
        BrowserPool.saveTabs();
    }

    /**
     * Teardown order: pending UI jobs go first so no timer touches views, then the full-screen
     * view and the sheet (quietly, so no -1 choice is reported) and any sign-in pop-up, then the
     * static reference, then the close event with the tab's platform.
     */
    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        hideCustom();
        if (sheet != null) sheet.dismissQuietly();
        if (popupDialog != null) popupDialog.dismiss();
        if (current.get() == this) current = new WeakReference<>(null);
        if (ValrarixDownloaderPlugin.instance != null)
            ValrarixDownloaderPlugin.instance.emitBrowser("browserClosed",
                    null, tab == null ? "" : tab.platform);
        // The WebView leaves the stage before the pool releases its tabs, so none of them is still
        // attached to this activity's views.
        if (stage != null && web != null) stage.removeView(web);
        BrowserPool.releaseAll();
        web = null;
        super.onDestroy();
    }

    /**
     * Back is consumed in order: full-screen view, then address editing, then page history, and
     * only then the activity closes with a fade.
     */
    @Override public void onBackPressed() {
        if (customView != null) { hideCustom(); return; }
        // Typing a URL turns the pill back into a pill, not out of the app.
        if (urlEdit != null && urlEdit.getVisibility() == View.VISIBLE) { endEdit(); return; }
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // 901 is the request code onShowFileChooser starts the picker with; parseResult gives null
        // for a cancelled pick, and the callback is cleared so it is answered once.
        if (req == 901 && fileCb != null) {
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCb = null;
        }
    }

    // ---- UI ----
    private ImageView iconBtn(int res, String desc, View.OnClickListener click) {
        // Icon buttons are tinted with the text colour and centred; each click runs tick first,
        // then the given listener.
        ImageView v = new ImageView(this);
        v.setImageResource(res);
        v.setScaleType(ImageView.ScaleType.CENTER);
        v.setColorFilter(INK);
        v.setContentDescription(desc);
        // A ripple needs a mask, or a square pane of it runs off the button's
        // corners.
        v.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Theme.alpha(INK, 0.12f)), null, Theme.round(Color.WHITE, dp(20))));
        v.setOnClickListener(x -> { tick(x); click.onClick(x); });
        return v;
    }

    /**
     * Builds the view tree: a vertical column of top bar, progress line and stage, with the bottom
     * nav and ad row laid over root rather than placed in the column, so the page runs underneath
     * them.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // Stay clear of the status bar.
        root.setFitsSystemWindows(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // === top bar: back · forward · url pill(lock, host, reload) · desktop · shield · tabs(count) ===
        topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(4), 0, dp(6), 0);
        topBar.setBackgroundColor(BG);

        // Back goes through page history while there is any and otherwise leaves the browser.
        backBtn = iconBtn(R.drawable.ic_back, "Back", v -> {
            if (web != null && web.canGoBack()) web.goBack(); else finishHome();
        });
        fwdBtn = iconBtn(R.drawable.ic_fwd, "Forward", v -> {
            if (web != null && web.canGoForward()) web.goForward();
        });
        topBar.addView(backBtn, new LinearLayout.LayoutParams(dp(38), dp(44)));
        topBar.addView(fwdBtn, new LinearLayout.LayoutParams(dp(38), dp(44)));

        // The pill. Closed it shows the host; while editing it becomes the
        // address bar.
        pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(12), 0, dp(2), 0);
        pill.setBackground(Theme.outline(CARD, LINE, Math.max(1, dp(1)), dp(20)));
        lockIc = new ImageView(this);
        lockIc.setImageResource(R.drawable.ic_lock_s);
        lockIc.setColorFilter(GREY);
        pill.addView(lockIc, new LinearLayout.LayoutParams(dp(14), dp(14)));
        hostView = new TextView(this);
        hostView.setTextColor(INK);
        hostView.setTextSize(14);
        hostView.setTypeface(medium());
        hostView.setSingleLine(true);
        hostView.setEllipsize(TextUtils.TruncateAt.END);
        hostView.setPadding(dp(8), 0, dp(4), 0);
        pill.addView(hostView, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        hostView.setGravity(Gravity.CENTER_VERTICAL);

        // Hidden until startEdit; the host label and this field share the pill and are shown one
        // at a time.
        urlEdit = new EditText(this);
        urlEdit.setVisibility(View.GONE);
        urlEdit.setSingleLine(true);
        urlEdit.setTextSize(14);
        urlEdit.setTextColor(INK);
        urlEdit.setHintTextColor(GREY);
        urlEdit.setHint("Search or type a web address");
        urlEdit.setBackground(null);
        urlEdit.setPadding(dp(8), 0, dp(4), 0);
        urlEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlEdit.setSelectAllOnFocus(true);
        // Accepts either the keyboard's Go action or a hardware Enter; any other action is left to
        // the system by returning false.
        urlEdit.setOnEditorActionListener((v, actionId, e) -> {
            boolean go = actionId == EditorInfo.IME_ACTION_GO
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            if (!go) return false;
            // The text is read before endEdit hides the field, then handed to BrowserPool.toUrl to
            // become the address that load() opens.
            String target = BrowserPool.toUrl(this, urlEdit.getText().toString());
            endEdit();
            load(target);
            return true;
        });
        // Losing focus by any route closes editing; endEdit's own guard stops the repeat call that
        // clearFocus triggers.
        urlEdit.setOnFocusChangeListener((v, focused) -> { if (!focused) endEdit(); });
        pill.addView(urlEdit, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        // One button doubles as stop: while the progress line is visible the page is loading, so a
        // tap stops it, otherwise it reloads; onProgressChanged swaps the icon to match.
        refreshBtn = iconBtn(R.drawable.ic_refresh, "Refresh", v -> {
            if (web == null) return;
            if (progress.getVisibility() == View.VISIBLE) web.stopLoading(); else web.reload();
        });
        pill.addView(refreshBtn, new LinearLayout.LayoutParams(dp(34), dp(34)));

        // Tapping the pill is how you edit the URL (the hostView takes the
        // click too, so both views do it); holding the host bookmarks the page.
        pill.setOnClickListener(v -> startEdit());
        hostView.setOnClickListener(v -> startEdit());
        hostView.setOnLongClickListener(v -> { toggleBookmark(); return true; });
        // Weight 1 with zero width lets the pill take all space left between the fixed-width
        // buttons.
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(0, dp(40), 1);
        pillLp.setMarginStart(dp(2)); pillLp.setMarginEnd(dp(4));
        topBar.addView(pill, pillLp);

        deskBtn = iconBtn(R.drawable.ic_desktop, "Desktop site", v -> toggleDesktop());
        topBar.addView(deskBtn, new LinearLayout.LayoutParams(dp(38), dp(44)));

        shieldBtn = iconBtn(R.drawable.ic_shield, "Ad-Blocker", v -> toggleShield());
        topBar.addView(shieldBtn, new LinearLayout.LayoutParams(dp(38), dp(44)));

        // tabs button — rounded square + live tab count
        tabsBtn = new TextView(this);
        // A 22 dp outlined square shows the tab count; paintTopBar writes its text.
        tabsBtn.setGravity(Gravity.CENTER);
        tabsBtn.setTextColor(INK);
        tabsBtn.setTextSize(12);
        tabsBtn.setTypeface(bold());
        tabsBtn.setContentDescription("Tabs");
        tabsBtn.setBackground(Theme.outline(Color.TRANSPARENT, INK, dp(2), dp(6)));
        tabsBtn.setOnClickListener(v -> { tick(v); showTabSwitcher(); });
        // The wrapper gives a 38 by 44 dp touch target around the small square, so both views open
        // the grid.
        FrameLayout tabsWrap = new FrameLayout(this);
        tabsWrap.addView(tabsBtn, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        tabsWrap.setOnClickListener(v -> { tick(v); showTabSwitcher(); });
        topBar.addView(tabsWrap, new LinearLayout.LayoutParams(dp(38), dp(44)));

        col.addView(topBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));

        // progress hairline under the bar
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A 2 dp line; onProgressChanged shows it below 100 and hides it at 100, and its
        // background matches the page so only the filled part shows.
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(BG));
        col.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

        // === page area (web gets inserted here on each switch) + skeleton + offline card ===
        stage = new FrameLayout(this);
        // Zero height with weight 1 gives the stage all height left after the top bar and progress
        // line.
        col.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // The ad row sits just above the bottom nav; hidden until
        // AdManager.browserBanner fills it.
        adBar = new FrameLayout(this);
        // Starts gone with no minimum height, so it takes no space until a banner is placed in it
        // and made visible.
        adBar.setBackgroundColor(BG);
        adBar.setMinimumHeight(0);
        adBar.setVisibility(View.GONE);

        // The skeleton and offline card fill the stage; the WebView added later at index 0 sits
        // beneath both.
        skeleton = buildSkeleton();
        stage.addView(skeleton, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        offline = buildOffline();
        offline.setVisibility(View.GONE);
        stage.addView(offline, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // === download FAB — accent pill with download glyph ===
        LinearLayout fab = new LinearLayout(this);
        // This local shadows the fab field until it is copied into it further down.
        fab.setOrientation(LinearLayout.HORIZONTAL);
        fab.setGravity(Gravity.CENTER_VERTICAL);
        fab.setPadding(dp(16), 0, dp(18), 0);
        GradientDrawable fg = new GradientDrawable();
        fg.setColor(ACCENT);
        // A radius far larger than the button's height makes both ends fully round.
        fg.setCornerRadius(dp(999));
        // The ripple uses the accent shape as its content and no mask, so it stays inside the
        // pill.
        fab.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.alpha(ON_ACCENT, 0.22f)), fg, null));
        fab.setElevation(dp(4));
        // Coloured shadows are only available from API 28; earlier versions keep the default
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            fab.setOutlineSpotShadowColor(ACCENT);
            fab.setOutlineAmbientShadowColor(ACCENT);
        }
        ImageView dl = new ImageView(this);
        dl.setImageResource(R.drawable.ic_nav_dl);
        dl.setColorFilter(ON_ACCENT);
        fab.addView(dl, new LinearLayout.LayoutParams(dp(19), dp(19)));
        TextView fl = new TextView(this);
        fl.setText("Download");
        fl.setTextSize(14.5f);
        fl.setTypeface(bold());
        fl.setTextColor(ON_ACCENT);
        fl.setPadding(dp(8), 0, 0, 0);
        fab.addView(fl);
        // Quality badge (HD / SD / MP3 / MP4).
        fabBadge = new TextView(this);
        fabBadge.setTextSize(11);
        fabBadge.setTypeface(bold());
        fabBadge.setTextColor(ON_ACCENT);
        fabBadge.setGravity(Gravity.CENTER);
        fabBadge.setPadding(dp(6), 0, dp(6), 0);
        fabBadge.setBackground(Theme.round(Theme.alpha(ON_ACCENT, 0.22f), dp(9)));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(18));
        bl.leftMargin = dp(8);
        fab.addView(fabBadge, bl);
        fab.setContentDescription("Download this video");
        // Pressed state — a quick scale-down so the tap is felt.
        fab.setOnClickListener(v -> {
            tick(v);
            v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(70)
                    .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f)
                            .setDuration(120).start()).start();
            downloadVisible();
        });
        // The field is set here, after the click listener, so setFab and the layout listener find
        // this view.
        this.fab = fab;
        // The starting bottom margin clears the 64 dp nav plus a 12 dp gap; the layout listener
        // below raises it when the ad row shows.
        FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(44), Gravity.END | Gravity.BOTTOM);
        fabLp.rightMargin = dp(14);
        fabLp.bottomMargin = dp(12) + dp(64);
        stage.addView(fab, fabLp);
        fab.setVisibility(View.GONE);

        // === inline snackbar (bottom, never a system toast) ===
        snack = new TextView(this);
        // Inverse colours against the theme.
        snack.setTextColor(Theme.dark ? 0xFF0F172A : 0xFFF8FAFC);
        // The snackbar lives inside the stage, full width less 12 dp each side, above the nav.
        snack.setTextSize(14);
        snack.setTypeface(medium());
        snack.setGravity(Gravity.CENTER_VERTICAL);
        snack.setPadding(dp(16), 0, dp(16), 0);
        snack.setBackground(Theme.round(Theme.dark ? 0xFFF1F5F9 : 0xFF1E293B, dp(12)));
        snack.setElevation(dp(10));
        snack.setVisibility(View.GONE);
        FrameLayout.LayoutParams sLp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(48), Gravity.BOTTOM);
        sLp.leftMargin = dp(12); sLp.rightMargin = dp(12);
        sLp.bottomMargin = dp(64) + dp(12);
        stage.addView(snack, sLp);

        // === bottom nav ===
        nav = buildNav();
        // Added to root after the column so it draws over the stage; setNavHidden slides it down
        // by its own 64 dp height.
        root.addView(nav, new FrameLayout.LayoutParams(MATCH_PARENT, dp(64), Gravity.BOTTOM));

        // Keep the FAB and the snackbar clear of the ad row when it shows.
        FrameLayout.LayoutParams aLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        // The ad row sits directly on top of the nav's 64 dp.
        aLp.bottomMargin = dp(64);
        root.addView(adBar, aLp);
        // Runs after every layout pass: with the ad row visible at, say, 150 px, the button and
        // snackbar move up to 76 dp plus 150 px; the margin is written only when it changed, so
        // the listener does not cause endless relayouts.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int ad = adBar.getVisibility() == View.VISIBLE ? adBar.getHeight() : 0;
            int bottom = dp(64) + dp(12) + ad;
            for (View v : new View[]{this.fab, snack}) {
                FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) v.getLayoutParams();
                if (l.bottomMargin != bottom) { l.bottomMargin = bottom; v.setLayoutParams(l); }
            }
        });

        setContentView(root);

        // Load the banner a moment after the page has started.
        ui.postDelayed(() -> { if (!isFinishing()) AdManager.browserBanner(this, adBar); }, 1200);
        // Paints the count, shield and desktop states once; the host and arrows wait for a
        // WebView.
        paintTopBar();
    }

    // Blend `a` toward `b` by fraction t; the result is opaque.
    private static int mix(int a, int b, float t) {
        // Alpha bytes of both inputs are ignored and the result is opaque. Example: a red channel
        // of 100 mixed toward 255 at t 0.45 gives 100 + 155 × 0.45 = 169.75, rounded to 170.
        int ar=(a>>16)&255, ag=(a>>8)&255, ab=a&255, br=(b>>16)&255, bg=(b>>8)&255, bb=b&255;
        return (0xFF<<24) | (Math.round(ar+(br-ar)*t)<<16) | (Math.round(ag+(bg-ag)*t)<<8) | Math.round(ab+(bb-ab)*t);
    }
    // Whether the system animator scale is on; shimmers don't run when it is off.
    private boolean animationsOn() {
        // A missing setting reads as 1, and a lookup failure is treated as animations on.
        try { return Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f; }
        catch (Exception e) { return true; }
    }

    /**
     * Five entries built from parallel arrays of key, label and icon; Home is always painted as
     * the active one.
     */
    private LinearLayout buildNav() {
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setBackgroundColor(CARD);
        nav.setElevation(dp(8));
        String[][] tabs = {
                {"home","Home"},{"shorts","Shorts"},{"games","Games"},{"files","My Files"},{"profile","Profile"}
        };
        int[] icons = {R.drawable.ic_home, R.drawable.ic_shorts, R.drawable.ic_games,
                R.drawable.ic_files, R.drawable.ic_profile};
        // The fixed bound of 5 matches the length of both arrays; adding an entry means changing
        // all three.
        for (int i = 0; i < 5; i++) {
            String key = tabs[i][0];
            boolean active = "home".equals(key);
            LinearLayout tab = new LinearLayout(this);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);

            // Icon on a soft rounded pill when active
            FrameLayout iconHolder = new FrameLayout(this);
            if (active) {
                iconHolder.setBackground(Theme.round(Theme.alpha(ACCENT, 0.16f), dp(16)));
            }
            ImageView iv = new ImageView(this);
            iv.setImageResource(icons[i]);
            iv.setColorFilter(active ? ACCENT : GREY);
            iconHolder.addView(iv, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(56), dp(30));
            ilp.gravity = Gravity.CENTER_HORIZONTAL;
            tab.addView(iconHolder, ilp);

            TextView t = new TextView(this);
            t.setText(tabs[i][1]);
            t.setTextSize(11.5f);
            t.setTypeface(active ? bold() : medium());
            t.setTextColor(active ? INK : GREY);
            t.setPadding(0, dp(3), 0, 0);
            t.setGravity(Gravity.CENTER_HORIZONTAL);
            t.setSingleLine(true);
            tab.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

            tab.setContentDescription(tabs[i][1]);
            // Each listener captures its own key, which goTab receives.
            tab.setOnClickListener(x -> { tick(x); goTab(key); });
            nav.addView(tab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        }
        return nav;
    }

    // Leave the browser and land on the tapped app tab.
    private void goTab(String tab) {
        // Any key other than home, including "downloads" passed from notices, is announced through
        // the plugin before the browser closes; home closes without an event, and nothing is sent
        // when the plugin is absent.
        if (!"home".equals(tab) && ValrarixDownloaderPlugin.instance != null) {
            JSObject d = new JSObject();
            d.put("tab", tab);
            ValrarixDownloaderPlugin.instance.emit("browserNav", d);
        }
        finishHome();
    }

    private void finishHome() { finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); }

    // Called by the content WebView's OnScrollChangeListener.
    void onPageScroll(int dy) {
        // dy is positive when scrolling down. Example at density 3: dp(6) is 18, so moves under 9
        // px are ignored; the nav is hidden or shown only when its state actually changes.
        if (Math.abs(dy) < (dp(6) / 2)) return;           // jitter threshold
        if (dy > 0 && !navHidden) setNavHidden(true);     // scrolling down — hide
        else if (dy < 0 && navHidden) setNavHidden(false); // scrolling up — show
    }
    /**
     * The nav, button, snackbar and ad row all move by the nav's 64 dp height, so they slide off
     * and back as one; the started card is not in this list.
     */
    private void setNavHidden(boolean hide) {
        navHidden = hide;
        float ty = hide ? dp(64) : 0;             // push the overlays off-screen below
        nav.animate().translationY(ty).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
        fab.animate().translationY(ty).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
        snack.animate().translationY(ty).setDuration(220).start();
        adBar.animate().translationY(ty).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
    }

    // ---- top bar state ----
    private void paintTopBar() {
        // The count shows at least 1, and above 99 a fixed short label replaces the number.
        if (tabsBtn != null)
            tabsBtn.setText(tabCountLabel(BrowserPool.tabs.size()));
        // The shield and its tint follow the global ad-block preference; the desktop icon turns
        // accent only for a tab in desktop mode.
        boolean on = BrowserPool.adblock(this);
        shieldBtn.setImageResource(on ? R.drawable.ic_shield : R.drawable.ic_shield_off);
        shieldBtn.setColorFilter(on ? ACCENT : GREY);
        deskBtn.setColorFilter(tab != null && tab.desktop ? ACCENT : INK);
        if (web != null) {
            // Back is always drawn enabled because it either goes back or leaves the browser;
            // forward is dimmed to 35% when there is nowhere to go.
            backBtn.setAlpha(1f);
            fwdBtn.setAlpha(web.canGoForward() ? 1f : 0.35f);
            // Until the WebView reports a URL, the tab's stored URL is shown; a URL without a host
            // key is shown in full instead of the host.
            String url = web.getUrl() == null ? tab.url : web.getUrl();
            String host = BrowserPool.hostKey(url);
            hostView.setText(host == null ? url : host);
            boolean https = url != null && url.startsWith("https://");
            lockIc.setImageResource(https ? R.drawable.ic_lock_s : R.drawable.ic_globe);
        }
    }

    private static String tabCountLabel(int n) { return n > 99 ? ":D" : String.valueOf(Math.max(1, n)); }

    /// The pill becomes a text field holding the current URL.
    private void startEdit() {
        // Without a WebView there is no URL to edit, so the pill stays closed.
        if (web == null) return;
        hostView.setVisibility(View.GONE);
        lockIc.setImageResource(R.drawable.ic_search);
        urlEdit.setVisibility(View.VISIBLE);
        // The field starts with the full current URL, all selected, so typing replaces it.
        urlEdit.setText(web.getUrl() == null ? "" : web.getUrl());
        urlEdit.requestFocus();
        urlEdit.selectAll();
        InputMethodManager im =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.showSoftInput(urlEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void endEdit() {
        // The guard makes repeated calls harmless; clearFocus below fires the focus listener,
        // which calls back here and returns at once.
        if (urlEdit.getVisibility() != View.VISIBLE) return;
        InputMethodManager im =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(urlEdit.getWindowToken(), 0);
        urlEdit.setVisibility(View.GONE);
        hostView.setVisibility(View.VISIBLE);
        urlEdit.clearFocus();
        paintTopBar();
    }

    /**
     * The desktop flag lives on the tab, so show() re-applies the matching user agent whenever
     * that tab returns to screen.
     */
    private void toggleDesktop() {
        if (web == null || tab == null) return;
        tab.desktop = !tab.desktop;
        web.getSettings().setUserAgentString(tab.desktop
                ? "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
                : BrowserPool.defaultUa);
        // Wide viewport and overview mode are set in both directions, so only the user agent
        // changes between desktop and mobile.
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        // The page is reloaded so the server sees the new user agent.
        web.reload();
        paintTopBar();
        snack(tab.desktop ? "Desktop site on" : "Mobile site", null, null);
    }

    /**
     * The ad-block setting is global, not per tab; the snackbar reports the current tab's blocked
     * count when it is above zero.
     */
    private void toggleShield() {
        boolean on = !BrowserPool.adblock(this);
        BrowserPool.setAdblock(this, on);
        paintTopBar();
        int blocked = tab == null ? 0 : tab.blocked;
        snack(on
                        ? (blocked > 0 ? "Ad-Blocker on · " + blocked + " blocked on this page"
                        : "Ad-Blocker on · Pop-ups and redirects blocked")
                        : "Ad-Blocker off for all sites",
                null, null);
        // The new value is also sent to the app as browserPrefs when the plugin is present.
        if (ValrarixDownloaderPlugin.instance != null) {
            JSObject d = new JSObject();
            d.put("adblock", on);
            ValrarixDownloaderPlugin.instance.emit("browserPrefs", d);
        }
        // Takes effect on the page you're on, not only the next one opened.
        if (web != null) web.reload();
    }

    private void toggleBookmark() {
        if (web == null || web.getUrl() == null) return;
        // The pool returns the state after toggling, which picks the message.
        boolean on = BrowserPool.toggleBookmark(this, web.getUrl(), web.getTitle());
        snack(on ? "Bookmarked · Shows on Home" : "Bookmark removed", null, null);
    }

    // ---- tab switching (the WebView lives in the pool; we just move it) ----
    private void show(BrowserPool.Tab t, String loadNow) {
        // The old tab is detached first: its WebView leaves the stage and the pool is told, so the
        // new tab's WebView can be attached without two on screen.
        if (tab != null && tab != t) {
            if (web != null) stage.removeView(web);
            BrowserPool.detach(tab);
        }
        tab = t;
        // The pool's current index follows the shown tab; indexOf gives -1 for a tab not in the
        // list.
        BrowserPool.current = BrowserPool.tabs.indexOf(t);

        // Read before attach, because attach gives a tab without a WebView a new one.
        boolean cold = t.web == null;
        try {
            // Attach failure means no WebView can be made at all: the tab is discarded, a long
            // toast explains, and the activity closes.
            web = BrowserPool.attach(this, t);
        } catch (Exception e) {
            // No WebView at all — the system's one is missing or disabled.
            BrowserPool.discard(t);
            Toast.makeText(this, "Can't open the browser right now. "
                    + "Update Android System WebView and try again.",
                    Toast.LENGTH_LONG).show();
            web = null;
            finish();
            return;
        }
        // Re-showing the tab already on screen finds the WebView attached, so it is not added
        // twice.
        if (web.getParent() == null)
            stage.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        web.setBackgroundColor(BG);
        // The user agent is re-applied from the tab's desktop flag each time the tab is shown.
        web.getSettings().setUserAgentString(t.desktop
                ? "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
                : BrowserPool.defaultUa);
        // Clients are installed on every show so their callbacks point at this activity and its
        // current tab.
        wire(web);
        // The button, card and error flag reset for the new tab; the poll and page callbacks
        // restore the button.
        setFab(null);
        offline.setVisibility(View.GONE);
        pageError = false;

        // A fresh WebView (or one handed a link) loads through load(), which
        // checks the connection first.
        if (cold || loadNow != null) {
            // A new WebView, or one handed a link, shows the skeleton and loads the link, else the
            // tab's stored URL; offline shows the card instead of loading.
            skeleton.setAlpha(1f); skeleton.setVisibility(View.VISIBLE); startShimmer();
            String toLoad = loadNow != null ? loadNow : t.url;
            if (!online()) showOffline(); else load(toLoad);
        } else {
            // It already has its page: no reload, just re-inject.
            skeleton.setVisibility(View.GONE);
            progress.setVisibility(View.INVISIBLE);
            // An existing page is neither reloaded nor covered, only given the detector script
            // again.
            inject();
        }
        // The nav always comes back on a switch, whatever the last page's scroll left it at.
        setNavHidden(false);
        paintTopBar();
        // Saved on every switch so the current tab survives the process ending.
        BrowserPool.saveTabs();
    }

    private void load(String url) {
        if (web == null || url == null) return;
        // A new address resets the tab: platform from the URL, no remembered media and a blocked
        // count of zero.
        tab.url = url;
        tab.platform = BrowserPool.platformOf(url);
        // A new place — the last page's media no longer applies.
        tab.media = null;
        tab.blocked = 0;
        setFab(null);
        offline.setVisibility(View.GONE);
        // The connection is checked before loading so a dead network shows the card rather than a
        // WebView error page; loadUrl failing also shows the card.
        if (!online()) { showOffline(); return; }
        try { web.loadUrl(url); } catch (Exception e) { showOffline(); }
        paintTopBar();
    }

    private void wire(WebView w) {
        // Scroll detection for the nav-hide interaction.
        w.setOnScrollChangeListener((v, sx, sy, oldx, oldy) -> onPageScroll(sy - oldy));
        // The scroll delta is the new vertical offset minus the old one.
        w.setWebChromeClient(new WebChromeClient() {
            // At 100 the line hides and the button becomes refresh; below 100 it is shown and the
            // button becomes stop. Every update at 60 or above re-injects, so a slow page gets the
            // script several times.
            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                progress.setVisibility(p >= 100 ? View.INVISIBLE : View.VISIBLE);
                refreshBtn.setImageResource(p >= 100 ? R.drawable.ic_refresh : R.drawable.ic_close);
                // Re-inject once the page is mostly there.
                if (p >= 60) inject();
            }
            @Override public void onReceivedTitle(WebView view, String title) {
                // The title is kept on the tab for the grid's card headings.
                if (tab != null) tab.title = title;
            }
            @Override public void onReceivedIcon(WebView view, Bitmap icon) {
                // Each reported icon is stored under the page URL; the grid looks it up by host.
                BrowserPool.saveIcon(BrowserActivity.this, view.getUrl(), icon);
            }

            // A second request while one view is up is refused at once through its own callback.
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view; customCb = cb;
                // The view goes on the window's decor view, above the whole browser layout, and
                // the window goes full screen until hideCustom.
                customView.setBackgroundColor(Color.BLACK);
                ((ViewGroup) getWindow().getDecorView()).addView(customView,
                        new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            @Override public void onHideCustomView() { hideCustom(); }

            // With ad-block on, a window not opened by a user gesture is refused and counted as
            // blocked; any other window goes to openPopup.
            @Override public boolean onCreateWindow(WebView view, boolean dialog,
                                                    boolean gesture, Message result) {
                // With Ad-Blocker on, a pop-up not opened by a tap is refused.
                if (!gesture && BrowserPool.adblock(BrowserActivity.this)) {
                    if (tab != null) tab.blocked++;
                    return false;
                }
                return openPopup(view, result);
            }

            // A chooser still pending is answered with null first, so every callback the WebView
            // hands over gets exactly one answer.
            @Override public boolean onShowFileChooser(WebView view,
                                                       ValueCallback<Uri[]> cb, FileChooserParams p) {
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                // If no app can handle the chooser intent, the callback is dropped and false tells
                // the WebView the chooser was not shown.
                try { startActivityForResult(p.createIntent(), 901); return true; }
                catch (Exception e) { fileCb = null; return false; }
            }
        });
        w.setWebViewClient(new WebViewClient() {
            // Every navigation the page starts is judged by route; true cancels it in the WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return route(view, req.getUrl(), req.hasGesture(), req.isForMainFrame());
            }
            // This runs off the UI thread, where the tab field can change at any moment, which is
            // why the tab is read into a local once.
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest req) {
                // Main-frame requests are never blocked or recorded here; ad redirects for the
                // main frame are handled in route.
                Uri u = req.getUrl();
                String host = u.getHost();
                BrowserPool.Tab t = tab; // captured once
                // Sub-resources from ad hosts get an empty answer.
                if (!req.isForMainFrame() && BrowserPool.adblock(BrowserActivity.this)
                        && BrowserPool.isAd(host)) {
                    if (t != null) t.blocked++;
                    // A blocked request gets an empty text body, so the page sees a finished,
                    // empty load rather than a network failure.
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                // Remember the last media request the page made.
                if (t != null && !req.isForMainFrame() && BrowserPool.isMedia(u.toString())) t.media = u.toString();
                // null lets the WebView fetch the request itself. The last media URL requested by
                // a sub-resource overwrites any earlier one.
                return null;
            }
            // Fires just before the first paint — the skeleton can go now
            // rather than after a full download.
            @Override public void onPageCommitVisible(WebView view, String url) {
                // The skeleton is left alone when the error card is up, because showError has
                // already hidden it.
                super.onPageCommitVisible(view, url);
                if (!pageError) hideSkeleton();
                inject();
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page start clears the error flag; if the URL differs from the tab's,
                // platform and media reset, while the blocked count is kept, unlike load().
                super.onPageStarted(view, url, favicon);
                pageError = false;
                if (tab != null && url != null && !url.equals(tab.url)) {
                    tab.url = url;
                    // Derive the platform from the real URL.
                    tab.platform = BrowserPool.platformOf(url);
                    // The last page's media has no relation to this one.
                    tab.media = null;
                }
                // A platform page shows the button with no badge until the poll finds something;
                // any other page hides it.
                setFab(url != null && !BrowserPool.platformOf(url).isEmpty() ? "" : null);
                paintTopBar();
            }
            @Override public void onPageFinished(WebView view, String url) {
                // A visit is recorded only for a page that loaded without error; tabs are saved
                // after each finished page, error or not.
                super.onPageFinished(view, url);
                if (!pageError) hideSkeleton();
                inject();
                paintTopBar();
                if (!pageError) BrowserPool.visit(BrowserActivity.this, url, view.getTitle());
                BrowserPool.saveTabs();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures show the card, with the numeric error code (0 when none
                // is given) and the failing host.
                super.onReceivedError(view, req, err);
                // Main frame only — a failed ad resource is noise, not a reason
                // to take the page away.
                if (req != null && req.isForMainFrame())
                    showError(err == null ? 0 : err.getErrorCode(),
                            req.getUrl() == null ? null : req.getUrl().getHost());
            }
            // The WebView's renderer process is gone. Returning true keeps this
            // app alive; the tab is dropped and the browser closes.
            @Override public boolean onRenderProcessGone(WebView view,
                    RenderProcessGoneDetail detail) {
                // The dead WebView is removed only when it is the one on screen; the tab is
                // discarded and the browser closes. Returning true tells the WebView the app has
                // handled the crash.
                if (view == web) { stage.removeView(view); web = null; }
                BrowserPool.discard(tab);
                Toast.makeText(BrowserActivity.this,
                        "The page stopped. Open it again.",
                        Toast.LENGTH_SHORT).show();
                finish();
                return true;
            }

            // In-page navigations (history.pushState) don't fire onPageStarted,
            // so the tab's URL is kept in step here.
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // This fires for full loads as well as in-page navigations; the tab's URL and
                // platform follow it, but its media is not cleared here.
                super.doUpdateVisitedHistory(view, url, isReload);
                if (tab != null && url != null) {
                    tab.url = url;
                    tab.platform = BrowserPool.platformOf(url); // same derivation as page-start
                }
                // A single-video URL on one of the listed sites starts a prefetch in the engine
                // unless data saving is on; prefetch failures are ignored.
                if (url != null && url.matches("(?i)https?://([a-z0-9-]+\\.)*(youtube\\.com/(watch|shorts/)|youtu\\.be/|vimeo\\.com/\\d|dailymotion\\.com/video/|reddit\\.com/r/[^/]+/comments/|rumble\\.com/v|twitch\\.tv/videos/|soundcloud\\.com/[^/]+/[^/?]+|bilibili\\.(com|tv)/.*video).*")
                        && !BrowserPool.saveData(BrowserActivity.this))
                    try { Engine.prefetch(url); } catch (Exception ignored) {}
                // The top bar and detector are refreshed because in-page navigations fire no
                // page-start or page-finish.
                paintTopBar();
                inject();
            }
        });
    }

    // Decides which navigations stay in the WebView: ad redirects and app-store
    // hand-offs are dropped, intent: links fall back to their web URL, mailto
    // and tel go to the system, and any other scheme is dropped.
    private boolean route(final WebView view, Uri uri, boolean gesture, boolean mainFrame) {
        // A missing scheme becomes empty and falls through to the final drop.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")) {
            final String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            // A redirect to a known ad host, while Ad-Blocker is on.
            if (BrowserPool.adblock(this) && BrowserPool.isAd(host)) {
                if (tab != null) tab.blocked++;
                snack("Blocked an ad redirect", null, null);
                return true;
            }
            // Any web host other than the two store hosts and the two deep-link suffixes loads
            // normally; those four are cancelled with a notice.
            if (!host.equals("play.google.com") && !host.equals("apps.apple.com")
                    && !host.endsWith("onelink.me") && !host.endsWith("app.link")) return false;
            snack("Staying in Vidknox", null, null);
            return true;
        }
        // intent: links are always cancelled; only a browser fallback URL that is plain http or
        // https is loaded, in the same WebView.
        if (scheme.equals("intent")) {
            try {
                // parseUri throws on malformed input; the catch keeps that a silent drop.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                String fb = intent.getStringExtra("browser_fallback_url");
                if (fb != null && (fb.startsWith("https://") || fb.startsWith("http://")))
                    view.loadUrl(fb);
            } catch (Exception ignored) {}
            return true; // never hand the raw intent to startActivity
        }
        // Mail and phone links go to whatever app handles them; with no such app the failure is
        // ignored and the link is still cancelled.
        if (scheme.equals("mailto") || scheme.equals("tel")) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
            return true;
        }
        // Every other scheme is cancelled and nothing is opened.
        return true;
    }

    // ---- pop-up windows ----
    // A second WebView in a full-screen dialog. It is shown only when the
    // pop-up turns out to be a sign-in; any other pop-up is closed and its
    // page opened in the current tab instead.
    private boolean openPopup(final WebView parent, Message msg) {
        // Any Throwable while creating the WebView returns false, which tells the opener no window
        // was made.
        final WebView popup;
        try { popup = new WebView(this); }
        // No WebView — the system one is missing or uninstalled.
        catch (Throwable e) { return false; }
        // Scripts and DOM storage are on, and nested pop-ups are off, so the window cannot open
        // windows of its own.
        WebSettings ps = popup.getSettings();
        ps.setJavaScriptEnabled(true);
        ps.setDomStorageEnabled(true);
        ps.setSupportMultipleWindows(false);
        // The pop-up sends the opening page's user agent.
        ps.setUserAgentString(parent.getSettings().getUserAgentString());
        // Third-party cookies are accepted in this window.
        CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true);

        // A one-element array so the client's methods and the close runnable can share and change
        // the flag.
        final boolean[] shown = {false};
        // The dialog is built now but shown only when decide meets a sign-in URL.
        final Dialog dialog = new Dialog(this,
                android.R.style.Theme_DeviceDefault_NoActionBar);
        // Dismisses the dialog if showing and stops and destroys the pop-up WebView; each step has
        // its own guard so one failure does not skip the other.
        final Runnable close = () -> {
            try { if (dialog.isShowing()) dialog.dismiss(); } catch (Exception ignored) {}
            try { popup.stopLoading(); popup.destroy(); } catch (Exception ignored) {}
        };

        popup.setWebViewClient(new WebViewClient() {
            // One rule for where a URL goes, used by both the override and
            // page-start.
            private boolean decide(String url) {
                // about: URLs, such as the blank page a new window starts on, always load in the
                // pop-up.
                if (url == null || url.startsWith("about:")) return false;
                // A sign-in URL shows the dialog the first time and loads in the pop-up.
                if (BrowserPool.isAuthUrl(url)) {
                    if (!shown[0]) { shown[0] = true;
                        try { dialog.show(); } catch (Exception ignored) {} }
                    return false;
                }
                // Before the dialog shows, any other URL closes the window on the next UI turn and
                // opens in the tab, but only when it is plain http or https; returning true
                // cancels it in the pop-up.
                if (!shown[0]) {
                    // Not a sign-in: close this window and open the page in the tab.
                    ui.post(() -> {
                        close.run();
                        if (web != null && (url.startsWith("http://") || url.startsWith("https://")))
                            web.loadUrl(url);
                    });
                    return true;
                }
                // Once shown, the window belongs to the sign-in flow; non-web
                // schemes are not loaded in it.
                return !url.startsWith("http");
            }

            // Both navigation hooks share decide, so the same URL gets the same outcome either
            // way.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return decide(req.getUrl().toString());
            }

            @Override public void onPageStarted(WebView v, String url, Bitmap favicon) {
                super.onPageStarted(v, url, favicon);
                // Runs the rule at page start too while hidden; the return value is unused here,
                // but a non-sign-in page is still closed and moved by the posted job.
                if (!shown[0] && url != null && !url.startsWith("about:")) decide(url);
            }
        });

        // The page closing its window runs the same close as the X button.
        popup.setWebChromeClient(new WebChromeClient() {
            // The page closing its own window is how these flows finish.
            @Override public void onCloseWindow(WebView w) { ui.post(close); }
        });

        // ---- the window: title bar + close + the page ----
        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(BG);

        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(dp(16), dp(10), dp(8), dp(10));
        title.addView(text("Sign in", 16, INK, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageView x = new ImageView(this);
        x.setImageResource(R.drawable.ic_close);
        x.setColorFilter(INK);
        x.setPadding(dp(10), dp(10), dp(10), dp(10));
        x.setOnClickListener(v -> close.run());
        title.addView(x, new LinearLayout.LayoutParams(dp(44), dp(44)));
        col.addView(title);

        col.addView(popup, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // The window is a title row with a close button above the pop-up WebView, which takes all
        // remaining height.
        dialog.setContentView(col);

        // Leaving by any route releases the pop-up and re-injects the tab.
        dialog.setOnDismissListener(d -> {
            // Whatever closed the dialog, the pop-up is destroyed and the tab gets the detector
            // again.
            try { popup.destroy(); } catch (Exception ignored) {}
            if (web != null) inject();
        });

        // Stored before the dialog is shown; the field holds the last pop-up made.
        popupDialog = dialog;
        ((WebView.WebViewTransport) msg.obj).setWebView(popup);
        // The transport hands the new WebView to the opener, and sending the message completes the
        // window creation; returning true tells the WebView a window was made.
        msg.sendToTarget();
        return true;
    }

    // ---- Tabs switcher (grid) ----
    void showTabSwitcher() {
        // A grid already showing is dismissed so there is never more than one.
        if (tabsDialog != null && tabsDialog.isShowing()) tabsDialog.dismiss();
        // Capture the tab you're on NOW so its card isn't stale.
        snapCurrent();
        // Full screen: a header of back, tab count, bookmark, new tab and close all, then a
        // scrolling two-column grid of tab cards.
        final Dialog d = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar);
        tabsDialog = d;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(BG);
        col.setFitsSystemWindows(true);

        // header: back · "N tabs" · bookmark · new tab · close all
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(4), 0, dp(8), 0);
        head.addView(iconBtn(R.drawable.ic_back, "Back to page", v -> d.dismiss()),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The tab count is read once; the grid is rebuilt from scratch whenever it changes.
        int n = BrowserPool.tabs.size();
        TextView title = text(n + (n == 1 ? " tab" : " tabs"), 18, INK, true);
        title.setPadding(dp(4), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The star reflects whether the page on screen is bookmarked; with no WebView it is drawn
        // unbookmarked.
        String cur = web == null ? null : web.getUrl();
        boolean booked = cur != null && BrowserPool.isBookmarked(this, cur);
        ImageView star = iconBtn(booked ? R.drawable.ic_star_fill : R.drawable.ic_star,
                booked ? "Bookmarked" : "Bookmark page", v -> {
            d.dismiss();
            toggleBookmark();
        });
        if (booked) star.setColorFilter(ACCENT);
        head.addView(star, new LinearLayout.LayoutParams(dp(44), dp(44)));
        head.addView(iconBtn(R.drawable.ic_plus, "New tab", v -> {
            d.dismiss();
            // The new home tab is also handed its URL, so show() loads it.
            show(BrowserPool.open(this, BrowserPool.homeUrl(this)), BrowserPool.homeUrl(this));
        }), new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView close = text("Close all", 14, ACCENT, true);
        close.setGravity(Gravity.CENTER);
        close.setPadding(dp(12), 0, dp(8), 0);
        close.setMinHeight(dp(44));
        close.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Theme.alpha(INK, 0.12f)),
                null, Theme.round(Color.WHITE, dp(20))));
        close.setOnClickListener(v -> {
            tick(v);
            d.dismiss();
            // Every tab closes and the browser goes back to the app.
            BrowserPool.closeAll();
            // Closing every tab ends the session: go back home.
            finishHome();
        });
        head.addView(close);
        col.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));

        // grid
        ScrollView sc = new ScrollView(this);
        sc.setClipToPadding(false);
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(12), dp(4), dp(12), dp(24));
        // Two cards per row, each 1.45 times as tall as wide. Example: 1080 px wide at density
        // 2.75, 36 dp is 99 px, so (1080 − 99) / 2 × 1.45 = 711 px.
        int cardH = Math.round((getResources().getDisplayMetrics().widthPixels - dp(36)) / 2f * 1.45f);

        LinearLayout row = null;
        for (int i = 0; i < n; i++) {
            // A new row starts at every even index.
            if (i % 2 == 0) { row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
            BrowserPool.Tab t = BrowserPool.tabs.get(i);
            // The active card gets a 2 dp accent outline; the others a thin line.
            boolean active = (t == tab);
            // card
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(Theme.outline(CARD, active ? ACCENT : LINE,
                        active ? dp(2) : Math.max(1, dp(1)), dp(16)));
            card.setClipToOutline(true);
            card.setElevation(dp(1));
            // mini-header: favicon · title · close
            LinearLayout mh = new LinearLayout(this);
            mh.setGravity(Gravity.CENTER_VERTICAL);
            mh.setPadding(dp(10), dp(4), dp(2), dp(4));
            ImageView fav = new ImageView(this);
            // The host comes from the live URL, else the stored one; it may be null, in which case
            // the card says New tab.
            String host = BrowserPool.hostKey(t.web == null ? t.url : (t.web.getUrl() == null ? t.url : t.web.getUrl()));
            // An empty path means no saved icon, and a grey globe is shown.
            String icPath = BrowserPool.iconPath(this, host);
            if (!icPath.isEmpty()) fav.setImageBitmap(BitmapFactory.decodeFile(icPath));
            else { fav.setImageResource(R.drawable.ic_globe); fav.setColorFilter(GREY); }
            mh.addView(fav, new LinearLayout.LayoutParams(dp(16), dp(16)));
            TextView tn = text(t.title != null && !t.title.isEmpty() ? t.title
                            : (host == null ? "New tab" : host), 13, INK, true);
            tn.setSingleLine(true);
            tn.setEllipsize(TextUtils.TruncateAt.END);
            tn.setPadding(dp(8), 0, 0, 0);
            mh.addView(tn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            ImageView x = new ImageView(this);
            x.setImageResource(R.drawable.ic_close);
            x.setColorFilter(GREY);
            x.setPadding(dp(8), dp(8), dp(8), dp(8));
            x.setContentDescription("Close tab");
            final int closeIdx = i;
            x.setOnClickListener(v -> {
                tick(v);
                // The index was captured when the grid was built; closing rebuilds the grid, so it
                // stays valid for the next tap.
                boolean wasActive = BrowserPool.tabs.get(closeIdx) == tab;
                if (wasActive) {
                    // The tab on screen is closing: take its WebView off the
                    // stage first.
                    if (web != null) stage.removeView(web);
                    // The closing tab's WebView leaves the stage and both fields are cleared, so
                    // show() does not try to detach a tab the pool is closing.
                    web = null; tab = null;
                }
                // The snapshot is removed by the tab's id before the close shifts the list.
                shots.remove(BrowserPool.tabs.get(closeIdx).id);
                BrowserPool.close(closeIdx);
                d.dismiss(); // grid order/size changed -> rebuild it
                // Closing the last tab leaves the browser; otherwise, if the closed tab was on
                // screen, the pool's current tab is shown without a new load.
                if (BrowserPool.tabs.isEmpty()) { finishHome(); return; }
                if (wasActive) show(BrowserPool.currentTab(), null);
                paintTopBar();
                // The grid is reopened so more tabs can be closed in a row.
                showTabSwitcher(); // reopen the grid so they can keep going
            });
            mh.addView(x, new LinearLayout.LayoutParams(dp(34), dp(34)));
            card.addView(mh);

            // Preview — the tab's last snapshot, or its site icon.
            FrameLayout preview = new FrameLayout(this);
            preview.setBackgroundColor(Theme.alpha(INK, 0.05f));
            // A tab never snapshotted shows its site icon, 40 dp and centred.
            Bitmap shot = shots.get(t.id);
            ImageView pv = new ImageView(this);
            if (shot != null) {
                pv.setImageBitmap(shot);
                pv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                preview.addView(pv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            } else {
                if (!icPath.isEmpty()) pv.setImageBitmap(BitmapFactory.decodeFile(icPath));
                else { pv.setImageResource(R.drawable.ic_globe); pv.setColorFilter(GREY); }
                preview.addView(pv, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
            }
            card.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            card.setForeground(new RippleDrawable(ColorStateList.valueOf(Theme.alpha(INK, 0.1f)),
                    null, Theme.round(Color.WHITE, dp(16))));

            final int idx = i;
            // Tapping the card of the tab already on screen only closes the grid.
            card.setOnClickListener(v -> {
                tick(v);
                d.dismiss();
                if (BrowserPool.tabs.get(idx) != tab) show(BrowserPool.tabs.get(idx), null);
            });
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, cardH, 1);
            // A 6 dp gutter: the left card has margin on its right, the right card on its left.
            clp.setMargins(i % 2 == 0 ? 0 : dp(6), dp(6), i % 2 == 0 ? dp(6) : 0, dp(6));
            row.addView(card, clp);
        }
        // With an odd count, an empty weighted view fills the last row so the lone card stays half
        // width.
        if (n % 2 == 1 && row != null)
            row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        sc.addView(grid);
        col.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        d.setContentView(col);
        // The dialog window is sized full screen and painted with the page colour, including both
        // system bars.
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(BG));
            w.setLayout(MATCH_PARENT, MATCH_PARENT);
            w.setWindowAnimations(android.R.style.Animation_Dialog);
            w.setStatusBarColor(BG);
            w.setNavigationBarColor(BG);
            // BG is light in light theme, so status-bar icons must go DARK.
            if (!Theme.dark) {
                w.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        d.show();
    }

    // ---- tab previews ----
    // Snapshots of tabs, taken when the grid opens; at most 12 are kept.
    private final HashMap<Long, Bitmap> shots = new HashMap<>();

    private void snapCurrent() {
        // A WebView not yet laid out has no size, so nothing is drawn.
        if (web == null || tab == null || web.getWidth() == 0 || web.getHeight() == 0) return;
        try {
            // 40% scale in RGB_565 (no alpha) keeps thumbnails cheap.
            Bitmap bmp = Bitmap.createBitmap(
                    Math.round(web.getWidth() * 0.4f), Math.round(web.getHeight() * 0.4f),
                    Bitmap.Config.RGB_565);
            // Example: a 1080 by 2000 px WebView gives a 432 by 800 bitmap; scaling the canvas by
            // 0.4 draws the whole view into it.
            Canvas c = new Canvas(bmp);
            c.scale(0.4f, 0.4f);
            // Shifting by the scroll offset draws the part of the page currently on screen rather
            // than its top.
            c.translate(-web.getScrollX(), -web.getScrollY());
            web.draw(c);
            // A later snapshot of the same tab replaces the earlier one.
            shots.put(tab.id, bmp);
            // Removes whichever key the map's iterator yields first until 12 remain; a HashMap
            // keeps no insertion order, so this is not necessarily the oldest snapshot.
            while (shots.size() > 12)
                shots.remove(shots.keySet().iterator().next());
        } catch (Throwable ignored) {}
    }

    // ---- download context + in-progress card ----
    interface ChoiceCallback { void done(int chosenIndex); }

    /** Parse the in-page probe, tolerant of one level of string-wrapping — the
     *  result of evaluateJavascript arrives JSON-encoded. */
    private static JSONObject parse(String raw) {
        // Example: a raw answer of two quote marks (an empty string) has length 2 and gives null,
        // as does the literal null.
        if (raw == null || raw.length() < 3 || "null".equals(raw)) return null;
        try {
            // Wrapping the raw text in brackets lets JSONArray decode a JSON string; getString
            // then returns the inner text, which is parsed as the object.
            JSONArray a = new JSONArray("[" + raw + "]");
            String s = a.getString(0);
            if (s.isEmpty()) return null;
            return new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    // Pages that show a single video or post worth warming up.
    private static final Pattern VIDEO_PAGE = Pattern.compile(
            "(?i)https?://([a-z0-9-]+\\.)*("
                    + "youtube\\.com/(watch|shorts/|live/)|youtu\\.be/"
                    + "|tiktok\\.com/@[^/]+/(video|photo)/|vm\\.tiktok\\.com/"
                    + "|instagram\\.com/([\\w.]+/)?(reel|reels|p|tv)/[\\w-]{5,}"
                    + "|facebook\\.com/(.*/videos/|reel/|watch/?\\?v=|share/|story\\.php)|fb\\.watch/"
                    + "|(x|twitter)\\.com/\\w+/status/"
                    + "|pinterest\\.[a-z.]+/pin/|pin\\.it/"
                    + "|rumble\\.com/v"
                    + ")");

    /** Tell the app once per video page, so it can start resolving early. */
    private void warmPage() {
        if (web == null) return;
        String page = web.getUrl();
        // The same page in a row is announced once; a different page in between allows it again.
        if (page == null || page.equals(warmed)) return;
        if (!VIDEO_PAGE.matcher(page).find()) return; // not a video page: stay silent
        // The page is recorded before the plugin check, so a page seen while the plugin is absent
        // is not announced later.
        warmed = page;
        if (ValrarixDownloaderPlugin.instance == null) return;
        JSObject d = new JSObject();
        d.put("url", page);
        ValrarixDownloaderPlugin.instance.emit("browserWarm", d);
    }

    /**
     * Show, hide, or relabel the floating button. kind ⇒ its badge
     * ("HD"/"SD"/"MP3"/"MP4"; "" = a platform page with no badge).
     * null ⇒ nothing to download here: the button goes.
     */
    private void setFab(String kind) {
        // null means hide; any other value, even empty, means show.
        boolean want = kind != null;
        // Called on every show or relabel, including each poll tick, which is why warmPage keeps
        // its own repeat check.
        if (want) warmPage();
        // Visibility, not the last kind, decides whether an animation is needed.
        boolean have = fab.getVisibility() == View.VISIBLE;
        // Relabel WITHOUT re-animating.
        if (want) { fabBadge.setText(kind); fabBadge.setVisibility(kind.isEmpty() ? View.GONE : View.VISIBLE); }
        // The badge text updates even when the button is already visible; an empty kind hides the
        // badge but keeps the button.
        fabKind = kind;
        if (want == have) return;
        // Entering fades and scales from 90% to full over 180 ms; leaving reverses over 140 ms and
        // only then sets the button gone.
        if (want) {
            // Scale-up entrance.
            fab.setVisibility(View.VISIBLE); fab.setAlpha(0f);
            fab.setScaleX(0.9f); fab.setScaleY(0.9f);
            fab.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        else fab.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(140)
                .withEndAction(() -> fab.setVisibility(View.GONE)).start();
    }

    private void downloadVisible() {
        if (web == null) return;
        // The URL is read at tap time, before the asynchronous answer, and sent along with
        // whatever media is found.
        String pageUrl = web.getUrl();
        // Fresh lookup at tap time: the page may have a better answer now.
        try {
            // Same probe as the poll, re-run at tap time.
            web.evaluateJavascript("(function(){try{var l=window.__valrarixLink?window.__valrarixLink():'';if(l)return JSON.stringify({k:'link',u:l});var m=window.__vkMedia?window.__vkMedia():null;return m?JSON.stringify(m):''}catch(e){return ''}})()",
                    raw -> {
                JSONObject h = parse(raw);
                // A page link from the finder is downloaded as a page, not as media.
                if (h != null && "link".equals(h.optString("k"))) {
                    // A link answer is sent as the page URL with no media, so the resolver works
                    // from that link.
                    requestDownload(h.optString("u"), null);
                    return;
                }
                // No usable media from the page falls back to the last media request the tab made,
                // wrapped as an object with only a u field.
                if (h == null || !h.optString("u").startsWith("http")) {
                    if (tab != null && tab.media != null) {
                        h = new JSONObject();
                        try { h.put("u", tab.media); } catch (Exception ignored) {}
                    } else h = null;
                }
                if (h != null) {
                    // A title from the WebView is added when the answer has none, and the page URL
                    // is always attached.
                    try { if (!h.has("t")) h.put("t", web.getTitle()); h.put("page", pageUrl); } catch (Exception ignored) {}
                    // Media found: the page and the media go to the pipeline together.
                    requestDownload(pageUrl, h);
                } else if (tab != null && !tab.platform.isEmpty()
                        && (pageUrl == null || !VIDEO_PAGE.matcher(pageUrl).find())) {
                    // A platform page that isn't a video page: a feed, profile
                    // or homepage.
                    snack("Play a video, then tap Download", null, null);
                } else requestDownload(pageUrl, null);
            });
        } catch (Exception e) {
            // If the script cannot be run, the page URL alone is sent.
            requestDownload(pageUrl, null);
        }
    }

    /** Open the shared download pipeline with this page. {@code direct} is the media
     *  the page's player exposed (null leaves it to the resolver). */
    void requestDownload(String pageUrl, JSONObject direct) {
        // No page URL, or no plugin to receive the event, ends with a snackbar instead of a sheet.
        if (pageUrl == null || pageUrl.isEmpty()) {
            snack("Open a video first, then tap Download", null, null);
            return;
        }
        if (ValrarixDownloaderPlugin.instance == null) {
            snack("Open Vidknox once, then try again", null, null);
            return;
        }
        // Open a loading sheet right away; choose() later fills this same sheet in.
        sheet = new DownloadSheet();
        // A loading sheet opens at once; choose later fills this sheet if it is still showing.
        sheet.loading();
        JSObject detail = new JSObject();
        detail.put("url", pageUrl);
        detail.put("platform", tab == null ? "" : tab.platform);
        // The media object's short keys map to named fields: u to media, t to title, p to poster,
        // d to duration, h to height, plus audio; missing ones get empty or zero defaults.
        if (direct != null) {
            detail.put("media", direct.optString("u"));
            detail.put("title", direct.optString("t", ""));
            detail.put("poster", direct.optString("p", ""));
            detail.put("duration", direct.optDouble("d", 0));
            detail.put("height", direct.optInt("h", 0));
            detail.put("audio", direct.optBoolean("audio", false));
        }

        // Sent as browserDownload; nothing here waits for a reply.
        ValrarixDownloaderPlugin.instance.emit("browserDownload", detail);
    }

    /** Engine found several qualities — show the quality sheet. */
    void choose(JSONObject d, final ChoiceCallback cb) {
        // Posted to the UI thread, so it can be called from any thread.
        runOnUiThread(() -> {
            // A showing sheet is reused, so the loading view turns into the picker; a closed one
            // is replaced by a new sheet.
            if (sheet == null || !sheet.isShowing()) sheet = new DownloadSheet();
            sheet.ready(d, cb);
        });
    }

    /** A message from the engine: in the open sheet when it failed, as the
     *  started card, or as a snackbar (with an action label that opens
     *  Downloads). */
    void show(String msg) { show(msg, false, null); }
    /**
     * undoTab picks the form: "started" means msg is the card's JSON, another non-empty value is
     * the snackbar's action label, whose tap opens Downloads.
     */
    void show(String msg, boolean failed, String undoTab) {
        runOnUiThread(() -> {
            // A failure goes into the open sheet only when one is showing; otherwise it falls
            // through to a notice.
            if (failed && sheet != null && sheet.isShowing()) { sheet.error(msg); return; }
            if ("started".equals(undoTab)) { startedCard(msg); return; }
            if (undoTab != null && !undoTab.isEmpty()) snack(msg, undoTab, () -> goTab("downloads"));
            else snack(msg, null, null);
        });
    }

    /** The "download is on its way" card, pinned where the snackbar lives.
     *  Payload is JSON: cover, head, title and where. Tapping it opens
     *  Downloads; it fades out after five seconds. */
    void startedCard(String json) {
        JSONObject d;
        // Text that is not valid JSON still gives a notice: a plain snackbar with a View action.
        try { d = new JSONObject(json); }
        catch (Exception e) { snack("Download started", "View", () -> goTab("downloads")); return; }

        // A card already up is removed and its timer cancelled before the new one is built.
        if (started != null) { stage.removeView(started); started = null; }
        if (startedHide != null) ui.removeCallbacks(startedHide);
        // Hides the snackbar so the card never shows alongside it.
        if (snack != null) snack.setVisibility(View.GONE); // never two notices at once

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(12), dp(12), dp(12), dp(10));
        c.setBackground(Theme.outline(CARD, LINE, Math.max(1, dp(1)), dp(18)));
        c.setElevation(dp(10));

        // ---- row: cover · head + title · View ----
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout coverBox = new FrameLayout(this);
        coverBox.setBackground(Theme.round(FILL, dp(10)));
        coverBox.setClipToOutline(true);
        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverBox.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        row.addView(coverBox, new LinearLayout.LayoutParams(dp(64), dp(40)));
        // The cover loads in the background; a missing or non-http URL leaves the tinted box
        // empty.
        loadImage(cover, d.optString("cover", ""));

        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(12), 0, dp(8), 0);
        labels.addView(text(d.optString("head", "Download started"), 14, INK, true));
        TextView title = text(d.optString("title", ""), 12.5f, GREY, false);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(title);
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // "View" is a filled accent chip.
        TextView view = text("View", 14, ON_ACCENT, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable vGrad = new GradientDrawable();
        vGrad.setColor(ACCENT);
        vGrad.setCornerRadius(dp(999));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.alpha(ON_ACCENT, 0.22f)), vGrad, null));
        view.setOnClickListener(x -> { tick(x); goTab("downloads"); });
        row.addView(view, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)));
        c.addView(row);

        // Indeterminate: there is no position to show here.
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(4));
        blp.topMargin = dp(10);
        c.addView(bar, blp);

        TextView where = text(d.optString("where", "Saved in My Files when done"), 11.5f, GREY, false);
        where.setPadding(0, dp(4), 0, 0);
        c.addView(where);

        // Tapping anywhere on it opens Downloads.
        c.setOnClickListener(x -> goTab("downloads"));

        // Anchored like the snackbar: above the nav, and above the ad row when
        // it shows.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        lp.leftMargin = dp(12); lp.rightMargin = dp(12);
        // The bottom offset is computed once, clearing the nav, a 12 dp gap and the ad row if
        // visible at that moment; the layout listener does not adjust this card later.
        lp.bottomMargin = dp(64) + dp(12) + (adBar.getVisibility() == View.VISIBLE ? adBar.getHeight() : 0);
        stage.addView(c, lp);
        // Starts already slid down if the nav is hidden, so it lines up with the other overlays.
        c.setTranslationY(navHidden ? dp(64) : 0);
        c.setAlpha(0f);
        c.animate().alpha(1f).setDuration(180).start();
        started = c;

        // The fade-out reads started when it runs and captures that view, so the end action
        // removes exactly it and clears the field only if no newer card took its place.
        startedHide = () -> {
            LinearLayout gone = started;
            if (gone == null) return;
            gone.animate().alpha(0f).setDuration(200)
                    .withEndAction(() -> { stage.removeView(gone); if (started == gone) started = null; }).start();
        };
        // Five seconds after showing, the card fades and leaves the stage.
        ui.postDelayed(startedHide, 5000);
    }

    /** Snackbar at the bottom of the browser stage, auto-dismissed. A new one
     *  replaces and re-times the one already on screen. */
    void snack(String msg, String action, Runnable onAction) {
        // A new message cancels the pending hide of the one on screen, so it gets its full time.
        if (snackHide != null) ui.removeCallbacks(snackHide);

        // The action is part of the text, upper-cased, after five spaces, in
        // the accent colour and bold.
        if (action != null) msg = msg + "     " + action.toUpperCase();
        // Example: "Saved" with action "View" becomes "Saved     VIEW", 14 characters, and the
        // span starts at 14 − 4 = 10.
        SpannableString s = new SpannableString(msg);
        if (action != null) {
            int at = msg.length() - action.length();
            // On the dark theme the snackbar is light, so the plain accent is used; on the light
            // theme it is dark, so the accent is mixed 45% toward white.
            int link = Theme.dark ? ACCENT : mix(ACCENT, Color.WHITE, 0.45f);
            s.setSpan(new ForegroundColorSpan(link), at, msg.length(), 0);
            s.setSpan(new StyleSpan(Typeface.BOLD), at, msg.length(), 0);
        }
        snack.setText(s);

        // A message without an action is not clickable; with one, a tap hides the snackbar and
        // runs it.
        snack.setOnClickListener(onAction == null ? null : v -> { snack.setVisibility(View.GONE); onAction.run(); });
        snack.setVisibility(View.VISIBLE);
        snack.setAlpha(0f);
        snack.animate().alpha(1f).setDuration(160).start();
        // Messages with an action stay 4.2 s; others 2.6 s.
        snackHide = () -> snack.animate().alpha(0f).setDuration(200)
                .withEndAction(() -> snack.setVisibility(View.GONE)).start();
        // A message with an action stays longer.
        ui.postDelayed(snackHide, action != null ? 4200L : 2600L);
    }

    // ---- bottom sheets ----
    // A rounded-top card with a grab handle.
    private LinearLayout sheetBox() {
        // Padding leaves room under the grab handle; the body views of a sheet are added after it.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(10), dp(20), dp(20));
        GradientDrawable g = new GradientDrawable();
        g.setColor(CARD);
        float r = dp(28);
        // Corner radii come in x,y pairs clockwise from top-left, so only the top two corners are
        // rounded 28 dp.
        g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        box.setBackground(g);
        // grab handle
        View grab = new View(this);
        grab.setBackground(Theme.round(Theme.alpha(GREY, 0.4f), dp(2)));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(dp(36), dp(4));
        glp.gravity = Gravity.CENTER_HORIZONTAL;
        glp.bottomMargin = dp(14);
        box.addView(grab, glp);
        return box;
    }

    /**
     * Content is set first so the window exists to style.
     */
    private void showSheet(Dialog d, View content) {
        d.setContentView(content);
        Window w = d.getWindow();
        if (w != null) {
            // The window is transparent so the rounded card shows; it sits at the bottom, full
            // width, with a 45% dim behind it.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(MATCH_PARENT, WRAP_CONTENT);
            w.setDimAmount(0.45f);
            // The input-method animation slides the sheet up from the bottom.
            w.setWindowAnimations(android.R.style.Animation_InputMethod); // slide up
            w.setNavigationBarColor(CARD); // tint nav bar to the sheet
        }
        d.show();
    }

    // ---- widget helpers ----
    private TextView text(String s, float sp, int color, boolean bold) {
        // Text in sp with the given colour; bold uses the medium family in bold, otherwise the
        // default face.
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(bold ? bold() : Typeface.DEFAULT);
        return t;
    }

    // A pill-shaped label: filled with the accent, or outlined.
    private TextView chipText(String s, boolean filled) {
        // An outlined chip has a transparent fill.
        TextView t = text(s, 14, filled ? ON_ACCENT : INK, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(16), 0, dp(16), 0);
        t.setMinHeight(dp(40));
        t.setBackground(filled ? Theme.round(ACCENT, dp(20)) : Theme.outline(Color.TRANSPARENT, LINE, Math.max(1, dp(1)), dp(20)));
        return t;
    }

    /**
     * Typefaces are created on each call rather than cached.
     */
    private Typeface medium() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    private Typeface bold() {
        return Typeface.create("sans-serif-medium", Typeface.BOLD);
    }

    // Tap feedback hook; currently does nothing.
    private void tick(View v) {
    }

    // ---- page states (a blank/stuck page is never acceptable) ----

    /** Placeholder blocks shown while a page loads. */
    private View buildSkeleton() {
        // Five placeholder blocks; each pair is height in dp and width as a percent of screen
        // width, where 0 means full width.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(BG);
        c.setPadding(dp(16), dp(16), dp(16), dp(16));
        int[][] lines = {{200, 0}, {16, 70}, {14, 45}, {200, 0}, {16, 60}};
        for (int[] l : lines) {
            View v = new View(this);
            // Blocks taller than 40 dp use the theme's card radius; shorter lines use 8 dp.
            v.setBackground(Theme.round(CARD, dp(l[0] > 40 ? Theme.radius : 8)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(l[0]));
            // Example: {16, 70} on a 1080 px screen is 16 dp tall and 756 px wide; the percent is
            // of the screen, not of the padded container.
            if (l[1] > 0) lp.width = (int) (getResources().getDisplayMetrics().widthPixels * l[1] / 100f);
            lp.bottomMargin = dp(12);
            c.addView(v, lp);
        }
        return c;
    }

    private void startShimmer() {
        if (skelAnim != null) skelAnim.cancel();
        // A running shimmer is cancelled first, so two animators never fight over the alpha.
        skelAnim = ObjectAnimator.ofFloat(skeleton, "alpha", 1f, 0.55f);
        skelAnim.setDuration(700);
        skelAnim.setRepeatMode(ValueAnimator.REVERSE);
        skelAnim.setRepeatCount(ValueAnimator.INFINITE);
        // With animations off the animator is built but not started, so the skeleton stays still
        // at full alpha.
        if (animationsOn()) skelAnim.start();
    }

    private void hideSkeleton() {
        // Only a visible skeleton fades; repeated calls during one load do nothing after the
        // first.
        if (skeleton == null || skeleton.getVisibility() != View.VISIBLE) return;
        if (skelAnim != null) skelAnim.cancel();
        // The fade leaves alpha at 0; show() and the retry button set it back to 1 before showing
        // it again.
        skeleton.animate().alpha(0f).setDuration(180)
                .withEndAction(() -> skeleton.setVisibility(View.GONE)).start();
    }

    /**
     * One card serves both offline and error states; its title and body views are kept in fields
     * so showError and showOffline can rewrite them.
     */
    private LinearLayout buildOffline() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackgroundColor(BG);
        c.setPadding(dp(32), 0, dp(32), dp(48));
        c.setClickable(true); // don't let taps fall through to a dead page
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_globe);
        icon.setColorFilter(GREY);
        c.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView t = text("No internet", 18, INK, true);
        offTitle = t;
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(14), 0, 0);
        c.addView(t);
        TextView s = text("Connect to Wi-Fi or mobile data, then try again.", 14.5f, GREY, false);
        offText = s;
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, dp(6), 0, dp(20));
        c.addView(s);
        TextView retry = chipText("Try again", true);
        // Still offline keeps the card and says so; otherwise the card goes, the skeleton returns
        // and the page is loaded again.
        retry.setOnClickListener(v -> {
            if (!online()) { snack("Still offline", null, null); return; }
            offline.setVisibility(View.GONE);
            pageError = false;
            skeleton.setAlpha(1f); skeleton.setVisibility(View.VISIBLE); startShimmer();
            // Load the page the WebView holds, or the tab's URL when it holds
            // nothing real.
            String u = web == null ? null : web.getUrl();
            // about: and data: URLs are error or blank placeholders, so the tab's stored URL is
            // used instead; with neither, the WebView just reloads.
            if (u == null || u.startsWith("about:") || u.startsWith("data:"))
                u = tab != null ? tab.url : null;
            if (web != null) { if (u != null) web.loadUrl(u); else web.reload(); }
        });
        c.addView(retry, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        return c;
    }

    /** Online with a broken page says what went wrong, not "check your internet". */
    private void showError(int code, String host) {
        // An error while offline is reported as offline, whatever the error code.
        if (!online()) { showOffline(); return; }
        String site = host == null || host.isEmpty() ? "This site"
                : host.replaceFirst("^www\\.", "");
        String title, body;
        // SSL handshake, timeout and host-lookup errors each get their own text; I/O, connect and
        // unknown errors share one; any other code gets a generic line.
        switch (code) {
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                title = "Secure connection failed";
                body = site + " couldn't make a secure connection. "
                        + "Your network may be blocking or changing it.";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                title = "Site took too long";
                body = site + " didn't answer in time. Your internet is working; "
                        + "the site may be down or blocked on your network.";
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                title = "Site can't be reached";
                body = "Your internet is working, but " + site + " couldn't be found. "
                        + "It may be blocked by your network or mobile operator, or the address is wrong.";
                break;
            case WebViewClient.ERROR_IO:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_UNKNOWN:
                title = "Connection was blocked";
                body = "Your internet is working, but " + site + " refused or reset the connection. "
                        + "This usually means the site is blocked on your network.";
                break;
            default:
                title = "Page didn't load";
                body = site + " couldn't be opened right now. Your internet is working; try again in a moment.";
        }
        if (offTitle != null) offTitle.setText(title);
        if (offText != null) offText.setText(body);
        // The flag is set before the card shows, so page-finish callbacks that follow keep the
        // skeleton and the visit out.
        pageError = true;
        // The texts are written before this check, so they are set even before the card exists.
        if (offline == null) return;
        if (skeleton != null) skeleton.setVisibility(View.GONE);
        offline.setVisibility(View.VISIBLE);
        setFab(null);
    }

    private void showOffline() {
        if (offTitle != null) offTitle.setText("No internet");
        if (offText != null) offText.setText("Connect to Wi-Fi or mobile data, then try again.");
        // The texts are reset because showError may have changed them for an earlier failure.
        pageError = true;
        if (offline == null) return;
        if (skeleton != null) skeleton.setVisibility(View.GONE);
        offline.setVisibility(View.VISIBLE);
        setFab(null);
    }
    /**
     * Only a network reported but not connected counts as offline; a missing manager, no active
     * network info, or any exception all count as online.
     */
    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni == null || ni.isConnected();
        } catch (Exception e) { return true; }
    }

    private void hideCustom() {
        if (customView == null) return;
        ((ViewGroup) getWindow().getDecorView()).removeView(customView);
        customView = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The page is told the view is gone after the window leaves full screen; the callback is
        // then dropped so it is not told twice.
        if (customCb != null) customCb.onCustomViewHidden();
        customCb = null;
    }

    // Fetches a thumbnail off the main thread and fades it in.
    private void loadImage(final ImageView into, final String url) {
        // Only URLs starting with http, which covers https, are fetched; anything else leaves the
        // view as it is.
        if (url == null || !url.startsWith("http")) return;
        // One new thread per image; connect and read time out after 6 and 8 seconds.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(8000);
                // Uses the pool's user agent when set, else a minimal fixed one.
                c.setRequestProperty("User-Agent",
                        BrowserPool.defaultUa != null ? BrowserPool.defaultUa : "Mozilla/5.0");
                try (InputStream in = c.getInputStream()) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // A sample size of 2 halves each side, a quarter of the pixels: a 1280 by 720
                    // image decodes at 640 by 360.
                    o.inSampleSize = 2; // thumbnails don't need full res
                    final Bitmap bmp = BitmapFactory.decodeStream(in, null, o);
                    // The decoded bitmap is posted back to the UI thread and faded in; a failed
                    // decode leaves the view unchanged.
                    if (bmp != null) ui.post(() -> {
                        into.setAlpha(0f);
                        into.setImageBitmap(bmp);
                        into.animate().alpha(1f).setDuration(160).start();
                    });
                } finally {
                    // The connection is closed after reading, whether decoding worked or not.
                    c.disconnect();
                }
            } catch (Exception ignored) {} // a failed thumbnail leaves the placeholder
        }).start();
    }

    // ---- the download sheet: loading skeleton, error, quality picker ----
    private final class DownloadSheet {
        /**
         * The callback for the current picker; it stays null for the loading and error states, so
         * dismissing those reports nothing.
         */
        ChoiceCallback cb;
        ObjectAnimator shimmer;
        /**
         * One dialog serves all three states; each state clears the body and rebuilds it.
         */
        final Dialog d = new Dialog(BrowserActivity.this);
        final LinearLayout box = sheetBox();
        final LinearLayout body = new LinearLayout(BrowserActivity.this);
        /**
         * Set once a choice or -1 has been reported, or when the sheet is closed quietly, so the
         * callback fires at most once per picker.
         */
        boolean answered = false;

        DownloadSheet() {
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            body.setOrientation(LinearLayout.VERTICAL);
            box.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Any dismissal stops the shimmer; without an earlier answer the callback gets -1; the
            // activity's field is cleared only if it still holds this sheet.
            d.setOnDismissListener(di -> {
                if (shimmer != null) shimmer.cancel();
                // Dismissed without a choice: report -1.
                if (!answered && cb != null) {
                    answered = true;
                    cb.done(-1);
                }
                if (sheet == this) sheet = null;
            });
        }

        boolean isShowing() {
            return d.isShowing();
        }

        void dismissQuietly() {
            // Marking the sheet answered first means the dismiss listener reports no -1.
            answered = true;
            try { d.dismiss(); } catch (Exception ignored) {}
        }

        void open() {
            // Shown only if not already showing, so switching between states keeps one window.
            if (!d.isShowing()) showSheet(d, box);
        }

        void loading() {
            // Placeholders mirror the picker's shape: cover, two title lines, three chips and a
            // wide button.
            body.removeAllViews();
            LinearLayout head = new LinearLayout(BrowserActivity.this);
            head.addView(block(112, 72, 14));
            LinearLayout lines = new LinearLayout(BrowserActivity.this);
            lines.setOrientation(LinearLayout.VERTICAL);
            lines.setPadding(dp(14), dp(4), 0, 0);
            lines.addView(block(-1, 16, 6));
            View second = block(120, 16, 6);
            ((LinearLayout.LayoutParams) second.getLayoutParams()).topMargin = dp(10);
            lines.addView(second);
            head.addView(lines, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            body.addView(head);
            LinearLayout chips = new LinearLayout(BrowserActivity.this);
            chips.setPadding(0, dp(22), 0, dp(18));
            for (int i = 0; i < 3; i++) {
                View chip = block(96, 52, 14);
                ((LinearLayout.LayoutParams) chip.getLayoutParams()).setMarginEnd(dp(8));
                chips.addView(chip);
            }
            body.addView(chips);
            body.addView(block(-1, 52, 16));
            TextView note = text("Finding the best quality\u2026", 13, GREY, false);
            note.setGravity(Gravity.CENTER);
            note.setPadding(0, dp(12), 0, 0);
            body.addView(note);
            // The whole body pulses between full and 55% alpha until the picker or error replaces
            // it.
            shimmer = ObjectAnimator.ofFloat(body, "alpha", 1f, 0.55f);
            shimmer.setDuration(650);
            shimmer.setRepeatMode(ValueAnimator.REVERSE);
            shimmer.setRepeatCount(ValueAnimator.INFINITE);
            if (animationsOn()) shimmer.start();
            open();
        }

        // One placeholder block; a negative width means match parent.
        private View block(int width, int height, int radius) {
            View v = new View(BrowserActivity.this);
            v.setBackground(Theme.round(FILL, dp(radius)));
            // Width and height are in dp; only the width may be negative.
            v.setLayoutParams(new LinearLayout.LayoutParams(width < 0 ? MATCH_PARENT : dp(width), dp(height)));
            return v;
        }

        void error(String msg) {
            // The shimmer is stopped and alpha restored, since it may have been mid-pulse.
            if (shimmer != null) shimmer.cancel();
            body.setAlpha(1f);
            body.removeAllViews();
            TextView t = text("Couldn't load this video", 18, INK, true);
            t.setGravity(Gravity.CENTER);
            body.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            TextView m = text(msg, 14, GREY, false);
            m.setGravity(Gravity.CENTER);
            m.setPadding(dp(8), dp(6), dp(8), dp(18));
            body.addView(m, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            TextView close = chipText("Close", false);
            // Close dismisses without an answer; this state sets no callback, so nothing is
            // reported.
            close.setOnClickListener(v -> d.dismiss());
            body.addView(close, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
            open();
        }

        void ready(JSONObject info, ChoiceCallback cb) {
            // A new picker resets answered, so dismissing it without a tap reports -1 for this
            // callback.
            this.cb = cb;
            answered = false;
            if (shimmer != null) shimmer.cancel();
            body.setAlpha(1f);
            body.removeAllViews();
            // A missing options array becomes an empty one, so the grid is empty but the sheet
            // still opens.
            JSONArray options = info.optJSONArray("options");
            if (options == null) options = new JSONArray();

            // header: cover (with duration) · title · badges
            LinearLayout head = new LinearLayout(BrowserActivity.this);
            FrameLayout coverBox = new FrameLayout(BrowserActivity.this);
            coverBox.setBackground(Theme.round(FILL, dp(14)));
            coverBox.setClipToOutline(true);
            ImageView cover = new ImageView(BrowserActivity.this);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverBox.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // The duration label is drawn on the cover's bottom-right corner only when one is
            // given.
            String duration = info.optString("duration", "");
            if (!duration.isEmpty()) {
                TextView dur = text(duration, 11, Color.WHITE, true);
                dur.setPadding(dp(6), dp(1), dp(6), dp(1));
                dur.setBackground(Theme.round(0xB3000000, dp(6)));
                FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
                dlp.setMargins(0, 0, dp(6), dp(6));
                coverBox.addView(dur, dlp);
            }
            head.addView(coverBox, new LinearLayout.LayoutParams(dp(112), dp(72)));
            loadImage(cover, info.optString("cover", ""));
            LinearLayout labels = new LinearLayout(BrowserActivity.this);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(dp(14), 0, 0, 0);
            TextView title = text(info.optString("title", "Video"), 15.5f, INK, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title);
            LinearLayout badges = new LinearLayout(BrowserActivity.this);
            badges.setPadding(0, dp(8), 0, 0);
            String platformName = info.optString("platformName", "");
            // Up to two badges: the platform name in the accent colour, and a no-watermark mark
            // when the flag is true.
            if (!platformName.isEmpty()) badges.addView(badge(platformName, ACCENT));
            if (info.optBoolean("noWatermark", false)) {
                View noMark = badge("\u2713 No Watermark", 0xFF10B981);
                ((LinearLayout.LayoutParams) noMark.getLayoutParams()).setMarginStart(dp(6));
                badges.addView(noMark);
            }
            labels.addView(badges);
            head.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            body.addView(head);

            TextView pick = text("Choose quality", 13, GREY, true);
            pick.setPadding(0, dp(18), 0, dp(8));
            body.addView(pick);

            // Two-column grid of quality chips, scrolling past 40% of the screen.
            final int[] selected = {Math.max(0, Math.min(options.length() - 1, info.optInt("selected", 0)))};
            // The selected index is clamped into the options range: with 4 options a requested 9
            // becomes 3; with none it becomes 0.
            List<LinearLayout> chips = new ArrayList<>();
            LinearLayout grid = new LinearLayout(BrowserActivity.this);
            grid.setOrientation(LinearLayout.VERTICAL);
            ScrollView sc = new ScrollView(BrowserActivity.this);
            sc.setVerticalScrollBarEnabled(false);
            sc.setOverScrollMode(View.OVER_SCROLL_NEVER);
            sc.addView(grid);
            // Two chips per row, each row budgeted at 70 dp: 5 options give 3 rows, 210 dp, capped
            // at 40% of the screen height, past which the grid scrolls.
            int rows = (options.length() + 1) / 2;
            int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.4f);
            body.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, Math.min(maxH, rows * dp(70))));
            LinearLayout row = null;
            for (int i = 0; i < options.length(); i++) {
                JSONObject o = options.optJSONObject(i);
                // A non-object entry is skipped, but its index still counts for row position and
                // for the index a chip reports.
                if (o == null) continue;
                int col = i % 2;
                if (col == 0) {
                    row = new LinearLayout(BrowserActivity.this);
                    grid.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
                LinearLayout chip = new LinearLayout(BrowserActivity.this);
                chip.setOrientation(LinearLayout.VERTICAL);
                chip.setGravity(Gravity.CENTER_VERTICAL);
                chip.setPadding(dp(14), dp(10), dp(10), dp(10));
                TextView label = text(o.optString("label"), 14, INK, true);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                chip.addView(label);
                String size = o.optString("size", "");
                // With no size the detail text is used, and with neither a single space keeps the
                // chip's second line and height.
                if (size.isEmpty()) size = o.optString("detail", " ");
                TextView sub = text(size, 12, GREY, false);
                sub.setSingleLine(true);
                sub.setEllipsize(TextUtils.TruncateAt.END);
                chip.addView(sub);
                final int idx = i;
                // A tap only moves the highlight; nothing is reported until Download Now.
                chip.setOnClickListener(v -> {
                    tick(v);
                    selected[0] = idx;
                    paintChips(chips, idx);
                });
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, dp(60), 1);
                clp.setMargins(col == 0 ? 0 : dp(5), dp(5), col == 0 ? dp(5) : 0, dp(5));
                row.addView(chip, clp);
                chips.add(chip);
            }
            if (options.length() % 2 == 1 && row != null)
                row.addView(new View(BrowserActivity.this), new LinearLayout.LayoutParams(0, 1, 1));
            paintChips(chips, selected[0]);

            TextView go = text("Download Now", 16, ON_ACCENT, true);
            go.setGravity(Gravity.CENTER);
            GradientDrawable g = new GradientDrawable();
            g.setColor(ACCENT);
            g.setCornerRadius(dp(999));
            go.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.alpha(ON_ACCENT, 0.22f)), g, null));
            go.setOnClickListener(v -> {
                tick(v);
                // answered is set before dismiss, so the dismiss listener does not also report -1;
                // the chosen index follows.
                answered = true;
                d.dismiss();
                if (this.cb != null) this.cb.done(selected[0]);
            });
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
            glp.topMargin = dp(14);
            body.addView(go, glp);
            TextView where = text(info.optString("where", ""), 12, GREY, false);
            where.setGravity(Gravity.CENTER);
            where.setPadding(0, dp(10), 0, 0);
            // The where line is added only when the info carries one.
            if (where.getText().length() > 0) body.addView(where);
            open();
        }

        // The selected chip gets an accent fill and a thicker accent outline.
        private void paintChips(List<LinearLayout> chips, int selected) {
            // Unselected chips have a transparent fill and a thin line; the thick line is 2 dp.
            for (int i = 0; i < chips.size(); i++) {
                boolean on = i == selected;
                chips.get(i).setBackground(Theme.outline(on ? Theme.alpha(ACCENT, 0.12f) : 0,
                        on ? ACCENT : LINE,
                        on ? dp(2) : Math.max(1, dp(1)),
                        dp(14)));
            }
        }

        private View badge(String s, int color) {
            TextView t = text(s, 11.5f, color, true);
            t.setPadding(dp(8), dp(3), dp(8), dp(3));
            // The background is the badge colour at 14% alpha behind text in the full colour.
            t.setBackground(Theme.round(Theme.alpha(color, 0.14f), dp(8)));
            t.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            return t;
        }
    }

}
