/*
 * Content provider that starts the camera library, then uses the base provider's setup with a
 * SQLite database holding one table named tutk. Its two static methods read every device row whose
 * type is "camera" through the content resolver. For each row they open a camera session using the
 * upper-cased "sn" value and register a listener. That listener writes an "online" flag back to
 * the same device row, then unregisters itself and disconnects. updateCameraStatus runs only while
 * Util.isNetworkConnected reports a connection; updateCameraStatus2 runs without that check and
 * also logs each row before connecting.
 */
package com.dortevex.life.tutk;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.util.Log;

import com.dortevex.life.core.BaseContentProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.util.Util;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.ArrayList;
import java.util.List;

public class TUTKProvider extends BaseContentProvider {

	private List<TUTKCamera> cameraList = new ArrayList<TUTKCamera>();

	@Override
	public boolean onCreate() {
		// The camera library is initialised before the base provider's own onCreate runs.
		Camera.init();
		return super.onCreate();
	}

	/**
	 * Runs without a network check. It returns as soon as the cursor has been walked; the
	 * per-camera listeners report later through their callbacks.
	 */
	public static void updateCameraStatus2(final Context context) {
		Cursor c = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "type=?", new String[]{"camera"}, null);
		while (c.moveToNext()) {
			// The first column of each row is used as the row id, and that id is appended to
			// DeviceMetaData.CONTENT_URI for the later update.
			final long id = c.getLong(0);
			// The serial is upper-cased before connecting, so a stored value such as "abc123"
			// connects as "ABC123".
			final String uid = c.getString(c.getColumnIndex("sn")).toUpperCase();
			Log.e("tag", uid + ",resultCode=" + id);
			final Camera camera = new Camera();
			camera.connect(uid);
			camera.registerIOTCListener(new IRegisterIOTCListener() {
				@Override
				public void receiveSessionInfo(Camera camera, int resultCode) {
					Log.e("tag", uid + ",resultCode=" + resultCode);
					ContentValues values = new ContentValues();
					// Codes 0 and 1 change nothing and leave the listener and connection in place,
					// waiting for a later session callback. Code 2 stores online=true. Any other
					// code stores online=false.
					switch (resultCode) {
						case 0:
						case 1:
							break;
						case 2:
							values.put("online", true);
							context.getContentResolver().update(ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id), values, null, null);
							// Once a status is written, the listener removes itself and the
							// session is closed. Any exception from disconnect is swallowed, so
							// the row update already made stands.
							camera.unregisterIOTCListener(this);
							try {
								camera.disconnect();
							} catch (Exception e) {
							}
							break;
						default:
							values.put("online", false);
							context.getContentResolver().update(ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id), values, null, null);
							camera.unregisterIOTCListener(this);
							try {
								camera.disconnect();
							} catch (Exception e) {
							}
							break;
					}
				}

				@Override
				public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber, int frameCount, int incompleteFrameCount) {
				}

				@Override
				public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
				}

				@Override
				public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
				}

				@Override
				public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
				}

				@Override
				public void receiveExtraInfo(Camera camera, int avChannel, int eventType, int recvFrame, int dispFrame) {
				}
			});
		}
		// Closing the cursor does not affect the listeners, because each one captured its own id,
		// uid and context as final locals.
		c.close();
	}


	/**
	 * Does nothing at all when Util.isNetworkConnected is false, so no row is marked offline in
	 * that case.
	 */
	public static void updateCameraStatus(final Context context) {
		if (Util.isNetworkConnected(context)) {
			Cursor c = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "type=?", new String[]{"camera"}, null);
			while (c.moveToNext()) {
				final long id = c.getLong(0);
				final String uid = c.getString(c.getColumnIndex("sn")).toUpperCase();
				final Camera camera = new Camera();
				camera.connect(uid);
				camera.registerIOTCListener(new IRegisterIOTCListener() {
					@Override
					public void receiveSessionInfo(Camera camera, int resultCode) {
						Log.e("tag", uid + ",resultCode=" + resultCode);
						ContentValues values = new ContentValues();
						// Same result-code handling as updateCameraStatus2: 0 and 1 keep waiting,
						// 2 means online, anything else means offline, and the last two cases tear
						// the session down.
						switch (resultCode) {
							case 0:
							case 1:
								break;
							case 2:
								values.put("online", true);
								context.getContentResolver().update(ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id), values, null, null);
								camera.unregisterIOTCListener(this);
								try {
									camera.disconnect();
								} catch (Exception e) {
								}
								break;
							default:
								values.put("online", false);
								context.getContentResolver().update(ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id), values, null, null);
								camera.unregisterIOTCListener(this);
								try {
									camera.disconnect();
								} catch (Exception e) {
								}
								break;
						}
					}

					@Override
					public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber, int frameCount, int incompleteFrameCount) {
					}

					@Override
					public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
					}

					@Override
					public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
					}

					@Override
					public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
					}

					@Override
					public void receiveExtraInfo(Camera camera, int avChannel, int eventType, int recvFrame, int dispFrame) {
					}
				});
			}
			c.close();
		}
	}

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		// Called by the base provider to obtain the database helper; each call returns a new
		// helper for "tutk.db".
		return new TUTKSQLiteOpenHelper(getContext());
	}

	class TUTKSQLiteOpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "tutk.db";
		private static final int DATABASE_VERSION = 1;

		public TUTKSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// jid is UNIQUE, so a second row with the same jid fails to insert. sn uses COLLATE
			// NOCASE, so lookups by serial match regardless of letter case.
			String sql = "CREATE TABLE IF NOT EXISTS tutk(" +
					BaseColumns._ID     + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					"jid TEXT UNIQUE," +
					"sn TEXT COLLATE NOCASE," +
					"dId TEXT," +
					"cId TEXT," +
					"cNo INTEGER," +
					"cName TEXT," +
					"status INTEGER," +
					"shared INTEGER," +
					"encrypt  INTEGER," +
					"pic  TEXT" +
					")";
			db.execSQL(sql);
		}

		/**
		 * The body is empty, so raising DATABASE_VERSION would leave an existing table unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}
}
