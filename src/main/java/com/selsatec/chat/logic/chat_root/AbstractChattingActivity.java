package com.selsatec.chat.logic.chat_root;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.DraftManager;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.face.FaceReplyRecord;
import com.selsatec.chat.logic.chat_root.face.MessageActionPopup;
import com.selsatec.chat.logic.chat_root.face.ReplyFaceManager;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.ReplayFaceData;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationPickerBottomSheet;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.MultiMessagesDelMeta;
import net.x52im.mobileimsdk.server.protocal.Protocal;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.chat.forward.MessageForwarder;
import app.chat.forward.MessageSender;
import app.chat.group.GroupMessageSender;
import app.chat.group.PrivateChatStore;
import app.chat.guest.GuestMessageSender;
import app.chat.guest.MessageResender;
import app.common.AppUtils;
import app.shortvideo.ShortVideoSender;
import chat.ui.QuoteBar;

/**
 * Base of the three chat screens (friend chatType 0, stranger 1, group 2): the message long-press
 * menu (copy, quote, forward, revoke, delete, select, edit), multi-select, emoji reactions, the
 * quote bar and text drafts, and the results of the card, location, short video and forward
 * pickers, each sent to targetId the way its chat type sends.
 */
public abstract class AbstractChattingActivity extends ActivityRoot
		implements LocationPickerBottomSheet.OnLocationPickListener {
	public static final String TAG = "AbstractChatting";

	public static final String EXTRA_LOCATE_MESSAGE_FP = "locate_message_fp";
	public static final String EXTRA_LOCATE_MESSAGE_TIME = "locate_message_time";

	public static final int MENU_COPY = 1;
	public static final int MENU_QUOTE = 2;
	public static final int MENU_FORWARD = 3;
	public static final int MENU_REVOKE = 4;
	public static final int MENU_DELETE = 5;
	public static final int MENU_SELECT = 6;
	public static final int MENU_EDIT = 7;

	/** Outgoing messages may be revoked for this long after sending. */
	private static final long REVOKE_WINDOW_MS = 24L * 60 * 60 * 1000;

	/** The chat screen in front, which face replies arriving from the IM layer update. */
	private static WeakReference<AbstractChattingActivity> front = new WeakReference<>(null);

	protected int chatType = -1;
	protected String targetId;
	/** The chat partner's name as a stranger chat sends it (set by the guest chat). */
	protected String targetNickname;
	public QuoteBar quoteBar;
	/** A message to show on opening (e.g. a search hit): its fingerprint and time, from the intent. */
	protected String locateMessage;
	protected long locateMessageTime;

	public boolean multiSelectMode = false;
	public final Set<String> selectedMessageKeys = new LinkedHashSet<>();

	private EditText draftInput;

	protected abstract EditText getInputEditText();

	protected abstract BaseChattingListAdapter getMessageListAdapter();

	protected abstract void onMultiSelectEntered();

	/** Called when multi-select ends (the input bar comes back). */
	protected void onMultiSelectExited() {
	}

	protected void refreshChatView() {
		BaseChattingListAdapter adapter = getMessageListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceivers();
		restoreDraft();
	}

	protected void registerReceivers() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		front = new WeakReference<>(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveDraft();
		if (front.get() == this) {
			front = new WeakReference<>(null);
		}
	}

	@Override
	protected void initDataFromIntent() {
		super.initDataFromIntent();
		locateMessage = getIntent().getStringExtra(EXTRA_LOCATE_MESSAGE_FP);
		locateMessageTime = getIntent().getLongExtra(EXTRA_LOCATE_MESSAGE_TIME, 0L);
	}

	public Activity getHostActivity() {
		return this;
	}

	public Activity getSelfActivity() {
		return this;
	}

	private String usedFor() {
		return String.valueOf(chatType);
	}

	// ---------------------------------------------------------------- input, quote and drafts

	/** Binds the text input: its draft is kept per chat, and the quote bar sits above it. */
	protected void bindInputWatcher(EditText input) {
		draftInput = input;
		quoteBar = new QuoteBar(this);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0 && !MyApplication.editingMessage) {
					clearDraft();
				}
			}
		});
	}

	protected void bindFaceBoard(Activity activity, FaceBoardView faceBoard, EditText input) {
		faceBoard.setInputEt(input);
	}

	/** Puts the saved text draft of this chat back into the input box. */
	protected void restoreDraft() {
		if (draftInput == null || targetId == null) {
			return;
		}
		String draft = DraftManager.getInstance(this).getDraft(chatType, targetId);
		if (!TextUtils.isEmpty(draft) && draftInput.getText().length() == 0) {
			draftInput.setText(draft);
			draftInput.setSelection(draft.length());
		}
	}

	private void saveDraft() {
		if (draftInput == null || targetId == null || MyApplication.editingMessage) {
			return;
		}
		String text = draftInput.getText().toString();
		if (text.trim().isEmpty()) {
			clearDraft();
		} else {
			DraftManager.getInstance(this).saveDraft(chatType, targetId, text);
		}
	}

	protected void clearDraft() {
		if (targetId != null) {
			DraftManager.getInstance(this).clearDraft(chatType, targetId);
		}
	}

	/** After a send: the quote is used up and the draft is gone. */
	protected void onMessageSent() {
		if (quoteBar != null) {
			quoteBar.clear();
		}
		clearDraft();
	}

	protected void onChatDataChanged() {
		checkEditedDraftDeleted();
	}

	/** Leaves edit mode when the message being edited is no longer in the list. */
	protected void checkEditedDraftDeleted() {
		if (!MyApplication.editingMessage || MyApplication.editfpForMessage == null) {
			return;
		}
		if (findMessage(MyApplication.editfpForMessage) == null) {
			MyApplication.editingMessage = false;
			MyApplication.editMode = false;
			if (draftInput != null) {
				draftInput.setText("");
			}
		}
	}

	/** An @-mention request from a long-pressed avatar; only the group chat answers it. */
	protected void onMentionRequested(String id, String name) {
	}

	// ---------------------------------------------------------------- list helpers

	protected boolean isListAtBottom(ListView listView) {
		int count = listView.getCount();
		return count == 0 || listView.getLastVisiblePosition() >= count - 1;
	}

	/** Scrolls to the message with the given fingerprint; false when it is not loaded. */
	public boolean doHighlightOnceMessage(ListView listView, String fingerPrint) {
		BaseChattingListAdapter adapter = getMessageListAdapter();
		if (adapter == null || fingerPrint == null) {
			return false;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Message && fingerPrint.equals(((Message) item).getFingerPrintOfProtocal())) {
				listView.setSelection(i);
				return true;
			}
		}
		return false;
	}

	/** Scrolls to the message the intent asked to locate; false when none. */
	protected boolean doHighlightFromList(ListView listView) {
		return locateMessage != null && doHighlightOnceMessage(listView, locateMessage);
	}

	private Message findMessage(String fingerPrint) {
		BaseChattingListAdapter adapter = getMessageListAdapter();
		if (adapter == null) {
			return null;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Message && fingerPrint.equals(((Message) item).getFingerPrintOfProtocal())) {
				return (Message) item;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- long-press menu

	/** A long press on a message opens the action popup with its menu and the reaction row. */
	protected void bindListLongClick(Activity activity, ListView listView, BaseChattingListAdapter adapter) {
		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			Object item = adapter.getItem(position);
			if (!(item instanceof Message) || multiSelectMode) {
				return false;
			}
			showMessageMenu(activity, (Message) item, view);
			return true;
		});
	}

	protected void showMessageMenu(Activity activity, Message message, View anchor) {
		MessageActionPopup popup = new MessageActionPopup(activity, message.isOutgoing());
		popup.bindMessage(message);
		popup.setActions(buildMenuActions(message));
		popup.setCallback(new FaceReplyListener(this, activity));
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		popup.showAt(new Point(location[0] + anchor.getWidth() / 2, location[1]));
	}

	protected List<MessageActionPopup.MenuAction> buildMenuActions(Message message) {
		List<MessageActionPopup.MenuAction> actions = new ArrayList<>();
		if (message.getMsgType() == MsgType.TYPE_TEXT) {
			actions.add(new MessageActionPopup.MenuAction(MENU_COPY, getString(R.string.chat_menu_copy), R.drawable.chat_plus_func_file_selector));
		}
		actions.add(new MessageActionPopup.MenuAction(MENU_QUOTE, getString(R.string.chat_menu_quote), R.drawable.chat_plus_func_contact_selector));
		if (message.isForwardEnabled()) {
			actions.add(new MessageActionPopup.MenuAction(MENU_FORWARD, getString(R.string.chat_menu_forward), R.drawable.chat_plus_func_contact2_selector));
		}
		if (message.isOutgoing() && message.getMsgType() == MsgType.TYPE_TEXT) {
			actions.add(new MessageActionPopup.MenuAction(MENU_EDIT, getString(R.string.chat_menu_edit), R.drawable.chat_plus_func_image_selector));
		}
		if (message.isOutgoing() && System.currentTimeMillis() - message.getDate() < REVOKE_WINDOW_MS) {
			actions.add(new MessageActionPopup.MenuAction(MENU_REVOKE, getString(R.string.chat_menu_revoke), R.drawable.chat_plus_func_audio_selector));
		}
		actions.add(new MessageActionPopup.MenuAction(MENU_SELECT, getString(R.string.chat_menu_select), R.drawable.chat_plus_func_photo_selector));
		actions.add(new MessageActionPopup.MenuAction(MENU_DELETE, getString(R.string.chat_menu_delete), R.drawable.chat_plus_func_video_selector));
		return actions;
	}

	public void onMessageMenuAction(int action, Message message, Activity hostActivity) {
		switch (action) {
			case MENU_COPY:
				if (AppUtils.copyToClipboard(this, message.getText())) {
					WidgetUtils.showToast(this, getString(R.string.abstract_chat_message_copy_sucess), WidgetUtils.ToastType.OK);
				}
				break;
			case MENU_QUOTE:
				if (quoteBar != null) {
					quoteBar.quote(message, chatType, targetId);
				}
				break;
			case MENU_FORWARD:
				startForward(hostActivity, message);
				break;
			case MENU_REVOKE:
				revokeMessage(hostActivity, message);
				break;
			case MENU_DELETE:
				confirmDelete(hostActivity, java.util.Collections.singletonList(message));
				break;
			case MENU_SELECT:
				enterMultiSelect(message);
				break;
			case MENU_EDIT:
				startEdit(message);
				break;
			default:
				Log.w(TAG, "unknown message menu action " + action);
		}
	}

	/** Edit mode: the input holds the text; the next send goes out as an edit (type 92). */
	private void startEdit(Message message) {
		MyApplication.editingMessage = true;
		MyApplication.editMode = true;
		MyApplication.editSendAsNew = false;
		MyApplication.editAsNewMessage = false;
		MyApplication.editOriginalText = message.getText();
		MyApplication.editfpForMessage = message.getFingerPrintOfProtocal();
		EditText input = getInputEditText();
		if (input != null) {
			input.setText(message.getText());
			input.setSelection(input.getText().length());
		}
	}

	private void startForward(Activity activity, Serializable messages) {
		Intent intent = ActivityIntents.getTargetChooseIntent(activity, 7, null, null, null, null, messages, null);
		ActivityCompat.startActivityForResult(activity, intent, 1012, null);
	}

	/** A revoke goes out as a type 100 multi-delete holding only the message's fingerprint. */
	private void revokeMessage(Activity activity, Message message) {
		deleteMessages(activity, java.util.Collections.singletonList(message));
	}

	/** Asks whether to delete the messages only here or for both sides. */
	private void confirmDelete(Activity activity, List<Message> messages) {
		String[] options = {getString(R.string.chat_delete_for_me), getString(R.string.chat_delete_for_both)};
		new android.app.AlertDialog.Builder(activity)
				.setItems(options, (dialog, which) -> {
					if (which == 0) {
						deleteMessagesForMe(activity, messages);
					} else {
						deleteMessages(activity, messages);
					}
				})
				.show();
	}

	/** Removes the messages from this device only (list, database and the chat row's preview). */
	private void deleteMessagesForMe(Activity activity, List<Message> messages) {
		for (Message m : messages) {
			AlarmsProvider.removeMessageByFingerprint(activity, chatType, m.getFingerPrintOfProtocal(), targetId, targetNickname, null, 0);
		}
		refreshChatView();
	}

	/** Deletes the messages for both sides (type 100 multi-delete with their fingerprints); once sent, here too. */
	private void deleteMessages(Activity activity, List<Message> messages) {
		StringBuilder fps = new StringBuilder();
		for (Message m : messages) {
			if (fps.length() > 0) {
				fps.append(',');
			}
			fps.append(m.getFingerPrintOfProtocal());
		}
		MultiMessagesDelMeta meta = new MultiMessagesDelMeta(fps.toString());
		String fp = Protocal.genFingerPrint();
		// posted: the sender first checks the chat row against the deleted fingerprints
		java.util.Observer sent = (o, arg) -> activity.getWindow().getDecorView().post(() -> deleteMessagesForMe(activity, messages));
		if (chatType == 0) {
			MessageSender.sendMultiMessagesDel(activity, fp, targetId, meta, sent);
		} else if (chatType == 1) {
			GuestMessageSender.sendMultiMessagesDelete(activity, fp, targetId, targetNickname, meta, sent);
		} else if (chatType == 2) {
			GroupMessageSender.sendMultiMessagesDelete(activity, fp, targetId, meta, sent);
		}
	}

	// ---------------------------------------------------------------- multi-select

	public String getSelectionKey(Message message) {
		return message.getFingerPrintOfProtocal() + "|" + message.getDate();
	}

	public void toggleMessageSelection(Message message) {
		String key = getSelectionKey(message);
		if (!selectedMessageKeys.remove(key)) {
			selectedMessageKeys.add(key);
		}
		refreshChatView();
	}

	protected void bindMultiSelectViews() {
		View forward = findViewById(R.id.multi_select_forward);
		View delete = findViewById(R.id.multi_select_delete);
		View cancel = findViewById(R.id.multi_select_cancel);
		forward.setOnClickListener(v -> {
			ArrayList<Message> selected = getSelectedMessages();
			if (!selected.isEmpty()) {
				startForward(this, selected);
				exitMultiSelect();
			}
		});
		delete.setOnClickListener(v -> {
			ArrayList<Message> selected = getSelectedMessages();
			if (!selected.isEmpty()) {
				confirmDelete(this, selected);
				exitMultiSelect();
			}
		});
		cancel.setOnClickListener(v -> exitMultiSelect());
	}

	protected void enterMultiSelect(Message first) {
		multiSelectMode = true;
		selectedMessageKeys.clear();
		selectedMessageKeys.add(getSelectionKey(first));
		findViewById(R.id.multi_select_bar).setVisibility(View.VISIBLE);
		onMultiSelectEntered();
		refreshChatView();
	}

	protected void exitMultiSelect() {
		multiSelectMode = false;
		selectedMessageKeys.clear();
		findViewById(R.id.multi_select_bar).setVisibility(View.GONE);
		onMultiSelectExited();
		refreshChatView();
	}

	private ArrayList<Message> getSelectedMessages() {
		ArrayList<Message> selected = new ArrayList<>();
		BaseChattingListAdapter adapter = getMessageListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Message && selectedMessageKeys.contains(getSelectionKey((Message) item))) {
				selected.add((Message) item);
			}
		}
		return selected;
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/** Back first leaves multi-select; otherwise the screen closes. A chat may intercept it first. */
	protected void handleBack() {
		if (multiSelectMode) {
			exitMultiSelect();
			return;
		}
		super.onBackPressed();
	}

	// ---------------------------------------------------------------- face replies

	/** The user picked a reaction for a message: sent to the chat as a type 12 face reply. */
	public void updateFaceReply(Message message, ReplyFaceManager.ReplyFaceItem face) {
		String fp = message.getFingerPrintOfProtocal();
		ReplayFaceData data = new ReplayFaceData(fp, face.getName());
		if (chatType == 0) {
			MessageSender.sendReplayFace(this, targetId, data, null);
		} else if (chatType == 1) {
			GuestMessageSender.sendReplayFace(this, targetId, targetNickname, data, null);
		} else if (chatType == 2) {
			GroupMessageSender.sendReplayFace(this, targetId, data, null);
		}
		String me = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
		updateFaceReplyMap(chatType, fp, targetId, me, face.getName(), new FaceReplyRecord(System.currentTimeMillis(), face.getName()));
	}

	/**
	 * A face reply (own or received) for message fp in chat (chatType, to/from): when that chat is
	 * open, the message's reaction map is updated in place (one face per user; an empty face name
	 * removes the user's reaction) and the list redrawn.
	 */
	public static void updateFaceReplyMap(int chatType, String fp, String to, String from, String faceName, FaceReplyRecord record) {
		AbstractChattingActivity activity = front.get();
		if (activity == null || activity.chatType != chatType || fp == null
				|| !(activity.targetId != null && (activity.targetId.equals(to) || activity.targetId.equals(from)))) {
			return;
		}
		activity.runOnUiThread(() -> {
			Message message = activity.findMessage(fp);
			if (message == null) {
				return;
			}
			Map<String, List<WidgetUtils.UidTime>> map = message.getFaceReplyMap();
			if (map == null) {
				map = new java.util.HashMap<>();
			}
			for (List<WidgetUtils.UidTime> users : map.values()) {
				users.removeIf(u -> from.equals(u.uid));
			}
			map.values().removeIf(List::isEmpty);
			if (!TextUtils.isEmpty(faceName)) {
				List<WidgetUtils.UidTime> users = map.get(faceName);
				if (users == null) {
					users = new ArrayList<>();
					map.put(faceName, users);
				}
				users.add(new WidgetUtils.UidTime(from, record.getTimestamp()));
			}
			message.setFaceReplyMap(map);
			BaseChattingListAdapter adapter = activity.getMessageListAdapter();
			if (adapter != null) {
				adapter.clearFaceReplyCacheFor(fp);
			}
			activity.refreshChatView();
		});
	}

	// ---------------------------------------------------------------- picker results

	/** Result of the short video recorder (request 1006): a video is sent, a photo previewed. */
	protected void onVideoRecorded(Intent data) {
		if (data == null || data.getStringExtra("path") == null) {
			return;
		}
		String path = data.getStringExtra("path");
		if ("image".equals(data.getStringExtra("mediaType"))) {
			startActivity(ActivityIntents.getPreviewAndSendIntent(this, 0, path, targetId, usedFor()));
			return;
		}
		long duration = data.getLongExtra("duration", 0);
		new ShortVideoSender(this, usedFor(), targetId, null, path, duration, false, false).showSendConfirm();
	}

	/** Result of TargetChooseActivity in card mode (request 1011): the chosen user or group is sent as a card (type 7). */
	protected void onLocalCardResult(Activity activity, BaseChattingListAdapter adapter, Intent data) {
		if (data == null) {
			return;
		}
		TargetEntity te = (TargetEntity) data.getSerializableExtra("selected_user");
		if (te == null) {
			return;
		}
		int type = te.getTargetChatType() == 2 ? ContactMeta.TYPE_GROUP : ContactMeta.TYPE_USER;
		ContactMeta meta = new ContactMeta(type, te.getTargetId(), te.getTargetName(), te.getTargetOtherInfo(), te.getUserAvatarFileName());
		if (chatType == 0) {
			MessageSender.sendContact(activity, targetId, meta, null);
		} else if (chatType == 1) {
			GuestMessageSender.sendContactMessage(activity, targetId, targetNickname, meta, null);
		} else if (chatType == 2) {
			GroupMessageSender.sendContactCard(activity, targetId, meta, null);
		}
		if (adapter != null) {
			adapter.scrollToBottom();
		}
	}

	/** Result of the location picker (request 1015): the place is sent as a location message (type 8). */
	public void onLocationResult(Activity activity, Intent data) {
		if (data == null) {
			return;
		}
		LocationMeta meta = (LocationMeta) data.getSerializableExtra("selected_location");
		if (meta == null) {
			return;
		}
		if (chatType == 0) {
			MessageSender.sendLocation(activity, targetId, meta, null);
		} else if (chatType == 1) {
			GuestMessageSender.sendLocationMessage(activity, targetId, targetNickname, meta, null);
		} else if (chatType == 2) {
			GroupMessageSender.sendGroupLocation(activity, targetId, meta, null);
		}
	}

	/** Result of TargetChooseActivity in forward mode (request 1012): the messages go to the chosen chat. */
	@SuppressWarnings("unchecked")
	protected void onForwardResult(Activity activity, BaseChattingListAdapter adapter, Intent data) {
		if (data == null) {
			return;
		}
		TargetEntity te = (TargetEntity) data.getSerializableExtra("selected_user");
		Serializable extra = data.getSerializableExtra("extra_obj");
		if (te == null || extra == null) {
			return;
		}
		List<Message> messages = extra instanceof List ? (List<Message>) extra : java.util.Collections.singletonList((Message) extra);
		for (Message m : messages) {
			if (te.getTargetChatType() == 2) {
				PrivateChatStore.dispatch(activity, true, m, te.getTargetId(), null);
			} else if (te.getTargetChatType() == 1) {
				MessageResender.resendOrForward(activity, true, m, te.getTargetId(), te.getTargetName(), null);
			} else {
				MessageForwarder.forward(activity, m, te.getTargetId(), null);
			}
		}
		WidgetUtils.showToast(activity, getString(R.string.chat_menu_forward), WidgetUtils.ToastType.OK);
	}
}
