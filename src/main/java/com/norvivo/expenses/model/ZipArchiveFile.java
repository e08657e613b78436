package com.norvivo.expenses.model;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Holds one archive opened either for writing (stream fields set) or for reading (zipFile set);
 * methods of the other mode find their field null.
 */
public class ZipArchiveFile {

	public static final String TAG = "ZipArchiveFile";
	
	// This allows notifications of progress through the directory copy
	public interface CopyProgressListener {
		/*
		 * The simple contract is that when the copy of a file progresses this method will be called.
		 * The implementation of this method can choose to do nothing, do something like updating a UI progress bar.
		 */
		public void copyFileDone();
	}
	

	
	protected OutputStream zipFileOutputStream = null;
    protected ZipOutputStream zipOutputStream = null;
    
    protected File archiveFileLocation = null;
    
    protected ZipFile zipFile = null;
    
    public ZipArchiveFile (File zipFileLocation, boolean forWriting)  throws ZipException, IOException {
    	
    	archiveFileLocation = zipFileLocation;
    	if (forWriting) {
        	// First open the stream
            zipFileOutputStream = new FileOutputStream(archiveFileLocation);
        	
        	// Then setup an efficient writing method
            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(zipFileOutputStream));
    	} else {
    		// Open the zip file for reading.
    		zipFile = new ZipFile(archiveFileLocation);
    	}
    }
    
    public File getArchiveLocation() {
    	return archiveFileLocation;
    }
    
    public ZipEntry getEntry(String fileName) {
    	return zipFile.getEntry(fileName);
    }
    
    public int getEntryCount() {
    	return zipFile.size();
    }
    
    /**
     * The zip stream is closed first so its buffered data and directory reach the file stream;
     * fields are nulled so close can be called again.
     */
    public void close() throws IOException {
    	// Close the zip stream
    	if (zipOutputStream != null) {    		
    		zipOutputStream.close();
    		zipOutputStream = null;
    	}
        
    	// Close the file stream
    	if (zipFileOutputStream != null) {
    		zipFileOutputStream.close();
    		zipFileOutputStream = null;
    	}
    	
    	if (zipFile != null) {
    		zipFile.close();
    		zipFile = null;
    	}
    }
    
    /*
     * copyDirToZip
     * 
     * Recursively goes through sourceDir adding all files to the zip with the specified prefix.
     */
    public void copyDirToZip(String dirName, File sourceDir, CopyProgressListener progressListener) throws IOException {
    	// A sourceDir that is not a directory adds nothing; entry names use '/' whatever the
    	// platform separator.
    	if(sourceDir.isDirectory()) {
    		// Add a marker for the directory in the zip file.
    		dirName += "/";
    		// The trailing '/' is what marks the entry as a directory when read back.
    		ZipEntry dirEntry = new ZipEntry(dirName);
    		zipOutputStream.putNextEntry(dirEntry);
    		
    		// Copy the files from the directory.
        	File[] allFiles = sourceDir.listFiles();
        	for (int i = 0; i < allFiles.length; i++) {
        		File sourceFile = allFiles[i];
        		if (sourceFile.isDirectory()) 
        			this.copyDirToZip(dirName + sourceFile.getName(), sourceFile, progressListener);
        		else {
	        		// Add in the file bit
	        		this.copyFileToZip(dirName + sourceFile.getName(), sourceFile);
	        		// Notify any listeners we've done a little bit.
	        		if (progressListener != null) {
	        			progressListener.copyFileDone();
	        		}
        		}
        	}
        	
        	// Finished.
        	zipOutputStream.closeEntry();
    	}
    }
    
    /*
     * copyFileToZip
     * 
     * Adds a copy of sourceFile to the zip file with the name fileName.
     */
    public void copyFileToZip(String fileName, File sourceFile) throws IOException {
    	// 4096*5 gives a 20,480 byte copy buffer.
    	byte[] buffer = new byte[4096*5];
    	// Check the sourceFile exists.
    	if (!sourceFile.exists() || !sourceFile.canRead()) throw new IOException("Unable to read source file");
    	
    	ZipEntry archiveEntry = new ZipEntry(fileName);
    	zipOutputStream.putNextEntry(archiveEntry);
    	
    	// Copy the data to the zip file
    	FileInputStream fIn = null;
    	try {
	        fIn = new FileInputStream(sourceFile); 
	        int size = 0;
	        // read returns -1 at end of file, which ends the loop; zero-length reads write
	        // nothing.
	        while (size >= 0) {
	        	size = fIn.read(buffer);
	        	if (size > 0) {
	        		zipOutputStream.write(buffer, 0, size);
	        	}
	        }
	        
	        fIn.close();
	        zipOutputStream.closeEntry();
    	} catch (IOException e) {
    		Log.e(TAG, "IO Exception during copy to zip file: "+e.toString());
    		if (fIn != null) fIn.close();
    		throw e;
    	}
    }
    
    /*
     * copyStringToZip
     * 
     * Writes the given string to the zip file with the name fileName.
     */
    public void copyStringToZip(String fileName, String data) throws IOException {
    	ZipEntry archiveEntry = new ZipEntry(fileName);
    	zipOutputStream.putNextEntry(archiveEntry);
    	
    	// Copy the data to the zip file
    	try {
	        
	        // Write the string into the file.
	        zipOutputStream.write(data.getBytes());
	        zipOutputStream.closeEntry();
	        
    	} catch (IOException e) {
    		Log.e(TAG, "IO Exception during write of string to zip file: "+e.toString());
    		throw e;
    	}
    }
    
    /*
     * readStringFromZip
     * 
     * Reads the contents of the specified file from the archive as a string.
     */
    
    public String readStringFromZip(String entryName) throws IOException {
    	// Get the entry we want from the zip file
    	ZipEntry entry = zipFile.getEntry(entryName);
    	// getEntry returns null for a name not in the archive.
    	InputStream inputStream = zipFile.getInputStream(entry);
    	String result = "";
    	try {

            // Read in the string.
            BufferedReader in= new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String line = in.readLine();

            while(line != null){
            	// readLine strips line endings and lines are joined with nothing, so "a\nb" comes
            	// back as "ab".
            	result = result + line;
                line=in.readLine();
                
            }
    	} finally {
    		// Close failures are swallowed so they cannot replace the read's result or exception.
    		try {
    			inputStream.close();
    		} catch (Exception e) {
    			
    		}
    	}
        return result;
    }
    
    /*
     * copyFileFromZip
     * 
     * This methods copies the named entry in the zip file to the supplied destination file.
     */
    public void copyFileFromZip(String entryName, File destination) throws IOException {
    	byte[] buffer = new byte[4096*5];
    	InputStream inputStream = null;
    	FileOutputStream fOut = null;
    	
    	try {
    	
	    	// Get the entry from the zip file.
	    	ZipEntry entry = zipFile.getEntry(entryName);
	    	inputStream = zipFile.getInputStream(entry);
	    	
	    	// Overwrites any existing file; the parent directory must already exist, which
	    	// copyDirFromZip gets from the directory entry written before the files.
	    	fOut = new FileOutputStream(destination);
	        
		    // Copy the data to the destination file.
	        int size = 0;
	        while (size >= 0) {
	        	size = inputStream.read(buffer);
	        	if (size > 0) {
	        		fOut.write(buffer, 0, size);
	        	}
	        }
	        
	        inputStream.close();
	        fOut.close();
	       
    	} catch (IOException e) {
    		Log.e(TAG, "IO Exception during copy from zip file: "+e.toString());
    		if (inputStream != null) inputStream.close();
    		if (fOut != null) fOut.close();
    		throw e;
    	}
    }
    
    /*
     * copyDirFromZip
     * 
     * This method copies the contents of a given prefix in the zip file to the destination directory
     * with all of the file hierarchy intact.
     */
    public void copyDirFromZip(String prefixName, File destinationDir, CopyProgressListener progressListener) throws IOException {
    	Enumeration<? extends ZipEntry> allZipEntries = zipFile.entries();
    	
    	while (allZipEntries.hasMoreElements()) {
    		ZipEntry entry = allZipEntries.nextElement();
    		
    		// Make sure this entry matches the prefix
    		if (entry.getName().startsWith(prefixName)) {
    			// The full entry name, prefix included, is resolved, so "img/a.jpg" lands at
    			// destinationDir/img/a.jpg.
    			File target = entryDestination(destinationDir, entry.getName());
    			if (entry.isDirectory()) 
    				target.mkdirs();
    			else {
    				copyFileFromZip(entry.getName(), target);
    			}
    			// Notify any listeners we've done something.
        		if (progressListener != null) {
        			// Fires for directory entries too, whereas copyDirToZip fires only for files.
        			progressListener.copyFileDone();
        		}
    				
    		}
    	}
    	
    }
    
    /*
     * entryDestination
     * 
     * Resolves the named entry against the destination directory, requiring the result to lie within it.
     */
    private static File entryDestination(File destinationDir, String entryName) throws IOException {
    	// Canonical paths resolve "..", so an entry such as "../x" falls outside and is rejected.
    	File target = new File(destinationDir, entryName);
    	String basePath = destinationDir.getCanonicalPath();
    	String targetPath = target.getCanonicalPath();
    	// The separator is appended so a base of "/data/out" does not accept "/data/outside/x".
    	String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
    		throw new IOException("Zip entry outside destination directory: " + entryName);
    	}
    	return target;
    }
    
}
