package com.selsatec.chat.logic.moments;

import android.text.TextUtils;

import app.moments.MomentJson;

import model.MomentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 收集待回放的更新/删除朋友圈变更。
 */
public abstract class PendingChangeBuffer {

    /**
     * Lists from drainPendingChanges are never null, but isEmpty also tolerates null.
     */
    public static final class DrainedChanges {
        public final ArrayList<String> updatedJsonList;
        public final ArrayList<String> removedIds;

        DrainedChanges(ArrayList<String> updatedJsonList, ArrayList<String> removedIds) {
            this.updatedJsonList = updatedJsonList;
            this.removedIds = removedIds;
        }

        public boolean isEmpty() {
            return (updatedJsonList == null || updatedJsonList.isEmpty())
                    && (removedIds == null || removedIds.isEmpty());
        }
    }

    /**
     * Guarded by the class lock: every access goes through the synchronized methods.
     */
    private static final ArrayList<String> pendingUpdatedJsonList = new ArrayList<>();
    private static final ArrayList<String> pendingRemovedIds = new ArrayList<>();

    /**
     * 合并本轮待发送的更新/删除队列。
     */
    public static synchronized void mergeChanges(List<String> updatedJsonList, List<String> removedIds) {
        if (updatedJsonList != null) {
            for (int i = 0; i < updatedJsonList.size(); i++) {
                String json = updatedJsonList.get(i);
                if (TextUtils.isEmpty(json)) {
                    continue;
                }
                // An updated entry may be moment JSON. Any earlier pending update for the same moment
                // id is dropped, so the newest entry wins. Entries that resolve to no id are
                // appended without de-duplication.
                String changedId = resolveMomentId(json);
                if (!TextUtils.isEmpty(changedId)) {
                    removeFromPending(changedId);
                }
                pendingUpdatedJsonList.add(json);
            }
        }
        if (removedIds != null) {
            for (int i = 0; i < removedIds.size(); i++) {
                String removedId = removedIds.get(i);
                if (TextUtils.isEmpty(removedId)) {
                    continue;
                }
                // A removal cancels pending updates for the id and is recorded once. A later update does
                // not clear it from the removed list, so a drain can hold the same id in both
                // lists.
                removeFromPending(removedId);
                if (!pendingRemovedIds.contains(removedId)) {
                    pendingRemovedIds.add(removedId);
                }
            }
        }
    }

    /**
     * 取出并清空待回放队列。
     */
    public static synchronized DrainedChanges drainPendingChanges() {
        // Copies are taken before clearing, inside the lock. Callers own the returned lists, and
        // nothing merged between the read and the clear is lost.
        ArrayList<String> updated = new ArrayList<>(pendingUpdatedJsonList);
        ArrayList<String> removed = new ArrayList<>(pendingRemovedIds);
        pendingUpdatedJsonList.clear();
        pendingRemovedIds.clear();
        return new DrainedChanges(updated, removed);
    }

    private static void removeFromPending(String momentId) {
        if (TextUtils.isEmpty(momentId)) {
            return;
        }
        for (int j = pendingUpdatedJsonList.size() - 1; j >= 0; j--) {
            if (TextUtils.equals(momentId, resolveMomentId(pendingUpdatedJsonList.get(j)))) {
                pendingUpdatedJsonList.remove(j);
            }
        }
    }

    /**
     * Returns null when the string is empty or cannot be parsed into a moment.
     */
    private static String resolveMomentId(String momentIdOrJson) {
        if (TextUtils.isEmpty(momentIdOrJson)) {
            return null;
        }
        try {
            MomentItem moment = MomentJson.parseMoment(momentIdOrJson);
            if (moment != null) {
                return moment.getMomentId();
            }
        } catch (Exception ignore) {
        }
        return null;
    }
}
