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
    public static Filter contains(SearchableField field, String value) {
        return filter("contains", field, value, false);
    }

    /** The whole value must be equal: "1" does not match "10". */
    public static Filter eq(SearchableField field, String value) {
        return filter("eq", field, value, true);
    }

    private static Filter filter(final String name, final SearchableField field, final String value, final boolean whole) {
        if (field == null || value == null) {
            throw new IllegalArgumentException(name + " needs a field and a value");
        }
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                String fieldValue = field.valueOf(metadata);
                return fieldValue != null && (whole ? fieldValue.equals(value) : fieldValue.startsWith(value));
            }

            @Override
            public String toString() {
                return name + "(" + field + ", \"" + value + "\")";
            }
        };
    }
}
