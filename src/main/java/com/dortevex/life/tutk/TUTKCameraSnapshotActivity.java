package com.dortevex.life.tutk;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * The snapshots taken of one camera (extra EXTRA_UID), newest first; a tap shows one whole.
 */
public class TUTKCameraSnapshotActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {
	private static final int THUMB_SIZE = 140;

	private File[] mFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_tutkcamera_snapshot);
		mFiles = listFiles(getDirectory());
		GridView gridView = new GridView(this);
		gridView.setNumColumns(3);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mFiles.length;
			}

			@Override
			public File getItem(int position) {
				return mFiles[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(TUTKCameraSnapshotActivity.this);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, THUMB_SIZE));
				}
				imageView.setImageBitmap(decodeSampledBitmapFromResource(getItem(position).getPath(), THUMB_SIZE));
				return imageView;
			}
		});
		gridView.setOnItemClickListener(this);
		setContentView(gridView);
	}

	/** The folder shown: the live view's snapshots of this camera. */
	protected File getDirectory() {
		return new File(TUTKUtils.DIR_PATH_SNAPSHOT, getIntent().getStringExtra(TUTKUtils.EXTRA_UID));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(BitmapFactory.decodeFile(mFiles[position].getPath()));
		new AlertDialog.Builder(this).setView(imageView).show();
	}

	/** The files of a folder, last name (newest) first; none when there is no such folder. */
	static File[] listFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, Collections.reverseOrder());
		return files;
	}

	/**
	 * Decodes a picture scaled down by a power of two, as far as its shorter side stays at least
	 * reqSize pixels: 1280x720 with 140 is read at 1/4, 320x180.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String filePath, int reqSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int shorter = Math.min(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (shorter / (options.inSampleSize * 2) >= reqSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
