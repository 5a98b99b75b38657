/*
 * Collects a new access password for a device being added, writes it to the local device store
 * under the device's UID, and passes the UID, the fixed user name "admin" and the password to the
 * next step. The FROM extra read in onCreate sets both the layout and the path. With 0, the
 * password must be typed twice and match, and the Wi-Fi name and password from the previous step
 * go on to AddDeviceStep2_3Activity. With 1, the confirmation field and prompt are hidden and the
 * flow goes to AddDeviceStep2_4Activity with NET_CONFIG false. The store is opened in onCreate and
 * closed in onDestroy, and the click handler uses it in between.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallaria.linkbell.sdk.BrandConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;

/**
 * Sets the access password of the device being added.
 */
public class AddDeviceStep2_2Activity extends BaseActivity {
    private Toolbar toolbar;
    private TextView accessPasswordPrompt;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private LinearLayout confirmPasswordLayout;
    private Button saveButton;

    /**
     * Copied from the launching intent in onCreate and read by the click handler when save is
     * pressed.
     */
    private String uid;
    private String wifiSsid;
    private String wifiPwd;
    private String username;
    private String password;

    /**
     * Opened in onCreate; closed and set to null in onDestroy.
     */
    private DeviceDatabase deviceStore;

    // FROM 0 asks for a confirmed password and continues with network setup; FROM 1 skips both
    private int fromType;

    /**
     * Only the save button uses this listener, and the view check limits the save logic to that
     * button.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == saveButton) {
                String newPwd = passwordEdit.getText().toString();
                String confirmedPwd = confirmPasswordEdit.getText().toString();
                // A fromType other than 0 or 1 matches neither branch, so pressing save then does
                // nothing.
                if (fromType == 0) {
                    // getText().toString() does not return null, so the empty-string checks are
                    // what reject input; leaving either field blank shows the empty-input toast
                    // below.
                    if (newPwd != null && confirmedPwd != null && !"".equals(newPwd) && !"".equals(confirmedPwd)) {
                        // The comparison is exact and case-sensitive, so "abc" and "Abc" count as
                        // a mismatch and show the not-matching toast.
                        if (newPwd.equals(confirmedPwd)) {
                            // The row always stores devType 0, the brand display name, user name
                            // "admin" and an empty lockId, together with the typed password.
                            ContentValues values = new ContentValues();
                            values.put("devType", Integer.valueOf(0));
                            values.put("devName", BrandConfig.displayName);
                            values.put("uid", uid);
                            values.put("userName", "admin");
                            values.put("password", newPwd);
                            values.put("lockId", "");

                            try {
                                deviceStore.update(values, uid);
                            } catch (Exception e) {
                                Log.e("LinkBell", "Update device username and password fail");
                                // If the update fails, the PASSWORD extra this screen received
                                // replaces the typed password, so the next step gets that value
                                // instead of the unsaved one.
                                newPwd = password;
                            }

                            Intent intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_3Activity.class);
                            intent.putExtra("UID", uid);
                            intent.putExtra("USERNAME", "admin");
                            intent.putExtra("PASSWORD", newPwd);
                            // Both Wi-Fi values are trimmed of surrounding whitespace before
                            // forwarding; trim() is called on them, so this path needs the
                            // WIFI_SSID and WIFI_PWD extras to be present.
                            intent.putExtra("WIFI_SSID", wifiSsid.trim());
                            intent.putExtra("WIFI_PWD", wifiPwd.trim());
                            startActivity(intent);
                        } else {
                            Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_confirmed_password_not_math), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT).show();
                    }
                } else if (fromType == 1) {
                    // Only the single password field is checked, because the confirmation field is
                    // hidden for FROM 1.
                    if (newPwd != null && !"".equals(newPwd)) {
                        ContentValues values = new ContentValues();
                        values.put("devType", Integer.valueOf(0));
                        values.put("devName", BrandConfig.displayName);
                        values.put("uid", uid);
                        values.put("userName", "admin");
                        values.put("password", newPwd);
                        values.put("lockId", "");

                        try {
                            deviceStore.update(values, uid);
                        } catch (Exception e) {
                            Log.e("LinkBell", "Update device username and password fail");
                            newPwd = password;
                        }

                        Intent intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_4Activity.class);
                        intent.putExtra("UID", uid);
                        intent.putExtra("USERNAME", "admin");
                        intent.putExtra("PASSWORD", newPwd);
                        // NET_CONFIG is false here and true when AddDeviceStep2_3Activity starts
                        // the same screen; this path also leaves out the Wi-Fi extras.
                        intent.putExtra("NET_CONFIG", false);
                        startActivity(intent);
                    } else {
                        Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step2_2);
        // Read before the views are set up because it picks the title and which fields are hidden;
        // a missing extra counts as 0.
        fromType = getIntent().getIntExtra("FROM", 0);

        toolbar = findViewById(R.id.toolbar);
        accessPasswordPrompt = findViewById(R.id.tv_add_device_step2_3_setup_access_password_prompt);
        passwordEdit = findViewById(R.id.et_usr_account_password);
        confirmPasswordEdit = findViewById(R.id.et_usr_account_password_confirmed);
        confirmPasswordLayout = findViewById(R.id.layout_add_device_step2_3_confirm_password);
        saveButton = findViewById(R.id.btn_usr_account_save);

        // The prompt is filled with the brand display name; for FROM 1 it is hidden right after.
        accessPasswordPrompt.setText(String.format(getString(R.string.add_device_step2_3_setup_access_password_prompt), BrandConfig.displayName));

        if (fromType == 0) {
            toolbar.setTitle(R.string.add_device_step2_3_title);
        } else if (fromType == 1) {
            toolbar.setTitle(String.format(getString(R.string.add_device_step2_3_title_1), BrandConfig.displayName));
            accessPasswordPrompt.setVisibility(View.GONE);
            confirmPasswordLayout.setVisibility(View.GONE);
        }
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, which installs the toolbar as the action bar that this
        // call returns.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uid = getIntent().getStringExtra("UID");
        wifiSsid = getIntent().getStringExtra("WIFI_SSID");
        wifiPwd = getIntent().getStringExtra("WIFI_PWD");
        username = getIntent().getStringExtra("USERNAME");
        password = getIntent().getStringExtra("PASSWORD");

        saveButton.setOnClickListener(saveClickListener);
        deviceStore = new DeviceDatabase(this);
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
        switch (item.getItemId()) {
            // The up arrow closes this step and returns to the previous screen; the item is still
            // passed to the superclass, whose result is returned.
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
