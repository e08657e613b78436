// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Entry point of the Drive stand-in. The Drive is kept in a folder on this machine: by default
 * new File(context.getFilesDir(), "drive") for the Context given to GoogleApiClient.Builder;
 * tests can point it elsewhere with setStorageFolder.
 */
public final class Drive {
    public static final Api API = new Api("Drive");
    public static final Scope SCOPE_FILE = new Scope("drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appfolder");
    public static final DriveApi DriveApi = new DriveApi();

    private static volatile File storageFolder;

    private Drive() {
    }

    /** Keeps the Drive in the given folder from now on; null goes back to the default. */
    public static void setStorageFolder(File folder) {
        storageFolder = folder;
    }

    static File storageFolder(Context context) {
        File folder = storageFolder;
        return folder != null ? folder : new File(context.getFilesDir(), "drive");
    }
}
