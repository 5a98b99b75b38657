/*
 * Shows the latest Baidu location fix as "longitude，latitude" text and returns it to the caller
 * when the done button is pressed. The LocationClient starts in onCreate, each callback overwrites
 * mLocation and the label, and onDestroy stops the client.
 */
package com.dortevex.life.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

/**
 * Picks the user's coordinates: the current Baidu (bd09ll) fix, returned with RESULT_OK as the
 * double extras CustomerInfoActivity.LONGITUDE and LATITUDE.
 */
public class CustomerBaiDuMapActivity extends NavigationBarActivity {
	private TextView mPositionTextView;
	private LocationClient mLocationClient;
	/**
	 * Null until the first fix arrives; while it is null the done button shows a failure toast and
	 * returns nothing.
	 */
	private BDLocation mLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPositionTextView = new TextView(this);
		mPositionTextView.setPadding(24, 24, 24, 24);
		setContentView(mPositionTextView);
		setRightButtonText(R.string.action_done);
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				mLocation = location;
				mPositionTextView.setText(location.getLongitude() + "，" + location.getLatitude());
			}
		});
		LocationClientOption option = new LocationClientOption();
		// Coordinates are reported in Baidu's bd09ll longitude/latitude system, so the caller
		// receives those values rather than raw WGS84 ones.
		option.setCoorType("bd09ll");
		option.setOpenGps(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location updates so the listener no longer writes into this finished screen.
		mLocationClient.stop();
	}

	@Override
	protected void onRightButtonClick(View v) {
		if (mLocation == null) {
			Toast.makeText(this, R.string.bluetooth_location_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(CustomerInfoActivity.LONGITUDE, mLocation.getLongitude())
				.putExtra(CustomerInfoActivity.LATITUDE, mLocation.getLatitude()));
		finish();
	}
}
