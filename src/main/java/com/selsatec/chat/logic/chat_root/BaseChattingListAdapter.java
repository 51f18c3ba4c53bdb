/*
 * Binds chat messages to list rows for a single or group conversation, and turns taps on those
 * rows into actions such as viewing media, playing voice, resending, opening profiles and joining
 * live location sharing. For each row, getView builds a view holder once per recycled view, then
 * runs a set of bind helpers on every call: send status, voice waveform and width, face-reply
 * chips, avatar, sender name, read-receipt clicks and multi-select checkboxes. Subclasses supply
 * the data source and the resend and message-action hooks. Face-reply maps live in a concurrent
 * cache keyed by message fingerprint, which a background preload fills and getView reads on the UI
 * thread. The playing voice message is kept in a field that the embedded player reads and writes,
 * and several bind steps depend on it. Row click listeners are created once per row view and only
 * receive a fresh position on each bind, so every click reads whatever item sits at that position
 * at the time of the click.
 */
package com.selsatec.chat.logic.chat_root;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.AsyncImageLoader;
import com.selsatec.android.widget.BaseListAdapter;
import com.selsatec.android.widget.ImageViewPagerActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.chat_group.GroupMessageReadDetailActivity;
import com.selsatec.chat.logic.chat_root.face.FaceReplyRecord;
import com.selsatec.chat.logic.chat_root.face.FaceSpanUtils;
import com.selsatec.chat.logic.chat_root.face.ReplyFaceManager;
import com.selsatec.chat.logic.chat_root.model.AutoClearMessageData;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.GroupVoipRecordMeta;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.LocationSharingMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.RedEnvelopeMeta;
import com.selsatec.chat.logic.chat_root.model.SendMeta;
import com.selsatec.chat.logic.chat_root.model.VoiceMeta;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.sendlocation.LiveLocationSharingActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationMessageViewActivity;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selsatec.chat.walletNew.ReceiveRedEnvelopeActivity;
import com.selsatec.chat.walletNew.SubCoinGiftDetailsActivity;
import com.selsatec.chat.widget.VoiceWaveformView;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.framework.dto.DataFromServer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.account.AccountService;

import app.alarm.AlarmMessageDto;

import chatlist.ChatItemViewHolder;
import chatlist.ChatViewTypes;
import chatlist.LinkMovementHelper;

import app.filesend.ChatFilePaths;

import app.chat.friend.FriendInfoQueryTask;

import chat.sendmedia.LocalImagePathHelper;

import app.common.ImageIntents;

import app.chat.group2.GroupJoinHelper;

import app.qrcode.QrCodeUtils;

import app.maps.PlayServicesChecker;

import app.util.StringUtils;

import app.util.ThreadUtils2;

import app.shortvideo.VideoFileUtils;

import app.voice.VoiceLoader;
import app.voice.VoiceProgressCache;
import app.voice.WaveformCache;
import app.voice.WaveformExtractor;

import chat.ui.ChatDeleteTracker;

/**
 * 抽象消息数据适配器
 *
 */
public abstract class BaseChattingListAdapter extends BaseListAdapter {
    /**
     * Log tag shared by the adapter and its static helpers. Tag-based log filters must use this
     * exact value.
     */
    static final String TAG = "h";
    /**
     * Keys of incoming location messages already logged, so each one is logged once per adapter
     * instance. A key is the protocol fingerprint, or senderId|date|text when that fingerprint is
     * empty. Nothing in this class removes entries, so the set grows with every distinct location
     * message bound.
     */
    private final Set<String> seenLocationKeys = new HashSet<>();
    /** 表情回复数据缓存（key=消息指纹，value=表情名称->用户列表） */
    private final ConcurrentHashMap<String, Map<String, List<WidgetUtils.UidTime>>> faceReplyCache =
            new ConcurrentHashMap<>();
    /** 当前列表是否滚动到底部（在滚动监听中更新） */
    private boolean atBottom = true;
    /**
     * Conversation kind. 2 takes the group paths (group member lookups, parent fingerprints, group
     * message provider), 0 and 1 take the single-chat paths, and any other value is treated as
     * unsupported for resend and live location sharing.
     */
    protected int chatType = 0;
    /**
     * Image loader rooted at the local chat image directory. It is created in the constructor and
     * passed to ChatMessageViewHelper when message content is bound.
     */
    protected AsyncImageLoader imageCache = null;
    /**
     * Conversation target: the group id when chatType is 2, otherwise the peer's uid. The same
     * value is used as the gid for group member lookups and as the recipient for single-chat live
     * location sharing.
     */
    protected String chatTargetId = null;
    /**
     * Log tag for the display-name and face-reply avatar resolution traces, kept apart from TAG so
     * those traces can be filtered on their own.
     */
    private static final String FACE_REPLY_NAME_TAG = BaseChattingListAdapter.class.getSimpleName() + "_FaceReplyName";
    /**
     * May be null. Bottom tracking, partial voice-progress updates and scroll-after-preload all
     * skip or fall back to a full refresh when it is missing, but scrollToBottom does not check
     * it.
     */
    protected ListView listView;
    /**
     * Created in the constructor as an anonymous subclass that stores the playing message in
     * playingMessage, so callers here assume it is non-null after construction.
     */
    private ChatDeleteTracker voicePlayer = null;
    /**
     * Passed into every QuoteClickListener as its second flag, and into voice download calls. It
     * ends up deciding image download URLs and voice playback options.
     */
    private boolean readReceiptEnabled;
    /**
     * Message whose voice is currently playing. voicePlayer reads and writes it through the
     * overridden accessors, and onVoiceProgressChanged compares it against incoming fingerprints.
     */
    private Message playingMessage = null;

    // 消息重发，由子类实现
    protected abstract void onResendMessage(Message entity);

    /**
     * Hook for image actions. The adapter only calls it with resend=true, from onResendObserved,
     * with ImageMeta parsed from the resend payload's JSON content.
     */
    protected abstract void onImageMessageAction(final int msgType, boolean resend, ImageMeta cme, String fingerPrint);

    /**
     * 若指定会话中的该消息正在播放语音，则停止播放
     */
    public void onVoiceProgressChanged(int chatType, String chatId, String messageFp) {
        // Both ids are required because playback stops only for an exact match on conversation and
        // message.
        if (messageFp == null || chatId == null) {
            return;
        }
        // Progress events from another conversation, or another chat kind with the same id, are
        // ignored so this adapter never stops a voice message it does not show.
        if (this.chatType != chatType || !chatId.equals(chatTargetId)) {
            return;
        }
        // Read into a local once so the null check and the later calls all see the same message,
        // even if the player changes the field in between.
        Message playingMessage = this.playingMessage;
        // Stops only when the playing item is a voice message and its fingerprint matches in any
        // of the three forms that matchesFingerPrint accepts.
        if (playingMessage == null || playingMessage.getMsgType() != MsgType.TYPE_VOICE || !matchesFingerPrint(playingMessage, messageFp)) {
            return;
        }
        voicePlayer.stop();
    }

    /**
     * 判断消息是否与给定指纹对应
     */
    private boolean matchesFingerPrint(Message message, String messageFp) {
        // Either argument being null never counts as a match.
        if (message == null || messageFp == null) {
            return false;
        }
        // Tries the chat-type-specific fingerprint first, so group messages match on their parent
        // fingerprint and single-chat messages on their protocol fingerprint.
        if (messageFp.equals(getReplyFingerPrint(message))) {
            return true;
        }
        // Also accepts the protocol or parent fingerprint directly, so a caller that reports a
        // different form than this chat type uses still finds the message.
        String fingerPrintOfProtocal = message.getFingerPrintOfProtocal();
        if (fingerPrintOfProtocal != null && messageFp.equals(fingerPrintOfProtocal)) {
            return true;
        }
        String fingerPrintOfParent = message.getFingerPrintOfParent();
        return fingerPrintOfParent != null && messageFp.equals(fingerPrintOfParent);
    }

    /**
     * 公开方法：清空表情回复缓存
     */
    public void clearFaceReplyCache() {
        // Drops every cached face-reply map. The next getView falls back to the map stored on each
        // Message, and the next preload queries the database again.
        faceReplyCache.clear();
        Log.d(TAG, "[表情回复缓存] 已清空");
    }

    /**
     * 公开方法：停止语音播放（如果当前消息正在播放）
     */
    public void stopVoiceIfPlaying(Message message) {
        // Stops only when the given message is the one playing. A null message, or a different
        // one, leaves playback alone.
        if (message == null || !voicePlayer.isPlaying(message)) {
            return;
        }
        voicePlayer.stop();
    }

    /**
     * The message type passed in here reaches onResendObserved as its msgType argument. getView
     * only passes 1 (image) or 2 (voice). So 1 takes the image resend path and 2 takes the text
     * resend path.
     */
    protected Observer createResendObserver(final int msgType) {
        // The lambda captures msgType, so each observer built by getView remembers the type of the
        // row it was built for when the resend notification arrives later.
        return (observable, data) -> onResendObserved(msgType, observable, data);
    }

    // 文本消息操作
    protected abstract void onTextMessageAction(final int msgType, boolean resend, String text, String fingerPrint);

    /**
     * Releases the player rather than just stopping it, which suits teardown of the chat screen.
     */
    public void stopVoicePlayback() {
        voicePlayer.release();
    }

    /**
     * Null-safe public form of getFingerPrint. Group chats (chatType 2) key messages by their
     * parent fingerprint and other chats by their protocol fingerprint, and this key is used for
     * face replies, voice progress and waveform progress.
     */
    public String getReplyFingerPrint(Message chatMessage) {
        if (chatMessage == null) {
            return null;
        }
        return chatType == 2
                ? chatMessage.getFingerPrintOfParent()
                : chatMessage.getFingerPrintOfProtocal();
    }

    /**
     * Same choice as getReplyFingerPrint but without the null guard, so callers must pass a
     * non-null message. It is the key for faceReplyCache and face-reply database lookups.
     */
    private String getFingerPrint(Message chatMessage) {
        return chatType == 2
                ? chatMessage.getFingerPrintOfParent()
                : chatMessage.getFingerPrintOfProtocal();
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the keyboard to
     * close.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Sets up the image cache, the voice player and bottom tracking. The voice player's playing
     * message is stored in this adapter's playingMessage field.
     */
    public BaseChattingListAdapter(Activity context, ListView mListView, int chatType, String chatTargetId, boolean readReceiptEnabled) {
        // -1 is handed to BaseListAdapter because rows are inflated per message type in getView
        // instead of from a single layout resource.
        super(context, -1);
        this.listView = mListView;
        this.chatType = chatType;
        this.chatTargetId = chatTargetId;
        this.readReceiptEnabled = readReceiptEnabled;
        this.imageCache = new AsyncImageLoader(LocalImagePathHelper.getImageDir());
        // The anonymous subclass makes playingMessage the single shared record of what is playing,
        // read here by onVoiceProgressChanged and by the player itself.
        this.voicePlayer = new ChatDeleteTracker(context, this) {
            @Override
            protected Message getPlayingMessage() {
                return playingMessage;
            }

            @Override
            protected void setPlayingMessage(Message msg) {
                playingMessage = msg;
            }
        };
        // 滚动监听事件
        if (mListView != null) {
            // Replaces any scroll listener already set on the list, since a ListView holds only
            // one.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Bottom means the last visible index equals the item count, for example
                    // first=40, visible=10, total=50. An empty list gives 0+0==0 and counts as
                    // bottom. onScroll can fire many times, so onScrolledToBottom may be called
                    // repeatedly while the list stays at the bottom.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {// 已经滑动到底部
                        setAtBottom(true);
                        onScrolledToBottom();// 数据展示不全需要检索数据的话就在此处调用吧
                    } else {
                        setAtBottom(false);
                    }
                }
            });
        }
    }

    /**
     * Source of all rows. getView, getItemViewType, neighbour lookups and image gallery building
     * all read it by position.
     */
    protected abstract ArrayListObservable getChatDataSource();

    @Override
    protected ArrayList getListData() {
        // Returns the data source's own item list, so BaseListAdapter sees the same items that
        // getView reads.
        return getChatDataSource().getItems();
    }

    public void scrollToBottom() {
        // Selects the last row. It relies on listView being non-null.
        listView.setSelection(listView.getCount() - 1);
    }

    /**
     * Called from onScroll each time the list reports the bottom row as visible, and possibly many
     * times in a row.
     */
    protected abstract void onScrolledToBottom();

    @Override
    public void notifyDataSetChanged() {
        // Same behaviour as BaseListAdapter. It stays overridable here while
        // notifyDataSetChangedSuper keeps a direct path to the base method.
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return, or ListView recycling fails. Both
        // come from ChatViewTypes for that reason.
        return ChatViewTypes.getInstance().getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // 验证位置有效性
        if (!isValidPosition(position)) {
            // -1 is returned for an index outside the data source.
            return -1; // 返回无效类型
        }

        Message chatMessage = (Message) getChatDataSource().getItem(position);
        // 根据消息类型及方向取得对应的视图类型
        return ChatViewTypes.getInstance().getViewType(chatMessage.getMsgType(), chatMessage.isOutgoing());
    }

    protected boolean isValidPosition(int position) {
        // True only when the data source exists and 0 <= position < size. For example, with 5
        // items, positions 0 to 4 pass and 5 fails.
        return getChatDataSource() != null && position >= 0 && position < getChatDataSource().getItems().size();
    }

    /**
     * Binds one row in four stages: build or reuse the holder, bind system-style rows or full
     * message rows, set up neighbour-based avatar and name rules, then apply multi-select click
     * routing. Multi-select routing runs for every row type, system rows included.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 验证位置有效性
        if (!isValidPosition(position)) {
            // Calls getChatDataSource().getItems() again for the log, so it depends on the data
            // source being non-null even here.
            Log.w(TAG, "getView: position " + position + " 超出范围，列表大小=" + getChatDataSource().getItems().size());
            // Returns the recycled view unchanged, or an empty placeholder, so the list can keep
            // laying out.
            return convertView != null ? convertView : new View(context);
        }

        // 取出本条消息
        Message chatMessage = (Message) getChatDataSource().getItem(position);
        int msgType = chatMessage.getMsgType();
        boolean isOut = chatMessage.isOutgoing();

        ChatItemViewHolder viewHolder;

        if (convertView == null) {
            // 根据消息类型来构建
            convertView = ChatMessageViewHelper.inflateLayout(inflater, msgType, isOut);

            // 验证 convertView 有效性
            if (convertView == null) {
                Log.e(TAG, "inflateChattingListItemView 返回 null，消息类型: " + msgType + "，位置: " + position);
                // Returns an empty View when inflation gives nothing, instead of handing null to
                // the ListView.
                return new View(context); // 返回空 View 避免崩溃
            }

            // These seven system-style types use a small holder with only the time and content
            // fields. Code that reaches any other holder field must stay inside the final else
            // branch below.
            if (msgType == MsgType.TYPE_SYSTEAM$INFO
                    || msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG
                    || msgType == MsgType.TM_TYPE_GROUP_VOIP_RECORD
                    || msgType == MsgType.TM_TYPE_LOCATION_SHARE_END
                    || msgType == MsgType.TM_TYPE_MULTI_DELETION
                    || msgType == MsgType.TM_TYPE_MULTI_DELETIONS
                    || msgType == MsgType.TYPE_REVOKE) {
                viewHolder = new ChatItemViewHolder();
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.mv_sendtime2020);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.mv_chatcontent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = new ChatItemViewHolder();
                // Records the message type the holder was built for.
                viewHolder.msgType = msgType;
                viewHolder.llTimeReadBlock = (LinearLayout) convertView.findViewById(R.id.time_read_block);
                viewHolder.llTimeReadBlockHorizontal = (LinearLayout) convertView.findViewById(R.id.time_read_block_horizontal);
                viewHolder.llTimeReadBlockVertical = (LinearLayout) convertView.findViewById(R.id.time_read_block_vertical);
                viewHolder.flFaceReplyTimeRow = (FrameLayout) convertView.findViewById(R.id.face_reply_time_row);
                viewHolder.tvDetailTime = (TextView) convertView.findViewById(R.id.mv_msg_detail_time);
                viewHolder.tvEditedFlag = (TextView) convertView.findViewById(R.id.mv_msg_edited_flag);
                viewHolder.ivIsRead = (ImageView) convertView.findViewById(R.id.ev_is_read_tv);
                viewHolder.tvDetailTimeHorizontal = (TextView) convertView.findViewById(R.id.mv_msg_detail_time_horizontal);
                viewHolder.tvEditedFlagHorizontal = (TextView) convertView.findViewById(R.id.mv_msg_edited_flag_horizontal);
                viewHolder.ivIsReadHorizontal = (ImageView) convertView.findViewById(R.id.ev_is_read_tv_horizontal);
                viewHolder.tvDetailTimeVertical = (TextView) convertView.findViewById(R.id.mv_msg_detail_time_vertical);
                viewHolder.tvEditedFlagVertical = (TextView) convertView.findViewById(R.id.mv_msg_edited_flag_vertical);
                viewHolder.ivIsReadVertical = (ImageView) convertView.findViewById(R.id.ev_is_read_tv_vertical);
                viewHolder.flUserHeadLayout = (FrameLayout) convertView.findViewById(R.id.mv_userhead_layout);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.mv_sendtime2020);
                viewHolder.contentMainLayout = (ViewGroup) convertView.findViewById(R.id.mv_chatcontent_main_layout);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.mv_chatcontent);
                viewHolder.ivContentIcon = (ImageView) convertView.findViewById(R.id.mv_chatcontent_icon);
                viewHolder.ivLocationOverlayIcon = (ImageView) convertView.findViewById(R.id.ev_chatcontent_location_overlay_icon);
                viewHolder.ivContentIconRound = (CircleImageView) convertView.findViewById(R.id.mv_chatcontent_icon_round_new);
                viewHolder.tvContentDesc = (TextView) convertView.findViewById(R.id.mv_chatcontent_desc);
                viewHolder.ivVoicePlayPause = (ImageView) convertView.findViewById(R.id.ev_voice_play_pause_icon);
                viewHolder.voiceWaveform = (VoiceWaveformView) convertView.findViewById(R.id.ev_voice_waveform);
                viewHolder.ivSendFailed = (ImageView) convertView.findViewById(R.id.mv_chat_send_faild);
                viewHolder.ivUserHead = (CircleImageView) convertView.findViewById(R.id.mv_userhead);
                viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.mv_username);
                viewHolder.quoteLayout = convertView.findViewById(R.id.chatting_list_item_quote_ll);
                viewHolder.ivQuoteTypeIcon = (ImageView) convertView.findViewById(R.id.mv_chatcontent_type_icon_forQuote);
                viewHolder.quoteIconLayout = convertView.findViewById(R.id.mv_chatcontent_icon_layout_forQuote);
                viewHolder.sendStatusSecondaryLayout = convertView.findViewById(R.id.ev_sendstatus_sencondary_ll);
                viewHolder.tvSendStatusSecondaryHint = (TextView) convertView.findViewById(R.id.ev_sendstatus_sencondary_viewHint);
                viewHolder.ivGiftRotateEffect = (ImageView) convertView.findViewById(R.id.ev_chatcontent_gift_rotate_efectView);
                viewHolder.tvContactType = (TextView) convertView.findViewById(R.id.ev_chatcontent_type_forContact);
                viewHolder.tvTransferTokenAddress = (TextView) convertView.findViewById(R.id.ev_tansfer_token_address);
                viewHolder.ivTransferChainIcon = (ImageView) convertView.findViewById(R.id.ev_tansfer_chain_icon);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.ev_chatcontent_Progress);
                viewHolder.tvMessageDescription = (TextView) convertView.findViewById(R.id.message_description);
                viewHolder.ivMessagePicture = (ImageView) convertView.findViewById(R.id.message_picture);
                viewHolder.buttonsRecyclerView = (RecyclerView) convertView.findViewById(R.id.buttons_recycler_view);
                viewHolder.lottieAnimationView = (LottieAnimationView) convertView.findViewById(R.id.lottie_animation_view);
                viewHolder.gifImageView = (ImageView) convertView.findViewById(R.id.gifImageView);
                viewHolder.lottieViewBlock = (RelativeLayout) convertView.findViewById(R.id.lottie_view_block);

                // Listeners are created once per recycled view and stored on the holder. Each bind
                // only updates their position, so no new listener objects are created while
                // scrolling.
                QuoteClickListener lis = new QuoteClickListener(false, readReceiptEnabled);
                viewHolder.contentMainLayout.setOnClickListener(lis);
                viewHolder.contentClickListener = lis;

                // Only layouts that contain a quote area get a quote listener, which the bind step
                // checks for.
                if (viewHolder.quoteLayout != null) {
                    QuoteClickListener lisForQuote = new QuoteClickListener(true, readReceiptEnabled);
                    viewHolder.quoteLayout.setOnClickListener(lisForQuote);
                    viewHolder.quoteClickListener = lisForQuote;
                }

                // One object serves as both the tap and long-press listener of the avatar, and
                // both read the same position.
                AvatarClickListener avatarClick = new AvatarClickListener();
                viewHolder.ivUserHead.setOnClickListener(avatarClick);
                viewHolder.ivUserHead.setOnLongClickListener(avatarClick);
                viewHolder.avatarClickListener = avatarClick;

                // Only layouts that contain a failure icon get a resend listener.
                if (viewHolder.ivSendFailed != null) {
                    ResendClickListener resendClick = new ResendClickListener();
                    viewHolder.ivSendFailed.setOnClickListener(resendClick);
                    viewHolder.resendClickListener = resendClick;
                }
                convertView.setTag(viewHolder);
            }
        } else {
            // The tag is the holder set above. It is safe to cast because view types keep layouts
            // separate.
            viewHolder = (ChatItemViewHolder) convertView.getTag();
        }

        if (msgType == MsgType.TYPE_SYSTEAM$INFO) {
            // System info rows show the time header only when the message asks for it, and links
            // in the text become tappable.
            viewHolder.tvSendTime.setText(chatMessage.getDateHuman());
            viewHolder.tvSendTime.setVisibility(chatMessage.isShowTopTime() ? View.VISIBLE : View.GONE);
            viewHolder.tvContent.setText(chatMessage.getText());
            viewHolder.tvContent.setMovementMethod(LinkMovementHelper.getInstance());
        } else if (msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
            viewHolder.tvSendTime.setText(chatMessage.getDateHuman());
            viewHolder.tvSendTime.setVisibility(chatMessage.isShowTopTime() ? View.VISIBLE : View.GONE);
            chatMessage.getText();
            // 解析JSON并提取notificationContent
            String displayText;
            try {
                // Auto-clear notices carry JSON. Its notificationContent is shown when present,
                // otherwise the raw text, including when parsing throws.
                AutoClearMessageData clearData = AutoClearMessageData.fromJSON(chatMessage.getText());
                displayText = clearData != null && clearData.getNotificationContent() != null
                        ? clearData.getNotificationContent() : chatMessage.getText();
            } catch (Exception e) {
                // JSON解析失败，使用原始文本
                displayText = chatMessage.getText();
            }
            viewHolder.tvContent.setText(displayText);
        } else if (msgType == MsgType.TM_TYPE_GROUP_VOIP_RECORD) {
            viewHolder.tvSendTime.setText(chatMessage.getDateHuman());
            viewHolder.tvSendTime.setVisibility(chatMessage.isShowTopTime() ? View.VISIBLE : View.GONE);
            // 群语音/视频记录消息：解析JSON并构建文本内容
            String txt;
            try {
                GroupVoipRecordMeta vrc = GroupVoipRecordMeta.fromJSON(chatMessage.getText());
                if (vrc != null) {
                    // Decides whether the actor is the current user, who is then named with the
                    // "me" string instead of a nickname.
                    boolean isMeOperate = AccountService.getInstance().getLoginUserId().equals(vrc.getRecordUserId());
                    switch (vrc.getRecordType()) {
                        case GroupVoipRecordMeta.RECORD_TYPE_STARTED: // 通话开始
                            // The started, no-response, rejected and busy records all name the
                            // actor: "me" for the current user, else the nickname, else the uid.
                            // For example, a busy record from another user with no nickname shows
                            // that user's uid.
                            txt = MessageFormat.format(context.getResources().getString(R.string.group_call_started),
                                    isMeOperate ? context.getResources().getString(R.string.text_me) : (vrc.getRecordNickname() != null ? vrc.getRecordNickname() : vrc.getRecordUserId()));
                            break;
                        case GroupVoipRecordMeta.RECORD_TYPE_NO_RESPONSE: // 无应答
                            txt = MessageFormat.format(context.getResources().getString(R.string.group_call_no_response),
                                    isMeOperate ? context.getResources().getString(R.string.text_me) : (vrc.getRecordNickname() != null ? vrc.getRecordNickname() : vrc.getRecordUserId()));
                            break;
                        case GroupVoipRecordMeta.RECORD_TYPE_REJECTED: // 被拒绝
                            txt = MessageFormat.format(context.getResources().getString(R.string.group_call_rejected),
                                    isMeOperate ? context.getResources().getString(R.string.text_me) : (vrc.getRecordNickname() != null ? vrc.getRecordNickname() : vrc.getRecordUserId()));
                            break;
                        case GroupVoipRecordMeta.RECORD_TYPE_BUSY: // 忙线
                            txt = MessageFormat.format(context.getResources().getString(R.string.group_call_busy),
                                    isMeOperate ? context.getResources().getString(R.string.text_me) : (vrc.getRecordNickname() != null ? vrc.getRecordNickname() : vrc.getRecordUserId()));
                            break;
                        case GroupVoipRecordMeta.RECORD_TYPE_ENDED: // 已挂断
                            // An ended record carries no actor name.
                            txt = context.getResources().getString(R.string.group_call_ended);
                            break;
                        default:
                            // Unknown record types leave the row text empty.
                            txt = ""; // 其他类型不显示
                            break;
                    }
                } else {
                    // A null parse result and a parse exception both fall back to the ended text.
                    txt = context.getResources().getString(R.string.group_call_ended);
                }
            } catch (Exception e) {
                txt = context.getResources().getString(R.string.group_call_ended);
            }
            viewHolder.tvContent.setText(txt);
            viewHolder.tvContent.setMovementMethod(LinkMovementHelper.getInstance());
        } else if (msgType == MsgType.TM_TYPE_LOCATION_SHARE_END) {
            viewHolder.tvSendTime.setText(chatMessage.getDateHuman());
            viewHolder.tvSendTime.setVisibility(chatMessage.isShowTopTime() ? View.VISIBLE : View.GONE);
            // Live-location-end rows ignore the message text and always show a fixed string.
            viewHolder.tvContent.setText(context.getString(R.string.live_location_sharing_ended));
            viewHolder.tvContent.setMovementMethod(LinkMovementHelper.getInstance());
        } else if (msgType == MsgType.TM_TYPE_MULTI_DELETION
                || msgType == MsgType.TM_TYPE_MULTI_DELETIONS
                || msgType == MsgType.TYPE_REVOKE) {
            // 此类消息不显示时间和内容
            viewHolder.tvSendTime.setVisibility(View.GONE);
            // Deletion and revoke markers keep a row in the list but show nothing.
            viewHolder.tvContent.setVisibility(View.GONE);
        } else {

            // 为list每一行的单击事件绑定 position
            ((QuoteClickListener) viewHolder.contentClickListener).setPosition(position);
            if (viewHolder.quoteLayout != null) {
                ((QuoteClickListener) viewHolder.quoteClickListener).setPosition(position);
            }

            // 设置头像点击事件
            ((AvatarClickListener) viewHolder.avatarClickListener).setPosition(position);
            // 设置消息重发点击事件
            if (viewHolder.ivSendFailed != null) {
                ((ResendClickListener) viewHolder.resendClickListener).setPosition(position);
            }

            // Face-reply cache lookup. A cached map replaces the one on the Message, so a preload
            // or earlier reply update wins. Otherwise the message's own map seeds the cache.
            // Messages without a fingerprint skip the cache.
            String fingerPrint = getFingerPrint(chatMessage);
            if (fingerPrint != null) {
                // 优先从缓存中获取
                Map<String, List<WidgetUtils.UidTime>> cached = faceReplyCache.get(fingerPrint);
                if (cached != null) {
                    chatMessage.setFaceReplyMap(cached);
                } else if (chatMessage.getFaceReplyMap() != null) {
                    // 否则把消息自带的 faceReplyMap 放入缓存以便后续复用
                    faceReplyCache.put(fingerPrint, chatMessage.getFaceReplyMap());
                }
            }
            // 表情回复容器
            if ((viewHolder.llFaceReplyContainer = (LinearLayout) convertView.findViewById(R.id.ll_face_reply_container)) != null) {
                // 计算最大宽度
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                float density = context.getResources().getDisplayMetrics().density;
                // The same width bound, screen width minus 128dp, is used for voice bubbles and
                // time-block placement. With a 1080px screen at density 3 it comes to about 1080 -
                // 384 = 696px.
                int maxWidth = screenWidth - WidgetUtils.dip2px(context, 128.0F);

                // 始终调用 bindFaceReplyContainer，无论是否有表情回复数据
                bindFaceReplyContainer(viewHolder.llFaceReplyContainer, chatMessage.getFaceReplyMap(),
                        chatMessage, maxWidth, viewHolder);
            }

            // The time header is bound on every pass, so a recycled row never keeps a stale
            // header.
            viewHolder.tvSendTime.setText(chatMessage.getDateHuman());
            viewHolder.tvSendTime.setVisibility(chatMessage.isShowTopTime() ? View.VISIBLE : View.GONE);

            // 群发送人名称
            if (chatMessage.isOutgoing() || !showSenderName() || StringUtils.isEmpty(chatMessage.getSenderDisplayName(), true)) {
                viewHolder.tvUserName.setVisibility(View.GONE);
            } else {
                viewHolder.tvUserName.setVisibility(View.VISIBLE);
                String senderName = chatMessage.getSenderDisplayName();

                // 如果是群聊，从群成员信息等获取名称
                if (chatType == 2 && chatMessage.getSenderId() != null) {
                    // In groups the resolver is tried first. A result that is empty, or that
                    // equals the uid (the resolver's last fallback), gives way to the name carried
                    // on the message.
                    senderName = resolveDisplayName(chatMessage.getSenderId());
                    // 解析不到有效名称（为空或就是UID）时，使用消息自带的名称
                    if (StringUtils.isEmpty(senderName, true)
                            || senderName.equals(chatMessage.getSenderId())) {
                        senderName = chatMessage.getSenderDisplayName();
                    }
                }

                viewHolder.tvUserName.setText(senderName);
            }

            // 设置消息发送状态图标（发送中/发送失败）
            bindSendStatus(chatMessage, viewHolder.ivSendFailed);

            if (chatMessage.getMsgType() == MsgType.TYPE_VOICE) {
                // 完成语音波形初始化
                bindVoiceWaveform(chatMessage, viewHolder.voiceWaveform);

                // 执行语音下载
                VoiceLoader.downloadVoice((Activity) context, this, chatMessage, readReceiptEnabled, 90);
            } else {
                // 显示语音播放按扭图标
                bindVoiceIcon(chatMessage, viewHolder.ivContentIcon);
            }

            if (chatMessage.getMsgType() == MsgType.TYPE_VOICE && viewHolder.ivVoicePlayPause != null) {
                // The play or pause icon follows the player's state at bind time, so a notify
                // after play or stop is what flips the icon.
                final boolean isPlaying = voicePlayer.isPlaying(chatMessage);
                if (chatMessage.isOutgoing()) {
                    viewHolder.ivVoicePlayPause.setImageResource(isPlaying ? R.drawable.ic_pause_right : R.drawable.ic_paly_right);
                } else {
                    viewHolder.ivVoicePlayPause.setImageResource(isPlaying ? R.drawable.ic_pause_left : R.drawable.ic_play_left);
                }
            }

            // 发出的语音消息：时间块放在底部右侧
            if (chatMessage.getMsgType() == MsgType.TYPE_VOICE && chatMessage.isOutgoing() && viewHolder.llTimeReadBlock != null) {
                // Outgoing voice rows pin the time block to the bottom end. Layout exceptions are
                // swallowed so a layout with other LayoutParams types still binds.
                try {
                    ViewGroup.LayoutParams lp = viewHolder.llTimeReadBlock.getLayoutParams();
                    FrameLayout.LayoutParams fl;
                    if (lp instanceof FrameLayout.LayoutParams) {
                        fl = (FrameLayout.LayoutParams) lp;
                    } else {
                        // When the current params are not FrameLayout params, wrap-content params
                        // are created, so the gravity still applies.
                        fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    fl.gravity = Gravity.BOTTOM | Gravity.END;
                    fl.topMargin = 0;
                    fl.bottomMargin = WidgetUtils.dip2px(context, 0.0F);
                    fl.leftMargin = 0;
                    viewHolder.llTimeReadBlock.setLayoutParams(fl);
                } catch (Exception ignore) {}
            }

            // 为语音消息动态设置宽度：10秒及以内为195dp，超过10秒后逐渐增加，60秒时达到最大（195dp + 95dp）
            if (chatMessage.getMsgType() == MsgType.TYPE_VOICE && viewHolder.contentMainLayout != null) {
                // Width sketch: 35 seconds gives 195 + 95 * (25 / 50) = 242.5, truncated to 242dp.
                // At density 3 that is about 726px, which is then capped by the screen bound
                // below.
                int durationSec = VoiceMeta.resolveDurationSecForUi(chatMessage.getText());

                // 计算目标宽度（dp）
                int baseMinWidth = 195; // 10秒及以内的宽度
                int minBaseDuration = 10; // 基准时长
                int maxBaseDuration = 60; // 基准最大时长

                int targetWidth;
                if (durationSec <= minBaseDuration) {
                    targetWidth = baseMinWidth;
                } else {
                    // Durations above 60 seconds use 60, so the width never exceeds 195 + 95 =
                    // 290dp before the screen cap.
                    targetWidth = (int) (baseMinWidth + 95 * ((Math.min(durationSec, maxBaseDuration) - 10.0F) / 50.0F));
                }

                // 获取当前布局参数
                ViewGroup.LayoutParams lp = viewHolder.contentMainLayout.getLayoutParams();

                // 最大宽度 = 屏幕宽度 - 128dp
                int deviceScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int actualMaxWidth = deviceScreenWidth - WidgetUtils.dip2px(context, 128.0F);

                // 确保 targetWidth 不超过最大宽度（不小于170dp）
                targetWidth = Math.min(WidgetUtils.dip2px(context, targetWidth), Math.max(WidgetUtils.dip2px(context, 170.0F), actualMaxWidth));

                // Layout params are reassigned only when the width changes, which avoids a layout
                // pass on every bind.
                if (lp != null && lp.width != targetWidth) {
                    lp.width = targetWidth;
                    viewHolder.contentMainLayout.setLayoutParams(lp);
                }
            }

            // 语音下载进度条
            bindDownloadProgress(chatMessage, viewHolder.progressBar);

            // 收到的位置消息：每条只记录一次日志
            if (chatMessage.getMsgType() == MsgType.TYPE_LOCATION && !chatMessage.isOutgoing()) {
                String fingerPrintOfProtocal = chatMessage.getFingerPrintOfProtocal();
                String msgId = fingerPrintOfProtocal;
                if (StringUtils.isEmpty(msgId, true)) {
                    // Fallback identity when there is no protocol fingerprint, so the same message
                    // is still logged once.
                    msgId = chatMessage.getSenderId() + "|" + chatMessage.getDate() + "|" + chatMessage.getText();
                }
                // Logging happens inside this check, so rebinding a row while scrolling never
                // repeats the line.
                if (!seenLocationKeys.contains(msgId)) {
                    seenLocationKeys.add(msgId);
                    Object textObject = chatMessage.getTextObject();
                    if (textObject instanceof LocationMeta) {
                        LocationMeta location = (LocationMeta) textObject;
                        String line = "recv location msg"
                                + " | chatType=" + chatType
                                + " | toId=" + chatTargetId
                                + " | senderId=" + chatMessage.getSenderId()
                                + " | senderName=" + chatMessage.getSenderDisplayName()
                                + " | msgType=" + chatMessage.getMsgType()
                                + " | date=" + chatMessage.getDate()
                                + " | fp=" + fingerPrintOfProtocal
                                + " | title=" + location.getLocationTitle()
                                + " | content=" + location.getLocationContent()
                                + " | latitude=" + location.getLatitude()
                                + " | longitude=" + location.getLongitude()
                                + " | previewFile=" + location.getPrewviewImgFileName()
                                + " | rawText=" + chatMessage.getText();
                        Log.i("LocationMsgPayload", line);
                    } else {
                        String line = "recv location msg but payload parse failed"
                                + " | chatType=" + chatType
                                + " | toId=" + chatTargetId
                                + " | senderId=" + chatMessage.getSenderId()
                                + " | msgType=" + chatMessage.getMsgType()
                                + " | date=" + chatMessage.getDate()
                                + " | fp=" + fingerPrintOfProtocal
                                + " | rawText=" + chatMessage.getText();
                        Log.w("LocationMsgPayload", line);
                    }
                }
            }

            // 设置消息内容，并绑定"已读状态"图标
            String chatMessageFingerPrint = getFingerPrint(chatMessage);
            // Hands off the type-specific content rendering, including the read state and edited
            // flag. The fingerprint passed is the chat-type-specific one.
            ChatMessageViewHelper.bindMessageContent(context, this, viewHolder, chatType, chatTargetId,
                    chatMessage.getText(), chatMessage.getMsgType(), imageCache, chatMessage.isOutgoing(),
                    chatMessage, chatMessage.getDate(), chatMessage.getIsReadRead(),
                    chatMessage.isEdited(), chatMessage.getFaceReplyMap(),
                    chatMessageFingerPrint, chatMessage.getSendStatus());

            // Read-receipt icons become tappable only for group messages this user sent
            // successfully. Every other row has those clicks cleared, so recycled views lose old
            // listeners.
            bindReadStatusClick(viewHolder, chatMessage);

            // 图片、语音发送状态处理
            if (isOut && (chatMessage.getMsgType() == MsgType.TYPE_IMAGE
                    || chatMessage.getMsgType() == MsgType.TYPE_VOICE)) {
                // Outgoing image and voice rows get a secondary status area whose resend action
                // reaches onResendObserved with this row's message type.
                ChatMessageViewHelper.updateVoiceSendStatus(context, chatMessage,
                        viewHolder.sendStatusSecondaryLayout,
                        viewHolder.tvSendStatusSecondaryHint,
                        createResendObserver(chatMessage.getMsgType()),
                        chatMessage.getMsgType());
            }

            // 文件发送状态处理
            if (isOut && chatMessage.getMsgType() == MsgType.TYPE_FILE) {
                ChatMessageViewHelper.updateFileSendStatus(chatMessage, viewHolder);
            }

            //视频文件发送进度通知
            if (isOut && chatMessage.getMsgType() == MsgType.TYPE_SHORTVIDEO) {
                ChatMessageViewHelper.updateSendProgressText(chatMessage, viewHolder);
            }

            // 验证 position 有效性，避免数组越界
            if (!isValidPosition(position)) {
                Log.w(TAG, "getView: position " + position + " 超出范围，列表大小=" + getChatDataSource().getItems().size());
                return convertView;
            }

            Message thisEntity = (Message) getChatDataSource().getItem(position);

            int dataSize = getChatDataSource().getItems().size();

            // 群聊中：同一发送人的连续消息只在最后一条显示头像
            boolean showAvatar;
            if (chatType == 2) {
                // The next item sets the avatar rule. In a group run A, A, B, the first A hides
                // its avatar, the second A shows it, and B shows its avatar if it is last or the
                // sender changes after it.
                Message nextMessage = (position < dataSize - 1) ? (Message) getChatDataSource().getItem(position + 1) : null;
                // A time header or a system-style next message also ends a run, so the avatar
                // stays on the last bubble before the break.
                showAvatar = nextMessage == null || nextMessage.isShowTopTime()
                        || nextMessage.getMsgType() == MsgType.TM_TYPE_AUTO_CLEAR_MSG
                        || nextMessage.getMsgType() == MsgType.TYPE_SYSTEAM$INFO
                        || nextMessage.getMsgType() == MsgType.TM_TYPE_LOCATION_SHARE_END
                        || !thisEntity.getSenderId().equals(nextMessage.getSenderId());
            } else {
                // Single chats never show avatars, and bindAvatar hides their container in any
                // case.
                showAvatar = false;
            }

            // 显示头像容器并设置头像
            viewHolder.flUserHeadLayout.setVisibility(View.VISIBLE);
            bindAvatar(chatMessage, viewHolder.ivUserHead, viewHolder.flUserHeadLayout, showAvatar);

            boolean samesender = false;
            if (chatType == 2) {
                // A message with its own time header always counts as a new sender, so its name
                // can show again after the break.
                Message prevMessage = position > 0 ? (Message) getChatDataSource().getItem(position - 1) : null;
                if (prevMessage != null && !thisEntity.isShowTopTime()) {
                    samesender = thisEntity.getSenderId().equals(prevMessage.getSenderId());
                }
            }
            // Visibility is forced on before bindSenderName, which then hides it where needed, so
            // a recycled row never carries over a hidden state.
            viewHolder.tvUserName.setVisibility(View.VISIBLE);
            bindSenderName(chatMessage, viewHolder.tvUserName, samesender);

            // 收到的类型3消息：开启背景动画
            if (!isOut && chatMessage.getMsgType() == MsgType.TYPE_GIFT$SEND) {
                // Relies on the gift effect view's background being an AnimationDrawable in the
                // layouts for this type.
                AnimationDrawable ad = (AnimationDrawable) viewHolder.ivGiftRotateEffect.getBackground();
                ad.start();
            }
            if (chatMessage.isHighlightOnce()) {
                // WidgetUtils consumes the highlight flag.
                WidgetUtils.highlightOnce(chatMessage, convertView);
            }
        }

        // 多选模式下显示多选框
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.select_checkbox);
        View.OnClickListener checkBoxClickListener = null;

        // 设置多选点击事件
        if (isSelectMode() && chatMessage.isForwardEnabled() && context instanceof AbstractChattingActivity) {
            final AbstractChattingActivity activity = (AbstractChattingActivity) context;
            checkBoxClickListener = v -> {
                logAndToggleSelection(activity, chatMessage, v);
            };
        }

        if (checkBox != null) {
            if (isSelectMode()) {
                if (chatMessage.isForwardEnabled()) {
                    // 可以选择：显示并启用多选框
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setEnabled(true);
                    checkBox.setClickable(true);
                    checkBox.setFocusable(false);
                    checkBox.setAlpha(1.0f);
                    checkBox.setChecked(isMessageSelected(chatMessage));
                    checkBox.setOnClickListener(checkBoxClickListener);
                } else {
                    // 无法选择：占位但禁用多选框
                    checkBox.setVisibility(View.INVISIBLE);
                    checkBox.setEnabled(false);
                    checkBox.setClickable(false);
                    checkBox.setFocusable(false);
                    checkBox.setAlpha(0.3f);
                    checkBox.setChecked(false);
                    checkBox.setOnClickListener(null);
                }
            } else {
                // 非多选模式：隐藏多选框
                checkBox.setVisibility(View.GONE);
                checkBox.setClickable(false);
                checkBox.setFocusable(false);
                checkBox.setOnClickListener(null);
            }
        }
        // 多选模式下整条消息及其内容区域都响应选择
        if (checkBoxClickListener != null) {
            // In select mode the whole row and its content views all toggle selection, so tapping
            // an image or voice bubble selects it instead of opening it.
            convertView.setOnClickListener(checkBoxClickListener);
            convertView.setClickable(true);
            if (viewHolder.contentMainLayout != null) {
                viewHolder.contentMainLayout.setOnClickListener(checkBoxClickListener);
            }
            if (viewHolder.tvContent != null) {
                viewHolder.tvContent.setOnClickListener(checkBoxClickListener);
            }
            if (viewHolder.ivContentIcon != null) {
                viewHolder.ivContentIcon.setOnClickListener(checkBoxClickListener);
            }
            if (viewHolder.voiceWaveform != null) {
                viewHolder.voiceWaveform.setOnClickListener(checkBoxClickListener);
            }
        } else {
            // 非多选：恢复消息内容自身的点击事件
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
            if (viewHolder.contentMainLayout != null && viewHolder.contentClickListener != null && chatMessage.getMsgType() != MsgType.TYPE_LOTTIE) {
                viewHolder.contentMainLayout.setOnClickListener((View.OnClickListener) viewHolder.contentClickListener);
            }
            // Live location share rows also route text and icon taps to the content listener, so
            // the whole bubble starts sharing.
            if (viewHolder.contentClickListener != null && chatMessage.getMsgType() == MsgType.TM_TYPE_LOCATION_SHARE) {
                if (viewHolder.tvContent != null) {
                    viewHolder.tvContent.setOnClickListener((View.OnClickListener) viewHolder.contentClickListener);
                    viewHolder.tvContent.setClickable(true);
                }
                if (viewHolder.ivContentIcon != null) {
                    viewHolder.ivContentIcon.setOnClickListener((View.OnClickListener) viewHolder.contentClickListener);
                    viewHolder.ivContentIcon.setClickable(true);
                }
            }
        }

        return convertView;
    }

    /**
     * 记录消息点击日志（多选时使用）
     * @param activity       聊天页面Activity引用
     * @param clickedMessage 用户点击的消息体
     * @param clickedView    用户点击的组件
     */
    private static void logAndToggleSelection(AbstractChattingActivity activity, Message clickedMessage, View clickedView) {
        // Logging runs inside a catch-all, so a failure while building the log line never blocks
        // the toggle that follows.
        try {
            String key = activity.getSelectionKey(clickedMessage);
            String viewTag = clickedView == null ? "null" : "viewId=" + clickedView.getId();
            Log.i(AbstractChattingActivity.TAG, "[MS] click" + "=" + viewTag
                    + ", date=" + clickedMessage.getDate() + ", msgType=" + clickedMessage.getMsgType()
                    + ", forwardEnabled=" + clickedMessage.isForwardEnabled()
                    + ", selectionKey=" + key
                    + ", selectedSetSizeBefore=" + activity.selectedMessageKeys.size());//当前选中的消息key集合大小
        } catch (Throwable ignore) {
        }
        // The activity owns the selection state. The checkbox is redrawn on the next bind through
        // isMessageSelected.
        activity.toggleMessageSelection(clickedMessage);
    }

    /**
     * 刷新适配器
     */
    private void refreshAdapter() {
        // Used as the callback after a face-reply avatar lookup finishes, to rebind rows with the
        // new avatar.
        notifyDataSetChanged();
    }

    /**
     * 预加载完成后的回调（在主线程中执行）
     * 刷新界面，刷新前在底部则滚动到底部
     */
    private void refreshAfterPreload() {
        // 在刷新前检查是否在底部
        boolean shouldScrollToBottom = isAtBottom();

        // The bottom state is read before notifying, because the data change can trigger scroll
        // callbacks that change atBottom.
        notifyDataSetChanged();

        // The scroll is posted so it runs after the list has handled the data change.
        if (shouldScrollToBottom && listView != null) {
            listView.post(new ScrollToBottomRunnable(this));
        }
    }

    /**
     * Loads face-reply maps for many messages off the UI thread. Each map is stored in
     * faceReplyCache and on its Message, and the list refreshes once when anything new was loaded.
     */
    public void preloadFaceReplyData(List<Message> messages) {
        // A null or empty list does nothing and posts no background work.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // 创建副本，避免并发修改
        final List<Message> messagesCopy = new ArrayList<>(messages);
        Log.d(TAG, "[表情回复预加载] 开始预加载 " + messagesCopy.size() + " 条消息的表情回复数据");
        final long startTime = System.currentTimeMillis();

        // 在异步线程中执行预加载
        ThreadUtils2.runInBackground(() -> {
            int loadedCount = 0;
            int cachedCount = 0;
            // Messages with a cached entry are counted as hits and not queried again, so repeated
            // preloads of the same page query only new messages.
            for (Message message : messagesCopy) {
                if (message == null) {
                    continue;
                }

                String messageFingerPrint = getFingerPrint(message);

                if (messageFingerPrint == null) {
                    Log.w(TAG, "[表情回复预加载] 跳过消息指纹为空的消息");
                    continue;
                }

                // 如果缓存中已存在，跳过
                if (faceReplyCache.containsKey(messageFingerPrint)) {
                    cachedCount++;
                    continue;
                }

                try {
                    // loadFaceReplyMap always returns a map, never null, which matters because
                    // ConcurrentHashMap rejects null values. An empty map is cached too, so
                    // messages without replies are not queried again.
                    Map<String, List<WidgetUtils.UidTime>> faceReplyMap =
                            loadFaceReplyMap(message);
                    // 即使为空Map也缓存，避免重复查询
                    faceReplyCache.put(messageFingerPrint, faceReplyMap);
                    // 同时设置到消息对象中
                    message.setFaceReplyMap(faceReplyMap);
                    loadedCount++;
                } catch (Exception e) {
                    Log.e(TAG, "[表情回复预加载] 加载失败，消息指纹: " + messageFingerPrint, e);
                }
            }

            long totalTime = System.currentTimeMillis() - startTime;
            Log.i(TAG, "[表情回复预加载] 完成 - 总数: " + messagesCopy.size() + ", 新加载: " + loadedCount + ", 缓存命中: " + cachedCount + ", 耗时: " + totalTime + "ms");

            // The UI refresh is posted only when at least one map was newly loaded. A fully cached
            // batch causes no redraw.
            if (loadedCount > 0) {
                ThreadUtils2.runOnUiThread(this::refreshAfterPreload);
            }
        });
    }

    /**
     * 从数据库加载消息的表情回复数据（表情名称 -> 回复用户及时间）
     */
    public Map<String, List<WidgetUtils.UidTime>> loadFaceReplyMap(Message message) {
        // Builds a face-name to replier map from the database. Each stored record is keyed by
        // replier uid and holds one face and a timestamp.
        String messageFingerPrint = getFingerPrint(message);
        Map<String, List<WidgetUtils.UidTime>> faceMap = new HashMap<>();
        try {
            UnifiedChatHistoryTable table = null;
            Map replyRecords = null;
            try {
                table = UnifiedChatHistoryTable.getInstance(MyApplication.getInstance());
                // The table is opened and closed around a single query. close runs in finally, and
                // a failure there is only logged.
                table.open();
                // Group chats read group face replies, and all other chat types read single-chat
                // replies, both keyed by the chat-type-specific fingerprint.
                replyRecords = chatType == 2
                        ? table.getGroupFaceReplies(messageFingerPrint)
                        : table.getFaceReplies(messageFingerPrint);
            } catch (Exception e) {
                Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
            } finally {
                if (table != null) {
                    try {
                        table.close();
                    } catch (Exception e) {
                        Log.w(TAG, "关闭数据库连接失败", e);
                    }
                }
            }

            // If the query failed, replyRecords is still null, this loop throws, and the outer
            // catch returns the empty map. The cache and caller therefore see an empty map, not an
            // error.
            for (Object entryObject : replyRecords.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObject;
                String uid = (String) entry.getKey();
                FaceReplyRecord record = (FaceReplyRecord) entry.getValue();
                String faceName = record.getFaceName();
                long timestamp = record.getTimestamp();
                // Entries with an empty face name or a timestamp of 0 or less are dropped. For
                // example, {u1:(smile,100), u2:(smile,200), u3:(heart,0)} becomes {smile:[u1@100,
                // u2@200]}.
                if (!TextUtils.isEmpty(faceName) && timestamp > 0L) {
                    if (!faceMap.containsKey(faceName)) {
                        faceMap.put(faceName, new ArrayList<>());
                    }
                    faceMap.get(faceName).add(new WidgetUtils.UidTime(uid, timestamp));
                }
            }
            return faceMap;
        } catch (Exception e) {
            Log.e(TAG, "load face reply map failed", e);
            return faceMap;
        }
    }

    public boolean isAtBottom() {
        return atBottom;
    }

    /**
     * 更新可见列表项中语音消息的播放进度
     */
    public void updateVoiceProgress(String messageFp, float progress) {
        // Without a fingerprint there is no single row to update, so every row is rebound.
        if (messageFp == null) {
            notifyDataSetChangedSuper();
            return;
        }

        // 如果listView为null，直接整体刷新
        if (listView == null) {
            notifyDataSetChangedSuper();
            return;
        }

        int firstVisibleItem = listView.getFirstVisiblePosition();
        // The end index is exclusive. With first=12 and 6 children, rows 12 to 17 are checked, and
        // child index i - first maps each one to its on-screen view.
        int lastVisibleItem = firstVisibleItem + listView.getChildCount();

        for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
            if (!isValidPosition(i)) {
                continue;
            }

            Message message = (Message) getChatDataSource().getItem(i);
            if (message == null || message.getMsgType() != MsgType.TYPE_VOICE) {
                continue;
            }

            // Matches on the chat-type-specific fingerprint, the same form used as the
            // VoiceProgressCache key in bindVoiceWaveform.
            String messageFingerPrint = getReplyFingerPrint(message);
            if (messageFingerPrint == null || !messageFingerPrint.equals(messageFp)) {
                continue;
            }

            View itemView = listView.getChildAt(i - firstVisibleItem);
            if (itemView != null && itemView.getTag() instanceof ChatItemViewHolder) {
                ChatItemViewHolder holder = (ChatItemViewHolder) itemView.getTag();
                if (holder.voiceWaveform != null) {
                    // Only the waveform's progress is set, with no rebind, so playback updates do
                    // not redraw the whole list.
                    holder.voiceWaveform.setPlaybackProgress(progress);
                }
            }
        }
    }

    /**
     * 清除指定消息的表情回复缓存
     * @param messageFingerPrint 消息指纹
     */
    public void clearFaceReplyCacheFor(String messageFingerPrint) {
        // A null fingerprint is logged and ignored, because ConcurrentHashMap.remove would throw
        // on null.
        if (messageFingerPrint == null) {
            Log.w(TAG, "[表情回复缓存] 消息指纹为空，跳过清除");
            return;
        }
        // Removing only this entry makes the next getView or preload reload that message's
        // replies, while the rest stay cached.
        faceReplyCache.remove(messageFingerPrint);
        Log.d(TAG, "[表情回复缓存] 已清除消息的缓存: " + messageFingerPrint);
    }

    /**
     * Also called by the scroll listener on each onScroll, so an external value lasts only until
     * the next scroll event.
     */
    public void setAtBottom(boolean atBottom) {
        this.atBottom = atBottom;
    }

    /**
     * Selection is held by the activity as selection keys. Only the chatting activity has them,
     * and any other host reports nothing selected.
     */
    public boolean isMessageSelected(Message msg) {
        if (!(context instanceof AbstractChattingActivity)) {
            return false;
        }

        AbstractChattingActivity activity = (AbstractChattingActivity) context;
        String key = activity.getSelectionKey(msg);
        return activity.selectedMessageKeys.contains(key);
    }

    /**
     * 检查是否处于多选模式
     * @return 是否在多选模式中
     */
    public boolean isSelectMode() {
        // Multi-select exists only for the chatting activity. Any other host context is never in
        // select mode.
        if (context instanceof AbstractChattingActivity) {
            return ((AbstractChattingActivity) context).multiSelectMode;
        }
        return false;
    }

    /**
     * 为消息设置发送人显示名称
     * @param entity 消息实体
     * @param senderTextView 发送人显示的控件
     * @param continuous 是否与上一条消息连续（同一个发送人的连续消息）
     */
    protected void bindSenderName(Message entity, TextView senderTextView, boolean continuous) {
        // Hides the name for the current user's own messages and in chats 0 and 1. In other chats
        // it shows the name only on the first text message of a run, tinted with a colour derived
        // from the sender id.
        UserEntity loginUserEntity = MyApplication.getInstance().getCoreManager().getLocalUserInfo();

        // 判断是否为自己发送的消息
        boolean isSend = loginUserEntity != null && entity.getSenderId().equals(loginUserEntity.getUser_uid());

        // 单聊和自己发送的消息不显示发送人
        if (isSend || chatType == 0 || chatType == 1) {
            senderTextView.setVisibility(View.GONE);
        } else {
            // 如果是连续消息或非文本消息，隐藏发送人
            if (continuous || entity.getMsgType() != MsgType.TYPE_TEXT) {
                // Only text messages show a name. Continuous messages from the same sender hide
                // it, which keeps runs compact.
                senderTextView.setVisibility(View.GONE);
            } else {
                senderTextView.setVisibility(View.VISIBLE);
            }

            // 设置发送人名称颜色（根据sender_id动态生成）
            if (senderTextView.getVisibility() == View.VISIBLE) {
                // The colour depends only on the sender id, so one sender keeps the same colour
                // across rows and sessions.
                String nameColor = AvatarGenerator.getDefaultColor(entity.getSenderId());
                senderTextView.setTextColor(Color.parseColor(nameColor));
            }

        }
    }

    /**
     * 为语音消息绑定音频波形
     */
    protected void bindVoiceWaveform(Message entity, VoiceWaveformView waveformView) {
        // Non-voice rows and layouts without a waveform view are left alone.
        if (waveformView == null || entity.getMsgType() != MsgType.TYPE_VOICE) {
            return;
        }

        // 根据方向设置颜色风格
        waveformView.setOutgoingStyle(entity.isOutgoing());

        // 从缓存恢复播放进度，避免回退到起点
        String msgId = getReplyFingerPrint(entity);
        if (msgId == null) {
            return;
        }
        boolean isPlaying = voicePlayer != null && voicePlayer.isPlaying(entity);
        // Saved progress is restored only while this message is playing. Any other row starts at
        // 0, so a stopped message never shows half-played bars.
        float restoredProgress = isPlaying ? VoiceProgressCache.getProgress(msgId) : 0f;
        waveformView.setPlaybackProgress(restoredProgress);

        String localVoicePath = VoiceLoader.getLocalVoicePath(((Activity) context), entity);
        // Bars come from the local file once it exists, cached by path and bar count 90. On a
        // cache miss they are extracted on the calling thread, the UI thread in getView, and
        // cached for later binds.
        if (localVoicePath != null && new File(localVoicePath).exists()) {
            float[] cached = WaveformCache.getBars(localVoicePath, 90);
            if (cached != null) {
                waveformView.setAmplitudes(cached);
            } else {
                float[] extracted = WaveformExtractor.extractWaveform(localVoicePath, 90);
                WaveformCache.putBars(localVoicePath, 90, extracted);
                waveformView.setAmplitudes(extracted);
            }
        } else {
            // 默认波形：小波浪，避免起始状态过"吓人"
            waveformView.setAmplitudes(WaveformExtractor.extractWaveform("__pending__", 90));
        }
    }

    protected boolean showSenderName() {
        // Default returns false. Subclasses that return true let getView's first sender-name step
        // run, although bindSenderName decides the final visibility.
        return false;
    }

    /**
     * Only voice rows use the bar. Progress is applied only while downloading, and statuses
     * outside the four listed cases leave the bar as it is.
     */
    protected void bindDownloadProgress(Message entity, ProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }
        if (entity.getMsgType() != MsgType.TYPE_VOICE) {
            return;
        }
        switch (entity.getDownloadStatus().getStatus()) {
            case Message.DownloadStatus.NONE:
            case Message.DownloadStatus.PROCESS_OK:
            case Message.DownloadStatus.PROCESS_FAILD:
                progressBar.setVisibility(View.GONE);
                break;
            case Message.DownloadStatus.PROCESSING:
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(entity.getDownloadStatus().getProgress());
                break;
            default:
                break;
        }
    }

    /**
     * Picks the visibility rule and then the image source. Own messages and single chats hide the
     * container, non-last messages in a run keep it INVISIBLE, and the rest load an avatar with a
     * letter avatar as placeholder.
     */
    protected void bindAvatar(Message entity, CircleImageView avatarView, FrameLayout container, boolean showAvatar) {
        UserEntity loginUserEntity = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        // Own messages are detected by comparing uids, like bindSenderName, so they hide the
        // avatar whatever the outgoing flag says.
        boolean isSend = loginUserEntity != null && entity.getSenderId().equals(loginUserEntity.getUser_uid());

        if (isSend || chatType == 0 || chatType == 1) {
            container.setVisibility(View.GONE);
            return;
        }

        if (!showAvatar) {
            container.setVisibility(View.INVISIBLE);
            return;
        }
        container.setVisibility(View.VISIBLE);

        if (avatarView == null) {
            return;
        }

        // 清理旧图片
        Glide.with(context).clear(avatarView);

        // 设置默认头像
        avatarView.setImageResource(R.drawable.default_avatar_for_chattingui_40_3x);

        // 确定要加载的头像文件名和uid（用于生成默认头像）
        String avatarUrl = null;
        String uid = entity.getSenderId();
        boolean usDiskCache = false;

        // This branch runs only for outgoing messages whose sender differs from the logged-in uid,
        // because own messages returned above.
        if (entity.isOutgoing()) {
            // 自己发送的消息：使用登录用户的头像文件名
            if (loginUserEntity != null) {
                avatarUrl = loginUserEntity.getUserAvatarFileName();
            }
        } else {
            // 从群成员信息获取头像文件名
            if (chatType == 2 && chatTargetId != null) {
                GroupMemberEntity userInGroup = MyApplication.getInstance().getCoreManager().getGroupMembersProvider().findGroupMember(chatTargetId, uid);
                if (userInGroup != null) {
                    avatarUrl = userInGroup.getUserAvatarFileName();
                    Log.d(TAG, "【群聊头像】从群成员信息获取: uid=" + uid + ", gid=" + chatTargetId + ", avatarFileName=" + avatarUrl);

                    // 检查文件名是否有效
                    if (TextUtils.isEmpty(avatarUrl)) {
                        avatarUrl = null;
                    }
                } else {
                    Log.d(TAG, "【群聊头像】群成员信息不存在: uid=" + uid + ", gid=" + chatTargetId);
                }
            }

            // 如果群成员信息没有，从好友列表获取
            if (TextUtils.isEmpty(avatarUrl)) {
                UserEntity contact = MyApplication.getInstance().getCoreManager().getRosterProvider().getFriendInfo(uid);
                if (contact != null) {
                    avatarUrl = contact.getUserAvatarFileName();
                    Log.d(TAG, "【群聊头像】从好友列表获取头像: uid=" + uid + ", avatarFileName=" + avatarUrl);
                }
            }

            // 如果好友列表也没有，从StrangersListProvider获取（临时群聊非好友）
            if (TextUtils.isEmpty(avatarUrl)) {
                UserEntity strangerInfo = MyApplication.getInstance().getCoreManager().getStrangersProvider().getUser(uid);
                if (strangerInfo != null) {
                    String avatarFileName = strangerInfo.getUserAvatarFileName();
                    Log.d(TAG, "【群聊头像】StrangersListProvider检查: uid=" + uid + ", strangerInfo存在=true, avatarFileName=" + avatarFileName);
                    if (!TextUtils.isEmpty(avatarFileName)) {
                        Log.d(TAG, "【群聊头像】从StrangersListProvider获取: uid=" + uid + ", avatarFileName=" + avatarFileName);
                        avatarUrl = avatarFileName;
                        // File names from the stranger and alarm sources set the disk-cache flag,
                        // which is passed to AvatarLoader. Group member and friend names leave it
                        // false.
                        usDiskCache = true;
                    }
                } else {
                    Log.d(TAG, "【群聊头像】StrangersListProvider检查: uid=" + uid + ", strangerInfo=null");
                }
            }

            // 如果StrangersListProvider也没有，从AlarmDto查询头像文件名
            if (TextUtils.isEmpty(avatarUrl)) {
                AlarmMessageDto alarmDto = MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_GUEST, uid);
                boolean hasStrangerInfo = (alarmDto != null);
                Log.d(TAG, "【群聊头像】AlarmDto检查: uid=" + uid + ", strangerAlarm存在=" + hasStrangerInfo);

                if (alarmDto != null) {
                    String avatarFromAlarmDto = alarmDto.getAvatarFileName();
                    Log.d(TAG, "【群聊头像】AlarmDto检查: uid=" + uid + ", getAvatarFileName=" + avatarFromAlarmDto);
                    if (!TextUtils.isEmpty(avatarFromAlarmDto)) {
                        Log.d(TAG, "【群聊头像】从AlarmDto.getAvatarFileName获取: uid=" + uid + ", avatarFileName=" + avatarFromAlarmDto);
                        avatarUrl = avatarFromAlarmDto;
                        usDiskCache = true;
                    }
                }
            }

            // 如果AlarmDto也没有，从AlarmsProvider.extra1String中查询头像文件名
            if (TextUtils.isEmpty(avatarUrl)) {
                // Last source. It may still yield null or empty, which leads to the letter avatar
                // below.
                avatarUrl = MyApplication.getInstance().getCoreManager().getAlarmsProvider().getExtra1String(AlarmsProvider.TYPE_GUEST, uid);
                Log.d(TAG, "【群聊头像】从AlarmsProvider.extra1String获取: uid=" + uid + ", avatarFileName=" + avatarUrl);
                usDiskCache = true;
            }

            Log.d(TAG, "【群聊头像】最终结果: uid=" + uid + ", avatarFileName=" + avatarUrl + ", dontDiskCache=" + usDiskCache);
        }

        // 生成字母头像作为默认值
        String displayName = entity.getSenderDisplayName();
        // The letter avatar is built from the message's display name and coloured by uid. It is
        // both the placeholder and the final image when no file name was found.
        String firstLetter = AvatarGenerator.firstLetter(displayName);
        Bitmap defaultAvatar = AvatarGenerator.generateAvatar(firstLetter, uid);
        BitmapDrawable defaultDrawable = new BitmapDrawable(avatarView.getResources(), defaultAvatar);

        boolean isS3Enabled = true;
        Log.d(TAG, "【群聊头像】准备加载: uid=" + uid + ", avatarFileName=" + avatarUrl + ", isS3Enabled=" + isS3Enabled);

        // 如果头像文件名为空：直接显示字母头像
        if (TextUtils.isEmpty(avatarUrl)) {
            Log.d(TAG, "【群聊头像】头像文件名为空，直接显示字母头像: uid=" + uid);
            avatarView.setImageDrawable(defaultDrawable);

            // 群聊中收到的消息：非好友且不在临时群成员中时，在后台异步查询用户信息
            if (chatType == 2 && !entity.isOutgoing()) {
                boolean isFriend = MyApplication.getInstance().getCoreManager().getRosterProvider().containsFriend(uid);
                UserEntity existingStranger = MyApplication.getInstance().getCoreManager().getStrangersProvider().getUser(uid);
                if (!isFriend && !avatarLoadingUids.contains(uid) && existingStranger == null) {
                    loadUserAvatarAsync(uid, null);
                }
            }
        } else {
            // Loads the avatar file with a size argument of 20, showing the letter avatar until
            // the image arrives.
            AvatarLoader.loadS3Avatar(getContext(), uid, avatarUrl, avatarView, 20, defaultDrawable, usDiskCache, false);
        }
    }

    /**
     * 为消息设置发送状态显示（发送中/发送失败）
     */
    protected void bindSendStatus(Message entity, ImageView sendErrorIcon) {
        // Layouts without a status icon are skipped. Incoming messages fall through with no
        // change.
        if (sendErrorIcon == null) {
            return;
        }

        boolean isOut = entity.isOutgoing();

        if (isOut) {
            int status = entity.getSendStatus();

            // Types that needsResend returns true for show a failure as still sending, with a
            // spinner and no tap to retry, so the manual resend dialog never opens for them.
            if (needsResend(chatType, entity.getMsgType()) && status == Message.SendStatus.sendFaild) {
                status = Message.SendStatus.sending;
            }

            if (status == Message.SendStatus.sending) {
                Log.d("HistorySendStatusDebug", "[bindSending] chatType=" + chatType + ", toId=" + chatTargetId + ", senderId=" + entity.getSenderId() + ", fp=" + entity.getFingerPrintOfProtocal() + ", date=" + entity.getDate() + ", msgType=" + entity.getMsgType());
            }

            // Only the failure icon is clickable and focusable, which lets ResendClickListener
            // receive taps. The spinner is explicitly non-clickable.
            if (status == Message.SendStatus.sendFaild) {
                sendErrorIcon.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
                sendErrorIcon.setVisibility(View.VISIBLE);
                sendErrorIcon.setClickable(true);
                sendErrorIcon.setFocusable(true);
            } else if (status == Message.SendStatus.beReceived) {
                sendErrorIcon.setImageDrawable(null);
                sendErrorIcon.setVisibility(View.GONE);
            } else {
                // 发送中状态，显示转圈动画
                sendErrorIcon.setImageResource(R.drawable.common_loading_small1);
                sendErrorIcon.setVisibility(View.VISIBLE);
                sendErrorIcon.setClickable(false);
                sendErrorIcon.setFocusable(false);
            }

            // Starts the spinner when the loading drawable is an AnimationDrawable. A static error
            // icon is left as is.
            if (sendErrorIcon.getDrawable() != null) {
                if (sendErrorIcon.getDrawable() instanceof AnimationDrawable) {
                    ((AnimationDrawable) sendErrorIcon.getDrawable()).start();
                }
            }
        }
    }

    public void notifyDataSetChangedSuper() {
        // Direct path to BaseListAdapter's refresh, used by the voice progress updates.
        super.notifyDataSetChanged();
    }

    /**
     * 语音图标
     *
     */
    protected void bindVoiceIcon(Message entity, ImageView voiceIcon) {
        // Acts only on voice messages. While playing it shows the direction's animated drawable
        // and starts it, otherwise the static icon for that direction.
        boolean isOut = entity.isOutgoing();
        if (entity.getMsgType() == MsgType.TYPE_VOICE) {
            if (voicePlayer.isPlaying(entity)) {
                int resId = 0;
                if (isOut) {
                    resId = R.drawable.chatting_voice_playing_anim_r;
                } else {
                    resId = R.drawable.chatting_voice_playing_anim_l;
                }
                if (resId != 0) {
                    voiceIcon.setImageResource(resId);
                    // Assumes the playing resources are AnimationDrawables, since the cast happens
                    // before start.
                    AnimationDrawable ad = (AnimationDrawable) voiceIcon.getDrawable();
                    ad.start();
                }
            } else {
                voiceIcon.setImageResource(isOut ? R.drawable.chatting_voice_normal_r : R.drawable.chatting_voice_normal_l);
            }
        }
    }

    /**
     * 重发通知的回调：图片消息按图片重发，其它按文本重发
     */
    private void onResendObserved(final int msgType, Observable observable, Object data) {
        // data must be an Object[] whose first slot is the content string and whose second slot is
        // the message fingerprint. Any other shape throws here. When the type is 1, the content is
        // parsed as ImageMeta JSON.
        Object[] resendData = (Object[]) data;
        // For example, data {"{...json...}", "fp1"} with msgType for an image calls
        // onImageMessageAction with the parsed ImageMeta and "fp1". Any other type, voice
        // included, calls onTextMessageAction with the raw content string.
        String content = (String) resendData[0];
        String fingerPrint = (String) resendData[1];

        if (msgType == MsgType.TYPE_IMAGE) {
            onImageMessageAction(msgType, true, MsgBodyRoot.GSON.fromJson(content, ImageMeta.class), fingerPrint);
        } else {
            onTextMessageAction(msgType, true, content, fingerPrint);
        }
    }

    protected void onVoipRecordBound(VoipRecordMeta meta) {
        // Default for voice and video call record taps only logs a warning. Subclasses override it
        // to act on the record.
        Log.w(TAG, "请子类实现本方法，默人什么也不做！");
    }

    /**
     * 消息内容（及引用区域）点击事件：按消息类型打开图片、播放语音、打开文件等
     */
    private class QuoteClickListener implements View.OnClickListener {
        /**
         * Row index to read when clicked. getView updates it on each bind, so taps always use the
         * item currently at that index.
         */
        private int position = 0;
        /**
         * True for the listener on the quote area, where taps act on the quoted message. False for
         * the main content area.
         */
        private boolean isQuote = false;
        /**
         * Takes the adapter's readReceiptEnabled value. It is passed on to image download URLs and
         * voice playback.
         */
        private boolean forwardable = false;

        public void setPosition(int position) {
            this.position = position;
        }

        public QuoteClickListener(boolean isQuote, boolean forwardable) {
            this.isQuote = isQuote;
            this.forwardable = forwardable;
        }

        @Override
        public void onClick(View v) {
            // Reads the item at click time through getItem, so the listener always acts on the
            // current row contents.
            Message entity = (Message) BaseChattingListAdapter.this.getItem(position);

            // 本条是对其他消息的引用且已被撤回则直接退出
            if (isQuote && entity.getQuote_status() == 1) {
                return;
            }
            // 引用了其他消息时定位到原消息
            if (isQuote && null != entity.getQuote_fp()) {
                if (context instanceof AbstractChattingActivity
                        && !((AbstractChattingActivity) context).doHighlightOnceMessage(listView, entity.getQuote_fp())) {
                    WidgetUtils.showToast(context, context.getResources().getString(R.string.original_message_not_found), WidgetUtils.ToastType.WARN);
                }
                return;
            }

            // The action follows the quoted type for quote taps and the message's own type
            // otherwise.
            final int msgType = isQuote ? entity.getQuote_type() : entity.getMsgType();
            if (msgType == MsgType.TYPE_IMAGE) {
                // 图片消息：优先在图片浏览页中打开
                ArrayListObservable dataSource = BaseChattingListAdapter.this.getChatDataSource();
                if (dataSource != null && dataSource.getItems() != null) {
                    ArrayList<Message> imageList = new ArrayList<>();
                    // The gallery contains every image message in the conversation, so the viewer
                    // can page from the tapped one to its neighbours.
                    for (Message message : (ArrayList<Message>) dataSource.getItems()) {
                        if (message.getMsgType() == MsgType.TYPE_IMAGE) {
                            imageList.add(message);
                        }
                    }
                    int imageIndex = -1;
                    for (int k = 0; k < imageList.size(); k++) {
                        // The tapped image is first found by fingerprint: the quote fingerprint
                        // for quote taps, the message's own otherwise.
                        String quoteFp = isQuote ? entity.getQuote_fp() : getFingerPrint(entity);
                        String fp = getFingerPrint(imageList.get(k));
                        if (quoteFp != null && quoteFp.equals(fp)) {
                            imageIndex = k;
                            break;
                        }
                    }
                    // 按指纹找不到时，按在列表中的位置计算
                    if (imageIndex == -1) {
                        // Fallback by position: count the images before the tapped message. In
                        // [text, img, text, img] with the last one tapped, the count reaches 1 at
                        // index 3, so the gallery opens on its second image.
                        int indexOf = dataSource.getItems().indexOf(entity);
                        if (indexOf >= 0) {
                            int imageCount = 0;
                            for (int k = 0; k <= indexOf && k < dataSource.getItems().size(); k++) {
                                if (((Message) dataSource.getItems().get(k)).getMsgType() == MsgType.TYPE_IMAGE) {
                                    if (k == indexOf) {
                                        imageIndex = imageCount;
                                        break;
                                    }
                                    imageCount++;
                                }
                            }
                        }
                    }
                    // The gallery opens only with a valid index. Otherwise handling falls through
                    // to the single-image path below.
                    if (imageIndex >= 0 && imageIndex < imageList.size() && imageList.size() > 0) {
                        context.startActivity(ImageViewPagerActivity.createIntentForMessages(context, imageList, imageIndex,
                                chatType, chatTargetId));
                        return;
                    }
                }
                String imageName = isQuote ? entity.getQuote_content() : entity.getText();
                // JSON content is detected by its photoWidth key and reduced to the photo name.
                // Plain content is used as the file name directly.
                if (imageName.contains("photoWidth")) {
                    imageName = ImageMeta.fromJSON(imageName).getPhotoName();
                }
                if (imageName == null) {
                    return;
                }
                File file = new File(LocalImagePathHelper.getImageDir() + imageName);
                // A missing local file opens a download-then-view screen instead of the local
                // viewer.
                if (!file.exists()) {
                    context.startActivity(ImageIntents.buildImageDownloadViewIntent(context,
                            LocalImagePathHelper.getImageDownloadUrl(context, imageName, forwardable),
                            LocalImagePathHelper.getImageSaveDir()));
                    return;
                }
                context.startActivity(ImageIntents.buildImageViewIntent(context, file.getAbsolutePath()));
            } else if (msgType == MsgType.TYPE_VOICE) {
                // 语音消息事件处理
                Message voiceMessage = null;
                if (isQuote) {
                    // A quoted voice is looked up again in the message provider for this chat
                    // kind, because the row holds only the quote, not the playable message.
                    if (chatType == 0 || chatType == 1) {
                        voiceMessage = MyApplication.getInstance().getCoreManager().getSingleChatMessagesProvider().findMessage(chatTargetId, entity.getQuote_fp());
                    } else if (chatType == 2) {
                        voiceMessage = MyApplication.getInstance().getCoreManager().getGroupChatMessagesProvider().findMessage(chatTargetId, entity.getQuote_fp());
                    }
                    if (voiceMessage == null) {
                        WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt),
                                "原语音消息内容已不存在（可能被删除），无法查看！");
                        return;
                    }
                } else {
                    voiceMessage = entity;
                }

                // 下载中不处理
                if (voiceMessage.getDownloadStatus().getStatus() == Message.DownloadStatus.PROCESSING) {
                    return;
                }

                // 若本条已经处于语音播放状态则点击就当停止了
                if (voicePlayer.isPlaying(voiceMessage)) {
                    voicePlayer.stop();
                    return;
                }
                // 执行语音播放前的准备
                voicePlayer.prepare(voiceMessage, true);
                if (voicePlayer.play(voiceMessage, forwardable)) {
                    return;
                }
                // 没成功播放的话
                voicePlayer.reset(true);
            } else if (msgType == MsgType.TYPE_FILE) {
                FileMeta fmt = null;
                if (isQuote) {
                    fmt = (FileMeta) entity.getQuoteContentObject();
                } else {
                    fmt = (FileMeta) entity.getTextObject();
                }
                if (fmt == null) {
                    return;
                }
                try {
                    String fileName = fmt.getFileName();
                    String fileMd5 = fmt.getFileMd5();
                    long fileLength = fmt.getFileLength();
                    String filePath = fmt.getFilePath();
                    // An empty stored path falls back to the chat file root plus the base name (or
                    // the full name when no base name is found), for example root/"report.pdf".
                    if (StringUtils.isEmpty(filePath, true)) {
                        // 文件路径为空时使用默认的文件目录
                        String baseName = ChatFilePaths.getBaseName(fmt.getFileName());
                        filePath = ChatFilePaths.getFileRootDirWithSlash() + (baseName == null ? fmt.getFileName() : baseName);
                    }
                    Log.w(TAG, "getQuote_content=" + entity.getQuote_content() + ", filePath=" + filePath);
                    File file = new File(filePath);
                    // Only the parent directory is passed to the file view screen, which takes the
                    // name separately.
                    String fileDir = file.getParentFile().getAbsolutePath();
                    Intent intent = ActivityIntents.buildFileViewIntent(context, fileName, fileDir, fileMd5, fileLength, true);
                    context.startActivity(intent);
                } catch (Exception e1) {
                    Log.w(TAG, e1);
                }
            } else if (msgType == MsgType.TYPE_SHORTVIDEO) {
                FileMeta fmt = null;
                if (isQuote) {
                    fmt = (FileMeta) entity.getQuoteContentObject();
                } else {
                    fmt = (FileMeta) entity.getTextObject();
                }

                if (fmt == null) {
                    return;
                }
                try {
                    String fileName = fmt.getFileName();
                    String fileMd5 = fmt.getFileMd5();
                    long fileLength = fmt.getFileLength();
                    String filePath = fmt.getFilePath();
                    if (StringUtils.isEmpty(filePath, true)) {
                        // 文件路径为空时使用默认的视频目录
                        String baseName = ChatFilePaths.getBaseName(fmt.getFileName());
                        // Short videos use their own directory for the same fallback.
                        filePath = VideoFileUtils.getShortVideoDirWithSlash() + (baseName == null ? fmt.getFileName() : baseName);
                    }
                    File file = new File(filePath);
                    String fileDir = file.getParentFile().getAbsolutePath();

                    // The local copy plays directly only when its size equals the recorded length,
                    // so a partial download is fetched again.
                    if (file.exists() && file.length() == fileLength) {// 视频已存在本地
                        Log.d(TAG, "点击的视频文件：" + fileName + "已经存在，直接播放之！");
                        Intent videoIntent = ImageIntents.buildVideoPlayIntent(context, filePath);
                        context.startActivity(videoIntent);
                    } else {// 视频不存在本地
                        Log.d(TAG, "点击的视频文件：" + fileName + "不存在或不完整，播放前可能需要下载哦。。。");
                        String videoUrl = VideoFileUtils.getVideoDownloadUrl(context, fileName, fileMd5);
                        Intent intent = ImageIntents.buildVideoDownloadPlayIntent(context, videoUrl, fileDir);
                        context.startActivity(intent);
                    }
                } catch (Exception e1) {
                    Log.w(TAG, e1);
                }
            } else if (msgType == MsgType.TYPE_CONTACT) {
                ContactMeta contactMeta = null;
                if (isQuote) {
                    contactMeta = (ContactMeta) entity.getQuoteContentObject();
                } else {
                    contactMeta = (ContactMeta) entity.getTextObject();
                }
                if (contactMeta == null) {
                    return;
                }
                // User cards open a profile. Other card types are treated as groups and opened
                // through a key built from the group id and the sender id.
                if (contactMeta.getType() == ContactMeta.TYPE_USER) {
                    FriendInfoQueryTask.openUserProfile((Activity) context, contactMeta.getUid(), null);
                } else {
                    String chaterId = QrCodeUtils.buildGroupKey(contactMeta.getUid(), entity.getSenderId());
                    Intent intent = ActivityIntents.buildContactCardIntent(context, chaterId, 1);
                    context.startActivity(intent);
                }
            } else if (msgType == MsgType.TYPE_SEND) {
                // Payment and red envelope taps always read the message's own payload, even from
                // the quote area.
                SendMeta sendMeta = (SendMeta) entity.getTextObject();
                if (sendMeta == null) {
                    return;
                }
                Intent intent = new Intent(getContext(), SubCoinGiftDetailsActivity.class);

                intent.putExtra("fromUuid", sendMeta.getFromUuid());
                intent.putExtra("toUuid", sendMeta.getToUuid());
                intent.putExtra("amount", sendMeta.getAmount());
                intent.putExtra("transactionHash", sendMeta.getTxHash());
                intent.putExtra("toWalletAddress", sendMeta.getToWalletAddress());
                intent.putExtra("chainId", sendMeta.getChainId());
                intent.putExtra("chainName", sendMeta.getChainName());
                intent.putExtra("fromWalletAddress", sendMeta.getFromWalletAddress());
                intent.putExtra("checkTransferTime", sendMeta.getCheckTransferTime());
                intent.putExtra("tokenName", sendMeta.getTokenName());
                intent.putExtra("tokenAddress", sendMeta.getTokenAddress());
                intent.putExtra("displayAmount", sendMeta.getDisplayAmount());
                // Multiple-task flag on the launch intent, used the same way for the red envelope
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(intent);

            } else if (msgType == MsgType.TYPE_REDENVOLOPE) {

                RedEnvelopeMeta envelopeMeta = (RedEnvelopeMeta) entity.getTextObject();
                if (envelopeMeta == null) {
                    return;
                }
                Intent intent = new Intent(getContext(), ReceiveRedEnvelopeActivity.class);
                // The sender's name and id come from the message itself, not the envelope payload.
                intent.putExtra("nickName", entity.getSenderDisplayName());
                intent.putExtra("userId", entity.getSenderId());

                intent.putExtra("tokenAddress", envelopeMeta.getTokenAddress());
                intent.putExtra("chainName", envelopeMeta.getChainName());
                intent.putExtra("chainId", envelopeMeta.getChainId());
                intent.putExtra("redEnvelopeNum", envelopeMeta.getRedEnvelopeNum());
                intent.putExtra("redEnvelopeId", envelopeMeta.getRedEnvelopeId());
                intent.putExtra("tokenName", envelopeMeta.getTokenName());
                intent.putExtra("redEnvelopePwd", envelopeMeta.getRedEnvelopePwd());
                intent.putExtra("redEnvelopeAmount", envelopeMeta.getRedEnvelopeAmount());

                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(intent);
            } else if (msgType == MsgType.TYPE_LOCATION) {
                LocationMeta location = (LocationMeta) (isQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                if (location == null) {
                    return;
                }
                Intent intent = new Intent(context, LocationMessageViewActivity.class);
                // The parsed LocationMeta travels whole as an intent extra to the map viewer.
                intent.putExtra("extra_location_meta", location);
                context.startActivity(intent);
            } else if (msgType == MsgType.TM_TYPE_LOCATION_SHARE) {
                // Live sharing needs one of the three known chat kinds. Any other shows an info
                // toast.
                if (BaseChattingListAdapter.this.chatType != 0
                        && BaseChattingListAdapter.this.chatType != 1
                        && BaseChattingListAdapter.this.chatType != 2) {
                    WidgetUtils.showToast(context, BaseChattingListAdapter.this.context.getString(R.string.location_share_live_pending), WidgetUtils.ToastType.INFO);
                    return;
                }
                LocationSharingMeta meta = (LocationSharingMeta) (isQuote ? entity.getQuoteContentObject()
                        : entity.getTextObject());
                // A sharing message must carry a temp group id. Without one the user sees a
                // warning toast.
                if (meta != null && !StringUtils.isEmpty(meta.getGid(), true)) {
                    if (!PlayServicesChecker.isPlayServicesAvailable(BaseChattingListAdapter.this.context)) {
                        return;
                    }
                    if (!(BaseChattingListAdapter.this.context instanceof Activity)) {
                        return;
                    }
                    final Activity activity = (Activity) BaseChattingListAdapter.this.context;
                    String initiatorUid = meta.getSharedByUid();
                    // With no recorded initiator, the initiator is the sender for incoming
                    // messages and the current user for outgoing ones.
                    if (TextUtils.isEmpty(initiatorUid)) {
                        if (!entity.isOutgoing()) {
                            initiatorUid = entity.getSenderId();
                        } else {
                            UserEntity self = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
                            if (self != null) {
                                initiatorUid = self.getUser_uid();
                            }
                        }
                    }
                    String initiatorNickName = meta.getSharedByNickName();
                    if (TextUtils.isEmpty(initiatorNickName)) {
                        initiatorNickName = entity.getSenderDisplayName();
                        if (initiatorNickName == null) {
                            initiatorNickName = "";
                        }
                    }
                    final String finalGid = meta.getGid();
                    final boolean isGroupChat = BaseChattingListAdapter.this.chatType == 2;
                    final String finalHostGid = BaseChattingListAdapter.this.chatTargetId;
                    String tmpToUid = null;
                    // Single chats need the other party's uid: the target for outgoing, the sender
                    // for incoming. Without one the tap is dropped silently.
                    if (!isGroupChat) {
                        tmpToUid = entity.isOutgoing() ? BaseChattingListAdapter.this.chatTargetId : entity.getSenderId();
                        if (StringUtils.isEmpty(tmpToUid, true)) {
                            return;
                        }
                    }
                    final String finalInitiatorUid = initiatorUid;
                    final String finalInitiatorNickName = initiatorNickName;
                    final String finalToUid = tmpToUid;

                    // Joining the temp group runs off the UI thread, and the result comes back
                    // through the activity's UI thread.
                    ThreadUtils2.runInBackground(() -> startLiveLocationSharing(activity, finalGid, finalInitiatorUid, finalInitiatorNickName,
                            isGroupChat, finalHostGid, finalToUid, entity));
                } else {
                    WidgetUtils.showToast(context,
                            BaseChattingListAdapter.this.context.getString(R.string.live_location_temp_group_create_failed),
                            WidgetUtils.ToastType.WARN);
                }
            } else if (msgType == MsgType.TYPE_VOIP$RECORD) {
                VoipRecordMeta meta = (VoipRecordMeta) (isQuote ? entity.getQuoteContentObject()
                        : entity.getTextObject());
                if (meta != null) {
                    onVoipRecordBound(meta);
                }
            } else {
                // Remaining types act only on quoted text, showing it in a dialog with faces
                // rendered at 50x50 and closing the keyboard. Other taps do nothing.
                if (isQuote && msgType == MsgType.TYPE_TEXT
                        && !StringUtils.isNullOrEmpty(entity.getQuote_content())) {
                    String content = entity.getQuote_content();
                    SpannableString spannableString = FaceSpanUtils.buildFaceSpannable(context, content, 50, 50, 0);
                    WidgetUtils.showAlert(context, context.getString(R.string.quote_content), spannableString);
                    hideKeyboard(v);
                }
            }
        }

        /**
         * 加入位置共享临时群并启动实时位置页面
         */
        private static void startLiveLocationSharing(Activity activity, String gid, String initiatorUid,
                                                     String initiatorNickName, boolean isGroupChat, String hostGid,
                                                     String toUid, Message entity) {
            // Blocking work on a background thread. Nothing happens without a logged-in user.
            UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
            if (loginUser == null) {
                return;
            }

            // The result code selects the outcome in handleLiveLocationJoinResult: 0 continues, 2
            // and 3 show specific toasts, anything else shows a not-found toast.
            int result = GroupJoinHelper.joinGroup(activity, gid,
                    initiatorUid, initiatorNickName, loginUser);

            final Intent intent = new Intent(activity, LiveLocationSharingActivity.class);
            // The sharing screen gets the host group id for groups, or the peer uid for single
            // chats, plus the temp group id.
            if (isGroupChat) {
                intent.putExtra("live_location_host_group_gid", hostGid);
            } else {
                intent.putExtra("live_location_to_id", toUid);
            }
            intent.putExtra("live_location_gid", gid);

            String inviteFp;
            // The invite is identified by the parent fingerprint in groups when present, otherwise
            // by the protocol fingerprint. No extra is added if both are empty.
            if (isGroupChat && !TextUtils.isEmpty(entity.getFingerPrintOfParent())) {
                inviteFp = entity.getFingerPrintOfParent();
            } else {
                inviteFp = entity.getFingerPrintOfProtocal();
            }
            if (!TextUtils.isEmpty(inviteFp)) {
                intent.putExtra("live_location_invite_fp", inviteFp);
            }

            activity.runOnUiThread(() -> handleLiveLocationJoinResult(activity, result, intent));
        }

        private static void handleLiveLocationJoinResult(Activity activity, int result, Intent intent) {
            // No toast or launch is attempted once the activity is finishing.
            if (activity.isFinishing()) {
                return;
            }

            switch (result) {
                case 0:
                    // 延迟一秒再跳转
                    new Handler(Looper.getMainLooper()).postDelayed(() -> startActivitySafely(activity, intent), 1000L);
                    break;
                case 2:
                    WidgetUtils.showToast(activity, activity.getString(R.string.live_location_join_temp_group_failed),
                            WidgetUtils.ToastType.WARN);
                    break;
                case 3:
                    WidgetUtils.showToast(activity, activity.getString(R.string.live_location_sharing_group_member_limit,
                            Integer.valueOf(10)), WidgetUtils.ToastType.INFO);
                    break;
                default:
                    WidgetUtils.showToast(activity, activity.getString(R.string.live_location_share_group_not_found),
                            WidgetUtils.ToastType.WARN);
                    break;
            }
        }

        private static void startActivitySafely(Activity activity, Intent intent) {
            // Checked again because the screen may have closed during the one-second delay.
            if (activity.isFinishing()) {
                return;
            }
            activity.startActivity(intent);
        }
    }

    /**
     * 监听消息重发点击
     *
     */
    private class ResendClickListener implements View.OnClickListener {

        /**
         * Row index, updated on each bind like the other row listeners.
         */
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final Message entity = (Message) BaseChattingListAdapter.this.getItem(position);

            if (null != entity) {
                // 只处理自己发出的、不属于自动重发类型的消息
                if (!entity.isOutgoing() || needsResend(chatType, entity.getMsgType())) {
                    return;
                }
                int status = entity.getSendStatus();
                // Only failed or still-sending messages get the confirmation dialog. Delivered
                // ones ignore the tap.
                if (status != Message.SendStatus.sendFaild && status != Message.SendStatus.sending) {// 既没发送失败也不在发送中
                    return;
                }

                AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(context);
                builder.setTitle(context.getResources().getString(R.string.chat_resend_prompt_title));
                builder.setMessage(context.getResources().getString(R.string.chat_resend_prompt_msg));

                builder.setPositiveButton(context.getResources().getString(R.string.general_ok),
                        (dialog, which) -> resendMessage(entity, dialog, which));
                builder.setNegativeButton(context.getResources().getString(R.string.general_cancel), null);
                builder.show();
            } else {
                Log.w(TAG, "entity是null，消息重发不能继续哦。");
            }

        }

        private void resendMessage(Message entity, DialogInterface dialog,
                                   int which) {
            // Hands the message to the subclass, which does the actual resend.
            BaseChattingListAdapter.this.onResendMessage(entity);
        }
    }

    /**
     * True for text, Lottie, image, voice, file and short video messages in chat kinds 0, 1 and 2.
     * Such failures show as sending and are excluded from the manual resend dialog.
     */
    private boolean needsResend(int chatType, int msgType) {
        if (!isSupportedChatType(chatType)) {
            return false;
        }
        return msgType == MsgType.TYPE_TEXT
                || msgType == MsgType.TYPE_LOTTIE
                || msgType == MsgType.TYPE_IMAGE
                || msgType == MsgType.TYPE_VOICE
                || msgType == MsgType.TYPE_FILE
                || msgType == MsgType.TYPE_SHORTVIDEO;
    }

    private boolean isSupportedChatType(int chatType) {
        // The three chat kinds this adapter handles for resend status.
        return chatType == 0
                || chatType == 1
                || chatType == 2;
    }

    /**
     * Read-detail taps exist only on group messages this user sent that are neither failed nor
     * sending. All three read-icon variants get the same listener because the layout may use any
     * of them.
     */
    private void bindReadStatusClick(ChatItemViewHolder viewHolder, Message entity) {
        if (chatType != 2
                || entity == null
                || !entity.isOutgoing()
                || entity.getSendStatus() == Message.SendStatus.sendFaild
                || entity.getSendStatus() == Message.SendStatus.sending) {
            clearBubbleClicks(viewHolder);
            return;
        }
        View.OnClickListener readDetailListener = v -> openReadDetail(entity, v);
        setClickListenerOrNull(viewHolder.ivIsRead, readDetailListener);
        setClickListenerOrNull(viewHolder.ivIsReadHorizontal, readDetailListener);
        setClickListenerOrNull(viewHolder.ivIsReadVertical, readDetailListener);
    }

    /**
     * Suppressed in multi-select mode, and when there is no context or conversation id.
     */
    private void openReadDetail(Message entity, View anchorView) {
        if (isSelectMode()) {
            return;
        }
        Context context = getContext();
        if (context == null || chatTargetId == null) {
            return;
        }
        // The detail screen finds the message by group id, date and protocol fingerprint.
        context.startActivity(GroupMessageReadDetailActivity.createIntent(
                context,
                chatTargetId,
                entity.getDate(),
                entity.getFingerPrintOfProtocal()));
    }

    /**
     * Removes read-detail taps from all three icons on recycled rows that no longer qualify.
     */
    private void clearBubbleClicks(ChatItemViewHolder viewHolder) {
        if (viewHolder == null) {
            return;
        }
        setClickListenerOrNull(viewHolder.ivIsRead, null);
        setClickListenerOrNull(viewHolder.ivIsReadHorizontal, null);
        setClickListenerOrNull(viewHolder.ivIsReadVertical, null);
    }

    private void setClickListenerOrNull(View view, View.OnClickListener listener) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(listener);
        // Clickability follows whether a listener is set, so a cleared icon does not stay
        // clickable.
        view.setClickable(listener != null);
    }

    /**
     * 绑定表情回复容器
     * 每条消息都有一个固定的表情回复区域，如果有数据则添加表情项，如果没有数据则隐藏
     *
     * @param container   表情容器（固定存在于每个消息项中）
     * @param faceMap     表情Map<表情名称, List<UidTime>>
     * @param maxWidth    最大宽度（像素）
     * @param viewHolder  ViewHolder，用于设置时间块位置和content-main-layout宽度
     */
    private void bindFaceReplyContainer(LinearLayout container, Map<String, List<WidgetUtils.UidTime>> faceMap,
                                        Message entity, int maxWidth,
                                        ChatItemViewHolder viewHolder) {
        // Rebuilds a message's face-reply chips on each bind. Chips flow into rows no wider than
        // maxWidth, then a posted task positions the time block next to or below them and widens
        // the bubble to fit.
        if (entity != null && entity.getText() != null) {
            entity.getText().toString();
        }

        // 清理旧视图，每次都重新构建
        container.removeAllViews();
        container.setPadding(0, container.getPaddingTop(), 0, container.getPaddingBottom());
        container.setClickable(false);
        container.setFocusable(false);

        // 没有数据时隐藏整个容器
        if (faceMap == null || faceMap.isEmpty()) {
            container.setVisibility(View.GONE);
            if (viewHolder != null && viewHolder.flFaceReplyTimeRow != null) {
                viewHolder.flFaceReplyTimeRow.setVisibility(View.GONE);
            }
            if (viewHolder != null && viewHolder.contentMainLayout != null) {
                viewHolder.contentMainLayout.setMinimumWidth(0);
            }
            return;
        }

        // 获取所有表情项
        List<ReplyFaceManager.ReplyFaceItem> faceItems = ReplyFaceManager.getInstance().getFaces();
        // Without the face catalogue the container is hidden but the time row and minimum width
        // are left as they are.
        if (faceItems == null) {
            container.setVisibility(View.GONE);
            return;
        }

        // 收集有数据的表情项
        List<ReplyFaceManager.ReplyFaceItem> validFaceItems = new ArrayList<>();
        // Follows the catalogue, so faces missing from ReplyFaceManager are not shown even if they
        // appear in the map.
        for (ReplyFaceManager.ReplyFaceItem item : faceItems) {
            String faceName = item.getName();
            if (faceMap.containsKey(faceName) &&
                faceMap.get(faceName) != null &&
                !faceMap.get(faceName).isEmpty()) {
                validFaceItems.add(item);
            }
        }

        // 按各表情的最近回复时间排序
        Collections.sort(validFaceItems, (a, b) -> compareFaceReplyRecency(faceMap, a, b));

        // 如果没有有效数据，隐藏容器
        if (validFaceItems.isEmpty()) {
            container.setVisibility(View.GONE);
            if (viewHolder != null && viewHolder.flFaceReplyTimeRow != null) {
                viewHolder.flFaceReplyTimeRow.setVisibility(View.GONE);
            }
            if (viewHolder != null && viewHolder.contentMainLayout != null) {
                viewHolder.contentMainLayout.setMinimumWidth(0);
            }
            return;
        }

        // 确保容器可见
        container.setVisibility(View.VISIBLE);

        // 纵向排列的行容器
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(0, 0, 0, 0);
        container.addView(linearLayout);

        float density = context.getResources().getDisplayMetrics().density;

        int SPACING_NORMAL = WidgetUtils.dip2px(context, 8.0F);    // 行内非首项占用的间距
        int SPACING_SMALL = WidgetUtils.dip2px(context, 4.0F);     // 行首项占用的间距及项目外边距

        // 预先计算所有表情项的宽度
        int[] itemWidths = new int[validFaceItems.size()];
        for (int i = 0; i < validFaceItems.size(); i++) {
            String faceName = validFaceItems.get(i).getName();
            List<WidgetUtils.UidTime> uids = faceMap.get(faceName);
            int count = (uids == null) ? 0 : uids.size();
            // Widths are estimates from reply counts, used only to decide where rows wrap. The
            // real chip sizes come from layout.
            itemWidths[i] = calcFaceReplyItemWidth(count, density);
        }

        // 尽量在同一行显示，当前行容纳不下时换行
        int currentRowWidth = 0;
        LinearLayout currentRow = null;

        for (int cellIndex = 0; cellIndex < validFaceItems.size(); cellIndex++) {
            ReplyFaceManager.ReplyFaceItem item = validFaceItems.get(cellIndex);
            String faceName = item.getName();
            int itemWidth = itemWidths[cellIndex];
            boolean isFirstOnRow = currentRowWidth == 0;
            // A row's first chip reserves width plus 4dp, later ones width plus 8dp. At density 3
            // with 82dp chips (246px) and a 696px limit: 258, then 528, and a third needs 798, so
            // it starts a new row.
            int totalNeeded = isFirstOnRow ? itemWidth + SPACING_SMALL : itemWidth + SPACING_NORMAL;

            // A new row starts only when the current row already holds something, so a single chip
            // wider than maxWidth still gets its own row.
            if (currentRow == null || currentRowWidth > 0 && currentRowWidth + totalNeeded > maxWidth) {
                currentRow = new LinearLayout(context);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setGravity(Gravity.START);
                currentRow.setPadding(0, WidgetUtils.dip2px(context, 2.0F), 0, WidgetUtils.dip2px(context, 2.0F));
                linearLayout.addView(currentRow);
                currentRowWidth = 0;
                isFirstOnRow = true;
            }

            // 创建表情项
            LinearLayout itemLayout = buildFaceReplyItem(faceName, faceMap, entity, item);
            LinearLayout.LayoutParams itemParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

            // 行首项不留起始边距
            if (isFirstOnRow) {
                itemParams.setMarginStart(0);
            } else {
                itemParams.setMarginStart(SPACING_SMALL);
            }
            itemParams.setMarginEnd(SPACING_SMALL);

            currentRow.addView(itemLayout, itemParams);
            currentRowWidth += totalNeeded;
        }

        // 持续尝试更新时间块位置，直到容器有宽高或达到最大重试次数
        final int[] retryCount = {0};
        final int MAX_RETRY = 10;

        container.post(new Runnable() {
            @Override
            public void run() {
                // The counter goes up before the size check, so runs 1 to 9 can repost and the
                // tenth gives up. That allows at most nine 50ms delays after the first post.
                retryCount[0]++;

                int containerWidth = container.getWidth();
                int containerHeight = container.getHeight();

                boolean isAaaMessage = entity != null && entity.getText() != null &&
                                      "啊啊".equals(entity.getText().toString());
                if (entity != null && entity.getText() != null) {
                    "22222".equals(entity.getText().toString());
                }

                // 如果容器宽度或高度为0，50ms后重试
                if ((containerWidth == 0 || containerHeight == 0) && retryCount[0] < MAX_RETRY) {
                    container.postDelayed(this, 50L);
                    return;
                }

                if (containerWidth == 0 || containerHeight == 0) {
                    Log.w("AbstractChattingListAdapter", "【警告】表情回复容器宽度或高度为0，无法设置时间块位置和气泡宽度");
                    return;
                }

                // 计算容器的实际需求宽度
                if (container.getChildCount() > 0) {
                    int maxNeededWidth = 0;
                    for (int j = 0; j < container.getChildCount(); j++) {
                        View child = container.getChildAt(j);
                        if (child instanceof LinearLayout) {
                            child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            maxNeededWidth = Math.max(maxNeededWidth, child.getMeasuredWidth());

                            LinearLayout row = (LinearLayout) child;
                            for (int k = 0; k < row.getChildCount(); k++) {
                                View rowItem = row.getChildAt(k);
                                rowItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                maxNeededWidth = Math.max(maxNeededWidth, rowItem.getMeasuredWidth());
                            }
                        }
                    }
                    // 如果容器宽度小于需求宽度，使用需求宽度（确保内容不被裁剪）
                    if (containerWidth < maxNeededWidth) {
                        container.setMinimumWidth(maxNeededWidth);
                        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        containerWidth = container.getMeasuredWidth();
                    }
                }
                final int actualContainerWidth = containerWidth;

                ViewParent parent = container.getParent();
                // Time-block placement only works when the container's parent is a FrameLayout
                // containing the time block. Otherwise nothing is repositioned.
                if (parent instanceof FrameLayout) {
                    FrameLayout parentFrame = (FrameLayout) parent;

                    View timeLayout = parentFrame.findViewById(R.id.time_read_block);

                    if (timeLayout != null) {
                        float timeDensity = context.getResources().getDisplayMetrics().density;
                        // 6dp gap between the chips and the time block, for example 18px at
                        // density 3.
                        int timeBlockSpacing = (int) (6.0F * timeDensity);

                        // 测量时间布局的尺寸
                        timeLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int timeBlockHeight = timeLayout.getMeasuredHeight();
                        int timeBlockWidth = timeLayout.getMeasuredWidth();

                        FrameLayout.LayoutParams timeLp = (FrameLayout.LayoutParams) timeLayout.getLayoutParams();

                        // 检查消息文本是否多行
                        boolean needWrap = false;
                        if (entity != null && entity.getText() != null) {
                            CharSequence text = entity.getText();
                            if (text != null && text.length() > 0) {
                                int maxLineWidth = context.getResources().getDisplayMetrics().widthPixels - WidgetUtils.dip2px(context, 128.0F);
                                TextPaint textPaint = new TextPaint();
                                TextView tvContent = viewHolder.tvContent;
                                textPaint.setTextSize(tvContent != null ? tvContent.getTextSize() : timeDensity * 14.0F);
                                StaticLayout staticLayout = new StaticLayout(
                                    text,
                                    textPaint,
                                    maxLineWidth,
                                    Layout.Alignment.ALIGN_NORMAL,
                                    1.0f,
                                    0.0f,
                                    false
                                );
                                needWrap = staticLayout.getLineCount() > 1;
                            }
                        }

                        if (needWrap) {
                            // 多行：时间块放在气泡右下角
                            int viewWidth = parentFrame.getWidth();
                            int viewHeight = parentFrame.getHeight();

                            if (viewWidth > 0 && viewHeight > 0) {
                                // Wrapped text puts the time block 4dp from the right edge and 2dp
                                // from the bottom of the frame, using absolute margins with no
                                // gravity.
                                timeLp.leftMargin = viewWidth - timeBlockWidth - (int) (timeDensity * 4.0F); // 距离右边4dp
                                timeLp.topMargin = viewHeight - timeBlockHeight - (int) (2.0F * timeDensity); // 距离底部2dp
                                timeLp.gravity = Gravity.NO_GRAVITY;
                            } else {
                                // 容器尺寸未知，延迟更新
                                parentFrame.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int frameWidth = parentFrame.getWidth();
                                        int frameHeight = parentFrame.getHeight();
                                        if (frameWidth > 0 && frameHeight > 0) {
                                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timeLayout.getLayoutParams();
                                            lp.leftMargin = frameWidth - timeBlockWidth - (int) (4.0F * timeDensity);
                                            lp.topMargin = frameHeight - timeBlockHeight - (int) (timeDensity * 2.0F);
                                            lp.gravity = Gravity.NO_GRAVITY;
                                            timeLayout.setLayoutParams(lp);
                                        } else {
                                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timeLayout.getLayoutParams();
                                            lp.leftMargin = actualContainerWidth + timeBlockSpacing + 2;
                                            lp.topMargin = containerHeight - timeBlockHeight + timeBlockSpacing - 2;
                                            lp.gravity = Gravity.NO_GRAVITY;
                                            timeLayout.setLayoutParams(lp);
                                        }
                                    }
                                });
                                // 先设置默认位置，等待后续更新
                                timeLp.leftMargin = actualContainerWidth + timeBlockSpacing + 2;
                                timeLp.topMargin = containerHeight - timeBlockHeight + timeBlockSpacing - 2;
                                timeLp.gravity = Gravity.NO_GRAVITY;
                            }
                        } else {
                            // 单行模式：时间块紧跟在表情回复区域右侧
                            int timeBlockLeftMargin = actualContainerWidth + timeBlockSpacing + 2;
                            int timeBlockRightEdge = timeBlockLeftMargin + timeBlockWidth;

                            int maxTimeWidth = context.getResources().getDisplayMetrics().widthPixels - WidgetUtils.dip2px(context, 128.0F);

                            if (viewHolder != null && viewHolder.contentMainLayout != null) {
                                viewHolder.contentMainLayout.getPaddingRight();
                                viewHolder.contentMainLayout.getPaddingLeft();
                            }

                            // When the block would run past the width cap, it moves below the
                            // chips, right-aligned 4dp inside the cap.
                            if (timeBlockRightEdge > maxTimeWidth) {
                                // 时间块超出最大宽度：放到下方并靠右
                                int verticalPadding = (int) (timeDensity * 4.0F);
                                timeLp.leftMargin = maxTimeWidth - timeBlockWidth - verticalPadding;
                                timeLp.topMargin = containerHeight + verticalPadding;
                            } else {
                                timeLp.leftMargin = timeBlockLeftMargin;
                                timeLp.topMargin = containerHeight - timeBlockHeight + timeBlockSpacing - 2;
                            }
                            timeLp.gravity = Gravity.NO_GRAVITY;
                        }

                        timeLayout.setLayoutParams(timeLp);

                        // 设置 mv_chatcontent_main_layout 的最小宽度（仅单行消息）
                        if (viewHolder != null && viewHolder.tvContent != null && viewHolder.contentMainLayout != null) {
                            int currentMinWidth = viewHolder.contentMainLayout.getMinimumWidth();
                            // Bubble widening applies only to single-line text. Wrapped bubbles
                            // already span the full width.
                            if (needWrap) {
                                return;
                            }

                            // 消息文本最后一行的宽度
                            int textViewWidth = 0;
                            if (entity != null && entity.getText() != null) {
                                CharSequence text = entity.getText();
                                if (text != null && text.length() > 0) {
                                    int maxLineWidth = context.getResources().getDisplayMetrics().widthPixels - WidgetUtils.dip2px(context, 128.0F);
                                    TextPaint textPaint = new TextPaint();
                                    TextView tvContent = viewHolder.tvContent;
                                    textPaint.setTextSize(tvContent != null ? tvContent.getTextSize() : timeDensity * 14.0F);
                                    StaticLayout staticLayout = new StaticLayout(text, textPaint, maxLineWidth,
                                            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                                    int lineCount = staticLayout.getLineCount();
                                    if (lineCount > 0) {
                                        // Uses the width of the last text line, since the time
                                        // block sits next to that line.
                                        textViewWidth = (int) staticLayout.getLineWidth(lineCount - 1);
                                    }
                                }
                            }
                            if (textViewWidth == 0) {
                                textViewWidth = viewHolder.tvContent.getWidth();
                                if (textViewWidth == 0) {
                                    viewHolder.tvContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                    textViewWidth = viewHolder.tvContent.getMeasuredWidth();
                                }
                            }

                            int paddingRight = viewHolder.contentMainLayout.getPaddingRight();
                            int paddingLeft = viewHolder.contentMainLayout.getPaddingLeft();
                            int maxAllowedWidth = context.getResources().getDisplayMetrics().widthPixels - WidgetUtils.dip2px(context, 128.0F);
                            int timeBlockRightEdge = actualContainerWidth + timeBlockSpacing + 2 + timeBlockWidth;
                            // For example, a 200px text line and a 470px time block edge (300 + 18
                            // + 2 + 150), within a 696px cap, with 12px margin and 30px padding on
                            // each side, give max(200, 470) + 12 + 60 = 542px.
                            int requiredContentWidth = (timeBlockRightEdge > maxAllowedWidth
                                    ? Math.max(textViewWidth, actualContainerWidth) + timeBlockWidth
                                    : Math.max(textViewWidth, timeBlockRightEdge))
                                    + (int) (timeDensity * 4.0F) + paddingLeft + paddingRight;

                            // 变化很小时不重复设置，避免反复刷新
                            if (currentMinWidth != 0 && Math.abs(currentMinWidth - requiredContentWidth) <= 5) {
                                return;
                            }
                            viewHolder.contentMainLayout.setMinimumWidth(requiredContentWidth);
                            return;
                        }
                        if (isAaaMessage) {
                            Log.w("AbstractChattingListAdapter", "【啊啊消息-警告】viewHolder或mvContent或mvContentMainLayout为null，无法设置气泡宽度");
                        }
                    }
                }
            }
        });
    }

    /**
     * 监听头像点击事件
     *
     */
    private class AvatarClickListener implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Row index, updated on each bind.
         */
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // 取出当前头像所在那一行的数据实体对象
            final Message entity = (Message) BaseChattingListAdapter.this.getItem(position);
            // The user's own messages open the own-profile screen, and others open the sender's
            // profile.
            if (entity.isOutgoing()) {
                // 弹出自己的个人页
                Intent intent = new Intent(context, UserActivity.class);
                context.startActivity(intent);
            } else {
                FriendInfoQueryTask.openUserProfile((Activity) context, entity.getSenderId(), null);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // 只允许在群聊中长按头像快速@成员
            if (chatType == 2) {
                Message message = (Message) BaseChattingListAdapter.this.getItem(position);
                if (message != null && !message.isOutgoing()) {
                    String senderId = message.getSenderId();
                    String senderDisplayName = message.getSenderDisplayName();

                    // 触发@该成员
                    if (senderId != null && senderDisplayName != null && context instanceof AbstractChattingActivity) {
                        ((AbstractChattingActivity) context).onMentionRequested(senderId, senderDisplayName);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /***
     * 异步查询用户信息（头像），同一用户同时只查询一次
     * @param uid 用户的 user id
     * @param callback 查询并保存完成后的回调（用于刷新UI）
     */
    private static void loadUserAvatarAsync(final String uid, final Runnable callback) {
        // At most one lookup per uid is in flight. The uid stays in avatarLoadingUids until
        // queryMemberAvatar fails or saveAvatarAndRefresh finishes.
        String queryKey = uid;

        // 检查是否正在查询该用户信息，避免重复请求
        if (avatarLoadingUids.contains(queryKey)) {
            Log.d(BaseChattingListAdapter.TAG, "【群聊头像】用户头像正在查询中，跳过: uid=" + uid);
            return;
        }

        // 标记为正在查询
        avatarLoadingUids.add(queryKey);

        // 在后台线程从服务器拉取用户信息
        ThreadUtils2.runInBackground(() -> {
            queryMemberAvatar(uid, callback);
        });
    }

    /**
     * Shared by all adapter instances, so two open chats never fetch the same user at the same
     * time. The synchronized wrapper allows adds and removes from both UI and background threads.
     */
    private static final Set<String> avatarLoadingUids = Collections.synchronizedSet(new HashSet<>());

    /**
     * Runs on a background thread. On success it hands off to the main thread, which clears the
     * in-flight mark. On every failure path it clears the mark itself, so the uid can be retried
     * later.
     */
    private static void queryMemberAvatar(String uid, Runnable callback) {
        try {
            Log.d(TAG, "【群聊头像】🌐 开始异步查询群成员头像: uid=" + uid);

            DataFromServer res = HttpRestHelper.queryUserDetail(uid);
            if (res != null && res.getReturnValue() != null) {
                // 解析用户信息
                UserEntity userInfo = HttpRestHelper.parseUserEntity((String) res.getReturnValue());
                if (userInfo != null) {
                    String avatarFileName = userInfo.getUserAvatarFileName();
                    Log.d(TAG, "【群聊头像】✅ HTTP查询到用户信息: uid=" + uid + ", avatarFileName=" + avatarFileName);

                    // 切换到主线程保存并回调（由其负责移出正在查询列表）
                    new Handler(Looper.getMainLooper()).post(() -> {
                        saveAvatarAndRefresh(userInfo, uid, avatarFileName, callback);
                    });
                    // Returns without removing the uid, because saveAvatarAndRefresh removes it in
                    // its finally block.
                    return;
                } else {
                    Log.w(TAG, "【群聊头像】⚠️ HTTP查询用户信息失败：解析结果为null, uid=" + uid);
                }
            } else {
                Log.w(TAG, "【群聊头像】⚠️ HTTP查询用户信息失败：服务器返回为null, uid=" + uid);
            }
            // 从正在查询列表中移除
            avatarLoadingUids.remove(uid);
        } catch (Exception e) {
            Log.e(TAG, "【群聊头像】异步查询群成员头像异常, uid=" + uid, e);
            avatarLoadingUids.remove(uid);
        }
    }

    /**
     * 保存陌生人信息 + 更新会话头像
     *
     * @param userInfo       HTTP 获取到的用户信息
     * @param uid            用户的 user id
     * @param avatarFileName 用户头像文件名
     * @param callback       完成后的回调（用于刷新UI）
     */
    private static void saveAvatarAndRefresh(UserEntity userInfo, String uid, String avatarFileName, Runnable callback) {
        // Runs on the main thread. It stores the user as a stranger and records the avatar name in
        // the guest alarm entry, which bindAvatar and loadFaceReplyAvatar read, then runs the
        // callback.
        try {
            // 保存陌生人信息到 StrangersListProvider
            MyApplication.getInstance().getCoreManager().getStrangersProvider().appendUser(userInfo);

            // 更新 AlarmsProvider 中会话的头像文件名
            AlarmsProvider alarmsProvider = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
            if (alarmsProvider != null) {
                alarmsProvider.updateExtra1String(
                        AlarmsProvider.TYPE_GUEST,
                        uid,
                        avatarFileName
                );
                Log.d(TAG, "【群聊头像】✅ 已更新陌生人缓存与会话头像: uid=" + uid +
                        ", avatarFileName=" + avatarFileName);
            }

            // 调用回调以更新UI
            if (callback != null) {
                callback.run();
            }
        } catch (Exception e) {
            Log.e(TAG, "【群聊头像】更新陌生人/会话列表失败", e);
        } finally {
            // 从正在查询列表中移除
            avatarLoadingUids.remove(uid);
        }
    }

    /**
     * Orders two faces by their newest reply timestamp, ascending. A face with no replies counts
     * as 0 and sorts first.
     */
    private static int compareFaceReplyRecency(Map<String, List<WidgetUtils.UidTime>> faceMap,
                                               ReplyFaceManager.ReplyFaceItem a,
                                               ReplyFaceManager.ReplyFaceItem b) {
        String nameA = a.getName();
        String nameB = b.getName();

        List<WidgetUtils.UidTime> usersA = faceMap.get(nameA);
        List<WidgetUtils.UidTime> usersB = faceMap.get(nameB);

        long timeA = 0;
        if (usersA != null && !usersA.isEmpty()) {
            for (WidgetUtils.UidTime ut : usersA) {
                timeA = Math.max(timeA, ut.timestamp);
            }
        }
        long timeB = 0;
        if (usersB != null && !usersB.isEmpty()) {
            for (WidgetUtils.UidTime ut : usersB) {
                timeB = Math.max(timeB, ut.timestamp);
            }
        }
        // For example, smile with newest 200 and heart with newest 500 gives a negative result, so
        // smile comes before heart.
        return Long.compare(timeA, timeB);
    }

    /**
     * Loads one replier's avatar into a face-reply chip. The letter avatar from the resolved
     * display name shows first, then an image from the same source chain bindAvatar uses.
     */
    private void loadFaceReplyAvatar(CircleImageView imageView, String uid, Message hostMessage) {
        Object currentUid = imageView.getTag();
        Drawable currentDrawable = imageView.getDrawable();

        // The uid stored in the view's tag skips reloading when the view already shows this user.
        // Views built by buildFaceReplyItem are new, so their tag starts null.
        if (currentUid != null && currentUid.equals(uid) && currentDrawable != null) {
            return;
        }

        if (currentUid != null && !currentUid.equals(uid)) {
            Glide.with(context).clear(imageView);
        }

        // The tag is set before the load starts, so a later call with the same uid sees it.
        imageView.setTag(uid);

        String displayName = resolveDisplayNameWithLog(uid, true);
        String firstLetter = AvatarGenerator.firstLetter(displayName);
        Bitmap defaultAvatar = AvatarGenerator.generateAvatar(firstLetter, uid);
        BitmapDrawable defaultDrawable = new BitmapDrawable(context.getResources(), defaultAvatar);
        imageView.setImageDrawable(defaultDrawable);

        String avatarFileName = null;
        boolean useDiskCache = false;
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        // An empty self uid when logged out means no replier is treated as the current user.
        String selfUid = loginUser != null ? loginUser.getUser_uid() : "";
        if (uid.equals(selfUid)) {
            if (loginUser != null) {
                avatarFileName = loginUser.getUserAvatarFileName();
            }
        } else {
            if (chatType == 2 && chatTargetId != null) {
                GroupMemberEntity member = MyApplication.getInstance().getCoreManager().getGroupMembersProvider().findGroupMember(chatTargetId, uid);
                if (member != null) {
                    avatarFileName = member.getUserAvatarFileName();
                    if (TextUtils.isEmpty(avatarFileName)) {
                        avatarFileName = null;
                    }
                }
            }
            if (TextUtils.isEmpty(avatarFileName)) {
                UserEntity friend = MyApplication.getInstance().getCoreManager().getRosterProvider().getFriendInfo(uid);
                if (friend != null) {
                    avatarFileName = friend.getUserAvatarFileName();
                }
            }
            if (TextUtils.isEmpty(avatarFileName)) {
                UserEntity stranger = MyApplication.getInstance().getCoreManager().getStrangersProvider().getUser(uid);
                if (stranger != null) {
                    String avatarFromStranger = stranger.getUserAvatarFileName();
                    if (!TextUtils.isEmpty(avatarFromStranger)) {
                        avatarFileName = avatarFromStranger;
                        useDiskCache = true;
                    }
                }
            }
            if (TextUtils.isEmpty(avatarFileName)) {
                avatarFileName = MyApplication.getInstance().getCoreManager().getAlarmsProvider().getExtra1String(AlarmsProvider.TYPE_GUEST, uid);
                useDiskCache = true;
            }
            // A fallback fetch happens only when the display name resolved to the raw uid. It
            // refreshes the adapter when done, so the letter and image update together.
            if (TextUtils.isEmpty(avatarFileName) && chatType == 2
                    && !uid.equals(selfUid) && uid.equals(displayName)) {
                boolean isFriend = MyApplication.getInstance().getCoreManager().getRosterProvider().containsFriend(uid);
                if (!isFriend && !avatarLoadingUids.contains(uid)) {
                    loadUserAvatarAsync(uid, this::refreshAdapter);
                }
            }
        }

        String hostMessageSenderId = hostMessage != null ? hostMessage.getSenderId() : null;
        String hostMessageSenderName = hostMessage != null ? hostMessage.getSenderDisplayName() : null;
        boolean isReplierSameAsHostMessageSender =
                hostMessage != null && uid.equals(hostMessageSenderId);

        Log.d(FACE_REPLY_NAME_TAG, "loadAvatar summary: chatType=" + chatType
                + " gid=" + chatTargetId
                + " uid=" + uid
                + " displayName=" + displayName
                + " letter=" + firstLetter
                + " displayNameIsUid=" + uid.equals(displayName)
                + " avatarFileNameEmpty=" + TextUtils.isEmpty(avatarFileName)
                + " hostMsgFp=" + (hostMessage != null ? getFingerPrint(hostMessage) : "null")
                + " hostSenderId=" + hostMessageSenderId
                + " hostSenderDisplayName=" + hostMessageSenderName
                + " replierIsHostMsgSender=" + isReplierSameAsHostMessageSender);

        // Size argument 0, unlike the 20 bindAvatar uses.
        AvatarLoader.loadS3Avatar(context, uid, avatarFileName, imageView, 0, defaultDrawable, useDiskCache, false);
    }

    /**
     * 解析显示名：本人 > 群内昵称 > 好友备注 > 陌生人 > 会话标题 > 列表消息中的发送者名称 > uid
     */
    private String resolveDisplayName(String uid) {
        // The same resolution without the debug logging.
        return resolveDisplayNameWithLog(uid, false);
    }

    /**
     * Stops at the first non-empty source: local user, group nickname then plain nickname, friend,
     * stranger, guest alarm title, the newest list message from that uid whose name is not the
     * uid, and finally the uid itself.
     */
    private String resolveDisplayNameWithLog(String uid, boolean enableLog) {
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        if (loginUser != null && uid.equals(loginUser.getUser_uid())) {
            if (enableLog) {
                Log.d(FACE_REPLY_NAME_TAG, "resolve uid=" + uid + " -> localUser nick=" + loginUser.getNickNameWithRemark());
            }
            return loginUser.getNickNameWithRemark();
        }

        if (chatType == 2 && chatTargetId != null) {
            GroupMemberEntity groupMember = MyApplication.getInstance().getCoreManager().getGroupMembersProvider().findGroupMember(chatTargetId, uid);
            if (enableLog) {
                Log.d(FACE_REPLY_NAME_TAG, "resolve uid=" + uid
                        + " groupMember=" + (groupMember != null)
                        + (groupMember != null ? " ingroup=" + groupMember.getNickname_ingroup() + " nick=" + groupMember.getNickname() : ""));
            }
            if (groupMember != null) {
                String ingroup = groupMember.getNickname_ingroup();
                if (TextUtils.isEmpty(ingroup)) {
                    ingroup = groupMember.getNickname();
                }
                if (!TextUtils.isEmpty(ingroup)) {
                    return ingroup;
                }
            }
        }

        UserEntity friend = MyApplication.getInstance().getCoreManager().getRosterProvider().getFriendInfo(uid);
        if (enableLog) {
            Log.d(FACE_REPLY_NAME_TAG, "resolve uid=" + uid
                    + " friend=" + (friend != null)
                    + (friend != null ? " nickRemark=" + friend.getNickNameWithRemark() : ""));
        }
        if (friend != null) {
            String friendNick = friend.getNickNameWithRemark();
            if (!TextUtils.isEmpty(friendNick)) {
                return friendNick;
            }
        }

        UserEntity stranger = MyApplication.getInstance().getCoreManager().getStrangersProvider().getUser(uid);
        if (enableLog) {
            Log.d(FACE_REPLY_NAME_TAG, "resolve uid=" + uid
                    + " stranger=" + (stranger != null)
                    + (stranger != null ? " nickRemark=" + stranger.getNickNameWithRemark() : ""));
        }
        if (stranger != null) {
            String strangerNick = stranger.getNickNameWithRemark();
            if (!TextUtils.isEmpty(strangerNick)) {
                return strangerNick;
            }
        }

        AlarmMessageDto recent = MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_GUEST, uid);
        if (enableLog) {
            Log.d(FACE_REPLY_NAME_TAG, "resolve uid=" + uid
                    + " alarmTitle=" + (recent != null ? recent.getTitle() : "null"));
        }
        if (recent != null && !TextUtils.isEmpty(recent.getTitle())) {
            return recent.getTitle();
        }

        try {
            List<Message> dataList = null;
            if (getChatDataSource() != null) {
                dataList = (List) getChatDataSource().getItems();
            }
            if (dataList != null && !dataList.isEmpty()) {
                // Scans newest first, so a sender's latest name wins over older ones.
                for (int i = dataList.size() - 1; i >= 0; i--) {
                    Message msg = dataList.get(i);
                    if (msg == null) {
                        continue;
                    }
                    if (uid.equals(msg.getSenderId())) {
                        String msgName = msg.getSenderDisplayName();
                        if (enableLog) {
                            Log.d(FACE_REPLY_NAME_TAG, "resolve uid=" + uid + " scanMsg i=" + i
                                    + " senderDisplayName=" + msgName + " equalsUid=" + uid.equals(msgName)
                                    + " empty=" + TextUtils.isEmpty(msgName));
                        }
                        // Names equal to the uid are skipped, so a placeholder name does not stop
                        // the scan early.
                        if (!TextUtils.isEmpty(msgName) && !uid.equals(msgName)) {
                            return msgName;
                        }
                    }
                }
            } else {
                if (enableLog) {
                    Log.d(FACE_REPLY_NAME_TAG, "resolve uid=" + uid + " messageScan skipped dataList empty=" + (dataList == null || dataList.isEmpty()));
                }
            }
        } catch (Exception e) {
            if (enableLog) {
                Log.w(FACE_REPLY_NAME_TAG, "resolve uid=" + uid + " messageScan exception", e);
            }
        }

        if (enableLog) {
            Log.d(FACE_REPLY_NAME_TAG, "resolve uid=" + uid + " FALLBACK -> uid (letter will be first char of uid)");
        }
        // Returning the uid is the marker loadFaceReplyAvatar checks to decide whether to fetch
        // the user remotely.
        return uid;
    }

    /**
     * 表情点击 -> 转交 Activity 更新回复
     */
    private void onFaceReplyClicked(Message hostMessage, ReplyFaceManager.ReplyFaceItem item, View anchor) {
        // Face taps only work inside the chatting activity, which owns reply updates.
        if (!(context instanceof AbstractChattingActivity)) {
            return;
        }
        if (hostMessage == null || item == null) {
            return;
        }
        ((AbstractChattingActivity) context).updateFaceReply(hostMessage, item);
    }

    /**
     * 计算表情项的宽度
     * 总宽度 = 42dp（基础宽度）+ 头像区域宽度（首个头像20dp，之后每个加10dp，超过5个时为70dp）
     */
    private int calcFaceReplyItemWidth(int count, float density) {
        // Estimated width: 42dp base plus the avatars, 20dp for the first and 10dp for each extra,
        // capped at 70dp beyond five. So 3 repliers give 42 + 40 = 82dp, 7 give 112dp and 0 give
        // 42dp.
        return WidgetUtils.dip2px(context, 42.0F)
                + (count == 0 ? 0
                : count <= 5 ? WidgetUtils.dip2px(context, (count - 1) * 10 + 20)
                : WidgetUtils.dip2px(context, 70.0F));
    }

    /**
     * 构建单个表情项（单图标 + 头像叠加显示）
     *
     * @param faceName   表情名称
     * @param faceMap    表情Map<表情名称, List<UidTime>>
     * @param item       表情项对象
     * @return 构建好的表情项Layout
     */
    private LinearLayout buildFaceReplyItem(String faceName, Map<String, List<WidgetUtils.UidTime>> faceMap,
                                           Message hostMessage,
                                           ReplyFaceManager.ReplyFaceItem item) {
        // The whole chip is a single click target. Child views are set non-clickable so taps reach
        // this layout and onFaceReplyClicked.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(WidgetUtils.dip2px(context, 8.0F), WidgetUtils.dip2px(context, 4.0F), WidgetUtils.dip2px(context, 8.0F), WidgetUtils.dip2px(context, 4.0F));
        layout.setClickable(true);
        layout.setFocusable(true);
        layout.setOnClickListener(v -> onFaceReplyClicked(hostMessage, item, v));

        // 获取用户列表，按时间排序（最近在前）
        List<WidgetUtils.UidTime> users = faceMap.get(faceName);
        List<WidgetUtils.UidTime> displayUsers = new ArrayList<>();
        boolean containsLocalUser = false;
        if (users != null && !users.isEmpty()) {
            // Sorted on a copy, so the cached map's list order stays unchanged.
            displayUsers = new ArrayList<>(users);
            // 按时间戳降序排序，最近的在前
            Collections.sort(displayUsers, (a, b) -> compareTimeDesc(a, b));

            // 检查是否包含当前用户
            UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
            if (loginUser != null) {
                String loginUid = loginUser.getUser_uid();
                for (WidgetUtils.UidTime user : displayUsers) {
                    // If the current user is among the repliers, the chip uses the self
                    // background.
                    if (loginUid != null && loginUid.equals(user.uid)) {
                        containsLocalUser = true;
                        break;
                    }
                }
            }
        }

        // 设置背景：当前用户已回复时使用单独的背景
        layout.setBackgroundResource(containsLocalUser ?
                R.drawable.bg_face_item_self : R.drawable.bg_face_item);

        // 添加单个表情图标（20dp × 20dp）
        ImageView emojiImg = new ImageView(context);
        int emojiSize = WidgetUtils.dip2px(context, 20.0F);
        LinearLayout.LayoutParams emojiParams = new LinearLayout.LayoutParams(emojiSize, emojiSize);
        // 设置点击不拦截，让点击事件传递给父容器
        emojiImg.setClickable(false);
        emojiImg.setFocusable(false);
        layout.addView(emojiImg, emojiParams);
        emojiImg.setImageResource(ReplyFaceManager.getInstance().getResIdByName(faceName));

        // 头像容器（最多5个头像，多于5个时显示数量角标）
        LinearLayout avatarsContainer = new LinearLayout(context);
        avatarsContainer.setOrientation(LinearLayout.HORIZONTAL);
        avatarsContainer.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        emojiSize
                );
        containerParams.leftMargin = WidgetUtils.dip2px(context, 6.0F); // 与表情图标间距
        layout.addView(avatarsContainer, containerParams);

        if (displayUsers.size() > 0) {
            int displayCount = Math.min(displayUsers.size(), 5);
            // Up to five avatars are shown. With more than five, a badge after them shows the
            // total, for example 8 for eight repliers.
            boolean hasBadge = displayUsers.size() > 5;
            int avatarSize = WidgetUtils.dip2px(context, 20.0F);

            for (int i = 0; i < displayCount; i++) {
                WidgetUtils.UidTime ut = displayUsers.get(i);

                // 单个头像
                CircleImageView avatarView = new CircleImageView(context);
                LinearLayout.LayoutParams avatarParams =
                        new LinearLayout.LayoutParams(avatarSize, avatarSize);

                // 第一个头像不需要左边距，后续头像向左重叠10dp
                if (i > 0) {
                    // Later avatars overlap the one before by 10dp, so five avatars span 20 + 4 *
                    // 10 = 60dp.
                    avatarParams.leftMargin = -WidgetUtils.dip2px(context, 10.0F);
                }
                avatarView.setLayoutParams(avatarParams);
                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // 设置点击不拦截，让点击事件传递给父容器
                avatarView.setClickable(false);
                avatarView.setFocusable(false);

                // 越靠前的头像层级越高
                avatarView.setZ(1.0f * (displayCount - i));

                avatarsContainer.addView(avatarView);

                // 加载头像
                loadFaceReplyAvatar(avatarView, ut.uid, hostMessage);
            }

            // 如果有数量角标，则显示
            if (hasBadge) {
                TextView badgeTv = new TextView(context);
                badgeTv.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
                badgeTv.setText("" + displayUsers.size());
                badgeTv.setTextSize(12.0f);
                badgeTv.setTextColor(Color.WHITE);
                badgeTv.setGravity(Gravity.CENTER);
                // 设置点击不拦截，让点击事件传递给父容器
                badgeTv.setClickable(false);
                badgeTv.setFocusable(false);
                avatarsContainer.addView(badgeTv);
            }
        }

        return layout;
    }

    /**
     * 比较时间戳（降序，最近的在前）
     */
    private static int compareTimeDesc(WidgetUtils.UidTime a, WidgetUtils.UidTime b) {
        // Arguments are swapped for descending order, so the newest reply comes first and its
        // avatar is leftmost and on top.
        return Long.compare(b.timestamp, a.timestamp);
    }
}
