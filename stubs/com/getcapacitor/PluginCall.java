/* Stand-in for Capacitor's PluginCall: the page's arguments, answered once by resolve or reject. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    /** Receives the answer: data on resolve, or a message on reject. */
    public interface Result {
        void done(JSObject data, String error);
    }

    private final String methodName;
    private final JSObject data;
    private final Result result;

    public PluginCall(String methodName, JSObject data, Result result) {
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
        this.result = result;
    }

    public String getMethodName() { return methodName; }

    public JSObject getData() { return data; }

    public String getString(String key) { return getString(key, null); }

    public String getString(String key, String def) { return data.getString(key, def); }

    public Integer getInt(String key) { return getInt(key, null); }

    public Integer getInt(String key, Integer def) {
        Object v = data.opt(key);
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : def;
    }

    public Long getLong(String key) { return getLong(key, null); }

    public Long getLong(String key, Long def) {
        Object v = data.opt(key);
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : def;
    }

    public Double getDouble(String key) { return getDouble(key, null); }

    public Double getDouble(String key, Double def) {
        Object v = data.opt(key);
        return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : def;
    }

    public Boolean getBoolean(String key) { return getBoolean(key, null); }

    public Boolean getBoolean(String key, Boolean def) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public JSObject getObject(String key) {
        Object v = data.opt(key);
        try {
            return v instanceof JSONObject ? new JSObject(v.toString()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public JSArray getArray(String key) {
        Object v = data.opt(key);
        try {
            return v instanceof JSONArray ? new JSArray(v.toString()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject value) { result.done(value, null); }

    public void reject(String message) { result.done(null, message); }

    /**
     * The exception is dropped; Capacitor's PluginCall passes it on with the rejection.
     */
    public void reject(String message, Exception e) { reject(message); }
}
