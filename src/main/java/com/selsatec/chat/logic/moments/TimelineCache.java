/*
 * Caches the first page of one user's moments timeline as a JSON file under the app's files
 * directory. saveTimeline copies the list and writes on a new thread, through a temp file that is
 * then renamed over the target. loadTimeline parses the file back, keeps only items that have a
 * moment id, and turns a cursor that is not positive into null. Read errors give null and write
 * errors are ignored, so callers treat a broken cache the same as no cache.
 */
package com.selsatec.chat.logic.moments;

import android.content.Context;
import android.text.TextUtils;

import model.MomentItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 朋友圈时间线列表本地缓存。
 */
public abstract class TimelineCache {

    /**
     * items is never null. nextCursor is null when the cursor was not written or is not positive.
     */
    public static final class CachedTimeline {
        public final List<MomentItem> items;
        public final Long nextCursor;

        CachedTimeline(List<MomentItem> items, Long nextCursor) {
            this.items = items == null ? new ArrayList<>() : items;
            this.nextCursor = nextCursor;
        }

        public boolean hasItems() {
            return !items.isEmpty();
        }
    }

    private static File getTimelineCacheFile(Context context, String uid) {
        File dir = new File(context.getFilesDir(), "moments_timeline_cache");
        // Each character other than ASCII letters, digits, underscore and hyphen becomes an
        // underscore, for example "a.b@c" becomes "a_b_c". uid must be non-null, which the public
        // callers check.
        String safeUid = uid.replaceAll("[^a-zA-Z0-9_-]", "_");
        return new File(dir, "timeline_first_" + safeUid + ".json");
    }

    /**
     * 清除指定用户的时间线本地缓存。
     */
    public static void clearTimelineCache(Context context, String uid) {
        if (context == null || TextUtils.isEmpty(uid)) {
            return;
        }
        File file = getTimelineCacheFile(context, uid);
        if (file != null && file.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * 读取首屏缓存；无缓存或损坏返回 null。
     */
    public static CachedTimeline loadTimeline(Context context, String uid) {
        if (context == null || TextUtils.isEmpty(uid)) {
            return null;
        }
        File file = getTimelineCacheFile(context, uid);
        // A missing or zero-length file counts as no cache.
        if (file == null || !file.isFile() || file.length() <= 0) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = readAllBytes(fis);
            if (buf == null || buf.length == 0) {
                return null;
            }
            String text = new String(buf, StandardCharsets.UTF_8);
            JSONObject root = JSON.parseObject(text);
            if (root == null) {
                return null;
            }
            JSONArray arr = root.getJSONArray("items");
            List<MomentItem> list = new ArrayList<>();
            if (arr != null && !arr.isEmpty()) {
                for (int i = 0; i < arr.size(); i++) {
                    MomentItem item = arr.getObject(i, MomentItem.class);
                    // Entries without a moment id are dropped rather than failing the whole load.
                    if (item != null && !TextUtils.isEmpty(item.getMomentId())) {
                        list.add(item);
                    }
                }
            }
            Long nextCursor = root.getLong("next_cursor_post_id");
            // Matches the writer, which stores only positive cursors.
            if (nextCursor != null && nextCursor <= 0) {
                nextCursor = null;
            }
            return new CachedTimeline(list, nextCursor);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAllBytes(FileInputStream fis) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = fis.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * 异步写入首屏缓存。
     */
    public static void saveTimeline(Context context, String uid, List<MomentItem> items, Long nextCursor) {
        // An empty list is not saved, so an existing file for the uid stays unchanged.
        if (context == null || TextUtils.isEmpty(uid) || items == null || items.isEmpty()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // The thread works on its own copy of the list, so later adds or removals by the caller do
        // not change what is written.
        List<MomentItem> copy = new ArrayList<>(items);
        new Thread(() -> saveTimelineSync(appContext, uid, copy, nextCursor)).start();
    }

    private static void saveTimelineSync(Context context, String uid, List<MomentItem> items, Long nextCursor) {
        writeTimelineFile(context, uid, items, nextCursor);
    }

    /**
     * Synchronized on the class, so concurrent save threads do not write the shared temp file at
     * the same time.
     */
    private static synchronized void writeTimelineFile(Context context, String uid, List<MomentItem> items, Long nextCursor) {
        File file = getTimelineCacheFile(context, uid);
        if (file == null) {
            return;
        }
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            // Ordered JSONObject, so keys appear in the file in insertion order.
            JSONObject root = new JSONObject(true);
            root.put("uid", uid);
            root.put("saved_at_ms", System.currentTimeMillis());
            if (nextCursor != null && nextCursor > 0) {
                root.put("next_cursor_post_id", nextCursor);
            }
            root.put("items", items);
            byte[] bytes = JSON.toJSONString(root).getBytes(StandardCharsets.UTF_8);
            // Bytes go to a temp file first, so a reader never parses a half-written target.
            // Between the delete and the rename, a load finds no file and returns null.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp, false)) {
                fos.write(bytes);
                fos.flush();
            }
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            //noinspection ResultOfMethodCallIgnored
            tmp.renameTo(file);
        } catch (Exception ignore) {
        }
    }
}
