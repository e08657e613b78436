// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** A file of the Drive. Every call does its work at once and reports through a Status. */
public final class DriveFile {
    /** Open mode for reading; the only mode this stand-in supports. */
    public static final int MODE_READ_ONLY = 0x10000000;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        return LocalDriveStore.delete(client, driveId);
    }

    /**
     * Opens the file for reading: the contents' input stream reads the stored bytes. A missing
     * item, a folder or any mode other than MODE_READ_ONLY gives a failed Status. The listener
     * (may be null) hears once that the whole file was read.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        try {
            if (mode != MODE_READ_ONLY) {
                throw new LocalDriveStore.StoreException(Status.DEVELOPER_ERROR,
                        "Only MODE_READ_ONLY is supported, not " + mode);
            }
            byte[] bytes = LocalDriveStore.readContent(LocalDriveStore.rootFor(client), driveId);
            if (listener != null) {
                listener.onProgress(bytes.length, bytes.length);
            }
            return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(
                    new Status(Status.SUCCESS, null), DriveContents.forReading(bytes)));
        } catch (LocalDriveStore.StoreException e) {
            return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(e.toStatus(), null));
        }
    }

    @Override
    public String toString() {
        return "DriveFile[" + driveId.getId() + "]";
    }

    /** Told how much of a file has been read. */
    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
