/*
 * Shows the accessories of one gateway device, whose record mDevice comes from the
 * MainDeviceActivity base class, and keeps the list live through a content observer that
 * re-queries on every change to the accessory provider. Tapping a type-26 row opens the
 * door-sensor screen with the accessory row id, and the menu button opens DeviceInfoActivity.
 * After confirmation, a long press removes the accessory from the server's private-data list in
 * the background and sends a delete to the gateway through GatewayService. It also deletes the
 * local row and asks for removal of scene triggers that use the accessory. The cursor adapter is
 * built in onCreate, swapped by the observer and closed in onDestroy.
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
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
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

public class GatewayActivity extends MainDeviceActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Matched to the view ids below by position: name to the name view, type to the icon, detail
	 * to the message.
	 */
	private static final String[] from = new String[] { "name",
			"type", "detail" };

	private static final int[] to = new int[] { R.id.name, R.id.icon,
			R.id.message };
	/**
	 * ORDER BY clause: grouped by type, then by name.
	 */
	private static final String SORT_ORDER = "type,name";
	private SimpleCursorAdapter mCursorAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRightButtonText(R.string.action_menu);
		// mDevice is read right after super.onCreate, so the base class must have set it by then.
		setTitle(mDevice.getName());
		setContentView(R.layout.activity_gateway);

		mCursorAdapter = new SimpleCursorAdapter(this, R.layout.item_device,
				getCursor(), from, to);
		// Returning true from every branch stops the adapter's default binding, which lets the
		// type column drive an icon.
		mCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				switch (view.getId()) {
				case R.id.name:
					TextView name = (TextView) view;
					name.setText(cursor.getString(columnIndex));
					return true;
				case R.id.icon:
					ImageView icon = (ImageView) view;
					switch (cursor.getInt(columnIndex)) {
					// Only type 26 sets an image; other types clear the ImageView.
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

		// The observer is a field declared further down, but field initializers run during
		// construction, so it already exists here; descendant URIs are included, so single-row
		// changes refresh too.
		getContentResolver().registerContentObserver(
				AccessoryMetaData.CONTENT_URI, true, mDevicesObserver);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mDevicesObserver);
		// Closes whichever cursor the adapter holds last; replaced ones were closed by
		// changeCursor.
		mCursorAdapter.getCursor().close();
	}

	/**
	 * The Handler ties onChange to the creating thread, so the adapter is updated there;
	 * changeCursor closes the cursor it replaces.
	 */
	private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			mCursorAdapter.changeCursor(getCursor());
		}

	};

	@Override
	public void onDeviceInfoChange(Device device) {
		// Ignores the passed device and re-reads mDevice, so the title follows mDevice's name.
		setTitle(mDevice.getName());
	}

	private Cursor getCursor() {
		// Only rows whose jid equals this gateway's jid.
		return getContentResolver().query(AccessoryMetaData.CONTENT_URI, null,
				"jid=?", new String[] { mDevice.getJid() },
				SORT_ORDER);
	}

	@Override
	protected void onRightButtonClick(View v) {
		Intent intent = new Intent(this, DeviceInfoActivity.class);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor c = (Cursor) parent.getAdapter().getItem(position);
		// Only the accessory row id is passed; no device id extra is added here.
		switch (c.getInt(c.getColumnIndex("type"))) {
		case 26:
			Intent intent = new Intent(this, AccessoryDoorSensorActivity.class);
			intent.putExtra("com.dortevex.EXTRA_ACCESSSORY_ID", id);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		XMPPConnection connection = LifeKit.getConnection();
		// An unconsumed long press with no dialog: removal needs a connected, authenticated
		// session.
		if (!connection.isConnected() || !connection.isAuthenticated()) {
			return false;
		}
		Cursor c = (Cursor) parent.getAdapter().getItem(position);
		// aid is the gateway-side accessory id used for the server list, the gateway command and
		// scenes; id, the row id, is used only for the local delete.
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
										// Matches on the gateway UDID equal to the localpart of
										// this device's jid plus the same id; for example jid
										// abc@host with aid 3 matches UDID abc, id 3.
										if (item.getGatewayUDID().equals(
												XmppStringUtils.parseLocalpart(mDevice
														.getJid()))
												&& item.getId() == aid) {
											final MyProgressDialog progressDialog = MyProgressDialog
													.show(GatewayActivity.this);
											// Blocking XMPP calls run off the UI thread, and the
											// progress dialog is closed on the UI thread after
											// success or a caught exception alike.
											runOnBackgroundThread(new Runnable() {

												@Override
												public void run() {
													final PrivateDataManager manager = PrivateDataManager
															.getInstanceFor(connection);
													try {
														// Edits a fresh copy fetched from the server, saves
														// it back, then makes it the cached list.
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
											// Only the first matching item is processed.
											break;
										}
									}
								}

								// Runs without waiting for the background task, and even when no
								// cached item matched, so these three steps happen on every
								// confirmation.
								GatewayService.Item item = new GatewayService.Item();
								item.setId(aid);
								item.setType(type);
								GatewayService gateway = new GatewayService(
										mDevice.getJid());
								gateway.delete(item);

								// This delete fires the observer, which reloads the list.
								getContentResolver()
										.delete(ContentUris
												.withAppendedId(
														AccessoryMetaData.CONTENT_URI,
														id), null, null);
								deleteSceneIfHasAccessory(mDevice.getJid(), aid);

							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
		return true;
	}

	/**
	 * For each condition service of this jid whose parsed XML id equals aid, it finds the scene by
	 * scene_id and requests removal of its trigger by uuid. For example, a service parsing to id 3
	 * in scene 12 with aid 3 sends scene 12's uuid. Rows whose XML fails to parse are logged and
	 * skipped.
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
	 * Builds a set IQ with one event item of type remove for the uuid and sends it only when
	 * authenticated; the empty callbacks discard both the reply and any error.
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
