/*
 * Holds one mention text, "@" plus a name, and every span where it occurs in the input. Spans use
 * 0-based inclusive coordinates. onInsert and onDelete, driven by MentionTrackerRegistry for each
 * edit, shift spans lying after the edit. They mark spans edited inside as invalidated and drop
 * spans whose first character is deleted.
 */
package app.mention;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//处理单个@的用户名的追踪
public class MentionTextTracker {

    public String text;
    public List<MentionSpan> spans = new ArrayList<MentionSpan>();

    public static class MentionSpan {
        public int start;
        public int end;
        public boolean invalidated = false; //span内的内容被修改后置为true

        public MentionSpan(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public MentionTextTracker(String name) {
        this.text = "@" + name;
    }

    public MentionSpan addSpan(int start) {
        // The end is inclusive: text "@bob " added at 4 gives the span 4 to 8.
        int end = start + text.length() - 1;
        MentionSpan span = new MentionSpan(start, end);
        spans.add(span);
        return span;
    }

    // start和end从0开始的坐标
    // 用户删除一个字符时，查找结尾正好在被删字符处的有效span
    public MentionSpan findSpanEndingAt(int cursor) {
        for (MentionSpan span : spans) {
            // The deleted character must be the span's last one; for example, cursor 9 matches a
            // span ending at 8.
            int end = cursor-1; //因为本来@span都是到末尾字符开始删除的
            if (!span.invalidated && span.end == end ) {
                return span;
            }
        }
        return null;
    }

    //end : 被删除范围的结束位置
    //length ： 删除的字数 // 回车符号也当做一个字符
    // 以0为基准
    public void onDelete(int end, int length) {
        // 起始删除字
        int start = end - length;
        // The deleted range is [start, end): end 14 with length 2 removes indices 12 and 13.
        for (Iterator<MentionSpan> iter = spans.iterator(); iter.hasNext(); ) {
            MentionSpan span = iter.next();
            //删除范围的结束在span开始之后
            if (end > span.start) {
                //删除起点在@段开始之后
                if (start > span.start) {
                    //删除起点在span内
                    if (start <= span.end) {
                        //span范围无效
                        span.invalidated = true;
                        span.end -= length;
                    }
                } else {
                    //删除范围覆盖了span的开头，把此span删除
                    iter.remove();//避免ConcurrentModificationException
                }
            } else if (end <= span.start){
                //删除内容再span之前,需要改变范围
                //剩余范围有效,更新span
                span.start -= length;
                // A delete before the span moves it back. For example, end 8 with length 2 turns
                // the span 10 to 13 into 8 to 11.
                span.end -= length;
            }
        }
    }

    // 0为基准
    public void onInsert(int start, String insertText) {
        if (insertText == null) {
            return;
        }
        int insertLength = insertText.length();
        for (MentionSpan span : spans) {
            //在锁住@内增加（也就是插入影响多一个span）
            if (start > span.start && start <= span.end) {
                span.end += insertLength;
                span.invalidated = true;
            }else if (start <= span.start) {
                //在@关键字前面插入
                span.start += insertLength;
                span.end += insertLength;
            }
        }
    }

    /**
     * Returns false when there are no spans or when every span is invalidated.
     */
    public boolean hasActiveSpans() {
        if (spans.size() == 0) {
            return false;
        }
        for (MentionSpan span : spans) {
            if (!span.invalidated) {
                return true;
            }
        }
        return false;
    }
}
