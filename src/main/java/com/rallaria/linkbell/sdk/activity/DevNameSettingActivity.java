/*
 * Lets the user rename a stored device. onCreate looks up the row for the UID extra and puts its
 * current name into the text field with the cursor at the end. Save reads the same row again,
 * copies every other column from it, replaces only the name and writes the row back by UID.
 * Columns are read by position, so the code depends on the store's column order, with the name at
 * index 2. Without a UID the field stays empty and save only closes the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Selection;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;

public class DevNameSettingActivity extends BaseActivity {
    private Toolbar toolbar;
    private EditText devNameEdit;
    private TextView saveButton;

    private String uid;

    private DeviceDatabase deviceStore;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (saveButton == view) {
                // With no UID nothing is written and the screen just finishes.
                if (uid != null) {
                    Cursor cursor = null;
                    try {
                        cursor = deviceStore.queryByUid(uid);
                        // Only the first matching row is used.
                        cursor.moveToFirst();

                        ContentValues values = new ContentValues();
                        // Every column except the name comes from the stored row and is written
                        // back unchanged; the typed name replaces column 2, even when it is empty.
                        values.put("devType", cursor.getInt(1));
                        values.put("devName", devNameEdit.getText().toString());
                        values.put("uid", cursor.getString(3));
                        values.put("userName", cursor.getString(4));
                        values.put("password", cursor.getString(5));
                        values.put("notification", cursor.getString(6));
                        values.put("lockId", cursor.getString(7));
                        deviceStore.update(values, uid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (cursor != null) cursor.close();
                        Toast.makeText(DevNameSettingActivity.this, R.string.doorbell_setting_dev_info_name_save_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (cursor != null) cursor.close();
                }
                // Reached after a successful save or when there is no UID.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_name_setting);

        toolbar = findViewById(R.id.toolbar);
        devNameEdit = findViewById(R.id.et_devname);
        saveButton = findViewById(R.id.btn_save);

        toolbar.setTitle(R.string.doorbell_setting_dev_info_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        saveButton.setOnClickListener(saveClickListener);

        deviceStore = new DeviceDatabase(this);
        uid = getIntent().getStringExtra("UID");

        if (uid != null) {
            Cursor cursor = null;
            try {
                cursor = deviceStore.queryByUid(uid);
                cursor.moveToFirst();

                // Column 2 holds the name. If no row matches, moveToFirst leaves the cursor before
                // the first row and this read throws, so the exception is only printed and the
                // field stays empty.
                String name = cursor.getString(2);
                devNameEdit.setText(name);
                // Puts the caret after the last character, so typing adds to the existing name.
                Selection.setSelection(devNameEdit.getText(), devNameEdit.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closed on both outcomes, because the catch does not return.
            if (cursor != null) cursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset let a repeated call do nothing instead of closing the store
        // twice.
        if (deviceStore != null) {
            deviceStore.close();
            deviceStore = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves without saving the typed name; the item is still passed to the
        // superclass.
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
