/*
 * Stand-in for the OMID SDK's attestation handler (com.iab.omid.library.startio.attestation.e),
 * given so JsEngineExecutor compiles and runs; not the real one. Only the method it calls; it
 * prints the data it receives.
 */
package com.iab.omid.library.startio.attestation;

import org.json.JSONObject;

public final class e {
    private e() { }

    public static void a(JSONObject data) {
        System.out.println("[attestation] " + data);
    }
}
