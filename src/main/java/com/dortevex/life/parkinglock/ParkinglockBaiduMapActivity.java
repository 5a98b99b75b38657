/*
 * Lets the user confirm where a parking lock stands. onCreate first shows the address and
 * coordinates stored for the lock, then starts a Baidu location request whose fixes overwrite
 * those coordinates through setPosition. The done button returns the pair only when a position
 * exists and the address is not blank.
 */
package com.dortevex.life.parkinglock;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;

/**
 * Picks the parking lock's place: the phone's current position (Baidu BD09) or the one stored for
 * the lock (extra EXTRA_JID), with an address typed by the user. Returns them as
 * ParkinglockActivity.ADDRESS, LONGITUDE and LATITUDE.
 */
public class ParkinglockBaiduMapActivity extends NavigationBarActivity {

	private TextView mPositionTextView;
	private EditText mAddressEditText;
	private LocationClient mLocationClient;
	/**
	 * -1 in both coordinates means no position yet; setPosition and onRightButtonClick test the
	 * pair together.
	 */
	private double mLongitude = -1;
	private double mLatitude = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parkinglock_baidu_map);
		setRightButtonText(R.string.action_done);
		mPositionTextView = (TextView) findViewById(R.id.position);
		mAddressEditText = (EditText) findViewById(R.id.address);
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?",
				new String[]{getIntent().getStringExtra("com.dortevex.EXTRA_JID")}, null);
		if (c.moveToFirst()) {
			String address = c.getString(c.getColumnIndex("address"));
			// A missing address or the text "null" in the stored row shows as an empty field.
			mAddressEditText.setText(address == null || address.equalsIgnoreCase("null") ? "" : address);
			setPosition(c.getDouble(c.getColumnIndex("longitude")), c.getDouble(c.getColumnIndex("latitude")));
		}
		c.close();
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				setPosition(location.getLongitude(), location.getLatitude());
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setOpenGps(true);
		mLocationClient.setLocOption(option);
		// Starts locating at once, as the locate button would; each fix received replaces the
		// stored coordinates.
		onLocateClick(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the client ends location updates once the screen is gone.
		mLocationClient.stop();
	}

	public void onLocateClick(View v) {
		mLocationClient.stop();
		mLocationClient.start();
	}

	private void setPosition(double longitude, double latitude) {
		mLongitude = longitude;
		mLatitude = latitude;
		// Shown latitude first: longitude 116.4 and latitude 39.9 read "39.9, 116.4"; the
		// no-position pair clears the text.
		mPositionTextView.setText(longitude == -1 && latitude == -1 ? "" : latitude + ", " + longitude);
	}

	@Override
	protected void onRightButtonClick(View v) {
		String address = mAddressEditText.getText().toString().trim();
		// A missing position is checked before a blank address, so each press shows at most one
		// toast.
		if (mLongitude == -1 && mLatitude == -1) {
			Toast.makeText(this, R.string.phonehoder_location_failed, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(address)) {
			Toast.makeText(this, R.string.customer_input_detailed_address, Toast.LENGTH_SHORT).show();
		} else {
			// The extras carry the trimmed address and the coordinates as last set; finish
			// delivers them to the caller's onActivityResult.
			setResult(RESULT_OK, new Intent().putExtra(ParkinglockActivity.ADDRESS, address)
					.putExtra(ParkinglockActivity.LONGITUDE, mLongitude)
					.putExtra(ParkinglockActivity.LATITUDE, mLatitude));
			finish();
		}
	}
}
