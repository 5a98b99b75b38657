/*
 * Lists every accessory row from the accessory content provider, across all gateways, sorted by
 * type and then name, and keeps the list live by re-querying whenever that provider reports a
 * change. Tapping a type-26 row opens the door-sensor screen with two ids: the owning device's row
 * id, found by matching jid, and the accessory row id. After confirmation, a long press removes
 * the accessory in three places: the gateway's private-data list on the XMPP server (in the
 * background), the gateway itself through GatewayService, and the local provider. It then asks for
 * removal of any scene whose condition uses that accessory. The one cursor adapter is created in
 * onCreate, swapped by the observer and closed in onDestroy.
 */
package com.dortevex.life.gateway;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.DeviceTigger;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.scene.SceneMetaData;
import com.dortevex.life.widget.MyProgressDialog;

import java.io.IOException;
import java.util.UUID;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParserException;

public class GatewayAccessorysActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Column names and view ids pair up by position: name goes to R.id.name, type to R.id.icon and
	 * detail to R.id.message, so the binder below knows which column it is handed by the view it
	 * gets.
	 */
	private static final String[] from = new String[] { "name",
			"type", "detail" };

	private static final int[] to = new int[] { R.id.name, R.id.icon,
												R.id.message };
	/**
	 * Used as the query's ORDER BY, so rows group by accessory type and are alphabetical by name
	 * within a type.
	 */
	private static final String SORT_ORDER = "type,name";
	private SimpleCursorAdapter mCursorAdapter;

	/**
	 * Built with a Handler on the thread that creates the activity, so onChange runs there and may
	 * touch the adapter; changeCursor swaps in a fresh query and closes the previous cursor,
	 * leaving only the newest one open.
	 */
	private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			mCursorAdapter.changeCursor(getCursor());
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra("com.dortevex.EXTRA_NAME"));

		mCursorAdapter = new SimpleCursorAdapter(this,
				R.layout.item_device, getCursor(), from, to);
		// Every branch returns true, so SimpleCursorAdapter never applies its default binding and
		// the type column becomes an icon rather than text.
		mCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				switch (view.getId()) {
				case R.id.name:
					TextView name = (TextView) view;
					name.setText(cursor.getString(columnIndex));
					return true;
				case R.id.icon:
					ImageView icon = (ImageView) view;
					switch (cursor.getInt(columnIndex)) {
					// Only type 26 sets an image; for any other type the ImageView is cleared.
					case 26:
						icon.setImageResource(R.drawable.ic_device_doorsensor_online);
						break;
					default:
						icon.setImageDrawable(null);
						break;
					}
					return true;
				case R.id.message:
					TextView message = (TextView) view;
					message.setText(cursor.getString(columnIndex));
					return true;
				}
				return true;
			}
		});

		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);

		listView.setAdapter(mCursorAdapter);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		// notifyForDescendants is true, so a change reported on a child URI of the accessory
		// table, such as one deleted row, also triggers a re-query.
		getContentResolver().registerContentObserver(
				AccessoryMetaData.CONTENT_URI, true, mDevicesObserver);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mDevicesObserver);
		// Only the cursor the adapter holds now needs closing; earlier ones were closed by
		// changeCursor.
		mCursorAdapter.getCursor().close();
	}

	/**
	 * No selection, so accessories of every gateway appear in one list.
	 */
	private Cursor getCursor() {
		return getContentResolver().query(AccessoryMetaData.CONTENT_URI, null,
				null, null, SORT_ORDER);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item is the shared cursor moved to the tapped position, so the columns read
		// here belong to that row.
		Cursor c = (Cursor) parent.getAdapter().getItem(position);
		String jid = c.getString(c.getColumnIndex("jid"));
		// Falls back to 0 when no device row has this jid, and that 0 is then passed on as the
		// device id.
		long deviceId = queryDeviceIdByJid(jid);
		switch (c.getInt(c.getColumnIndex("type"))) {
		case 26:
			Intent intent = new Intent(this, AccessoryDoorSensorActivity.class);
			intent.putExtra("com.dortevex.EXTRA_ID", deviceId);
			intent.putExtra("com.dortevex.EXTRA_ACCESSSORY_ID", id);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Takes the _id of the first device row whose jid matches; with several matches the provider's
	 * row order decides.
	 */
	private long queryDeviceIdByJid(String jid) {
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
				"jid=?", new String[] { jid }, null);
		long id = 0;
		if (c.moveToFirst()) {
			id = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		return id;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		XMPPConnection connection = LifeKit.getConnection();
		// Returning false without a dialog leaves the long press unconsumed, so nothing can be
		// removed while offline or unauthenticated.
		if (!connection.isConnected() || !connection.isAuthenticated()) {
			return false;
		}
		final Cursor c = (Cursor) parent.getAdapter().getItem(position);
		final String jid = c.getString(c.getColumnIndex("jid"));
		// aid is the accessory's id on its gateway and is what the server list, the gateway
		// command and the scene lookup match on; id, the provider row id, is used only for the
		// local delete.
		final int aid = c.getInt(c.getColumnIndex("aid"));
		final int type = c.getInt(c.getColumnIndex("type"));
			new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_titile_remove_device_message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AccessoryData accessorys = GatewayProvider
											.getAccessorys();
									if (accessorys != null) {
										for (final AccessoryData.Item item : accessorys
												.getItems()) {
											// An item matches when its gateway UDID equals the
											// localpart of the row's jid and its id equals aid;
											// for example jid abc@host with aid 3 matches UDID
											// abc, id 3.
											if (item.getGatewayUDID().equals(
													XmppStringUtils.parseLocalpart(jid))
													&& item.getId() == aid) {
												final MyProgressDialog progressDialog = MyProgressDialog
														.show(GatewayAccessorysActivity.this);
												// The private-data round trip blocks, so it runs off
												// the UI thread; the progress dialog is dismissed on
												// the UI thread whether the update succeeded or hit
												// one of the caught exceptions.
												runOnBackgroundThread(new Runnable() {

													@Override
													public void run() {
														final PrivateDataManager manager = PrivateDataManager
																.getInstanceFor(connection);
														try {
															// Fetches the current list from the server instead
															// of editing the cached copy, removes the item,
															// writes the list back, then replaces the cache with
															// it.
															AccessoryData accessoryData = (AccessoryData) manager
																	.getPrivateData(
																			"accessorys",
																			"urn:xmpp:iot:gateway:accessory");
															accessoryData
																	.removeItem(item);
															manager.setPrivateData(accessoryData);
															GatewayProvider
																	.setAccessorys(accessoryData);

														} catch (SmackException.NoResponseException e) {
															e.printStackTrace();
														} catch (XMPPException.XMPPErrorException e) {
															e.printStackTrace();
														} catch (SmackException.NotConnectedException e) {
															e.printStackTrace();
														}
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																progressDialog
																		.dismiss();
															}
														});
													}
												});
												// Stops at the first matching item.
												break;
											}
										}
									}

									// Runs as soon as the background task is started, without
									// waiting for it, and also when no cached item matched, so the
									// gateway delete, the local row delete and scene cleanup
									// happen on every confirmation.
									GatewayService.Item item = new GatewayService.Item();
									item.setId(aid);
									item.setType(type);
									GatewayService gateway = new GatewayService(
											jid);
									gateway.delete(item);

									// Deleting the row notifies the observer, which re-queries and
									// redraws the list.
									getContentResolver()
											.delete(ContentUris
													.withAppendedId(
															AccessoryMetaData.CONTENT_URI,
															id), null, null);
									deleteSceneIfHasAccessory(jid, aid);

								}
							}).setNegativeButton(android.R.string.cancel, null)
					.show();
			return true;
	}

	/**
	 * Scans the condition services for this gateway jid and parses each service's XML. When the
	 * parsed id equals aid, it looks up the owning scene by scene_id and asks for that scene's
	 * trigger to be removed by uuid. For example, a row with scene_id 12 whose service parses to
	 * id 3 matches aid 3, so scene 12's uuid is sent. A row whose XML fails to parse is logged and
	 * skipped, and the scan goes on.
	 */
	private void deleteSceneIfHasAccessory(String jid, int aid) {
		Cursor c = getContentResolver().query(SceneMetaData.IF_SERVICE_CONTENT_URI, null, "if_jid=?", new String[]{jid}, null);
		while (c.moveToNext()) {
			try {
				if (IoTService.parseXMLString(c.getString(c
						.getColumnIndex("service"))).getInt("id") == aid) {
					long id = c.getLong(c.getColumnIndex("scene_id"));
					Cursor sCursor = getContentResolver().query(SceneMetaData.CONTENT_URI, null, "_id=" + id, null, null);
					if (sCursor.moveToFirst()) {
						String uuid = sCursor.getString(sCursor.getColumnIndex("uuid"));
						removeSence(uuid);
					}
					sCursor.close();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		c.close();
	}

	/**
	 * Sends one set IQ holding a single event trigger item marked remove for the scene uuid, only
	 * while authenticated; both callbacks are empty, so the reply and any error are ignored.
	 * UUID.fromString throws IllegalArgumentException for text not in UUID form.
	 */
	private void removeSence(String uuid) {
		DeviceTigger tigger = new DeviceTigger();
		tigger.setType(IQ.Type.set);
		DeviceTigger.Item item = new DeviceTigger.Item();
		item.setUUID(UUID.fromString(uuid));
		item.setTiggerType(DeviceTigger.TiggerType.event);
		item.setItemType(DeviceTigger.ItemType.remove);
		tigger.addItem(item);
		XMPPConnection connection = LifeKit.getConnection();
		if (connection.isAuthenticated()) {
			try {
				connection.sendIqWithResponseCallback(tigger,
						new StanzaListener() {

							@Override
							public void processPacket(Stanza packet)
									throws SmackException.NotConnectedException {
							}
						}, new ExceptionCallback() {

							@Override
							public void processException(Exception exception) {
							}
						});
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}
}
