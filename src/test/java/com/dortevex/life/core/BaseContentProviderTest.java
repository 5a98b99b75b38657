/*
 * Checks BaseContentProvider through a provider over a one-table SQLite database. Rows are
 * inserted through a ContentResolver, and an observer is registered on one row's Uri. Updates and
 * deletes by selection must notify that row's own Uri, while a row Uri narrows any selection.
 */
package com.dortevex.life.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseContentProviderTest {
	private static final Uri TABLE = Uri.parse("content://test.base/t");

	public static class TestProvider extends BaseContentProvider {
		@Override
		protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
			// A null database name makes SQLiteOpenHelper keep the table in memory, so each
			// provider built here starts with an empty table.
			return new SQLiteOpenHelper(getContext(), null, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// The UNIQUE jid makes the repeated insert fail, and AUTOINCREMENT gives the
					// first row id 1.
					db.execSQL("CREATE TABLE t(_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT UNIQUE, name TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
	}

	/** Writes by selection reach observers of the exact row Uri; a row Uri narrows the selection. */
	@Test
	public void writesNotifyTheRowsTheyTouch() {
		ProviderInfo info = new ProviderInfo();
		info.authority = "test.base";
		Robolectric.buildContentProvider(TestProvider.class).create(info);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		final List<Uri> changes = new ArrayList<Uri>();

		ContentValues values = new ContentValues();
		values.put("jid", "a@localhost");
		Uri a = resolver.insert(TABLE, values);
		assertEquals(ContentUris.withAppendedId(TABLE, 1), a);
		assertNull(resolver.insert(TABLE, values));
		values.put("jid", "b@localhost");
		Uri b = resolver.insert(TABLE, values);

		// With notifyForDescendants false, this observer hears only the exact Uri of row a.
		resolver.registerContentObserver(a, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changes.add(uri);
			}
		});
		values = new ContentValues();
		values.put("name", "A");
		assertEquals(1, resolver.update(TABLE, values, "jid=?", new String[] { "a@localhost" }));
		// Row b's Uri adds b's id to jid=a, so no row matches and nothing is notified.
		assertEquals(0, resolver.update(b, values, "jid=?", new String[] { "a@localhost" }));
		Cursor c = resolver.query(a, null, "name=?", new String[] { "A" }, null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(2, resolver.delete(TABLE, null, null));
		// One change comes from the update and one from the delete, both for a; the deletion of b
		// goes to a Uri nobody observes.
		assertEquals(Arrays.asList(a, a), changes);
	}
}
