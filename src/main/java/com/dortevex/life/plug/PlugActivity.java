/*
 * Shows one plug device: its on/off switch, its power readings for one model, and a list of its
 * timers, all read from content providers. onCreate finds or creates the plug row for the device
 * jid, fills the views, then registers two content observers that re-query whenever the plug row
 * or any timer row changes. Taps on the switch send a command through PlugService rather than
 * writing the row, so the checkbox settles to whatever the provider later stores. Timer taps open
 * TimerActivity, and a long press can delete a timer, both on the server and locally.
 */
package com.dortevex.life.plug;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.timer.TimerActivity;
import com.dortevex.life.timer.TimerMetaData;
import com.dortevex.life.timer.TimerService;
import com.dortevex.life.timer.TimerUtil;
import com.dortevex.life.widget.ActionSheet;

import java.util.ArrayList;
import java.util.List;

/**
 * 插座控制类
 */
public class PlugActivity extends MainDeviceActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
    /**
     * Created in onCreate before updateTimerListView runs, because that method calls
     * notifyDataSetChanged on it.
     */
    PlugTimerAdapter mTimerAdapter;
    /**
     * Replaced by a fresh list on every reload rather than cleared; the adapter reads this field
     * on each call, so it always sees the latest list.
     */
    private List<TimerService.Item> mItems = new ArrayList<TimerService.Item>();
    // 当前插座状态
    private Uri mPlugUri;
    private CheckBox mPlugStatusView;
    private TextView mPlugStatusText;
    //分别定义三个TextView，显示电功率、电压、电流，并对其赋相应的值
    private TextView mMPlugPTextView;
    private TextView mMPlugVTextView;
    private TextView mMPlugITextView;
    private LinearLayout mMPlugPVILayout;
    // Timer actions string array and labels string array!
    private String[] mTimerActions;
    /**
     * Parallel to mTimerActions: the label at index i names the action at index i, so both arrays
     * must keep the same order and length.
     */
    private String[] mTimerLabels;

    /**
     * The Handler is built while the activity is constructed on the main thread, so onChange runs
     * there and may touch views directly.
     */
    private ContentObserver mPlugContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updatePlugView();
        }
    };

    /**
     * Registered on the whole timer URI including descendants, so a change to any timer row, even
     * another device's, reloads this list.
     */
    private ContentObserver mTimerContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateTimerListView();
        }
    };

    /**
     * 创建界面,加载device信息
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug);
        setTitle(mDevice.getName());
        setRightButtonText(R.string.action_menu);

        // Without a description for the model, the timer arrays cannot be loaded, so the screen
        // closes before any view or cursor is touched.
        Bundle description = DeviceUtil.getDeviceDescription(mDevice.getModel());
        if (description != null) {
            mTimerActions = getResources().getStringArray(description.getInt("timerActions"));
            mTimerLabels = getResources().getStringArray(description.getInt("timerLabels"));
        } else {
            finish();
            return;
        }

        // Finds the plug row by jid, or inserts a row holding only the jid; mPlugUri must be set
        // before updatePlugView and the observer registration below.
        Cursor c = getContentResolver().query(PlugMetaData.CONTENT_URI, null,
                PlugMetaData.JID + "=?", new String[]{mDevice.getJid()}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex(PlugMetaData._ID));
            mPlugUri = ContentUris.withAppendedId(PlugMetaData.CONTENT_URI, id);
        } else {
            ContentValues values = new ContentValues();
            values.put(PlugMetaData.JID, mDevice.getJid());
            mPlugUri = getContentResolver().insert(PlugMetaData.CONTENT_URI, values);
        }
        c.close();
        mPlugStatusView = (CheckBox) findViewById(R.id.plugStatus);
        mPlugStatusText = (TextView) findViewById(R.id.plugStatusText);

        //根据id找到UI中相关控件
        mMPlugPTextView = (TextView) findViewById(R.id.plugP);
        mMPlugVTextView = (TextView) findViewById(R.id.plugV);
        mMPlugITextView = (TextView) findViewById(R.id.plugI);
        // Only the metering model shows the power, voltage and current block; the same model check
        // gates the metering menu item.
        mMPlugPVILayout = (LinearLayout) findViewById(R.id.mplugLayout);
        //根据设备型号有选择地现实电功率、电压、电流信息
        if (mDevice.getModel().equalsIgnoreCase("jd-pmet01")) {
            mMPlugPVILayout.setVisibility(View.VISIBLE);
        } else {
            mMPlugPVILayout.setVisibility(View.GONE);
        }

        // Fills the switch once now; later changes arrive through mPlugContentObserver.
        updatePlugView();

        PullToRefreshListView refreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        refreshListView.setOnItemClickListener(this);
        refreshListView.setOnItemLongClickListener(this);
        refreshListView.setOnRefreshListener(this);

        mTimerAdapter = new PlugTimerAdapter();
        refreshListView.setAdapter(mTimerAdapter);

        updateTimerListView();

        // notifyForDescendants is false because mPlugUri already points at a single row.
        getContentResolver().registerContentObserver(mPlugUri, false, mPlugContentObserver);
        getContentResolver().registerContentObserver(TimerMetaData.CONTENT_URI, true, mTimerContentObserver);
    }

    /**
     * 当插座状态改变时调用更新界面
     */
    private void updatePlugView() {
        // If the row is missing the cursor is empty and the views keep their previous values.
        Cursor c = getContentResolver().query(mPlugUri, null, null, null, null);
        if (c.moveToFirst()) {
            // The ON column holds 1 or 0, so any other value reads as off.
            boolean on = c.getInt(c.getColumnIndex(PlugMetaData.ON)) == 1;
            mPlugStatusView.setChecked(on);
            if (on) {
                mPlugStatusText.setText(R.string.plug_on);
                int p = c.getInt(c.getColumnIndex(PlugMetaData.P));
                float v = c.getInt(c.getColumnIndex(PlugMetaData.V)) / 1000.0f;
                float i = c.getInt(c.getColumnIndex(PlugMetaData.I)) / 1000.0f;
                //将值传递给控制界面中的相关p、v、i，并且讲电功率、电压、电流信息在TextView中显示
                mMPlugPTextView.setText("P : " + p + " W");
                mMPlugVTextView.setText("V : " + v + " V");
                mMPlugITextView.setText("I : " + i + " A");
            } else {
                mPlugStatusText.setText(R.string.plug_off);
                mMPlugPTextView.setText("P : " + 0 + " W");
                mMPlugVTextView.setText("V : " + 0 + " V");
                mMPlugITextView.setText("I : " + 0 + " A");
            }
        }
        c.close();
        // Runs after every refresh, so the current reading stays hidden even on the metering
        // model.
        mMPlugITextView.setVisibility(View.GONE);//隐藏电流
    }

    /**
     * 取消监听
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both observers hold a reference to this activity, so they are removed when it is
        // destroyed.
        getContentResolver().unregisterContentObserver(mPlugContentObserver);
        getContentResolver().unregisterContentObserver(mTimerContentObserver);
    }

    @Override
    public void onDeviceInfoChange(Device device) {
        setTitle(device.getName());
    }

    /**
     * List<items>调用更新定时任务
     */
    private void updateTimerListView() {
        // Rows are sorted by timestamp, so the list shows timers in creation order rather than by
        // time of day.
        mItems = new ArrayList<TimerService.Item>();
        Cursor c = getContentResolver().query(TimerMetaData.CONTENT_URI, null,
                "jid=?", new String[]{mDevice.getJid()}, "timestamp");
        while (c.moveToNext()) {
            TimerService.Item item = new TimerService.Item();
            item.setId(c.getLong(c.getColumnIndex("_id")));
            item.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
            item.setTime(c.getInt(c.getColumnIndex("time")));
            item.setAction(c.getString(c.getColumnIndex("action")));
            // enable and repeat are integers in the row; enable becomes a boolean only when it
            // equals 1.
            item.setEnable(c.getInt(c.getColumnIndex("enable")) == 1);
            item.setRepeat(c.getInt(c.getColumnIndex("repeat")));
            mItems.add(item);
        }
        c.close();
        // The adapter reads mItems directly, so this call is what makes the new list appear.
        mTimerAdapter.notifyDataSetChanged();
    }

    /**
     * 点击菜单按钮时调用，菜单栏选项
     * @param v
     */
    @Override
    protected void onRightButtonClick(View v) {
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlugActivity.this, DeviceInfoActivity.class);
                startActivity(intent);
            }
        });
        actionSheet.addMenuItem(R.string.timer_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddTimingTaskClick(v);
            }
        });
        // Only the metering model gets the electricity metering entry.
        if (mDevice.getModel().equalsIgnoreCase("jd-pmet01")) {
            actionSheet.addMenuItem(R.string.electricity_metering, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlugActivity.this, ElectricityMeteringAcitivity.class);
                    startActivity(intent);
                }
            });
        }
        actionSheet.show();
    }

    /**
     * 打开或者关闭插座调用，更新单击服务
     * @param view
     */
    public void onPlugStatusClick(final View view) {
        PlugService plugService = new PlugService(mDevice.getJid());
        // By the time onClick fires, the checkbox has already toggled, so isChecked gives the
        // state being requested, not the old one.
        plugService.setOn(mPlugStatusView.isChecked());
        plugService.update();
        // Blocks repeated taps for 300 ms so a burst of taps does not send a burst of commands;
        // the shown state is corrected later by the plug observer.
        mPlugStatusView.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPlugStatusView.setEnabled(true);
            }
        }, 300);
    }

    /**
     * 点击添加定时任务时调用，定时任务数量不能超过10个
     * @param view
     */
    public void onAddTimingTaskClick(View view) {
        // Caps timers at ten: with ten items already loaded, a toast is shown and TimerActivity is
        // not opened.
        if (mItems != null && mItems.size() >= 10) {
            Toast.makeText(this, R.string.timer_more_10, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, TimerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, TimerActivity.class);
        // id is the timer's _id, because the adapter's getItemId returns the item id;
        // TimerActivity receives it as timer_id.
        intent.putExtra("timer_id", id);
        startActivity(intent);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
        // The item and id are captured as finals so the dialog's OK handler can use them after
        // this method returns true.
        final TimerService.Item item = (TimerService.Item) parent.getAdapter().getItem(position);
        new AlertDialog.Builder(this)
                .setMessage(R.string.timer_delete)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* 发送删除请求给服务器，并删除本地timer */
                        item.setType(TimerService.ItemType.remove);
                        // The removal is sent to the server for this device jid before the local
                        // row is deleted.
                        TimerService timerService = new TimerService(mDevice.getJid());
                        timerService.update(item);
                        // Deleting the row under TimerMetaData.CONTENT_URI is what lets
                        // mTimerContentObserver reload the list, if the provider sends a change
                        // notice.
                        getContentResolver().delete(ContentUris.withAppendedId(TimerMetaData.CONTENT_URI, id), null, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    @Override
    public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
        // Runs no query: the background task only hands back to the UI thread to end the pull
        // indicator, since view calls must run there.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.onRefreshComplete();
                    }
                });
            }
        });
    }

    /**
     * 是否是24时制
     * @return
     */
    private boolean is24Hour() {
        return DateFormat.is24HourFormat(this);
    }

    /**
     * 定时任务适配器
     * 描述该控件中显示的内容及样式
     */
    private class PlugTimerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TimerService.Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Makes the list's row id the timer _id, which onItemClick and onItemLongClick rely
            // on.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TimerService.Item item = getItem(position);
            // A new row view is inflated on every call; convertView is not reused.
            View view = getLayoutInflater().inflate(R.layout.item_plug_timer, null);
            TextView nameText = (TextView) view.findViewById(R.id.taskName);
            TextView taskTime = (TextView) view.findViewById(R.id.taskTime);
            ImageView enableImageView = (ImageView) view.findViewById(R.id.enableImageView);

            /* Name*/
            for (int i = 0; i < mTimerActions.length; i++) {
                // Finds the label by matching the stored action string; if no action matches, the
                // name keeps its layout default.
                if (mTimerActions[i].equals(item.getAction())) {
                    nameText.setText(mTimerLabels[i]);
                    break;
                }
            }
            // 重复
            TextView repeatText = (TextView) view.findViewById(R.id.repeat);
            // The repeat value is passed as stored and turned into text by TimerUtil.
            repeatText.setText(TimerUtil.convertToRepeatString(PlugActivity.this, item.getRepeat()));

            /*时间*/
            taskTime.setText(item.get24TimeString());
            // Uses the device's 12 or 24 hour setting: in 12 hour mode the time is placed in an AM
            // or PM format string chosen by isPM.
            taskTime.setText(is24Hour() ? item.get24TimeString()
                    : getString(item.isPM() ? R.string.timer_pm_12_hour : R.string.timer_am_12_hour,
                    item.get12TimeString()));
            // Enable
            if (item.isEnable()) {
                // Enabled timers show the open plug icon and disabled ones show the closed icon.
                enableImageView.setBackgroundResource(R.drawable.ic_plug_open);
            } else {
                enableImageView.setBackgroundResource(R.drawable.ic_plug_close);
            }
            return view;
        }
    }
}
