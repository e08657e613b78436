/*
 * Shows the receipt photo for one expense and lets the user accept it, retake it or rotate it. The
 * bitmap loads in the background through a LoaderManager loader with id 0, and ExpensesDatabase
 * supplies the file for the expense id taken from the "mExpenseID" argument or from saved state.
 * Rotation rewrites only the file's Exif orientation tag and then restarts the loader, so the
 * image is read again from the same file. OK and Retake go to the host activity, which must
 * implement ReceiptViewManagingActivity because onClick casts to it. The imageLoaded flag is set
 * by the loader callbacks and blocks rotation until a bitmap has arrived.
 */
package com.norvivo.expenses;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.norvivo.expenses.model.AsyncReceiptImageLoader;
import com.norvivo.expenses.model.ExpensesDatabase;

import java.io.File;
import java.io.IOException;

public class ReceiptImageFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bitmap>, View.OnClickListener
{
  private static final String TAG = "ReceiptImageFragment";
  
  /**
   * Zero means no expense, and in that case no image file is chosen in onCreate.
   */
  private long expenseID = 0;
  private FrameLayout imageFrameLayout;
  private ImageView receiptImageView;
  private Button okButton;
  private Button retakeButton;
  private ImageButton rotateLeftButton;
  private ImageButton rotateRightButton;
  private File mImageFile;
  /**
   * True only from onLoadFinished until the next setImage or loader reset; rotateImage does
   * nothing while it is false.
   */
  private boolean imageLoaded = false;
  /**
   * Codes passed to rotateImage; any value other than ROTATE_LEFT is treated as a right turn.
   */
  private static final int ROTATE_LEFT = 1;
  private static final int ROTATE_RIGHT= 2;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.receipt_image_layout, container, false);
    imageFrameLayout = (FrameLayout) v.findViewById(R.id.imageFrameLayout);
    receiptImageView = (ImageView) v.findViewById(R.id.receiptImageView);
    rotateLeftButton = (ImageButton) v.findViewById(R.id.rotateImageLeftButton);
    rotateRightButton = (ImageButton) v.findViewById(R.id.rotateImageRightButton);
    okButton = (Button) v.findViewById(R.id.imageOKButton);
    retakeButton = (Button) v.findViewById(R.id.imageRetakeButton);
    okButton.setOnClickListener(this);
    retakeButton.setOnClickListener(this);
    rotateLeftButton.setOnClickListener(this);
    rotateRightButton.setOnClickListener(this);
    return v;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // getArguments() must not be null here, so the fragment has to be created with an arguments
    // bundle, as ReceiptViewActivity does. Saved state, when present, overrides this value below.
    expenseID = getArguments().getLong("mExpenseID", 0);
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null)
    {
      if (savedInstanceState.containsKey("expenseID"))
      {
        expenseID = savedInstanceState.getLong("expenseID");
      }
    }
    
    // Make a best guess at where we think the file might be, and let the loader actually fail to do this if necessary.
    if (expenseID != 0)
    {
      // When no loader with id 0 exists yet, setImage only records the file; the first load then
      // starts in onActivityCreated.
      setImage(ExpensesDatabase.getImageFile(expenseID, false));
    }
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Ask the loader manager to start loading the receipt image.
    getLoaderManager().initLoader(0,
        null /* No extra args to pass */, this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Stored under "expenseID", which is a different key from the "mExpenseID" argument; onCreate
    // reads both.
    outState.putLong("expenseID", expenseID);
    
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    receiptImageView.setImageBitmap(null);
  }

  private void setImage(File imageFile)
  {
    mImageFile = imageFile;
    // Cleared before the reload so that rotation is refused while the new bitmap is pending.
    imageLoaded = false;
    // An existing loader is restarted so that onCreateLoader builds a new one for the new
    // mImageFile. Otherwise the initLoader call in onActivityCreated creates the first loader.
    Loader<Bitmap> l = getLoaderManager().getLoader(0);
    if (l != null)
    {
      getLoaderManager().restartLoader(0, null, this);
    }
  }


  @Override
  public void onClick(View v) 
  {
    // Throws ClassCastException if the host activity does not implement
    // ReceiptViewManagingActivity.
    ReceiptViewManagingActivity parent = (ReceiptViewManagingActivity)getActivity();
    int bId = v.getId();
    if (bId == R.id.imageOKButton)
    {
      parent.onReceiptImageOK();
    }
    if (bId == R.id.imageRetakeButton)
    {
      parent.onReceiptImageRetake();
    }
    if (bId == R.id.rotateImageLeftButton)
    {
      rotateImage(ROTATE_LEFT);
    }
    if (bId == R.id.rotateImageRightButton)
    {
      rotateImage(ROTATE_RIGHT);
    }
  }

  private void rotateImage(int direction)
  {
    // Rotation needs an image on screen, so clicks made before the first load finishes are
    // ignored.
    if (imageLoaded == false)
    {
      return;
    }
    
    // Now update the Android Exif header.
    //
    try
    {
      ExifInterface ei = new ExifInterface(mImageFile.getAbsolutePath());
      // A missing orientation tag reads as ORIENTATION_NORMAL.
      int jpegOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (jpegOrientation)
      {
        // Mirrored and undefined orientations are treated as upright, so their flip is dropped:
        // one turn left gives 270 and one turn right gives 90.
        case ExifInterface.ORIENTATION_NORMAL:
        case ExifInterface.ORIENTATION_UNDEFINED:
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        case ExifInterface.ORIENTATION_TRANSPOSE:
        case ExifInterface.ORIENTATION_TRANSVERSE:
        {
          if (direction == ROTATE_LEFT)
          {
            jpegOrientation = ExifInterface.ORIENTATION_ROTATE_270;
          }
          else
          {
            jpegOrientation = ExifInterface.ORIENTATION_ROTATE_90;
          }
          break;
        }
        // Each turn moves one step round the cycle NORMAL, 90, 180, 270. For example, 90 turned
        // right becomes 180, and 90 turned left becomes NORMAL.
        case ExifInterface.ORIENTATION_ROTATE_90:
        {
          if (direction == ROTATE_LEFT)
          {
            jpegOrientation = ExifInterface.ORIENTATION_NORMAL;
          }
          else
          {
            jpegOrientation = ExifInterface.ORIENTATION_ROTATE_180;
          }
          break;
        }
        case ExifInterface.ORIENTATION_ROTATE_180:
        {
          if (direction == ROTATE_LEFT)
          {
            jpegOrientation = ExifInterface.ORIENTATION_ROTATE_90;
          }
          else
          {
            jpegOrientation = ExifInterface.ORIENTATION_ROTATE_270;
          }
          break;
        }
        case ExifInterface.ORIENTATION_ROTATE_270:
        {
          if (direction == ROTATE_LEFT)
          {
            jpegOrientation = ExifInterface.ORIENTATION_ROTATE_180;
          }
          else
          {
            jpegOrientation = ExifInterface.ORIENTATION_NORMAL;
          }
          break;
        }
      }
  
      // A tag value that matches none of the cases is written back unchanged.
      ei.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(jpegOrientation));
      
      // Now update the image file so that android will actually pick up the changes!
      ei.saveAttributes();
      // Reloads the same file so that the view shows the image after the tag change.
      setImage(mImageFile);
    }
    catch (IOException e)
    {
      // A failure is only logged, and the image is not reloaded.
      Log.e(TAG, "Error handling Exif update", e);
    }
  }

  /**
   * The loader reads mImageFile at the moment it is created, so setImage must assign the field
   * before it restarts the loader.
   */
  @Override
  public Loader<Bitmap> onCreateLoader(int id, Bundle args)
  {
    // Create a new instance of the loader.
    AsyncReceiptImageLoader imageLoder = new AsyncReceiptImageLoader(getActivity(), mImageFile);
    return imageLoder;
  }

  @Override
  public void onLoadFinished(Loader<Bitmap> loader, Bitmap data)
  {
    receiptImageView.setImageBitmap(data);
    // Set even when the loader delivers a null bitmap.
    imageLoaded = true;
  }

  @Override
  public void onLoaderReset(Loader<Bitmap> loader)
  {
    // Clears the view so it keeps no bitmap that belonged to the discarded loader.
    receiptImageView.setImageBitmap(null);
    imageLoaded = false;
  }

}
