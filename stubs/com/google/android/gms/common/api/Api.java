// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with (see Drive.API). */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
