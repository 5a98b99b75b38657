// Stand-in for the Baidu map SDK's CoordinateConverter (com.baidu.mapapi.utils): converts a GPS
// (WGS84) or COMMON (GCJ02, China's published offset) point to Baidu's BD09. Points outside China
// carry no offset.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * Computes BD09 points itself in plain Java: it applies a WGS84-to-GCJ02 offset only inside a
 * fixed box, then the BD09 shift. Calling convert() before coord() throws a NullPointerException
 * here, where Baidu's SDK returns null.
 */
public class CoordinateConverter {
	public enum CoordType { GPS, COMMON }

	private CoordType mFrom = CoordType.GPS;
	private LatLng mPoint;

	public CoordinateConverter from(CoordType type) {
		mFrom = type;
		return this;
	}

	public CoordinateConverter coord(LatLng point) {
		mPoint = point;
		return this;
	}

	public LatLng convert() {
		double lat = mPoint.latitude, lng = mPoint.longitude;
		if (mFrom == CoordType.GPS && lng > 72.004 && lng < 137.8347 && lat > 0.8293 && lat < 55.8271) {
			double x = lng - 105, y = lat - 35, a = 6378245.0, ee = 0.00669342162296594323;
			double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + wave(x, 6, 2, 20, 20)
					+ wave(y, 1, 1.0 / 3, 20, 40) + wave(y, 1.0 / 12, 1.0 / 30, 160, 320);
			double dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + wave(x, 6, 2, 20, 20)
					+ wave(x, 1, 1.0 / 3, 20, 40) + wave(x, 1.0 / 12, 1.0 / 30, 150, 300);
			double rad = Math.toRadians(lat), magic = 1 - ee * Math.sin(rad) * Math.sin(rad), s = Math.sqrt(magic);
			lat += dLat * 180 / (a * (1 - ee) / (magic * s) * Math.PI);
			lng += dLng * 180 / (a / s * Math.cos(rad) * Math.PI);
		}
		double k = Math.PI * 3000 / 180;
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * k);
		double t = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * k);
		return new LatLng(z * Math.sin(t) + 0.006, z * Math.cos(t) + 0.0065);
	}

	private static double wave(double v, double f1, double f2, double a1, double a2) {
		return (a1 * Math.sin(f1 * v * Math.PI) + a2 * Math.sin(f2 * v * Math.PI)) * 2 / 3;
	}
}
