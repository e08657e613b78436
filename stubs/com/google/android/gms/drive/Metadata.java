// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An immutable copy of one item's record; it stays usable after its buffer is released. */
public final class Metadata {
    private final DriveId driveId;
    private final String parentId;
    private final String title;
    private final String mimeType;
    private final boolean folder;
    private final Map<CustomPropertyKey, String> customProperties;
    private final long modifiedTime;
    private final long fileSize;

    Metadata(DriveId driveId, String parentId, String title, String mimeType, boolean folder,
             Map<CustomPropertyKey, String> customProperties, long modifiedTime, long fileSize) {
        this.driveId = driveId;
        this.parentId = parentId;
        this.title = title;
        this.mimeType = mimeType;
        this.folder = folder;
        this.customProperties = Collections.unmodifiableMap(
                new LinkedHashMap<CustomPropertyKey, String>(customProperties));
        this.modifiedTime = modifiedTime;
        this.fileSize = fileSize;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return folder;
    }

    /** Read-only map; look-ups work with any equal CustomPropertyKey. */
    public Map<CustomPropertyKey, String> getCustomProperties() {
        return customProperties;
    }

    /** The number of bytes stored for the file (0 for folders). */
    public long getFileSize() {
        return fileSize;
    }

    long modifiedTimeForSort() {
        return modifiedTime;
    }

    @Override
    public String toString() {
        return "Metadata{title=" + title + ", id=" + driveId.getId() + ", parent=" + parentId
                + ", mimeType=" + mimeType + ", folder=" + folder + ", size=" + fileSize
                + ", modified=" + modifiedTime + ", properties=" + customProperties + "}";
    }
}
