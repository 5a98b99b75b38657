/*
 * Shows one device acting as a group, with its jid and name taken from mDevice, together with the
 * parking locks linked to it through their rgroup column, its last stop time, and map navigation
 * to its stored position. onCreate loads the lock list and parking time and registers
 * mDevicesObserver, which reloads both whenever the Bluetooth device URI changes; onDestroy
 * unregisters it and stops location work. The list's last row opens ParkinglockListActivity to
 * link a lock, and a long press unlinks one after confirmation. Navigation runs a permission
 * check, then selsetorNav to pick a map app, then location, which starts a location request and
 * posts mNavRunnable two seconds later to use whatever position has arrived.
 */
package com.dortevex.life.phoneholder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.dortevex.life.R;
import com.dortevex.life.bluetooth.BluetoothControl;
import com.dortevex.life.bluetooth.BluetoothDeviceActivity;
import com.dortevex.life.bluetooth.BluetoothDeviceInfoActivity;
import com.dortevex.life.bluetooth.BluetoothLocationUtil;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.MyProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhoneholderActivity extends BluetoothDeviceActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	private ListView mListView;
	private TextView mParkingTextView;
	private String mGroupId;
	private String mGroupName;
	/**
	 * Set once mNavRunnable has tried to launch a map app and cleared by each location() call, so
	 * one request launches at most once.
	 */
	private boolean isNavigation = false;
	/**
	 * -1 marks "no position yet"; mNavRunnable treats a -1 latitude or longitude as a location
	 * failure.
	 */
	private double mLongitude = -1;
	private double mLatitude = -1;
	/**
	 * 1 selects the Baidu walking-navigation URI and 2 the route-planning URI of the other map
	 * app; set by selsetorNav before location() runs.
	 */
	private int navType = 1;
	
	/**
	 * One Bundle per linked lock, rebuilt by getLockList on create and on every provider change.
	 */
	private List<Bundle> mLockList = new ArrayList<Bundle>();
	private Handler mHandler = new Handler();
	/**
	 * The 24-hour and 12-hour pairs are chosen by is24Hour; the "today" formats leave out month
	 * and day.
	 */
	private SimpleDateFormat todayFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private SimpleDateFormat todayFormat12 = new SimpleDateFormat("a h:mm:ss");
	private SimpleDateFormat dateFormat12 = new SimpleDateFormat("MM-dd a h:mm");
	
	private MyProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phoneholder);
        setRightButtonText(R.string.action_menu);
		// mDevice comes from BluetoothDeviceActivity; its jid is the group id that linked locks
		// carry in rgroup.
		mGroupId = mDevice.getJid();
		mGroupName = mDevice.getName();
		mListView = (ListView) findViewById(R.id.listview);
		mParkingTextView = (TextView) findViewById(R.id.parkingTextView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mLockList = getLockList();
		mAdapter.notifyDataSetChanged();
		getParkingTime();
		// notifyForDescendants is true, so changes reported on any URI below the device URI also
		// trigger a reload.
		getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_BLUETOOTH_URI, true, mDevicesObserver);
	}
	
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v); 
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhoneholderActivity.this, BluetoothDeviceInfoActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem("SOS", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(PhoneholderActivity.this, SOSActivity.class);
				it.putExtra("jid", mDevice.getJid());
				startActivity(it);
			}
		});
		actionSheet.show();
    }
	
	private class ViewHolder{
		ImageView image;
		TextView name;
		TextView msg;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending runnable keeps it from querying and launching an app after the
		// screen is gone.
		mHandler.removeCallbacks(mNavRunnable);
		if(mDialog != null&& mDialog.isShowing()){
			mDialog.dismiss();
		}
		if(mLocationClient!=null){
			mLocationClient.stop();
		}
		getContentResolver().unregisterContentObserver(mDevicesObserver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The last row is the "add" entry
		if(position==mLockList.size()){
			// Only an owner of the group may link locks; others get a dialog whose buttons just
			// close it.
			if(mDevice.isOwner()){
				Intent it = new Intent(this, ParkinglockListActivity.class);
				it.putExtra("com.dortevex.EXTRA_GROUP", mGroupId);
				startActivity(it);
			}else{
				new AlertDialog.Builder(this).setTitle(R.string.bluetooth_permission_prompt)
				.setMessage(R.string.bluetooth_no_permission).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
			}
		}
	}
	
	/**
	 * Shows the stored parking_time only when it is positive and the device is offline; otherwise
	 * the text is hidden. If no row matches, the visibility is left as it was.
	 */
	private void getParkingTime() {
		final Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI,
				null, "jid=?", new String[]{mGroupId}, null);
		if(c.moveToFirst()){
			long time = c.getLong(c.getColumnIndex("parking_time"));
			if(time>0&&!mDevice.isOnline()){
				mParkingTextView.setVisibility(View.VISIBLE);
				Date date = new Date(time);
				Date today = new Date();
				// Zeroing hours, minutes and seconds gives the start of today, so an earlier stop
				// shows month and day while a stop from today shows only the time.
				today.setHours(0);
				today.setMinutes(0);
				today.setSeconds(0);
				if(date.before(today)){
					mParkingTextView.setText(getString(R.string.phoneholder_last_stop_time) +"\n"+
							(is24Hour()? dateFormat.format(date):dateFormat12.format(date)));
				}else{
					mParkingTextView.setText(getString(R.string.phoneholder_last_stop_time)+"\n"+
							(is24Hour()? todayFormat.format(date):todayFormat12.format(date)));
				}
			}else{
				mParkingTextView.setVisibility(View.GONE);
			}
		}
		c.close();
	}
	
	private boolean is24Hour() {
		return DateFormat.is24HourFormat(this);
	}

	public void onSaveNavigationClick(View v){
		Intent it = new Intent(this, PhoneholderCompassActivity.class);
		it.putExtra("jid", mDevice.getJid());
		startActivity(it);
	}
	
	public void onNavigationClick(View v){
		// When either location permission is missing, both branches of the rationale check request
		// both permissions with code 0 and the answer arrives in onRequestPermissionsResult; with
		// both granted the map chooser opens directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)&&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }else{
                ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
		}else{
			selsetorNav();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result decides; it belongs to fine location, the first permission
		// requested. Granted opens the map chooser, denied shows the location-failed toast.
		if(grantResults.length>0){
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
				selsetorNav();
			}else{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				Toast.makeText(getApplication(), R.string.bluetooth_location_failed, Toast.LENGTH_SHORT).show();
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	private void getGPS() {
		// Seeds the position from BluetoothLocationUtil at once; a later location-client callback
		// overwrites it, and null leaves the -1 markers.
		LatLng ll = BluetoothLocationUtil.getGPS(this);
		if(ll!=null){
			mLongitude = ll.longitude;
			mLatitude = ll.latitude;
		}
	}

	/**
	 * Scans every installed package name for an exact match, so a map app is confirmed present
	 * before a location request starts.
	 */
	private boolean isAvilible(Context context, String packageName) { 
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0); 
		List<String> packageNames = new ArrayList<String>();
		if(packageInfos != null) { 
			for(int i = 0; i < packageInfos.size(); i++) { 
				String packName = packageInfos.get(i).packageName; 
				packageNames.add(packName); 
			} 
		} 
		return packageNames.contains(packageName);
	}
	
	/**
	 * Offers two map apps; each item shows an install toast when its package is absent, and
	 * otherwise records navType and starts location().
	 */
	private void selsetorNav() {
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.phoneholder_baidu_map, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isAvilible(PhoneholderActivity.this,"com.baidu.BaiduMap")){
					Toast.makeText(getApplication(), R.string.install_badu_map, Toast.LENGTH_SHORT).show();
				}else{
					navType = 1;
					location();
				}
			}
		});
		actionSheet.addMenuItem(R.string.phoneholder_high_map, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isAvilible(PhoneholderActivity.this,"com.autonavi.minimap")){
					Toast.makeText(getApplication(), R.string.install_high_moral_map, Toast.LENGTH_SHORT).show();
				}else{
					navType = 2;
					location();
				}
			}
		});
		actionSheet.show();
	}
	
	private BDLocation mLocation;
	private LocationClient mLocationClient;
	private BDLocationListener mLocationListener = new BDLocationListener() {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A non-null fix overwrites the coordinates mNavRunnable reads; a null callback leaves
			// them as they were.
			mLocation = location;
			if(mLocation!=null){
				mLongitude = location.getLongitude();
				mLatitude = location.getLatitude();
			}
		}
	};
	
	/**
	 * Runs two seconds after location(). With both coordinates off -1 it reads the destination
	 * from the group's own row; a missing row keeps both at -1 and gives the coordinates-failed
	 * toast. Otherwise it builds the URI for navType and starts the app, and every path closes the
	 * progress dialog.
	 */
	private Runnable mNavRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(mLatitude!=-1&&mLongitude!=-1){
				double destinationLongitude = -1;
				double destinationLatitude = -1;
				Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI,
						null, "jid=?", new String[]{mDevice.getJid()}, null);
				if(c.moveToNext()){
					destinationLongitude = c.getDouble(c.getColumnIndex("longitude"));
					destinationLatitude = c.getDouble(c.getColumnIndex("latitude"));
				}
				c.close();
				if(destinationLongitude==-1&&destinationLatitude==-1){
					Toast.makeText(getApplication(), R.string.phoneholder_get_coordinates_fail, Toast.LENGTH_SHORT).show();
					if(mDialog != null&& mDialog.isShowing()){
						mDialog.dismiss();
					}
				}else{
					if(!isNavigation){
						try {
							if (navType == 1) {
								Intent intent = new Intent();
								intent.setData(Uri.parse("baidumap://map/walknavi?origin="+mLatitude+","+mLongitude
										+"&destination="+destinationLatitude+","+destinationLongitude));
								startActivity(intent);
							}else if(navType == 2){
								// The stored destination is converted by bdToGaoDe first; the
								// result holds longitude at index 0 and latitude at index 1, as
								// the dlon and dlat parameters show.
								double[] ll = BluetoothLocationUtil.bdToGaoDe(destinationLatitude, destinationLongitude);
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setData(Uri.parse("amapuri://route/plan/?sid=BGVIS1&sname=我的位置"
										+ "&did=BGVIS2&dlat="+ll[1]+"&dlon="+ll[0]
												+ "&dname=我的爱车&dev=0&t=2"));
								intent.setPackage("com.autonavi.minimap");
								startActivity(intent);
							}
							if(mDialog != null&& mDialog.isShowing()){
								mDialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
							if(mDialog != null&& mDialog.isShowing()){
								mDialog.dismiss();
							}
							Toast.makeText(getApplication(), navType == 1 ? R.string.install_badu_map : R.string.install_high_moral_map, Toast.LENGTH_SHORT).show();
						}
						// Set even after a failure, so the same location() request never tries
						// again.
						isNavigation = true;
					}
				}
			}else{
				if(mDialog != null&& mDialog.isShowing()){
					mDialog.dismiss();
				}
				Toast.makeText(getApplication(), R.string.phonehoder_location_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * The Handler is created on the thread that constructs the activity, so onChange runs there
	 * and may touch the adapter and views.
	 */
	private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			mLockList = getLockList();
			mAdapter.notifyDataSetChanged();
			getParkingTime();
		}

	};
	
    private BaseAdapter mAdapter = new BaseAdapter() {

        // For example, 3 locks give 4 rows with the add row at position 3, while 5 locks give 5
        // rows and no add row.
        @Override
        public int getCount() {
            // One extra row for adding a lock, unless five are already linked
            return mLockList.size()==5?mLockList.size():mLockList.size() +1;
        }

        @Override
        public Object getItem(int position) {
            return mLockList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
            if(convertView==null){
            	convertView = LayoutInflater.from(PhoneholderActivity.this).inflate(R.layout.item_parkinglock, null);
            	
            	holder = new ViewHolder();
            	holder.msg = (TextView) convertView.findViewById(R.id.message);
            	holder.image = (ImageView) convertView.findViewById(R.id.icon);
            	holder.name = (TextView) convertView.findViewById(R.id.name);
            	convertView.setTag(holder);
            }else{
            	holder = (ViewHolder) convertView.getTag();
            }
            // The position equal to the list size is the add entry, matching the check in
            // onItemClick.
            if(position==mLockList.size()){
				holder.msg.setText(R.string.phoneholder_linked_parkinglock);
				holder.name.setText(R.string.add);
				holder.image.setBackgroundResource(R.drawable.ic_scene_icon);
            }else{
            	Bundle device = mLockList.get(position);
				// A null address and the literal text "null" both show the no-customer
				// placeholder.
				holder.msg.setText((device.getString("address")==null||
				device.getString("address").equalsIgnoreCase("null"))?
				getString(R.string.customer_no):device.getString("address"));
				holder.name.setText(device.getString("name"));
				holder.image.setBackgroundResource(R.drawable.ic_device_parkinglock_online);
            }
            return convertView;
        }
    };
	
    
    private void location(){
    	// Resets the launch flag and the -1 markers so coordinates from an earlier request are not
    	// reused.
    	isNavigation = false;
    	mLongitude = -1;
    	mLatitude = -1;
		// Any previous client is stopped before a new one is created, so at most one runs at a
		// time.
		if(mLocationClient != null){
			mLocationClient.stop();
			mLocationClient = null;
		}
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(mLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		// A scan span of 0 asks the Baidu client for a single fix rather than periodic updates.
		option.setScanSpan(0);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		mLocationClient.setLocOption(option);
		
		mLocationClient.start();
		getGPS();
		mDialog = MyProgressDialog.show(this);
		// The fix has only this delay to arrive; whatever mLatitude and mLongitude hold when the
		// runnable fires is used.
		mHandler.postDelayed(mNavRunnable, 2000);
    }
    
    /**
     * Selects rows whose rgroup equals mGroupId; each Bundle stores the group's display name under
     * "rgroup" instead of the stored jid.
     */
    private List<Bundle> getLockList() {
    	List<Bundle> list = new ArrayList<Bundle>();
    	Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI,
    			null, "rgroup=?", new String[]{mGroupId}, null);
    	while(c.moveToNext()){
    		Bundle info = new Bundle();
    		info.putString("jid", c.getString(c.getColumnIndex("jid")));
    		info.putString("model", c.getString(c.getColumnIndex("model")));
    		info.putString("type", c.getString(c.getColumnIndex("type")));	
    		info.putString("name", c.getString(c.getColumnIndex("name")));
    		info.putString("rgroup", mGroupName);
    		info.putString("address", c.getString(c.getColumnIndex("address")));
    		list.add(info);
    	}
    	c.close();
    	return list;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		// Rows at or past the list size are ignored, but true is returned for every position, so
		// the long press is always consumed.
		if(position<mLockList.size()){
			final String jid = mLockList.get(position).getString("jid");
			new AlertDialog.Builder(this).setTitle(R.string.phoneholder_delete_linked_parkinglock)
			.setMessage(R.string.phoneholder_delete_linked_parkinglock_mag)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ContentValues values = new ContentValues();
					// Writing an empty rgroup unlinks the lock; the notice then strips the jid's
					// colons as when linking, giving "del:AABBCC" for "AA:BB:CC".
					values.put("rgroup", "");
					getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values, "jid=?", new String[]{jid});
					
					String[] macParts = jid.split(":");
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<macParts.length;i++){
						sb.append(macParts[i]);
					}
					String msg = "del:"+sb.toString();
					BluetoothControl.getInstance().getApplicationService().sendNotify(mGroupId, msg);
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		}
		return true;
	}
	
}
