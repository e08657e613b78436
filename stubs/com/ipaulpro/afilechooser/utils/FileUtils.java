/*
 * Stand-in for the aFileChooser library (com.ipaulpro.afilechooser), which is not available
 * as a build dependency here. Only the member the app calls is provided
 * (EditExpenseActivity, BackupRestoreActivity): a plain GET_CONTENT intent for any openable file.
 * Not to be confused with the app's own com.norvivo.expenses.model.FileUtils.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Intent;

public class FileUtils
{
	private FileUtils()
	{
	}

	/**
	 * @return an ACTION_GET_CONTENT intent for any MIME type, limited to openable
	 *         content. Callers wrap it in Intent.createChooser and start it for a result.
	 */
	public static Intent createGetContentIntent()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}
}
