// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A folder of the Drive. Every call does its work at once and reports through a Status. */
public final class DriveFolder {
    /**
     * In this stub every call here reads or changes the local folder store on the caller's thread
     * before returning, and the PendingResult only wraps the finished result; in Google Play
     * services these calls run asynchronously in the service, and await() blocks until they
     * finish.
     */
    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /** All direct children. */
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        return new PendingResult<DriveApi.MetadataBufferResult>(children(client, null));
    }

    /** The direct children that match the query. */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        if (query == null) {
            return new PendingResult<DriveApi.MetadataBufferResult>(DriveApi.MetadataBufferResult.failed(
                    new Status(Status.DEVELOPER_ERROR, "No query given")));
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(children(client, query));
    }

    private DriveApi.MetadataBufferResult children(GoogleApiClient client, Query query) {
        try {
            File root = LocalDriveStore.rootFor(client);
            List<Metadata> found = new ArrayList<Metadata>();
            for (Metadata child : LocalDriveStore.listChildren(root, driveId)) {
                if (query == null || query.matches(child)) {
                    found.add(child);
                }
            }
            return new DriveApi.MetadataBufferResult(new Status(Status.SUCCESS, null), new MetadataBuffer(found));
        } catch (LocalDriveStore.StoreException e) {
            return DriveApi.MetadataBufferResult.failed(e.toStatus());
        }
    }

    /**
     * Creates a file holding the bytes written to the contents (none if contents is null). The
     * contents are closed by this call.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes,
                                                     DriveContents contents) {
        try {
            byte[] bytes = new byte[0];
            if (contents != null) {
                try {
                    bytes = contents.takeWrittenBytes();
                } catch (IllegalStateException e) {
                    throw new LocalDriveStore.StoreException(Status.DEVELOPER_ERROR, e.getMessage());
                }
            }
            File root = LocalDriveStore.rootFor(client);
            Metadata created = LocalDriveStore.create(root, driveId, changes, false, bytes);
            return new PendingResult<DriveFileResult>(
                    new DriveFileResult(new Status(Status.SUCCESS, null), created.getDriveId().asDriveFile()));
        } catch (LocalDriveStore.StoreException e) {
            return new PendingResult<DriveFileResult>(new DriveFileResult(e.toStatus(), null));
        }
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changes) {
        try {
            File root = LocalDriveStore.rootFor(client);
            Metadata created = LocalDriveStore.create(root, driveId, changes, true, null);
            return new PendingResult<DriveFolderResult>(
                    new DriveFolderResult(new Status(Status.SUCCESS, null), created.getDriveId().asDriveFolder()));
        } catch (LocalDriveStore.StoreException e) {
            return new PendingResult<DriveFolderResult>(new DriveFolderResult(e.toStatus(), null));
        }
    }

    /** Deletes the folder and everything in it. */
    public PendingResult<Status> delete(GoogleApiClient client) {
        return LocalDriveStore.delete(client, driveId);
    }

    @Override
    public String toString() {
        return "DriveFolder[" + driveId.getId() + "]";
    }

    public static final class DriveFileResult {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        public Status getStatus() {
            return status;
        }

        /** The new file, or null if creating it failed. */
        public DriveFile getDriveFile() {
            return file;
        }
    }

    public static final class DriveFolderResult {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        public Status getStatus() {
            return status;
        }

        /** The new folder, or null if creating it failed. */
        public DriveFolder getDriveFolder() {
            return folder;
        }
    }
}
