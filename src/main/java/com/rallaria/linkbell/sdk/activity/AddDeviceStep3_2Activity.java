/*
 * Names a newly added device, saves it as a new row in the local device store, then opens the
 * completion screen whose class the SDK singleton supplies. The UID, user name, password and lock
 * ID arrive as intent extras. The name comes from the free-text field with its save button or from
 * one of two preset buttons, for front door and back door. All three actions build the same row
 * from those extras and differ only in the name and in whether a notification value is stored. The
 * store is opened in onCreate and closed in onDestroy.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;

public class AddDeviceStep3_2Activity extends BaseActivity {
    private Toolbar toolbar;
    private Button frontDoorButton;
    private Button backDoorButton;
    private EditText devNameEdit;
    private Button saveButton;

    /**
     * Copied once from the launching intent in onCreate and written into every row this screen
     * inserts.
     */
    private String uid;
    private String username;
    private String password;
    private String lockId;

    private DeviceDatabase deviceStore;

    /**
     * One listener serves the save button and both preset buttons; the identity of the clicked
     * view picks the branch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == saveButton) {
                String devName = devNameEdit.getText().toString();
                // toString never returns null here, so only an empty name is rejected; a name made
                // only of spaces is stored as typed.
                if (devName != null && !"".equals(devName)) {
                    ContentValues values = new ContentValues();
                    values.put("devType", Integer.valueOf(0));
                    values.put("devName", devName);
                    values.put("uid", uid);
                    values.put("userName", username);
                    values.put("password", password);
                    // Only the custom-name path sets notification, to 0; the preset rows leave
                    // that column out.
                    values.put("notification", 0);
                    values.put("lockId", lockId);

                    // An insert failure is printed and reported, and ends the save. The success
                    // toast and navigation are skipped.
                    try {
                        deviceStore.insert(values);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_fail), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();
                    // LinkBellSdk supplies the target class at run time, so the host app decides
                    // which screen ends the flow.
                    Intent intent = new Intent(AddDeviceStep3_2Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                    // If that screen is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
                    // activities above it, so the add-device steps are removed instead of staying
                    // behind it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_dev_name_empty), Toast.LENGTH_SHORT).show();
                }
            } else if (v == frontDoorButton) {
                ContentValues values = new ContentValues();
                values.put("devType", Integer.valueOf(0));
                // The preset name is a string resource, so the stored name is in whatever language
                // is active when the button is pressed.
                values.put("devName", getString(R.string.add_device_step3_name_front_door));
                values.put("uid", uid);
                values.put("userName", username);
                values.put("password", password);
                values.put("lockId", lockId);

                try {
                    // insert rather than update, so each successful press adds one row.
                    deviceStore.insert(values);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(AddDeviceStep3_2Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (v == backDoorButton) {
                ContentValues values = new ContentValues();
                values.put("devType", Integer.valueOf(0));
                // Uses the back-door string resource as the name; the rest of the row matches the
                // front-door preset.
                values.put("devName", getString(R.string.add_device_step3_name_back_door));
                values.put("uid", uid);
                values.put("userName", username);
                values.put("password", password);
                values.put("lockId", lockId);

                try {
                    deviceStore.insert(values);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(AddDeviceStep3_2Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step3_2);

        toolbar = findViewById(R.id.toolbar);
        frontDoorButton = findViewById(R.id.btn_add_device_step3_2_name_front_door);
        backDoorButton = findViewById(R.id.btn_add_device_step3_2_name_back_door);
        devNameEdit = findViewById(R.id.et_devname);
        saveButton = findViewById(R.id.btn_dev_name_save);

        toolbar.setTitle(R.string.add_device_step3_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uid = getIntent().getStringExtra("UID");
        username = getIntent().getStringExtra("USERNAME");
        password = getIntent().getStringExtra("PASSWORD");
        lockId = getIntent().getStringExtra("LOCK_ID");

        frontDoorButton.setOnClickListener(clickListener);
        backDoorButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        // Created after the listeners are attached; clicks are only dispatched after onCreate
        // returns, so the store exists by then.
        deviceStore = new DeviceDatabase(AddDeviceStep3_2Activity.this);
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
        // The up arrow finishes this screen without saving; the item is still passed to the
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
