/*
 * Fills a device widget for a camera: it sets the name text and a model- and online-dependent
 * icon, then shows a snapshot image. The snapshot comes from a folder under DIR_PATH_SNAPSHOT
 * named after the camera's serial, which queryCameraUIDByJid reads from the device content
 * provider by JID. updateView reads the name, model, online and jid values held by
 * DeviceWidgetView, so those must be set before it runs.
 */
package com.dortevex.life.tutk;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class CameraWidgetView extends DeviceWidgetView {

    public CameraWidgetView(Context context) {
        super(context);
    }

    public CameraWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CameraWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void updateView() {
        // 设备名称
        TextView titleTextView = (TextView) findViewById(R.id.name);
        titleTextView.setText(name);

        // 图标
        ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
        imageView.setImageResource(DeviceUtil.getDeviceIcon(model, online));

        // 快照
        ImageView snapshotImageView = (ImageView) findViewById(R.id.snapshotImageView);
        // The camera's "sn" value, upper-cased as the live view writes it, names its folder under
        // DIR_PATH_SNAPSHOT.
        String UID = queryCameraUIDByJid(jid);
        // A null UID is concatenated as the text "null", so the path then names a folder called
        // null under DIR_PATH_SNAPSHOT.
        File dir = new File(TUTKUtils.DIR_PATH_SNAPSHOT + File.separator + (UID == null ? null : UID.toUpperCase()));
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // 将文件按名称逆序排列
            if (files.length > 1) {
                // Negating compareTo gives descending name order, so the greatest name lands at
                // index 0: snap_01.jpg, snap_03.jpg and snap_02.jpg become snap_03, snap_02,
                // snap_01, and snap_03.jpg is the one shown.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return -lhs.getName().compareTo(rhs.getName());
                    }
                });
            }
            // An empty folder leaves the ImageView with whatever image it already had.
            if (files.length > 0) {
                // 读取快照图
                snapshotImageView.setImageBitmap(TUTKCameraSnapshotActivity.decodeSampledBitmapFromResource(files[0].getPath(), 140));
            }
        }
    }

    /**
     * Returns the sn column of the first provider row whose jid equals the argument, or null when
     * no row matches; the cursor is closed before returning either way.
     */
    private String queryCameraUIDByJid(String jid) {
        String uid = null;
        Cursor c = getContext().getContentResolver().query(DeviceMetaData.CONTENT_URI,
                null, "jid=?",
                new String[] {
                        jid
                }, null);
        if (c.moveToFirst()) {
            uid = c.getString(c.getColumnIndex("sn"));
        }
        c.close();
        return uid;
    }
}
