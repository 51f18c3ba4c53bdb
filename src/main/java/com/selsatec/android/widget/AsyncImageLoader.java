/*
 * Resolves an image in three tiers: a process-wide memory cache, then a file in the loader's cache
 * folder, then an HTTP download. A hit in memory or on disk returns the bitmap at once. A download
 * runs on a background thread, the caller gets null, and the result is reported through the
 * callback on the main thread. The memory cache is static, so every loader instance shares it.
 * Entries are keyed by the local file name when one is given, else by the URL.
 */
package com.selsatec.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.ThreadUtils2;

/**
 * Loads chat images: from memory, else from the local cache folder, else downloads the URL into
 * that folder in the background and reports the bitmap to the callback on the main thread.
 */
public class AsyncImageLoader {
    private static final String TAG = "AsyncImageLoader";
    /**
     * Capacity is in bytes because sizeOf returns each bitmap's byte count. 8 MiB is 8,388,608
     * bytes, so eight 500 x 500 ARGB_8888 bitmaps of 1,000,000 bytes each fit, and a ninth evicts
     * the least recently used one.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public interface ImageLoadCallback {
        void onLoaded(ImageView imageView, Bitmap bitmap);

        void onFailed(ImageView imageView);
    }

    private final String cacheDir;

    public AsyncImageLoader(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * The bitmap when it is at hand (memory or cache file); otherwise null, and the download runs
     * and ends in the callback.
     */
    public Bitmap loadBitmap(ImageView imageView, String url, String localFileName, ImageLoadCallback callback) {
        String key = localFileName != null ? localFileName : url;
        // With neither a file name nor a URL there is nothing to look up. The failure callback
        // then runs at once on the calling thread instead of being posted to the main thread.
        if (key == null) {
            callback.onFailed(imageView);
            return null;
        }
        Bitmap bitmap = MEMORY.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        // Without a file name or a cache folder, nothing is read from or written to disk, and
        // download decodes straight from the stream.
        File local = localFileName == null || cacheDir == null ? null : new File(cacheDir, localFileName);
        if (local != null && local.exists()) {
            bitmap = BitmapFactory.decodeFile(local.getAbsolutePath());
            if (bitmap != null) {
                MEMORY.put(key, bitmap);
                return bitmap;
            }
        }
        if (url == null) {
            callback.onFailed(imageView);
            return null;
        }
        ThreadUtils2.runInBackground(() -> {
            Bitmap loaded = download(url, local);
            ThreadUtils2.runOnMainThread(() -> {
                if (loaded != null) {
                    MEMORY.put(key, loaded);
                    callback.onLoaded(imageView, loaded);
                } else {
                    callback.onFailed(imageView);
                }
            });
        });
        return null;
    }

    /** As loadBitmap; the display size is applied by the callback's caller. */
    public Bitmap loadBitmapWithSize(ImageView imageView, String url, String localFileName, ImageLoadCallback callback,
                                     int width, int height) {
        return loadBitmap(imageView, url, localFileName, callback);
    }

    private static Bitmap download(String url, File target) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            if (target == null) {
                try (InputStream in = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // The bytes go to a temp file in the target's folder first, so a partial download
            // never sits under the real name. The finally block deletes that file unless the
            // rename succeeded.
            File tmp = File.createTempFile("img", ".tmp", parent);
            boolean done = false;
            try {
                long total = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        total += n;
                    }
                }
                int expected = conn.getContentLength();
                // A negative content length means the server stated none, so only a stated length
                // is checked. A short read, such as 900 of 1000 bytes, is dropped.
                if (expected >= 0 && total != expected) {
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(tmp.getAbsolutePath());
                if (bitmap == null) {
                    return null;
                }
                // A failed rename still returns the decoded bitmap. Only the disk copy is lost,
                // and the temp file is deleted.
                done = tmp.renameTo(target);
                return bitmap;
            } finally {
                if (!done) {
                    tmp.delete();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "image download failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
