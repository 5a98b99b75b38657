/*
 * Lets the user move the current device into another group. It builds a list of group names
 * without duplicates from the rgroup column of the device provider. Each name is shown with a
 * checkbox, checked only for mGroup. Tapping a row sets mGroup, redraws the list and calls
 * LifeKit.changeGroup; success leaves the screen, while failure restores the previous selection.
 * The right button adds a new name to the in-memory list only, and that name is stored only if it
 * is then tapped and the change succeeds.
 */
package com.dortevex.life.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.Callback;
import com.dortevex.life.core.LifeKit;

import java.util.ArrayList;
import java.util.List;

public class ChangeDeviceGroupActivity extends DeviceActivity implements AdapterView.OnItemClickListener {

    private String mGroup;
    private List<String> mGroups;

    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_device_group);
        setRightButtonText(R.string.action_add);
        // mDevice comes from DeviceActivity; its current group sets the initial check.
        mGroup = mDevice.getGroup();

        mGroups = queryDeviceGroups();
        mAdapter = new ArrayAdapter<String>(
                this,
                R.layout.timer_repeat_item,
                R.id.text,
                mGroups
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.weekCheckBox);

                String group = getItem(position);
                // The check is worked out from mGroup each time a row is drawn, so
                // notifyDataSetChanged is enough to move it.
                if (group.equals(mGroup)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                return v;
            }
        };

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    private List<String> queryDeviceGroups() {
        List<String> groups = new ArrayList<>();
        Cursor c = this.getContentResolver().query(
                DeviceMetaData.CONTENT_URI,
                new String[] {"rgroup"},
                "rgroup is not null",
                null,
                "rgroup"
        );
        // The cursor is sorted by rgroup, so equal names are adjacent, and remove-then-add keeps
        // one copy without breaking the order. Example: rows "A", "A", "B" give [A], then [A],
        // then [A, B].
        while (c.moveToNext()) {
            String group = c.getString(0);
            groups.remove(group);
            groups.add(group);
        }
        c.close();

        return groups;
    }

    @Override
    protected void onRightButtonClick(View v) {
        final EditText editText = new EditText(this);
        int vPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int hPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_32dp);
        editText.setPadding(hPadding, vPadding, hPadding, 0);
        editText.setTextSize(18);
        editText.setHint(R.string.device_group_hint);
        new AlertDialog.Builder(this)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String group = editText.getText().toString();
                        // Empty input is ignored; a name already in the list is added again as a
                        // second row.
                        if (!TextUtils.isEmpty(group)) {
                            // Kept only in memory; nothing is written until the row is tapped and
                            // changeGroup succeeds.
                            mGroups.add(group);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Saved so that onFailure can restore the checkbox.
        final String previousGroup = mGroup;
        // The check moves at once, before the server confirms the change.
        mGroup = (String) parent.getAdapter().getItem(position);
        mAdapter.notifyDataSetChanged();

        showProgressDialog();
        // Success closes the dialog and leaves the screen; a failure restores the check and is shown.
        LifeKit.changeGroup(mDevice.getJid(), mGroup, new Callback() {
            @Override
            public void onSuccess() {
                dismissProgressDialog();
                onBackPressed();
            }

            @Override
            public void onFailure(Exception e) {
                dismissProgressDialog();
                mGroup = previousGroup;
                mAdapter.notifyDataSetChanged();
                Toast.makeText(ChangeDeviceGroupActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
