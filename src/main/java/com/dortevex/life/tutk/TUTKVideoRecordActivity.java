/*
 * Lists the video files of one folder, one row per file with its name and size, and plays a tapped
 * file in a dialog. onCreate fills mFiles from getDirectory and builds the rows in the same order,
 * so a list position is also an index into mFiles when onItemClick runs. Subclasses change only
 * getDirectory to show another folder.
 */
package com.dortevex.life.tutk;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

import java.io.File;

/**
 * The recordings made of one camera (extra EXTRA_UID), newest first, with their sizes; a tap
 * plays one.
 */
public class TUTKVideoRecordActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {
	/**
	 * Set once in onCreate; row i of the list shows mFiles[i].
	 */
	private File[] mFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_tutkvideo_record);
		// The order of this array is the order shown on screen.
		mFiles = TUTKCameraSnapshotActivity.listFiles(getDirectory());
		String[] rows = new String[mFiles.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = mFiles[i].getName() + "  " + TUTKUtils.parseFileSize(mFiles[i]);
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	/** The folder shown: the live view's recordings of this camera. */
	protected File getDirectory() {
		// A subfolder of the record folder named by the camera's UID; subclasses return a
		// different folder.
		return new File(TUTKUtils.DIR_PATH_RECORD, getIntent().getStringExtra(TUTKUtils.EXTRA_UID));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VideoView videoView = new VideoView(this);
		// position comes from the adapter built over mFiles, so it indexes the tapped file.
		videoView.setVideoPath(mFiles[position].getPath());
		new AlertDialog.Builder(this).setView(videoView).show();
		videoView.start();
	}
}
