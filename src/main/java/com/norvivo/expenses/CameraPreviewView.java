package com.norvivo.expenses;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * Lays out a single SurfaceView child, scaled to the preview aspect ratio and centred, and starts
 * the camera preview once the surface has a size.
 */
class CameraPreviewView extends ViewGroup implements SurfaceHolder.Callback {
	
	private double mAspectRatio;
	private double mCameraPreviewRotation;
	private final String TAG = "Preview";

	SurfaceView mSurfaceView;
	SurfaceHolder mHolder;
	Camera.Size mPreviewSize;
	List<Camera.Size> mSupportedPreviewSizes;
    Camera mCamera;

	CameraPreviewView(Context context) {
		super(context);
		
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		setupDisplaySurface(context);

	}
	/**
	 * Creates a surface and adds it to this view.
	 * Can be overridden by test subclasses.
	 * @param context
	 */
	protected void setupDisplaySurface(Context context) {
        // Runs from the constructor, so a subclass override runs before that subclass's own fields
        // are initialised.
        mSurfaceView = new SurfaceView(context);
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // Push buffers are required for camera preview on older platform versions.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        addView(mSurfaceView);
	}
	
	/**
	 * A null camera only clears mCamera; the previous ratio, rotation and sizes stay. When camera
	 * is non-null, parentAspectRatio is unboxed, so it must not be null then.
	 */
	public void setCamera(Camera camera, Double parentAspectRatio, double cameraPreviewRotation) {
	
		mCamera = camera;
		if (mCamera != null) {
			mAspectRatio = parentAspectRatio;
			mCameraPreviewRotation = cameraPreviewRotation;
			mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
			requestLayout();
		}
		
	}
	
	// Switches the preview over to another camera.
	public void switchCamera(Camera camera, double parentAspectRatio, double cameraPreviewRotation) {
		
		setCamera(camera, parentAspectRatio, cameraPreviewRotation);
		setPreviewDisplay(camera);
		// Chosen now from the new camera's sizes: the next measure comes only after this returns.
		mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, getMeasuredWidth(), getMeasuredHeight(), mAspectRatio);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		
		requestLayout();
		camera.setParameters(parameters);
		
	}
	
	protected void setPreviewDisplay(Camera camera) {
	        try {
	            camera.setPreviewDisplay(mHolder);
	        } catch (IOException exception) {
	            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
	        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	    final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
	    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
	    setMeasuredDimension(width, height);

	    if (mSupportedPreviewSizes != null) {
	        // mPreviewSize drives the child layout only. surfaceChanged picks the camera's preview
	        // size again from the surface size.
	        mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height, mAspectRatio);
	    }
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    if (changed && getChildCount() > 0) {
	        final View child = getChildAt(0);

	        final int width = r - l;
	        final int height = b - t;
	        
	        int previewWidth = width;
	        int previewHeight = height;
	        	        
	        if (mPreviewSize != null) {
	        	// At 90 or 270 degrees the preview is shown rotated, so its width and height swap
	        	// on screen.
	        	if (mCameraPreviewRotation == 0 || mCameraPreviewRotation == 180) {
	        		previewWidth = mPreviewSize.width;
	        		previewHeight = mPreviewSize.height;
	        	} else {
	        		previewWidth = mPreviewSize.height;
	        		previewHeight = mPreviewSize.width;
	        	}
	        }

	        // Center the child SurfaceView within the parent.
	        if (width * previewHeight > height * previewWidth) {
	            final int scaledChildWidth = previewWidth * height / previewHeight;
	            child.layout((width - scaledChildWidth) / 2, 0,
	                    (width + scaledChildWidth) / 2, height);
	        } else {
	            final int scaledChildHeight = previewHeight * width / previewWidth;
	            child.layout(0, (height - scaledChildHeight) / 2,
	                    width, (height + scaledChildHeight) / 2);
	        }
	    }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    // The Surface has been created, tell the camera where to draw.
	    try {
	        if (mCamera != null) {
	            mCamera.setPreviewDisplay(holder);
	        }
	    } catch (IOException exception) {
	        Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
	    }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    // Surface will be destroyed when we return, so stop the preview.
	    if (mCamera != null) {
	        // The surface goes away once this returns, so the preview must be stopped first.
	        mCamera.stopPreview();
	    }

	}

	/**
	 * Among sizes within ASPECT_TOLERANCE of aspectRatio, returns the one whose height is nearest
	 * the shorter view side. Otherwise it falls back to nearest height alone. Ties keep the
	 * earlier size; an empty list gives null. Example: view 1080x1920 at ratio 1.78 picks
	 * 1920x1080.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height, double aspectRatio) {
	    if (sizes == null) return null;

	    Camera.Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;
        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - aspectRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - Math.min(width, height)) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - Math.min(width, height));
            }
        }

	    // Cannot find the one match the aspect ratio, ignore the requirement
	    if (optimalSize == null) {
	        minDiff = Double.MAX_VALUE;
	        for (Camera.Size size : sizes) {
	            if (Math.abs(size.height - Math.min(width, height)) < minDiff) {
	                optimalSize = size;
	                minDiff = Math.abs(size.height - Math.min(width, height));
	            }
	        }
	    }
	    return optimalSize;
	}

	// Allows tuning of the aspect ratio check.
	private final double ASPECT_TOLERANCE = 0.05;
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	    if (mCamera == null) {
	        // Preview is dead or the camera has not been opened.
	        return;
	    }
	    
	    // Now that the size is known, set up the camera parameters and begin
	    // the preview.
	    Camera.Parameters parameters = mCamera.getParameters();

	    List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
	  
	    // mAspectRatio is the picture ratio from CameraFragment, so the preview shows the same
	    // framing as the saved image.
	    Camera.Size previewSize = getOptimalPreviewSize(supportedPreviewSizes, w, h, mAspectRatio);
	    
		parameters.setPreviewSize(previewSize.width, previewSize.height);
        
		requestLayout();

	    mCamera.setParameters(parameters);
	    mCamera.startPreview();
	}
}
