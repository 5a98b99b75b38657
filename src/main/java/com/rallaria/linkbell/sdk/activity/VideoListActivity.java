/*
 * Lists the .mp4 recordings under the app's record directory, newest first, in a list whose rows
 * swipe left to reveal a delete action. loadVideoList refills videoPaths, which the adapter reads
 * by reference, so after a deletion the list is rescanned and the adapter notified. A row tap and
 * the row's play button both open VideoPlayerActivity with the path in the "VIDEO_PATH" extra.
 * Thumbnails are cached by path: a hit is drawn at once, a miss blanks the image and starts a
 * background task that refreshes the adapter once it has cached a result.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BitmapCache;
import com.rallaria.linkbell.sdk.util.FileUtils;
import com.rallaria.linkbell.sdk.util.ToastUtil2;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class VideoListActivity extends BaseActivity {
	private Toolbar toolbar;
	private SwipeMenuListView videoListView;
	private VideoAdapter adapter;
	/**
	 * The adapter holds this same list object, so after it is refilled the adapter has to be
	 * notified for rows and positions to match again.
	 */
	private List<String> videoPaths = new ArrayList<String>();

	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		// The result is truncated, not rounded: 90 dp at density 2.75 gives 247.5, stored as 247
		// px.
		return (int) (dp * density);
	}

	/**
	 * Each row gets one red delete item; as the first item it has index 0, which is what the click
	 * listener matches.
	 */
	private void initSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
						37)));
				deleteItem
						.setWidth(dpToPx(90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		videoListView.setMenuCreator(creator);
		videoListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						switch (index) {
						case 0:
							// The row position indexes videoPaths directly because the adapter
							// shows that list in order.
							String path = videoPaths.get(position);
							showDeleteDialog(path);
							break;
						}
						return false;
					}
				});
	}

	private void showDeleteDialog(final String path) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.message_video_delete_title);
		builder.setMessage(R.string.message_video_delete_message);
		builder.setPositiveButton(R.string.btn_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The result of delete is ignored; the directory is rescanned either way,
						// so a file that could not be deleted stays listed.
						if (path != null) {
							try {
								File file = new File(path);
								if (file.exists()) {
									file.delete();
								}
								// Rescan first, then notify, so the adapter never reads stale
								// positions.
								loadVideoList();
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.btn_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Returns false only when no record directory is obtained, and videoPaths has already been
	 * cleared by then, so the list shows empty; an empty directory still returns true.
	 */
	private boolean loadVideoList() {
		boolean result = false;
		videoPaths.clear();
		File baseDir = FileUtils.getRecordDir(this,
				FileUtils.getAppName(this));
		if (baseDir != null) {
			String baseDirPath = baseDir.toString();
			ArrayList<File> videoFiles = new ArrayList<File>();
			collectVideoFiles(videoFiles, baseDirPath);
			/**
			 * sort by last modified time, newest first
			 */
			Collections.sort(videoFiles, new Comparator() {
				// The comparison is reversed to sort newest first: a file modified at 2000 ms gets
				// -1 against one at 1000 ms and sorts ahead of it. Comparing instead of
				// subtracting avoids overflowing the long difference when cast to int.
				public int compareFiles(File file1, File file2) {
					if (file1.lastModified() < file2.lastModified()) {
						return 1;
					} else if (file1.lastModified() > file2.lastModified()) {
						return -1;
					} else {
						return 0;
					}
				}

				@Override
				public int compare(Object lhs, Object rhs) {
					return compareFiles((File) lhs, (File) rhs);
				}
			});
			for (int i = 0; i < videoFiles.size(); i++) {
				String videoPath = videoFiles.get(i).toString();
				videoPaths.add(videoPath);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Walks directories depth first and adds to list every file whose path contains ".mp4",
	 * recursing into every directory except those whose path contains ".thumnail"; the order found
	 * here is replaced by the later sort.
	 */
	private void collectVideoFiles(ArrayList<File> list, String baseDir) {
		File baseFile = new File(baseDir);
		File[] sub;
		sub = baseFile.listFiles();

		for (int i = 0; i < sub.length; ++i) {
			File file = sub[i];
			if (file.isFile()) {
				// This is a substring test, not a suffix test, so a name like "clip.mp4.part" is
				// also collected.
				if ((file.getAbsolutePath()).contains(".mp4")) {
					list.add(file);
				}
			} else {
				// Any directory whose path merely contains ".thumnail" is skipped, together with
				// everything below it.
				if (!(file.getAbsolutePath()).contains(".thumnail")) {
					collectVideoFiles(list, file.getAbsolutePath());
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_list);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		videoListView = (SwipeMenuListView) findViewById(R.id.lv_video_list);

		toolbar.setTitle(R.string.media_videos);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On failure a toast is shown, but setup carries on, so the adapter is still built over
		// the empty list.
		if (!loadVideoList()) {
			ToastUtil2.show2(this,
					getString(R.string.drawer_menu_name_media_no_sd_card));
		}

		// The callback looks up the path in the live list by the position the row holder currently
		// carries.
		adapter = new VideoAdapter(this, videoPaths, new OnPlayListener() {
			@Override
			public void onPlay(int position) {
				String path = videoPaths.get(position);
				Intent intent = new Intent(VideoListActivity.this,
						VideoPlayerActivity.class);
				intent.putExtra("VIDEO_PATH", path);
				startActivityForResult(intent, 0);
			}
		});
		videoListView.setAdapter(adapter);
		videoListView.setVerticalScrollBarEnabled(false);
		// Only a left swipe opens the delete menu.
		videoListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
		videoListView.setOnItemClickListener(onItemClickListener);
		initSwipeMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Home closes the activity, yet the superclass result is returned for every item.
		return super.onOptionsItemSelected(item);
	}

	public class VideoAdapter extends BaseAdapter {
		/**
		 * Stored as the row view's tag; position is rewritten on every bind, so a recycled row's
		 * play button reports the row it now shows.
		 */
		class ViewHolder {
			ImageView thumbnailView;
			TextView nameView;
			Button playButton;
			// position of the item currently shown in this row
			int position;
		}

		/**
		 * Builds one 128x72 thumbnail off the UI thread; onPostExecute runs back on the UI thread,
		 * where it caches the bitmap and refreshes the adapter so the next getView finds it
		 * cached.
		 */
		public class ThumbnailTask extends AsyncTask {
			private BaseAdapter adapter;
			private int position = 0;
			private String path;
			private Bitmap thumbnail;

			public ThumbnailTask(BaseAdapter adapter, int position, String path) {
				this.adapter = adapter;
				this.position = position;
				this.path = path;
			}

			private Bitmap createThumbnail(String filePath, int width,
										   int height) {

				Bitmap bitmap = null;
				// Takes a micro-size frame from the video, then scales and crops it to width x
				// height, letting the intermediate bitmap be recycled.
				bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
						MediaStore.Video.Thumbnails.MICRO_KIND);
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				return bitmap;
			}

			protected Bitmap generateThumbnail(Void... params) {
				thumbnail = createThumbnail(path, 128, 72);
				return thumbnail;
			}

			protected void onThumbnailLoaded(Bitmap thumbnail) {
				// A null thumbnail is not cached, so the row stays blank and the next bind of that
				// row starts another task.
				if (thumbnail != null) {
					thumbnailCache.put(this.thumbnail, path, true);
					this.adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// params is the empty Void array given to execute.
				return generateThumbnail((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onThumbnailLoaded((Bitmap) result);
			}
		}

		private BitmapCache thumbnailCache;
		private Context context;
		private List<?> videoPaths;
		private OnPlayListener listener;

		public VideoAdapter(Context context, List<?> results,
							OnPlayListener listener) {

			this.context = context;
			this.videoPaths = results;
			// The cache belongs to this adapter and is keyed by file path, not by position.
			this.thumbnailCache = new BitmapCache(context);
			this.listener = listener;
		}

		public int getCount() {
			return videoPaths.size();
		}

		public Object getItem(int position) {
			return videoPaths.get(position);
		}

		public long getItemId(int position) {
			// Ids are positions, so they shift after a deletion and a rescan.
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.video_list_item, null);
				viewHolder.thumbnailView = (ImageView) convertView
						.findViewById(R.id.video_list_item_thumbnail);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.video_list_item_name);
				viewHolder.playButton = (Button) convertView
						.findViewById(R.id.btn_video_list_play);
				convertView.setTag(viewHolder);
				// The listener is attached once per inflated row, so it reads holder.position when
				// clicked instead of the position captured when the row was created.
				final ViewHolder holder = viewHolder;
				viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onPlay(holder.position);
						}
					}
				});
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.position = position;
			String path = (String) videoPaths.get(position);
			// Shows the file name only: "/rec/a.mp4" gives "a.mp4"; a path without '/' gives
			// lastIndexOf -1 and the whole path is shown.
			String name = path.substring(path.lastIndexOf('/') + 1);
			viewHolder.nameView.setText(name);
			Bitmap thumbnail = thumbnailCache.get(path);
			if (thumbnail != null) {
				viewHolder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
				viewHolder.thumbnailView.setImageBitmap(thumbnail);
			} else {
				viewHolder.thumbnailView.setImageDrawable(null);
				// Each bind that misses the cache starts its own task, so a row bound again before
				// its thumbnail is cached starts another task for the same path.
				new ThumbnailTask(this, position, path).execute(new Void[0]);
			}

			return convertView;
		}
	}

	public interface OnPlayListener {
		void onPlay(int position);
	}

	/**
	 * A tap on the row does the same as its play button, with the position coming from the list
	 * view.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			String path = videoPaths.get(position);
			Intent intent = new Intent(VideoListActivity.this,
					VideoPlayerActivity.class);
			intent.putExtra("VIDEO_PATH", path);
			startActivityForResult(intent, 0);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
