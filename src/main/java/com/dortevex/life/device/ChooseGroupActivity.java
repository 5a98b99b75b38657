/*
 * Shows each distinct device group as a checklist with the group passed in the intent ticked, and
 * returns the tapped group to the caller. The chosen name goes back under the same extra key with
 * RESULT_OK, and the screen closes at once.
 */
package com.dortevex.life.device;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

import java.util.ArrayList;
import java.util.List;

public class ChooseGroupActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {

    private String mGroup;

    private List<String> mGroups;

    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_group);

        // May be null, in which case no row is ticked.
        mGroup = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");

        mGroups = queryDeviceGroups();

        mAdapter = new ArrayAdapter<String>(this, R.layout.timer_repeat_item, R.id.text, mGroups) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                CheckBox box = (CheckBox) v.findViewById(R.id.weekCheckBox);
                // Items come from non-null rgroup values, so equals is called on a real string
                // even when mGroup is null.
                if (getItem(position).equals(mGroup)) {
                    box.setChecked(true);
                } else {
                    box.setChecked(false);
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

        // Sorted by rgroup so duplicates are adjacent; remove-then-add keeps one copy of each,
        // leaving the names distinct and sorted.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, new String[]{"rgroup"}, "rgroup is not null", null, "rgroup");
        while (c.moveToNext()) {
            String group = c.getString(0);
            groups.remove(group);
            groups.add(group);
        }
        c.close();
        return groups;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mGroup = (String) parent.getAdapter().getItem(position);

        // Redraws the ticks for the new choice just before the screen closes.
        mAdapter.notifyDataSetChanged();

        Intent intent = new Intent();
        // Same key the caller used to pass the current group in.
        intent.putExtra("com.dortevex.EXTRA_GROUP", mGroup);
        setResult(RESULT_OK, intent);

        finish();
    }
}
