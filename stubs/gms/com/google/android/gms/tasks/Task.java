// A plain stand-in for Google Play services' Task, with only what the app calls: an already
// finished task whose result goes to each success listener on the main thread, unless the
// listener's activity is gone by then. The real library only talks to the Google Play services
// app on a device, which is not here.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;

    public Task(TResult result) {
        mResult = result;
    }

    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    listener.onSuccess(mResult);
                }
            }
        });
        return this;
    }
}
