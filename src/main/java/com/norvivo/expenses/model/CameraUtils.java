/*
 * Picks a camera and works out the rotation between the camera sensor and the screen, from the
 * facing and mounted orientation in each camera's CameraInfo. getCameras returns the one Cameras
 * implementation. Callers get an ID from findCameraID, open it with getCamera, and pass the same
 * ID to the rotation methods. setCameraDisplayOrientation reads the screen rotation through
 * getDisplayRotation and applies its result to the open camera, and no state is kept between
 * calls.
 */
package com.norvivo.expenses.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

public class CameraUtils {
	public final static String TAG = "CameraUtils";
	
	public static interface Cameras {
		public Camera getCamera( int id );
		public int findCameraID();
		public int getCameraOrientation( int cameraID );
		public int getCameraRotation( int cameraID, int displayRotation );
		public double setCameraDisplayOrientation( Activity activity, int cameraId, Camera camera );
	}
	
	public static class GingerbreadCameras implements Cameras {
		public Camera getCamera( int id ) {
			return Camera.open( id );
		}
		
		/**
		 * Falls back to the last front-facing camera when no back-facing one exists, and returns 0
		 * when there are no cameras or neither kind matches.
		 */
		public int findCameraID() {
			int numberOfCameras = Camera.getNumberOfCameras();
		    CameraInfo info = new CameraInfo();
		    int cameraIDWithRequest = 0;
		    boolean backCameraFound = false;
		    // Search for a back-facing camera; the last one found is used.
		    for (int i = 0; i < numberOfCameras; ++i) {
		        Camera.getCameraInfo(i, info);
		        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
		        	cameraIDWithRequest = i;
		        	backCameraFound = true;
		        }
		    } 
		    if ( backCameraFound == false ) {
			    for (int i = 0; i < numberOfCameras; ++i) {
			        Camera.getCameraInfo(i, info);
			        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			        	cameraIDWithRequest = i;
			        }
			    } 
		    }
		    return cameraIDWithRequest;
		}
		
		public int getCameraOrientation( int cameraID ) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo( cameraID, info );
			return info.orientation;
		}
		
		/**
		 * Front cameras subtract the display rotation and back cameras add it, e.g. back sensor 90
		 * with display 90 gives 180, and front sensor 270 with display 90 gives 180.
		 */
		public int getCameraRotation( int cameraID, int displayRotation ) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo( cameraID, info);
			int degrees = 0;
			
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		        // Adding 360 keeps the result non-negative, e.g. orientation 0 and display 270
		        // gives (0-270+360)%360 = 90.
		        degrees = (info.orientation - displayRotation + 360) % 360;
		    } else {  // back-facing
		    	degrees = (info.orientation + displayRotation) % 360;
		    }
			return degrees;
		}

		public double setCameraDisplayOrientation( Activity activity, int cameraId, Camera camera ) {
		    android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		    android.hardware.Camera.getCameraInfo(cameraId, info);
		    int rotation = CameraUtils.getDisplayRotation( activity );
		    int degrees = 0;

		    // Front example: sensor 270, screen 0 gives 270, then (360-270)%360 = 90. Back
		    // example: sensor 90, screen 270 gives (90-270+360)%360 = 180.
		    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		        degrees = (info.orientation + rotation) % 360;
		        degrees = (360 - degrees) % 360;  // compensate the mirror
		    } else {  // back-facing
		        degrees = (info.orientation - rotation + 360) % 360;
		    }
		    camera.setDisplayOrientation(degrees);
		    return degrees;
		}
	}
	
	/**
	 * Returns a new instance on every call.
	 */
	public static Cameras getCameras() {
		return new GingerbreadCameras();
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static int getDisplayRotation( Activity activity ) {
		int rotation = 0;
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Maps the Surface rotation constants to degrees, and any other value leaves 0.
		switch ( display.getRotation()) {
			case Surface.ROTATION_0: rotation = 0; break;
			case Surface.ROTATION_90: rotation = 90; break;
			case Surface.ROTATION_180: rotation = 180; break;
			case Surface.ROTATION_270: rotation = 270; break;
		}
		return rotation;
	}
}
