// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.common.api;

/** Names an access scope that a GoogleApiClient is built with (see Drive.SCOPE_FILE). */
public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "Scope{" + uri + "}";
    }
}
