/*
 * A menu screen with two rows: one opens the photo list and the other the video list, each started
 * as a new activity on top of this one. The toolbar's up arrow finishes the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.rallaria.linkbell.sdk.R;

public class AlbumActivity extends BaseActivity {
    private Toolbar toolbar;
    private RelativeLayout photosLayout;
    private RelativeLayout videosLayout;

    /**
     * Both rows share this listener, and the identity of the clicked view picks the target screen.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == photosLayout) {
                Intent intent = new Intent(AlbumActivity.this, PhotoListActivity.class);
                startActivity(intent);
            } else if (view == videosLayout) {
                Intent intent = new Intent(AlbumActivity.this, VideoListActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        toolbar = findViewById(R.id.toolbar);
        photosLayout = findViewById(R.id.layout_photos);
        videosLayout = findViewById(R.id.layout_videos);

        toolbar.setTitle(R.string.drawer_menu_name_media);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        photosLayout.setOnClickListener(clickListener);
        videosLayout.setOnClickListener(clickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish returns to the calling screen; the item is still forwarded to the superclass,
        // whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
