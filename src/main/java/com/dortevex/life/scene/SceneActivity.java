/*
 * Lets the user build or edit a scene made of one triggering "when" service and a list of "then"
 * services, shown in two grids and summed up in a text description. onCreate loads an existing
 * scene from the SceneMetaData queries when the intent carries EXTRA_ID; otherwise it starts a
 * fresh item with a random UUID, a creation time and the connected user. The scene sits in a
 * static field reached through getScene, and setChanged lets other code flag an edit, which
 * onResume picks up by rebuilding the description and both grids. The right button sends the scene
 * as a DeviceTigger set IQ over the LifeKit connection and leaves the screen once a response
 * arrives.
 */
package com.dortevex.life.scene;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.gateway.AccessoryMetaData;
import com.dortevex.life.iot.DeviceTigger;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.xmlpull.v1.XmlPullParserException;

public class SceneActivity extends NavigationBarActivity {

    private static final String TAG = "SceneActivity";

    /**
     * Of these request codes, only the name and description ones read data in onActivityResult;
     * results for the source and destination pickers fall to its default branch, and the grids are
     * refreshed through mChanged in onResume instead.
     */
    private static final int REQUEST_CODE_SOURCE = 100;
    private static final int REQUEST_CODE_DESTINATION = 101;
    private static final int REQUEST_CODE_EDIT_NAME = 102;
    private static final int REQUEST_CODE_EDIT_DESCRIPTION = 103;

    private TextView mNameEditText;
    private TextView mDescribeTextView;

    private GridView mSceneWhenGridView;
    private GridView mSceneThenGridView;

    /**
     * Static so it can be reached through getScene without this instance; every onCreate replaces
     * it with a new item, so it holds the scene of the most recently created instance.
     */
    private static DeviceTigger.Item mScene;

    /**
     * Raised through setChanged and cleared by onResume after it redraws; while false, onResume
     * changes nothing.
     */
    private static boolean mChanged;

    public static void setChanged(boolean changed) {
        mChanged = changed;
    }

    public static DeviceTigger.Item getScene() {
        return mScene;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene);

        setRightButtonText(R.string.done);

        mNameEditText = (TextView) findViewById(R.id.nameTextView);
        mDescribeTextView = (TextView) findViewById(R.id.descriptionTextView);
        mSceneThenGridView = (GridView) findViewById(R.id.gridView);
        mSceneWhenGridView = (GridView) findViewById(R.id.whenGridView);

        mScene = new DeviceTigger.Item();

        // Edit mode depends only on whether the extra is present, not on its value; the id then
        // keys the scene, if-service and then-service queries.
        boolean detail = getIntent().hasExtra("com.dortevex.EXTRA_ID");
        if (detail) {
            setTitle(R.string.bottom_scene);
            long id = getIntent().getLongExtra("com.dortevex.EXTRA_ID", 0);
            Cursor c = getContentResolver().query(ContentUris.withAppendedId(SceneMetaData.CONTENT_URI, id), null, null, null, null);
            if (c.moveToFirst()) {
                // UUID.fromString throws if the stored uuid text is not a valid UUID, so this
                // column must hold one.
                mScene.setUUID(UUID.fromString(c.getString(c.getColumnIndex("uuid"))));
                mNameEditText.setText(c.getString(c.getColumnIndex("name")));
                mDescribeTextView.setText(c.getString(c.getColumnIndex("description")));

                String jid = null;
                String service = null;
                // Only the first matching row is read, so a loaded scene gets at most one when
                // service.
                Cursor ifCursor = getContentResolver().query(SceneMetaData.IF_SERVICE_CONTENT_URI, null, "scene_id=" + id, null, null);
                if (ifCursor.moveToFirst()) {
                    jid = ifCursor.getString(ifCursor.getColumnIndex("if_jid"));
                    service = ifCursor.getString(ifCursor.getColumnIndex("service"));
                }
                ifCursor.close();
                // On a parse failure the stack trace is printed and setIfService is not called for
                // this load.
                try {
                    IoTService ifService = IoTService.parseXMLString(service);
                    ifService.setJid(jid);
                    mScene.setIfService(ifService);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Each row becomes one then service tagged with its own then_jid; rows whose XML
                // fails to parse are skipped, so the list can be shorter than the row count.
                List<IoTService> thenServices = new ArrayList<IoTService>();
                Cursor thenCursor = getContentResolver().query(SceneMetaData.THEN_SERVICE_CONTENT_URI, null, "scene_id=" + id, null, null);
                while (thenCursor.moveToNext()) {
                    jid = thenCursor.getString(thenCursor.getColumnIndex("then_jid"));
                    String serviceXml = thenCursor.getString(thenCursor.getColumnIndex("service"));
                    try {
                        IoTService thenService = IoTService.parseXMLString(serviceXml);
                        thenService.setJid(jid);
                        thenServices.add(thenService);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                thenCursor.close();
                mScene.setThenServices(thenServices);
            }
            c.close();
        } else {
            // A new scene gets its identity here; the creator is the user of the current LifeKit
            // connection.
            mScene.setUUID(UUID.randomUUID());
            mScene.setCreateTime(System.currentTimeMillis());
            mScene.setCreater(LifeKit.getConnection().getUser());
            setTitle(R.string.title_activity_add_scence);
        }

        // The when grid always has exactly one cell, holding the current trigger or staying blank
        // as the cell to tap when none is set.
        mSceneWhenGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public IoTService getItem(int position) {
                return mScene.getIfService();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                IoTService service = getItem(position);
                // A new layout is inflated on every call, so the recycled convertView is never
                // reused.
                convertView = getLayoutInflater().inflate(R.layout.item_scene_device_status, null);
                if (service != null) {
                    ImageView whenImageView = (ImageView) convertView.findViewById(R.id.thenImageView);
                    TextView whenTextView = (TextView) convertView.findViewById(R.id.thenTextView);

                    // An unknown jid leaves the cell with its blank inflated contents.
                    Device device = queryDeviceByJid(service.getJid());
                    if (device == null) {
                        return convertView;
                    }
                    // A gateway trigger is drawn with the door sensor icon, in step with the
                    // SMARTGATEWAY01 branch of parseServiceDescription, which describes it as a
                    // door sensor accessory.
                    if (device.getModel() != null && device.getModel().equalsIgnoreCase("SMARTGATEWAY01")) {
                        whenImageView.setImageResource(DeviceUtil.getDeviceIcon("DOORSENSOR01"));
                    } else {
                        whenImageView.setImageResource(DeviceUtil.getDeviceIcon(device.getModel()));
                    }

                    whenTextView.setText(parseServiceDescription(device, service));
                }
                return convertView;
            }
        });
        mSceneWhenGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the device picker in source mode; for a new scene EXTRA_ID is forwarded as
                // -1.
                Intent intent = new Intent(SceneActivity.this, SceneDeviceListActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ACTION_SOURCE", true);
                intent.putExtra("com.dortevex.EXTRA_ID", getIntent().getLongExtra("com.dortevex.EXTRA_ID", -1));
                startActivityForResult(intent, REQUEST_CODE_SOURCE);
            }
        });
        mSceneWhenGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Removal is offered only when a trigger is set; otherwise the long press is not
                // consumed.
                if (mScene.getIfService() != null) {
                    new AlertDialog.Builder(SceneActivity.this)
                            .setTitle(R.string.scene_remove_title).setMessage(R.string.scene_remove_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the trigger also empties the generated description,
                                    // because parseSceneDescription returns an empty string when
                                    // there is no trigger.
                                    mScene.setIfService(null);
                                    ((BaseAdapter)mSceneWhenGridView.getAdapter()).notifyDataSetChanged();
                                    mDescribeTextView.setText(parseSceneDescription());
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                    return true;
                }
                return false;
            }
        });


        // The then grid shows every action plus a trailing add cell, and only that cell when the
        // list is null. Example: two actions give a count of 3, with positions 0 and 1 as actions
        // and 2 as the add cell.
        mSceneThenGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                List<IoTService> thenService = mScene.getThenServices();
                if (thenService == null) { // 默认显示一个
                    return 1;
                }
                return thenService.size() + 1;
            }

            @Override
            public IoTService getItem(int position) {
                List<IoTService> thenService = mScene.getThenServices();
                // getView calls this only for positions below the last cell, so with an empty list
                // it is never reached for a real cell.
                if (thenService == null || thenService.size() == 0) {
                    return null;
                }
                return thenService.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                convertView = getLayoutInflater().inflate(R.layout.item_scene_device_status, null);
                // Only positions before the last are filled in; the final cell keeps the blank
                // add-button layout.
                if (position < getCount() - 1) {
                    convertView = getLayoutInflater().inflate(R.layout.item_scene_device_status, null);
                    ImageView thenImageView = (ImageView) convertView.findViewById(R.id.thenImageView);
                    TextView thenTextView = (TextView) convertView.findViewById(R.id.thenTextView);

                    IoTService service = getItem(position);
                    Device device = queryDeviceByJid(service.getJid());
                    if (device == null) {
                        return convertView;
                    }
                    thenImageView.setImageResource(DeviceUtil.getDeviceIcon(device.getModel()));
                    thenTextView.setText(parseServiceDescription(device, service));
                }
                return convertView;
            }
        });
        // Every cell, action or add button, opens the destination picker; the tapped position is
        // not passed on.
        mSceneThenGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SceneActivity.this, SceneDeviceListActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ID", getIntent().getLongExtra("com.dortevex.EXTRA_ID", -1));
                startActivityForResult(intent, REQUEST_CODE_DESTINATION);
            }
        });
        mSceneThenGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is captured as final so the confirm handler removes that same index;
                // with a count of 3 only positions 0 and 1 offer removal.
                int count = parent.getAdapter().getCount() - 1; // 最后一个为空按钮，不需要删除
                if (position < count) {
                    new AlertDialog.Builder(SceneActivity.this)
                            .setTitle(R.string.scene_remove_title).setMessage(R.string.scene_remove_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the entry from the scene's own action list, then
                                    // redraws the grid and rebuilds the description from what
                                    // remains.
                                    mScene.getThenServices().remove(position);
                                    ((BaseAdapter)mSceneThenGridView.getAdapter()).notifyDataSetChanged();
                                    mDescribeTextView.setText(parseSceneDescription());
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The refresh runs once per setChanged(true); clearing the flag first makes later resumes
        // skip it.
        if (mChanged) {
            mChanged = false;
            mDescribeTextView.setText(parseSceneDescription());
            ((BaseAdapter)mSceneThenGridView.getAdapter()).notifyDataSetChanged();
            ((BaseAdapter)mSceneWhenGridView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * These three helpers each walk one level of a model description bundle: services matched by
     * "name", properties by "name", and data entries by their "value" string. Each returns the
     * first match, or null when nothing matches or the list key is absent.
     */
    private Bundle searchService(Bundle deviceInfo, String serviceName) {
        List<Bundle> services = deviceInfo.getParcelableArrayList("services");
        if (services != null) {
            for (Bundle bundle : services) {
                if (bundle.getString("name").equals(serviceName)) {
                    return bundle;
                }
            }
        }
        return null;
    }

    private Bundle searchServiceProperty(Bundle serviceInfo, String propertyName) {
        List<Bundle> propertys = serviceInfo.getParcelableArrayList("propertys");
        if (propertys != null) {
            for (Bundle bundle : propertys) {
                if (bundle.getString("name").equals(propertyName)) {
                    return bundle;
                }
            }
        }
        return null;
    }

    private Bundle searchServicePropertyData(Bundle propertyInfo, String value) {
        List<Bundle> datas = propertyInfo.getParcelableArrayList("datas");
        if (datas != null) {
            for (Bundle bundle : datas) {
                if (bundle.getString("value").equals(value)) {
                    return bundle;
                }
            }
        }
        return null;
    }

    @Override
    protected void onRightButtonClick(View v) {
        // Saving needs a name, a description, a trigger and at least one action; the first two
        // failures show a toast, and the last check returns silently.
        String name = mNameEditText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(SceneActivity.this, R.string.scene_name_error, Toast.LENGTH_SHORT).show();
            return;
        }
        final String description = mDescribeTextView.getText().toString();
        if (TextUtils.isEmpty(description)) {
            Toast.makeText(SceneActivity.this, R.string.scene_desc_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mScene.getIfService() == null || mScene.getThenServices() == null || mScene.getThenServices().size() == 0) {
            return;
        }

        // The whole scene goes out as one item in a set IQ; name, description and the event
        // trigger type are written onto mScene after addItem but before sending.
        DeviceTigger tigger = new DeviceTigger();
        tigger.setType(IQ.Type.set);
        tigger.addItem(mScene);
        mScene.setName(name);
        mScene.setDescription(description);
        mScene.setTiggerType(DeviceTigger.TiggerType.event);
        // The dialog is dismissed on each of the three outcomes: a response, the exception
        // callback, or a NotConnectedException thrown while sending.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this);
        try {
            LifeKit.getConnection().sendIqWithResponseCallback(tigger, new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    // Any response stanza, whatever its IQ type, dismisses the dialog and leaves
                    // the screen through onBackPressed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            onBackPressed();
                        }
                    });
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(SceneActivity.this, R.string.scene_add_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(SceneActivity.this, R.string.scene_add_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both editors return their text under EXTRA_NAME, the same key the click handlers below
        // use to send the current text.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT_NAME:
                    mNameEditText.setText(data.getStringExtra("com.dortevex.EXTRA_NAME"));
                    break;

                case REQUEST_CODE_EDIT_DESCRIPTION:
                    mDescribeTextView.setText(data.getStringExtra("com.dortevex.EXTRA_NAME"));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Turns one service of one device into readable text. A null device gives an empty string; the
     * gateway model describes a door sensor accessory; jd-ltswh01 joins its two switches and one
     * other boolean property; any other model uses the first boolean or int property found.
     */
    private String parseServiceDescription(Device device, IoTService service) {
        String description = null;
        if (device == null) {
            return "";
        }
        if (device.getModel().equalsIgnoreCase("SMARTGATEWAY01")) { // 网关特殊处理
            // The service's "id" is the accessory id; if AccessoryMetaData has a row for this
            // gateway jid and id, its name replaces the default door sensor name.
            int aid = service.getInt("id");
            String name = DeviceUtil.getDeviceName("DOORSENSOR01");
            Cursor c = getContentResolver().query(AccessoryMetaData.CONTENT_URI,null, "jid=? and aid="+aid, new String[]{device.getJid()}, null);
            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex("name"));
            }
            c.close();

            if (service.getBoolean("open")) {
                description = getString(R.string.scene_device_desc, name, getString(R.string.doorsensor_open));
            } else {
                description = getString(R.string.scene_device_desc, name, getString(R.string.doorsensor_close));
            }
        } else {
            if (device.getModel().equalsIgnoreCase("jd-ltswh01")) {

                Bundle info = DeviceUtil.getDeviceDescription(device.getModel());
                Bundle serviceInfo = searchService(info, service.getServiceName());

                String switch1Description = "";
                String switch2Description = "";
                String otherDescription = "";
                Set<String> keys = service.keySet();
                // Each boolean property fills the switch_2, switch_1 or other slot by its property
                // name; a later key for the same slot overwrites the earlier text.
                for (String key : keys) {
                    Bundle property = searchServiceProperty(serviceInfo, key);
                    String name = property.getString("description");
                    String action = property.getString("name");
                    String dataType = property.getString("dataType");
                    if (dataType.equals("boolean")) {
                        if (dataType.equals("boolean")) {
                            boolean value = service.getBoolean(key);
                            Bundle dataInfo = searchServicePropertyData(property, Boolean.toString(value));
                            if (action.equalsIgnoreCase("switch_2")) {
                                switch2Description = getString(R.string.scene_device_desc, name, dataInfo.getString("description"));
                            } else if (action.equalsIgnoreCase("switch_1")) {
                                switch1Description = getString(R.string.scene_device_desc, name, dataInfo.getString("description"));
                            } else {
                                otherDescription = getString(R.string.scene_device_desc, name, dataInfo.getString("description"));
                            }
                        }
                    }
                }
                // The order is switch 2, switch 1, then other, always joined with two commas even
                // when slots are empty; for example, with only switch_1 set the result is ","
                // followed by its text and another ",".
                description = switch2Description + "," + switch1Description + "," + otherDescription;
            } else {
                Bundle info = DeviceUtil.getDeviceDescription(device.getModel());
                Bundle serviceInfo = searchService(info, service.getServiceName());

                Log.e("服务", "服务=" + service.toString());
                Set<String> keys = service.keySet();
                // Keys are scanned in keySet order and the loop stops at the first boolean or int
                // property; keys of other types are skipped, and if none qualify the description
                // stays null.
                for (String key : keys) {
                    Log.e("键值", "键值=" + key);
                    Bundle property = searchServiceProperty(serviceInfo, key);
                    String dataType = property.getString("dataType");
                    if (dataType.equals("boolean")) {
                        boolean value = service.getBoolean(key);
                        Bundle dataInfo = searchServicePropertyData(property, Boolean.toString(value));
                        // Unlike the switch branch, this phrase uses the device's own name, not
                        // the property description.
                        description = getString(R.string.scene_device_desc, device.getName(), dataInfo.getString("description"));
                        break;
                    } else if (dataType.equalsIgnoreCase("int")) {
                        int value = service.getInt(key);
                        Bundle dataInfo = searchServicePropertyData(property, Integer.toString(value));
                        description = getString(R.string.scene_device_desc, device.getName(), dataInfo.getString("description"));
                        break;
                    }
                }
            }
        }
        return description;
    }

    /**
     * Returns an empty string unless there is a trigger and at least one action. Action phrases
     * are joined with commas in list order and formatted with the trigger phrase into
     * scence_description; for example, trigger text W and actions A and B pass W and "A,B".
     */
    private String parseSceneDescription() {
        String description = "";
        if (mScene.getIfService() != null && mScene.getThenServices() != null && mScene.getThenServices().size() != 0) {
            String thenDescription = "";
            for (int i = 0; i < mScene.getThenServices().size(); i++) {
                IoTService service = mScene.getThenServices().get(i);
                Device device = queryDeviceByJid(service.getJid());
                if (i > 0) {
                    thenDescription += ",";
                }
                thenDescription += parseServiceDescription(device, service);
            }

            Device device = queryDeviceByJid(mScene.getIfService().getJid());
            String strWhen = parseServiceDescription(device, mScene.getIfService());
            description = getString(R.string.scence_description, strWhen, thenDescription);
        }

        return description;
    }

    /**
     * Seeds the editor with the current text; the edited value comes back through onActivityResult
     * under REQUEST_CODE_EDIT_NAME.
     */
    public void onEditSceneNameClick(View view) {
        Intent intent = new Intent(this, SceneEditNameActivity.class);
        intent.putExtra("com.dortevex.EXTRA_NAME", mNameEditText.getText().toString());
        startActivityForResult(intent, REQUEST_CODE_EDIT_NAME);
    }

    public void onEditSceneDescriptionClick(View view) {
        Intent intent = new Intent(this, SceneEditDescriptionActivity.class);
        intent.putExtra("com.dortevex.EXTRA_NAME", mDescribeTextView.getText().toString());
        startActivityForResult(intent, REQUEST_CODE_EDIT_DESCRIPTION);
    }

    /**
     * Builds a Device from the first row whose jid matches, or returns null when no row matches;
     * it is protected so subclasses can use or override the lookup.
     */
    protected Device queryDeviceByJid(String jid) {
        Device device = null;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] {jid}, null);
        if (c.moveToFirst()) {
            device = new Device();
            device.setId(c.getLong(c.getColumnIndex("_id")));
            device.setName(c.getString(c.getColumnIndex("name")));
            device.setJid(c.getString(c.getColumnIndex("jid")));
            device.setModel(c.getString(c.getColumnIndex("model")));
            device.setType(c.getString(c.getColumnIndex("type")));
            device.setGroup(c.getString(c.getColumnIndex("rgroup")));
        }
        c.close();
        return device;
    }
}
