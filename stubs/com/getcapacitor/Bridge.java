/*
 * Stand-in for Capacitor's Bridge: it creates each registered plugin, calls its load(), dispatches
 * a page call by method name to its @PluginMethod and hands notifyListeners events to listeners.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    /** The page's side of the events a plugin sends. */
    public interface Listener {
        void event(String pluginName, String eventName, JSObject data);
    }

    private final AppCompatActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Object[]> retained = new ArrayList<>();

    public Bridge(AppCompatActivity activity, WebView webView, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> c : classes) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(nameOf(c), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create plugin " + c.getName(), e);
            }
        }
    }

    static String nameOf(Class<?> c) {
        CapacitorPlugin a = c.getAnnotation(CapacitorPlugin.class);
        return a != null && !a.name().isEmpty() ? a.name() : c.getSimpleName();
    }

    public WebView getWebView() { return webView; }

    public AppCompatActivity getActivity() { return activity; }

    public Context getContext() { return activity; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Calls the plugin's @PluginMethod of that name; an unknown one rejects the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        // The method runs at once on the caller's thread; Capacitor's Bridge posts plugin calls to
        // its own background thread.
        Plugin p = plugins.get(pluginName);
        if (p == null) { call.reject("plugin not found: " + pluginName); return; }
        for (Method m : p.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) {
                try {
                    m.invoke(p, call);
                } catch (ReflectiveOperationException e) {
                    Throwable t = e.getCause() != null ? e.getCause() : e;
                    call.reject(String.valueOf(t));
                }
                return;
            }
        }
        call.reject("method not found: " + pluginName + "." + methodName);
    }

    public void addListener(Listener l) {
        listeners.add(l);
        // Retained events go to the first listener added, whatever event it listens for, and are
        // then dropped; Capacitor keeps them per plugin and event name and replays them to a
        // listener for that event.
        for (Object[] r : retained) l.event((String) r[0], (String) r[1], (JSObject) r[2]);
        retained.clear();
    }

    void emit(Plugin p, String eventName, JSObject data, boolean retain) {
        if (listeners.isEmpty()) {
            if (retain) retained.add(new Object[] {nameOf(p.getClass()), eventName, data});
            return;
        }
        for (Listener l : new ArrayList<>(listeners)) l.event(nameOf(p.getClass()), eventName, data);
    }

    public void onNewIntent(Intent intent) {
        for (Plugin p : plugins.values()) p.handleOnNewIntent(intent);
    }
}
