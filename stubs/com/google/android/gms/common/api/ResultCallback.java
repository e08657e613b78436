// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.common.api;

/** Receives a PendingResult's result on the main thread. */
public interface ResultCallback<R> {
    void onResult(R result);
}
