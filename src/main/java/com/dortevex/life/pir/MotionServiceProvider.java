/*
 * Provider that owns the Motion table for the listed sensor models and keeps it in step with
 * device events from the XMPP connection. A Motion status change upserts fire and timestamp in the
 * sensor's row by jid, mirrors a status text into the device table, and on fire posts a local
 * notification when GCM is not supported. Connecting resets every row, and going offline resets
 * that sensor's row to not fired. MotionSQLiteOpenHelper creates the table with jid unique, so
 * each sensor has at most one row.
 */
package com.dortevex.life.pir;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.R;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.gcm.GCMClient;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class MotionServiceProvider extends DeviceServiceProvider {

	@Override
	public List<String> getSupportModel() {
		List<String> models = new ArrayList<String>();
		models.add("jd-pir01");
		models.add("jd-rfpir01");
		models.add("jd-wfpir01");
		return models;
	}

	@Override
	protected void onDeviceOnline(XMPPConnection connection, String bareJid, String model, String version) {

	}

	@Override
	public void onConnectedServer(XMPPConnection connection) {
		// With no selection, every row is set to not fired with timestamp 0 on each server
		// connection, so earlier alarms are cleared until fresh status arrives.
		ContentValues values = new ContentValues();
		values.put(MotionMedaData.FIRE, false);
		values.put(MotionMedaData.TIMESTAMP, 0);
		this.update(MotionMedaData.CONTENT_URI, values, null, null);
	}
	
	@Override
	protected void onDeviceStatusChange(XMPPConnection connection , String bareJid, IoTService service, String model, String version) {
		// Only services named Motion, in any letter case, are handled; any other service is
		// ignored.
		if(MotionService.NAME.equalsIgnoreCase(service.getServiceName())){
			MotionService motion = new MotionService(service);
			ContentValues values = new ContentValues();
			values.put(MotionMedaData.FIRE, motion.isFire());
			values.put(MotionMedaData.TIMESTAMP, motion.getTimestamp());
			// Upsert by jid: an existing row is updated through its id URI and the device status
			// text is refreshed only if a row changed; otherwise a new row with jid is inserted
			// and the status text is set.
			Cursor c = this.query(MotionMedaData.CONTENT_URI, null, "jid=?", new String[]{bareJid}, null);
			if(c.moveToFirst()){
				long id = c.getLong(c.getColumnIndex("_id"));
				int count = this.update(ContentUris.withAppendedId(MotionMedaData.CONTENT_URI,id), values, null, null);
				if(count>0){
					this.updateDeviceStatusDescription(bareJid, motion);
				}
			}else{
				values.put(MotionMedaData.JID, bareJid);
				this.insert(MotionMedaData.CONTENT_URI, values);
				this.updateDeviceStatusDescription(bareJid, motion);
			}
			c.close();
			
			if(motion.isFire()){
				// A fire event looks up the device's name in the device table; a notification is
				// posted only when that row exists and GCM is not supported.
				c = this.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{bareJid}, null);
				if(c.moveToFirst()){
					if(!GCMClient.getInstance(this.getContext()).isSupportGCM()){
						this.sendNotification(c.getString(c.getColumnIndex("name")),this.getString(R.string.device_motion_fire));
					}
				}
				c.close();
			}
		}
	}

	@Override
	protected void sendDeviceMessage(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
		if(MotionService.NAME.equalsIgnoreCase(service.getServiceName())){
			// Posts the same fire notification as onDeviceStatusChange but writes neither table.
			MotionService motion = new MotionService(service);
			
			if(motion.isFire()){
				Cursor c = this.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{bareJid}, null);
				if(c.moveToFirst()){
					if(!GCMClient.getInstance(this.getContext()).isSupportGCM()){
						this.sendNotification(c.getString(c.getColumnIndex("name")),this.getString(R.string.device_motion_fire));
					}	
				}
				c.close();
			}
		}
	}
	
	private void sendNotification(String name,String message) {
		// Tapping the notification opens HomeActivity. The id is the current time cast to int, so
		// notifications posted at different milliseconds get different ids and stack instead of
		// replacing each other.
		Intent homeIntent= new Intent(this.getContext(),HomeActivity.class);
        PendingIntent pIntent=PendingIntent.getActivity(getContext(), 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification noti=new Notification.Builder(getContext())
        .setContentTitle(name)
        .setContentText(message)
        .setSmallIcon(R.drawable.ic_device_pir_online)
        .setContentIntent(pIntent).build();
        NotificationManager mNotificationManager=(NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify((int) System.currentTimeMillis(), noti);
	}
	
	/**
	 * Writes the fire or normal text and the event timestamp into status_desc and status_stamp of
	 * the device-table row with this jid.
	 */
	protected void updateDeviceStatusDescription(String bareJid,MotionService motion) {
		String desc;
		if(motion.isFire()){
			desc = this.getString(R.string.device_motion_fire);
		}else{
			desc = this.getString(R.string.device_motion_normal);
		}
		ContentValues values = new ContentValues();
		values.put("status_desc", desc);
		values.put("status_stamp", motion.getTimestamp());
		this.getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{bareJid});
	}

	@Override
	protected void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {
		// Resets only this sensor's row; the widget also shows no fire while a sensor is offline.
		ContentValues values = new ContentValues();
		values.put(MotionMedaData.FIRE, false);
		values.put(MotionMedaData.TIMESTAMP, 0);
		this.update(MotionMedaData.CONTENT_URI, values, "jid=?",new String[]{bareJid});
	}
	
	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new MotionSQLiteOpenHelper(this.getContext());
	}

	class MotionSQLiteOpenHelper extends SQLiteOpenHelper {
		
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "Motion.db";

		public MotionSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// jid UNIQUE keeps one row per sensor, which the jid lookups rely on; fire holds 1
			// when fired, which the activity and widget compare against.
			String sql = "CREATE TABLE IF NOT EXISTS Motion(" 
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "jid TEXT UNIQUE,"
							+ "fire INTEGER," 
							+ "timestamp  INTEGER)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and all stored state before recreating it.
			db.execSQL("drop table if exists Motion;");
			this.onCreate(db);
		}
	}
}
