/*
 * Stand-in for the OMID SDK's logger (com.iab.omid.library.startio.utils.d), given so
 * JsEngineExecutor compiles and runs; not the real one. Only the methods it calls; each prints its
 * message to standard output, tagged with the method's name.
 */
package com.iab.omid.library.startio.utils;

public final class d {
    private d() { }

    public static void a(String message) {
        System.out.println("[log a] " + message);
    }

    public static void a(String message, Throwable error) {
        System.out.println("[log a] " + message + " (" + error + ")");
    }

    public static void b(String message) {
        System.out.println("[log b] " + message);
    }

    public static void c(String message) {
        System.out.println("[log c] " + message);
    }

    public static void d(String message) {
        System.out.println("[log d] " + message);
    }
}
