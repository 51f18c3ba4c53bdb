/*
 * Keeps one process-wide, ordered list of moment items in memory, matched by id, with every
 * accessor static synchronized so all calls share the class lock. New items go to the front and
 * existing ones keep their position.
 */
package app.moments;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import model.MomentItem;

/**
 * 朋友圈内存缓存。
 */
public final class MomentsCache {
    /**
     * Lookups return the stored references, so a caller that edits a found item changes the cached
     * one too.
     */
    private static final List<MomentItem> moments = new ArrayList<>();

    private MomentsCache() {
    }

    public static synchronized void replaceAll(List<MomentItem> items) {
        moments.clear();
        if (items != null) {
            moments.addAll(items);
        }
    }

    public static synchronized MomentItem findById(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (MomentItem item : moments) {
            if (item != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Inserts at index 0 only when no stored item has the same id. For example, saving id "5" into
     * [3, 5, 8] replaces the middle entry in place.
     */
    public static synchronized void save(MomentItem item) {
        if (item == null || TextUtils.isEmpty(item.getId())) {
            return;
        }
        for (int i = 0; i < moments.size(); i++) {
            MomentItem existing = moments.get(i);
            if (existing != null && item.getId().equals(existing.getId())) {
                moments.set(i, item);
                return;
            }
        }
        moments.add(0, item);
    }

    public static synchronized void removeById(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Walks backwards so each removal shifts only indices already visited, and every entry
        // with the id is removed, not just the first.
        for (int i = moments.size() - 1; i >= 0; i--) {
            MomentItem item = moments.get(i);
            if (item != null && id.equals(item.getId())) {
                moments.remove(i);
            }
        }
    }
}
