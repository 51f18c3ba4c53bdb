/*
 * Builds explicit Intents for the app's screens and reads their extras back, so that each sender
 * and each receiving Activity agree on the same string keys and value types. Each get*Intent
 * method creates an Intent for one target class and stores its arguments under the KEY_* constants
 * or under literal keys. The matching parse* method reads them back, usually into a raw ArrayList
 * whose indexes follow the builder's parameter order, with null or a fixed default for any missing
 * extra. The methods in the last section are alternative names that only delegate to the builders
 * and parsers above. Two builders also reach into the application's core manager: one reads the
 * local user and one logs out.
 */
package com.selsatec.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import app.moments.MomentJson;

import model.MomentItem;

import app.shortvideo.VideoFileUtils;

import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_friend.gift.GiftsHistoryActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallComeActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Friend;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Group;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4GroupMember;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4LatestChatting;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.moments.MomentsInteractionNotificationActivity;
import com.selsatec.chat.logic.moments.MomentsPostDetailActivity;
import com.selsatec.chat.logic.moments.MomentsUserProfileActivity;
import com.selsatec.chat.logic.more.HelpActivity;
import com.selsatec.chat.logic.pc_login.PcLoginConfirmActivity;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.photo.PreviewAndUploadActivity;
import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.sns_friend.BlockListActivity;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendFormActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendResultActivity2;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.logic.sns_friend.FriendRemarkEditActivity;
import com.selsatec.chat.logic.sns_friend.FriendReqProcessActivity;
import com.selsatec.chat.logic.sns_friend.FriendsReqListActivity;
import com.selsatec.chat.logic.sns_friend.InviteFriendActivity;
import com.selsatec.chat.logic.sns_group.GroupInfoActivity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.logic.sns_group.GroupsActivity;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.common.ImageIntents;

/**
 * Intent extra keys and typed Intent builders/parsers shared across screens.
 */
public abstract class ActivityIntents {

	  //////////////////////////////////////////////////////PhotoMgr////////////////////////////////////

	public static final String KEY_PHOTO_OF_UID_4_VIEW_PHOTO = "__photoOfUid__";

    /**
	 * 是否可管理.
	 * {@value }
     */
    public static final String KEY_CAN_MANAGE = "__canMgr__";

	/**
	 * Delegates to ImageIntents.buildImageIntent with PreviewAndSendActivity as the target. toId
	 * and usedFor fill the two positional slots after the pair of -1 values, and the last four
	 * slots are null.
	 */
	public static Intent getPreviewAndSendIntent(Context context, int actionType, String path,
												 String toId, String usedFor) {
		return ImageIntents.buildImageIntent(context, actionType, path, PreviewAndSendActivity.class, -1, -1, toId, usedFor, null, null, null, null);
	}

	public static Intent getPreviewAndUploadIntent(Context context, int actionType, String data, String sendToUid) {
		// Same shared image builder, now targeting PreviewAndUploadActivity. data takes the path
		// slot and sendToUid takes the slot where the send preview passes toId; every later slot
		// is null.
		return ImageIntents.buildImageIntent(context, actionType, data, PreviewAndUploadActivity.class, -1, -1, sendToUid, null, null, null, null, null);
	}

	  //////////////////////////////////////////////////////QrCode////////////////////////////////////
	
	public static ArrayList parseQrCodeArgs(Intent intent) {
		// Reads back what getQrCodeGenerateIntent wrote: index 0 is the scheme and index 1 is the
		// id text. Each entry is null when the extra is absent.
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getStringExtra("__scheme__"));
		result.add(intent.getStringExtra("__id__"));
		return result;
	}

	public static Intent getQrCodeGenerateIntent(Context context, String qrCodeScheme, String qrCodeText) {
		Intent intent = new Intent(context, QRCodeGenerateActivity.class);
		// These two literal keys are repeated in parseQrCodeArgs rather than shared as constants.
		// Renaming one here without the other breaks the round trip.
		intent.putExtra("__scheme__", qrCodeScheme);
		intent.putExtra("__id__", qrCodeText);
		// setFlags replaces the flags of this fresh intent with CLEAR_TOP only. If the generate
		// screen is already in the task, the activities above it are cleared instead of a second
		// copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static Intent getJoinGroupQrIntent(Context context, String gid) {
		// The scheme and the gid are stored as two separate extras, not joined into one string, so
		// the generate screen receives both pieces apart.
		return ActivityIntents.getQrCodeGenerateIntent(context, "Pigeon_chat://join_group/", gid);
	}
	
	public static Intent getAddUserQrIntent(Context context) {
		// The local user comes from the application's core manager at call time.
		UserEntity user = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
		if (user != null) {
			return ActivityIntents.getQrCodeGenerateIntent(context, "Pigeon_chat://add_user/", user.getUser_uid());
		}
		// Returns null when no local user is available. Callers, including createMyQrCodeIntent,
		// must check the result before starting it.
		return null;
	}

	
	public static Intent getQrCodeScanIntent(Context context) {
		Intent intent = new Intent(context, QRCodeScanActivity.class);
		// Uses the same CLEAR_TOP-only flag choice as the generate screen, so reopening the
		// scanner reuses an existing instance in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	//////////////////////////////////////////////////////ShortVideo////////////////////////////////////
	public static final String KEY_SHORT_VIDEO_RECORD_SAVE_DIR = "__saveDir__";

	public static Intent getShortVideoRecordIntent(Context context) {
		Intent intent = new Intent(context, ShortVideoRecordActivity.class);
		// The save directory is computed from VideoFileUtils when the intent is built, not when
		// the record screen starts.
		intent.putExtra(KEY_SHORT_VIDEO_RECORD_SAVE_DIR, VideoFileUtils.getShortVideoDirWithSlash());
		return intent;
	}

	  //////////////////////////////////////////////////////TargetChoose////////////////////////////////////
	public static final String KEY_SUPPORTED_TARGET_SOURCE = "__supportedTargetSource__";
	
	public static final String KEY_TARGET_SOURCE_FILTER_LATEST_CHATTING = "__targetSourceFilterLatestChatting__";
	
	public static final String KEY_TARGET_SOURCE_FILTER_FRIEND = "__targetSourceFilterFriend__";
	
	public static final String KEY_TARGET_SOURCE_FILTER_GROUP = "__targetSourceFilterGroup__";
	
	public static final String KEY_TARGET_SOURCE_FILTER_GROUP_MEMBERS = "__targetSourceFilterGroupMembers__";
	
	public static final String KEY_EXTRA_OBJ = "__extraObj__";
	
	/**
	 * Holds the same "__gid__" literal as KEY_GID_4_GROUP_MEMBER and KEY_GID_4_GROUP_CHAT. Each
	 * intent targets a single screen, so the keys only need to be unique within one intent.
	 */
	public static final String KEY_EXTRA_GID_INNER = "__gid__";

    /**
     * Written only by getTargetChooseIntentWithFiles, as a Parcelable ArrayList.
     * parseTargetChooseArgs returns it at index 7.
     */
    public static final String KEY_SHARED_FILES = "__sharedFiles__";
	
	/**
	 * 启动目标{@link TargetChooseActivity}.
	 * 
	 * @param context
	 * @param supportedTargetSource 支持的目标选择器源.
	 * @param targetSourceFilterLatestChatting 最近会话使用的目标过滤器.
	 * @param targetSourceFilterFriend 好友使用的目标过滤器.
	 * @param targetSourceFilterGroup 群组使用的目标过滤器.
	 * @param targetSourceFilterGroupMember 群成员使用的目标过滤器.
	 * @param extraObj 额外扩展用到的一个对象，不为null时才放入.
	 * @param gid 群组的ID.
	 */
	public static Intent getTargetChooseIntent(Context context, int supportedTargetSource,
			TargetSourceFilter4LatestChatting targetSourceFilterLatestChatting,
			TargetSourceFilter4Friend targetSourceFilterFriend,
			TargetSourceFilter4Group targetSourceFilterGroup,
			TargetSourceFilter4GroupMember targetSourceFilterGroupMember,
			Serializable extraObj, String gid) {
		// The source mask is always written. Every other extra is written only when its argument
		// is non-null, so the parser returns null for anything omitted.
		Intent intent = new Intent(context, TargetChooseActivity.class);
		// Stored as an int. parseTargetChooseArgs returns -1 when this extra is missing.
		intent.putExtra(ActivityIntents.KEY_SUPPORTED_TARGET_SOURCE, supportedTargetSource);
		if (targetSourceFilterLatestChatting != null)
			intent.putExtra(ActivityIntents.KEY_TARGET_SOURCE_FILTER_LATEST_CHATTING, targetSourceFilterLatestChatting);
		if (targetSourceFilterFriend != null)
			intent.putExtra(ActivityIntents.KEY_TARGET_SOURCE_FILTER_FRIEND, targetSourceFilterFriend);
		if (targetSourceFilterGroup != null)
			intent.putExtra(ActivityIntents.KEY_TARGET_SOURCE_FILTER_GROUP, targetSourceFilterGroup);
		if (targetSourceFilterGroupMember != null)
			intent.putExtra(ActivityIntents.KEY_TARGET_SOURCE_FILTER_GROUP_MEMBERS, targetSourceFilterGroupMember);
		if (extraObj != null)
			intent.putExtra(ActivityIntents.KEY_EXTRA_OBJ, extraObj);
		if (gid != null)
			intent.putExtra(ActivityIntents.KEY_EXTRA_GID_INNER, gid);
		return intent;
	}

	public static Intent getTargetChooseIntentWithFiles(Context context, int supportedTargetSource,
			TargetSourceFilter4LatestChatting targetSourceFilterLatestChatting,
			TargetSourceFilter4Friend targetSourceFilterFriend,
			TargetSourceFilter4Group targetSourceFilterGroup,
			TargetSourceFilter4GroupMember targetSourceFilterGroupMember,
			Serializable extraObj,
			String gid,
			List<? extends Parcelable> sharedFiles) {
		// Builds the base intent first and then appends the files. A null or empty list adds no
		// extra, so the parser returns null for it rather than an empty list.
		Intent intent = getTargetChooseIntent(context, supportedTargetSource, targetSourceFilterLatestChatting,
				targetSourceFilterFriend, targetSourceFilterGroup, targetSourceFilterGroupMember, extraObj, gid);
		if (sharedFiles != null && !sharedFiles.isEmpty()) {
			// The list is wrapped in a new ArrayList because putParcelableArrayListExtra takes an
			// ArrayList, while the parameter may be any List subtype.
			intent.putParcelableArrayListExtra(KEY_SHARED_FILES, new ArrayList<Parcelable>(sharedFiles));
		}
		return intent;
	}
	
	public static ArrayList parseTargetChooseArgs(Intent intent) {
		// Index order: 0 is the source mask (default -1), 1 is the latest-chatting filter, 2 the
		// friend filter, 3 the group filter, 4 the group-member filter, 5 the extra object, 6 the
		// gid and 7 the shared files. Callers cast each entry by its position, so the order must
		// match the readers.
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getIntExtra(ActivityIntents.KEY_SUPPORTED_TARGET_SOURCE, -1));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_TARGET_SOURCE_FILTER_LATEST_CHATTING));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_TARGET_SOURCE_FILTER_FRIEND));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_TARGET_SOURCE_FILTER_GROUP));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_TARGET_SOURCE_FILTER_GROUP_MEMBERS));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_EXTRA_OBJ));
		// The gid was put as a String, which is Serializable, so getSerializableExtra returns that
		// String, or null when the extra was left out.
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_EXTRA_GID_INNER));
		result.add(intent.getParcelableArrayListExtra(ActivityIntents.KEY_SHARED_FILES));
		return result;
	}
	
	//////////////////////////////////////////////////////TempChatting////////////////////////////////////
	public static final String KEY_FROM_USER_UID = "__fromUserUid__";
	
	public static final String KEY_FROM_USER_NICKNAME = "__fromUserNickName__";
	
	public static final String KEY_MAX_FRIEND = "__maxFriend__";
	
	public static Intent getTempChattingIntent(Context context, String fromUserUid, String fromUserNickName) {
		// Delegates with maxFriend 0, the same value parseTempChattingArgs returns when the extra
		// is missing.
		return getTempChattingIntentWithMax(context, fromUserUid, fromUserNickName, 0);
	}
	
	public static Intent getTempChattingIntentWithMax(Context context, String fromUserUid, String fromUserNickName, int maxFriend) {
		Intent intent = new Intent(context, TempChattingActivity.class);
		intent.putExtra(ActivityIntents.KEY_FROM_USER_UID, fromUserUid);
		intent.putExtra(ActivityIntents.KEY_FROM_USER_NICKNAME, fromUserNickName);
		intent.putExtra(ActivityIntents.KEY_MAX_FRIEND, maxFriend);
		// CLEAR_TOP lets a new request reuse a temp chat screen that is already in the task
		// instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static ArrayList parseTempChattingArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		// Index 0 is the uid and index 1 the nickname. Both were put as String, so the entries are
		// String or null. Index 2 is maxFriend, with default 0.
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_FROM_USER_UID));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_FROM_USER_NICKNAME));
		result.add(intent.getIntExtra(ActivityIntents.KEY_MAX_FRIEND, 0));
		return result;
	}
	
	//////////////////////////////////////////////////////Friends////////////////////////////////////
	public static Intent getFriendsReqListIntent(Context context) {
		return new Intent(context, FriendsReqListActivity.class);
	}
	
	//////////////////////////////////////////////////////VideoCall////////////////////////////////////
	public static final String KEY_FRIEND_UID_FOR_INIT = "__friendUIDForInit__";
	
	public static Intent getVideoCallComeIntent(Context context, String friendUid) {
		Intent intent = new Intent(context, VideoCallComeActivity.class);
		// The uid extra is skipped when friendUid is null; both parsers below then return null.
		if (friendUid != null)
			intent.putExtra(ActivityIntents.KEY_FRIEND_UID_FOR_INIT, friendUid);
		return intent;
	}

	public static String parseVideoCallComeArgs(Intent intent) {
		return intent.getStringExtra(ActivityIntents.KEY_FRIEND_UID_FOR_INIT);
	}

	/**
	 * Reads the same key as parseVideoCallComeArgs and returns the identical value.
	 */
	public static String parseFriendUidForInitArgs(Intent intent) {
		return intent.getStringExtra(ActivityIntents.KEY_FRIEND_UID_FOR_INIT);
	}
	
	//////////////////////////////////////////////////////Photos////////////////////////////////////
	public static Intent getPhotosViewIntent(Context context, String photoOfUid, boolean canMgr) {
		// The uid and the manage flag go under KEY_PHOTO_OF_UID_4_VIEW_PHOTO and KEY_CAN_MANAGE.
		Intent intent = new Intent(context, PhotosViewActivity.class);
		intent.putExtra(ActivityIntents.KEY_PHOTO_OF_UID_4_VIEW_PHOTO, photoOfUid);
        intent.putExtra(ActivityIntents.KEY_CAN_MANAGE, canMgr);
		return intent;
	}

	public static ArrayList parsePhotosViewArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getStringExtra(ActivityIntents.KEY_PHOTO_OF_UID_4_VIEW_PHOTO));
		// canMgr defaults to false when the extra is missing.
		result.add(intent.getBooleanExtra(ActivityIntents.KEY_CAN_MANAGE, false));
		return result;
	}
	
	public static Intent getViewPhotoIntent(Context context, int actionType,
                                            String photoOfUid, String url, boolean isCloseActivity, String localImagePath, String downloadImageInnerId) {
		// isCloseActivity becomes the string "1" or "0". It is passed in the slot right after url,
		// the same slot where getPreviewAndSendIntent passes usedFor. localImagePath and
		// downloadImageInnerId take the next two slots.
		String canMgr = isCloseActivity ? "1" : "0";
		return ImageIntents.buildImageIntent(context, actionType,photoOfUid,
				ViewPhotoActivity.class, -1, -1,
				url, canMgr, localImagePath, downloadImageInnerId, null, null);
	}
	
	
	////////////////////////////////////////////VoiceView////////////////////////////////////////////
	public static Intent getPVoiceViewIntent(Context context, String photoOfUid, boolean canMgr) {
		// Uses the same two keys as getPhotosViewIntent, so parseVoiceViewArgs and
		// parsePhotosViewArgs read either intent the same way.
		Intent intent = new Intent(context, PVoiceViewActivity.class);
		intent.putExtra(ActivityIntents.KEY_PHOTO_OF_UID_4_VIEW_PHOTO, photoOfUid);
        intent.putExtra(ActivityIntents.KEY_CAN_MANAGE, canMgr);
		return intent;
	}
	
	public static ArrayList parseVoiceViewArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getStringExtra(ActivityIntents.KEY_PHOTO_OF_UID_4_VIEW_PHOTO));
		result.add(intent.getBooleanExtra(ActivityIntents.KEY_CAN_MANAGE, false));
		return result;
	}

	  //////////////////////////////////////////////////////Groups////////////////////////////////////
	/**
	 * 按返回键时是否回到首页的Key。
	 * {@value}
	 * 
	 * @see GroupsActivity
	 */
	public static final String KEY_GO_HOME_ON_BACK_PRESSED = "__goHomeOnBackPressed__";
	
	public static Intent getGroupsIntent(Context context, boolean goHomeOnBackPressed) {
		Intent intent = new Intent(context, GroupsActivity.class);
		intent.putExtra(ActivityIntents.KEY_GO_HOME_ON_BACK_PRESSED, goHomeOnBackPressed);
		return intent;
	}
	
	public static ArrayList parseGroupsArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		// Defaults to true when the extra is missing. Every other boolean parser in this class
		// defaults to false.
		result.add(intent.getBooleanExtra(ActivityIntents.KEY_GO_HOME_ON_BACK_PRESSED, true));
		return result;
	}
	
	////////////////////////////////////////////JoinGroup////////////////////////////////////////////
	public static final String KEY_QRV_4_JOIN_GROUP = "__qrv__";

	public static final String KEY_JOIN_GROUP_FROM_4_JOIN_GROUP = "__join_by__";

	public static Intent getJoinGroupIntent(Context context, String msg, int from) {
		Intent intent = new Intent(context, JoinGroupActivity.class);
		// The message string goes under "__qrv__" and the int from under "__join_by__".
		intent.putExtra(ActivityIntents.KEY_QRV_4_JOIN_GROUP, msg);
		intent.putExtra(ActivityIntents.KEY_JOIN_GROUP_FROM_4_JOIN_GROUP, from);
		return intent;
	}
	
	public static ArrayList parseJoinGroupArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getStringExtra(ActivityIntents.KEY_QRV_4_JOIN_GROUP));
		// from reads back as 0 when absent.
		result.add(intent.getIntExtra(ActivityIntents.KEY_JOIN_GROUP_FROM_4_JOIN_GROUP, 0));
		return result;
	}
	
	//////////////////////////////////////////////////////Help////////////////////////////////////
	public static final String KEY_FINISH_ACTION_4_HELP = "finish_action";

	/**
	 * Help keys are plain literals without the double-underscore wrapping the other keys use. Only
	 * equality with the parser's key matters.
	 */
	public static final String KEY_IS_JIAOCHENG_4_HELP = "isJiaocheng";

	public static Intent getHelpIntent(Context context, int finishAction, boolean isJiaocheng) {
		Intent intent = new Intent(context, HelpActivity.class);
		intent.putExtra(ActivityIntents.KEY_FINISH_ACTION_4_HELP, finishAction);
		intent.putExtra(ActivityIntents.KEY_IS_JIAOCHENG_4_HELP, isJiaocheng);
		return intent;
	}
	
	public static Intent getBlockListIntent(Activity context) {
		return new Intent(context, BlockListActivity.class);
	}
	
	public static ArrayList parseHelpArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		// Index 0 is finishAction (default -1) and index 1 is isJiaocheng (default false).
		result.add(intent.getIntExtra(ActivityIntents.KEY_FINISH_ACTION_4_HELP, -1));
		result.add(intent.getBooleanExtra(ActivityIntents.KEY_IS_JIAOCHENG_4_HELP, false));
		return result;
	}
	
	//////////////////////////////////////////////////////Login////////////////////////////////////
	public static Intent getLoginIntent(Activity context, String loginUidOrEmail, String loginPassword) {
		// The two key constants are declared further down. Static final fields are resolved
		// regardless of where they are declared, so their order in the file does not matter here.
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(ActivityIntents.KEY_LOGIN_USER_NAME, loginUidOrEmail);
		intent.putExtra(ActivityIntents.KEY_LOGIN_PASSWORD, loginPassword);
		return intent;
	}
	
	public static Intent getLogoutLoginIntent(Context context) {
		// Building this intent logs out through the core manager at once, before the intent is
		// started or even if it is never started.
		MyApplication.getInstance().getCoreManager().logout();
		return new Intent(context, LoginActivity.class);
	}
	
	public static final String KEY_LOGIN_USER_NAME = "__loginUidOrEmail__";
	
	public static final String KEY_LOGIN_PASSWORD = "__loginPassword__";
	
	//////////////////////////////////////////////////////ChatInfo////////////////////////////////////
	public static Intent getChatInfoIntent(Context context, String uid, String nickName) {
		Intent intent = new Intent(context, ChatInfoActivity.class);
		// uid and nickName are stored as Strings. parseChatInfoArgs returns them at indexes 0 and
		// 1, null when absent.
		intent.putExtra(ActivityIntents.KEY_UID_4_CHAT_INFO, uid);
		intent.putExtra(ActivityIntents.KEY_NICKNAME_4_CHAT_INFO, nickName);
		return intent;
	}
	
	public static ArrayList parseChatInfoArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getStringExtra(ActivityIntents.KEY_UID_4_CHAT_INFO));
		result.add(intent.getStringExtra(ActivityIntents.KEY_NICKNAME_4_CHAT_INFO));
		return result;
	}
	
	public static final String KEY_UID_4_CHAT_INFO = "__uid__";
	
	public static final String KEY_NICKNAME_4_CHAT_INFO = "__nickname__";
	
	//////////////////////////////////////////////////////InviteFriend////////////////////////////////////
	public static final String KEY_SEND_TO_MAIL_4_INVITE_FRIEND = "__sendToMail__";

	public static Intent getInviteFriendIntent(Activity context, String sendToMail) {
		Intent intent = new Intent(context, InviteFriendActivity.class);
		intent.putExtra(ActivityIntents.KEY_SEND_TO_MAIL_4_INVITE_FRIEND, sendToMail);
		return intent;
	}
	
	public static String parseInviteFriendArgs(Intent intent) {
		return intent.getStringExtra(ActivityIntents.KEY_SEND_TO_MAIL_4_INVITE_FRIEND);
	}
	
	//////////////////////////////////////////////////////FriendChatting////////////////////////////////////
	public static Intent getFriendChattingIntent(Context context, String chatWithFriendUid) {
		// Delegates with the voice-call flag set to false and the time set to 0, which match the
		// parser's defaults.
		return getFriendChattingIntentWithVoice(context, chatWithFriendUid, false, 0);
	}
	
	public static Intent getFriendChattingIntentWithVoice(Context context, String chatWithFriendUid,
			boolean startupOnRealTimeVoiceBeCalling, long startupOnRealTimeVoiceBeCallingTime) {
		Intent intent = new Intent(context, FriendChattingActivity.class);
		intent.putExtra(ActivityIntents.KEY_CHAT_WITH_FRIEND_UID_4_CHAT, chatWithFriendUid);
		// The flag is a boolean and the time is a long parameter, so both are stored with the
		// exact types that getBooleanExtra and getLongExtra read back.
		intent.putExtra(ActivityIntents.KEY_STARTUP_REAL_TIME_VOICE_CALLING_4_CHAT, startupOnRealTimeVoiceBeCalling);
		intent.putExtra(ActivityIntents.KEY_STARTUP_REAL_TIME_VOICE_CALLING_TIME_4_CHAT, startupOnRealTimeVoiceBeCallingTime);
		// CLEAR_TOP brings an existing chat screen for the task to the front, clearing the screens
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static ArrayList parseFriendChattingArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		// Index 0 is the friend uid (String or null), index 1 the voice-call flag (default false)
		// and index 2 its time (default 0L).
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_CHAT_WITH_FRIEND_UID_4_CHAT));
		result.add(intent.getBooleanExtra(ActivityIntents.KEY_STARTUP_REAL_TIME_VOICE_CALLING_4_CHAT, false));
		result.add(intent.getLongExtra(ActivityIntents.KEY_STARTUP_REAL_TIME_VOICE_CALLING_TIME_4_CHAT, 0L));
		return result;
	}
	
	/**
	 * The '$' is just part of the key string; only equality between writer and reader matters.
	 */
	public static final String KEY_CHAT_WITH_FRIEND_UID_4_CHAT = "__selected$friend__";
	
	public static final String KEY_STARTUP_REAL_TIME_VOICE_CALLING_4_CHAT = "__startupRealTimeVoiceBeCallingForInit__";
	
	public static final String KEY_STARTUP_REAL_TIME_VOICE_CALLING_TIME_4_CHAT = "__startupRealTimeVoiceBeCallingTimeForInit__";
	
	//////////////////////////////////////////////////////BigFileViewer////////////////////////////////////
	public static Intent getBigFileViewerIntent(Context context, String fileName, String dir,
			String md5, long fileLength, boolean canDownload) {
		Intent intent = new Intent(context, BigFileViewerActivity.class);
		intent.putExtra(ActivityIntents.KEY_FILE_NAME_4_BIG_FILE_VIEWER, fileName);
		intent.putExtra(ActivityIntents.KEY_FILE_DIR_4_BIG_FILE_VIEWER, dir);
		intent.putExtra(ActivityIntents.KEY_FILE_MD5_4_BIG_FILE_VIEWER, md5);
		// fileLength is stored as a long, matching getLongExtra in the parser.
		intent.putExtra(ActivityIntents.KEY_FILE_LENGTH_4_BIG_FILE_VIEWER, fileLength);
		intent.putExtra(ActivityIntents.KEY_CAN_DOWNLOAD_BIG_FILE_VIEWER, canDownload);
		return intent;
	}
	
	public static ArrayList parseBigFileViewerArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		// Index order: 0 name, 1 dir, 2 md5 (each String or null), 3 length (default 0L) and 4
		// canDownload (default false).
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_FILE_NAME_4_BIG_FILE_VIEWER));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_FILE_DIR_4_BIG_FILE_VIEWER));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_FILE_MD5_4_BIG_FILE_VIEWER));
		result.add(intent.getLongExtra(ActivityIntents.KEY_FILE_LENGTH_4_BIG_FILE_VIEWER, 0L));
		result.add(intent.getBooleanExtra(ActivityIntents.KEY_CAN_DOWNLOAD_BIG_FILE_VIEWER, false));
		return result;
	}
	
	public static final String KEY_FILE_NAME_4_BIG_FILE_VIEWER = "__fileName__";
	
	public static final String KEY_FILE_DIR_4_BIG_FILE_VIEWER = "__fileDir__";
	
	public static final String KEY_FILE_MD5_4_BIG_FILE_VIEWER = "__fileMd5__";
	
	public static final String KEY_FILE_LENGTH_4_BIG_FILE_VIEWER = "__fileLength__";
	
	public static final String KEY_CAN_DOWNLOAD_BIG_FILE_VIEWER = "__canDownload__";
	
	//////////////////////////////////////////////////////GroupMembers////////////////////////////////////
	public static Intent getGroupMemberIntent(Context context, int usedFor, String gid,
			boolean isGroupOwner, String defaultSelectedUid) {
		Intent intent = new Intent(context, GroupMemberActivity.class);
		// usedFor is stored as an int. The parser returns -1 when it is missing, so -1 marks a
		// usage that was never set.
		intent.putExtra(ActivityIntents.KEY_USED_FOR_4_GROUP_MEMBER, usedFor);
		intent.putExtra(ActivityIntents.KEY_GID_4_GROUP_MEMBER, gid);
		intent.putExtra(ActivityIntents.KEY_IS_GROUP_OWNER_4_GROUP_MEMBER, isGroupOwner);
		intent.putExtra(ActivityIntents.KEY_DEFAULT_SELECTED_UID_4_GROUP_MEMBER, defaultSelectedUid);
		return intent;
	}
	
	public static ArrayList parseGroupMemberArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		// Index order: 0 usedFor (default -1), 1 gid, 2 isGroupOwner (default false) and 3
		// defaultSelectedUid (null when absent).
		result.add(intent.getIntExtra(ActivityIntents.KEY_USED_FOR_4_GROUP_MEMBER, -1));
		result.add(intent.getStringExtra(ActivityIntents.KEY_GID_4_GROUP_MEMBER));
		result.add(intent.getBooleanExtra(ActivityIntents.KEY_IS_GROUP_OWNER_4_GROUP_MEMBER, false));
		result.add(intent.getStringExtra(ActivityIntents.KEY_DEFAULT_SELECTED_UID_4_GROUP_MEMBER));
		return result;
	}
	
	/**
	 * 群成员界面的用途.
	 * {@value}
	 */
	public static final String KEY_USED_FOR_4_GROUP_MEMBER = "__usedFor__";
	
	/**
	 * 群的ID。
	 * {@value}
	 */
	public static final String KEY_GID_4_GROUP_MEMBER = "__gid__";
	
	/**
	 * 是否群主.
	 * {@value}
	 */
	public static final String KEY_IS_GROUP_OWNER_4_GROUP_MEMBER = "__isGroupOwner__";
	
	/**
	 * 默认选中的群成员的uid。
	 * {@value}
	 */
	public static final String KEY_DEFAULT_SELECTED_UID_4_GROUP_MEMBER =
		"__defaultSelectedUid__";
	
	//////////////////////////////////////////////////GroupChatting//////////////////////////////////////////////////////////////////
	public static Intent getGroupChattingIntent(Context context, String gid, String gname) {
		Intent intent = new Intent(context, GroupChattingActivity.class);
		intent.putExtra(ActivityIntents.KEY_GID_4_GROUP_CHAT, gid);
		intent.putExtra(ActivityIntents.KEY_GNAME_4_GROUP_CHAT, gname);
		// CLEAR_TOP makes a request for a group chat reuse an existing GroupChattingActivity in
		// the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static ArrayList parseGroupChattingArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		// Index 0 is the gid and index 1 the group name. Both were put as String, so they come
		// back as String or null.
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_GID_4_GROUP_CHAT));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_GNAME_4_GROUP_CHAT));
		return result;
	}
	
	/**
	 * Holds the same "__gid__" literal as the group-member and target-choose gid keys.
	 */
	public static final String KEY_GID_4_GROUP_CHAT = "__gid__";
	
	public static final String KEY_GNAME_4_GROUP_CHAT = "__gname__";
	
	//////////////////////////////////////////////////GiftsHistory//////////////////////////////////////////////////////////////////
	public static Intent getGiftsHistoryIntent(Activity context, String localUserUid, String giftIdent) {
		Intent intent = new Intent(context, GiftsHistoryActivity.class);
		// Both values are Strings under "__local_uid__" and "__gift_ident__". The parser returns
		// them at indexes 0 and 1.
		intent.putExtra(ActivityIntents.KEY_UID_4_GIFTS_HISTORY, localUserUid);
		intent.putExtra(ActivityIntents.KEY_GIFT_IDENT_4_GIFTS_HISTORY, giftIdent);
		return intent;
	}
	
	public static ArrayList parseGiftsHistoryArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getStringExtra(ActivityIntents.KEY_UID_4_GIFTS_HISTORY));
		result.add(intent.getStringExtra(ActivityIntents.KEY_GIFT_IDENT_4_GIFTS_HISTORY));
		return result;
	}
	
	public static final String KEY_UID_4_GIFTS_HISTORY = "__local_uid__";
	
	public static final String KEY_GIFT_IDENT_4_GIFTS_HISTORY = "__gift_ident__";
	
	////////////////////////////////////////////////////////GroupInfo///////////////////////////////////////////
	public static Intent getGroupInfoIntent(Context context, GroupEntity groupInfo) {
		Intent intent = new Intent(context, GroupInfoActivity.class);
		// The whole GroupEntity is put under one key. parseGroupInfoArgs returns it at index 0 for
		// the caller to cast.
		intent.putExtra(ActivityIntents.KEY_GROUP_INFO_4_GROUP_INFO, groupInfo);
		return intent;
	}
	
	public static ArrayList parseGroupInfoArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_GROUP_INFO_4_GROUP_INFO));
		return result;
	}
	
	public static final String KEY_GROUP_INFO_4_GROUP_INFO = "__groupInfo__";
	
	///////////////////////////////////////////////////////MainActivity//////////////////////////////////////////
	public static Intent getMainActivityIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP returns to an existing MainActivity in the task, clearing the screens stacked
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	///////////////////////////////////////////////////////Moments//////////////////////////////////////////
	public static Intent getMomentsInteractionNotificationIntent(Context context) {
		// Delegates to the activity's own factory, so the extras it sets are defined in
		// MomentsInteractionNotificationActivity, not by keys in this class.
		return MomentsInteractionNotificationActivity.createIntent(context);
	}

	public static Intent getMomentsPostDetailIntent(Context context, MomentItem momentItem) {
		Intent intent = new Intent(context, MomentsPostDetailActivity.class);
		// The moment is turned into a JSON string with MomentJson and stored under a literal key.
		// The intent therefore carries only a String, not the MomentItem object.
		intent.putExtra("moment_item_json", MomentJson.toJson(momentItem));
		return intent;
	}

	public static Intent getMomentsUserProfileIntent(Context context, String targetUid, String targetNickname, String targetAvatar) {
		Intent intent = new Intent(context, MomentsUserProfileActivity.class);
		// Three literal String keys; no parser in this class reads them.
		intent.putExtra("target_uid", targetUid);
		intent.putExtra("target_nickname", targetNickname);
		intent.putExtra("target_avatar", targetAvatar);
		return intent;
	}

	///////////////////////////////////////////////////////PcLogin//////////////////////////////////////////
	public static Intent getPcLoginConfirmIntent(Context context, String qrcode) {
		Intent intent = new Intent(context, PcLoginConfirmActivity.class);
		// A null qrcode is stored as an empty string, so the extra is always present on this
		// intent.
		intent.putExtra("__pc_login_qrcode__", qrcode == null ? "" : qrcode);
		return intent;
	}

	///////////////////////////////////////////////////////LoginActivity//////////////////////////////////////////
	public static UserRegisterDTO parseUserRegisterDto(Intent intent) {
		// Returns null when the extra is absent. The cast throws only if another type was stored
		// under this key.
		return (UserRegisterDTO) intent.getSerializableExtra(ActivityIntents.KEY_USER_REGISTER_DTO);
	}
	
	public static final String KEY_USER_REGISTER_DTO = "__UserRegisterDTO__";
	
	///////////////////////////////////////////////////////FriendInfo//////////////////////////////////////////
	public static Intent getFriendInfoIntent(Context context, UserEntity friendInfo) {
		Intent intent = new Intent(context, FriendInfoActivity.class);
		intent.putExtra(ActivityIntents.KEY_FRIEND_INFO_4_FRIEND_INFO, friendInfo);
		// CLEAR_TOP reuses an existing FriendInfoActivity in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static ArrayList parseFriendInfoArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_FRIEND_INFO_4_FRIEND_INFO));
		return result;
	}
	
	/**
	 * Holds the same "__friendInfo__" literal as KEY_FRIEND_INFO_4_FRIEND_REQ_PROCESS. The two
	 * keys belong to different target screens.
	 */
	public static final String KEY_FRIEND_INFO_4_FRIEND_INFO = "__friendInfo__";
	
	///////////////////////////////////////////////////////FindFriendResult//////////////////////////////////////////
	public static Intent getFindFriendResultIntent(Activity context, String onlineStatus, String male) {
		Intent intent = new Intent(context, FindFriendResultActivity2.class);
		// Both filters are passed as Strings, not as booleans or ints. The parser returns them at
		// indexes 0 and 1 as String or null.
		intent.putExtra(ActivityIntents.KEY_ONLINE_STATUS_4_FIND_FRIEND_RESULT, onlineStatus);
		intent.putExtra(ActivityIntents.KEY_MALE_4_FIND_FRIEND_RESULT, male);
		return intent;
	}
	
	public static ArrayList parseFindFriendResultArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_ONLINE_STATUS_4_FIND_FRIEND_RESULT));
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_MALE_4_FIND_FRIEND_RESULT));
		return result;
	}
	
	public static final String KEY_ONLINE_STATUS_4_FIND_FRIEND_RESULT = "__onlineStatus__";
	
	public static final String KEY_MALE_4_FIND_FRIEND_RESULT = "__male__";
	
	///////////////////////////////////////////////////////FriendReqProcess//////////////////////////////////////////
	public static Intent getFriendReqProcessIntent(Context context, UserEntity requestUser) {
		Intent intent = new Intent(context, FriendReqProcessActivity.class);
		intent.putExtra(ActivityIntents.KEY_FRIEND_INFO_4_FRIEND_REQ_PROCESS, requestUser);
		// CLEAR_TOP reuses an existing FriendReqProcessActivity in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static ArrayList parseFriendReqProcessArgs(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		// Index 0 holds the requesting user as stored by getFriendReqProcessIntent, or null.
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_FRIEND_INFO_4_FRIEND_REQ_PROCESS));
		return result;
	}
	
	public static final String KEY_FRIEND_INFO_4_FRIEND_REQ_PROCESS = "__friendInfo__";
	
	///////////////////////////////////////////////////////FriendRemarkEdit//////////////////////////////////////////
	public static Intent getFriendRemarkEditIntent(Context context, String friendUid) {
		Intent intent = new Intent(context, FriendRemarkEditActivity.class);
		intent.putExtra(ActivityIntents.KEY_FRIEND_UID_4_FRIEND_REMARK_EDIT, friendUid);
		return intent;
	}
	
	public static ArrayList parseFriendUidForRemarkEdit(Intent intent) {
		ArrayList<Object> result = new ArrayList<>();
		// Index 0 is the friend uid, read with getSerializableExtra; it was put as a String, so it
		// is String or null.
		result.add(intent.getSerializableExtra(ActivityIntents.KEY_FRIEND_UID_4_FRIEND_REMARK_EDIT));
		return result;
	}
	
	public static final String KEY_FRIEND_UID_4_FRIEND_REMARK_EDIT = "__friend_uid__";
	
	public static Intent getFindFriendFormIntent(Activity context) {
		return new Intent(context, FindFriendFormActivity.class);
	}

	//////////////////////////////////////////////////////Other names the callers use////////////////////////////////////
	/** The group chat plus menu's "short video" entry (request 1006). */
	public static Intent buildScanIntent(Context context) {
		// Returns exactly the short-video record intent, including its save-directory extra.
		return getShortVideoRecordIntent(context);
	}

	/** The QR scan screen, started for result 1018. */
	public static Intent createCameraScanIntent(Context context) {
		// Same intent as getQrCodeScanIntent, with only the CLEAR_TOP flag set.
		return getQrCodeScanIntent(context);
	}

	/** Own "add me" QR card. */
	public static Intent createMyQrCodeIntent(Context context) {
		// May return null when no local user is available, exactly like getAddUserQrIntent.
		return getAddUserQrIntent(context);
	}

	public static Intent createPcLoginIntent(Context context, String qrcode) {
		// A null qrcode becomes an empty string inside the delegated builder.
		return getPcLoginConfirmIntent(context, qrcode);
	}

	/** Joining a group from a scanned join_group code. */
	public static Intent createGroupChatIntent(Context context, String msg, int from) {
		// Produces the same JoinGroupActivity intent as buildContactCardIntent. The from value
		// passed in is what parseJoinGroupArgs exposes at index 1.
		return getJoinGroupIntent(context, msg, from);
	}

	/** Joining a group from a group card in a chat. */
	public static Intent buildContactCardIntent(Context context, String msg, int from) {
		// Same delegation as createGroupChatIntent; only the caller's from value differs.
		return getJoinGroupIntent(context, msg, from);
	}

	/** Result handed back to the login screen after registering: the new uid and password. */
	public static Intent createLoginResultIntent(Activity context, String loginUid, String loginPassword) {
		// The uid and password go under KEY_LOGIN_USER_NAME and KEY_LOGIN_PASSWORD.
		return getLoginIntent(context, loginUid, loginPassword);
	}

	public static Intent buildFileViewIntent(Context context, String fileName, String dir,
			String md5, long fileLength, boolean canDownload) {
		// Pure delegation with the same argument order; parseBigFileViewerArgs reads the result.
		return getBigFileViewerIntent(context, fileName, dir, md5, fileLength, canDownload);
	}

	public static Intent buildMemberChooserIntent(Context context, int usedFor, String gid,
			boolean isGroupOwner, String defaultSelectedUid) {
		// Pure delegation; parseGroupMemberArgs reads the result.
		return getGroupMemberIntent(context, usedFor, gid, isGroupOwner, defaultSelectedUid);
	}

	public static Intent buildTargetChooserIntent(Context context, int supportedTargetSource,
			TargetSourceFilter4LatestChatting targetSourceFilterLatestChatting,
			TargetSourceFilter4Friend targetSourceFilterFriend,
			TargetSourceFilter4Group targetSourceFilterGroup,
			TargetSourceFilter4GroupMember targetSourceFilterGroupMember,
			Serializable extraObj, String gid) {
		// This alias never writes KEY_SHARED_FILES, so index 7 of parseTargetChooseArgs is null
		// for its intents.
		return getTargetChooseIntent(context, supportedTargetSource, targetSourceFilterLatestChatting,
				targetSourceFilterFriend, targetSourceFilterGroup, targetSourceFilterGroupMember, extraObj, gid);
	}

	public static Intent getMomentsNotificationIntent(Context context) {
		// Same intent as getMomentsInteractionNotificationIntent, built by the activity's factory.
		return getMomentsInteractionNotificationIntent(context);
	}

	public static Intent getMomentDetailIntent(Context context, MomentItem momentItem) {
		// getMomentDetailIntent and getPostDetailIntent both yield the MomentItem JSON intent for
		// MomentsPostDetailActivity.
		return getMomentsPostDetailIntent(context, momentItem);
	}

	public static Intent getPostDetailIntent(Context context, MomentItem momentItem) {
		return getMomentsPostDetailIntent(context, momentItem);
	}

	public static ArrayList parseChatIntent(Intent intent) {
		// Returns the group chat parse: index 0 is the gid and index 1 the group name.
		return parseGroupChattingArgs(intent);
	}

	public static ArrayList parseFriendUidArgs(Intent intent) {
		// Returns the remark-edit parse, with the friend uid at index 0.
		return parseFriendUidForRemarkEdit(intent);
	}

	public static String parseFriendUidForInit(Intent intent) {
		// Reads KEY_FRIEND_UID_FOR_INIT, the key written by getVideoCallComeIntent.
		return parseFriendUidForInitArgs(intent);
	}
}
