/*
 * Opens riding navigation between two points in the Baidu map app, or shows a toast when no app
 * handles the link.
 */
package com.dortevex.life.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.widget.MyProgressDialog;

public class NavigationUtil {

	/** Starts riding navigation in the Baidu map app (latitude first in its URI), then closes dialog. */
	public static void bikeNavigation(Activity activity, double startLon, double startLat,
			double endLon, double endLat, MyProgressDialog dialog) {
		// The URI takes latitude before longitude, so lon 116.4, lat 39.9 is written as
		// origin=39.9,116.4.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/bikenavi?origin="
				+ startLat + "," + startLon + "&destination=" + endLat + "," + endLon));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.install_badu_map, Toast.LENGTH_SHORT).show();
		}
		// Runs whether or not the map app started; dialog may be null.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
