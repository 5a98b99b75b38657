/*
 * Lets the user pick a device to move into the group passed in the intent's group extra. On
 * creation the provider is read into two parallel lists, one of group headers and one of their
 * device rows, which feed an expandable list. Ungrouped devices come first under a localized
 * label, followed by each other named group, with the target group itself left out. Tapping a
 * device ticks its check box, asks LifeKit to move that jid into the target group, and leaves the
 * screen once the call reports back.
 */
package com.dortevex.life.device;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.Callback;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.widget.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseDeviceActivity extends NavigationBarActivity implements ExpandableListView.OnChildClickListener {

    /**
     * Rows inside each group are ordered by group, then model, type and name; within one group's
     * query the first key is constant.
     */
    private static final String SORT_ORDER = "rgroup,model,type,name";

    private static final String[] groupFrom = {"rgroup"};
    private static final String[] childFrom = {"name", "model"};
    private static final int[] childTo = {R.id.name, R.id.icon};

    private SimpleExpandableListAdapter mExpandableListAdapter;
    /**
     * Header maps keyed by rgroup; index i here matches index i of mDeviceGropus, so the two lists
     * must always be added to together.
     */
    private List<Map<String, String>> mGropus;
    private List<List<Map<String, String>>> mDeviceGropus;
    /**
     * Target group read from the intent; if the extra is missing it is null, and then no named
     * group is left out of the list.
     */
    private String mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_device);

        mGroup = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");

        // Must run before the adapter is built, because the adapter is handed the two lists this
        // call fills.
        queryOrUpdateGroups();
        mExpandableListAdapter = new SimpleExpandableListAdapter(this, mGropus, android.R.layout.simple_expandable_list_item_1, groupFrom, new int[]{android.R.id.text1}, mDeviceGropus, R.layout.item_device_group, childFrom, childTo) {
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Only new rows are inflated; a recycled view keeps its layout and just gets new
                // text and an icon below.
                if (convertView == null) {
                    convertView = newChildView(isLastChild, parent);
                }
                Map<String, String> item = (Map<String, String>) getChild(groupPosition, childPosition);
                TextView nameTextView = (TextView) convertView.findViewById(R.id.title);
                nameTextView.setText(item.get("name"));
                String model = item.get("model");
                TextView detailTextView = (TextView) convertView.findViewById(R.id.detail);
                // The detail line and the icon both come from the model string through DeviceUtil,
                // not from the raw value.
                detailTextView.setText(DeviceUtil.getDeviceName(model));

                ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
                imageView.setImageResource(DeviceUtil.getDeviceIcon(model));

                return convertView;
            }
        };
        ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.listView);
        expandableListView.setAdapter(mExpandableListAdapter);
        expandableListView.setOnChildClickListener(this);
    }

    private void queryOrUpdateGroups() {
        mGropus = new ArrayList<>();
        mDeviceGropus = new ArrayList<>();

        List<String> groups = new ArrayList<>();

        // Collect distinct group names, skipping the group being edited
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, new String[]{"rgroup"}, "rgroup is not null", null, "rgroup");
        // The query is sorted by rgroup, so equal names arrive together; removing before adding
        // keeps one copy of each in sorted order. Example: rows A, A, B with target B yield [A].
        while (c.moveToNext()) {
            String group = c.getString(0);
            if (!group.equals(mGroup)) {
                groups.remove(group);
                groups.add(group);
            }
        }
        c.close();
        List<Map<String, String>> groupItem = new ArrayList<>();

        // A null projection returns every column, so name, model and jid are looked up by column
        // index.
        c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "rgroup is null", null, SORT_ORDER);

        while (c.moveToNext()) {
            Map<String, String> item = new HashMap<>();
            item.put("name", c.getString(c.getColumnIndex("name")));
            item.put("model", c.getString(c.getColumnIndex("model")));
            item.put("jid", c.getString(c.getColumnIndex("jid")));
            groupItem.add(item);
        }
        c.close();

        // The no-group header is added only when some device has no group, keeping header and
        // child lists the same length. Example: two ungrouped devices and groups [A] give headers
        // [no-group label, A] and children [[2 devices], [A's devices]].
        if (groupItem.size() > 0) {
            mDeviceGropus.add(groupItem);

            Map<String, String> item = new HashMap<>();
            item.put("rgroup", getString(R.string.device_group_no));
            mGropus.add(item);
        }

        for (String groupName : groups) {
            Map<String, String> item = new HashMap<>();
            item.put("rgroup", groupName);
            mGropus.add(item);

            List<Map<String, String>> groupDevices = new ArrayList<>();
            c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "rgroup=?", new String[]{groupName}, SORT_ORDER);
            while (c.moveToNext()) {
                Map<String, String> device = new HashMap<>();
                device.put("name", c.getString(c.getColumnIndex("name")));
                device.put("model", c.getString(c.getColumnIndex("model")));
                device.put("jid", c.getString(c.getColumnIndex("jid")));
                groupDevices.add(device);
            }
            c.close();

            mDeviceGropus.add(groupDevices);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Ticks the row at once as feedback, before the move's callback arrives.
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        checkBox.setChecked(true);

        // Reads back the jid stored for that row by queryOrUpdateGroups.
        String jid = ((Map<String, String>) parent.getExpandableListAdapter().getChild(groupPosition, childPosition)).get("jid");
        changeDeviceGroup(jid, mGroup);

        return true;
    }

    /**
     * Shows a dialog while the group changes. Success and failure both dismiss it and leave the
     * screen, and a failure is reported to the user with a short message.
     */
    private void changeDeviceGroup(String jid, String group) {
        final MyProgressDialog progressDialog = MyProgressDialog.show(this);
        LifeKit.changeGroup(jid, group, new Callback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                // Returns to the previous screen, for example CreateGroupActivity, which starts
                // this one with the same group extra.
                onBackPressed();
            }

            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Could not move the device to the group", Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        });
    }
}
