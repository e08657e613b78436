// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.common.api;

/** Something holding data that the caller gives back when done with it. */
public interface Releasable {
    void release();
}
