/*
 * Shows the picture of one alarm full screen, titled with the alarm's start time.
 */
package com.dortevex.life.videogo.ui.message;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.dortevex.life.videogo.ui.util.EZUtils;
import com.videogo.openapi.bean.EZAlarmInfo;

/**
 * An alarm's picture, full screen.
 */
public class EZMessageImageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must put the alarm info under this key; the loader gets no device serial and
		// no listener.
		EZAlarmInfo info = getIntent().getParcelableExtra("com.videogo.EXTRA_ALARM_INFO");
		setTitle(info.getAlarmStartTime());
		ImageView imageView = new ImageView(this);
		setContentView(imageView);
		EZUtils.loadImage(this, imageView, info.getAlarmPicUrl(), null, null);
	}
}
