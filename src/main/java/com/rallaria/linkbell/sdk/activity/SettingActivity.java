/*
 * Lists three settings rows (server area, message notification and clear cache), built in
 * initSettingItems and displayed through SettingListAdapter. The click listener acts only on rows
 * 0 and 2. Saving a different area writes it to GlobalConfig.currentDomain and to "SERVER_AREA" in
 * the "P2P_SERVER" preferences. After the user confirms, it stops the service whose intent
 * DoorBellMainActivity stored and kills the process. Clearing the cache adds up the image loader's
 * disk cache directory and the FileUtils cache path, shows the total, and deletes both on
 * confirmation. The activity stays bound to LinkBellService from onCreate to onDestroy.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.AlertInfo;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.FileUtils;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {

    private Toolbar toolbar;
    private ListView listView;

    private Context context;
    private SettingListAdapter adapter;

    private List<AlertInfo> settingItems = new ArrayList<AlertInfo>();

    private LinkBellService.LinkServiceBinder linkBellBinder;
    public ServiceConnectionImpl serviceConnection;
    private boolean serviceBound = false;

    /**
     * Adds up file lengths depth-first, so a directory counts as the total of everything below it.
     * Callers catch any exception, in which case that directory adds nothing to the total.
     */
    private long getDirSize(File dir) {
        long size = 0;
        File[] files=dir.listFiles();
        for (int i=0;i<files.length;i++){
            if (files[i].isDirectory()){
                size=size+getDirSize(files[i]);
            }else{
                size=size + files[i].length();
            }
        }
        return size;
    }


    /**
     * Positions follow the order rows are added in initSettingItems: 0 is the area, 1 is
     * notification (no action here), 2 is clear cache.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {//server select
                LayoutInflater factory = LayoutInflater.from(SettingActivity.this);
                View contentView = factory.inflate(R.layout.choose_server_alert_layout, null);

                final Button closeBtn = (Button) contentView.findViewById(R.id.btn_alert_dialog_close);
                final Spinner areaSpinner = (Spinner) contentView.findViewById(R.id.sp_area);
                Button saveBtn = (Button) contentView.findViewById(R.id.btn_choose_area_save);

                final List<String> list = new ArrayList<String>();
                // List order fixes the spinner mapping: position 0 is DOMAIN_DEFAULT and position
                // 1 is DOMAIN_YA, which the save handler below relies on.
                list.add(context.getResources().getText(R.string.setting_choose_area_us) + "(" + GlobalConfig.DOMAIN_DEFAULT + ")");
                list.add(context.getResources().getText(R.string.setting_choose_area_china) + "(" + GlobalConfig.DOMAIN_YA + ")");
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_spinner_item, list);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                areaSpinner.setAdapter(arrayAdapter);

                // Preselects the current domain. If it matches neither constant, the spinner keeps
                // its default first item.
                if (GlobalConfig.currentDomain.equals(GlobalConfig.DOMAIN_YA)) {
                    areaSpinner.setSelection(1);
                } else if (GlobalConfig.currentDomain.equals(GlobalConfig.DOMAIN_DEFAULT)) {
                    areaSpinner.setSelection(0);
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingActivity.this);
                // Because the dialog is not cancelable, it closes only through the close or save
                // button.
                alertDialog.setCancelable(false);
                alertDialog.setView(contentView);

                final AlertDialog dialog = alertDialog.show();
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == closeBtn) {
                            dialog.dismiss();
                        }
                    }
                });

                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes whether or not the selection changed.
                        dialog.dismiss();

                        String newServerArea = null;
                        SharedPreferences sp = getSharedPreferences("P2P_SERVER", MODE_PRIVATE);

                        if (areaSpinner.getSelectedItemPosition() == 0) {
                            newServerArea = GlobalConfig.DOMAIN_DEFAULT;
                        } else if (areaSpinner.getSelectedItemPosition() == 1) {
                            newServerArea = GlobalConfig.DOMAIN_YA;
                        }

                        // If the area is unchanged or no position is selected, nothing is written
                        // and no restart prompt appears.
                        if (newServerArea != null && !newServerArea.equals(GlobalConfig.currentDomain)) {
                            GlobalConfig.currentDomain = newServerArea;

                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("SERVER_AREA", GlobalConfig.currentDomain);
                            // commit() is synchronous, so the new area is on disk before the
                            // process is killed below.
                            editor.commit();

                            //Update setting page
                            if (GlobalConfig.currentDomain.equals(GlobalConfig.DOMAIN_YA)) {
                                // Row 0 is updated in place, and notifyDataSetChanged redraws it
                                // with the new area name.
                                settingItems.get(0).content = getResources().getString(R.string.setting_choose_area_china);
                            } else if (GlobalConfig.currentDomain.equals(GlobalConfig.DOMAIN_DEFAULT)) {
                                settingItems.get(0).content = getResources().getString(R.string.setting_choose_area_us);
                            }

                            adapter.notifyDataSetChanged();

                            CustomDialog.Builder builder = new CustomDialog.Builder(SettingActivity.this);
                            builder.setTitle(R.string.setting_choose_area_changed_success)
                                    .setMessage(getString(R.string.setting_choose_area_changed_restart))
                                    .setPositiveButton(R.string.btn_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.dismiss();

                                                    // The service is stopped only if
                                                    // DoorBellMainActivity stored an intent for it. The
                                                    // static is cleared so it is not stopped twice.
                                                    if (DoorBellMainActivity.serviceIntent != null) {
                                                        stopService(DoorBellMainActivity.serviceIntent);
                                                        DoorBellMainActivity.serviceIntent = null;
                                                    }

                                                    // Ending the process also ends this activity.
                                                    // Nothing after this runs.
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                }
                                            }).create().show();

                        }

                    }
                });
            } else if (position == 2) {//clear cache
                showClearCacheDialog();
            }
        }
    };

    private void initSettingItems() {
        AlertInfo areaAlertInfo = new AlertInfo();
        areaAlertInfo.title = getString(R.string.setting_choose_area);

        // If currentDomain matches neither constant, content stays unset for this row.
        if (GlobalConfig.currentDomain.equals(GlobalConfig.DOMAIN_YA)) {
            areaAlertInfo.content = getResources().getString(R.string.setting_choose_area_china);
        } else if (GlobalConfig.currentDomain.equals(GlobalConfig.DOMAIN_DEFAULT)) {
            areaAlertInfo.content = getResources().getString(R.string.setting_choose_area_us);
        }
        // The level values (0 for the first two rows, 1 for clear cache) are passed to
        // SettingListAdapter with the items.
        areaAlertInfo.level = 0;
        settingItems.add(areaAlertInfo);

        AlertInfo pushEnableAlertInfo = new AlertInfo();
        pushEnableAlertInfo.title = getString(R.string.setting_message_notification);
        pushEnableAlertInfo.level = 0;
        settingItems.add(pushEnableAlertInfo);

        AlertInfo clearCacheAlertInfo = new AlertInfo();
        clearCacheAlertInfo.title = getString(R.string.setting_clear_cache);
        clearCacheAlertInfo.level = 1;
        settingItems.add(clearCacheAlertInfo);
    }

    private void showClearCacheDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);

        String firstLine = getResources().getString(R.string.setting_clear_cache_alert_message1);
        long totalCacheSize = 0;

        File imageCacheFile = ImageLoader.getInstance().getDiskCache().getDirectory();

        try {
            totalCacheSize += getDirSize(imageCacheFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Declared final so the confirm handler can delete the same directory it measured.
        final File otherCacheFile = new File(FileUtils.getCachePath(this));

        try {
            totalCacheSize += getDirSize(otherCacheFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String secondLine = "";

        // For example, a total of 1536 bytes becomes "1.50K", and the message reads message1 +
        // "1.50K" + ", " + message2.
        firstLine += formatSize(totalCacheSize);

        // second line
        secondLine = firstLine + ", ";
        secondLine += getResources().getString(R.string.setting_clear_cache_alert_message2);

        builder.setTitle(R.string.setting_clear_cache_alert_title);
        builder.setMessage(secondLine);
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Both deletions run on the main thread inside the click handler, before
                        // the toast is shown.
                        ImageLoader.getInstance().clearDiskCache();
                        deleteRecursively(otherCacheFile);

                        dialog.dismiss();

                        Toast.makeText(SettingActivity.this, getString(R.string.setting_clear_cache_success), Toast.LENGTH_SHORT).show();
                    }
                });

        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Children are deleted before their parent because File.delete cannot remove a non-empty
     * directory. A path that does not exist is left alone, and delete results are not checked.
     */
    private void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    file.delete();
                } else {
                    for (File f : files) {
                        deleteRecursively(f);
                    }
                    file.delete();
                }
            }
        }
    }

    /**
     * Uses binary steps of 1024. The "#.00" pattern always prints two decimals and drops a leading
     * zero: 512 gives "512.00B", 1536 gives "1.50K", 3145728 gives "3.00M", and 0 gives ".00B".
     */
    public String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");

        if (size < 1024) {
            return df.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size/1024.0) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size/(1024.0*1024.0)) + "M";
        } else {
            return df.format(size/(1024.0*1024.0*1024.0)) + "G";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting);

        this.context = this;
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.listView = (ListView) this.findViewById(R.id.lv_setting);

        this.toolbar.setTitle(R.string.drawer_menu_name_setting);
        this.setSupportActionBar(this.toolbar);
        // Turning on the up arrow makes the toolbar deliver android.R.id.home to
        // onOptionsItemSelected.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Items must exist before the adapter is created below, since the adapter is built over
        // this same list.
        this.initSettingItems();

        //Update list view
        adapter = new SettingListAdapter(this, settingItems);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.itemClickListener);

        // serviceBound is true once bindService succeeds, so onDestroy unbinds even if the
        // connection never arrived or was lost.
        this.serviceConnection = new ServiceConnectionImpl();
        Intent intent = new Intent(this, LinkBellService.class);
        this.serviceBound = this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any error from unbinding is swallowed so that destruction still completes.
        if(this.serviceConnection !=null && this.serviceBound) {
            try {
                this.unbindService(this.serviceConnection);
            } catch (Exception e) {
                //No handler, app can't communicate with the service
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // After finish(), the call still falls through to the superclass result.
                this.finish();
            }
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

    public class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires LinkBellService to return a LinkServiceBinder from its bind.
            linkBellBinder = (LinkBellService.LinkServiceBinder)binder;
            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound is left true here, so onDestroy still unbinds after a disconnect.
            linkBellBinder = null;
        }
    }
}
