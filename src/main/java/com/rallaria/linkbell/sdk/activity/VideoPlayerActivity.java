/*
 * Plays one video whose path arrives in the "VIDEO_PATH" extra. A missing or empty path shows an
 * indefinite snackbar whose OK action closes the activity. Otherwise it takes the file name as the
 * title, writes a 1280x720 JPEG poster into the cache directory, and passes the path, the poster
 * URI (or null) and the title to JCVideoPlayer. Every player video is released when the activity
 * pauses.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.videoplayer.JCVideoPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VideoPlayerActivity extends AppCompatActivity {
	private RelativeLayout rootLayout;

	private Bitmap createThumbnail(String filePath, int width, int height) {
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
				MediaStore.Video.Thumbnails.MICRO_KIND);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		return bitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		rootLayout = (RelativeLayout) findViewById(R.id.video_player_root_layout);
		Intent intent = getIntent();
		String videoPath = intent
				.getStringExtra("VIDEO_PATH");
		if (videoPath == null || videoPath.length() <= 0) {
			Snackbar snackbar = Snackbar.make(rootLayout,
					getString(R.string.video_play_start_fail),
					Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction(getString(R.string.btn_ok),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
			snackbar.show();
		} else {
			// find title
			String title = "";
			// For example "/rec/a b.mp4" yields the title "a b.mp4"; without a '/' the title stays
			// empty.
			int pos = videoPath.lastIndexOf('/');
			if (pos >= 0) {
				title = videoPath.substring(pos + 1);
			}
			// create a poster image for the player
			String imagePath = null;
			String cacheRoot = getCacheDir().getPath() + '/';
			// poster is cached with the suffix "dat"
			imagePath = cacheRoot + title;
			// replace changes every "mp4" and every space in the whole path, cache root included,
			// so "a b.mp4" becomes cacheRoot + "ab.dat".
			imagePath = imagePath.replace("mp4", "dat");
			imagePath = imagePath.replace(" ", "");
			File imageFile = new File(imagePath);
			try {
				// delete a previously cached poster
				if (imageFile.exists()) {
					// The old poster is removed first, so a failed thumbnail below cannot leave a
					// stale image at this path.
					imageFile.delete();
				}
				// thumbnail of the current video
				Bitmap img = createThumbnail(videoPath, 1280, 720);
				// A null poster path makes the player start without a poster image.
				if (img == null) {
					imagePath = null;
				} else {
					imageFile.createNewFile();
					OutputStream out = new FileOutputStream(imageFile);
					try {
						// JPEG at quality 80; the finally block closes the stream even when
						// compress or flush throws.
						img.compress(Bitmap.CompressFormat.JPEG, 80, out);

						out.flush();
					} finally {
						out.close();
					}
				}
			} catch (FileNotFoundException e) {
				Log.w("ImageFileCache", "FileNotFoundException");
				imagePath = null;
			} catch (IOException e) {
				Log.w("ImageFileCache", "IOException:" + e.getMessage());
				imagePath = null;
			}
			if (imagePath != null) {
				imagePath = "file://" + imagePath;
			}

			// Initialize Video Player
			JCVideoPlayer videoPlayer = (JCVideoPlayer) findViewById(R.id.video_player);
			videoPlayer.setUp(videoPath, imagePath, title);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops and frees the player's videos whenever the activity leaves the foreground.
		JCVideoPlayer.releaseAllVideos();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
