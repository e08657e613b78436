// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In-memory contents of a file. New contents (DriveApi.newDriveContents) are written through
 * getOutputStream and then handed to createFile; opened contents (DriveFile.open) are read
 * through getInputStream. Contents are closed by createFile or discard.
 */
public final class DriveContents {
    private final boolean forWriting;
    private final ByteArrayOutputStream output;
    private final InputStream input;
    private boolean closed;

    private DriveContents(boolean forWriting, byte[] data) {
        this.forWriting = forWriting;
        this.output = forWriting ? new ByteArrayOutputStream() : null;
        this.input = forWriting ? null : new ByteArrayInputStream(data);
    }

    static DriveContents forWriting() {
        return new DriveContents(true, null);
    }

    static DriveContents forReading(byte[] data) {
        return new DriveContents(false, data);
    }

    public synchronized OutputStream getOutputStream() {
        checkOpen();
        if (!forWriting) {
            throw new IllegalStateException("These contents were opened read-only");
        }
        return output;
    }

    public synchronized InputStream getInputStream() {
        checkOpen();
        if (forWriting) {
            throw new IllegalStateException("These contents are new and can only be written");
        }
        return input;
    }

    /** Closes the contents without saving anything. */
    public synchronized void discard(GoogleApiClient client) {
        closed = true;
    }

    /** Closes new contents and returns the bytes written to them, for createFile. */
    synchronized byte[] takeWrittenBytes() {
        checkOpen();
        if (!forWriting) {
            throw new IllegalStateException("Only new contents can be used to create a file");
        }
        closed = true;
        return output.toByteArray();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("These contents have already been closed");
        }
    }
}
