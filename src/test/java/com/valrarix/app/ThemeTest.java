/*
 * Checks that Theme caches its palette in static fields. load reads the nabbo_ui preferences only
 * after invalidate, and later loads keep the cached values. Because static state outlives a single
 * test, each test calls invalidate before the load it checks.
 */
package com.valrarix.app;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test public void loadReadsUiPrefsOnceUntilInvalidated() {
        Theme.invalidate();
        Theme.load(app); // nothing saved: the dark palette
        assertTrue(Theme.dark);
        assertEquals(0xFF17163A, Theme.card);
        assertEquals(0xFF6C70FF, Theme.accent);
        assertEquals(0xFFFFFFFF, Theme.onAccent);

        // These values are written after the load, so the next load without invalidate must ignore
        // them.
        app.getSharedPreferences("nabbo_ui", 0).edit().putBoolean("dark", false).putInt("accent", 0xFFFFD400)
                .putInt("bg", 0xFF101010).putInt("radius", 4).apply();
        Theme.load(app);
        assertTrue(Theme.dark); // still the loaded palette
        Theme.invalidate();
        Theme.load(app);
        assertFalse(Theme.dark);
        assertEquals(0xFFFFFFFF, Theme.card); // light defaults for what is not saved
        assertEquals(0xFF0F172A, Theme.text);
        assertEquals(0xFF101010, Theme.bg);
        assertEquals(4, Theme.radius);
        assertEquals(0xFF1B1204, Theme.onAccent); // dark text on a bright accent
    }

    @Test public void retiredColoursAreReplacedAndASavedOnAccentWins() {
        // These saved accent and bg values must be swapped for other colours on load, while a
        // saved onAccent is kept as it is.
        app.getSharedPreferences("nabbo_ui", 0).edit().putInt("accent", 0xFF3DDC97).putInt("bg", 0xFF0B0F19)
                .putInt("onAccent", 0xFF00FF00).apply();
        Theme.invalidate();
        Theme.load(app);
        assertEquals(0xFF4F46E5, Theme.accent);
        assertEquals(0xFF0E0D22, Theme.bg);
        assertEquals(0xFF00FF00, Theme.onAccent);
    }
}
