// A plain stand-in for Google Play services' OnSuccessListener, with only what the app calls.
// The real library only talks to the Google Play services app on a device, which is not here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
