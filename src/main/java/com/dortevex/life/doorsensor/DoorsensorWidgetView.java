/*
 * Draws a door sensor's device card: its name, an online or offline icon, and, while online, a
 * grid of accessory rows from the accessory provider that share the device jid. updateView runs
 * after the base class has set name, model, online and jid. Each call re-binds the views, reloads
 * mAccessory, and attaches a new adapter and click listener. Tapping a cell opens the accessory
 * screen with both the device _id and the accessory _id.
 */
package com.dortevex.life.doorsensor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;
import com.dortevex.life.gateway.AccessoryDoorSensorActivity;
import com.dortevex.life.gateway.AccessoryMetaData;

import java.util.ArrayList;
import java.util.List;

public class DoorsensorWidgetView extends DeviceWidgetView {

    /**
     * Sorts by type first, then by name within each type.
     */
    private static final String SORT_ORDER = "type,name";

    private TextView titleTextView;
    private GridView mGridView;
    /**
     * Snapshot of the accessory rows, refilled by updateView. The adapter and the click listener
     * both read it.
     */
    private List<Bundle> mAccessory = new ArrayList<>();

    public DoorsensorWidgetView(Context context) {
        super(context);
    }

    public DoorsensorWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoorsensorWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DoorsensorWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initView(){
        titleTextView = (TextView) findViewById(R.id.name);
        mGridView = (GridView) findViewById(R.id.accessorysView);
    }
    @Override
    public void updateView() {
        initView();
        // An empty name leaves whatever title was already shown.
        if (!TextUtils.isEmpty(name)){
            titleTextView.setText(name);
        }

        ImageView imageView = (ImageView)findViewById(R.id.iconImageView);
        imageView.setImageResource(DeviceUtil.getDeviceIcon(model,online));
        // When offline, the accessory list and grid adapter keep whatever a previous online call
        // left.
        if (online){
            Cursor c = getContext().getContentResolver().query(AccessoryMetaData.CONTENT_URI,null,
                    "jid=?",new String[]{jid},SORT_ORDER);
            // The list is cleared first so that repeated updateView calls do not duplicate
            // entries.
            mAccessory.clear();
            while (c.moveToNext()){
                Bundle item = new Bundle();
                item.putLong("_id",c.getLong(c.getColumnIndex("_id")));
                item.putInt("aid",c.getInt(c.getColumnIndex("aid")));
                item.putInt("type",c.getInt(c.getColumnIndex("type")));
                item.putString("jid",c.getString(c.getColumnIndex("jid")));
                item.putString("detail",c.getString(c.getColumnIndex("detail")));

                mAccessory.add(item);
            }
            c.close();


            mGridView.setAdapter(new GatewayAdpater());
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle item;
                    // With a single accessory, all three cells map to it, including the blank side
                    // cells.
                    if (mAccessory.size()==1){
                        item = mAccessory.get(0);
                    }else{
                        item = (Bundle) parent.getAdapter().getItem(position);
                    }

                    // The id comes back as 0 when no device row has this jid.
                    long deviceId = queryDeviceIdByJid(DoorsensorWidgetView.this.jid);
                    Intent intent = new Intent(getContext(), AccessoryDoorSensorActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_ID",deviceId);
                    intent.putExtra("com.dortevex.EXTRA_ACCESSSORY_ID",item.getLong("_id"));
                    getContext().startActivity(intent);
                }
            });
        }
    }

    private long queryDeviceIdByJid(String jid){
        long id = 0;
        Cursor c = getContext().getContentResolver().query(DeviceMetaData.CONTENT_URI,null,
                "jid=?",new String[]{jid},null);
        if (c.moveToFirst()){
            id = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }

    private class GatewayAdpater extends BaseAdapter{
        @Override
        public int getCount() {
            // a single accessory is shown in the middle one of three cells
            return mAccessory.size()==1?3:mAccessory.size();
        }

        @Override
        public Bundle getItem(int position) {
            // In single mode every position returns the lone item. For example, position 2 gives
            // get(0) instead of running past the end of the list.
            return mAccessory.size()==1?mAccessory.get(0):mAccessory.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; no row id is used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bundle item = getItem(position);
            View view;
            // With one accessory, getCount is 3: only cell 1 is filled, and cells 0 and 2 get
            // empty Views so the item sits centred.
            if (mAccessory.size()==1){
                if (position==1){
                    // convertView is never reused, so each call inflates a new row without a
                    // parent.
                    view = LayoutInflater.from(DoorsensorWidgetView.this.getContext()).inflate(R.layout.item_scene_device_status,null);
                    ImageView imageView = (ImageView) view.findViewById(R.id.thenImageView);
                    imageView.setImageResource(R.drawable.ic_device_doorsensor_online);

                    TextView textView = (TextView) view.findViewById(R.id.thenTextView);
                    textView.setText(item.getString("detail"));
                }else{
                    view = new View(DoorsensorWidgetView.this.getContext());
                }
            }else{
                view = LayoutInflater.from(DoorsensorWidgetView.this.getContext()).inflate(R.layout.item_scene_device_status,null);
                ImageView imageView = (ImageView) view.findViewById(R.id.thenImageView);
                imageView.setImageResource(R.drawable.ic_device_doorsensor_online);

                TextView textView = (TextView) view.findViewById(R.id.thenTextView);
                textView.setText(item.getString("detail"));
            }

            return view;
        }
    }
}
