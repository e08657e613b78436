// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The metadata to give a new file or folder. */
public final class MetadataChangeSet {
    final String title;
    final String mimeType;
    final Map<CustomPropertyKey, String> customProperties;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        customProperties = Collections.unmodifiableMap(
                new LinkedHashMap<CustomPropertyKey, String>(builder.customProperties));
    }

    public static final class Builder {
        private String title;
        private String mimeType;
        private final Map<CustomPropertyKey, String> customProperties = new LinkedHashMap<CustomPropertyKey, String>();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** A null value leaves the property unset. */
        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            // This stub checks only for a null key, while Google Play services also rejects a
            // custom property whose key and value together exceed its size limit.
            if (key == null) {
                throw new IllegalArgumentException("key");
            }
            if (value == null) {
                customProperties.remove(key);
            } else {
                customProperties.put(key, value);
            }
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
