/*
 * Lists the phone's external audio tracks in a pull-to-refresh list and opens a player screen for
 * a tapped track, while making sure the paired light device can be reached on the local network.
 * Track metadata is copied from the media store into one Bundle per track, which the adapter
 * reads, and a content observer reloads the list whenever the media store changes. On create the
 * device's stored IPv4 address is looked up: if present it is pinged in the background, otherwise
 * DNS-SD discovery runs under a five-second timeout and the resolved address is written back to
 * the device metadata. Pulling to refresh walks external storage and asks the media scanner to
 * index each .mp3 file, so new tracks appear through the observer.
 */
package com.dortevex.life.light;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.util.ArtworkUtils;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.MyProgressDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class MusicLightActivity extends DeviceActivity implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

    public static final String HTTP_MUSIC_API = "http://mp3.baidu.com/dev/api/?tn=getinfo&ct=0&ie=utf-8&format=json&word=";
    public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
    private MusicAdapter mMusicAdapter;
    public List<Bundle> mMusicList;
    /**
     * The Handler is created while the activity is constructed on the main thread, so onChange
     * runs on the UI thread, where touching the adapter is allowed.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The whole list is replaced, so thumbnails cached in the old Bundles under "thumb"
            // are dropped and artwork is loaded again as rows are drawn.
            mMusicList = queryMusicList();
            mMusicAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_light);

        // This must be set before queryDevice can run later in this method, since discovery goes
        // through it.
        mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);

        // The list has to exist before the adapter is attached, because getCount reads mMusicList
        // directly.
        mMusicList = queryMusicList();
        mMusicAdapter = new MusicAdapter();
        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.setAdapter(mMusicAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);

        // With notifyForDescendants set to true, changes to individual track URIs under the
        // external audio URI also trigger a reload, not only changes to the collection URI itself.
        getContentResolver().registerContentObserver(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                true, mContentObserver);

        // Looks up this device's metadata row by its jid, with mDevice supplied by DeviceActivity;
        // if no row matches, no reachability check or discovery happens at all.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=?",
                new String[]{mDevice.getJid()}, null);
        if (c.moveToFirst()) {
            final String host = c.getString(c.getColumnIndex("ipv4"));
            if (host != null) {
                // The reachability check can block for up to 3000 ms, so it runs off the UI
                // thread, and the dialog is then posted back to the UI thread.
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!Util.isReachableHost(host, 3 * 1000)) {
                            // Skipping the dialog while the activity is finishing avoids showing a
                            // window over a screen that is closing.
                            if (!isFinishing())
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(MusicLightActivity.this)
                                                .setTitle(R.string.light_music_light_tip)
                                                .setMessage(getString(R.string.light_music_light_tip_msg))
                                                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        onBackPressed();
                                                    }
                                                }).show();
                                    }
                                });
                        }
                    }
                });
            } else {
                // No address has been stored yet, so the device is found through network service
                // discovery instead.
                queryDevice();
            }
        }
        c.close();
    }

    /**
     * Shows a progress dialog, arms the 5000 ms timeout and then starts discovery; because the
     * timeout is posted before discovery starts, any listener callback can cancel it with
     * removeCallbacks.
     */
    private void queryDevice() {
        mProgressDialog = MyProgressDialog.show(this);
        mHandler.postDelayed(mDeviceResolverTimeoutRunable, 5 * 1000);
        mNsdManager.discoverServices("_presence._tcp", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListenr);
    }

    private Handler mHandler = new Handler();
    /**
     * Runs only if neither a resolved service nor a failure callback removed it within five
     * seconds; it stops discovery, reports that the device is unreachable and leaves the screen
     * when OK is tapped.
     */
    private Runnable mDeviceResolverTimeoutRunable = new Runnable() {
        @Override
        public void run() {
            mProgressDialog.dismiss();
            if (mDiscoveryListenr != null) {
                mNsdManager.stopServiceDiscovery(mDiscoveryListenr);
            }
            new AlertDialog.Builder(MusicLightActivity.this)
                    .setTitle(R.string.light_music_light_tip)
                    .setMessage(getString(R.string.light_music_light_tip_msg))
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }).show();
        }
    };
    MyProgressDialog mProgressDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mContentObserver);
        // Removing the pending timeout keeps it from firing and showing a dialog after the
        // activity is gone.
        mHandler.removeCallbacks(mDeviceResolverTimeoutRunable);
        // stopServiceDiscovery throws IllegalArgumentException when the listener is not
        // registered, for example when the stored-address path was taken or discovery was already
        // stopped after a match.
        try {
            mNsdManager.stopServiceDiscovery(mDiscoveryListenr);
        } catch (IllegalArgumentException e) {
            // Discovery was not running.
        }
    }

    /**
     * Reads every external audio row sorted by title key and copies id, album id, title, artist,
     * file path and duration in milliseconds into one Bundle per track, using the media store
     * column names as keys; an empty library gives an empty list.
     */
    public List<Bundle> queryMusicList() {
        List<Bundle> musicInfos = new ArrayList<Bundle>();
        String orderBy = Media.TITLE_KEY;
        Cursor c = getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, orderBy);
        while (c.moveToNext()) {
            Bundle info = new Bundle();
            long id = c.getLong(c.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
            long album_id = c.getLong(c.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID));
            info.putLong(android.provider.MediaStore.Audio.Media._ID, id);
            info.putLong(android.provider.MediaStore.Audio.Media.ALBUM_ID, album_id);
            info.putString(Media.TITLE,
                    c.getString(c.getColumnIndex(Media.TITLE)));
            info.putString(Media.ARTIST,
                    c.getString(c.getColumnIndex(Media.ARTIST)));
            info.putString(Media.DATA, c.getString(c.getColumnIndex(Media.DATA)));
            info.putInt(Media.DURATION,
                    c.getInt(c.getColumnIndex(Media.DURATION)));
            musicInfos.add(info);
        }
        c.close();
        return musicInfos;
    }

    @Override
    public void onDeviceStatusChange(boolean isOnline) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The Bundle is copied and "thumb" removed from the copy, so the cached Bitmap stays out
        // of the Intent while the adapter's own Bundle keeps its thumbnail.
        Bundle info = new Bundle((Bundle) parent.getAdapter().getItem(position));
        info.remove("thumb");
        Intent intent = new Intent(MusicLightActivity.this, MusicActivity.class);
        intent.putExtra("info", info);
        startActivity(intent);
    }

    @Override
    public void onRefresh(final PullToRefreshBase refreshView) {
        // The storage walk runs in the background; onPostExecute runs on the UI thread to end the
        // pull indicator. Scan requests are broadcasts, so the list itself changes later through
        // the content observer.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                findFile(Environment.getExternalStorageDirectory());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                refreshView.onRefreshComplete();
            }
        }.execute();
    }

    /**
     * The filter is used only for its side effects and the returned name array is ignored:
     * subdirectories are walked recursively from inside accept, and each file ending in .mp3 in
     * any letter case is sent to the media scanner. A non-directory argument does nothing.
     */
    protected void findFile(File file) {
        if (file.isDirectory()) {
            file.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    final File f = new File(file, filename);
                    if (f.isDirectory())
                        findFile(f);
                    else if (filename.toLowerCase().endsWith(".mp3")) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(f));
                        sendBroadcast(intent);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Turns milliseconds into m:ss-style text with two-digit minutes and seconds, adding an hour
     * field only when it is non-zero; for example 3725000 ms gives hour 1, minute 2, second 5, so
     * "1:02:05", while 65000 ms gives "01:05".
     */
    private String convertToDuration(int duration) {
        int hour = duration / 1000 / 60 / 60 % 60;
        int minute = duration / 1000 / 60 % 60;
        int second = duration / 1000 % 60;
        String ret = null;
        if (hour > 0) {
            ret = hour + ":";
        }
        // Minutes are always padded to two digits, whether or not an hour field came before them.
        if (minute>9){
            if (ret==null)
                ret = minute + ":";
            else
                ret = ret + minute + ":";
        } else {
            if (ret==null)
                ret = "0" + minute + ":";
            else
                ret = ret + "0" + minute + ":";
        }
        // Seconds are padded the same way, so 5 seconds becomes "05".
        if (second > 9) {
            ret = ret + second;
        } else {
            ret = ret + "0" + second;
        }
        return ret;
    }

    /**
     * Reads mMusicList directly, so replacing that list and calling notifyDataSetChanged is enough
     * to refresh the rows.
     */
    class MusicAdapter extends BaseAdapter {

        @Override
        public int getCount() {return mMusicList.size();}

        @Override
        public Bundle getItem(int position) {return mMusicList.get(position);}

        /**
         * Row ids are just positions, so they are not stable across a reload that reorders tracks.
         */
        @Override
        public long getItemId(int position) {return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Holds the four child views of a row so a recycled row view, found through its tag,
            // skips the findViewById calls.
            class ViewHolder {
                TextView titleView;
                TextView artistView;
                TextView durationView;
                ImageView albumImageView;
            }

            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.layout_music_item, null);
                viewHolder.titleView = (TextView) convertView
                        .findViewById(R.id.textViewTitle);
                viewHolder.artistView = (TextView) convertView
                        .findViewById(R.id.textViewArtist);
                viewHolder.durationView = (TextView) convertView
                        .findViewById(R.id.textViewDuration);
                viewHolder.albumImageView = (ImageView) convertView
                        .findViewById(R.id.icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Bundle bundle = getItem(position);
            // Tagging the image view with the current Bundle lets the artwork task check later
            // that the row has not been recycled for another track.
            viewHolder.albumImageView.setTag(bundle);
            viewHolder.titleView.setText(bundle.getString(Media.TITLE));
            viewHolder.artistView.setText(bundle.getString(Media.ARTIST));
            viewHolder.durationView.setText(convertToDuration(bundle
                    .getInt(Media.DURATION)));
            // "thumb" is present only after an earlier artwork load for this track finished.
            Bitmap bitmap = (Bitmap) bundle.get("thumb");
            if (bitmap != null) {
                viewHolder.albumImageView.setImageBitmap(bitmap);
            } else {
                // The placeholder icon is shown at once while artwork for this track is loaded in
                // the background from its audio and album ids.
                viewHolder.albumImageView
                        .setImageResource(R.drawable.ic_media_mp3);
                final ImageView imageView = viewHolder.albumImageView;
                new AsyncTask<Bundle, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Bundle... params) {
                        long audioId = params[0].getLong(android.provider.MediaStore.Audio.Media._ID);
                        long albumId = params[0].getLong(android.provider.MediaStore.Audio.Media.ALBUM_ID);
                        return ArtworkUtils.getArtwork(MusicLightActivity.this, audioId, albumId, false);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // When no artwork is found, the placeholder's bitmap is cached instead, so
                        // the lookup is not repeated for this track.
                        if (bitmap == null) {
                            bitmap = ((BitmapDrawable) getResources()
                                    .getDrawable(R.drawable.ic_media_mp3)).getBitmap();
                        }
                        // The bitmap is cached in the Bundle even if the row was recycled, so the
                        // next getView for this track uses it directly.
                        bundle.putParcelable("thumb", bitmap);
                        // Identity comparison: the image is set only if the view still shows this
                        // exact Bundle, which keeps a slow load from painting another track's row.
                        if (imageView.getTag() == bundle)
                            imageView.setImageBitmap(bitmap);
                    }
                }.execute(bundle);
            }
            return convertView;
        }
    }

    NsdManager mNsdManager;
    /**
     * Receives discovery events; only start failure and service found do work, the other callbacks
     * are empty.
     */
    private NsdManager.DiscoveryListener mDiscoveryListenr = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // Discovery could not start, so the progress dialog and timeout are cleared and the
            // unreachable dialog is shown.
            mProgressDialog.dismiss();
            mHandler.removeCallbacks(mDeviceResolverTimeoutRunable);
            new AlertDialog.Builder(MusicLightActivity.this)
                    .setTitle(R.string.light_music_light_tip)
                    .setMessage(getString(R.string.light_music_light_tip_msg))
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stopping a discovery that never started throws
                            // IllegalArgumentException, which is caught here before leaving the
                            // screen.
                            try {
                                if (mDiscoveryListenr != null) {
                                    mNsdManager.stopServiceDiscovery(mDiscoveryListenr);
                                }
                            } catch (IllegalArgumentException e) {
                                // Discovery never started.
                            }
                            onBackPressed();
                        }
                    }).show();
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {

        }

        @Override
        public void onDiscoveryStarted(String serviceType) {

        }

        @Override
        public void onDiscoveryStopped(String serviceType) {

        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // Only a service whose name equals the device's UDID, ignoring case, is treated as the
            // device; all other services are ignored.
            if (serviceInfo.getServiceName().equalsIgnoreCase(mDevice.getUDID())) {
                // A found service may carry no host yet, so it has to be resolved before an
                // address can be read.
                if (serviceInfo.getHost() == null) {
                    mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            mProgressDialog.dismiss();
                            mHandler.removeCallbacks(mDeviceResolverTimeoutRunable);
                            new AlertDialog.Builder(MusicLightActivity.this)
                                    .setTitle(R.string.light_music_light_tip)
                                    .setMessage(getString(R.string.light_music_light_tip_msg))
                                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mDiscoveryListenr != null) {
                                                mNsdManager.stopServiceDiscovery(mDiscoveryListenr);
                                            }
                                            // This path closes the activity with finish rather
                                            // than onBackPressed.
                                            finish();
                                        }
                                    }).show();
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {
                            mProgressDialog.dismiss();
                            mHandler.removeCallbacks(mDeviceResolverTimeoutRunable);
                            // Saving the address in this device's metadata row lets the next open
                            // take the stored-address ping path instead of discovering again.
                            ContentValues cv = new ContentValues();
                            cv.put("ipv4", serviceInfo.getHost().getHostAddress());
                            getContentResolver().update(DeviceMetaData.CONTENT_URI, cv,
                                    "jid=?", new String[]{mDevice.getJid()});
                            // Discovery is stopped once the device is found, so onDestroy's later
                            // stop throws IllegalArgumentException, which is caught there.
                            if (mDiscoveryListenr != null) {
                                mNsdManager.stopServiceDiscovery(mDiscoveryListenr);
                            }
                        }
                    });
                } else {
                    // The host is already known, so the same address is stored at once without a
                    // resolve step.
                    mProgressDialog.dismiss();
                    mHandler.removeCallbacks(mDeviceResolverTimeoutRunable);
                    ContentValues cv = new ContentValues();
                    cv.put("ipv4", serviceInfo.getHost().getHostAddress());
                    getContentResolver().update(DeviceMetaData.CONTENT_URI, cv,
                            "jid=?", new String[]{mDevice.getJid()});
                    if (mDiscoveryListenr != null) {
                        mNsdManager.stopServiceDiscovery(mDiscoveryListenr);
                    }
                }
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {

        }
    };
}
