/*
 * Maps each target id to a MentionTextTracker and passes every insert and delete to all trackers.
 * A tracker is dropped once none of its spans is valid. AtTextWatcher uses it to find the span a
 * backspace hits and to list the ids still mentioned.
 */
package app.mention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MentionTrackerRegistry {

    /** targetId -> MentionTextTracker */
    private Map<String, MentionTextTracker> trackers = new HashMap<String, MentionTextTracker>();

    /**
     * When a tracker already exists for this id, its original text is kept and the new name is
     * ignored. The new span's length therefore comes from the first name.
     */
    public void addMention(String username, String name, int start) {
        MentionTextTracker tracker = trackers.get(username);
        if (tracker == null) {
            tracker = new MentionTextTracker(name);
            trackers.put(username, tracker);
        }
        //把当前@字段的开始结束坐标加入
        tracker.addSpan(start);
    }

    /**
     * Trackers are searched in HashMap order, so if two spans end at the same index, which one is
     * returned is unspecified.
     */
    public MentionTextTracker.MentionSpan findSpanAt(int cursor) {
        for (String username : trackers.keySet()) {
            MentionTextTracker tracker = trackers.get(username);
            MentionTextTracker.MentionSpan span = tracker.findSpanEndingAt(cursor);
            if (span != null) {
                return span;
            }
        }
        return null;
    }

    public List<String> getNamesWithSpans() {
        List<String> namesList = new ArrayList<String>();
        // The result order follows HashMap iteration, not text position.
        for (String username : trackers.keySet()) {
            MentionTextTracker tracker = trackers.get(username);
            if (tracker.hasActiveSpans()) {
                namesList.add(username);
            }
        }
        return namesList;
    }
    
    //删除范围的结束位置，删除的字数
    public void onTextDeleted(int end, int length) {
        //迭代器，保证修改集合时不出现错误,下面是边遍历边删除的情况
        for (Iterator<String> iter = trackers.keySet().iterator(); iter.hasNext(); ) {
            String username = iter.next();
            MentionTextTracker tracker = trackers.get(username);
            //找到trackers里面的@span,找删除的位置是否有
            tracker.onDelete(end, length);
            // Removing through the iterator avoids ConcurrentModificationException, and a target
            // whose spans are all gone or invalid stops being reported.
            if (!tracker.hasActiveSpans()) {
                //已没有有效的@span
                iter.remove(); // 移除HashMap的节点
            }
        }
    }

    //插入的起始位置，插入后的文字
    public void onTextInserted(int start, String text) {
        for (Iterator<String> iter = trackers.keySet().iterator(); iter.hasNext(); ) {
            String username = iter.next();
            MentionTextTracker tracker = trackers.get(username);
            //找到trackers里面的@span,更新起始位置
            tracker.onInsert(start, text);

            // Typing inside a mention can invalidate its last valid span, which drops the target
            // here.
            if (!tracker.hasActiveSpans()) {
                iter.remove();
            }
        }
    }

    public void clear() {
        trackers.clear();
    }
}
