package com.dortevex.life.bluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.dortevex.life.device.DeviceMetaData;

import java.util.Locale;

/**
 * MAC text forms, positions and walking distances of the Bluetooth devices. Positions are Baidu BD09
 * points, as stored for the car and used by the map links.
 */
public class BluetoothLocationUtil {

    /** Length of one walking step, in metres. */
    private static final double STEP = 0.6;

    public interface LocationChangerListener {
        void onLocationChange(LatLng ll);
    }

    /** Receives the fix asked for by getSOSLoaction. */
    public static LocationChangerListener mListener;

    /** "aabbccddeeff" or "AA:BB:CC:DD:EE:FF" -> "AA:BB:CC:DD:EE:FF". */
    public static String addMacColon(String mac) {
        String s = deleteMacColon(mac).toUpperCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 2) {
            sb.append(i == 0 ? "" : ":").append(s, i, Math.min(i + 2, s.length()));
        }
        return sb.toString();
    }

    public static String deleteMacColon(String mac) {
        return mac == null ? null : mac.replace(":", "");
    }

    /** A coordinate as URL path text. */
    public static String getLocationNumber(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /** Steps to a device from its signal strength (path loss: 59 dB at 1 m, exponent 2). */
    public static int getStep(int rssi) {
        return (int) Math.round(Math.pow(10, (Math.abs(rssi) - 59) / 20.0) / STEP);
    }

    /** Walking steps between two points (great circle). */
    public static int getStep(double lng1, double lat1, double lng2, double lat2) {
        double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)) / STEP);
    }

    /** The phone's last known position (GPS, else network), or null. */
    public static LatLng getGPS(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location l = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l == null) {
                l = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return l == null ? null : GPSToBaidu(new LatLng(l.getLatitude(), l.getLongitude()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** WGS84 -> BD09. */
    public static LatLng GPSToBaidu(LatLng ll) {
        return new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(ll).convert();
    }

    /** BD09 -> GCJ02 (Amap), as {longitude, latitude}. */
    public static double[] bdToGaoDe(double lat, double lng) {
        double k = Math.PI * 3000 / 180, x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * k);
        double t = Math.atan2(y, x) - 0.000003 * Math.cos(x * k);
        return new double[]{z * Math.cos(t), z * Math.sin(t)};
    }

    /** The phone holder lost the phone: the car is parked here, now. */
    public static void savePhoneholderLocation(Context context, String mac) {
        saveLocation(context, mac, true);
    }

    /** The phone was taken from the holder: the car is here. */
    public static void savePhoneLeaveLocation(Context context, String mac) {
        saveLocation(context, mac, false);
    }

    private static void saveLocation(final Context context, final String mac, final boolean parked) {
        final long time = System.currentTimeMillis();
        locate(context, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                int type = location == null ? 0 : location.getLocType();
                if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation
                        && type != BDLocation.TypeOffLineLocation && type != BDLocation.TypeCacheLocation) {
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(DeviceMetaData.LONGITUDE, location.getLongitude());
                values.put(DeviceMetaData.LATITUDE, location.getLatitude());
                if (parked) {
                    values.put(DeviceMetaData.PARKING_TIME, time);
                }
                context.getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values, DeviceMetaData.JID + "=?", new String[]{mac});
            }
        });
    }

    /** One fix for the SOS message, handed to mListener. */
    public static void getSOSLoaction(Context context) {
        locate(context, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (mListener != null) {
                    mListener.onLocationChange(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
        });
    }

    private static void locate(Context context, final BDLocationListener listener) {
        final LocationClient client = new LocationClient(context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setOpenGps(true);
        client.setLocOption(option);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                client.unRegisterLocationListener(this);
                client.stop();
                listener.onReceiveLocation(location);
            }
        });
        client.start();
    }
}
