// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location). Fixes come from the
// system LocationManager (its GPS provider if the option opens GPS, and its network provider): the
// last known position at start(), then each update; they are WGS84 points, converted to BD09 when
// the option asks for "bd09ll" (the app's only type). No position known: no fix is delivered.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager mManager;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mUpdates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		Location last = null;
		for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
			if (provider.equals(LocationManager.GPS_PROVIDER) && !mOption.openGps) {
				continue;
			}
			try {
				mManager.requestLocationUpdates(provider, Math.max(mOption.scanSpan, 1000), 0, mUpdates, Looper.getMainLooper());
				Location l = mManager.getLastKnownLocation(provider);
				last = l == null || last != null && last.getTime() > l.getTime() ? last : l;
			} catch (RuntimeException e) {
				// no such provider, or no location permission
			}
		}
		final Location fix = last;
		if (fix != null) {
			new Handler(Looper.getMainLooper()).post(() -> deliver(fix));
		}
	}

	public void stop() {
		mStarted = false;
		mManager.removeUpdates(mUpdates);
	}

	private void deliver(Location location) {
		if (!mStarted) {
			return;
		}
		if (mOption.scanSpan < 1000) {
			stop();
		}
		LatLng p = new LatLng(location.getLatitude(), location.getLongitude());
		if ("bd09ll".equals(mOption.coorType)) {
			p = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(p).convert();
		}
		int type = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(new BDLocation(p.latitude, p.longitude, type));
		}
	}
}
