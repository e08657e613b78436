package com.norvivo.expenses.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Background task that stores a picked receipt for one expense. Images go through
 * attachImageReceipt and may be resized and re-encoded. Anything else is copied byte for byte. The
 * result Bundle always carries STATUS_KEY, set to "OK" or "ERROR".
 */
public class AttachReceiptToExpense
	extends FragmentManagedAsyncTaskImpl
{
  private Context ourContext;
  private long expenseID;

  private Uri mReceiptLocation;

  public static final String STATUS_KEY = "status";

  private String oldAttachmentExtension = null;

  private static final String TAG = "AttachImageToExpense";

  /**
   * Exif tags carried from a JPEG source onto the resized copy. A tag missing in the source is
   * skipped rather than cleared. Width and length are not listed because they are rewritten from
   * the new size.
   */
  private String[] EXIF_TAGS =
    {
      ExifInterface.TAG_DATETIME,
      ExifInterface.TAG_FLASH,
      ExifInterface.TAG_GPS_LATITUDE,
      ExifInterface.TAG_GPS_LATITUDE_REF,
      ExifInterface.TAG_GPS_LONGITUDE,
      ExifInterface.TAG_GPS_LONGITUDE_REF,
      ExifInterface.TAG_MAKE,
      ExifInterface.TAG_MODEL,
      ExifInterface.TAG_ORIENTATION,
      ExifInterface.TAG_WHITE_BALANCE
    };

  /**
   * Constructor called when attaching a receipt to an expense.  It stores the receipt for the expense
   * and then, when the task completes it returns the details of the new attachment.
   *
   * @param context
   * @param expenseID
   * @param receiptFile
   */
  public AttachReceiptToExpense (Context context, long expenseID, Uri receiptFile)
  {
    // The application context is kept so the task holds no reference to an activity that may be
    // destroyed while it runs.
    ourContext = context.getApplicationContext ();
    this.expenseID = expenseID;
    mReceiptLocation = receiptFile;
  }

  /**
   * Constructor that will attach the given URI to an expense and remove any old attachment.  In this
   * version the returned data from the task will contain a map with the new attachment details.
   *
   * @param context Context to use to access the database
   * @param expenseID ID of the expense that we are adding the attachment to.
   * @param attachmentName Extension of the current attachment on disk.
   * @param receiptFile URI of the new attachment
   */
  public AttachReceiptToExpense (Context context, long expenseID, String attachmentName, Uri receiptFile)
  {
    // When this is non-null, doInBackground purges the attachment with this extension before
    // storing the new one.
    oldAttachmentExtension = attachmentName;
    ourContext = context.getApplicationContext ();
    this.expenseID = expenseID;
    mReceiptLocation = receiptFile;
  }

  @Override
  protected Bundle doInBackground (Void... unused)
  {
    Bundle data = new Bundle ();
    ContentResolver cr = ourContext.getContentResolver ();
    // The provider may report no type. In that case the extension of the last path segment is
    // tried instead.
    String mimeType = cr.getType (mReceiptLocation);
    Log.d (TAG,"Found attachment type of: " + mimeType);

    // In some times mime type is null and we have no good way of figuring out the mime type.
    if (mimeType == null)
    {
      MimeTypeMap mtm = MimeTypeMap.getSingleton ();
      
      String fileExt = getFileExtension (mReceiptLocation); 
      if (fileExt != null)
    	  mimeType = mtm.getMimeTypeFromExtension(fileExt);
      
      // mimeType can still be null after this, and a null type sends the receipt down the
      // non-image path.
      if ((fileExt == null) || (mimeType == null))
      {
        Log.d (TAG, "Unable to figure out file type.");
      }
      else
      {
        Log.d (TAG, "Figured out file type (" + mimeType +") from extension " + fileExt);
      }
    }

    // Process the attachment.
    if (oldAttachmentExtension != null)
    {
      // Remove the old version first.
      ExpensesDatabase.purgeExpenseReceiptAttachment(expenseID, oldAttachmentExtension);
    }

    // The old attachment has already been purged by this point, so a failed copy below does not
    // bring it back.
    try
    {
      if ((mimeType != null) && (mimeType.startsWith ("image/")))
      {
        data = attachImageReceipt(mReceiptLocation, mimeType, cr);
      }
      else
      {
        data = attachFileReceipt(mReceiptLocation, mimeType, cr);
      }
    }
    catch (FileNotFoundException e)
    {
      Log.e (TAG, "Exception attaching receipt file: " + e.toString());
      data = null;
    }
    catch (IOException e)
    {
      Log.e (TAG, "Exception attaching receipt file: " + e.toString());
      data = null;
    }
    finally
    {
      // ourContext is cleared on every path, which makes the task single-use.
      ourContext = null;
    }

    // A checked IO failure leaves data null. The caller then gets a Bundle whose STATUS_KEY is
    // "ERROR".
    if (data == null)
    {
      data = new Bundle();
      data.putString (STATUS_KEY, "ERROR");
    }
    return data;
  }

  /**
   * Called to handle a non-image attachment.  Copies the file to the attachment location and returns the
   * appropriate details to attach it to the expense itself.
   * @param resultsSrc URI of the non-image attachment
   * @param mimeType Mime type of the attachment.
   * @param cr Content resolver that we use to copy the image
   * @return Map with details of the stored attachment.
   * @throws IOException Throw if anything goes wrong copying the image to disk.
   */
  private Bundle attachFileReceipt (Uri resultsSrc, String mimeType, ContentResolver cr)
      throws IOException
  {
    Bundle retValue = new Bundle ();
    String resultsPath = resultsSrc.getPath ();
    // The extension comes from the last path segment first, and from the mime type only when the
    // segment has none. Both can fail, in which case a null extension is passed on.
    String fileExtension = getFileExtension(resultsSrc);
    if (fileExtension == null)
    {
      Log.d (TAG, "Unable to figure out the extension from path - using mime type");
      MimeTypeMap mtm = MimeTypeMap.getSingleton ();
      fileExtension = mtm.getExtensionFromMimeType (mimeType);
      if (fileExtension != null) Log.d (TAG, "Found extension " + fileExtension + " from mime type " + mimeType);
      else Log.w (TAG, "Unable to determine extension for attached file.");
    }
    File destFileName = ExpensesDatabase.getReceiptAttachmentFile (expenseID, fileExtension, true);
    FileUtils.copyUriToFile(ourContext, resultsSrc, destFileName);
    // Keys returned are "attachmentExtension", "attachmentPath" and "attachmentMimeType". The path
    // is the provider's display name when there is one, otherwise the raw URI path. The mime type
    // may be null.
    retValue.putString (STATUS_KEY,"OK");
    retValue.putString ("attachmentExtension", fileExtension);
    // Try and find the display name.  If null fall back to path based on original file location.
    String fileAsset = getURIDisplayName(resultsSrc);
    if (fileAsset != null)
    {
      retValue.putString("attachmentPath", fileAsset);
    }
    else
    {
      retValue.putString("attachmentPath", resultsPath);
    }
    retValue.putString ("attachmentMimeType", mimeType);
    return retValue;
  }

  /**
   * Gets the display name from the provided URI to attempt to find how the file was named.
   * @param inputUri URI of the file to query
   * @return String containing the name as the file appears to be named upstream.
   */
  @SuppressWarnings("TryFinallyCanBeTryWithResources")
  private String getURIDisplayName(Uri inputUri)
  {
    // The query, since it only applies to a single document, will only return
    // one row. There's no need to filter, sort, or select fields, since we want
    // all fields for one document.
    Cursor cursor = ourContext.getContentResolver().query(inputUri, null, null, null, null);
    // A null cursor or one with no rows gives null. The cursor is closed on every path, including
    // the early return.
    try
    {
      // moveToFirst() returns false if the cursor has 0 rows.  Very handy for
      // "if there's anything to look at, look at it" conditionals.
      if ((cursor != null) && cursor.moveToFirst())
      {
        String displayName = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
        Log.i(TAG, "Display Name: " + displayName);
        return displayName;
      }
    }
    finally
    {
      if (cursor != null) cursor.close();
    }
    return null;
  }

  /**
   * Utility method that attempts to figure out the extension to use from the path of the input URI.
   * @param inputUri URI to extract file extension from
   * @return String containing file extension or null if no extension can be found.
   */
  private String getFileExtension(Uri inputUri)
  {
    String resultsPath = inputUri.getPath();
    String extension = null;
    // A URI with no path gives null without looking at its segments.
    if (resultsPath != null)
    {
      String uriPath = inputUri.getLastPathSegment();
      if (uriPath != null)
      {
        int dotPos = uriPath.lastIndexOf ('.');
        // The dot must exist and must not be the last character. "scan.pdf" gives "pdf",
        // "archive.tar.gz" gives "gz", and "scan" or "scan." give null.
        if ((dotPos > -1) && (dotPos < (uriPath.length () - 1)))
        {
          extension = uriPath.substring (dotPos + 1);
        }
      }
      if (extension != null)
        Log.d (TAG, "Found extension " + extension + " from URL " + inputUri);
    }
    return extension;
  }

  /**
   * Used when the attachment is an image.  Copies the image to the expense's image file, copies over
   * exif tags and returns the appropriate bundle back to the main activity so it can be added to
   * the expense itself.
   * @param resultsSrc URI of the new attachment
   * @param mimeType Mime type of the attachment
   * @param cr ContentResolver used to process new image.
   * @return Bundle of details used to update the expense with.
   * @throws IOException Throw if anything goes horribly wrong updating files on disk
   */
  private Bundle attachImageReceipt (Uri resultsSrc, String mimeType, ContentResolver cr)
      throws IOException
  {
    Bundle retValue = new Bundle ();

    // resize image
    boolean resizeImage = false;

    // inJustDecodeBounds fills only outWidth and outHeight, so the full image is never decoded
    // just to measure it.
    BitmapFactory.Options options = new BitmapFactory.Options ();

    // First query the image to determine its size.
    options.inJustDecodeBounds = true;
    InputStream boundsInput = ourContext.getContentResolver ().openInputStream (resultsSrc);
    BitmapFactory.decodeStream(boundsInput, null, options);
    boundsInput.close ();
    int currentWidth = options.outWidth;
    int currentHeight = options.outHeight;

    // If the longest side of the image is over 1280, shrink it down to that.
    int newWidth;
    int newHeight;
    // The longest side is capped at 1280 and the aspect ratio is kept, with the short side
    // truncated. 4000x3000 scales by 0.32 to 1280x960, and 3000x4000 becomes 960x1280. A square
    // image takes the height branch, which gives the same result.
    if (currentWidth > currentHeight)
    {
      if (currentWidth > 1280)
      {
        float scaleFactor = (float)1280 / (float)currentWidth;
        newHeight = (int)(currentHeight * scaleFactor);
        newWidth = 1280;
        resizeImage = true;
      }
      else
      {
        newHeight = currentHeight;
        newWidth = currentWidth;
      }
    }
    else
    {
      if (currentHeight > 1280)
      {
        float scaleFactor = (float)1280 / (float)currentHeight;
        newWidth = (int)(currentWidth * scaleFactor);
        newHeight = 1280;
        resizeImage = true;
      }
      else
      {
        newHeight = currentHeight;
        newWidth = currentWidth;
      }
    }

    // Any non-JPEG image is always re-encoded as JPEG, even at its original size. Only a JPEG
    // whose longest side is at most 1280 is copied unchanged. mimeType is non-null here because
    // the caller checked its "image/" prefix.
    if (!mimeType.equalsIgnoreCase ("image/jpeg")) resizeImage = true;

    File destFileName = ExpensesDatabase.getImageFile (expenseID, true);

    if (resizeImage)
      resizeAndCopyImage(resultsSrc, destFileName, currentWidth, currentHeight, newWidth, newHeight);
    else
      FileUtils.copyUriToFile(ourContext, resultsSrc, destFileName);
    // Image results carry no extension, path or mime type keys, only "imageReceipt".
    retValue.putString (STATUS_KEY, "OK");
    retValue.putBoolean("imageReceipt",true);
    return retValue;
  }

  /**
   * Called to resize and copy an image to the attachment directory and also to copy any Exif data
   * to it if possible.
   * @param resultsSrc Original URI to copy image from
   * @param destFileName File to copy the resized image to
   * @param currentWidth Current width of the image (to resize)
   * @param currentHeight Current height of the image (to resize)
   * @param newWidth New width of the image
   * @param newHeight New height of the image.
   * @throws IOException Thrown if anything goes wrong while resizing or copying the image.
   */
  private void resizeAndCopyImage(Uri resultsSrc, File destFileName, int currentWidth, int currentHeight, int newWidth, int newHeight) throws IOException
  {
    // How much do we sample by?
    int sampleRate = (int)(Math.floor ((float)currentWidth / (float)newWidth));

    // Get the bitmap, resized by this factor.
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options ();
    decodeOptions.inPurgeable = true;
    decodeOptions.inInputShareable = true;

    // The sample rate is the whole-number width ratio. For 4000 to 1280 that is floor(3.125) = 3,
    // which BitmapFactory rounds down to a power of two, 2. The decode is therefore 2000x1500, and
    // createScaledBitmap then produces the exact 1280x960.
    decodeOptions.inSampleSize = sampleRate;

    InputStream sampledInput = ourContext.getContentResolver ().openInputStream (resultsSrc);
    Bitmap newImage = BitmapFactory.decodeStream(sampledInput,null,decodeOptions);
    sampledInput.close ();
    // A file that cannot be decoded fails like any other unreadable receipt.
    if (newImage == null)
      throw new IOException ("Unable to decode image " + resultsSrc);

    // Now create a scaled down version if we need it.
    newImage = Bitmap.createScaledBitmap (newImage, newWidth, newHeight, true);
    if (null == newImage)
      Log.e (TAG,"New image is null!");
    // The destination is always written as JPEG at quality 90, whatever the source format,
    // replacing any existing file.
    FileOutputStream destFileStream = new FileOutputStream (destFileName);
    newImage.compress (Bitmap.CompressFormat.JPEG, 90, destFileStream);
    destFileStream.close ();

    // Now copy over exif information from the source file, if we can.
    String sourceFileName = null;
    // Exif transfer is only tried for file: URIs and for content URIs whose authority is "media".
    // Other providers skip it.
    String scheme = resultsSrc.getScheme ();
    if (scheme.equals ("file"))
      sourceFileName = resultsSrc.getPath ();

    if (scheme.equals ("content"))
    {
      String auth = resultsSrc.getAuthority ();
      if ((auth != null) && (auth.equals ("media")))
        sourceFileName = resultsSrc.getPath ();
    }

    if (sourceFileName != null)
    {
      Log.d (TAG, "Image is from a file, attempting to save Exif information from: " + sourceFileName);
      // Does the source image have a mime type that supports exif?
      String mimeType = ourContext.getContentResolver ().getType (resultsSrc);
      // Only JPEG sources have their Exif read. ExifInterface is opened by file path here, so the
      // source is first copied through the resolver into a cache file.
      if ((mimeType != null) && (mimeType.equalsIgnoreCase ("image/jpeg")))
      {
        // Make a copy of the file first before reading exif data, write exif data to new file.
        File tempExifFile = null;
        try
        {
          tempExifFile = new File (ourContext.getCacheDir (), "temp.jpg");
          FileUtils.copyUriToFile(ourContext, resultsSrc, tempExifFile);
          ExifInterface old = new ExifInterface (tempExifFile.getAbsolutePath ());
          ExifInterface updated = new ExifInterface (destFileName.getAbsolutePath ());
          int currentExif = 0;
          String value = null;
          while (currentExif < EXIF_TAGS.length)
          {
            value = old.getAttribute (EXIF_TAGS[currentExif]);
            if (value != null)
              updated.setAttribute (EXIF_TAGS[currentExif], value);
            currentExif++;
          }
          // Force the width / length to be correct for the new image.
          updated.setAttribute (ExifInterface.TAG_IMAGE_WIDTH, Integer.toString (newWidth));
          updated.setAttribute (ExifInterface.TAG_IMAGE_LENGTH, Integer.toString (newHeight));
          // The tag changes stay in memory until this call writes them into destFileName.
          updated.saveAttributes ();
          Log.d (TAG,"Exif attributes copied and updated succesfully.");
        }
        catch (IOException excep)
        {
          // An Exif failure is only logged. The resized image already written is kept.
          Log.w (TAG,"Unable to copy Exif tags.");
        }
        finally
        {
          // Don't keep the temp file.
          if (tempExifFile != null) tempExifFile.delete ();
        }
      }
      else
      {
        if (mimeType != null)
          Log.d (TAG, "Image type " + mimeType + " not supported for exif transfer");
        else
          Log.d (TAG, "Unable to determine image type - skipping transfer of Exif information");
      }
    }
  }
}
