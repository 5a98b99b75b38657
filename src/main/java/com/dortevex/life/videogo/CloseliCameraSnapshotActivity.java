package com.dortevex.life.videogo;

import android.os.Environment;

import com.dortevex.life.tutk.TUTKCameraSnapshotActivity;

import java.io.File;

/**
 * The snapshots taken in the EZVIZ live view.
 */
public class CloseliCameraSnapshotActivity extends TUTKCameraSnapshotActivity {
	@Override
	protected File getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "JDSmart/Photo");
	}
}
