/*
 * Holds the content URIs and column names for the scene content provider: the device_scene table
 * of scenes, the then_service and if_service tables, and an event path. Scene rows use the _ID
 * column from BaseColumns, which if_service rows reference through scene_id.
 */
package com.dortevex.life.scene;

import android.net.Uri;
import android.provider.BaseColumns;

public class SceneMetaData implements BaseColumns {

	public static final String AUTHORITY = "com.dortevex.jdsmart.scene.provider";

	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	public static final String TABLE_NAME = "device_scene";
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
	
	public static final String NAME = "name";
	public static final String CREATETIME = "createTime";
	public static final String DESCRIPTION = "description";
	public static final String TIMESTAMP = "timestamp";
	public static final String UUID = "uuid";
	public static final String CREATER = "creater";
	public static final String TIGGER_TYPE = "tiggerType";
	
	/**
	 * THEN_SERVICE and IF_SREVICE share the column name "service", and the two service-name
	 * constants share "service_name". They are told apart only by the table URI they are queried
	 * through.
	 */
	public static final String THEN_SERVICE_TABLE = "then_service";
	public static final Uri THEN_SERVICE_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, THEN_SERVICE_TABLE);
	public static final String THEN_JID = "then_jid";
	public static final String THEN_SERVICE_NAME = "service_name";
	public static final String THEN_SERVICE = "service";
	
	public static final String EVEN = "event";
	public static final Uri EVENT_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, EVEN);
	public static final String IF_SERVICE_TABLE = "if_service";
	public static final Uri IF_SERVICE_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, IF_SERVICE_TABLE);
	public static final String IF_SREVICE = "service";
	public static final String IF_SREVICE_NAME = "service_name";
	public static final String IF_JID = "if_jid";
	public static final String SCENE_ID = "scene_id";
}
