/*
 * Shows a compass that turns with the phone's orientation sensor and estimates a step count to the
 * Bluetooth device named by the "jid" extra. While that device's row in the Bluetooth content
 * table reports it online, the step comes from the row's rssi through
 * BluetoothLocationUtil.getStep. Otherwise GPS updates are started, and the step comes from the
 * phone's converted position compared with the device's stored longitude and latitude. The
 * mIsLocation flag records whether location tracking is active, so upDataStep, run by the content
 * observer on each table change, switches between the two modes without registering listeners
 * twice. onDestroy removes pending handler callbacks, both location listeners and the observer.
 */
package com.dortevex.life.phoneholder;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.dortevex.life.R;
import com.dortevex.life.bluetooth.BluetoothLocationUtil;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;

import java.util.Iterator;

public class PhoneholderCompassActivity extends NavigationBarActivity implements SensorListener {
    private static final String TAG = PhoneholderCompassActivity.class.getSimpleName();
    private RotateAnimation mRotateAnimation = null;
    private ImageView mAngelImageView;
    private ImageView mCompassImageView;
    /**
     * Target angle of the last compass animation; the next animation starts from here, so the
     * image turns on from where it stopped rather than from zero.
     */
    private float DegressQuondam = 0;
    private TextView mStepTextView;
    private TextView mLnglatTetxView;
    private TextView mGpsTextView;
    private TextView mRssiTetxView;
    private SensorManager sensorManager;
    private LocationManager mLocationManager;
    /**
     * True while the location and GPS status listeners are registered or a delayed getLocation is
     * pending; it is checked before starting or stopping tracking so each happens only once per
     * switch.
     */
    private boolean mIsLocation;
    /**
     * Stored device position loaded by getLngLat; both stay -1 when the table has no row for mMac,
     * and GPS-based steps are then computed against these defaults.
     */
    private double mDeviceLongitude = -1;
    private double mDeviceLatitude = -1;
    /**
     * Runs the delayed getLocation after a GPS toggle; onDestroy and the switch to online clear
     * its pending callbacks.
     */
    private Handler mHandler = new Handler();
    private String mMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phoneholder_compass);

        // Device key used in the selection of every content query here.
        mMac = getIntent().getStringExtra("jid");
        mAngelImageView = (ImageView) findViewById(R.id.angelImageView);
        mCompassImageView = (ImageView) findViewById(R.id.compassImageView);
        mStepTextView = (TextView) findViewById(R.id.stepTextView);
        mLnglatTetxView = (TextView) findViewById(R.id.lnglatTetxView);
        mGpsTextView = (TextView) findViewById(R.id.gpsTetxView);
        mRssiTetxView = (TextView) findViewById(R.id.rssiTetxView);

        mIsLocation = false;

        // Loads the device position before any location update can arrive, since onLocationChanged
        // reads it.
        getLngLat();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Registers the legacy SensorListener for orientation and accelerometer together; only
        // orientation events are acted on in onSensorChanged.
        sensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION
                | SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_NORMAL);

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Tracking starts on creation whatever the device's online state; upDataStep stops it
        // later if the row reports online.
        if (!mIsLocation) {
            mIsLocation = true;
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                getLocation();
            } else {
                // With GPS off, the toggle broadcast is sent first and getLocation runs two
                // seconds later, so the GPS listener is registered after that delay rather than
                // immediately.
                toggleGPS();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getLocation();
                    }
                }, 2000);
            }
        }


        // The observer watches the Bluetooth URI and its descendants; each change re-reads the
        // device row through upDataStep.
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_BLUETOOTH_URI, true, mDevicesObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onRestart, so the sensor listener is only registered while the activity is
        // visible; location updates and the observer keep running until onDestroy.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION
                | SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending delayed getLocation first, so it cannot register listeners after the
        // activity is torn down.
        mHandler.removeCallbacksAndMessages(null);
        mLocationManager.removeUpdates(locationListener);
        mLocationManager.removeGpsStatusListener(listener);
        getContentResolver().unregisterContentObserver(mDevicesObserver);
    }

    private void getLocation() {
        mLocationManager.addGpsStatusListener(listener);
        mLocationManager.getBestProvider(getCriteria(), true);
        // Asks for GPS fixes every 1000 ms with no minimum distance, so each new fix reaches
        // locationListener.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    /**
     * Sends a broadcast aimed at the system settings widget provider with the ALTERNATIVE category
     * and data custom:3. If the PendingIntent is canceled, network-provider updates are requested
     * instead; the caller's delayed getLocation still adds GPS updates afterwards.
     */
    private void toggleGPS() {
        Intent gpsIntent = new Intent();
        gpsIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
        gpsIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(this, 0, gpsIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        }
    }

    private void getLngLat() {
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?",
                new String[]{mMac}, null);
        // Only the first matching row is read; with no row, the -1 defaults remain.
        if (c.moveToFirst()) {
            mDeviceLongitude = c.getDouble(c.getColumnIndex("longitude"));
            mDeviceLatitude = c.getDouble(c.getColumnIndex("latitude"));
        }
        c.close();
    }

    /**
     * Re-reads the device row and picks the step source: an online device drives the step from its
     * rssi, an offline one restarts location tracking. Nothing changes when no row matches mMac.
     */
    private void upDataStep() {
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?",
                new String[]{mMac}, null);

        if (c.moveToFirst()) {
            boolean online = false;
            int online_num = c.getInt(c.getColumnIndex("online"));
            // Any value other than 1 counts as offline.
            if (online_num == 1) {
                online = true;
            } else {
                online = false;
            }

            if (online) {
                // Going online stops location tracking and cancels a pending delayed getLocation,
                // so GPS fixes no longer overwrite the rssi-based step.
                if (mIsLocation) {
                    mIsLocation = false;
                    mHandler.removeCallbacksAndMessages(null);
                    mLocationManager.removeUpdates(locationListener);
                    mLocationManager.removeGpsStatusListener(listener);
                }

                int rssi = c.getInt(c.getColumnIndex("rssi"));
                int step = BluetoothLocationUtil.getStep(rssi);
                mStepTextView.setText(step + "");
                // A minus sign is put before the stored value, so an rssi of 60 is shown as
                // -60dbm.
                mRssiTetxView.setText(getString(R.string.phoneholder_signal_intensity) + "：-" + rssi + "dbm");
            } else {
                mRssiTetxView.setText(getString(R.string.phoneholder_signal_intensity) + "：0dbm");
                // Going offline shows 0dbm and starts tracking only if it is not already running,
                // the same way onCreate does.
                if (!mIsLocation) {
                    mIsLocation = true;
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        getLocation();
                    } else {
                        toggleGPS();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                getLocation();
                            }
                        }, 2000);
                    }
                }
            }

        }
        c.close();
    }

    /**
     * Rotates the compass about its own centre from the previous angle to fDegress over 300 ms;
     * setFillAfter keeps the final rotation after the animation ends, and DegressQuondam records
     * it as the next start.
     */
    private void AniRotateImage(float fDegress) {
        mRotateAnimation = new RotateAnimation(DegressQuondam, fDegress, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(300);
        mRotateAnimation.setFillAfter(true);
        mCompassImageView.startAnimation(mRotateAnimation);
        DegressQuondam = fDegress;
    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        // values[0] is the azimuth in degrees; it is negated so the dial turns against the
        // heading, e.g. a heading of 90 rotates the image to -90. An unchanged angle starts no new
        // animation.
        synchronized (this) {
            if (sensor == SensorManager.SENSOR_ORIENTATION) {
                if (DegressQuondam != -values[0]) {
                    AniRotateImage(-values[0]);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    /**
     * Created with the activity on the main thread, so onChange runs there and upDataStep can
     * update views directly.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDataStep();
        }
    };

    private LocationListener locationListener = new LocationListener() {

        // Provider状态变化时调用，如：
        // Provider被用户停止后，状态变为不可用
        // Provider被用户开启后，状态变为可用
        // Provider状态不变，但可用的卫星数量变化
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Other status codes leave the GPS text unchanged.
            switch (status) {
                // GPS状态为服务区外时
                case LocationProvider.OUT_OF_SERVICE:
                    mGpsTextView.setText(R.string.phoneholder_gps_state_is_outside);
                    break;
                // GPS状态为暂停服务时
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    mGpsTextView.setText(R.string.phoneholder_gps_state_is_a_paused);
                    break;
                // GPS状态为可见时
                case LocationProvider.AVAILABLE:
                    mGpsTextView.setText(R.string.phoneholder_gps_state_is_visible);
                    break;
            }
        }

        // Provider被enable时调用，如GPS被开启
        @Override
        public void onProviderEnabled(String provider) {
        }

        // Provider被disable时调用，如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {
        }

        // 当坐标变化时触发此函数，如果Provider传进相同的坐标，它就不会被触发
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {

                // Shows the raw fix, then converts it with GPSToBaidu before comparing with the
                // stored device position; getStep takes longitude before latitude for both points.
                mLnglatTetxView.setText(getString(R.string.phoneholder_latitude_longitude) + "\uff1a" + location.getLatitude()
                        + "\t\t\t" + location.getLongitude());
                LatLng gps = new LatLng(location.getLatitude(), location.getLongitude());
                LatLng baiduPoint = BluetoothLocationUtil.GPSToBaidu(gps);
                int step = BluetoothLocationUtil.getStep(baiduPoint.longitude, baiduPoint.latitude, mDeviceLongitude, mDeviceLatitude);
                mStepTextView.setText("" + step);
            }
        }
    };

    // 状态监听
    private GpsStatus.Listener listener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            switch (event) {
                // 卫星状态改变
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // 获取当前状态
                    GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
                    // 获取卫星颗数的默认最大值
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    // 创建一个迭代器保存所有卫星
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                    int count = 0;
                    while (iters.hasNext() && count <= maxSatellites) {
                        iters.next();
                        count++;
                    }
                    break;
            }
        }
    };

    /**
     * Fine accuracy at low power, with no cost, speed, bearing or altitude required.
     */
    private Criteria getCriteria() {
        Criteria criteria = new Criteria();
        // 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 设置是否要求速度
        criteria.setSpeedRequired(false);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        // 设置是否需要方位信息
        criteria.setBearingRequired(false);
        // 设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }
}
