package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task (play-services-tasks): a result that arrives later.
 * Listeners run on the main thread, as the real Task runs them by default, also when added after
 * the result is in.
 */
public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        main.post(() -> listener.onComplete(this));
        return this;
    }

    public synchronized boolean isSuccessful() {
        return complete;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("task_not_complete");
        return result;
    }

    /** Sets the result and hands it to the listeners waiting for it. */
    public void complete(TResult value) {
        List<OnCompleteListener<TResult>> waiting;
        synchronized (this) {
            if (complete) throw new IllegalStateException("task_already_complete");
            complete = true;
            result = value;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : waiting) main.post(() -> listener.onComplete(this));
    }
}
