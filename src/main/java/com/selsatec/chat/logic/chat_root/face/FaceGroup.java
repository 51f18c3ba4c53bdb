/*
 * A named set of chat faces, keyed by file name and kept in insertion order, together with the
 * span and row counts for the grid that shows it. Adding a face links that face back to this
 * group. The group is marked as an emoji group once any Emoji is added. A lookup by a file name
 * containing '@2x' falls back to the part of the name before that marker.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FaceGroup {
    private Object tag;
    private int index;
    private String title;
    private int spanCount;
    private int rowCount;
    /**
     * Only addFace sets this, to true, and nothing shown resets it.
     */
    private boolean emojiGroup = false;
    /**
     * A LinkedHashMap keeps faces in the order they were added. A repeated file name replaces the
     * earlier face but keeps its original place.
     */
    private final Map faceMap = new LinkedHashMap();

    public void addFace(String fileName, ChatFace face) {
        if (face instanceof Emoji) {
            emojiGroup = true;
        }
        face.setFaceGroup(this);
        faceMap.put(fileName, face);
    }

    public ChatFace findFace(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        ChatFace chatFace = (ChatFace) faceMap.get(fileName);
        if (chatFace == null) {
            int idx = fileName.lastIndexOf("@2x");
            if (idx == -1) {
                return null;
            } else {
                String name_1x = fileName.substring(0, idx);
                chatFace = (ChatFace) faceMap.get(name_1x);
            }
        }
        return chatFace;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * 获得所有图片表情, 这里使用了ArrayList对其进行包装
     */
    public ArrayList getFaces() {
        // Each call returns a new list, so callers can reorder or change it without touching the
        // map. The face objects themselves are shared.
        return new ArrayList(faceMap.values());
    }

    public String getTitle() {
        return title;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public boolean isEmojiGroup() {
        return emojiGroup;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
