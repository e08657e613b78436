/*
 * Decodes a receipt image file in a background loader and returns it as a Bitmap turned upright by
 * the orientation tag in its EXIF data. loadInBackground calls the overridable loadBitmap to
 * decode the file. When the tag asks for 90, 180 or 270 degrees, it then builds a rotated copy, so
 * a subclass can change the decode step alone. The delivered bitmap is cached and redelivered on
 * restart unless the content changed or the loader was reset. The static calculateInSampleSize
 * turns image bounds and a target size into a subsampling factor.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AsyncReceiptImageLoader extends AsyncTaskLoader<Bitmap> {
	public static final String TAG = "AsyncReceiptImageLoader";
	
	/**
	 * Package-private, so the scaling subclass in this package can read the path in its own
	 * loadBitmap.
	 */
	File mImageFile;
	protected Bitmap cachedResult=null;
	
	public AsyncReceiptImageLoader(Context context, File aImageFile) {
		super(context);
		mImageFile = aImageFile;
	}

	@Override
	public Bitmap loadInBackground() {
		Log.d(TAG,"Started loading image in background.");
		
		try {	
			Bitmap aRawImage =loadBitmap();
			
			if(aRawImage==null) {
				Log.e(TAG,"Raw image decode resulted in no image!");
				return null;
			}
			
			// Apply the rotation recorded in the image's EXIF data.
			ExifInterface aExif = new ExifInterface(mImageFile.getAbsolutePath());
			// A missing tag reads as ORIENTATION_NORMAL, so an image without EXIF data is returned
			// as decoded.
			int aOrientation = aExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix aMatrix;
			
			switch (aOrientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				Log.d(TAG,"Loaded the raw file - orientation not needed.");
				Log.d(TAG,"Width: " + Integer.toString(aRawImage.getWidth()));
				Log.d(TAG,"Height: " + Integer.toString(aRawImage.getHeight()));
				return aRawImage;
			case ExifInterface.ORIENTATION_ROTATE_90:
				aMatrix = new Matrix();
				// A 4000x3000 image tagged ROTATE_90 comes out 3000x4000 once the matrix is
				// applied.
				aMatrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				aMatrix = new Matrix();
				aMatrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				aMatrix = new Matrix();
				aMatrix.postRotate(270);
				break;
			default:
				// Other orientations are copied without rotation.
				aMatrix = new Matrix();
				break;				
			}		
			
			Log.d(TAG,"Creating new bitmap as orientation is: " + Integer.toString(aOrientation));
			// The final true asks for filtering, which smooths pixels while the matrix transforms
			// them.
			return Bitmap.createBitmap(aRawImage, 0, 0, aRawImage.getWidth(), aRawImage.getHeight(), aMatrix, true);
		} catch (IOException e) {
			Log.e(TAG,"Exception during loading of the image",e);
			return null;
		}
	}
	
	/**
	 * Loads the bitmap from the underlying file.  Designed so that it can be overridden by AsyncScaledReceiptImageLoader
	 */
	protected Bitmap loadBitmap() throws IOException {
		Bitmap aRawImage;
		BitmapFactory.Options aDecodeOptions = new BitmapFactory.Options();
		// These two flags let the system free the pixel memory and decode again on demand; later
		// platform releases ignore both.
		aDecodeOptions.inPurgeable = true;
		aDecodeOptions.inInputShareable = true;
		try {
			aRawImage = BitmapFactory.decodeFile(mImageFile.getAbsolutePath(),aDecodeOptions);
		} catch (OutOfMemoryError anError) {
			// On OutOfMemoryError the decode is retried at half the width and height, then at an
			// eighth. A 4000x3000 image is tried as 2000x1500, then as 500x375.
			Log.e(TAG,"Ran out of memory trying to load the image.  Trying again using a sample size of 2");
			aDecodeOptions.inSampleSize = 2;
			try {
				aRawImage = BitmapFactory.decodeFile(mImageFile.getAbsolutePath(),aDecodeOptions);
			} catch (OutOfMemoryError anotherError) {
				Log.e(TAG,"Ran out of memory trying to load the image.  Trying again using a sample size of 8");
				aDecodeOptions.inSampleSize = 8;
				// Let any further errors get thrown.
				aRawImage = BitmapFactory.decodeFile(mImageFile.getAbsolutePath(),aDecodeOptions);
			}
			
		}
		return aRawImage;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Decodes again when the content changed or nothing is cached; otherwise it hands back the
		// cached bitmap without touching the file.
		if(takeContentChanged() || cachedResult == null) {
			forceLoad();
		} else {
			deliverResult(cachedResult);
		}
	}

	@Override
	protected void onForceLoad() {
		super.onForceLoad();
	}

	@Override
	public void onCanceled(Bitmap data) {
		super.onCanceled(data);
		Log.d(TAG,"In onCanceled.");
		if(data==null) {
			return;
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		cachedResult=null;
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
	}

	@Override
	public void deliverResult(Bitmap data) {
		// A result that arrives after a reset is neither cached nor passed on.
		if(isReset()) {
			return;
		}
		// Unlike AsyncClaimLoader, this loader does not check isStarted before passing the data
		// on.
		cachedResult=data;
		super.deliverResult(data);
	}
	
	/* Works out the sample size needed to bring the image down to the requested size. */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Only a reduction is computed, so an image within the target in both dimensions keeps a
        // factor of 1.
        int inSampleSize = 1;
    
        if (height > reqHeight || width > reqWidth) {
        	int heightRatio,widthRatio;
    
            // Calculate ratios of height and width to requested height and width
            heightRatio = (int)Math.floor(((float) height / reqHeight));
            widthRatio = (int)Math.floor(((float) width / reqWidth));
    
            // Take the smallest of the values
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            
            // A factor of 0 arises when one side is below the request and the other above it. For
            // example, a height of 500 against 1000 gives 0 while the width ratio is 4, so the
            // result is raised to 1.
            if(inSampleSize < 1) {
            	return 1;
            }
        }
    
        return inSampleSize;
    }
}
