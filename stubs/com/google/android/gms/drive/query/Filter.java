// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** One condition of a Query; made by Filters. */
public interface Filter {
    boolean matches(Metadata metadata);
}
