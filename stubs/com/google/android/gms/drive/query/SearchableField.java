// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** A metadata field a query can filter on. Only the title is searchable here. */
public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField("title");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    String valueOf(Metadata metadata) {
        return metadata.getTitle();
    }

    @Override
    public String toString() {
        return name;
    }
}
