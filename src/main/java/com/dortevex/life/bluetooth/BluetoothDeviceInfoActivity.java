/*
 * Shows the current Bluetooth device's details and links to the screens that edit it. onCreate
 * finds the views, shows the jid upper-cased as the MAC, wires the show-map checkbox to the User
 * setting and fills the rest through updataView. Later row changes arrive from the base class
 * through onDeviceInfoChange. The type decides the layout: a parkinglock shows its group rows, and
 * any other type shows the map rows (onDeviceInfoChange) or the allow layout (updataView). The
 * friends screen opens only for the device's owner; other users get a dialog.
 */
package com.dortevex.life.bluetooth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.parkinglock.ChangeParkinglockGroupActivity;
import com.dortevex.life.user.User;

public class BluetoothDeviceInfoActivity extends BluetoothDeviceActivity {

    private TextView mNameTextView;
    private TextView mTypeTextView;
    private TextView mMacTextView;
    private TextView mVersionTextView;
    private TextView mGroupTextView;
    private View mGroupView;
    private LinearLayout mGroupLayout;
    private String mType, mJid;
    private CheckBox mShowMapCheckBox;
    private View mShowMapView;
    private LinearLayout mShowMapLayout;
    private LinearLayout mAllowLinearLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_info);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mGroupTextView = (TextView) findViewById(R.id.groupTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mMacTextView = (TextView) findViewById(R.id.macTextView);
        mVersionTextView = (TextView) findViewById(R.id.versionTextView);
        mGroupView = findViewById(R.id.groupview);
        mGroupLayout = (LinearLayout) findViewById(R.id.groupLayout);
        mShowMapView = findViewById(R.id.showMapView);
        mShowMapLayout = (LinearLayout) findViewById(R.id.showMapLayout);
        mShowMapCheckBox = (CheckBox) findViewById(R.id.showMapCheckBox);
        mAllowLinearLayout = (LinearLayout) findViewById(R.id.allowLinearLayout);

        // mDevice must be non-null here; the base class loads it before this runs.
        mJid = mDevice.getJid();
        mMacTextView.setText(mJid.toUpperCase());

        // Registered before updataView sets the checked state, so the first setChecked may write
        // the same value back to User.
        mShowMapCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                User.get(BluetoothDeviceInfoActivity.this).setShowMap(isChecked);
            }
        });
        updataView();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called by the base class on row changes. Unlike updataView, it toggles the map rows
     * instead of the allow layout.
     */
    @Override
    public void onDeviceInfoChange(Device device) {
        super.onDeviceInfoChange(device);
        try {
            mNameTextView.setText(device.getName());
            String type = device.getType();

            mTypeTextView.setText(type.toUpperCase());

            if (type.equalsIgnoreCase("parkinglock")) {
                mGroupLayout.setVisibility(View.VISIBLE);
                mGroupView.setVisibility(View.VISIBLE);
                mShowMapView.setVisibility(View.GONE);
                mShowMapLayout.setVisibility(View.GONE);
                // An empty, null or literal "null" group shows the customer_no text. Otherwise the
                // group is looked up as a jid: group X shows the name of the row whose jid is X.
                String rgroup = device.getGroup();
                mGroupTextView.setText(rgroup==null || rgroup.equalsIgnoreCase("null") || rgroup.equalsIgnoreCase("") ? getString(R.string.customer_no) : getGroupName(rgroup));
            } else {
                mGroupLayout.setVisibility(View.GONE);
                mGroupView.setVisibility(View.GONE);
                mShowMapView.setVisibility(View.VISIBLE);
                mShowMapLayout.setVisibility(View.VISIBLE);
            }

            String version = device.getVersion();
            // A missing version or the text "null" is shown as 1.0.
            mVersionTextView.setText(version == null || version.equalsIgnoreCase("null") ? "1.0" : version);
        } catch (Exception e) {
            // Any exception, such as a null type, is only printed, which can leave the views
            // partly filled.
            e.printStackTrace();
        }
    }

    /**
     * First fill from mDevice. It also stores the type in mType and sets the checkbox from the
     * saved show-map setting.
     */
    private void updataView(){
        try {
            mNameTextView.setText(mDevice.getName());
            mType = mDevice.getType();

            mTypeTextView.setText(mType.toUpperCase());

            if (mType.equalsIgnoreCase("parkinglock")){
                mGroupLayout.setVisibility(View.VISIBLE);
                mGroupView.setVisibility(View.VISIBLE);
                mAllowLinearLayout.setVisibility(View.GONE);

                String rgroup = mDevice.getGroup();
                mGroupTextView.setText(rgroup==null || rgroup.equalsIgnoreCase("null") || rgroup.equalsIgnoreCase("") ? getString(R.string.customer_no) : getGroupName(rgroup));
            }else {
                mGroupLayout.setVisibility(View.GONE);
                mGroupView.setVisibility(View.GONE);
                mAllowLinearLayout.setVisibility(View.VISIBLE);
            }

            String version = mDevice.getVersion();
            mVersionTextView.setText(version == null || version.equalsIgnoreCase("null") ? "1.0" : version);

            mShowMapCheckBox.setChecked(User.get(this).getShowMap());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Treats the group value as a device jid and returns that row's name. It returns null when no
     * row matches or the query throws.
     */
    private String getGroupName(String jid){
        String name = null;
        try {
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{jid}, null);
            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex("name"));
            }
            c.close();
        }catch (Exception e){
            e.printStackTrace();
            name = null;
        }
        return name;
    }

    public void onEditNameClick(View v) {
        // The edit screen gets the device id through the overridden startActivity.
        startActivity(new Intent(this, BluetoothEditNameActivity.class));
    }

    public void onChangeGroupClick(View v) {
        Intent it = new Intent(this, ChangeParkinglockGroupActivity.class);
        // jid and the current group go in as explicit extras, in addition to the id the base class
        // adds.
        it.putExtra("jid",mDevice.getJid());
        it.putExtra("rgroup",mDevice.getGroup());
        startActivity(it);
    }

    public void onUpgradedClick(View v) {
    }

    public void onAllowClick(View v){

    }

    public void onFriendClick(View v){
        // Only the owner reaches the friends list. For other users, both dialog buttons just close
        // the prompt.
        if (mDevice.isOwner()){
            startActivity(new Intent(this,BluetoothDeviceFriendActivity.class));
        }else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.bluetooth_permission_prompt)
                    .setMessage(R.string.bluetooth_no_permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
