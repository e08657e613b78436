package com.norvivo.expenses.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.norvivo.expenses.R;

import java.io.File;
import java.io.IOException;

public class ApplicationUtils {
	private static final String TAG = "ApplicationUtils";
	
	private static final int MARGIN_TOP_DP = 5;
	
	public static final long DAYS_USAGE_BEFORE_RATING_PROMPT = 3;
	
	/**
	 * Requests a rating and comments.
	 * The user must have used the app for at least DAYS_USAGE_BEFORE_RATING_PROMPT days.
	 * The request is not made again once the comments requested flag has been set.
	 * @param activity The current activity to be used for drawing the request.
	 * @return true if the request was shown.
	 */
	public static boolean requestRatingAndComments(Activity activity) {
		// Has a request already being made successfully?
		if(Preferences.getCommentsRequestedFlag(activity)) {
			return false;
		}
		// Has the user been using the app long enough?
		long aDaysUsage = Preferences.getPreferences(activity).getLong("daysUsage", 0L);
		// daysUsage defaults to 0, so a missing preference never reaches the threshold.
		if(aDaysUsage < DAYS_USAGE_BEFORE_RATING_PROMPT) {
			return false;
		}
		// So a request has not succeeded - has one been queued?
		if(!Preferences.getFlag(activity, "comments_to_be_shown")) {
			// No confirmation has been queued.  Has enough time elapsed since the last one?
			if(!Preferences.isUserActionRequestOK(activity)) {
				// Barrier has prevented a confirmation from being queued.
				return false;
			}
			// OK - we can queue up a confirmation request.
			Preferences.setFlag(activity, "comments_to_be_shown");
		}
		
		// OK, we are going to display the request.
		Preferences.recordUserActionRequested(activity);
		
		// Once comments_to_be_shown is set, later calls skip the time barrier. The request is
		// recorded before the container lookup, so a missing container still counts as a request.
		LinearLayout aContainer = (LinearLayout)activity.findViewById(R.id.activityContainer);
	
		if(aContainer == null) {
			Log.e(TAG,"Unable to find container for adverts.");
			return false;
		}
		
		LayoutInflater inflater = activity.getLayoutInflater();
		// attachToRoot is true, so every call that reaches here inflates and attaches a new copy
		// of the prompt.
		inflater.inflate(R.layout.request_comment_rating, aContainer, true);
		return true;
	}
	
	/**
	 * Is the paid for version installed?
	 */
	public static boolean paidVersionInstalled(Context aContext) {
		// Starts as true and is cleared only when the package lookup throws NameNotFoundException.
		boolean result = true;
		PackageManager packageManager = aContext.getPackageManager();
		try {
			packageManager.getApplicationInfo("com.norvivo.expensesfull", 0);
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		
		return result;
	}
	
	public static String getVersion(Context aContext) {
		String pkg = aContext.getApplicationInfo().packageName;
		// "Unknown" is returned if the package lookup fails.
		String version = "Unknown";
		try {
			PackageInfo packageInfo = aContext.getPackageManager().getPackageInfo(pkg, 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Version is not available.
		}
		return version;
	}
	
	/**
	 * Null means not yet checked. After the first call the answer is kept for the life of the
	 * process.
	 */
	private static Boolean hasCamera;
	
	public static boolean deviceHasCamera(Context aContext) {
		if(hasCamera != null) {
			return hasCamera;
		}
		PackageManager aPkgMgr = aContext.getPackageManager();
		hasCamera = new Boolean(aPkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA));
		if(!hasCamera) {
			// FEATURE_CAMERA covers only a back-facing camera, so a device with only a front
			// camera is caught here.
			hasCamera = new Boolean(aPkgMgr.hasSystemFeature("android.hardware.camera.front"));
		}
		
		return hasCamera;
	}
	
	interface ExternalStorage {
		File getExternalFilesDir(Context aContext);
	}
	
	/**
	 * Counts regular files recursively. Directories are not counted, and a non-directory argument
	 * gives 0.
	 */
	public static int countDirFiles(File dir) throws IOException {
		int aCount=0;
		if (dir.isDirectory()) {
			File[] aFiles = dir.listFiles();
			for (int i=0;i<aFiles.length;i++) {
				File child = aFiles[i];
				if(child.isDirectory()) {
					aCount += countDirFiles(child);
				} else {
					aCount++;
				}
			}
		}	
		return aCount;
	}

}
