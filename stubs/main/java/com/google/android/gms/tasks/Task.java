// Stands in for Google Play services' Task API (play-services-tasks), which ML Kit's text recogniser answers through.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** The result of work run on an executor; listeners are called on the main thread once it is done. */
public class Task<TResult> {

    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean done;
    private TResult result;
    private Exception error;

    /**
     * Unlike Play services, where Task is abstract and work is started through
     * Tasks.call(executor, callable), this stub starts the work from its own public constructor.
     */
    public Task(Executor executor, Callable<TResult> work) {
        executor.execute(() -> {
            try {
                finish(work.call(), null);
            } catch (Exception e) {
                finish(null, e);
            } catch (Throwable e) {
                finish(null, new RuntimeException(e));
            }
        });
    }

    private synchronized void finish(TResult value, Exception e) {
        result = value;
        error = e;
        done = true;
        for (OnSuccessListener<? super TResult> l : successListeners) deliver(l, null);
        for (OnFailureListener l : failureListeners) deliver(null, l);
    }

    private void deliver(OnSuccessListener<? super TResult> success, OnFailureListener failure) {
        if (success != null && error == null) {
            TResult value = result;
            main.post(() -> success.onSuccess(value));
        } else if (failure != null && error != null) {
            Exception e = error;
            main.post(() -> failure.onFailure(e));
        }
    }

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (done) deliver(listener, null); else successListeners.add(listener);
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (done) deliver(null, listener); else failureListeners.add(listener);
        return this;
    }
}
