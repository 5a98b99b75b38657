/*
 * Builds and resolves storage locations for app media: per-uid snapshot and record folders under
 * the public DCIM directory, cache and ini paths on external storage, and timestamped file names.
 * ensureDirectory creates each folder level in turn and returns null on the first failure, so
 * callers such as the snapshot task must check for null. scanMediaFile hands a finished file to
 * the media scanner so gallery apps can list it.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * FileUtils
 */
public final class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();
    private static final String FILE_SNAPSHOT_SUFFIX = "-snap";
    private static final String FILE_FORMAT_DATE = "yyyy-MM-dd HH.mm.ss";

    /**
     * Resolves to DCIM/<uid>/<uid>-snap, so uid "cam1" gives DCIM/cam1/cam1-snap.
     */
    public static File getSnapshotDir(Context context, String uid) {
        return ensureDirectory(context, Environment.DIRECTORY_DCIM, uid, uid + FILE_SNAPSHOT_SUFFIX);
    }

    /**
     * Each non-null branch name is nested under the previous one, so the varargs describe one path
     * rather than sibling folders; null names are skipped.
     */
    public static File ensureDirectory(Context context, String baseDirectory, String... branchDirectory) {
        File dir = Environment.getExternalStoragePublicDirectory(baseDirectory);
        // Operator precedence makes this (exists and is a directory) or mkdirs, so mkdirs only
        // runs when the base is missing or is a plain file.
        if (dir.exists() && dir.isDirectory() || dir.mkdirs()) {
            if (branchDirectory != null && branchDirectory.length != 0) {
                String[] subFiles = branchDirectory;
                int length = branchDirectory.length;

                for (int i = 0; i < length; ++i) {
                    String subDirectory = subFiles[i];
                    if (subDirectory != null) {
                        File tmp = new File(dir, subDirectory);
                        // Existing folders are reused and only a missing level is created; any
                        // failure aborts with null rather than returning a partial path.
                        if (!tmp.exists() || !tmp.isDirectory()) {
                            if (!tmp.mkdirs()) {
                                Log.w(TAG, "create directory fail, path = " + dir);
                                return null;
                            }
                        }
                        dir = tmp;
                    }
                }
            }
        } else {
            Log.w(TAG, "create directory fail, path = " + dir);
            dir = null;
        }

        return dir;
    }

    /**
     * 获取外部存储路径
     *
     * @return 获取成功返回存储路径，获取失败返回空字符串
     */
    private static String getExternalStoragePath() {
        // Only a mounted card counts; any other state yields the empty string, so getCachePath and
        // getIniPath then begin directly with the app folder part.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        File sdDir = null;
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }

        if (sdDir != null) {
            return sdDir.toString();
        } else {
            return "";
        }
    }

    /**
     * 获取APP文件夹名称
     */
    public static String getAppFolderName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }

        return "/" + (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * With prefix "img" and ext "jpg" the result is "img_" plus the timestamp plus ".jpg"; a null
     * prefix drops the underscore and a null ext drops the dot. The timestamp follows
     * FILE_FORMAT_DATE in the default locale, with dots instead of colons in the time.
     */
    public static String buildFileName(String prefix, String ext, long time) {
        StringBuilder builder = new StringBuilder();
        if (prefix != null) {
            builder.append(prefix).append("_");
        }

        String fileName = new SimpleDateFormat(FILE_FORMAT_DATE, Locale.getDefault()).format(new Date(time));
        builder.append(fileName);
        if (ext != null) {
            builder.append(".").append(ext);
        }

        return builder.toString();
    }

    /**
     * The MIME type is looked up from the file extension taken from the file URI; an unknown
     * extension gives a null type.
     */
    public static void scanMediaFile(Context context, File file) {
        String url = Uri.fromFile(file).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, new String[]{mimeType}, null);
    }

    /**
     * Same layout as the snapshot folder, ending in <uid>-record.
     */
    public static File getRecordDir(Context context, String uid) {
        return ensureDirectory(context, Environment.DIRECTORY_DCIM, uid, uid + "-record");
    }

    /**
     * Returns the application label, or null when the package lookup fails.
     */
    public static String getAppName(Context context) {
        String name = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            name = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            ;
        }

        return name;
    }

    /**
     * Concatenates the storage root, "/<app label>" and "/cache/", so the result always ends with
     * a slash.
     */
    public static String getCachePath(Context context) {
        return FileUtils.getExternalStoragePath() + FileUtils.getAppFolderName(context) + "/cache/";
    }

    /**
     * Same composition as getCachePath with "/ini/" as the last part.
     */
    public static String getIniPath(Context context) {
        return FileUtils.getExternalStoragePath() + FileUtils.getAppFolderName(context) + "/ini/";
    }
}
