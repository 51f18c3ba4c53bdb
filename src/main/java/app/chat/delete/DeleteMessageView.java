/*
 * An inflatable panel of message-delete actions that hands a tapped choice, with the message
 * context it was built with, to whichever callback the owner registered. The five-argument
 * constructor uses the one-to-one delete layout and stores the position, message, chat id and
 * conversation name. The resource-only constructor leaves these at their defaults (0 and nulls).
 * All three buttons are wired to this view's single onClick, which branches on view id and does
 * nothing for an option whose listener was never set.
 */
package app.chat.delete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;

public class DeleteMessageView extends FrameLayout implements View.OnClickListener {

    private final Context context;
    private int position;
    private Message message;
    private String chatId;
    private String conversationName;
    private OnDeleteForMeListener deleteForMeListener;
    private OnDeleteForMeOtherCancelListener deleteForMeOtherCancelListener;
    private OnDeleteForMeOtherListener deleteForMeOtherListener;

    public DeleteMessageView(Context context, final int resource) {
        super(context);
        this.context = context;
        initView(resource);
    }

    /**
     * Chains to the resource constructor first, so the buttons are wired before these fields are
     * set; clicks can only arrive after construction, so they see the stored values.
     */
    public DeleteMessageView(Context context, int position, Message message, String chatId, String conversationName) {
        this(context, R.layout.layout_delete_c2c_message_view);
        this.position = position;
        this.message = message;
        this.chatId = chatId;
        this.conversationName = conversationName;
    }

    private void initView(final int resource) {
        LayoutInflater.from(getContext()).inflate(resource, this, true);
        findViewById(R.id.delete_for_me).setOnClickListener(this);
        findViewById(R.id.delete_for_me_other).setOnClickListener(this);
        findViewById(R.id.delete_cancel).setOnClickListener(this);
    }

    /**
     * GONE removes the delete-for-both option from the layout entirely, so it takes no space; this
     * class has no method that shows it again.
     */
    public void hideDeleteForMeOther() {
        findViewById(R.id.delete_for_me_other).setVisibility(GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The two delete branches pass the same stored context, so one callback cannot tell them
        // apart except by which listener fired.
        if (id == R.id.delete_for_me) {
            if (null != deleteForMeListener) {
                deleteForMeListener.onDeleteForMe(view, position, message, chatId, conversationName);
            }
        } else if (id == R.id.delete_for_me_other) {
            if (null != deleteForMeOtherListener) {
                deleteForMeOtherListener.onDeleteForMeOther(view, position, message, chatId, conversationName);
            }
        } else if (id == R.id.delete_cancel) {
            if (null != deleteForMeOtherCancelListener) {
                deleteForMeOtherCancelListener.onDeleteForMeOtherCancel(view);
            }

            onFinishInflate();
        }
    }

    public void setOnDeleteForMeClickListener(OnDeleteForMeListener listener) {
        this.deleteForMeListener = listener;
    }

    public void setOnDeleteForMeOtherClickListener(OnDeleteForMeOtherListener listener) {
        this.deleteForMeOtherListener = listener;
    }

    public void setOnDeleteForMeOtherCancelClickListener(OnDeleteForMeOtherCancelListener listener) {
        this.deleteForMeOtherCancelListener = listener;
    }

    public interface OnDeleteForMeListener {
        void onDeleteForMe(View v, int position, Message message, String chatId, String conversationName);
    }

    public interface OnDeleteForMeOtherListener {
        void onDeleteForMeOther(View v, int position, Message message, String chatId, String conversationName);
    }

    public interface OnDeleteForMeOtherCancelListener {
        void onDeleteForMeOtherCancel(View v);
    }
}
