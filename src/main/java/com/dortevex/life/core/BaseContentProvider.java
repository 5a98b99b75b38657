/*
 * Maps content Uris onto SQLite tables: the first path segment names the table and an optional
 * second segment picks a row by _id, which where and whereArgs fold into the caller's selection.
 * The subclass supplies the open helper in onCreate, and query, insert, update and delete all go
 * through it. Before an update or delete, rows collects the _ids the selection matches, so that
 * after a write that changed anything notifyChange can tell observers of the table and of each of
 * those rows.
 */
package com.dortevex.life.core;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table-per-path provider over a SQLiteOpenHelper: content://authority/&lt;table&gt;[/&lt;_id&gt;].
 * Every write notifies the table Uri and the Uri of each row it touched.
 */
public abstract class BaseContentProvider extends ContentProvider {
	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Only the helper is made here; SQLiteOpenHelper opens the database on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = onCreateSQLiteOpenHelper();
		return true;
	}

	protected abstract SQLiteOpenHelper onCreateSQLiteOpenHelper();

	public ContentResolver getContentResolver() {
		return getContext().getContentResolver();
	}

	private static Uri tableUri(Uri uri) {
		return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).appendPath(uri.getPathSegments().get(0)).build();
	}

	private static boolean isRow(Uri uri) {
		// Any second path segment counts as a row id; segments after it are ignored.
		return uri.getPathSegments().size() > 1;
	}

	private static String where(Uri uri, String selection) {
		if (!isRow(uri)) {
			return selection;
		}
		// The row condition comes first and the caller's selection is bracketed, so an OR inside
		// it cannot widen the _id limit; e.g. "name=?" becomes "_id=? AND (name=?)".
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] args) {
		if (!isRow(uri)) {
			return args;
		}
		// The id goes first, to match the leading _id=? from where, and the caller's args follow
		// in order; row 7 with {"x"} gives {"7", "x"}.
		String[] all = new String[args == null ? 1 : args.length + 1];
		all[0] = uri.getPathSegments().get(1);
		if (args != null) {
			System.arraycopy(args, 0, all, 1, args.length);
		}
		return all;
	}

	/** Row Uris of the rows the selection matches now, so they can be told after the write. */
	private List<Uri> rows(SQLiteDatabase db, Uri uri, String selection, String[] args) {
		List<Uri> rows = new ArrayList<Uri>();
		// Read before the write, since after a delete the rows are gone and after an update the
		// selection may no longer match them.
		Cursor c = db.query(uri.getPathSegments().get(0), new String[] { "_id" }, where(uri, selection), whereArgs(uri, args), null, null, null);
		while (c.moveToNext()) {
			rows.add(ContentUris.withAppendedId(tableUri(uri), c.getLong(0)));
		}
		c.close();
		return rows;
	}

	private void notifyChange(Uri uri, List<Uri> rows) {
		getContentResolver().notifyChange(tableUri(uri), null);
		for (Uri row : rows) {
			getContentResolver().notifyChange(row, null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mOpenHelper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// A write notifies the table Uri as well as each row Uri, so a cursor on either form is
		// told of changes to its rows.
		c.setNotificationUri(getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return (isRow(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + uri.getAuthority() + "." + uri.getPathSegments().get(0);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any row id in the Uri is ignored; the row is always added to the table named by the
		// first segment.
		long id = mOpenHelper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
		// SQLiteDatabase.insert returns -1 when the row could not be added; then nothing is
		// notified and null is returned.
		if (id == -1) {
			return null;
		}
		Uri row = ContentUris.withAppendedId(tableUri(uri), id);
		notifyChange(uri, Collections.singletonList(row));
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		List<Uri> rows = rows(db, uri, selection, selectionArgs);
		int count = db.update(uri.getPathSegments().get(0), values, where(uri, selection), whereArgs(uri, selectionArgs));
		// A write that matched no row notifies nobody.
		if (count > 0) {
			notifyChange(uri, rows);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		List<Uri> rows = rows(db, uri, selection, selectionArgs);
		int count = db.delete(uri.getPathSegments().get(0), where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri, rows);
		}
		return count;
	}
}
