package chat.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.QuoteMeta;

/**
 * The bar above a chat's input box that shows the message being quoted. While it holds a message,
 * the next text sent carries that message as its QuoteMeta.
 */
public class QuoteBar {
	private final Activity activity;
	private final View layout;
	private final TextView text;
	private Message quoted;

	public QuoteBar(Activity activity) {
		this.activity = activity;
		this.layout = activity.findViewById(R.id.quote_bar_layout);
		this.text = activity.findViewById(R.id.quote_bar_text);
		View close = activity.findViewById(R.id.quote_bar_close);
		if (close != null) {
			close.setOnClickListener(v -> clear());
		}
		clear();
	}

	public void quote(Message message, int chatType, String chatId) {
		quoted = message;
		if (text != null) {
			String name = resolveSenderName(activity, chatType, chatId, message.getSenderId(), message.getSenderDisplayName());
			text.setText((name == null ? "" : name + ": ") + (message.getMsgType() == MsgType.TYPE_TEXT ? message.getText() : ""));
		}
		if (layout != null) {
			layout.setVisibility(View.VISIBLE);
		}
	}

	public void clear() {
		quoted = null;
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	/** The quote of the held message, or null when nothing is quoted. */
	public QuoteMeta getQuoteMeta(int chatType, String chatId) {
		if (quoted == null) {
			return null;
		}
		QuoteMeta meta = new QuoteMeta();
		meta.setQuote_type(quoted.getMsgType());
		meta.setQuote_fp(quoted.getFingerPrintOfProtocal());
		meta.setQuote_sender_uid(quoted.getSenderId());
		meta.setQuote_sender_nick(resolveSenderName(activity, chatType, chatId, quoted.getSenderId(), quoted.getSenderDisplayName()));
		meta.setQuote_content(quoted.getText());
		return meta;
	}

	/**
	 * The name to show for a quoted message's sender: the local user's own nickname, a friend's
	 * remark or nickname, else the nickname the quote carries.
	 */
	public static String resolveSenderName(Context context, int chatType, String chatId, String senderUid, String senderNick) {
		if (senderUid == null) {
			return senderNick;
		}
		UserEntity me = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
		if (me != null && senderUid.equals(me.getUser_uid())) {
			return me.getNickname();
		}
		UserEntity friend = MyApplication.getInstance().getCoreManager().getFriendsListProvider().getFriendByUid(senderUid);
		if (friend != null) {
			return friend.getNickNameWithRemark();
		}
		return senderNick;
	}
}
