// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

/**
 * Identifies one item of the Drive. The id is the item's path of ids from the app folder, e.g.
 * "appfolder/3f0c.../91ab...", which is also where its record lives under the store's root.
 * Items never move, so an id stays valid for as long as the item exists.
 */
public final class DriveId {
    private final String id;

    DriveId(String id) {
        this.id = id;
    }

    String getId() {
        return id;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && id.equals(((DriveId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId:" + id;
    }
}
