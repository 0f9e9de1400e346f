/* Stand-in for Capacitor's JSObject: a JSONObject whose put and get do not throw. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, Object value) {
        try { super.put(key, value); } catch (JSONException ignored) { }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) { return put(key, (Object) value); }

    @Override
    public JSObject put(String key, int value) { return put(key, (Object) value); }

    @Override
    public JSObject put(String key, long value) { return put(key, (Object) value); }

    @Override
    public JSObject put(String key, double value) { return put(key, (Object) value); }

    /**
     * getString(key) stays JSONObject's, which throws on a missing key; Capacitor's JSObject
     * returns null.
     */
    public String getString(String key, String def) {
        Object v = opt(key);
        return v == null || v == NULL ? def : v.toString();
    }
}
