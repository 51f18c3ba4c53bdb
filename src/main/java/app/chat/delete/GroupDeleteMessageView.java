/*
 * Group-chat counterpart of the one-to-one delete panel. It inflates the group layout by default
 * and keeps the tapped message's position, message, chat id and conversation name. It passes these
 * to a registered listener when delete for me or delete for everyone is pressed. Clicks from all
 * three buttons go through one onClick that branches on view id, and any option without a listener
 * is ignored. The delete-for-everyone option can be switched between GONE and VISIBLE at any time
 * after construction.
 */
package app.chat.delete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;

public class GroupDeleteMessageView extends FrameLayout implements View.OnClickListener {

    private final Context context;
    private int position;
    private Message message;
    private String chatId;
    private String conversationName;
    private GroupOnDeleteForMeListener deleteForMeListener;
    private OnDeleteCancelListener deleteCancelListener;
    private OnDeleteForEveryoneListener deleteForEveryoneListener;

    public GroupDeleteMessageView(Context context, final int resource) {
        super(context);
        this.context = context;
        initView(resource);
    }

    /**
     * Layout inflation and button wiring finish in the delegated constructor before the message
     * context fields are filled.
     */
    public GroupDeleteMessageView(Context context, int position, Message message, String chatId, String conversationName) {
        this(context, R.layout.layout_delete_group_message_view);
        this.position = position;
        this.message = message;
        this.chatId = chatId;
        this.conversationName = conversationName;
    }

    private void initView(final int resource) {
        LayoutInflater.from(getContext()).inflate(resource, this, true);
        findViewById(R.id.delete_for_me).setOnClickListener(this);
        findViewById(R.id.delete_for_everyone).setOnClickListener(this);
        findViewById(R.id.delete_cancel).setOnClickListener(this);
    }

    /**
     * GONE removes the option from the layout, so the other buttons close the gap;
     * showDeleteForEveryone reverses this.
     */
    public void hideDeleteForEveryone() {
        findViewById(R.id.delete_for_everyone).setVisibility(GONE);
    }

    public void showDeleteForEveryone() {
        findViewById(R.id.delete_for_everyone).setVisibility(VISIBLE);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.delete_for_me) {
            if (null != deleteForMeListener) {
                deleteForMeListener.onDeleteForMe(view, position, message, chatId, conversationName);
            }
        } else if (id == R.id.delete_for_everyone) {
            if (null != deleteForEveryoneListener) {
                deleteForEveryoneListener.onDeleteForEveryone(view, position, message, chatId, conversationName);
            }
        } else if (id == R.id.delete_cancel) {
            if (null != deleteCancelListener) {
                deleteCancelListener.onDeleteCancel(view);
            }
        }
    }

    public void setOnDeleteCancelClickListener(OnDeleteCancelListener listener) {
        this.deleteCancelListener = listener;
    }

    public void setOnDeleteForEveryoneClickListener(OnDeleteForEveryoneListener listener) {
        this.deleteForEveryoneListener = listener;
    }

    public void setOnDeleteForMeClickListener(GroupOnDeleteForMeListener listener) {
        this.deleteForMeListener = listener;
    }

    public interface GroupOnDeleteForMeListener {
        void onDeleteForMe(View v, int position, Message message, String chatId, String conversationName);
    }

    public interface OnDeleteForEveryoneListener {
        void onDeleteForEveryone(View v, int position, Message message, String chatId, String conversationName);
    }

    public interface OnDeleteCancelListener {
        void onDeleteCancel(View v);
    }
}
