/*
 * Holds the app palette in static fields, loaded once from the shared UI preferences file, with
 * card, text, muted and border defaults that depend on the dark flag. load() must run before the
 * fields are read, and invalidate() forces the next load to re-read. Helpers choose readable text
 * for a colour, build rounded or outlined drawables, and replace alpha.
 */
package com.valrarix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;

/** The app's own palette, read from the UI preferences so native screens
 *  follow the user's chosen colours. */
final class Theme {

    static int bg, card, text, muted, border, accent, onAccent;
    static int radius;
    static boolean dark;

    private static boolean loaded;

    private Theme() {}

    /** Forces the next load() to re-read the store. */
    static void invalidate() { loaded = false; }

    static void load(Context ctx) {
        // Once loaded, later calls return at once, so preference changes stay invisible until
        // invalidate().
        if (loaded) return;
        SharedPreferences sp = ctx.getSharedPreferences(Notify.PREFS, Context.MODE_PRIVATE);
        dark = sp.getBoolean("dark", true);
        bg = sp.getInt("bg", 0xFF0E0D22);
        card = sp.getInt("card", dark ? 0xFF17163A : 0xFFFFFFFF);
        text = sp.getInt("text", dark ? 0xFFEEEEF8 : 0xFF0F172A);
        muted = sp.getInt("muted", dark ? 0xFFA2A3C4 : 0xFF64748B);
        border = sp.getInt("border", dark ? 0xFF2A2857 : 0xFFE2E8F0);
        accent = sp.getInt("accent", 0xFF6C70FF);
        radius = sp.getInt("radius", 16);
        // Replace a retired accent colour with its successor.
        if (accent == 0xFF3DDC97) accent = 0xFF4F46E5;
        // Retired background colours fall back to the current default.
        if (bg == 0xFF0B0C10 || bg == 0xFF0B0F19 || bg == 0xFF0F1012) bg = 0xFF0E0D22;
        // Legible text on the accent itself (a title bar, a primary button) -
        // picked here so nothing else has to guess.
        onAccent = sp.getInt("onAccent", onColor(accent));
        loaded = true;
    }

    static int accentOf(Context ctx) { load(ctx); return accent; }

    /** Dark or white text, whichever reads on `c`, by relative luminance. */
    static int onColor(int c) {
        // Takes the 8-bit RGB channels, ignoring alpha, linearises them with the sRGB curve and
        // weights them into relative luminance. White gives 1.0 and dark text; black gives 0 and
        // white text.
        double r = lin((c >> 16 & 255) / 255.0);
        double g = lin((c >> 8 & 255) / 255.0);
        double b = lin((c & 255) / 255.0);
        return (0.2126 * r + 0.7152 * g + 0.0722 * b) > 0.45 ? 0xFF1B1204 : 0xFFFFFFFF;
    }

    private static double lin(double s) {
        return s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
    }

    static GradientDrawable round(int color, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    static GradientDrawable outline(int fill, int stroke, int widthPx, float radiusPx) {
        GradientDrawable d = round(fill, radiusPx);
        d.setStroke(widthPx, stroke);
        return d;
    }

    /** The colour with its alpha replaced by `a` (0..1). */
    static int alpha(int color, float a) {
        // Example: alpha(0xFF6C70FF, 0.5f) rounds 127.5 to 128 and returns 0x806C70FF.
        return (color & 0x00FFFFFF) | (Math.round(a * 255f) << 24);
    }
}
