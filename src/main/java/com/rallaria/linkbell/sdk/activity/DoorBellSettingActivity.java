/*
 * Shows a device's settings as a list and sends taps on to other screens. onCreate reads the
 * device UID from the launching intent, fills settingItems through loadSettingItems and binds that
 * list to the ListView through SettingListAdapter. The click listener then passes the same UID on
 * as the "UID" extra to DoorBellInfoActivity or PwrFreqActivity, depending on which row was
 * tapped. The positions the listener checks follow the order in which loadSettingItems adds rows,
 * so changing one means changing the other.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.AlertInfo;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class DoorBellSettingActivity extends BaseActivity {

    private Toolbar toolbar;

    private ListView listView;

    private SettingListAdapter adapter;

    /**
     * Row data for the adapter, filled once in onCreate before the adapter is built on this same
     * list object.
     */
    private List<AlertInfo> settingItems = new ArrayList<>();

    /**
     * UID of the device being configured, taken from the "UID" extra. It is null if the launching
     * intent carries none, and it is passed on unchanged to the child screens.
     */
    private String deviceUid;

    /**
     * Maps the tapped position to an action: 0 opens DoorBellInfoActivity, 1 opens PwrFreqActivity
     * and 2 shows the restore confirmation.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                Intent intent = new Intent(DoorBellSettingActivity.this, DoorBellInfoActivity.class);
                intent.putExtra("UID", deviceUid);
                startActivity(intent);
            } else if (position == 1) {
                Intent intent = new Intent(DoorBellSettingActivity.this, PwrFreqActivity.class);
                intent.putExtra("UID", deviceUid);
                startActivity(intent);
            } else if (position == 2) {
                showRestoreDialog();
            }
        }
    };

    /**
     * Each row gets a title from string resources and level 0. The order of the add calls fixes
     * the positions that the click listener reacts to.
     */
    private void loadSettingItems() {
        AlertInfo item;
        item = new AlertInfo();
        item.title = getString(R.string.doorbell_setting_dev_info);
        item.level = 0;
        settingItems.add(item);

        item = new AlertInfo();
        item.title = getString(R.string.doorbell_setting_pwr_freq);
        item.level = 0;
        settingItems.add(item);
    }

    /**
     * Builds a two-button confirmation with CustomDialog, and both buttons only dismiss it.
     */
    private void showRestoreDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.doorbell_setting_restore_title);
        builder.setMessage(R.string.doorbell_setting_restore_message);
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_setting);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = (ListView) findViewById(R.id.lv_doorbell_setting);

        toolbar.setTitle(R.string.doorbell_setting);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose android.R.id.home press is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        deviceUid = getIntent().getStringExtra("UID");

        loadSettingItems();
        adapter = new SettingListAdapter(this, settingItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
