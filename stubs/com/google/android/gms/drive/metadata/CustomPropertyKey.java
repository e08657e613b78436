// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive.metadata;

/** Key of a custom property: a name plus a visibility. Equal when both match. */
public final class CustomPropertyKey {
    public static final int PUBLIC = 0;
    public static final int PRIVATE = 1;

    private final String key;
    private final int visibility;

    public CustomPropertyKey(String key, int visibility) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("A custom property key must be a non-empty string");
        }
        if (visibility != PUBLIC && visibility != PRIVATE) {
            throw new IllegalArgumentException("Visibility must be PUBLIC or PRIVATE, not " + visibility);
        }
        this.key = key;
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public int getVisibility() {
        return visibility;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomPropertyKey)) {
            return false;
        }
        CustomPropertyKey other = (CustomPropertyKey) o;
        return visibility == other.visibility && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }

    @Override
    public String toString() {
        return "CustomPropertyKey(" + key + "," + (visibility == PRIVATE ? "PRIVATE" : "PUBLIC") + ")";
    }
}
