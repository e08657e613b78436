/*
 * Holds one backup file's size and modification time, taken either from Drive metadata, where the
 * time comes from the private property set on upload, or from a local file, so both sides compare
 * alike.
 */
package com.norvivo.expenses;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

/*
 * Holds information about files stored in the local or remote backup site
 */
public class DriveBackupFileInfo {
	public long Size;
	public long LocalModificationTime;
	
	public static final CustomPropertyKey localModificationTimeProperty = new CustomPropertyKey("LocalDeviceModificationTime",CustomPropertyKey.PRIVATE);
	
	public DriveBackupFileInfo(Metadata md) {
		Size = md.getFileSize();
		String lmt = md.getCustomProperties().get(localModificationTimeProperty);
		// A missing or empty property leaves LocalModificationTime at zero; a non-numeric value
		// makes parseLong throw.
		if (lmt != null && lmt.length() > 0) {
			LocalModificationTime = Long.parseLong(lmt);
		}
	}
	
	public DriveBackupFileInfo(java.io.File lf) {
		Size = lf.length();
		LocalModificationTime = lf.lastModified();
	}

}
