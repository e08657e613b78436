/*
 * Wraps one private SharedPreferences store, named by EXPENSE_CONFIGURATION, and holds the key
 * names and fixed values the app uses with it. Every accessor gets the store through
 * getPreferences, reads with a fallback default, and writes through an editor whose commit
 * finishes before the method returns. The whole-store copies move entries to and from a Bundle or
 * a JSONObject for backup and restore. Usage tracking counts distinct days of use in
 * getFirstRunDate, which isUserActionRequestOK compares against the count saved by
 * recordUserActionRequested. Drive backup state covers the user's choice, the last result, a
 * device id and a failure counter with its time window.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

	private static final String TAG = "Preferences";
	public static final String TEMP_IMAGE_FILE_NAME = "temp.jpg";
	public static final String AUTO_BACKUP_DIRNAME = "backup";
	
	static final String EXPENSE_CATEGORIES = "categories";
	static final String EXPENSE_PAYMENT_TYPES = "paymentTypes";
	static final String BACKUP_DATABASE_NAME = "database";
	static final String BACKUP_IMAGES_NAME = "images";
	static final String BACKUP_CONFIGURATION = "preferences";
	static final String BACKUP_ATTACHMENTS_NAME = "attachments";
	static final String BACKUP_FILENAME = "ExpenseClamBackup.zip";
	static final String FIRST_RUN_DATE = "firstRunDate";
	public static final String AD_VERSION_UPGRADED = "upgraded";
	static final String COMMENTS_REQUESTED_FLAG = "comments_requested";
	static final String COMMENTS_TO_BE_SHOWN_FLAG = "comments_to_be_shown";
	public static final String RUN_PREVIOUSLY_FLAG = "run_previously";
	static final String USER_DEFAULT_CURRENCY = "userDefaultCurrency";
	static final String LAST_GEO_CURRENCY = "lastGeoCurrency";
	static final String LAST_COUNTRY = "lastCountry";
	static final String LAST_USED_CURRENCY = "lastUsedCurrency";
	public static final String SHORTCUT_INTENT_FLAG = "AddExpensesShortcutFlag";
	/** Content type for expenses. */
	public static final String EXPENSE_MIME_TYPE = "vnd.com.norvivo.expenses/expense";
	public static final String MILEAGE_EXPENSE_MIME_TYPE = "vnd.com.norvivo.expenses/mileageexpense";
	/**
	 * 86,400,000 ms; the product is computed in int, which it fits, before widening to long.
	 */
	public final static long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;
	static final String LAST_RUN_DATE = "lastRunDate";
	static final String LAST_RUN_VERSION = "lastRunVersion";
	public final static String EXPENSE_CONFIGURATION = "expenses_config";
	public static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;
	public static final String ADS_DISPLAYED_FLAG = "adsDisplayed";
	/**
	 * The minimum difference in counted usage days between two user action requests, checked in
	 * isUserActionRequestOK.
	 */
	public static final long DAYS_USAGE_BETWEEN_USER_REQUEST_ACTIONS = 2;
	public static final String DAYS_USAGE_AT_LAST_USER_ACTION_REQUESTED = "daysUsageUserActionRequested";
	public static final String DAYS_USAGE = "daysUsage";
	public static final String SHARED_EXPENSE_CLAM_DIR_NAME = "ExpenseClam";
	public static final String SHARED_EXTERNAL_IMAGE_DIR_NAME = "images";
	static final String SHARED_EXTERNAL_EXPORT_DIR_NAME = "export";
	static final String SHARED_EXTERNAL_RESTORE_DIR_NAME = "restore";
	public static final String SHARED_EXTERNAL_ATTACHMENT_DIR_NAME = "attachments";
	static final String RECEIPT_FILENAME_DATE_FORMAT = "yyyy-MM-dd";
	static final String EXPORT_FILENAME = "expenses.csv";
	static final String EXPORT_ARCHIVE_FILENAME = "expenses.zip";
	static final int EXPORT_FILE_MODE = 0x1;
	static final String NO_MEDIA_FILENAME = ".nomedia";
	public static final String DRIVE_BACKUP_USER_STATUS = "drive_backup_status_user";
	public static final String DRIVE_BACKUP_LAST_RESULT_STATUS = "drive_backup_status_last";
	public static final String DRIVE_BACKUP_USER_STATUS_ENABLED = "enabled";
	public static final String DRIVE_BACKUP_USER_STATUS_DISABLED = "disabled";
	public static final String DRIVE_BACKUP_USER_STATUS_NOTSETUP = "not_setup";
	public static final String DRIVE_BACKUP_LAST_STATUS_OK = "ok";
	public static final String DRIVE_BACKUP_DEVICE_ID = "drive_backup_device_id";
	public static final String DRIVE_BACKUP_LAST_STATUS_PERM_ERROR = "perm_error";
	public static final String DRIVE_BACKUP_LAST_STATUS_TEMP_ERROR = "temp_error";
	public static final String DRIVE_BACKUP_LAST_STATUS_DEVICE_CHANGE = "device_change";
	public static final String DRIVE_BACKUP_LAST_STATUS_NOT_RUN = "no_run";
	public static final String DRIVE_BACKUP_LAST_COMPLETE_OK_DATE = "drive_backup_last_complete_ok_date";
	/**
	 * The failure count that IsBackupFailurePersistentError needs before it can report an error.
	 */
	public static final long MAX_BACKUP_FAILURE_COUNT = 3;
	/**
	 * 604,800,000 ms, one week; the int product stays below Integer.MAX_VALUE, so it does not
	 * overflow before widening.
	 */
	public static final long MAX_BACKUP_FAILURE_PERIOD = 24 * 7 * 60 * 60 * 1000;
	public static final String DRIVE_BACKUP_FAILED_SINCE_DATE = "drive_backup_failed_attempts_since_date";
	public static final String DRIVE_BACKUP_FAILED_ATTEMPTS_COUNT = "drive_backup_failed_attempts_count";

	public static SharedPreferences getPreferences(Context context)
	{
		// Every accessor in this class reads and writes this one named store.
		return context.getSharedPreferences(EXPENSE_CONFIGURATION, SHARED_PREFS_MODE);

	}

	
	/**
	 * Only Boolean, String and Long entries are copied; Integer, Float and string-set values are
	 * not put in the Bundle.
	 */
	public static Bundle getAllPreferences(Context context)
	{
		SharedPreferences prefs = getPreferences(context);
		Bundle prefsBundle = new Bundle();
		Map<String, ?> allPrefs = prefs.getAll();
		Set<String> preferenceNames = allPrefs.keySet();
		for(String prefName : preferenceNames)
		{
			Object value = allPrefs.get(prefName);
			if (value instanceof Boolean )
			{
				prefsBundle.putBoolean(prefName, (Boolean) value);	
			}
			else if (value instanceof String )
			{
				prefsBundle.putString(prefName, (String) value);	
			}
			else if (value instanceof Long)
			{
				prefsBundle.putLong(prefName, (Long) value);	
			}
		}
		return prefsBundle;
	}
	
	/**
	 * Keys that are not in the bundle keep their stored values, because the editor is never
	 * cleared. Integer values are widened and stored as longs, so such a key must later be read
	 * with getLong.
	 */
	public static void setAllPreferences(Context context, Bundle prefsBundle)
	{
		SharedPreferences prefs = getPreferences(context);
		Editor prefsUpdate = prefs.edit();
		Set<String> preferenceNames = prefsBundle.keySet();
		for(String prefName : preferenceNames)
		{
			Object value = prefsBundle.get(prefName);
			if (value instanceof Boolean )
			{
				prefsUpdate.putBoolean(prefName, (Boolean) value);	
			}
			else if (value instanceof String )
			{
				prefsUpdate.putString(prefName, (String) value);	
			}
			else if (value instanceof Long )
			{
				prefsUpdate.putLong(prefName, (Long) value);	
			}
			else if (value instanceof Integer )
			{
				prefsUpdate.putLong(prefName, (Integer) value);	
			}
		}
		// One commit applies all the puts above together.
		prefsUpdate.commit();
	}

	/**
	 * org.json parses small whole numbers as Integer, so the Integer branch stores them as longs,
	 * and this restores what getJSONAllPreferences wrote. Doubles and nested objects are skipped.
	 * If get throws, commit is never reached and none of the puts are saved.
	 */
	public static void setAllPreferences(Context context, JSONObject prefs_to_restore) throws JSONException {
		SharedPreferences prefs = getPreferences(context);
		Editor prefsUpdate = prefs.edit();
		Iterator<String> preference_names_iterator = prefs_to_restore.keys();
		while (preference_names_iterator.hasNext())
		{
			String prefName = preference_names_iterator.next();
			Object value = prefs_to_restore.get(prefName);
			Log.d(TAG,"Preference value: "+value.toString());
			if (value instanceof Boolean )
			{
				prefsUpdate.putBoolean(prefName, (Boolean) value);
			}
			else if (value instanceof String )
			{
				prefsUpdate.putString(prefName, (String) value);
			}
			else if (value instanceof Long )
			{
				prefsUpdate.putLong(prefName, (Long) value);
			}
			else if (value instanceof Integer )
			{
				prefsUpdate.putLong(prefName, (Integer) value);
			}

		}
		prefsUpdate.commit();
	}

	/**
	 * Writes the same three types as getAllPreferences, so its output can be fed back through
	 * setAllPreferences(JSONObject).
	 */
	public static JSONObject getJSONAllPreferences(Context context) throws JSONException {
		SharedPreferences prefs = getPreferences(context);
		JSONObject prefs_to_store = new JSONObject();
		Map<String, ?> allPrefs = prefs.getAll();
		Set<String> preferenceNames = allPrefs.keySet();
		for(String prefName : preferenceNames)
		{
			Object value = allPrefs.get(prefName);
			if (value instanceof Boolean )
			{
				prefs_to_store.put(prefName, ((Boolean) value).booleanValue());
			}
			else if (value instanceof String )
			{
				prefs_to_store.put(prefName,  (String) value);
			}
			else if (value instanceof Long)
			{
				prefs_to_store.put(prefName,  ((Long) value).longValue());
			}
		}
		return prefs_to_store;

	}

	public static boolean getUpgradeFlag(Context context) {
		return getFlag(context, AD_VERSION_UPGRADED);
	}
	
	public static void setUpgradeFlag(Context context)
	{
		setFlag(context, AD_VERSION_UPGRADED);
	}

	public static boolean getCommentsRequestedFlag(Context context)
	{
		return getFlag(context,COMMENTS_REQUESTED_FLAG);
	}

	public static void setCommentsRequestedFlag(Context context)
	{
		setFlag(context,COMMENTS_REQUESTED_FLAG);
	}

	/**
	 * Stores the running version, so getApplicationVersionChanged returns false until the
	 * installed version differs.
	 */
	public static void setApplicationVersion(Context context)
	{
		SharedPreferences prefs = getPreferences(context);
		Editor prefsEditor = prefs.edit();
		String version = ApplicationUtils.getVersion(context);
		prefsEditor.putString(LAST_RUN_VERSION, version);
		prefsEditor.commit();
	}

	/**
	 * A stored version that is missing reads as an empty string. With a non-empty current version,
	 * this returns true until setApplicationVersion has run.
	 */
	public static boolean getApplicationVersionChanged(Context context)
	{
		String current_version = ApplicationUtils.getVersion(context);
		SharedPreferences prefs = getPreferences(context);
		String lastRunVersion = prefs.getString(LAST_RUN_VERSION, "");
		return !current_version.equals(lastRunVersion);
	}

	/**
	 * Saves the current day count, so the next request must wait
	 * DAYS_USAGE_BETWEEN_USER_REQUEST_ACTIONS more counted days.
	 */
	public static void recordUserActionRequested(Context context)
	{
		SharedPreferences prefs = getPreferences(context);
		Editor prefsEditor = prefs.edit();
		long daysUsage = prefs.getLong(DAYS_USAGE, 0);
		prefsEditor.putLong(DAYS_USAGE_AT_LAST_USER_ACTION_REQUESTED, daysUsage);
		prefsEditor.commit();	
	}

	/**
	 * Example: last request at 3 days and usage now 5 gives 5-3=2>=2, so true; at 4 days it is
	 * false. On a fresh store both values read 0, which gives false.
	 */
	public static boolean isUserActionRequestOK(Context context)
	{
		SharedPreferences prefs = getPreferences(context);
		long daysUsageAtLastRequest = prefs.getLong(DAYS_USAGE_AT_LAST_USER_ACTION_REQUESTED, 0);
		long daysUsage = prefs.getLong(DAYS_USAGE, 0);
		return (daysUsage - daysUsageAtLastRequest) >= DAYS_USAGE_BETWEEN_USER_REQUEST_ACTIONS;
	}

	public static void clearUpgradeFlag(Context context) {
		clearFlag(context, AD_VERSION_UPGRADED);	
	}
	
	/**
	 * Writes false rather than removing the key; getFlag reads false either way.
	 */
	private static void clearFlag(Context context, String flag) {
		SharedPreferences prefs = getPreferences(context);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(flag, false);
		prefsEditor.commit();	
	}

	public static boolean getRunPreviouslyFlag(Context context) {
		return getFlag(context,RUN_PREVIOUSLY_FLAG);	
	}
	
	/**
	 * Calls getFirstRunDate only for its side effects, recording the first run date and updating
	 * the day count; the return value is discarded.
	 */
	public static void setRunPreviouslyFlag(Context context)
	{
		setFlag(context, RUN_PREVIOUSLY_FLAG);
		getFirstRunDate(context);
	}	
	
	/**
	 * Writes despite its name. The first call stores now as the first run date. Later calls count
	 * a new usage day only when over 24h have passed since the last counted day. Example: first
	 * call at T; a call at T+25h sets DAYS_USAGE to 1 and LAST_RUN_DATE to T+25h; a call at T+30h
	 * changes nothing.
	 */
	public static long getFirstRunDate(Context context)
	{
		SharedPreferences prefs = getPreferences(context);
		// The editor is created lazily, so a call that changes nothing does not commit.
		Editor prefsEditor = null;
		long now = System.currentTimeMillis();
		long firstRun = prefs.getLong(FIRST_RUN_DATE, 0);
		if (firstRun == 0)
		{
			prefsEditor = prefs.edit();
			firstRun = now;
			prefsEditor.putLong(FIRST_RUN_DATE, now);
		}
		// This reads the committed store, so on the very first call it falls back to firstRun,
		// which is now. The day check then fails, and the first run counts no usage day.
		long lastRunDate = prefs.getLong(LAST_RUN_DATE, firstRun);
		if (lastRunDate < (now - ONE_DAY_IN_MS))
		{
			if (prefsEditor == null)
			{
				prefsEditor = prefs.edit();
			}
			prefsEditor.putLong(LAST_RUN_DATE, now);
			long days_usage = prefs.getLong(DAYS_USAGE, 0);
			days_usage ++;
			prefsEditor.putLong(DAYS_USAGE, days_usage);
		}
		if (prefsEditor != null)
		{
			prefsEditor.commit();
		}
		return firstRun;
	}

	/**
	 * A flag that was never written reads as false.
	 */
	public static boolean getFlag(Context context, String flag) {
		SharedPreferences prefs = getPreferences(context);
		boolean flagSet = prefs.getBoolean(flag, false);
		return flagSet;
	}

	public static void setFlag(Context context, String flag) {
		SharedPreferences prefs = getPreferences(context);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(flag, true);
		prefsEditor.commit();		
	}

	public static String getDriveBackupUserStatus(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// Falls back to DRIVE_BACKUP_USER_STATUS_NOTSETUP until a status is stored.
		String status = prefs.getString(DRIVE_BACKUP_USER_STATUS, Preferences.DRIVE_BACKUP_USER_STATUS_NOTSETUP);
		return status;
	}

	public static void setDriveBackupUserStatus(Context context, String status) {
		SharedPreferences prefs = getPreferences(context);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putString(DRIVE_BACKUP_USER_STATUS, status);
		prefsEditor.commit();
		
	}

	public static String getDriveBackupLastRunStatus(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// Falls back to DRIVE_BACKUP_LAST_STATUS_NOT_RUN until a result is stored.
		String status = prefs.getString(DRIVE_BACKUP_LAST_RESULT_STATUS, Preferences.DRIVE_BACKUP_LAST_STATUS_NOT_RUN);
		return status;
	}
	
	public static void setDriveBackupLastRunStatus(Context context, String status) {
		SharedPreferences prefs = getPreferences(context);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putString(DRIVE_BACKUP_LAST_RESULT_STATUS, status);
		prefsEditor.commit();
		
	}

	/**
	 * On first use it generates a random UUID and saves it, so every later call returns the same
	 * id.
	 */
	public static String getDriveBackupDeviceId(Context context) {
		SharedPreferences prefs = getPreferences(context);
		String device_id = prefs.getString(DRIVE_BACKUP_DEVICE_ID, "");
		if ("".equals(device_id))
		{
			device_id = UUID.randomUUID().toString();
			Editor prefsEditor = prefs.edit();
			prefsEditor.putString(DRIVE_BACKUP_DEVICE_ID, device_id);
			prefsEditor.commit();
		}
		return device_id;

	}

	/**
	 * Replaces the stored id, so later getDriveBackupDeviceId calls return previous_id instead of
	 * the generated one.
	 */
	public static void restoreDriveBackupDeviceId(Context context, String previous_id) {
		SharedPreferences prefs = getPreferences(context);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putString(DRIVE_BACKUP_DEVICE_ID, previous_id);
		prefsEditor.commit();
	}

	
	public static void noteDriveBackupFinished(Context context) {
		//Update last run okcomplete date, and last run status
		SharedPreferences prefs = getPreferences(context);
		Editor prefsEditor = prefs.edit();
		// The completion date is stored as locale-formatted text for display, while the failure
		// window below is stored as epoch milliseconds.
		String current_date = DateFormat.getInstance().format(new Date());
		prefsEditor.putString(DRIVE_BACKUP_LAST_COMPLETE_OK_DATE, current_date);
		prefsEditor.putString(DRIVE_BACKUP_LAST_RESULT_STATUS, Preferences.DRIVE_BACKUP_LAST_STATUS_OK);
		//Reset the error counts as now successful
		long current_time = (new Date()).getTime();
		prefsEditor.putLong(DRIVE_BACKUP_FAILED_SINCE_DATE, current_time);
		prefsEditor.putLong(DRIVE_BACKUP_FAILED_ATTEMPTS_COUNT, 0);
		prefsEditor.commit();
	}

	/**
	 * Returns the stored display text, or "Not Run" if no backup has completed.
	 */
	public static String getDriveBackupUpLastComplete(Context context) {
		SharedPreferences prefs = getPreferences(context);
		String lastRun = prefs.getString(DRIVE_BACKUP_LAST_COMPLETE_OK_DATE, "Not Run");
		return lastRun;
	}

	/**
	 * Each call records one more failure and commits it. It returns true only when at least 3
	 * failures exist and at least a week has passed since the window start; it then restarts the
	 * window but keeps the count. Example: success on day 0, failures on days 1-3 give false, day
	 * 8 gives true; a failure on day 9 is false, and one on day 15 is true again.
	 */
	public static boolean IsBackupFailurePersistentError(Context context) {
		SharedPreferences prefs = getPreferences(context);
		long current_time = (new Date()).getTime();
		// With no stored window start this falls back to now, and the else branch saves it, so the
		// window begins at the first recorded failure.
		long failing_since = prefs.getLong(DRIVE_BACKUP_FAILED_SINCE_DATE, current_time);
		long failed_attempts = prefs.getLong(DRIVE_BACKUP_FAILED_ATTEMPTS_COUNT, 0);
		Log.d(TAG,"Backup failed since: "+(new Date(failing_since)).toString()+" with failed count of "+Long.toString(failed_attempts));
		failed_attempts++;
		Editor prefsEditor = prefs.edit();
		prefsEditor.putLong(DRIVE_BACKUP_FAILED_ATTEMPTS_COUNT,failed_attempts);
		boolean potentialError = false;
		if ((failed_attempts >= MAX_BACKUP_FAILURE_COUNT) && (current_time - failing_since)>=MAX_BACKUP_FAILURE_PERIOD)
		{
			potentialError = true;
			//Restart the failure period from now
			prefsEditor.putLong(DRIVE_BACKUP_FAILED_SINCE_DATE, current_time);
		}
		else
		{
			prefsEditor.putLong(DRIVE_BACKUP_FAILED_SINCE_DATE, failing_since);
		}
		prefsEditor.commit();
		return potentialError;
	}

}
