/*
 * Lists scenes from the scene content provider, oldest createTime first, on a home pager page. A
 * ContentObserver registered only while the fragment is resumed keeps the list current. The add
 * button, the empty view and a tapped row all open SceneActivity, and a tapped row passes its id.
 * A long press asks for confirmation, then sends an XMPP set IQ removing the trigger with that
 * scene's UUID and shows a progress dialog until a reply or an error arrives. The row is not
 * removed here; the list changes only when the provider notifies the observer or on the next
 * resume.
 */
package com.dortevex.life.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.iot.DeviceTigger;
import com.dortevex.life.scene.SceneActivity;
import com.dortevex.life.scene.SceneMetaAdapter;
import com.dortevex.life.scene.SceneMetaData;
import com.dortevex.life.widget.CircularImageView;
import com.dortevex.life.widget.MyProgressDialog;

import java.util.ArrayList;
import java.util.UUID;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class SceneFragment extends HomeActivity.HomePagerFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private Context mContext;
	private ContentResolver mResolver;
	private SceneMetaAdapter mSceneMetaAdapter;
	/**
	 * The Handler is created with the fragment on the main thread, so onChange runs there and can
	 * replace the adapter's cursor with a fresh query.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			mSceneMetaAdapter.changeCursor(getCursor());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is attached to its activity by onCreate, so the context and resolver cached
		// here serve every later callback.
		mContext = this.getActivity();
		mResolver = mContext.getContentResolver();
		setTitle(R.string.bottom_scene);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scene, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findViewById(R.id.rightButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SceneActivity.class);
				startActivity(intent);
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		// The list shows this view whenever the adapter has no rows.
		listView.setEmptyView(createEmptyView());
		mSceneMetaAdapter = new SceneMetaAdapter(mContext, getCursor());
		listView.setAdapter(mSceneMetaAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing true also reports changes to URIs below the scene URI; the query that follows
		// picks up changes made while paused, for example in SceneActivity.
		mResolver.registerContentObserver(SceneMetaData.CONTENT_URI, true, mContentObserver);
		mSceneMetaAdapter.changeCursor(getCursor());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no refresh happens while the fragment is
		// paused.
		mResolver.unregisterContentObserver(mContentObserver);
	}

	private View createEmptyView() {
		View emptyView = findViewById(R.id.emptyView);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SceneActivity.class);
				startActivity(intent);
			}
		});

		CircularImageView imageView = (CircularImageView) emptyView.findViewById(R.id.iconImageView);
		ArrayList<Bitmap> bitmaps = new ArrayList<>();
		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_scene_icon);
		bitmaps.add(bmp);
		imageView.setImageBitmaps(bitmaps);
		return emptyView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the adapter's current cursor together with the view.
		mSceneMetaAdapter.getCursor().close();
	}

	private Cursor getCursor() {
		// Queries all columns and rows, sorted by createTime ascending.
		return mResolver.query(SceneMetaData.CONTENT_URI, null, null, null, "createTime");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(mContext, SceneActivity.class);
		// Passes the row id the list reports, so SceneActivity can open that scene instead of a
		// new one.
		intent.putExtra("com.dortevex.EXTRA_ID", id);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter returns its cursor positioned on this row; the uuid is copied into a final
		// String now, because the cursor may have moved before the dialog button is tapped.
		Cursor c = (Cursor) parent.getAdapter().getItem(position);
		final String uuid = c.getString(c.getColumnIndex("uuid"));
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setTitle(R.string.scene_delete_title).setMessage(R.string.scene_delete_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeSence(uuid);
			}
		}).setNegativeButton(android.R.string.cancel, null).show();



		// Returning true consumes the long press, so no click is also delivered.
		return true;
	}

	private void removeSence(String uuid) {
		// Builds a set IQ with one item that removes the event trigger identified by the scene's
		// UUID.
		DeviceTigger tigger = new DeviceTigger();
		tigger.setType(IQ.Type.set);

		DeviceTigger.Item item = new DeviceTigger.Item();
		// UUID.fromString throws IllegalArgumentException if the stored value is not a valid UUID.
		item.setUUID(UUID.fromString(uuid));
		item.setTiggerType(DeviceTigger.TiggerType.event);
		item.setItemType(DeviceTigger.ItemType.remove);
		tigger.addItem(item);
		final XMPPConnection connection = LifeKit.getConnection();
		// Nothing is sent, and no message shown, unless the connection is authenticated.
		if (connection.isAuthenticated()) {
			final MyProgressDialog myProgressDialog  = MyProgressDialog.show(getActivity());
			try {
				// Smack calls these callbacks off the main thread, so both of them move the dialog
				// dismissal to the UI thread; a reply and an error are handled the same way.
				connection.sendIqWithResponseCallback(tigger, new StanzaListener() {
					@Override
					public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								myProgressDialog.dismiss();
							}
						});
					}
				}, new ExceptionCallback() {
					@Override
					public void processException(Exception exception) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								myProgressDialog.dismiss();
							}
						});
					}
				});
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}
}
