/*
 * Full-screen host for receipt capture. On first creation it checks camera and storage permissions
 * and requests the missing ones. Once both are granted it adds a capture fragment, Camera API2 or
 * the older CameraFragment, chosen by platform level and manufacturer. On recreation it finds the
 * existing fragment by tag and only passes it the expense id again. The fragment reports back
 * through imageCaptured or errorCapturingImage, and both end by finishing the activity.
 */
package com.norvivo.expenses;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.norvivo.expenses.camera2.CameraFragment2;

import java.util.ArrayList;

public class CameraActivity extends FragmentActivity implements CameraFragment.CameraFragmentManager {

	private static final String TAG = "CameraActivity";
	private static final int CAMERA_PERM_REQUEST = 1;
	private boolean CameraPermGranted = false;
	private boolean StoragePermGranted = false;
	/**
	 * Set in the permission callback and consumed in onResume, so the fragment transaction runs
	 * once the activity has resumed rather than inside the callback.
	 */
	private boolean permsGrantedAddFragmentFlag = false;
    /**
     * Holds whichever capture fragment was added or found; both fragment kinds are assigned here.
     */
    private ExpenseIDCaptureReceiptFragment cameraFragment;
    private static final String CameraFragmentTag = "CameraFragmentTag";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The old camera API fragment ignores the orientation sensor.
        if (!useCameraApi2()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.camera_activity_layout);
		
		// The tag lookup keeps recreation from adding a second fragment.
		if (getSupportFragmentManager().findFragmentByTag(CameraFragmentTag) == null) {
			Log.d(TAG,"No Camera fragment found - calling checkPermissionsAndAddCamera");
			checkPermissionsAndAddCamera();
		} else {
			Log.d(TAG,"Found existing fragment, updating expenseID.");
			cameraFragment = (ExpenseIDCaptureReceiptFragment)getSupportFragmentManager().findFragmentByTag(CameraFragmentTag);
			Intent intent = getIntent();
			// A missing expenseID extra reads as 0.
			long expenseID  = intent.getLongExtra("expenseID", 0);
			cameraFragment.setExpenseID(expenseID);
		}
	}

	@Override
	protected void onResume() {
		
		// Add the camera fragment here once the needed permissions have been granted.
		super.onResume();
		if (permsGrantedAddFragmentFlag) {
			addCameraFragmentToView();
			permsGrantedAddFragmentFlag = false;
		}
	}
	
	private void checkPermissionsAndAddCamera() {
		// Only the permissions still missing go into the request.
		ArrayList<String> permsNeededArray = new ArrayList<>();
		
		// First check for the permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != 
		     PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG,"No Camera permission found - asking for it.");
			permsNeededArray.add(Manifest.permission.CAMERA);
		} else {
			CameraPermGranted = true;
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG,"No Storage permission found - asking for it.");
			permsNeededArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			StoragePermGranted = true;
		}
		
		if (StoragePermGranted && CameraPermGranted) {
			Log.d(TAG,"Already have camera and storage permission, adding camera fragment");
			addCameraFragmentToView();
		} else {
			Log.d(TAG,"Don't have Storage AND Camera.");
			ActivityCompat.requestPermissions(this, permsNeededArray.toArray(new String[permsNeededArray.size()]), CAMERA_PERM_REQUEST);
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == CAMERA_PERM_REQUEST) {
			// Any single denial finishes the activity at once.
			for (int index = 0; index < grantResults.length; index++) {
				if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG,"Permission " + permissions[index] +" declined by user");
					finish();
					return;
				} else {
					if (permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						StoragePermGranted = true;
					}
					if (permissions[index].equals(Manifest.permission.CAMERA)) {
						CameraPermGranted = true;
					}					
				}
			}
		}
		
		// Both flags are needed; a result that grants only one of them, or an empty result,
		// finishes the activity.
		if (StoragePermGranted && CameraPermGranted) {
			Log.d(TAG,"Now have camera and storage permission, adding camera fragment");

			// The fragment is added in onResume.
			permsGrantedAddFragmentFlag = true;
		} else {
			Log.d(TAG,"Don't have Storage AND Camera after requesting perms - finishing.");
			finish();
		}
	}
	
	private void addCameraFragmentToView() {
		
		if (useCameraApi2()) {
			Log.d(TAG,"Switching in Camera API2 fragment.");
			// useCameraApi2 is already false below Lollipop, so this check can't fail; it lets the
			// call to the Lollipop-only method pass the API level check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				addCameraFragment2ToView();
			}
		} else {
	        // Without the container in the layout, no fragment is added.
	        if (findViewById(R.id.fragmentContainer) != null) {
	            CameraFragment camera = new CameraFragment();
	            cameraFragment = camera;
	            Intent intent = getIntent();
	            camera.setExpenseID(intent.getLongExtra("expenseID", 0));
	            // The fragment gets the expense id directly and all the activity's extras as its
	            // arguments.
	            camera.setArguments(intent.getExtras());
	            getSupportFragmentManager().beginTransaction()
	                    .add(R.id.fragmentContainer, camera, CameraFragmentTag).commit();
	        }			
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void addCameraFragment2ToView() {
		if (findViewById(R.id.fragmentContainer) != null) {
			CameraFragment2 camera = new CameraFragment2();
			cameraFragment = camera;
			Intent intent = getIntent();
			camera.setExpenseID(intent.getLongExtra("expenseID", 0));
			camera.setArguments(intent.getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragmentContainer, camera, CameraFragmentTag).commit();
		}
	}

	// Camera API2 is used from Lollipop on, except on Samsung devices.
	private boolean useCameraApi2() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		else {
			return !Build.MANUFACTURER.equalsIgnoreCase("samsung");
		}
	}

	@Override
	public void imageCaptured() {

		// Tells the caller through the result extra that a picture was taken.
		Intent data = new Intent();
		data.putExtra("imageCaptured", true);
		setResult(RESULT_OK, data);
		finish();		
	}

	@Override
	public void errorCapturingImage(int messageKey) {
		// A messageKey of 0 finishes silently; any other value shows the message first, and the
		// dialog's button finishes the activity.
		if (messageKey != 0) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.camera_failure_title);
			alertDialogBuilder.setMessage(messageKey);
	
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	finish();
		                break;
		            }
	
		        }
		    };
	
			alertDialogBuilder.setPositiveButton(R.string.camera_failure_ok_button, dialogClickListener);
			alertDialogBuilder.show();			
		} else {
			finish();
		}
	}
}
