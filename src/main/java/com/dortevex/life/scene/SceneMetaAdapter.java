/*
 * Binds scene rows from a cursor to list items: the name and description go to two text views, and
 * the icon view gets a picture chosen from a device linked to the scene. For the icon, the binder
 * takes the scene id from the cursor, looks up that scene's first if_service row to get a device
 * jid, then queries the device provider for that jid's model. Each icon bind therefore runs two
 * provider queries.
 */
package com.dortevex.life.scene;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.widget.CircularImageView;

import java.util.ArrayList;

public class SceneMetaAdapter extends SimpleCursorAdapter {

	/**
	 * _ID is mapped to the icon view so that the binder is called for that view. The icon case
	 * reads the scene id from cursor column 0 rather than from columnIndex, so the cursor should
	 * have _ID first.
	 */
	private static final String[] from = new String[] { SceneMetaData._ID,
			SceneMetaData.NAME, SceneMetaData.DESCRIPTION };
	private static final int[] to = new int[] { R.id.iconImageView,
			R.id.titleTextView, R.id.detailTextView };

	private Context mContext;

	public SceneMetaAdapter(Context context, Cursor c) {
		this(context, R.layout.item_scene, c, from, to);
	}

	public SceneMetaAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
		// The binder is installed by both constructors. Because setViewValue returns true for
		// every view, SimpleCursorAdapter's default binding never runs.
		setViewBinder(new SceneViewBinder());
	}

	private String queryDeviceModelByJid(String jid) {
		String model = null;

		Cursor c = mContext.getContentResolver().query(
				DeviceMetaData.CONTENT_URI,
				new String[] { "model" }, "jid=?",
				new String[] { jid }, null);
		if (c.moveToFirst()) {
			model = c.getString(c.getColumnIndex("model"));
		}

		c.close();
		return model;
	}
	private String queryIfService(long id) {
		String jid = null;

		Cursor c = mContext.getContentResolver().query(
				SceneMetaData.IF_SERVICE_CONTENT_URI, null, SceneMetaData.SCENE_ID + "=" + id,
				null, null);
		// Only the first matching row is used, so a scene with several if_service rows shows the
		// icon for whichever row the provider returns first.
		if (c.moveToFirst()) {
			jid = c.getString(c.getColumnIndex(SceneMetaData.IF_JID));
		}
		c.close();
		return jid;
	}
	class SceneViewBinder implements ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			switch (view.getId()) {
			case R.id.titleTextView:
			case R.id.detailTextView:
				TextView textView = (TextView) view;
				textView.setText(cursor.getString(columnIndex));
				break;
			case R.id.iconImageView:
				CircularImageView imageView = (CircularImageView) view;
				ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

				String jid = queryIfService(cursor.getLong(0));
				String model = queryDeviceModelByJid(jid);
				// A null model, from a missing if_service row or a missing device row, falls back
				// to the generic scene icon.
				if (model == null) {
					bitmaps.add(BitmapFactory.decodeResource(mContext
							.getResources(), R.drawable.ic_scene_icon));
				} else {
					// Gateway scenes are shown with the door sensor icon
					if ("SMARTGATEWAY01".equalsIgnoreCase(model)) {
						bitmaps.add(BitmapFactory.decodeResource(mContext
								.getResources(),
								DeviceUtil.getDeviceIcon("DOORSENSOR01")));
					} else {
						bitmaps.add(BitmapFactory.decodeResource(mContext
								.getResources(), DeviceUtil.getDeviceIcon(model)));
					}
				}

				imageView.setImageBitmaps(bitmaps);
				break;
			}

			return true;
		}

	}
}
