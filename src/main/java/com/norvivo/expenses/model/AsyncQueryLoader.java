package com.norvivo.expenses.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs one SQLiteDatabase.query in the background and keeps the cursor, so a restart can hand it
 * back without querying again. The loader owns its cursors, as CursorLoader does: callers only
 * swap or read them, and the loader closes each one when a newer one replaces it, when a load is
 * cancelled and when the loader is reset.
 */
public class AsyncQueryLoader extends AsyncTaskLoader<Cursor> {
	private SQLiteDatabase database;
	
	private boolean distinct;
	private String table;
	private String[] columns;
	private String selection;
	private String[] selectionArgs;
	private String groupBy;
	private String having;
	private String orderBy;
	private String limit;
	
	protected Cursor cachedResult=null;
	
	public AsyncQueryLoader(Context context, SQLiteDatabase db) {
		super(context);
		database = db;
	}
	
	/**
	 * Takes the parameters of SQLiteDatabase.query. Must be called before the first load. It only
	 * stores the query, so it may also be called after a reset.
	 */
	public void setNewQuery(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		this.distinct = distinct;
		this.table = table;
		this.columns = columns;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
		this.limit = limit;
	}

	@Override
	public Cursor loadInBackground() {
		// An empty result is a cursor with a count of 0, never null.
		Cursor cursor = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		try {
			// getCount fills the cursor window here, off the UI thread.
			cursor.getCount();
		} catch (RuntimeException e) {
			cursor.close();
			throw e;
		}
		return cursor;
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	public void onCanceled(Cursor result) {
		// A cancelled result is never delivered, so nobody else will close it.
		if(result != null && !result.isClosed()) {
			result.close();
		}
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if(cachedResult != null && !cachedResult.isClosed()) {
			cachedResult.close();
		}
		cachedResult = null;
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Reloads when the content has changed or nothing is cached; otherwise it redelivers the
		// cached cursor.
		if(takeContentChanged() || cachedResult == null) {
			forceLoad();
		} else {
			deliverResult(cachedResult);
		}
	}

	@Override
	public void deliverResult(Cursor data) {
		if(isReset()) {
			if(data != null) {
				data.close();
			}
			return;
		}
		// The result is cached even while stopped, but delivered only when started.
		Cursor oldCursor = cachedResult;
		cachedResult = data;
		if(isStarted()) {
			super.deliverResult(data);
		}
		// The replaced cursor is closed only after the new one has been handed over.
		if(oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}
}
