package com.norvivo.expenses;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.norvivo.expenses.model.CameraUtils;
import com.norvivo.expenses.model.ExpensesDatabase;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Shows the camera preview and saves one JPEG for mExpenseID. The host activity must implement
 * CameraFragmentManager, because results and errors are reported by casting getActivity() to it.
 * Focus is kept current in three ways: by accelerometer movement, by a forced refocus timer, and
 * once more before shooting when needed.
 */
public class CameraFragment extends Fragment implements Camera.PreviewCallback, Camera.AutoFocusCallback, SensorEventListener, ExpenseIDCaptureReceiptFragment {

	/**
	 * Larger images get the lower quality setting. Images at or below TARGET_RECEIPT_IMAGE_WIDTH
	 * get JPEG_QUALITY_LOW_RES; see setImageSize.
	 */
	public static final int JPEG_QUALITY_HIGH_RES = 75;
	public static final int JPEG_QUALITY_LOW_RES = 90;
	public static final String TAG = "CameraFragment"; 
	private CameraPreviewView cameraPreview;
	ImageButton buttonClick;
	private Handler mHandler;
	private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private float mTotalDeltaZAcceleration;
    private Runnable mCameraFocusTimer;
    private float mFocusRetryTime; 
    
    private Camera mCamera;
    private double mCameraPreviewRotation;
    private double mAspectRatio;
    private int mCameraImageWidth;
    private int mCameraImageHeight;
    
    /**
     * Used to prevent the automatic refocus from occurring after taking a photo.
     */
    private boolean pictureTakingInProgress = false;
    
    public static final int TARGET_RECEIPT_IMAGE_WIDTH = 1280;
    
    // The expense ID that we are capturing images for
    private long mExpenseID;
    
    private CameraUtils.Cameras cameras = CameraUtils.getCameras();
    int cameraID;
    
    private long mTimeStampOfLastFocus;
    
    private float mPreviousZAcceleration;
	
	boolean mShutterPressed = false;
	boolean mInFocus = false;
	boolean mFocusRequested = false;
	
	/**
	 * True if the preview is displaying and so the picture can be taken.
	 */
	private boolean mPreviewLive = false;
	
	/**
	 * Times are in milliseconds. After a failed focus, the retry wait grows by MIN_FOCUS_TIME up
	 * to MAX_FOCUS_TIME, e.g. 1000 then 2000, 2000. A successful focus schedules a forced refocus
	 * after FORCE_REFOCUS_AFTER.
	 */
	public static final float MIN_FOCUS_TIME = 1000f;
	public static final float MAX_FOCUS_TIME = 2000f;
	public static final float FORCE_REFOCUS_AFTER = 7000f;
	
	/**
	 * Limit on the summed signed change in Z acceleration (m/s²) since the last successful focus.
	 * Beyond it, focus is treated as lost.
	 */
	public static final float ACCELERATION_DELTA_THRESHOLD = 0.15f;
	
	private MyOrientationEventListener mOrientationListener;
	/**
	 * The last detected device orientation, locked to 90 degree steps.
	 */
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private boolean orientationDetectionEnabled = false;
	 
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		
		// Enabled here and disabled in onPause. orientationDetectionEnabled stops onResume from
		// enabling the listener a second time right after attach.
		mOrientationListener = new MyOrientationEventListener(act);
		mOrientationListener.enable();
		orientationDetectionEnabled = true;
		
		mHandler = new Handler();
		// This timer is used when we have not detected enough movement to trigger a new focus cycle.
		// We still periodically tell the camera to focus to avoid drift out of focus which we cannot
		// detect.
		mCameraFocusTimer = new Runnable() {
			@Override
			public void run() {		
				// Each focus path returns early while a request is in flight, so only one
				// autoFocus is ever outstanding.
				if (mFocusRequested == true) {
					Log.d(CameraFragment.TAG, "Not in focus, time ellapsed, but focus already requested");
					return;
				}
	
				if (mPreviewLive == true && mCamera != null) {
					mFocusRequested = true;
					mCamera.autoFocus(CameraFragment.this);
					Log.d(CameraFragment.TAG, "Not in focus, time ellapsed, requested new focus");
				} else {
					Log.d(CameraFragment.TAG, "Preview not live - nothing to do.");
				}
			}
		};
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.camera, container, false);
	
	    // Create our Preview view and set it as the content of our activity.
	    cameraPreview = new CameraPreviewView(this.getActivity());
	    FrameLayout preview = (FrameLayout) rootView.findViewById(R.id.preview);
	    preview.addView(cameraPreview);

	    // Add a listener to the Capture button
	    buttonClick = (ImageButton) rootView.findViewById(R.id.buttonClick);
	    buttonClick.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Don't do anything if the preview is not live.
	        	if (!mPreviewLive) {
	        		return;
	        	}
	        	if (pictureTakingInProgress) {
	        		return;
	        	}
	        	// Hide the button.
	        	buttonClick.setVisibility(View.INVISIBLE);
	        	
	        	mShutterPressed = true;
	        	// Stops the forced refocus from starting a new cycle between the shutter press and
	        	// the picture.
	        	mHandler.removeCallbacks(mCameraFocusTimer);
	        	Log.d(TAG, "Requested to take photo - inFocus: " + mInFocus);
	        	
	        	// Without an accelerometer, movement cannot clear mInFocus, so focus is always
	        	// renewed before shooting. If a focus is already in flight, neither branch runs.
	        	// mShutterPressed is already set, so onAutoFocus takes the picture when that focus
	        	// ends.
	        	if (!mFocusRequested && ( mAccelerometer == null || !mInFocus)) {
	            	// No point trying to focus if not currently focussed and already inflight!
	        		Log.d(TAG, "Not currently focussed - Auto focus requested before taking picture");
	        		mCamera.autoFocus(CameraFragment.this);
	            	mFocusRequested = true;
	            } 
	        	else if (!mFocusRequested) {
	        		// We've already got a correct focus - take the picture
	        		takePicture();
	            }
	        }
	    }
	    );

	    cameraID = cameras.findCameraID();
	    mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		mOrientationListener.disable();
		orientationDetectionEnabled = false;
        if (mCamera != null) {
            // Cleared before release so the focus timer and the sensor handler stop calling
            // autoFocus, since both check mPreviewLive.
            mPreviewLive = false;
            // Detaches the preview before release so surface callbacks no longer reach this
            // camera.
            cameraPreview.setCamera(null, 0d, 0);
            mCamera.release();
            mCamera = null;
        } 
        if (mAccelerometer != null) {
        	mSensorManager.unregisterListener(this);
        }
	}

    interface CameraFragmentManager {
    	public void imageCaptured();
    	public void errorCapturingImage(int errorResID);
    }

	@Override
	public void onResume() {
	    super.onResume();
	    if (orientationDetectionEnabled == false) {
			mOrientationListener.enable();
			orientationDetectionEnabled = true;
	    }
	    
		// Every focus path returns early while this is set, so it starts cleared for the newly
		// opened camera.
		mFocusRequested = false;
	    try {
	        mCamera = cameras.getCamera(cameraID);
	        mCameraPreviewRotation = cameras.setCameraDisplayOrientation(this.getActivity(), cameraID, mCamera);
	        // Needs mCamera already assigned; setImageSize returns 0 when it is null. The picture
	        // aspect ratio it returns must be set before setCamera so the preview matches it.
	        mAspectRatio = setImageSize(getDisplayAspectRatio(mCameraPreviewRotation));
	        // The first preview frame marks the preview as live.
	        mCamera.setOneShotPreviewCallback(this);
	        cameraPreview.setCamera(mCamera, mAspectRatio, mCameraPreviewRotation);
	        if (mAccelerometer != null) {
	        	mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	        }
	    } catch (RuntimeException exp) {
	    	String debug = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")";
	    	((CameraFragmentManager)CameraFragment.this.getActivity()).errorCapturingImage(R.string.camera_service_failure);
	    	
	    }
	}
	
	private double getDisplayAspectRatio(double cameraPreviewRotation) {
		Activity activity = this.getActivity();

	    int height = 0;
	    int width = 0;
    	Display display = activity.getWindowManager().getDefaultDisplay();
    	height = display.getHeight();
        width = display.getWidth();
        
    	if (height <= 0 || width <= 0) {
	        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	        height = wm.getDefaultDisplay().getHeight();
	        width = wm.getDefaultDisplay().getWidth();
    	}
        
	    // At 90 or 270 degrees the camera sees the display turned, so width and height swap.
	    if (mCameraPreviewRotation == 0 || mCameraPreviewRotation == 180) {
	    	// Keep the dimensions as they are.
	    } else {
	    	int displayWidth = width;
	    	width = height;
	    	height = displayWidth;
	    }

	    return (double)width / (double)height;
	    
	}

	/**
	 * Set the camera image to the closest match for higher resolution.
	 * Returns the corresponding aspect ratio (i.e. width / height).
	 */
	private double setImageSize(double aspectRatio) {
		
		if (mCamera == null) {
			return 0;
		}
		
		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		
		// Picks the smallest supported width at or above TARGET_RECEIPT_IMAGE_WIDTH, choosing the
		// closer aspect ratio when widths tie. If every width is below the target, it picks the
		// largest. Example: widths 2048, 640, 1280 give 1280, while 640, 800 give 800.
		Camera.Size bestSize = sizes.get(0);
		
		for (Camera.Size candidate : sizes) {
			double candidateAR = (double)candidate.width / (double)candidate.height;
			Log.d(TAG, "Considering camera candidate size of: " + candidate.width + " by " + candidate.height);
			if ( (candidate.width > bestSize.width && bestSize.width < TARGET_RECEIPT_IMAGE_WIDTH 
					|| candidate.width >= TARGET_RECEIPT_IMAGE_WIDTH && (
							// Prefer the smallest size that still reaches the target:
					  candidate.width < bestSize.width
						|| (candidate.width == bestSize.width
								// Working out which is closest to the aspect ratio
								&& Math.abs(aspectRatio - candidateAR) < Math.abs(aspectRatio - (double)bestSize.width / (double)bestSize.height))))) {
				bestSize = candidate;
				
			}
		}
		
		// On the matched devices the picture size is forced. JPEG quality,
		// mCameraImageWidth/Height and the returned ratio still follow bestSize.
		if (Build.MODEL.equals("Nexus 7") && (Build.DEVICE.equals("deb") || Build.DEVICE.equals("flo"))) {
			Log.w(TAG, "Working around Nexus 7 camera corruption - setting camera to 1920x1080");
			params.setPictureSize(1920, 1080);
		} else {
			Log.d(TAG, "Setting camera size to: " + bestSize.width + " by " + bestSize.height);
			params.setPictureSize(bestSize.width, bestSize.height);
		}
		
		if (bestSize.width <= TARGET_RECEIPT_IMAGE_WIDTH) {
			// Don't want to degrade the image quality if smaller than if the base size is smaller than what we would
			// scale it down to.
			params.setJpegQuality(JPEG_QUALITY_LOW_RES);
		} else {
			params.setJpegQuality(JPEG_QUALITY_HIGH_RES);
		}
		
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		mCamera.setParameters(params);
		
		mCameraImageWidth = bestSize.width;
		mCameraImageHeight = bestSize.height;
		
		return (double)bestSize.width / bestSize.height;
	}

	/**
	 * mExpenseID must be set through setExpenseID before the shutter is pressed, because it names
	 * the file written here.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback(){
		 
		@Override
		public void onPictureTaken(byte[] imgData, Camera camera) {
			 
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(ExpensesDatabase.getImageFile(mExpenseID, true));
				
				try {
					fileOutputStream.write(imgData);
				} finally {
					fileOutputStream.close();
				}
				((CameraFragmentManager)CameraFragment.this.getActivity()).imageCaptured();
	
			} catch (FileNotFoundException e) {
				Log.e(TAG, "File not found exception",e);
				((CameraFragmentManager)CameraFragment.this.getActivity()).errorCapturingImage(0);
			} catch (IOException e) {
				Log.e(TAG, "IOException",e);
				((CameraFragmentManager)CameraFragment.this.getActivity()).errorCapturingImage(0);
			}
		}
	};

	/* (non-Javadoc)
	 * @see android.hardware.Camera.AutoFocusCallback#onAutoFocus(boolean, android.hardware.Camera)
	 */
	@Override
	public void onAutoFocus(boolean success, Camera arg1) {
		// Called for both success and failure. Either way mFocusRequested is cleared, and a
		// pending shutter press takes the picture even if focus failed.
		mInFocus = success;
		mTimeStampOfLastFocus = System.currentTimeMillis();
		// Set or reset the focus retry time
		if (success) {
			mFocusRetryTime = MIN_FOCUS_TIME;
			// The forced refocus timer is only rescheduled here. Each success pushes it back by
			// the full FORCE_REFOCUS_AFTER.
			mHandler.removeCallbacks(mCameraFocusTimer);
			mHandler.postDelayed(mCameraFocusTimer, (long)FORCE_REFOCUS_AFTER);
			// Motion is measured from the latest good focus.
			mTotalDeltaZAcceleration = 0.0f;
		} else {
			mFocusRetryTime += MIN_FOCUS_TIME;
			if (mFocusRetryTime > MAX_FOCUS_TIME) {
				mFocusRetryTime = MAX_FOCUS_TIME;
			}
		}
		
		mFocusRequested = false;
		
		if (mShutterPressed) {
			takePicture();
		}
		return;
	}

	/**
	 * Commands the camera to take the Picture.
	 * The picture also needs to be focused, as we only get a single chance at taking the picture
	 * (i.e. can't do a take picture then focus).
	 */
	private void takePicture() {
		// Guards against a second capture from the click handler or onAutoFocus. Nothing shown
		// resets this flag, so a fragment instance captures once.
		if (pictureTakingInProgress) {
			Log.d(TAG, "Picturing taking in progress, returning.");
			return;
		}
		
		mPreviewLive = false;
		pictureTakingInProgress = true;
		
		// Stops motion from triggering autoFocus while the capture runs.
		mSensorManager.unregisterListener(this);
		
		Camera.Parameters parms = mCamera.getParameters();
		
		int rot = 0;
		
		// Until the listener reports an orientation, the JPEG rotation is 0.
		if (mOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			rot = cameras.getCameraRotation(cameraID, mOrientation);
		}
		
		parms.setRotation(rot);
		
		
		mCamera.setParameters(parms);
		Log.d(TAG, "Telling camera to take the picture.");
		mCamera.takePicture(null, null, jpegCallback);
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (pictureTakingInProgress) {
			// Don't autofocus when picture taking is in progress.
			return;
		}
		
		if (mFocusRequested) {
        	// No point trying to focus if already inflight!
            return;
        }
        
        if (sensorEvent.values.length == 3) {
        	// The sum is signed, so small opposite jitters cancel. Example: Z readings 9.80, 9.70,
        	// 9.74 add +0.10 then -0.04, a total of 0.06, which stays under the threshold.
        	float deltaZ = mPreviousZAcceleration - sensorEvent.values[2];
        	mTotalDeltaZAcceleration += deltaZ;
        	mPreviousZAcceleration = sensorEvent.values[2];
        	
        	if (mTotalDeltaZAcceleration > ACCELERATION_DELTA_THRESHOLD || mTotalDeltaZAcceleration < -ACCELERATION_DELTA_THRESHOLD) {
        		Log.d(TAG, "Delta Z too large, focus lost.  " + mTotalDeltaZAcceleration);
        		
        		// Reset detection accumulator and cancel focus.
        		mTotalDeltaZAcceleration = 0.0f;
        		mInFocus = false;
        	}
        	// TODO: Add interpolation here to work out whether strange acceleration changes could be a
        	// Side effect of the camera focussing.
            long timeSinceLastFocus = System.currentTimeMillis() - mTimeStampOfLastFocus;
            
            // mTimeStampOfLastFocus starts at 0 and mFocusRetryTime at 0, so the first qualifying
            // event after start focuses immediately.
            if (mInFocus == false && (timeSinceLastFocus) > mFocusRetryTime) {
            	if (mFocusRequested == true) {
					Log.d(CameraFragment.TAG, "Not in focus, time ellapsed, but focus already requested");
					return;
            	}

            	if (mPreviewLive == true && mCamera != null) {
            		mFocusRequested = true;
            		mCamera.autoFocus(this);
            		Log.d(CameraFragment.TAG, "Not in focus, requested new focus");
            	} else {
            		Log.d(CameraFragment.TAG, "Preview not live - nothing to do.");
            	}
            }
        }
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Set by the one-shot callback registered in onResume, so this runs once per resume.
		mPreviewLive = true;
	}
	
	private class MyOrientationEventListener extends OrientationEventListener {

		public MyOrientationEventListener(Context context) {
			super(context);
		}
		
		@Override
		public void onOrientationChanged(int orientation) {
			
			
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				return;
			}
			
			// Lock to 90d rotations.
			mOrientation = ((orientation + 45) / 90 * 90) % 360;
		}
		
	}

	@Override
	public void setExpenseID(long ID) {
		mExpenseID = ID;
	}

}
