/* Stand-in for Capacitor's Plugin: a native part the Bridge creates, loads and calls for the page. */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public class Plugin {
    protected Bridge bridge;

    public void load() {
    }

    public Bridge getBridge() { return bridge; }

    public Context getContext() { return bridge.getContext(); }

    public AppCompatActivity getActivity() { return bridge.getActivity(); }

    /** Called by the bridge when its activity receives a new intent. */
    protected void handleOnNewIntent(Intent intent) {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** Hands the event to the page's listeners; a retained one waits for the first listener. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        bridge.emit(this, eventName, data, retainUntilConsumed);
    }
}
