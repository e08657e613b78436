package com.norvivo.expenses;

/* 
 * Encapsulates errors during a DriveBackup operation.
 */
public class DriveBackupException extends Exception {
	/**
	 * False unless the two-argument constructor says otherwise. DriveBackup passes the status's
	 * interrupted flag here.
	 */
	private boolean mTemporaryError = false;
	
	public DriveBackupException(String message) {
		super(message);
	}
	
	public DriveBackupException(String message, boolean temporary) {
		super(message);
		mTemporaryError = temporary;
	}
	
	// An error caused by something that may be temporary.
	public boolean IsTemporaryError() {
		return(mTemporaryError);
	}
}
