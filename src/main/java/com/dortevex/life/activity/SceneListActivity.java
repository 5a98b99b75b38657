/*
 * Lists the saved scenes from a content-provider cursor and reloads it whenever the provider
 * reports a change while the screen is resumed. Tapping a row opens the scene editor for that
 * row's id. Long-pressing asks for confirmation, then sends an XMPP IQ set request that removes
 * the scene by its uuid, with a progress dialog shown until a reply or an error arrives. The
 * navigation bar's right button toggles a drop-down popup of four ways to create a scene, each
 * starting a different activity. When the list is empty, a placeholder view with an icon also
 * opens the editor.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.iot.DeviceTigger;
import com.dortevex.life.scene.GetHomeActivity;
import com.dortevex.life.scene.LeaveHomeActivity;
import com.dortevex.life.scene.SceneActivity;
import com.dortevex.life.scene.SceneMetaAdapter;
import com.dortevex.life.scene.SceneMetaData;
import com.dortevex.life.scene.SettingupActivity;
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

public class SceneListActivity extends NavigationBarActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private Context mContext;
    private ContentResolver mResolver;
    private SceneMetaAdapter mSceneMetaAdapter;

    private PopupWindow mPopupWindow;
    private TextView mCustomTextView;
    private TextView mLeavehomeTextView;
    private TextView mGethomeTextView;
    private TextView mSettingupTextView;

    /**
     * The Handler is built when the activity is constructed, so onChange runs on that thread's
     * looper and may touch the adapter directly. Each change swaps in the result of a fresh query.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            mSceneMetaAdapter.changeCursor(getCursor());
        }
    };

    /**
     * Shared by the four popup entries and chooses its target by view id. Leave-home and get-home
     * pass EXTRA_TYPE values 1 and 2; custom and setting-up pass no extra.
     */
    private View.OnClickListener mPopupwindowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.custom:
                    Intent intentSceneActivity = new Intent(mContext, SceneActivity.class);
                    startActivity(intentSceneActivity);

                    break;
                case R.id.leavehome:
                    Intent intentLeaveHome = new Intent(mContext, LeaveHomeActivity.class);
                    intentLeaveHome.putExtra("com.dortevex.EXTRA_TYPE", 1);
                    startActivity(intentLeaveHome);

                    break;
                case R.id.gethome:
                    Intent intentGetHome = new Intent(mContext, GetHomeActivity.class);
                    intentGetHome.putExtra("com.dortevex.EXTRA_TYPE", 2);
                    startActivity(intentGetHome);

                    break;
                case R.id.settingup:
                    Intent intentSettingup = new Intent(mContext, SettingupActivity.class);
                    startActivity(intentSettingup);

                    break;
                default:
                    break;
            }

            // Clearing the field means the next right-button press builds and shows a new popup
            // instead of treating this one as open.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mResolver = mContext.getContentResolver();

        setContentView(R.layout.activity_scene_list);

        setRightButtonText(R.string.add);

        ListView listView = (ListView) findViewById(R.id.listView);
        // The ListView shows this placeholder only while the adapter has no rows.
        listView.setEmptyView(createEmptyView());

        mSceneMetaAdapter = new SceneMetaAdapter(mContext, getCursor());
        listView.setAdapter(mSceneMetaAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer is registered here and removed in onPause, so reloads happen only while the
        // screen is visible. The true flag also reports changes to URIs below CONTENT_URI.
        mResolver.registerContentObserver(SceneMetaData.CONTENT_URI, true, mContentObserver);
        // Requerying on resume picks up changes made while the screen was paused, for example by
        // the editor activities it starts.
        mSceneMetaAdapter.changeCursor(getCursor());
    }

    @Override
    public void onPause() {
        super.onPause();

        mResolver.unregisterContentObserver(mContentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the cursor the adapter holds at the end, which is the most recent one passed to
        // changeCursor.
        mSceneMetaAdapter.getCursor().close();
    }

    /**
     * The right button acts as a toggle. The first press builds the popup and shows it; a press
     * while it is showing dismisses it and clears the field.
     */
    @Override
    protected void onRightButtonClick(View v) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        } else {
            showPopupwindow();
            // showPopupwindow must run first because it assigns mPopupWindow. The popup is offset
            // 0 horizontally and 10 pixels below the button.
            mPopupWindow.showAsDropDown(v, 0, 10);
        }
    }

    /**
     * Reuses the emptyView already in the layout rather than inflating one. Clicking it opens
     * SceneActivity without EXTRA_ID, the same as the custom popup entry.
     */
    private View createEmptyView() {
        View emptyView = findViewById(R.id.emptyView);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SceneActivity.class);
                startActivity(intent);
            }
        });

        CircularImageView imageView = (CircularImageView) emptyView.findViewById(R.id.iconImageView);
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        // The icon is decoded into a one-element list because CircularImageView takes a list of
        // bitmaps.
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_scene_icon);
        bitmaps.add(bmp);
        imageView.setImageBitmaps(bitmaps);

        return emptyView;
    }

    /**
     * Each call returns a new cursor over every row and column, sorted ascending by createTime,
     * and passes ownership to the adapter.
     */
    private Cursor getCursor() {
        return mResolver.query(SceneMetaData.CONTENT_URI, null, null, null,
                "createTime");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(mContext, SceneActivity.class);
        // The adapter's row id goes out as EXTRA_ID so the editor opens an existing scene; the
        // empty view and the custom entry leave it out.
        intent.putExtra("com.dortevex.EXTRA_ID", id);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The cast relies on the adapter returning its cursor, positioned at the pressed row, from
        // getItem.
        Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);
        int uuidColumnIndex = cursor.getColumnIndex("uuid");
        // The uuid is copied into a final String now because the cursor may be moved or replaced
        // before the user confirms the dialog.
        final String uuid = cursor.getString(uuidColumnIndex);

        new AlertDialog.Builder(mContext)
        .setTitle(R.string.scene_delete_title)
        .setMessage(R.string.scene_delete_message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeSence(uuid);
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();

        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    /**
     * Builds a single-item DeviceTigger request of IQ type set, marking the item as an event
     * trigger with the remove action, keyed by the scene's uuid. UUID.fromString throws
     * IllegalArgumentException if the stored string is not a valid UUID. If the connection is not
     * authenticated, the method returns without sending anything and gives no feedback.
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
            final MyProgressDialog myProgressDialog = MyProgressDialog.show(this);
            try {
                // Smack calls these callbacks off the main thread, so each one posts the dialog
                // dismissal through runOnUiThread. Neither callback reads the reply or the
                // exception; both only close the progress dialog.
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
                    public void processException(Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myProgressDialog.dismiss();
                            }
                        });
                    }
                });
            } catch (SmackException.NotConnectedException e) {
                // This failure happens synchronously on the calling thread, so the dialog can be
                // dismissed directly.
                myProgressDialog.dismiss();
                e.printStackTrace();
            }
        }
    }

    private void showPopupwindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_scene_selector, null);
        mPopupWindow = new PopupWindow(contentView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Together, focusable, a background drawable and outside-touchable let a tap outside the
        // popup or the back key dismiss it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        //添加pop窗口关闭事件
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);

        // Each entry's id matches a case in mPopupwindowOnClickListener, which also dismisses the
        // popup after starting the chosen activity.
        mCustomTextView = (TextView) contentView.findViewById(R.id.custom);
        mLeavehomeTextView = (TextView) contentView.findViewById(R.id.leavehome);
        mGethomeTextView = (TextView) contentView.findViewById(R.id.gethome);
        mSettingupTextView = (TextView) contentView.findViewById(R.id.settingup);

        mCustomTextView.setOnClickListener(mPopupwindowOnClickListener);
        mLeavehomeTextView.setOnClickListener(mPopupwindowOnClickListener);
        mGethomeTextView.setOnClickListener(mPopupwindowOnClickListener);
        mSettingupTextView.setOnClickListener(mPopupwindowOnClickListener);
    }
}
