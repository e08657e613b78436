package com.norvivo.expenses;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/*
 * Encapsulates all of the layout definitions and file IDs for getting at the layout file to upload from, 
 * and also gives helper methods for accessing the files on the drive.
 */
public class DriveBackup {
	/**
	 * Comments in this file treat a "path" as slash-separated, relative to the ExpenseClam
	 * directory locally and to the app folder remotely, e.g. "images/2014/a.jpg".
	 */
	private static final String TAG = "DriveBackup";
	
	
	
	private static final String LayoutFile = "BackupLayoutData";
	// Version info to be included in the layout file to ensure this is currently valid.
	private static final String BACKUP_LAYOUT_V1 = "1";
	/**
	 * Stored as PRIVATE custom properties on the layout file itself, so they travel with it and
	 * are read back in the constructor.
	 */
	private static final CustomPropertyKey backupLayoutVersion = new CustomPropertyKey("BackupLayoutVersion",CustomPropertyKey.PRIVATE);
	private static final CustomPropertyKey backupDeviceID = new CustomPropertyKey("BackupDeviceID",CustomPropertyKey.PRIVATE);
	private static final CustomPropertyKey backupDeviceName = new CustomPropertyKey("BackupDeviceName",CustomPropertyKey.PRIVATE);
	/**
	 * Filters.contains matches any title containing "BackupLayoutData", not only exact titles, so
	 * a similarly named file also counts towards the layout file count.
	 */
	private static final Query LayoutFileQuery = new Query.Builder()
			.addFilter(Filters.contains(SearchableField.TITLE, LayoutFile)).build();
	
	private DriveFile mLayoutFile;
	private GoogleApiClient client;
	private DriveFolder ourDrive;
	private String mBackupLayoutVersion = null;
	private String mBackupDeviceID = null;
	private String mBackupDeviceName = null;
	
	/**
	 * Results queued here are released together by runDeferedRelease. Any method that calls
	 * runDeferedRelease also releases what its caller queued, so callers must finish reading their
	 * buffers before calling such methods.
	 */
	private List<Releasable> cleanList = new ArrayList<Releasable>(10);
	
	// Cached metadata info for folder ID lookup of non-root folders.
	private HashMap<String, DriveId> folderIdCache = new HashMap<String,DriveId>();
	
	/*
	 * Finds the application folder information.
	 * Checks for the existence of a layout file and creates one if needed.
	 * If there was a problem then a DriveBackupException is thrown.
	 */
	public DriveBackup(GoogleApiClient c) throws DriveBackupException {
		client = c;
		Log.d(TAG,"Requesting app folder.");
		// Get the application folder.
		ourDrive = Drive.DriveApi.getAppFolder(client);

		// Now search the Google Drive for the presence of our "layout" file.
		DriveApi.MetadataBufferResult result = ourDrive.queryChildren(client, LayoutFileQuery).await();
		cleanList.add(result);
		throwExceptionOnError("retrieve the BackupLayoutData file.",result.getStatus());
		
		Log.d(TAG,"Found "+result.getMetadataBuffer().getCount()+" layout files.");
		
		MetadataBuffer mdb = result.getMetadataBuffer();
		for(int i=0; i < mdb.getCount(); i++ ) {
			Log.d(TAG,"Found layout file: "+mdb.get(i).toString());
		}
		
		// Exactly one layout file: adopt it. A missing version property is accepted as compatible,
		// and only a different explicit version is rejected.
		if (result.getMetadataBuffer().getCount() == 1) {
			Log.d(TAG,"Existing layout file found - extracting metadata.");
			// Need to fetch the metadata, get the drive ID and also fetch version numbers, device etc. from the metadata
        	Metadata md = result.getMetadataBuffer().get(0);
        	mLayoutFile = md.getDriveId().asDriveFile();
        	Map<CustomPropertyKey,String> cProps = md.getCustomProperties();
        	if (cProps.containsKey(backupLayoutVersion)) {
        		mBackupLayoutVersion = cProps.get(backupLayoutVersion);
        	}
        	if (cProps.containsKey(backupDeviceID)) {
        		mBackupDeviceID = cProps.get(backupDeviceID);
        		Log.d(TAG,"Found existing backup for device ID "+mBackupDeviceID);
        	}
        	if (cProps.containsKey(backupDeviceName)) {
        		mBackupDeviceName = cProps.get(backupDeviceName);
        		Log.d(TAG,"Found existing backup for device Name "+mBackupDeviceName);
        	}
        	if (mBackupLayoutVersion != null && ! mBackupLayoutVersion.equals(BACKUP_LAYOUT_V1)) {
        		throw(new DriveBackupException("Remote backup layout is version "+mBackupLayoutVersion+" but this app only understands version "+BACKUP_LAYOUT_V1));
        	}
		} else if (result.getMetadataBuffer().getCount() == 0) {
			// No layout file found, so we need to create one.
			Log.d(TAG,"No existing layout file - items present are:");
			// This releases the constructor's result too, which is fine only because the result is
			// not read after this point.
			logDriveContents();
    		Log.d(TAG,"Creating a new initial layout.");
			buildInitialLayout();
		} else {
			// Very bad - multiple layout files found.  Delete everything and start again!
			Log.e(TAG,"ERROR - Multiple layout files detected.  Destroying whole backup site and trying again.");
			// Removes every item in the app folder, including uploaded receipts and attachments,
			// not just the extra layout files.
			deleteAllBackups();
			buildInitialLayout();
		}
		
		// The DriveFile and property strings were copied out above, so releasing the buffer here
		// leaves them usable.
		runDeferedRelease();
	}
	
	/*
	 * Logs the items found in our folder - this is generally not called unless things have gone wrong!
	 */
	public void logDriveContents() throws DriveBackupException {
		DriveApi.MetadataBufferResult result = ourDrive.listChildren(client).await();
		cleanList.add(result);
		
		MetadataBuffer mdb = result.getMetadataBuffer();
		for(int i=0; i < mdb.getCount(); i++ ) {
			Log.d(TAG,"Found backup file or folder: "+mdb.get(i).getTitle());
		}
		
		runDeferedRelease();
	}
	
	
	/**
	 * Creates an empty layout file carrying only the version property, so getRemoteBackupID
	 * returns null until setRemoteDeviceID runs.
	 */
	private void buildInitialLayout() throws DriveBackupException {
    	MetadataChangeSet fileMetadata = new MetadataChangeSet.Builder()
        	.setTitle(LayoutFile)
        	.setMimeType("text/plain")
        	.setCustomProperty(backupLayoutVersion, BACKUP_LAYOUT_V1).build();
    	DriveFolder.DriveFileResult result = ourDrive.createFile(client, fileMetadata, null).await();
    	throwExceptionOnError("creating layout file",result.getStatus());
    	mLayoutFile = result.getDriveFile();
	}
	
	// Deletes all of the backup files.
	public void deleteAllBackups() {
		Log.d(TAG,"Attempting to delete all backup files belonging to ExpenseClam");
		
		DriveApi.MetadataBufferResult result = ourDrive.listChildren(client).await();
		cleanList.add(result);
		
		MetadataBuffer mdb = result.getMetadataBuffer();
		for(int i=0; i < mdb.getCount(); i++ ) {
			Log.d(TAG,"Found backup file or folder: "+mdb.get(i).toString());
			if (mdb.get(i).isFolder()) {
				mdb.get(i).getDriveId().asDriveFolder().delete(client).await();
			} else {
				mdb.get(i).getDriveId().asDriveFile().delete(client).await();
			}
		}
		Log.d(TAG,"Deletes completed.");
		runDeferedRelease();
	}
	
	
	// Replaces the layout file with one carrying the given device ID and name.
	public void setRemoteDeviceID(String deviceId, String deviceName) throws DriveBackupException {
		Log.d(TAG,"Attempting to set device ID into layoutfile: "+deviceId+" name: "+deviceName);
		// Delete all of the existing "LayoutFile" items
		deleteExistingFiles(LayoutFile,ourDrive);
		// Create the new drive contents.
		MetadataChangeSet fileMetadata = new MetadataChangeSet.Builder()
	    	.setTitle(LayoutFile)
	    	.setMimeType("text/plain")
	    	.setCustomProperty(backupLayoutVersion, BACKUP_LAYOUT_V1)
			.setCustomProperty(backupDeviceID, deviceId)
			.setCustomProperty(backupDeviceName, deviceName).build();
		DriveFolder.DriveFileResult result = ourDrive.createFile(client, fileMetadata, null).await();
		throwExceptionOnError("setting of device ID",result.getStatus());
		mLayoutFile = result.getDriveFile();
		mBackupDeviceID = deviceId;
		mBackupDeviceName = deviceName;
	}
	
	public String getRemoteBackupID() {
		return mBackupDeviceID;
	}
	
	public DriveFolder getAppFolder() {
		return ourDrive;
	}
	
	// Uploads the given file.
	public DriveFile uploadFile(java.io.File file, String mimeType, String path, DriveFolder parent) throws DriveBackupException {
				
		// Existing copies are removed first, so a failed upload leaves no remote copy of this
		// file.
		deleteExistingFiles(path, parent);
		
		// Need to capture the last modification time that we think we are uploading
		MetadataChangeSet fileMetadata = new MetadataChangeSet.Builder()
	    	.setTitle(path)
	    	.setMimeType(mimeType)
	    	.setCustomProperty(DriveBackupFileInfo.localModificationTimeProperty, Long.toString(file.lastModified())).build();
		
		DriveApi.DriveContentsResult contents_result = Drive.DriveApi.newDriveContents(client).await();
		DriveContents contents = contents_result.getDriveContents();
		OutputStream os = contents.getOutputStream();
		byte[] data = new byte[20*1024];
		int counter = 0;
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// read returns -1 at end of file, which ends the loop. A zero-length read writes
			// nothing and loops again.
			while(counter >= 0) {
				counter = fis.read(data);
				if ( counter > 0 ) {
					os.write(data, 0, counter);
				}
			}
			fis.close();
			os.close();
		} catch(IOException e) {
			try {
				if (fis != null) fis.close();
			} catch(IOException closeError) {
			}
			Log.e(TAG,"IO Exception: "+e.toString());
			throw(new DriveBackupException("IO Exception uploading file "+file.getName()));
		}
		DriveFolder.DriveFileResult result = parent.createFile(client, fileMetadata, contents).await();
		throwExceptionOnError("uploading file "+file.getName(),result.getStatus());
		return result.getDriveFile();
		
	}
	/*
	 * Delete any existing files that have this name
	 */
	private void deleteExistingFiles(String path, DriveFolder parent) throws DriveBackupException {
		// Search the folder for files with this name.
		DriveApi.MetadataBufferResult result = parent.queryChildren(client, 
				new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, path)).build()).await();
		cleanList.add(result);
		throwExceptionOnError("retrieve the file for path "+path,result.getStatus());
		
		MetadataBuffer files = result.getMetadataBuffer();
		// Queued separately so the buffer is released along with its result on every exit path
		// through throwExceptionOnError.
		cleanList.add(files);
		
		if (files.getCount() > 1) {
			Log.w(TAG,"Attempting to delete multiple files ("+files.getCount()+") with the same name: "+path);
		}
		for(int i=0; i<files.getCount(); i++) {
			Status deleteResult = files.get(i).getDriveId().asDriveFile().delete(client).await();
			throwExceptionOnError("Deleting existing file "+path,deleteResult);
		}
		runDeferedRelease();
	}
	
	// Uploads the given input stream.
	public DriveFile uploadInputStream(InputStream is, String mimeType, String path, DriveFolder parent) throws DriveBackupException {
				
		deleteExistingFiles(path, parent);
		
		// No modification time property is set, so DriveBackupFileInfo reads LocalModificationTime
		// as 0 for these files.
		MetadataChangeSet fileMetadata = new MetadataChangeSet.Builder()
	    	.setTitle(path)
	    	.setMimeType(mimeType)
	    	.build();
		
		DriveApi.DriveContentsResult contents_result = Drive.DriveApi.newDriveContents(client).await();
		DriveContents contents = contents_result.getDriveContents();
		OutputStream os = contents.getOutputStream();
		byte[] data = new byte[20*1024];
		int counter = 0;
		
		try {
			while(counter >= 0) {
				counter = is.read(data);
				if ( counter > 0 ) {
					os.write(data, 0, counter);
				}
			}
			// The caller's stream is closed here on success.
			is.close();
			os.close();
		} catch(IOException e) {
			Log.e(TAG,"IO Exception: "+e.toString());
			throw(new DriveBackupException("IO Exception uploading file "+path));
		}
		DriveFolder.DriveFileResult result = parent.createFile(client, fileMetadata, contents).await();
		throwExceptionOnError("uploading file "+path,result.getStatus());
		return result.getDriveFile();
		
	}
    
	// Map from PATH to DriveBackupFileInfo objects
	public HashMap<String,DriveBackupFileInfo> getAllRemoteReceipts() throws DriveBackupException {
		HashMap<String,DriveBackupFileInfo> results = new HashMap<String,DriveBackupFileInfo>();
		
		DriveApi.MetadataBufferResult result = ourDrive.listChildren(client).await();
		cleanList.add(result);
		throwExceptionOnError("listing application folder contents",result.getStatus());
		
		// Only top-level folders are walked. Files sitting directly in the app folder, such as the
		// layout file, never appear in the map.
		for (Metadata md : result.getMetadataBuffer()) {
			if (md.isFolder()) {
				findAllRemoteFiles(results, md, "");
			}
		}
		runDeferedRelease();
		return results;
	}
	
	// The startPath is built up as recursive calls into folders are made.
	private HashMap<String,DriveBackupFileInfo> findAllRemoteFiles(HashMap<String,DriveBackupFileInfo> results, Metadata md, String startPath) throws DriveBackupException {
		// This result is not queued in cleanList, so it is released by hand on both the normal and
		// the exception path.
		DriveApi.MetadataBufferResult result = md.getDriveId().asDriveFolder().listChildren(client).await();
		throwExceptionOnError("listing application folder contents",result.getStatus());
		
		for (Metadata dirItem : result.getMetadataBuffer()) {
			if (dirItem.isFolder()) {
				try {
					if (startPath != "" ) {
						findAllRemoteFiles(results, dirItem, startPath+"/"+md.getTitle());
					} else {
						findAllRemoteFiles(results, dirItem, md.getTitle());
					}
				} catch(DriveBackupException dbe) {
					// Release our local result on an exception, otherwise leak it.
					result.release();
					throw(dbe);
				}
			} else {
				if (startPath != "" ) {
					// Keys match getAllLocalFiles, e.g. a top folder "images" holding "2014/b.jpg"
					// gives "images/2014/b.jpg".
					results.put(startPath+"/"+md.getTitle()+"/"+dirItem.getTitle(),new DriveBackupFileInfo(dirItem));
				} else {
					results.put(md.getTitle()+"/"+dirItem.getTitle(),new DriveBackupFileInfo(dirItem));
				}
			}
		}
		result.release();
		return results;
	}
	
	public HashMap<String,DriveBackupFileInfo> getAllLocalReceipts() throws DriveBackupException {
		HashMap<String,DriveBackupFileInfo> fileResults = new HashMap<String,DriveBackupFileInfo>();
		// Both roots key their files by directory name first ("images/...", "attachments/..."), so
		// entries from the two never collide.
		java.io.File receiptDir = new java.io.File(new java.io.File(Environment.getExternalStorageDirectory(),"ExpenseClam"),"images");
		if (receiptDir.exists() ) {
			getAllLocalFiles(fileResults, receiptDir, "");
		} else {
			Log.d(TAG,"No images directory yet, nothing to backup from here.");
		}
		java.io.File attachmentDir = new java.io.File(new java.io.File(Environment.getExternalStorageDirectory(),"ExpenseClam"),"attachments");
		if (attachmentDir.exists() ) {
			getAllLocalFiles(fileResults, attachmentDir, "");
		} else {
			Log.d(TAG,"No attachments directory yet, nothing to backup from here.");
		}
		return fileResults;
	}
	
	// Find all of the files for the given directory.
	private HashMap<String,DriveBackupFileInfo> getAllLocalFiles(HashMap<String,DriveBackupFileInfo> results, java.io.File lf, String startPath) throws DriveBackupException {
		java.io.File[] files = lf.listFiles();
		// An unlistable folder (e.g. no storage permission) fails the backup: taken as empty, its
		// remote copies would be deleted.
		if (files == null) {
			throw(new DriveBackupException("Unable to list local folder "+lf.getPath(),false));
		}
		
		for (int i=0; i < files.length; i++) {
			if ( files[i].isDirectory() ) {
				if (startPath != "") {
					getAllLocalFiles(results, files[i], startPath+"/"+lf.getName());
				} else {
					getAllLocalFiles(results, files[i], lf.getName());
				}
			} else {
				if (startPath != "") {
					results.put(startPath+"/"+lf.getName()+"/"+files[i].getName(), new DriveBackupFileInfo(files[i]));
				} else {
					results.put(lf.getName()+"/"+files[i].getName(), new DriveBackupFileInfo(files[i]));
				}
			}
		}
		
		return results;
	}
	
	private void throwExceptionOnError(String description, Status status) throws DriveBackupException {
		if (!status.isSuccess()) {
			Log.d(TAG,"DriveError "+status.getStatusMessage()+" during "+description);
			// Queued results are released before throwing so an error does not leak buffers. An
			// interrupted status marks the exception as temporary.
			runDeferedRelease();
			throw(new DriveBackupException(description+" errored.",status.isInterrupted()));
		}
	}
    
    // Release all of the deferred reference items.
    private void runDeferedRelease() {
		for(int i=0; i<cleanList.size(); i++) {
			cleanList.get(i).release();
		}
		cleanList.clear();
	}
    
    /*
     * Searches for the match of a path to a single DriveFile object.
     * Returns that file, or null if there is no match or more than one match.
     */
    private DriveFile findDriveFile(String path) throws DriveBackupException {
    	List<DriveFile> results = findDriveFilesForPath(path);
    	if ( results.size() != 1 ) {
    		return(null);
    	}
    	return results.get(0);
    }
    
   
    
    // Find the Drive Files (should be only one!) for a given path.
    private List<DriveFile> findDriveFilesForPath(String path) throws DriveBackupException {
    	Log.d(TAG,"Looking for DriveFile for path "+path);
    	// The last component is the file itself, everything before is the folder
    	String[] components = path.split(Pattern.quote("/"));
    	
    	DriveFolder lastFolder = ourDrive;
    	// Resolving the parent folder creates any missing folders, so even a lookup can add
    	// folders to Drive.
    	if (components.length > 1 ) 
    		lastFolder = findDriveFolder(TextUtils.join("/",Arrays.copyOfRange(components,0,components.length-1)));
    		
    	// Now search the folder for the file itself.
		DriveApi.MetadataBufferResult result = lastFolder.queryChildren(client, 
				new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, components[components.length-1])).build()).await();
		cleanList.add(result);
		throwExceptionOnError("retrieve the file for path "+path,result.getStatus());
		
		// Get the MetaDataBuffer
		MetadataBuffer mdb = result.getMetadataBuffer();
		List<DriveFile> dFiles = new ArrayList<DriveFile>(mdb.getCount());
		
		for(int i=0; i < mdb.getCount(); i++ ) {
			// DriveFiles are taken from DriveIds before the buffer is released, so they stay valid
			// after runDeferedRelease.
			dFiles.add(mdb.get(i).getDriveId().asDriveFile());
		}
		cleanList.add(mdb);
		runDeferedRelease();
		Log.d(TAG,"Found "+mdb.getCount()+" files for path "+path);
		return(dFiles);
    }
    
    /**
     * Resolves a folder path one component at a time, creating missing folders. The cache is keyed
     * by each prefix, e.g. "images" and then "images/2014".
     */
    private DriveFolder findDriveFolder(String path) throws DriveBackupException {
    	// Is it in the cache already?
    	if (folderIdCache.containsKey(path)) {
    		return(folderIdCache.get(path).asDriveFolder());
    	}
    	String[] components = path.split(Pattern.quote("/"));
    	// Start searching from the root of our drive folder - do we have the first component yet?
    	DriveFolder currentFolder = ourDrive;
    	for(int i = 0; i<components.length; i++) {
    		String fdI;
    		// FdI may well be more than one component deep.
    		if ( components.length > 1 ) {
    			fdI = TextUtils.join("/",Arrays.copyOfRange(components,0,i+1));
    		} else {
    			fdI = components[0];
    		}
    		// Is this folder already in the cache?
    		if (folderIdCache.containsKey(fdI)) {
    			currentFolder = folderIdCache.get(fdI).asDriveFolder();
    			continue;
    		}
    		
    		// Need to query from this folder to see if we have the next component of the folder, or if we need to create a new folder.
    		DriveApi.MetadataBufferResult result = currentFolder.queryChildren(client, 
    				new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, components[i])).build()).await();
    		cleanList.add(result);
    		throwExceptionOnError("retrieve the folder entry "+components[i],result.getStatus());
    		MetadataBuffer mbd = result.getMetadataBuffer();
    		cleanList.add(mbd);
    		// Zero matches means the folder is created. The title query matches whole titles only,
    		// so a sibling such as "10" is not taken for "1".
    		if (mbd.getCount() == 0 ) {
    			Log.d(TAG,"Creating folder "+components[i]);
    			
    			// Create a new folder to upload to
    			DriveFolder.DriveFolderResult folderResult = currentFolder.createFolder(
    					client, new MetadataChangeSet.Builder().setTitle(components[i]).build()).await();
    			
    			throwExceptionOnError("Folder "+components[i]+" could not be creatd in Drive.",folderResult.getStatus());
    			currentFolder = folderResult.getDriveFolder();
    			folderIdCache.put(fdI, currentFolder.getDriveId());
    		} else if (mbd.getCount() == 1) {
    			DriveId driveID = mbd.get(0).getDriveId();
    			// Add to the cache for next time
    			folderIdCache.put(fdI, driveID);
    			currentFolder = driveID.asDriveFolder();
    		} else {
    			// An ambiguous folder is an error rather than a guess, so files are never placed
    			// in the wrong folder.
    			throw(new DriveBackupException("More than one result in Drive for search of "+components[i]+" in folder "+currentFolder.toString()));
    		}
    	
    	}
    	runDeferedRelease();
    	return(currentFolder);
    }

	public void deleteFiles(ArrayList<String> filesToDelete) throws DriveBackupException {
		for(int i=0; i<filesToDelete.size(); i++) {
			// Missing or ambiguous remote files are logged and skipped, not treated as errors.
			DriveFile df = findDriveFile(filesToDelete.get(i));
			if (df != null) {
				Status delResult = df.delete(client).await();
				throwExceptionOnError("deleting remote file "+filesToDelete.get(i), delResult);
			} else {
				Log.w(TAG,"Unable to find remote file "+filesToDelete.get(i)+" to delete.");
			}
		}
	}

	public void uploadFiles(ArrayList<String> filesToUpload) throws DriveBackupException {
		for(int i=0; i<filesToUpload.size(); i++) {
			String fileName = filesToUpload.get(i);
			String[] components = fileName.split(Pattern.quote("/"));
			DriveFolder lastFolder = ourDrive;
			// Should we create a new folder?
			if (components.length > 1 ) 
	    		lastFolder = findDriveFolder(TextUtils.join("/",Arrays.copyOfRange(components,0,components.length-1)));
			// Now open the file to upload into this last folder
			Log.d(TAG,"Uploading file "+fileName);
			java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), "ExpenseClam");
			for(int j=0; j<components.length; j++) {
				file = new java.io.File(file,components[j]);
			}
			uploadFile(file, "application/octet-stream", file.getName(), lastFolder);
		}
	}
	
	public String getRemoteBackupDeviceName() {
		return(mBackupDeviceName);
	}
	
	
	public boolean doesFileExist(String filename) throws DriveBackupException {
		DriveFile driveFile = findDriveFile(filename);
		return(driveFile != null);
	}
	
	// Reads the file as a string from the drive.
	public String getFileAsString(String filename) throws DriveBackupException {
		DriveFile driveFile = findDriveFile(filename);
		if (driveFile == null) {
			throw(new DriveBackupException("Unable to find file "+filename+" in drive.",false));
		}
		
		DriveApi.DriveContentsResult result = driveFile.open(client, DriveFile.MODE_READ_ONLY, null).await();
		throwExceptionOnError("Downloading file "+filename,result.getStatus());
		
	    DriveContents driveContents = result.getDriveContents();
	    
	    try {
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
	    	StringBuilder builder = new StringBuilder();
	        char[] chars = new char[4096];
	        int count;
	        // Read in blocks, so line terminators are kept as they are.
	        while ((count = reader.read(chars)) >= 0) {
	            builder.append(chars, 0, count);
	        }
	        return builder.toString();
	    } catch(IOException e) {
	    	throw(new DriveBackupException("Error downloading file "+filename+" in drive.",false));
	    } finally {
	    	// Read-only contents are discarded on every path, including IO errors.
	    	driveContents.discard(client);
	    }
		
	}
	
	/*
	 * Downloads a file from drive into a local file name.
	 */
	public void getFile(String filename, java.io.File destFile) throws DriveBackupException {
		DriveFile driveFile = findDriveFile(filename);
		if (driveFile == null) {
			throw(new DriveBackupException("Unable to find file "+filename+" in drive.",false));
		}
		
		DriveApi.DriveContentsResult result = driveFile.open(client, DriveFile.MODE_READ_ONLY, null).await();
		throwExceptionOnError("Downloading file "+filename,result.getStatus());
		
	    DriveContents driveContents = result.getDriveContents();
	    
	    OutputStream os = null;
	    try {
	    	// Any existing destFile is overwritten.
	    	os = new FileOutputStream(destFile);
	    	byte[] data = new byte[20*1024];
			int counter = 0;
			
			InputStream is = driveContents.getInputStream();
			
			while(counter >= 0) {
				counter = is.read(data);
				if ( counter > 0 ) {
					os.write(data, 0, counter);
				}
			}
			is.close();
			os.close();
	    } catch(IOException e) {
	    	try {
	    		if (os != null) os.close();
	    	} catch(IOException closeError) {
	    	}
	    	throw(new DriveBackupException("Error downloading file "+filename+" in drive.",false));
	    } finally {
	    	driveContents.discard(client);
	    }
		
	}
	
}
