/*
 * Writes a bitmap as a full-quality JPEG into the app's snapshot folder on a background thread and
 * registers it with the media scanner. The result code gives the outcome: 0 success, -1 no bitmap,
 * -2 no folder, -3 compression failed, -4 file could not be opened, -5 I/O error.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SaveSnapshotTask
 */
public class SaveSnapshotTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = SaveSnapshotTask.class.getSimpleName();

    private Context context;
    private String name;
    private Bitmap bitmap;
    private File savedFile;

    public SaveSnapshotTask(Context context, String name, Bitmap bitmap) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (name == null) {
            name = "";
        }

        this.context = context;
        this.name = name;
        this.bitmap = bitmap;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (bitmap == null) {
            Log.w(TAG, "snapshot fail (-1), bitmap is null");

            return -1;
        }

        // The app label serves as the uid, giving DCIM/<label>/<label>-snap.
        File snapshotDir = FileUtils.getSnapshotDir(context, FileUtils.getAppName(context));
        if (snapshotDir == null) {
            Log.w(TAG, "snapshot fail (-2), get snapshot directory fail");

            return -2;
        }

        FileOutputStream fop;
        // Named only by the current second, so two snapshots taken within one second target the
        // same file.
        File file = new File(snapshotDir, FileUtils.buildFileName(null, "jpg", System.currentTimeMillis()));

        try {
            fop = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop)) {
                // The stream is closed before returning so the file handle is released even on
                // failure.
                fop.close();

                Log.w(TAG, "snapshot fail (-3), bitmap compress fail");

                return -3;
            }

            savedFile = file;
            fop.close();

            // Scanning runs only after close, so the scanner sees the complete file.
            FileUtils.scanMediaFile(context, savedFile);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "snapshot fail (-4), " + e.getMessage());

            return -4;
        } catch (IOException e) {
            Log.w(TAG, "snapshot fail (-5), " + e.getMessage());

            return -5;
        }

        return 0;
    }
}
