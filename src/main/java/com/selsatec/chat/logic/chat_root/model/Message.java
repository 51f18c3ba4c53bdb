/*
 * Holds one chat message: its sender, time, raw body text, type code, read and delete flags,
 * expiry, and send and download progress, plus per-view flags that Java serialization skips. Typed
 * bodies are built on demand. getTextObject and getQuoteContentObject both pass a type code and a
 * string to parseTextObject, which maps each known type to its meta class and otherwise returns
 * the string itself. Whether a message is outgoing is checked against the current account's user
 * id. That result drives the revoke, forward and quote checks, so their answers follow whoever is
 * logged in.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.selsatec.android.widget.WidgetUtils;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.MultiMessagesDelMeta;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import app.account.AccountService;

public class Message extends QuoteMeta implements Serializable {

	/**
	 * Reaction lists keyed by a string. No constructor fills this, so it stays null until
	 * setFaceReplyMap is called.
	 */
	private Map<String , List<WidgetUtils.UidTime>> faceReplyMap;

	protected String senderId;
	protected String senderDisplayName;
	protected long date;
	protected String text;
	protected int readStatus;
	protected int isDelete;
	protected long expireTime;

	protected String sendDisplayAvatar;

	protected boolean edited = false;

	protected int msgType = MsgType.TYPE_TEXT;

	protected String fingerPrintOfProtocal = null;
	protected String fingerPrintOfParent = null;


	/**
	 * No constructor sets this, so every new message starts as sending (0) until setSendStatus
	 * moves it to beReceived or sendFaild.
	 */
	protected int sendStatus = SendStatus.sending;
	protected int sendStatusSecondary = SendStatusSecondary.none;

	protected int sendStatusSecondaryProgress = 0;// send status percent


	/**
	 * Each message owns its own DownloadStatus, starting at NONE with progress 0.
	 * getDownloadStatus hands out this live object, so callers update it in place.
	 */
	protected DownloadStatus downloadStatus  = new DownloadStatus();




	protected boolean forwardOutgoing = false;



	/**
	 * The transient fields hold view-only state that Java serialization skips. After
	 * deserialization this one reads 0, not -1, because field initializers are not rerun.
	 */
	protected transient int forwardMessageIndex = -1;


	protected transient boolean showTopTime = false;


	protected transient boolean highlightOnce = false;
	public transient boolean lottieShouldPlayOnce = false;

	public Message() {
		super();
	}

	/**
	 * Used when every stored value is known. Unlike the shorter constructors, it also sets the
	 * read status, delete flag and expiry.
	 */
	public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary, int readStatus, int isDelete, long expireTime) {
		this.senderId = senderId;
		this.senderDisplayName = senderDisplayName;
		this.date = date;
		this.text = text;
		this.msgType = msgType;
		this.sendStatusSecondary = sendStatusSecondary;
		this.readStatus = readStatus;
		this.isDelete = isDelete;
		this.expireTime =expireTime;
	}
	public boolean isOutgoing() {
		return isOutgoing(this.senderId);
	}

	/**
	 * A null sender id is never outgoing. Any other id must equal the current account's user id
	 * exactly.
	 */
	public static boolean isOutgoing(String senderUid) {
		return senderUid != null && senderUid.equals(AccountService.getInstance().getCurrentUserId());
	}


	public Message(String senderId, String senderDisplayName, long date, String text, int msgType) {
		// Delegates with sendStatusSecondary none, leaving read status, delete flag and expiry at
		// 0.
		this(senderId, senderDisplayName, date, text, msgType,SendStatusSecondary.none);
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType,int sendStatusSecondary) {
		this.senderId = senderId;
		this.senderDisplayName = senderDisplayName;
		this.date = date;
		this.text = text;
		this.msgType = msgType;
		this.sendStatusSecondary = sendStatusSecondary;
	}
	// 按消息类型把正文解析为对应的消息体对象
	private static Object parseTextObject(int msgType, String text) {
		// A null body returns null for every type. Otherwise the result is a meta object for
		// recognised types and the plain string for the rest, so callers must check the runtime
		// type. File and short video share FileMeta, and multi-deletion and revoke share
		// RevokedMeta.
		if (text == null)
			return text;
		if (msgType == MsgType.TYPE_FILE) {
			return FileMeta.fromJSON(text);
		}
		if (msgType == MsgType.TYPE_SHORTVIDEO) {
			return FileMeta.fromJSON(text);
		}
		if (msgType == MsgType.TYPE_CONTACT) {
			return ContactMeta.fromJSON(text);
		}

		if (msgType == MsgType.TYPE_SEND) {
			return SendMeta.fromJSON(text);
		}
		if (msgType == MsgType.TYPE_REDENVOLOPE) {
			return RedEnvelopeMeta.fromJSON(text);
		}
		if (msgType == MsgType.TYPE_LOTTIE) {
			return LottieMeta.fromJSON(text);
		}

		
		if (msgType == MsgType.TYPE_LOCATION) {
			return LocationMeta.fromJSON(text);
		}
		if (msgType == MsgType.TM_TYPE_LOCATION_SHARE) {
			return LocationSharingMeta.fromJSON(text);
		}
		if (msgType == MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING) {
			return LocationSharingDataMeta.fromJSON(text);
		}
		if (msgType == MsgType.TM_TYPE_LOCATION_SHARE_END) {
			return LocationSharingEndMeta.fromJSON(text);
		}
		
		if (msgType == MsgType.TM_TYPE_MULTI_DELETION || msgType == MsgType.TYPE_REVOKE) {
			return RevokedMeta.fromJSON(text);
		}
		if (msgType == MsgType.TM_TYPE_MULTI_DELETIONS) {
			return MultiMessagesDelMeta.fromJSON(text);
		}

		if (msgType == MsgType.TYPE_VOIP$RECORD) {
			return VoipRecordMeta.fromJSON(text);
		}

		if (msgType == MsgType.TM_TYPE_GROUP_VOIP_RECORD) {
			return GroupVoipRecordMeta.fromJSON(text);
		}
        // 本地语音消息：text 可能是 JSON（含 duration）或旧格式纯文件名
        if (msgType == MsgType.TYPE_VOICE) {
            VoiceMeta vm = VoiceMeta.fromJSON(text);
            // A voice body that fromJSON rejects comes back as the original string rather than a
            // VoiceMeta.
            return vm != null ? vm : text;
        }

		// Types with no branch above, rich text among them, fall through to the raw string.
		return text;
	}


	
	// 按消息类型解析出的消息体对象
	public Object getTextObject() {
		// Parses afresh on every call; nothing is cached, so each call builds a new object.
		return parseTextObject(this.msgType, this.getText());
	}
	
	
	
	// 系统消息与撤回/删除指令消息
	public boolean isControl(){
		return	msgType == MsgType.TYPE_SYSTEAM$INFO 
				|| msgType == MsgType.TM_TYPE_MULTI_DELETION 
				|| msgType == MsgType.TM_TYPE_MULTI_DELETIONS
				|| msgType == MsgType.TYPE_REVOKE;
	}
	
	public boolean isRevokeEnabled(){
		// Control messages are never revocable. Otherwise only the current user's own messages
		// marked beReceived qualify; for example, an own message whose sendStatus is sendFaild (2)
		// gives false.
		return isControl()?false:(isOutgoing() && sendStatus == SendStatus.beReceived);
	}

    // 这些类型的消息不可转发；自己发出的消息须已送达
    public boolean isForwardEnabled() {
		// The control check comes first, then the type exclusions, then the send-state rule.
		// Incoming messages pass whatever their sendStatus.
		return isControl()?false:
        	(
					msgType != MsgType.TYPE_VOIP$RECORD
        		&& msgType != MsgType.TYPE_SEND
        		&& msgType != MsgType.TYPE_REDENVOLOPE
        		&& msgType != MsgType.TYPE_RICHTEXT
        		&& msgType != MsgType.TYPE_VOICE
        		&& 
        	(
        	(sendStatus == SendStatus.beReceived &&  isOutgoing())
        	|| !isOutgoing()
        	)
        	
        	);
    }


    public boolean isQuoteEnabled() {
        // Voice is added back here, so a voice message can be quoted although it cannot be
        // forwarded. It passes on its type alone, without the send-status condition.
        return isForwardEnabled() || msgType==MsgType.TYPE_VOICE;
    }

	public long getDate() {
		return date;
	}

	public String getDateHuman() {
		// Converts the stored date with getDateTime and formats it with TimeToolKit's short form.
		return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(date),true,true);
	}

	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public Map<String, List<WidgetUtils.UidTime>> getFaceReplyMap() {
		return faceReplyMap;
	}
	public String getFingerPrintOfParent() {
		return fingerPrintOfParent;
	}

	public String getFingerPrintOfProtocal() {
		return fingerPrintOfProtocal;
	}

	public int getForwardMessageIndex() {
		return forwardMessageIndex;
	}

	public Object getQuoteContentObject() {
		// Runs the same parser on the quote type and quote content inherited from QuoteMeta, so a
		// quoted file yields a FileMeta just as a file message does.
		return parseTextObject(this.quote_type, this.getQuote_content());
	}


	public int getIsDelete() {
		return isDelete;
	}

	/**
	 * Returns readStatus; setIsRead is the matching setter.
	 */
	public int getIsReadRead() {
		return readStatus;
	}

	public int getMsgType() {
		return msgType;
	}

	public String getSendDisplayAvatar() {
		return sendDisplayAvatar;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public int getSendStatusSecondary() {
		return sendStatusSecondary;
	}

	public int getSendStatusSecondaryProgress() {
		return sendStatusSecondaryProgress;
	}

	public String getSenderDisplayName() {
		return senderDisplayName;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getText() {
		return text;
	}
	public boolean isEdited() {
		return edited;
	}

	public boolean isForwardOutgoing() {
		return forwardOutgoing;
	}

	public boolean isHighlightOnce() {
		return highlightOnce;
	}

	public boolean isShowTopTime() {
		return showTopTime;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public void setFaceReplyMap(Map<String, List<WidgetUtils.UidTime>> faceReplyMap) {
		this.faceReplyMap = faceReplyMap;
	}

	/**
	 * Both fingerprint setters return this, so they can be chained onto a new message.
	 */
	public Message setFingerPrintOfParent(String fingerPrintOfParent) {
		this.fingerPrintOfParent = fingerPrintOfParent;
		return this;
	}

	public Message setFingerPrintOfProtocal(String fingerPrintOfProtocal) {
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
		return this;
	}

	public void setForwardMessageIndex(int forwardMessageIndex) {
		this.forwardMessageIndex = forwardMessageIndex;
	}
    public void setForwardOutgoing(boolean forwardOutgoing) {
        this.forwardOutgoing = forwardOutgoing;
    }
	public void setHighlightOnce(boolean highlightOnce) {
		this.highlightOnce = highlightOnce;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public void setIsRead(int isReadRead) {
		this.readStatus = isReadRead;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setSendDisplayAvatar(String sendDisplayAvatar) {
		this.sendDisplayAvatar = sendDisplayAvatar;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public void setSendStatusSecondary(int sendStatusSecondary) {
		this.sendStatusSecondary = sendStatusSecondary;
	}

	public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress) {
		this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
	}
	public void setSenderDisplayName(String senderDisplayName) {
		this.senderDisplayName = senderDisplayName;
	}
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public void setShowTopTime(boolean showTopTime) {
		this.showTopTime = showTopTime;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public String toString() {
		return "[" +
				"senderId=" + senderId +
				", senderDisplayName=" + senderDisplayName +
				", date=" + date +
				", text=" + text +
				", msgType=" + msgType +
				", fingerPrintOfProtocal=" + fingerPrintOfProtocal +
				", fingerPrintOfParent=" + fingerPrintOfParent +
				", edited=" + edited +
				", highlightOnce=" + highlightOnce +
				", forwardOutgoing" + forwardOutgoing+
				"]";
	}



	/**
	 * Primary delivery state kept in sendStatus. Only beReceived lets the current user revoke or
	 * forward their own message.
	 */
	public interface SendStatus {

		int sending = 0;
		int beReceived = 1;
		int sendFaild = 2;
	}
	/**
	 * Secondary state kept in sendStatusSecondary. Constructors default it to none unless a value
	 * is passed.
	 */
	public interface SendStatusSecondary {

		int none = 0;
		int pending = 1;
		
		int processing = 2;
		int processOk = 3;
		int processFaild = 4;
	}

	/**
	 * Has one callback each for processing, processOk and processFaild; none and pending have no
	 * callback.
	 */
	public interface SendStatusSecondaryResult {
		void processing();
		void processOk();
		void processFaild();
	}

	/**
	 * Serialized with its message. status takes one of the four constants below, and progress is
	 * stored as given with no range check.
	 */
	public static class DownloadStatus
			implements Serializable 
	{

		public static final int NONE=0;
		public static final int PROCESSING=1;
		public static final int PROCESS_OK=2;
		public static final int PROCESS_FAILD=3;
		
		private int progress = 0;
		private int status = Message.DownloadStatus.NONE;
		
		

		public int getProgress() {
			return progress;
		}

		public int getStatus() {
			return status;
		}
		public void setProgress(int progress) {
			this.progress = progress;
		}
		public void setStatus(int status) {
			this.status = status;
		}
	}
	
}
