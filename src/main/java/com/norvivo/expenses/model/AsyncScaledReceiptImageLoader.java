/*
 * Decodes a subsampled image close to a target box, then scales the upright result to fit inside
 * that box while keeping its aspect ratio. The parent's loadInBackground calls this loadBitmap, so
 * subsampling happens before the EXIF rotation and the final scaling happens after it.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AsyncScaledReceiptImageLoader extends AsyncReceiptImageLoader {
	private int mTargetWidth, mTargetHeight;

	public AsyncScaledReceiptImageLoader(Context context, File aImageFile, int aTargetWidth, int aTargetHeight) {
		super(context, aImageFile);
		mTargetWidth = aTargetWidth;
		mTargetHeight = aTargetHeight;
	}
	
	@Override
	public Bitmap loadInBackground() {
		Bitmap baseImage = super.loadInBackground();
		if(baseImage == null) {
			Log.e(TAG,"Raw image from loader was null");
			return null;
		}
		
		// Now calculate the size of the scaled bitmap.  First let's try the target width...
		int newWidth = mTargetWidth;
		// Width is tried first. A 1000x2000 image for a 500x500 box gives a height of 1000, which
		// is too tall, so the height becomes 500 and the width 250.
		int newHeight = (int)(  (float)mTargetWidth/(float)baseImage.getWidth()*(float)baseImage.getHeight());
		
		// OK - that didn't work?
		if(newHeight > mTargetHeight) {
			// So let's go for the height being the target height.
			newHeight = mTargetHeight;
			newWidth = (int)(  (float)mTargetHeight/(float)baseImage.getHeight()*(float)baseImage.getWidth());
		}
		
		Bitmap aDisplayImage = Bitmap.createScaledBitmap(baseImage, newWidth, newHeight, true);
		if(aDisplayImage == null) {
			Log.e(TAG,"Display image is null!");
		}
		
		return aDisplayImage;
	}
	
	@Override
	protected Bitmap loadBitmap() throws IOException {
		BitmapFactory.Options aDecodeOptions = new BitmapFactory.Options();
		aDecodeOptions.inPurgeable = true;
		aDecodeOptions.inInputShareable = true;

		// Get the size first.
		aDecodeOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass fills only outWidth and outHeight and decodes no
		// pixels.
		BitmapFactory.decodeFile(mImageFile.getAbsolutePath(),aDecodeOptions);
		
		// And now scale it.
		int aSampleSize = calculateInSampleSize(aDecodeOptions, mTargetWidth, mTargetHeight);
		Log.d(TAG, "Scaling with inSampleSize of " + aSampleSize);
		// The flag must be cleared before the second decode, otherwise that decode would again
		// return no bitmap.
		aDecodeOptions.inJustDecodeBounds = false;
		aDecodeOptions.inSampleSize = aSampleSize;
		Bitmap aRawImage = BitmapFactory.decodeFile(mImageFile.getAbsolutePath(),aDecodeOptions);
		
		return aRawImage;
	}

}
