package com.dortevex.life.videogo;

import com.dortevex.life.tutk.TUTKVideoRecordActivity;
import com.dortevex.life.videogo.ui.realplay.RealPlayActivity;

import java.io.File;

/**
 * The recordings made in the EZVIZ live view.
 */
public class VideogoVideoRecordActivity extends TUTKVideoRecordActivity {
	@Override
	protected File getDirectory() {
		return new File(RealPlayActivity.getRecordDirectory());
	}
}
