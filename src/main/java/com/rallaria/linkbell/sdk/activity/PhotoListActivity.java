/*
 * Reads the snapshot directory once in onCreate, keeps the matching files in a list sorted by
 * last-modified time, newest first, and shows them in a grid whose adapter reads that list. Each
 * cell is a square a third of the screen wide and decodes its picture from disk at reduced size
 * every time it is shown. Files written later appear only when the activity is created again.
 */
package com.rallaria.linkbell.sdk.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Grid of the snapshots (JPEG files in the snapshot directory), newest first.
 */
public class PhotoListActivity extends BaseActivity {
    /**
     * Filled once in onCreate before the adapter is set; the adapter indexes it directly.
     */
    private final List<File> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.photo_album);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        File dir = FileUtils.getSnapshotDir(this, FileUtils.getAppName(this));
        // A missing directory, or listFiles returning null for a non-directory or an I/O error,
        // leaves the list empty and the grid blank.
        File[] files = dir == null ? null : dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Lower-casing makes the match case-insensitive, so IMG.JPG and a.jpeg both pass;
                // directories are skipped.
                String name = file.getName().toLowerCase();
                return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"));
            }
        });
        if (files != null) {
            photos.addAll(Arrays.asList(files));
            Collections.sort(photos, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // b is compared before a so newer files sort first; Long.compare avoids the
                    // overflow a subtraction cast to int could give.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
        }

        GridView grid = findViewById(R.id.gv_photos);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Object getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is a cell this adapter made earlier, so size and scale type are set
                // only on new cells.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(PhotoListActivity.this);
                    // The square's side is a third of the screen width, e.g. 1080 px gives 360 px
                    // cells.
                    int size = getResources().getDisplayMetrics().widthPixels / 3;
                    view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 keeps every fourth pixel each way, e.g. a 1920x1080 JPEG decodes
                // to 480x270, a sixteenth of the memory; decodeFile gives null for an unreadable
                // file, leaving the cell empty.
                options.inSampleSize = 4;
                view.setImageBitmap(BitmapFactory.decodeFile(photos.get(position).getPath(), options));
                return view;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
