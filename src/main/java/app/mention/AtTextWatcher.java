/*
 * Tracks @mentions in a chat input box and opens a member chooser when a standalone '@' is typed.
 * Android calls beforeTextChanged, onTextChanged and afterTextChanged in that order for each edit.
 * The first two record whether the edit removes more than it adds, plus its start and lengths, and
 * afterTextChanged feeds these to onTextChangedInternal. A one-character delete that hits the last
 * character of a tracked mention removes the whole mention through the listener. Other edits shift
 * or invalidate spans in the shared MentionTrackerRegistry. Inserting a chosen member hands
 * formatted text to the listener with suppressTracking set, then records the span itself.
 */
package app.mention;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.BaseChattingListAdapter;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;
import java.util.List;

public class AtTextWatcher implements TextWatcher {
    private static final String LOG_TAG = "c";

    /**
     * Both callbacks run with suppressTracking set, so text edits the implementation makes inside
     * them are not tracked again.
     */
    public interface MentionListener {

        /**
         * 前端ui刷新@自己
         */
        void onMentionInserted(String markup, int start, int length);

        /**
         * 前端ui刷新删除@自己
         */
        void onMentionDeleted(int start, int length);
    }

    private MentionTrackerRegistry mentionTracker;

    private int lastCount; //改变长度
    private int lastStart;  //开始的地方
    private int lastBefore; //改变之前的长度
    private int cursorPosition; //光标位置

    private boolean deleting; //用户删除动作
    private boolean suppressTracking = false; //暂时抑制前台界面刷新

    private String chatId;
    private MentionListener listener;
    private Context context;

    public AtTextWatcher(Context context, String chatId) {
        this.context = context;
        this.chatId = chatId;
        mentionTracker = new MentionTrackerRegistry();
    }

    public void setListener(MentionListener listener) {
        this.listener = listener;
    }

    //开始的位置，改变长度
    private void onTextChangedInternal(Editable editable, int start, int count, boolean isDeleting) {
        // 通过isDeleting区分用户动作：删除时count为删除前的长度，否则为新增的长度
        // 记录光标位置
        cursorPosition = isDeleting ? start : start + count;
        //由listener修改文本时不做追踪
        if (suppressTracking) {
            // cursorPosition has already been set above even while suppressed. If the listener
            // edits the watched text, its inserted text still moves the insertion point that the
            // next insertMentionText call uses.
            return;
        }
        // Here count is the number of removed characters, so cur is the end of the removed range
        // in the old text. For example, a backspace at index 9 gives cur 10.
        if (isDeleting) {
            int cur = start + count;
            if (tryRemoveMention(cur, count)) {
                //已整段删除@，这里不再更新
                return;
            }
            mentionTracker.onTextDeleted(cur, count);
        } else if (count > 0) {
            //输入内容
            int length = editable.length();
            // Skips the update when the recorded range runs past the current text.
            if (length >= count + start) {
                //提取刚刚输入的字段
                CharSequence s = editable.subSequence(start, count + start);
                if (s == null) {
                    return;
                }
                //刚刚输入@，弹出选择框
                if (s.toString().equals("@")) {
                    // 输入的字符前是否需要空格分隔
                    boolean needSpaceBefore = false;
                    //当不是第一个字符时
                    if (start > 0) {
                        char charBefore = editable.charAt(start - 1);
                        // needSpaceBefore actually means the '@' touches a non-whitespace
                        // character on its left. For example, "hi@" sets it and suppresses the
                        // chooser.
                        if (charBefore != ' ' && charBefore != '\n' && charBefore != '\t') {
                            needSpaceBefore = true;
                        }
                    }

                    // 输入的字符后是否需要空格分隔
                    boolean needSpaceAfter = false;
                    //当不是最后一个字符时
                    if (start + 1 < editable.length()) {
                        char charAfter = editable.charAt(start + 1);
                        if (charAfter != ' ' && charAfter != '\n' && charAfter != '\t') {
                            needSpaceAfter = true;
                        }
                    }

                    // The chooser opens only when the '@' has whitespace or a text edge on both
                    // sides and a chat id is set. For example, typing '@' into empty text opens
                    // it.
                    if (!needSpaceBefore && !needSpaceAfter && !TextUtils.isEmpty(chatId)) {  //弹出选择框
                        openTargetChooser(false);//用户输入的@，则加标签@
                    }
                }
                //用户输入内容
                mentionTracker.onTextInserted(start, s.toString());
            }
        }
    }

    //删除@段
    private boolean tryRemoveMention(int end, int count) {
        // Only a single-character delete can remove a whole mention; longer deletes fall through
        // to ordinary span updates.
        if (count != 1) {
            return false;
        }

        //判断当前删除的来源
        //这里有两种触发删除的方法点击删除@自己触发，用户退格导致删除
        boolean delete = false;
        MentionTextTracker.MentionSpan span = mentionTracker.findSpanAt(end);

        if (span != null) {
            int offset = span.start;
            // A span at 10 to 13 with a backspace giving end 14 yields deleteLimit 4, counted
            // from span.start.
            int deleteLimit = end - offset;
            if (listener != null) {
                //前端ui跟随删除@自己
                suppressTracking = true;
                listener.onMentionDeleted(offset, deleteLimit);
                suppressTracking = false;
            }
            //删除后span更新
            mentionTracker.onTextDeleted(end, deleteLimit);
            delete = true;
        }
        return delete;
    }

    /**
     * 获取到选择用户后的处理
     *
     * @param targetId
     * @param targetName
     * @param where        插入点
     * @param useIndicater @
     * @param index
     */
    private void insertMentionText(String targetId, String targetName, int where, boolean useIndicater, int index) {
        String markup = targetName + " ";
        String rawPlaceholder = null;
        // The placeholder drops its leading '@' only for the first target when no '@' marker is
        // requested, because the user's typed '@' stays in the text.
        if (index == 0) {
            //第一个对象且用户已输入@时，不再加@
            if (!useIndicater) {
                rawPlaceholder = markup;
            } else {
                rawPlaceholder = "@" + markup;
            }
        } else {
            rawPlaceholder = "@" + markup;
        }

        //ui都需要刷新@自己成功
        if (listener != null) {
            suppressTracking = true;
            //注意：暂时抑制ui刷新，让前端ui统一刷新格式化拼好的内容
            listener.onMentionInserted(rawPlaceholder, where, rawPlaceholder.length());
            suppressTracking = false;
        }
        // Existing spans are shifted before the new span is added. Done in the other order,
        // onInsert would also shift the new span by the placeholder's length.
        mentionTracker.onTextInserted(where, rawPlaceholder);

        // Without useIndicater the first target's span starts one earlier, on the '@' already
        // typed: "bob " inserted at 5 gives a span from 4 to 8.
        int cursor = (useIndicater || index > 0) ? where : where - 1;
        // The tracker stores "@" plus markup, so the span covers the '@', the name and the
        // trailing space.
        mentionTracker.addMention(targetId, markup, cursor);
    }

    // ===========================TextWatcher==============================
    @Override
    public void afterTextChanged(Editable s) {
        //修改文字
        onTextChangedInternal(s, lastStart, deleting ? lastBefore : lastCount, deleting);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // A replacement of equal length, such as 2 characters replaced by 2, counts as an
        // insertion.
        deleting = count > after;
    }

    //开始位置，改变前长度，改变后长度
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        lastStart = start;
        lastCount = count;
        lastBefore = before;
    }

    /**
     * Lets the owner sync the selection. insertUserMention and onActivityResult insert at this
     * position.
     */
    public void setCursorPosition(int pos) {
        cursorPosition = pos;
    }

    /**
     * Returns the target ids that still have at least one valid span; ids with only edited spans
     * are already gone.
     */
    public List<String> getMentionedUsers() {
        return mentionTracker.getNamesWithSpans();
    }

    /**
     * Clears only the tracking state; the text in the box is left unchanged.
     */
    public void reset() {
        mentionTracker.clear();
        suppressTracking = false;
        cursorPosition = 0;
    }

    /**
     * 长按头像输入@调用
     *
     * @param targetId
     * @param targetName
     */
    public void insertUserMention(String targetId, String targetName) {
        // Without a listener the text cannot be placed, so nothing is recorded.
        if (listener == null) {
            Log.w(LOG_TAG, "AtTextChangeListener is null, cannot insert @ user");
            return;
        }
        List<String> names = mentionTracker.getNamesWithSpans();
        //长按头像之前，是否已经有了@对象
        insertMentionText(targetId, targetName, cursorPosition, true, names.size());
    }

    //通讯录选择成功返回@的用户
    public void onActivityResult(BaseActivity mActivity, BaseChattingListAdapter listAdapter, String mChatId, Intent data) {
        if (data != null) {
            // Unchecked cast of the serialized extra; a list of another element type fails only
            // when an element is read.
            ArrayList<TargetEntity> entities = (ArrayList) data.getSerializableExtra("selected_users");
            //extra_obj记录是否需要加@
            Boolean needAtMark = (Boolean) data.getSerializableExtra("extra_obj");
            if (mChatId == null || entities == null) {
                WidgetUtils.showAlertDialog(mActivity, mActivity.getString(R.string.general_prompt),
                        mActivity.getString(R.string.general_invalid_data));
                return;
            }

            //逐条插入@对象
            for (int i = 0; i < entities.size(); i++) {
                // Passing i means only the first entity may reuse a typed '@'. A missing extra_obj
                // counts as false.
                insertMentionText(entities.get(i).getTargetId(), entities.get(i).getTargetName(), cursorPosition, needAtMark == null ? false : needAtMark, i);
            }
        }
    }

    //打开通讯录
    public void openTargetChooser(boolean addMentionMark) {
        Intent intent = ActivityIntents.getTargetChooseIntent(context,
                8, null, null, null,
                TargetSourceFilterFactory.createGroupMemberFilter(context),
                addMentionMark, chatId);
        // The constructor's Context must be an Activity here, or the cast throws
        // ClassCastException.
        ActivityCompat.startActivityForResult((Activity) context, intent, 1013, null);
    }

}
