package com.a.a.b;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * universal-image-loader's ImageLoader under the short names SettingActivity calls: a() the
 * loader, b() its disk cache, c() clears that cache. Before the loader is initialised there is no
 * disk cache: b().a() is null and c() does nothing.
 */
public class d_2 {
    private static final d_2 instance = new d_2();

    public static d_2 a() {
        return instance;
    }

    public DiskCache b() {
        return new DiskCache();
    }

    public void c() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearDiskCache();
        }
    }

    public static class DiskCache {
        /**
         * The cache directory.
         */
        public File a() {
            ImageLoader loader = ImageLoader.getInstance();
            return loader.isInited() ? loader.getDiskCache().getDirectory() : null;
        }
    }
}
