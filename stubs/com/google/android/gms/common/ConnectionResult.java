// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** Outcome of connecting a GoogleApiClient. This stand-in never carries a resolution. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    /** There is no sign-in screen to send the user to, so there is never a resolution. */
    public boolean hasResolution() {
        return false;
    }

    /** Having no resolution, this always throws, as the callers' catch blocks expect. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException(
                "No resolution for connection error " + errorCode + " (request " + requestCode + ")");
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=null}";
    }
}
