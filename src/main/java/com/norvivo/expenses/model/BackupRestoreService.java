/*
 * Backs up and restores the expenses data on the service's worker thread, with the operation
 * chosen by the integer ACTION_TYPE extra. A backup deletes the previous archive and writes one
 * zip holding the database file, the images and attachments directories under ExpenseClam on
 * external storage, and the preferences as JSON text. A restore copies the given URI into a
 * restore directory and checks that the zip has database and preferences entries. It then restores
 * the preferences, the database file and both directories, purging the current receipt files
 * first. Progress and the final result go out as ordered broadcasts limited to one package, and
 * completionMessage is set before each stage so that a failure reports the stage it happened in.
 */
package com.norvivo.expenses.model;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.norvivo.expenses.R;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupRestoreService
extends IntentService
{

  /**
   * String resource ID sent with the completion broadcast. Each stage sets it before running, so
   * an early return or exception still reports that stage; it stays 0 when no action ran.
   */
  private int completionMessage = 0;
  private static final String TAG = "BackupRestoreService";

  
  // Valid action types for this service
  public static final int BACKUP = 1;
  public static final int RESTORE = 2;
  /**
   * Echoed in every broadcast. It is 0 when the extra is missing or unrecognised, in which case
   * neither branch runs and completion reports false.
   */
  private int actionType = 0;
  
  private File archiveLocation;
  private Uri archiveUri;
  
  public static final String ACTION_TYPE = "ACTION-TYPE";
  
  public static final String BACKUP_RESTORE_PROGRESS = "com.norvivo.expenses.backuprestore.progress";
  public static final String BACKUP_RESTORE_COMPLETE = "com.norvivo.expenses.backuprestore.complete";
  
  /**
   * Package the progress and completion broadcasts are restricted to with setPackage, so that other
   * apps don't receive them.
   */
  private final static String PACKAGE_BROADCAST_RESTRICTION = "com.norvivo.expensesfull";
  
  public BackupRestoreService() 
  {
    super ("BackupRestoreService");
  }

  public BackupRestoreService(String name) 
  {
    super(name);
  }

  /** Where a backup is written and shared from: ExpenseClamBackup.zip on external storage. */
  public static File getArchiveLocation ()
  {
    return new File (Environment.getExternalStorageDirectory (), "ExpenseClamBackup.zip");
  }

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    archiveLocation = getArchiveLocation ();
    // Computed for every intent, so the archive URI is sent with restore completions as well as
    // backup ones.
    archiveUri = FileProvider.getUriForFile (getApplicationContext (), this.getString (R.string.file_provider_name), archiveLocation);
    boolean result = false;

    Log.d (TAG,"Recieved service event - processing.");
    actionType = intent.getIntExtra(ACTION_TYPE, 0);
    if (actionType == BACKUP)
      result = doBackupInBackground ();
    else if (actionType == RESTORE)
    {
      Uri newInputFile = intent.getParcelableExtra ("RESTORE_FILE_LOCATION");
      result = doRestoreInBackground (newInputFile);
    }
    // Always published, whatever the outcome, including the unrecognised-action case.
    publishCompletion (result);
  }
  
  private boolean doBackupInBackground ()
  {
    Log.d (TAG,"Starting backup.");
    publishProgress (new Progress (0, R.string.backup_restore_pre_checks));
    if (!mediaAvailable ())
    {
      completionMessage = R.string.backupRestore_disk_error_unavailable;
      return false;
    }

    // Backup progress runs 0, 2, 5, 10, then 20 to 79 from the file listener, then 80 and 100.
    publishProgress (new Progress (2, R.string.backup_removing_old_backup));
    // Remove any old backup
    removeOldBackup ();
    
    ZipArchiveFile backupArchive = null;
    try
    {
      // Create the Zip archive file.
      publishProgress (new Progress (5,R.string.backup_counting_receipts));
      // Set before the zip is created, so a failure opening the archive reports an initialisation
      // error.
      completionMessage = R.string.backup_initialisation_error;
      backupArchive = new ZipArchiveFile (archiveLocation, true);
      
      File ecDir = new File (Environment.getExternalStorageDirectory(),"ExpenseClam");
      // Count up receipt images first
      int imageCount = 0;
      // Both directories are counted together because one listener spans both directory copies.
      imageCount += ApplicationUtils.countDirFiles (new File (ecDir, "images"));
      imageCount += ApplicationUtils.countDirFiles (new File (ecDir, "attachments"));
      // Spreads 20..79 across the counted files; for example, 30 files gives a step of 2, so
      // progress reaches 50 after 15 files.
      ZipCopyProgressListener imageCopyListener = new ZipCopyProgressListener(R.string.backup_image_files,20,79,imageCount);
      
      // Add the database
      completionMessage = R.string.backup_database_error; 
      publishProgress (new Progress (10,R.string.backup_database));
      backupArchive.copyFileToZip ("database", getDBLocation());

      // Add the image directory
      completionMessage = R.string.backup_receipt_images_error;
      publishProgress (new Progress (20,R.string.backup_image_files));
      backupArchive.copyDirToZip ("images", new File (ecDir, "images"),imageCopyListener);

      // Add the attachments directory
      completionMessage = R.string.backup_receipt_attachment_error;
      // Reuses the same listener, so progress carries on from where the images copy stopped.
      backupArchive.copyDirToZip ("attachments", new File (ecDir, "attachments"),imageCopyListener);

      // Add the preferences
      completionMessage = R.string.backup_configuration_error;
      publishProgress (new Progress (80, R.string.backup_configuration));
      // Stored as a text entry; a JSONException while building it is caught below and returns
      // false.
      backupArchive.copyStringToZip ("preferences", Preferences.getJSONAllPreferences (this.getApplicationContext ()).toString ());

      // Close things off
      publishProgress (new Progress (100, R.string.backup_complete));
      // The close happens before the success message is set, so a failure while closing still
      // reports the configuration error.
      backupArchive.close ();
      completionMessage = R.string.backup_complete;
      Log.d (TAG,"Backup completed.");
    }
    catch (IOException e)
    {
      // Returns false with completionMessage still naming the stage that was running.
      return false;
    }
    catch (JSONException e)
    {
      return false;
    }
    finally
    {
      // Closes the archive left open by a failure; after the close above this does nothing.
      closeArchive (backupArchive);
    }
    
    
    return true;
  }
  
  /**
   * Pairs a percentage with a string resource ID for one progress broadcast.
   */
  public class Progress
  {
    public int percentageDone;
    public int message;
    
    public Progress (int percentage, int message)
    {
      percentageDone = percentage;
      this.message = message;
    }
  }
  
  private void publishProgress (Progress progress)
  {
    Intent progressUpdate = new Intent (BACKUP_RESTORE_PROGRESS);
    progressUpdate.putExtra("percentage", progress.percentageDone);
    progressUpdate.putExtra("message", progress.message);
    progressUpdate.putExtra("actionType", actionType);
    progressUpdate.setPackage (PACKAGE_BROADCAST_RESTRICTION);
    // setPackage keeps the broadcast inside the restricted package, and every update carries
    // actionType so receivers can tell backup from restore.
    sendOrderedBroadcast (progressUpdate, null);
  }
  
  private void publishCompletion (boolean result)
  {
    Intent backupComplete = new Intent (BACKUP_RESTORE_COMPLETE);
    backupComplete.putExtra ("completionResult", result);
    backupComplete.putExtra ("message", completionMessage);
    backupComplete.putExtra ("actionType", actionType);
    backupComplete.putExtra ("backupFileUri", archiveUri);
    backupComplete.setPackage (PACKAGE_BROADCAST_RESTRICTION);
    sendOrderedBroadcast (backupComplete, null);
  }

  /**
   * Logs rather than throws, so it can run in finally blocks; null means the archive was never
   * opened.
   */
  private static void closeArchive (ZipArchiveFile archive)
  {
    if (archive == null)
      return;
    try
    {
      archive.close ();
    }
    catch (IOException e)
    {
      Log.w (TAG, "Unable to close archive: " + e.toString ());
    }
  }

  /**
   * Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
   */
  private boolean mediaAvailable ()
  {
    String state = Environment.getExternalStorageState();
    if (state.equals (Environment.MEDIA_MOUNTED))
      return true;
    else
      return false;    
  }
  
  private void removeOldBackup ()
  {
    if (archiveLocation.exists ())
      archiveLocation.delete ();    
  }
  
  /**
   * Adds a fixed float step for each copied file and broadcasts the truncated value. The float
   * keeps fractional steps adding up; for example, a step of 0.5 moves the displayed percentage by
   * 1 every two files.
   */
  class ZipCopyProgressListener
    implements ZipArchiveFile.CopyProgressListener
  {
    float currentValue;
    float incrementValue;
    int messageID;
    
    public ZipCopyProgressListener (int messageID, int begin, int end, int end_no_files)
      throws IOException
    {
      incrementValue = (float)(end - begin) / (float)end_no_files;
      currentValue = begin;
      this.messageID = messageID;
    }
    
    public void copyFileDone ()
    {
      currentValue = currentValue + incrementValue;
      publishProgress (new Progress ((int)currentValue, messageID));
    }
  }
 
  /**
   * Path of the open database file, used both as the backup source and as the restore target.
   */
  private File getDBLocation ()
  {
    ExpensesDatabase expenseDB = ExpensesDatabase.getDB (getApplicationContext ());
    SQLiteDatabase db = expenseDB.getReadableDatabase ();
    String dbLocation = db.getPath ();
    File dbFile = new File (dbLocation);
    return dbFile;
  }

  private boolean doRestoreInBackground (Uri backupTempFile)
  {
    Log.d (TAG,"Starting restore.");
    File sdCard = Environment.getExternalStorageDirectory();      
    File ecDir = new File (sdCard,"ExpenseClam");
    File restoreDir = new File (ecDir,"restore");
    // Make sure we're only going to remove our files from the disk by removing any old restore file.
    restoreDir.mkdirs ();
    // Any earlier copy with the fixed name is deleted so the copy below starts from an empty file.
    File restoreFile = new File (restoreDir, "ExpenseClamBackup.zip");
    if (restoreFile.exists ())
      restoreFile.delete ();

    try 
    {
      // The copy comes before the media check, so a failed read of the URI is reported as
      // restore_uri_copy_failed.
      FileUtils.copyUriToFile(this, backupTempFile, restoreFile);
    } 
    catch (IOException e) 
    {
      Log.w (TAG,"Unable to retrieve backup file from " + backupTempFile.toString () + " into " + restoreFile.toString ());
      completionMessage = R.string.restore_uri_copy_failed;
      return false;
    }

    publishProgress (new Progress (0, R.string.backup_restore_pre_checks));
    if (!mediaAvailable ())
    {
      completionMessage = R.string.backupRestore_disk_error_unavailable;
      return false;
    }
    
    // Check the input file exists
    if (! restoreFile.exists ())
    {
      completionMessage = R.string.restore_archive_not_found;
      return false;
    }

    ZipArchiveFile restoreArchive = null;
    try
    {
      // Set before opening, so a file that cannot be read as a zip reports the unreadable message.
      completionMessage = R.string.restore_archive_unreadable;
      restoreArchive = new ZipArchiveFile (restoreFile, false);
      
      // Both required entries are checked before any current preference, database or receipt file
      // is changed, so a missing entry returns false with that data untouched.
      if (restoreArchive.getEntry ("database") == null)
      {
        completionMessage = R.string.restore_archive_database_not_found;
        return false;
      }

      if (restoreArchive.getEntry ("preferences") == null)
      {
        completionMessage = R.string.restore_archive_configuration_not_found;
        return false;
      }
      
      // Restore app preferences first in case we need to remember user preferences about usage.
      completionMessage = R.string.restore_configuration_error;
      publishProgress (new Progress (10, R.string.restore_configuration));
      // Keep current comments requested flag
      boolean oldCommentRequestFlag = Preferences.getCommentsRequestedFlag (this.getApplicationContext ());      
      String preferences = restoreArchive.readStringFromZip ("preferences");
      JSONObject prefs = new JSONObject (preferences);
      Preferences.setAllPreferences (this.getApplicationContext (), prefs);
      // Restore comments requested flag (they might have had it set to stop comment request dialogs
      if (oldCommentRequestFlag)
        Preferences.setCommentsRequestedFlag (this.getApplicationContext ());
      // Set the restored version number.
      Preferences.setApplicationVersion (getApplicationContext ());
      
      // Restore database
      completionMessage = R.string.restore_database_error;
      publishProgress (new Progress (20, R.string.restore_database));
      
      // Overwrites the database file in place; a fresh connection is requested only after all
      // entries are copied.
      restoreArchive.copyFileFromZip ("database",getDBLocation ());        
            
      // Delete existing image directories if they exist
      completionMessage = R.string.restore_image_files_error;
      publishProgress (new Progress (25, R.string.restore_image_files));

      // Make sure we purge any existing images because they might not be in the restore file.
      ExpensesDatabase.purgeAllExpenseReceiptImages ();
      // Purged first so that receipt files absent from the backup do not remain after the restore.
      ExpensesDatabase.purgeAllExpenseReceiptAttachments();
      
      // Restore receipt attachments
      // Restore directories
      // Get the receipt images.
      // minus two for the database and preferences files.
      int fileCount = restoreArchive.getEntryCount ();
      // For example, 42 entries gives 40 files, and the listener spreads 25..99 over them at 1.85
      // per file.
      fileCount = fileCount - 2;
      ZipCopyProgressListener imageCopyListener = new ZipCopyProgressListener(R.string.restore_image_files,25,99,fileCount);
      restoreArchive.copyDirFromZip ("images", new File (Environment.getExternalStorageDirectory(), "ExpenseClam"), imageCopyListener);
      restoreArchive.copyDirFromZip("attachments",new File (Environment.getExternalStorageDirectory(), "ExpenseClam"), imageCopyListener);

      // Close things off
      restoreArchive.close ();
      // Requested after the database file has been replaced, so later queries use the restored
      // data.
      ExpensesDatabase.getFreshDBConnection (getApplicationContext ());
      completionMessage = R.string.restore_complete;
      publishProgress (new Progress (100, R.string.restore_complete));      
    }
    catch (ZipException e)
    {
      // Each failure returns false, leaving the message of the stage that failed.
      return false;
    }
    catch (IOException e)
    {
      return false;
    }
    catch (JSONException e)
    {
      return false;
    }
    finally
    {
      // Runs on success and failure alike, so the copied restore archive is always closed and
      // removed.
      closeArchive (restoreArchive);
      // Remove the restore archive.
      if (restoreFile.exists ())
        restoreFile.delete ();
    }
    
    return true;
  }
}
