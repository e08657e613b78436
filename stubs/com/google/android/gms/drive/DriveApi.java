// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

/** Drive-wide calls, reached through Drive.DriveApi. */
public final class DriveApi {
    DriveApi() {
    }

    /** The app folder, which always exists; calls made on it open the store and report its problems. */
    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(LocalDriveStore.APP_FOLDER_ID));
    }

    /**
     * Always gives working in-memory contents to write to; the status tells whether the client
     * is connected, and createFile fails if it is not.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        Status status = new Status(Status.SUCCESS, null);
        try {
            LocalDriveStore.rootFor(client);
        } catch (LocalDriveStore.StoreException e) {
            status = e.toStatus();
        }
        return new PendingResult<DriveContentsResult>(new DriveContentsResult(status, DriveContents.forWriting()));
    }

    /** There is no server to sync with: this checks that the client is connected and the store opens. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        try {
            LocalDriveStore.rootFor(client);
            return new PendingResult<Status>(new Status(Status.SUCCESS, null));
        } catch (LocalDriveStore.StoreException e) {
            return new PendingResult<Status>(e.toStatus());
        }
    }

    /** Items found by listChildren or queryChildren. Releasing it releases its buffer. */
    public static final class MetadataBufferResult implements Releasable {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        static MetadataBufferResult failed(Status status) {
            return new MetadataBufferResult(status, new MetadataBuffer(Collections.<Metadata>emptyList()));
        }

        public Status getStatus() {
            return status;
        }

        /** The same snapshot on every call; an empty one when the call failed. */
        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        @Override
        public void release() {
            buffer.release();
        }
    }

    /** Contents to write (newDriveContents) or to read (DriveFile.open); null if opening failed. */
    public static final class DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }
}
