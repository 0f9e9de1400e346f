/*
 * Robolectric tests for BrowserPool's static helpers against the application context. They cover
 * turning address bar text into a URL or a search on the chosen engine, matching ad hosts by
 * domain, and mapping a URL's host to a platform name. They also check the history, bookmarks and
 * tabs that data() reports, along with its adblock and engine settings.
 */
package com.valrarix.app;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserPoolTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test public void addressBarInputBecomesAUrlOrASearchOnTheChosenEngine() {
        // Blank input trims to nothing and gives the engine's home page rather than a search.
        assertEquals("https://www.google.com/", BrowserPool.toUrl(app, "  "));
        assertEquals("http://a.test/x?q=1", BrowserPool.toUrl(app, "http://a.test/x?q=1"));
        // Text without a scheme that looks like a host, with dots, a port and a path, gets https
        // added.
        assertEquals("https://m.site.co.uk:8080/p", BrowserPool.toUrl(app, "m.site.co.uk:8080/p"));
        // The query is percent-encoded, with spaces as %20 rather than plus signs.
        assertEquals("https://www.google.com/search?q=cats%20%26%20dogs", BrowserPool.toUrl(app, "cats & dogs"));
        // A bare word with no dot is searched even if it names a host.
        assertEquals("https://www.google.com/search?q=localhost", BrowserPool.toUrl(app, "localhost"));
        BrowserPool.setEngine(app, "duckduckgo");
        // Text containing a space is searched even when it also has a dot.
        assertEquals("https://duckduckgo.com/?q=a.b%20c", BrowserPool.toUrl(app, "a.b c"));
        BrowserPool.setEngine(app, "bing");
        assertEquals("https://www.bing.com/", BrowserPool.toUrl(app, ""));
        assertEquals("https://www.bing.com/search?q=x", BrowserPool.toUrl(app, "x"));
    }

    @Test public void adHostsMatchThemselvesAndSubdomainsOnly() {
        // Each host either equals a listed ad domain or ends with a dot followed by one.
        for (String h : new String[]{"doubleclick.net", "ads.g.doubleclick.net", "x.adskeeper.co.uk", "media.net"})
            assertTrue(h, BrowserPool.isAd(h));
        // a parent or look-alike domain is not an ad host, nor is anything of StartApp's
        for (String h : new String[]{"google.com", "www.google.com", "notdoubleclick.net", "co.uk", "startapp.doubleclick.net", "example.com"})
            assertFalse(h, BrowserPool.isAd(h));
    }

    @Test public void platformsAreKnownByHost() {
        String[][] cases = {{"https://vm.tiktok.com/ZM1/", "tiktok"}, {"https://www.instagram.com/p/1", "instagram"},
                {"https://fb.watch/x", "facebook"}, {"https://youtu.be/abc", "youtube"}, {"https://m.youtube.com/", "youtube"},
                {"https://twitter.com/a", "x"}, {"https://x.com/a", "x"}, {"https://www.netflix.com/", ""}, {"https://pin.it/1", "pinterest"}, {"https://uk.pinterest.co.uk/", "pinterest"},
                {"https://rumble.com/v1", "rumble"}, {"https://vimeo.com/1", ""}, {"not a url", ""}};
        // The URL is the assert message so a failing case names itself; unknown hosts and
        // unparseable text give an empty string.
        for (String[] c : cases) assertEquals(c[0], c[1], BrowserPool.platformOf(c[0]));
    }

    @Test public void historyAndBookmarksAreStoredRemovedAndCleared() throws Exception {
        BrowserPool.visit(app, "https://www.a.test/one", "One");
        BrowserPool.visit(app, "https://www.google.com/search?q=x", "serp"); // never logged
        BrowserPool.visit(app, "https://b.test/", null);
        BrowserPool.visit(app, "https://m.a.test/two", "Two"); // same site: replaces its older row
        // toggleBookmark returns true when it adds an entry and false when it removes one.
        assertTrue(BrowserPool.toggleBookmark(app, "https://b.test/", "B"));
        assertTrue(BrowserPool.toggleBookmark(app, "https://c.test/", "C"));
        BrowserPool.Tab t = BrowserPool.open(app, "https://www.tiktok.com/@a");
        assertEquals("tiktok", t.platform);

        JSONObject d = BrowserPool.data(app);
        // Newest first, one row per site, with the search results page left out.
        assertEquals("[https://m.a.test/two, https://b.test/]", urls(d.getJSONArray("history")));
        assertEquals("[https://c.test/, https://b.test/]", urls(d.getJSONArray("bookmarks")));
        JSONArray tabs = d.getJSONArray("tabs");
        JSONObject last = tabs.getJSONObject(tabs.length() - 1);
        assertEquals("https://www.tiktok.com/@a tiktok.com true", last.getString("url") + " " + last.getString("host") + " " + last.getBoolean("current"));
        // With nothing set, ad blocking reports on and the engine reports its default.
        assertTrue(d.getBoolean("adblock"));
        assertEquals("google", d.getString("engine"));

        BrowserPool.removeEntry(app, "bookmarks", "https://c.test/");
        BrowserPool.removeEntry(app, "history", "https://b.test/");
        assertFalse(BrowserPool.toggleBookmark(app, "https://b.test/", null)); // a second toggle removes it
        d = BrowserPool.data(app);
        assertEquals("[https://m.a.test/two]", urls(d.getJSONArray("history")));
        assertEquals("[]", urls(d.getJSONArray("bookmarks")));
        BrowserPool.clearHistory(app);
        assertEquals("[]", urls(BrowserPool.data(app).getJSONArray("history")));
    }

    /**
     * Joins each entry's url field in array order, shaped like List.toString, so an order can be
     * compared as one string.
     */
    static String urls(JSONArray a) throws Exception {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < a.length(); i++) b.append(i > 0 ? ", " : "").append(a.getJSONObject(i).getString("url"));
        return b.append("]").toString();
    }
}
