// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** Makes query filters. */
public final class Filters {
    private Filters() {
    }

    /**
     * For titles, "contains" follows the service's documented rule: a prefix match, so the title
     * must start with the value ("5.jpg" does not match "15.jpg"; "1" matches "10").
     */
    public static Filter contains(final SearchableField field, final String value) {
        if (field == null || value == null) {
            throw new IllegalArgumentException("contains needs a field and a value");
        }
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                String fieldValue = field.valueOf(metadata);
                return fieldValue != null && fieldValue.startsWith(value);
            }

            @Override
            public String toString() {
                return "contains(" + field + ", \"" + value + "\")";
            }
        };
    }
}
