/*
 * Shows one door sensor's state as a checkbox tied to its row in the doorsensor content provider,
 * and lists the scenes whose if_service rows name this device. onCreate finds that row by the
 * device jid, inserting one if there is none. It then builds the views and fills the checkbox, and
 * only after that registers observers. From then on, a provider change re-runs
 * updateDoorsensorView or swaps in a fresh scene cursor. onDestroy unregisters both observers and
 * closes the adapter's cursor. The menu leads to device info or to creating a new scene.
 */
package com.dortevex.life.doorsensor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.scene.SceneActivity;
import com.dortevex.life.scene.SceneMetaAdapter;
import com.dortevex.life.scene.SceneMetaData;
import com.dortevex.life.widget.ActionSheet;

public class DoorSensorActivity extends MainDeviceActivity {

    /**
     * The Handler is created during field initialisation, so onChange is posted to the looper of
     * the thread that builds the activity. That lets it touch the checkbox directly.
     */
    private ContentObserver mDoorsensorContentObserver = new ContentObserver(new Handler()){
        @Override
        public void onChange(boolean selfChange) {
            updateDoorsensorView();
        }
    };

    /**
     * Reflects the FIRE column: it is checked only when FIRE is 1.
     */
    private CheckBox mDoorStateCheckBox;


    private DoorsensorService mDoorsensor;
    /**
     * The URI of this device's single row, with its _id appended. It is set once in onCreate, from
     * either the lookup or the insert.
     */
    private Uri mDoorsensorUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_door_sensor);
        setTitle(mDevice.getName());
        setRightButtonText(R.string.action_menu);

        mDoorsensor = new DoorsensorService(mDevice.getJid());

        // The provider's schema makes JID UNIQUE, so at most one row can match.
        Cursor c = getContentResolver().query(DoorsensorMetaData.CONTENT_URI,null,
                DoorsensorMetaData.JID+"=?",new String[]{mDevice.getJid()},null);
        if (c.moveToFirst()){
            long id = c.getLong(c.getColumnIndex(DoorsensorMetaData._ID));
            mDoorsensorUri = ContentUris.withAppendedId(DoorsensorMetaData.CONTENT_URI,id);
        }else{
            // There is no row yet, so insert one holding only the jid. This gives the observer a
            // concrete URI to watch, and the provider fills in the status later.
            ContentValues values = new ContentValues();
            values.put(DoorsensorMetaData.JID,mDevice.getJid());
            mDoorsensorUri = getContentResolver().insert(DoorsensorMetaData.CONTENT_URI,values);
        }
        c.close();

        // initView must run first, because updateDoorsensorView writes to mDoorStateCheckBox,
        // which initView assigns.
        initView();

        updateDoorsensorView();


        // With notifyForDescendants false, only notifications for this row's URI or its ancestors
        // reach the observer.
        getContentResolver().registerContentObserver(mDoorsensorUri,false,mDoorsensorContentObserver);
        // With notifyForDescendants true, a change under any scene URI refreshes the list.
        getContentResolver().registerContentObserver(SceneMetaData.CONTENT_URI,true,mSceneContentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mDoorsensorContentObserver);
        getContentResolver().unregisterContentObserver(mSceneContentObserver);
        // Closes the cursor the adapter holds now; earlier cursors were handed over through
        // changeCursor.
        mSceneMetaAdapter.getCursor().close();
    }

    private SceneMetaAdapter mSceneMetaAdapter;
    /**
     * Re-queries the whole scene list and swaps it into the adapter whenever any scene changes.
     */
    private ContentObserver mSceneContentObserver = new ContentObserver(new Handler()){
        @Override
        public void onChange(boolean selfChange) {
            mSceneMetaAdapter.changeCursor(getCursor());
        }
    };

    private void initView(){
        mDoorStateCheckBox = (CheckBox) findViewById(R.id.doorStateCheckBox);

        PullToRefreshListView listView = (PullToRefreshListView)findViewById(R.id.listView);
        mSceneMetaAdapter = new SceneMetaAdapter(this,getCursor());
        listView.setAdapter(mSceneMetaAdapter);
        // The id is the adapter's row id for the tapped item, and it is passed on as EXTRA_ID.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DoorSensorActivity.this,SceneActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ID", id);
                startActivity(intent);
            }
        });
    }

    /**
     * Scenes whose if_jid (a column of their if_service rows) is this device, oldest first by
     * createTime.
     */
    private Cursor getCursor(){
        // The IN subquery selects ids, so a scene with several if_service rows for this jid still
        // appears only once.
        return getContentResolver().query(SceneMetaData.CONTENT_URI,null,
                "_id IN (SELECT scene_id FROM if_service WHERE if_jid=?)",
                new String[]{mDevice.getJid()},
                "createTime");
    }

    public void onAddSceneMode(View v){
        Intent intent = new Intent(this,SceneActivity.class);
        // Not startActivity: DeviceActivity's would add this device's id as EXTRA_ID, which
        // SceneActivity reads as the scene to edit.
        startActivities(new Intent[]{intent});
    }


    /**
     * Re-reads the row on every call. If the cursor is empty, the checkbox keeps its previous
     * state.
     */
    private void updateDoorsensorView(){
        Cursor c = getContentResolver().query(mDoorsensorUri,null,null,null,null);

        if (c.moveToFirst()){
            // The provider stores the booleans as integers, so fire true is read back as 1 and
            // checks the box.
            mDoorStateCheckBox.setChecked(c.getInt(c.getColumnIndex(DoorsensorMetaData.FIRE)) == 1);
        }

        c.close();
    }


    @Override
    protected void onRightButtonClick(View v) {
        // A fresh sheet with two items is built on each click.
        ActionSheet actionSheet = new ActionSheet(this);

        actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoorSensorActivity.this,DeviceInfoActivity.class);
                startActivity(intent);
            }
        });

        actionSheet.addMenuItem(R.string.door_add_scene_mode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddSceneMode(v);
            }
        });

        actionSheet.show();
    }
}
