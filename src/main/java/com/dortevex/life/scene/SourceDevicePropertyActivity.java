/*
 * Lets the user choose the state one device should have in a scene rule, then writes that choice
 * into the scene held by SceneActivity. onCreate reads the model extra from the intent. For the
 * door sensor it loads the accessory id and type from the accessory provider. For other models it
 * fetches property bundles through DeviceUtil and shows the rows for that model.
 * onRightButtonClick reads the same model extra and builds an AccessoryService or an IoTService
 * from the checked boxes and the values onCreate stored, so onCreate must have run first.
 */
package com.dortevex.life.scene;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.gateway.AccessoryMetaData;
import com.dortevex.life.gateway.AccessoryService;
import com.dortevex.life.iot.IoTService;

public class SourceDevicePropertyActivity extends NavigationBarActivity {
	
	private TableRow mLightswitch2TableRow;
	private View mLightswitchview2View;
	private TableRow mLightswitch3TableRow;
	private View mLightswitchview3View;
	private TableRow mOnTableRow;
	private TableRow mLockTableRow;
	private View mLockView;
	private TableRow mTimeTableRow;
	private View mTimeView;
	private EditText mTimeEditText;
	private CheckBox mOpenlockCheckBox;
	private CheckBox mCloselockCheckBox;
	private CheckBox mDeployCheckBox;
	
	private RelativeLayout mOpenlockRelativeLayout;
	private RelativeLayout mCloselockRelativeLayout;
	private RelativeLayout mDeployRelativeLayout;
	private TextView mOpenlockTextView;
	private TextView mCloselockTextView;
	private TextView mDeployTextView;
	/**
	 * First property bundle found for the model. Its "description" labels the main row, its "name"
	 * is the key written on save, and its nested "service" bundle names the IoTService.
	 */
	private Bundle mProperty;
	/**
	 * Second property, set only for the three-switch model ("switch_2") and the two lock models
	 * ("mode"). It stays null for other models.
	 */
	private Bundle mProperty2;
	private Bundle mProperty3;
	private TextView mPropertyTextView2;
	private TextView mPropertyTextView3;
	
	/**
	 * Filled only for the door sensor, from its accessory row. Both stay 0 if no row matches.
	 */
	private int mAid;
	private int mType;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_source_device_property);
		
		setRightButtonText(R.string.action_done);
		setTitle(getIntent().getStringExtra("com.dortevex.EXTRA_NAME"));
		
		mTimeTableRow = (TableRow) findViewById(R.id.timeTableRow);
		mTimeView = findViewById(R.id.timeView);
		mTimeEditText = (EditText) findViewById(R.id.timeEditText);
		
		mLightswitch2TableRow = (TableRow) findViewById(R.id.lightswitch2);
		mLightswitchview2View = findViewById(R.id.lightswitchview2);
		mLightswitch3TableRow = (TableRow) findViewById(R.id.lightswitch3);
		mLightswitchview3View = findViewById(R.id.lightswitchview3);
		mPropertyTextView2 = (TextView) findViewById(R.id.propertyTextView2);
		mPropertyTextView3 = (TextView) findViewById(R.id.propertyTextView3);
		mTimeEditText.setText("0");
		mOnTableRow = (TableRow) findViewById(R.id.onTableRow);
		mLockTableRow = (TableRow) findViewById(R.id.lockTableRow);
		mOpenlockRelativeLayout = (RelativeLayout) findViewById(R.id.openRelativeLayout);
		mCloselockRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);
		mDeployRelativeLayout = (RelativeLayout) findViewById(R.id.deployRelativeLayout);
		mOpenlockTextView = (TextView) findViewById(R.id.openlockTextView);
		mCloselockTextView = (TextView) findViewById(R.id.colselockTextView);
		mDeployTextView = (TextView) findViewById(R.id.deployTextView);
		mOpenlockCheckBox = (CheckBox) findViewById(R.id.openlockswitchButton);
		mCloselockCheckBox = (CheckBox) findViewById(R.id.closelockswitchButton);
		mDeployCheckBox = (CheckBox) findViewById(R.id.deployswitchButton);
		mLockView = findViewById(R.id.lockView);
		TextView propertyTextView = (TextView) findViewById(R.id.propertyTextView);
		String model = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
		// The model extra must be present, because calling equalsIgnoreCase on a null string
		// throws.
		if (model.equalsIgnoreCase("DOORSENSOR01")) {
			// A missing id extra gives 0, and the lookup then uses that id appended to the URI.
			long id = getIntent().getLongExtra("com.dortevex.EXTRA_ID", 0);
			Cursor cur = getContentResolver().query(ContentUris.withAppendedId(AccessoryMetaData.CONTENT_URI, id), null, null, null, null);
			if (cur.moveToFirst()) {
				mAid = cur.getInt(cur.getColumnIndex("aid"));
				mType = cur.getInt(cur.getColumnIndex("type"));
			}
			cur.close();

			propertyTextView.setText(R.string.scene_action_doorsensor);
		} else {
			if (model.equalsIgnoreCase("jd-ctn91")) {
				// Each branch takes the first matching property bundle, so the search must return
				// at least one.
				mProperty = DeviceUtil.searchServicePropertys(model, "com.dortevex.life.cSta").get(0);
			} else if (model.equalsIgnoreCase("jd-ltswh01")) {
				mProperty = DeviceUtil.searchServicePropertys(model, "com.dortevex.life.switch_1").get(0);
				mProperty2 = DeviceUtil.searchServicePropertys(model, "com.dortevex.life.switch_2").get(0);
				mProperty3 = DeviceUtil.searchServicePropertys(model, "com.dortevex.life.switch_3").get(0);
				// Only the three-switch model makes the second and third switch rows and their
				// dividers visible. Other models leave them as the layout sets them.
				mLightswitch2TableRow.setVisibility(View.VISIBLE);
				mLightswitchview2View.setVisibility(View.VISIBLE);
				mLightswitch3TableRow.setVisibility(View.VISIBLE);
				mLightswitchview3View.setVisibility(View.VISIBLE);
			} else if (model.equalsIgnoreCase("jd-dlplus") || model.equalsIgnoreCase("jd-dlrj45")) {
				// Lock models hide the on/off row and show the three-option lock row instead.
				// mProperty is the "on" property and mProperty2 is the "mode" property.
				mOnTableRow.setVisibility(View.GONE);
				mLockTableRow.setVisibility(View.VISIBLE);
				mLockView.setVisibility(View.VISIBLE);
				mProperty = DeviceUtil.searchServicePropertys(model, "com.dortevex.life.on").get(0);
				mProperty2 = DeviceUtil.searchServicePropertys(model, "com.dortevex.life.mode").get(0);
			} else{
				mProperty = DeviceUtil.searchServicePropertys(model, "com.dortevex.life.on").get(0);
			}
			// Every non-door-sensor branch above sets mProperty, so the main label always comes
			// from it.
			propertyTextView.setText(mProperty.getString("description"));
			if (model.equalsIgnoreCase("jd-ltswh01")) {
				if (mProperty2 != null && mProperty3 != null) {
					mPropertyTextView2.setText(mProperty2.getString("description"));
					mPropertyTextView3.setText(mProperty3.getString("description"));	
				}
			} else if (model.equalsIgnoreCase("jd-dlplus") || model.equalsIgnoreCase("jd-dlrj45")) {
				mOpenlockTextView.setText(mProperty.getString("description"));
				// Open-lock and close-lock both write the same "on" property, so only one of them
				// can take its description. Close-lock gets a fixed label instead.
				mCloselockTextView.setText("上锁");
				mDeployTextView.setText(mProperty2.getString("description"));
			}
			
			// The three click areas act as one radio group: each checks its own box and clears the
			// other two. At most one lock option is therefore checked when saving. These listeners
			// are set for every non-door-sensor model.
			mOpenlockRelativeLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mOpenlockCheckBox.setChecked(true);
					mCloselockCheckBox.setChecked(false);
					mDeployCheckBox.setChecked(false);
				}
			});
			mCloselockRelativeLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mOpenlockCheckBox.setChecked(false);
					mCloselockCheckBox.setChecked(true);
					mDeployCheckBox.setChecked(false);
				}
			});
			mDeployRelativeLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mOpenlockCheckBox.setChecked(false);
					mCloselockCheckBox.setChecked(false);
					mDeployCheckBox.setChecked(true);
				}
			});
		}
	}
	
	@Override
	protected void onRightButtonClick(View view) {
		CheckBox switchButton = (CheckBox) findViewById(R.id.switchButton);
		CheckBox switchButton2 = (CheckBox) findViewById(R.id.switchButton2);
		CheckBox switchButton3 = (CheckBox) findViewById(R.id.switchButton3);
		String model = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
		if (model.equalsIgnoreCase("DOORSENSOR01")) {
			// The door sensor always becomes the scene's condition through setIfService, whatever
			// EXTRA_ACTION_SOURCE says. Its open value is the main switch's checked state.
			AccessoryService accessory = new AccessoryService();
			accessory.setJid(getIntent().getStringExtra("com.dortevex.EXTRA_JID"));
			accessory.setType(mType);
			accessory.setId(mAid);
			accessory.setOpen(switchButton.isChecked());
			SceneActivity.getScene().setIfService(accessory);
		} else {
			// The service name comes from the "service" bundle nested inside the property bundle,
			// not from the property itself.
			Bundle service = mProperty.getBundle("service");
			final IoTService ioTService = new IoTService(service.getString("name"));
			ioTService.setJid(getIntent().getStringExtra("com.dortevex.EXTRA_JID"));
			if (model.equalsIgnoreCase("jd-ctn91")) {
				// This model stores an int rather than a boolean: checked gives 2, unchecked gives
				// 1.
				ioTService.putInt(mProperty.getString("name"), switchButton.isChecked() ? 2 : 1);
			} else if (model.equalsIgnoreCase("jd-ltswh01")) {
				ioTService.putBoolean(mProperty.getString("name"), switchButton.isChecked());
				ioTService.putBoolean(mProperty2.getString("name"), switchButton2.isChecked());
				ioTService.putBoolean(mProperty3.getString("name"), switchButton3.isChecked());
			} else if (model.equalsIgnoreCase("jd-dlplus") || model.equalsIgnoreCase("jd-dlrj45")) {
				// Open puts "on" = true, close puts "on" = false, and deploy puts "mode" = 3. With
				// no box checked, the service carries no value.
				if(mOpenlockCheckBox.isChecked()) {
					ioTService.putBoolean(mProperty.getString("name"), true);
				} else if(mCloselockCheckBox.isChecked()) {
					ioTService.putBoolean(mProperty.getString("name"), false);
				} else if(mDeployCheckBox.isChecked()) {
					ioTService.putInt(mProperty2.getString("name"), 3);
				}
			} else {
				ioTService.putBoolean(mProperty.getString("name"), switchButton.isChecked());
			}
			// A true extra replaces the scene's condition with this service. Otherwise the service
			// is appended to the scene's actions.
			boolean source = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_SOURCE", false);
			if (source) {
				SceneActivity.getScene().setIfService(ioTService);
			} else {
				SceneActivity.getScene().addThenService(ioTService);
			}
		}
		// Flags the scene as changed, then closes both the activity that opened this one and this
		// one.
		SceneActivity.setChanged(true);
		getPreviousActivity().finish();
		finish();
	}
	
	/**
	 * Builds a Device from the first row of the URI's result, or returns null when the cursor is
	 * empty.
	 */
	protected Device queryDeviceByUri(Uri deviceUri) {
		Device device = null;
		Cursor cursor = getContentResolver().query(deviceUri, null, null, null, null);
		if (cursor.moveToFirst()) {
			device = new Device();
			device.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			device.setName(cursor.getString(cursor.getColumnIndex("name")));
			device.setJid(cursor.getString(cursor.getColumnIndex("jid")));
			device.setModel(cursor.getString(cursor.getColumnIndex("model")));
			device.setType(cursor.getString(cursor.getColumnIndex("type")));
			device.setGroup(cursor.getString(cursor.getColumnIndex("rgroup")));
		}
		cursor.close();
		
		return device;
	}
}
