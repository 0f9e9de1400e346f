/*
 * Bridges a Guava future callback to two optional consumers: a successful result goes to the
 * success consumer and a failure's Throwable to the failure consumer. A null consumer ignores that
 * outcome.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine;

import androidx.core.util.Consumer;

import com.google.common.util.concurrent.FutureCallback;

/**
 * Forwards a script result or failure to optional consumers.
 */
class ResultCallback implements FutureCallback {

    final JsEngineExecutor owner;
    final Consumer successCallback;
    final Consumer failureCallback;

    ResultCallback(JsEngineExecutor owner, Consumer successCB, Consumer failureCB) {
        this.owner = owner;
        successCallback = successCB;
        failureCallback = failureCB;
    }

    @Override
    public void onSuccess(Object result) {
        // A result that is not a String throws ClassCastException here.
        deliverSuccess((String) result);
    }

    @Override
    public void onFailure(Throwable t) {
        if (failureCallback != null) {
            failureCallback.accept(t);
        }
    }

    public void deliverSuccess(String result) {
        if (successCallback != null) {
            successCallback.accept(result);
        }
    }

}
