/*
 * Builds chat Message objects for every supported message type and turns stored message content
 * into a short preview text for the chat list. Each type has an incoming factory and usually an
 * outgoing one. Incoming factories take the peer ids and the send time. Outgoing factories fill in
 * the logged-in user, the current time and a protocol fingerprint, and most serialize a meta
 * object to JSON with Gson. The two prepareChatMessageData methods map a numeric MsgType and its
 * stored content string to the right factory, and parseMessageContentPreview reads that same
 * content back for display, so every factory's content format has to parse again in the matching
 * preview branch.
 */
package com.selsatec.chat.logic.chat_root.model;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.AppUtils;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.text.MessageFormat;

import app.filesend.ChatFilePaths;

import app.shortvideo.VideoFileUtils;

import app.account.AccountService;

import app.util.StringUtils;

/**
 * Has no fields and every member is static, so the class keeps no state between calls; anything
 * beyond the arguments comes from AccountService, MyApplication and the system clock at the moment
 * of the call.
 */
public class MessageExt {

    // 自动删除消息
    public static Message createChatMsgEntity_INCOME_AUTO_DELETE(String from, String to, AutoClearMessageData autoClearMessageData, long msgTime) {
        // This msgTime rule is shared by every incoming factory: any value of zero or below is
        // replaced by AppUtils.currentTimeMillis(), so msgTime 0 or -1 stamps the message with the
        // time it was built, while msgTime 1500 is kept as 1500.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(autoClearMessageData), MsgType.TM_TYPE_AUTO_CLEAR_MSG);
    }

    // 自动删除消息
    public static Message createChatMsgEntity_OUTGO_AUTO_DELETE(AutoClearMessageData autoClearMessageData, String fingerPrint) {
        // Outgoing factories all use this shape: the sender is the current user id, and the second
        // constructor argument, which incoming factories fill with the recipient, gets the
        // localized text_me string.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(autoClearMessageData), MsgType.TM_TYPE_AUTO_CLEAR_MSG);
        // The factory does not create a fingerprint; it stores whatever the caller passes, and
        // every outgoing factory ends with this same call.
        sumEntity.setFingerPrintOfProtocal(fingerPrint);
        return sumEntity;
    }

    /**
     * 构造名片消息实体
     */
    public static Message createChatMsgEntity_INCOME_CONTACT(String from, String to, ContactMeta contactMeta, long msgTime) {
        // The JSON written here is what the TYPE_CONTACT preview branch reads back with
        // ContactMeta.fromJSON, so ContactMeta fields must survive a Gson round trip.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(contactMeta), MsgType.TYPE_CONTACT);
    }

    /**
     * 构造名片消息实体
     */
    public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta contactMeta, String fingerPrint) {
        // prepareChatMessageData_outgoing also reaches this method, after parsing the stored
        // content back into a ContactMeta.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(contactMeta), MsgType.TYPE_CONTACT);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);
        return sumEntity;
    }

    /**
     * 构造“删除消息” 收消息
     */
    public static Message createChatMsgEntity_INCOME_DELETE(String from, String to, DeleteMessageData deleteMessageData, long msgTime) {
        // The preview for TM_TYPE_CLEAR_MSG is always an empty string, so this message never shows
        // text in the chat list.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(deleteMessageData), MsgType.TM_TYPE_CLEAR_MSG);
    }

    /**
     * 构造“删除消息”发消息
     */
    public static Message createChatMsgEntity_OUTGO_DELETE(DeleteMessageData deleteMessageData, String fingerPrint) {
        // Reached from prepareChatMessageData_outgoing for TM_TYPE_CLEAR_MSG after
        // DeleteMessageData.fromJSON.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(deleteMessageData), MsgType.TM_TYPE_CLEAR_MSG);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * TYPE_DEL_FRIEND has no incoming factory here and neither prepare method dispatches it, so
     * callers must call this method directly.
     */
    public static Message createChatMsgEntity_OUTGO_DEL_Friend(DelFriendData delFriendData, String fingerPrint) {
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(delFriendData), MsgType.TYPE_DEL_FRIEND);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }


    /**
     * 构造“删除会话”发消息
     */
    public static Message createChatMsgEntity_OUTGO_DEL_CONVERSATION(DelConversationData delConversationData, String fingerPrint) {
        // Like the friend-deletion factory, TYPE_DEL_CONVERSATION is built only by direct calls;
        // neither dispatcher names this type.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(delConversationData), MsgType.TYPE_DEL_CONVERSATION);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造“编辑消息” 收消息
     */
    public static Message createChatMsgEntity_INCOME_EDIT(String from, String to, EditMessageData editMessageData, long msgTime) {
        // For TYPE_EDIT the preview shows getEditedContent() of the parsed EditMessageData instead
        // of the raw JSON.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(editMessageData), MsgType.TYPE_EDIT);
    }

    /**
     * 构造“编辑消息”发消息
     */
    public static Message createChatMsgEntity_OUTGO_EDIT(EditMessageData editMessageData, String fingerPrint) {
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(editMessageData), MsgType.TYPE_EDIT);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造位置消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_LOCATION(String from, String to, LocationMeta locationMeta, long msgTime) {
        // The preview for this type appends the location title after the bracketed label only when
        // the title is not empty.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(locationMeta), MsgType.TYPE_LOCATION);
    }

    /**
     * 构造位置消息发消息
     */
    public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta locationMeta, String fingerPrint) {
        // Built from stored content by prepareChatMessageData_outgoing via LocationMeta.fromJSON.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(locationMeta), MsgType.TYPE_LOCATION);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * Both dispatchers pass a new empty LocationSharingMeta when parsing returns null, so this
     * factory gets a non-null object on those paths.
     */
    public static Message createChatMsgEntity_INCOME_LOCATION_SHARE(String from, String to, LocationSharingMeta locationMeta, long msgTime) {
        // The preview for TM_TYPE_LOCATION_SHARE is a fixed resource string and does not read this
        // JSON.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(locationMeta), MsgType.TM_TYPE_LOCATION_SHARE);
    }

    public static Message createChatMsgEntity_OUTGO_LOCATION_SHARE(LocationSharingMeta locationMeta, String fingerPrint) {
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(locationMeta), MsgType.TM_TYPE_LOCATION_SHARE);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造位置共享更新消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_LOCATION_SHARE_UPDATING(String from, String to, LocationSharingDataMeta locationMeta, long msgTime) {
        // TM_TYPE_LOCATION_SHARE_UPDATEING previews as an empty string, so these updates add no
        // chat-list text.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(locationMeta), MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING);
    }

    /**
     * 构造位置共享更新消息发消息
     */
    public static Message createChatMsgEntity_OUTGO_LOCATION_SHARE_UPDATING(LocationSharingDataMeta locationMeta, String fingerPrint) {
        // As with the other sharing types, the outgoing dispatcher swaps a null parse result for a
        // new LocationSharingDataMeta before calling this.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(locationMeta), MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造位置共享结束消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_LOCATION_SHARING_END(String from, String to, LocationSharingEndMeta locationSharingEndMeta, long msgTime) {
        // The end-of-sharing preview is the fixed live_location_sharing_ended string, whatever
        // this JSON holds.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(locationSharingEndMeta), MsgType.TM_TYPE_LOCATION_SHARE_END);
    }

    /**
     * 构造位置共享结束消息发消息
     */
    public static Message createChatMsgEntity_OUTGO_LOCATION_SHARING_END(LocationSharingEndMeta locationSharingEndMeta, String fingerPrint) {
        // This one takes the sender id from getLoginInfo().getLoginUserId(), not
        // getCurrentUserId(); the voip-record and group voip-record factories do the same.
        Message sumEntity = new Message(AccountService.getInstance().getLoginInfo().getLoginUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(locationSharingEndMeta), MsgType.TM_TYPE_LOCATION_SHARE_END);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造音视频通话记录消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_VOIPRECORD(String from, String to, VoipRecordMeta voipRecordMeta, long msgTime) {
        // The JSON here feeds the TYPE_VOIP$RECORD preview, which reads voipType, recordType and
        // duration from it.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(voipRecordMeta), MsgType.TYPE_VOIP$RECORD);
    }

    /**
     * 构造音视频通话记录消息发消息
     */
    public static Message createChatMsgEntity_OUTGO_VOIPRECORD(VoipRecordMeta voipRecordMeta, String fingerPrint) {
        // Sender id comes through the login info, as in the location-sharing end factory.
        Message sumEntity = new Message(AccountService.getInstance().getLoginInfo().getLoginUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(voipRecordMeta), MsgType.TYPE_VOIP$RECORD);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造富文本消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_RICHTEXT(String from, String to, RichTextMessageData richTextMessageData, long msgTime) {
        // The rich-text meta is parsed with RichTextMessageData.fromJson (lower-case "son"),
        // unlike the fromJSON used by the other meta types.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(richTextMessageData), MsgType.TYPE_RICHTEXT);
    }

    /**
     * 构造富文本消息发消息
     */
    public static Message createChatMsgEntity_OUTGO_RICHTEXT(RichTextMessageData richTextMessageData, String fingerPrint) {
        // Reached from prepareChatMessageData_outgoing for TYPE_RICHTEXT.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(richTextMessageData), MsgType.TYPE_RICHTEXT);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造群聊语音/视频消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_GROUP_VOIP_RECORD(String from, String to, GroupVoipRecordMeta groupVoipRecordMeta, long msgTime) {
        // The preview compares this record's user id with the current user to choose between "me"
        // and the recorded nickname.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(groupVoipRecordMeta), MsgType.TM_TYPE_GROUP_VOIP_RECORD);
    }

    /**
     * 构造群聊语音/视频消息 发消息
     */
    public static Message createChatMsgEntity_OUTGO_GROUP_VOIP_RECORD(GroupVoipRecordMeta groupVoipRecordMeta, String fingerPrint) {
        // Sender id is read from the login info here as well.
        Message sumEntity = new Message(AccountService.getInstance().getLoginInfo().getLoginUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(groupVoipRecordMeta), MsgType.TM_TYPE_GROUP_VOIP_RECORD);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造红包消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_REDENVELOPE(String from, String to, RedEnvelopeMeta redEnvelopeMeta, long msgTime) {
        // The red-envelope preview is a fixed label; the content is parsed there, but the result
        // is not used.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(redEnvelopeMeta), MsgType.TYPE_REDENVOLOPE);
    }

    /**
     * 构造红包消息 发消息
     */
    public static Message createChatMsgEntity_OUTGO_REDENVELOPE(RedEnvelopeMeta redEnvelopeMeta, String fingerPrint) {
        // Used for both direct sends and rebuilds from stored content in the outgoing dispatcher.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(redEnvelopeMeta), MsgType.TYPE_REDENVOLOPE);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    public static Message createChatMsgEntity_INCOME_REVOKE(String from, String revokeContent, long msgTime) {
        // Unlike the others, the recipient is always the empty string and the content is stored as
        // given, without JSON encoding. The type is always TM_TYPE_MULTI_DELETION, even when the
        // caller dispatched TYPE_REVOKE.
        return new Message(from, "", (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), revokeContent, MsgType.TM_TYPE_MULTI_DELETION);
    }

    /**
     * Produces the one-line revoke notice shown in place of a revoked message: an empty string
     * without a Context, the default notice without metadata, and otherwise a formatted sentence
     * naming who revoked and, when different, whose message it was.
     */
    public static String getMessageContentPreviewForRevoked(Context ctx, RevokedMeta revokedMeta) {
        if (ctx == null) {
            return "";
        }

        // Kept as the result when revokedMeta is null; the branch below replaces it whenever
        // metadata exists.
        String previewStr = ctx.getString(R.string.chat_message_revoked_by_default);

        if (revokedMeta != null) {
            String revokeUserId = revokedMeta.getUid();
            String revokeNickName = revokedMeta.getNickName();

            String revokeTargetUserId = revokedMeta.getBeUid();
            String revokeTargetNickName = revokedMeta.getBeNickName();

            // The logged-in user can be null; both expressions below check for that, and a null
            // user means the names are always the quoted nicknames.
            UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();

            // The first argument is "你" when the revoker is the logged-in user, otherwise the
            // revoker's nickname in double quotes followed by a space. For example, with revoker
            // uid u1 and nickname Nick while someone else is logged in, line1 becomes "\"Nick\" ".
            String line1 = (loginUser != null && revokeUserId != null && revokeUserId.equals(loginUser.getUser_uid()) ? "你" : ("\"" + revokeNickName + "\" "));
            // The second argument stays empty when either uid is missing or when a user revoked
            // their own message (same uid). Otherwise it is "你的" if the target is the logged-in
            // user, or the quoted target nickname with "的". For example, revoker u1 and target u2
            // with a different user logged in, target nickname Ann, gives " \"Ann\" 的".
            String line2 = (revokeTargetUserId != null && revokeUserId != null && (!revokeTargetUserId.equals(revokeUserId)) ? (loginUser != null && revokeTargetUserId.equals(loginUser.getUser_uid()) ? "你的" : " \"" + revokeTargetNickName + "\" 的") : "");
            // MessageFormat puts line1 into {0} and line2 into {1} of the resource pattern, so the
            // pattern decides where and whether each part appears.
            previewStr = MessageFormat.format(ctx.getString(R.string.chat_message_revoked_by_other_for_someone), line1, line2);
        }

        return previewStr;
    }

    /**
     * Maps a message type and its stored content to chat-list preview text. Some types get a fixed
     * resource label, others read fields parsed from the JSON content, some are hidden with an
     * empty string, and unknown types show the raw content.
     */
    public static String parseMessageContentPreview(Context ctx, String content, int messageType) {
        if (ctx == null) {
            return "";
        }

        // With null turned into the empty string, the TYPE_TEXT branch and the final fallback
        // never return null from here.
        if (content == null) {
            content = "";
        }

        // Each test compares against one MsgType constant and the first match returns, so the
        // order only matters for readability; a type not listed drops through to the final return.
        if (messageType == MsgType.TM_TYPE_LOCATION_SHARE_END) {
            return ctx.getString(R.string.live_location_sharing_ended);
        } else if (messageType == MsgType.TM_TYPE_LOCATION_SHARE) {
            return ctx.getString(R.string.chat_list_preview_location_sharing);
        } else if (messageType == MsgType.TYPE_TEXT) {
            // 文本消息
            return content;
        } else if (messageType == MsgType.TYPE_IMAGE) {
            // 图片消息
            return "[" + ctx.getString(R.string.general_image_desc) + "]";
        } else if (messageType == MsgType.TYPE_VOICE) {
            // 语音消息
            String voiceTitle = "[" + ctx.getString(R.string.general_voice_desc) + "]";
            // The duration comes from VoiceMeta, which accepts the stored content format; a
            // 5-second clip renders as the bracketed voice label followed by " 5''".
            int sec = VoiceMeta.resolveDurationSecForUi(content);
            return voiceTitle + " " + sec + "''";
        } else if (messageType == MsgType.TYPE_GIFT$SEND) {
            // 礼物消息（冲送）
            return "[" + ctx.getString(R.string.general_gift_send_desc) + "]";
        } else if (messageType == MsgType.TYPE_GIFT$GET) {
            // 礼物消息（领取）
            return "[" + ctx.getString(R.string.general_gift_get_desc) + "]";
        } else if (messageType == MsgType.TYPE_FILE) {
            // 大文件消息
            FileMeta fileMeta = FileMeta.fromJSON(content);
            // The displayed name prefers the name with the UUID prefix stripped, falls back to the
            // raw file name when stripping gives null, and is left off entirely when the content
            // does not parse into a FileMeta.
            String fileName = null;
            if (fileMeta != null) {
                fileName = ChatFilePaths.stripUuidPrefix(fileMeta.getFileName());
            }
            if (fileName == null && fileMeta != null) {
                fileName = fileMeta.getFileName();
            }
            return "[" + ctx.getString(R.string.general_bigfile_desc)
                    + "]" + (fileMeta != null ? (" " + fileName) : "");
        } else if (messageType == MsgType.TYPE_SHORTVIDEO) {
            // 短视频消息
            return "[" + ctx.getString(R.string.general_shortvideo_desc) + "]";
        } else if (messageType == MsgType.TYPE_CONTACT) {
            // 名片消息
            ContactMeta contactMeta = ContactMeta.fromJSON(content);
            // Only ContactMeta.TYPE_USER picks the user-card label; any other type value shows the
            // group-card label.
            return "[" + (contactMeta.getType() == ContactMeta.TYPE_USER ? ctx.getString(R.string.general_card_user_desc) : ctx.getString(R.string.general_card_group_desc)) + "]";
        } else if (messageType == MsgType.TYPE_LOCATION) {
            // 位置消息
            LocationMeta locationMeta = LocationMeta.fromJSON(content);
            String titleSuffix = "";
            // The title is appended after a space only when StringUtils.isEmpty(title, true) is
            // false; otherwise the preview is just the bracketed location label.
            if (locationMeta != null && !StringUtils.isEmpty(locationMeta.getLocationTitle(), true)) {
                titleSuffix = " " + locationMeta.getLocationTitle();
            }
            return ("[" + ctx.getString(R.string.general_location_desc) + "]" + titleSuffix);
        } else if (messageType == MsgType.TYPE_VOIP$RECORD) {
            // 音视频记录消息
            VoipRecordMeta voipRecordMeta = VoipRecordMeta.fromJSON(content);
            String tipFir;
            // A voipType of 0 picks the voice label; every other value, not just one video code,
            // picks the video label.
            if (voipRecordMeta.getVoipType() == 0) {
                tipFir = ctx.getResources().getString(R.string.general_voip_voice_desc);
            } else {
                tipFir = ctx.getResources().getString(R.string.general_voip_video_desc);
            }
            String tipSec = "";
            // Record types 0, 1 and 2 map to the cancel, reject and timeout strings and 3 to a
            // duration string; any other value leaves tipSec empty, so only the bracketed voice or
            // video label is shown.
            int recordType = voipRecordMeta.getRecordType();
            if (recordType == 0) {
                tipSec = ctx.getResources().getString(R.string.voip_record_cancel_common);
            } else if (recordType == 1) {
                tipSec = ctx.getResources().getString(R.string.voip_record_reject_common);
            } else if (recordType == 2) {
                tipSec = ctx.getResources().getString(R.string.voip_record_timeout2_common);
            } else if (recordType == 3) {
                // A positive duration is formatted by TimeToolKit.getMMSSFromSS and placed into
                // the duration pattern; zero or negative durations use the fixed "00:00" instead.
                if (voipRecordMeta.getDuration() > 0) {
                    String tipTem = ctx.getResources().getString(R.string.voip_video_duration_common);
                    tipSec = MessageFormat.format(tipTem, TimeToolKit.getMMSSFromSS(voipRecordMeta.getDuration()));
                } else {
                    String tipTem = ctx.getResources().getString(R.string.voip_video_duration_common);
                    tipSec = MessageFormat.format(tipTem, "00:00");
                }
            }
            return ("[" + tipFir + "]" + (tipSec != null ? tipSec : ""));
        } else if (messageType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
            // “自动删除消息”的显示内容
            AutoClearMessageData contentObj = AutoClearMessageData.fromJSON(content);
            // The auto-clear notice text comes from the parsed data object, not from a resource
            // string.
            return contentObj.getNotificationContent();
        } else if (messageType == MsgType.TYPE_REVOKE || messageType == MsgType.TM_TYPE_MULTI_DELETION) {
            // “撤销”消息的显示内容
            return "";
        } else if (messageType == MsgType.TYPE_SEND) {
            // SendMeta 消息的显示内容
            SendMeta.fromJSON(content);
            return "[" + ctx.getString(R.string.send_message_preview) + "]";
        } else if (messageType == MsgType.TYPE_REDENVOLOPE) {
            // “红包”消息的显示内容
            RedEnvelopeMeta.fromJSON(content);

            return "[" + ctx.getString(R.string.red_envelope_message_preview) + "]";
        } else if (messageType == MsgType.TYPE_EDIT) {
            // “编辑消息”的显示内容
            EditMessageData contentObj = EditMessageData.fromJSON(content);
            // An edit message previews as its new text, read from the parsed EditMessageData.
            return contentObj.getEditedContent();
        } else if (messageType == MsgType.TM_TYPE_CLEAR_MSG) {
            // “删除消息”的显示内容：禁止显示
            return "";
        } else if (messageType == MsgType.TYPE_RICHTEXT) {
            // “富文本消息”的显示内容
            RichTextMessageData richTextMessageData = RichTextMessageData.fromJson(content);
            // Rich-text messages preview as their title only, not their body.
            return richTextMessageData.getMessageTitle();
        } else if (messageType == MsgType.TM_TYPE_GROUP_VOIP_RECORD) {
            // “群聊语音/视频消息”的显示内容
            GroupVoipRecordMeta groupVoipRecordMeta = GroupVoipRecordMeta.fromJSON(content);
            if (groupVoipRecordMeta != null) {
                // Decides whether the recorded actor is the current user; when true the text_me
                // string stands in for the name in every branch below.
                boolean isMySelf = AccountService.getInstance().getCurrentUserId().equals(groupVoipRecordMeta.getRecordUserId());
                // recordType: 0=发起, 1=未响应, 2=拒绝, 3=忙线, 10=结束
                int recordType = groupVoipRecordMeta.getRecordType();

                // For someone else, the nickname is used when present, and the raw record user id
                // when it is null.
                if (recordType == GroupVoipRecordMeta.RECORD_TYPE_STARTED) {
                    // 发起
                    return MessageFormat.format(ctx.getResources().getString(R.string.group_call_started), isMySelf ? ctx.getResources().getString(R.string.text_me) : (groupVoipRecordMeta.getRecordNickname() != null ? groupVoipRecordMeta.getRecordNickname() : groupVoipRecordMeta.getRecordUserId()));
                } else if (recordType == GroupVoipRecordMeta.RECORD_TYPE_NO_RESPONSE) {
                    // 未响应
                    return MessageFormat.format(ctx.getResources().getString(R.string.group_call_no_response), isMySelf ? ctx.getResources().getString(R.string.text_me) : (groupVoipRecordMeta.getRecordNickname() != null ? groupVoipRecordMeta.getRecordNickname() : groupVoipRecordMeta.getRecordUserId()));
                } else if (recordType == GroupVoipRecordMeta.RECORD_TYPE_REJECTED) {
                    // 拒绝
                    return MessageFormat.format(ctx.getResources().getString(R.string.group_call_rejected), isMySelf ? ctx.getResources().getString(R.string.text_me) : (groupVoipRecordMeta.getRecordNickname() != null ? groupVoipRecordMeta.getRecordNickname() : groupVoipRecordMeta.getRecordUserId()));
                } else if (recordType == GroupVoipRecordMeta.RECORD_TYPE_BUSY) {
                    // 忙线
                    return MessageFormat.format(ctx.getResources().getString(R.string.group_call_busy), isMySelf ? ctx.getResources().getString(R.string.text_me) : (groupVoipRecordMeta.getRecordNickname() != null ? groupVoipRecordMeta.getRecordNickname() : groupVoipRecordMeta.getRecordUserId()));
                } else if (recordType != GroupVoipRecordMeta.RECORD_TYPE_ENDED) {
                    // Record types other than the four handled above and RECORD_TYPE_ENDED give an
                    // empty preview; ENDED, and a null meta, fall through to the ended string
                    // below.
                    return "";
                }
            }
            // 结束，或无法解析记录
            return ctx.getResources().getString(R.string.group_call_ended);
        } else if (messageType == MsgType.TM_TYPE_MULTI_DELETIONS || messageType == MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING) {
            // 不显示预览内容
            return "";
        } else if (messageType == MsgType.TYPE_LOTTIE) {
            // “LOTTIE”消息的显示内容
            return LottieMeta.fromJSON(content).getLottieDisplayName();
        }

        // Types with no branch, such as system info, show their stored content unchanged.
        return content;
    }

    /**
     * Rebuilds an outgoing Message from a stored type and content, for example to send it again.
     * Each JSON-based type is parsed into its meta and passed to the matching factory, which
     * serializes it again and stamps a new current time and the given fingerprint.
     */
    public static Message prepareChatMessageData_outgoing(int mType, String messageContent, String fingerPrint) {
        if (mType == MsgType.TYPE_IMAGE) {
            return createChatMsgEntity_OUTGO_IMAGE(ImageMeta.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_FILE) {
            return createChatMsgEntity_OUTGO_FILE(FileMeta.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_SHORTVIDEO) {
            return createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_VOICE) {
            // Voice content goes through VoiceMeta.normalizeToJsonStorage instead of being parsed
            // into a meta here, so stored voice content in any form that method accepts becomes
            // JSON again.
            return createChatMsgEntity_OUTGO_VOICEFromStoredContent(messageContent, fingerPrint);
        } else if (mType == MsgType.TYPE_SEND) {
            return createChatMsgEntity_OUTGO_SEND(SendMeta.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_REDENVOLOPE) {
            return createChatMsgEntity_OUTGO_REDENVELOPE(RedEnvelopeMeta.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_CONTACT) {
            return createChatMsgEntity_OUTGO_CONTACT(ContactMeta.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_LOCATION) {
            return createChatMsgEntity_OUTGO_LOCATION(LocationMeta.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TM_TYPE_LOCATION_SHARE) {
            // A null parse result becomes an empty meta so the factory still serializes an object;
            // the same substitution is made for the updating and end-of-sharing types below.
            LocationSharingMeta m = LocationSharingMeta.fromJSON(messageContent);
            if (m == null) {
                m = new LocationSharingMeta();
            }
            return createChatMsgEntity_OUTGO_LOCATION_SHARE(m, fingerPrint);
        } else if (mType == MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING) {
            LocationSharingDataMeta m = LocationSharingDataMeta.fromJSON(messageContent);
            if (m == null) {
                m = new LocationSharingDataMeta();
            }
            return createChatMsgEntity_OUTGO_LOCATION_SHARE_UPDATING(m, fingerPrint);
        } else if (mType == MsgType.TM_TYPE_LOCATION_SHARE_END) {
            LocationSharingEndMeta m = LocationSharingEndMeta.fromJSON(messageContent);
            if (m == null) {
                m = new LocationSharingEndMeta();
            }
            return createChatMsgEntity_OUTGO_LOCATION_SHARING_END(m, fingerPrint);
        } else if (mType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
            return createChatMsgEntity_OUTGO_AUTO_DELETE(AutoClearMessageData.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_VOIP$RECORD) {
            return createChatMsgEntity_OUTGO_VOIPRECORD(VoipRecordMeta.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TM_TYPE_MULTI_DELETION) {
            // The multi-deletion content is stored as given, without parsing or JSON encoding, and
            // with the same sender, "me" slot, current time and fingerprint as the factories.
            Message revokeEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), messageContent, MsgType.TM_TYPE_MULTI_DELETION);
            revokeEntity.setFingerPrintOfProtocal(fingerPrint);
            return revokeEntity;
        } else if (mType == MsgType.TYPE_EDIT) {
            return createChatMsgEntity_OUTGO_EDIT(EditMessageData.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TM_TYPE_CLEAR_MSG) {
            return createChatMsgEntity_OUTGO_DELETE(DeleteMessageData.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_RICHTEXT) {
            return createChatMsgEntity_OUTGO_RICHTEXT(RichTextMessageData.fromJson(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_TEXT) {
            return createChatMsgEntity_OUTGO_TEXT(messageContent, fingerPrint);
        } else if (mType == MsgType.TM_TYPE_GROUP_VOIP_RECORD) {
            return createChatMsgEntity_OUTGO_GROUP_VOIP_RECORD(GroupVoipRecordMeta.fromJSON(messageContent), fingerPrint);
        } else if (mType == MsgType.TYPE_LOTTIE) {
            return createChatMsgEntity_OUTGO_LOTTIE(LottieMeta.fromJSON(messageContent), fingerPrint);
        }

        // Any type not matched above, including the gift types, system info and TYPE_REVOKE, is
        // rebuilt as a plain text message carrying the raw content.
        return createChatMsgEntity_OUTGO_TEXT(messageContent, fingerPrint);
    }

    /**
     * Incoming counterpart of the outgoing dispatcher: it picks the incoming factory for mType and
     * passes the peer ids and msgTime, which each factory replaces with the current time when it
     * is zero or below.
     */
    public static Message prepareChatMessageData_incoming(String from, String to, String messageContent, Context context, long msgTime, int mType) {
        if (mType == MsgType.TYPE_TEXT) {
            return createChatMsgEntity_INCOME_TEXT(from, to, messageContent, msgTime);
        } else if (mType == MsgType.TYPE_IMAGE) {
            return createChatMsgEntity_INCOME_IMAGE(from, to, ImageMeta.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TYPE_FILE) {
            return createChatMsgEntity_INCOME_FILE(from, to, FileMeta.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TYPE_SHORTVIDEO) {
            return createChatMsgEntity_INCOME_SHORTVIDEO(from, to, FileMeta.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TYPE_VOICE) {
            // The raw voice string is passed through and normalized to JSON inside the voice
            // factory.
            return createChatMsgEntity_INCOME_VOICE(from, to, messageContent, msgTime);
        } else if (mType == MsgType.TYPE_SEND) {
            return createChatMsgEntity_INCOME_SEND(from, to, SendMeta.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TYPE_REDENVOLOPE) {
            return createChatMsgEntity_INCOME_REDENVELOPE(from, to, RedEnvelopeMeta.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TYPE_GIFT$SEND) {
            // Gift content is a plain string and is stored as received, with no parsing.
            return createChatMsgEntity_INCOME_GIFT$FOR$SEND(from, to, messageContent, msgTime);
        } else if (mType == MsgType.TYPE_GIFT$GET) {
            return createChatMsgEntity_INCOME_GIFT$FOR$GET(from, to, messageContent, msgTime);
        } else if (mType == MsgType.TYPE_CONTACT) {
            return createChatMsgEntity_INCOME_CONTACT(from, to, ContactMeta.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TYPE_LOCATION) {
            return createChatMsgEntity_INCOME_LOCATION(from, to, LocationMeta.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TM_TYPE_LOCATION_SHARE) {
            LocationSharingMeta m = LocationSharingMeta.fromJSON(messageContent);
            if (m == null) {
                m = new LocationSharingMeta();
            }
            return createChatMsgEntity_INCOME_LOCATION_SHARE(from, to, m, msgTime);
        } else if (mType == MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING) {
            LocationSharingDataMeta m = LocationSharingDataMeta.fromJSON(messageContent);
            if (m == null) {
                m = new LocationSharingDataMeta();
            }
            return createChatMsgEntity_INCOME_LOCATION_SHARE_UPDATING(from, to, m, msgTime);
        } else if (mType == MsgType.TM_TYPE_LOCATION_SHARE_END) {
            LocationSharingEndMeta m = LocationSharingEndMeta.fromJSON(messageContent);
            if (m == null) {
                m = new LocationSharingEndMeta();
            }
            return createChatMsgEntity_INCOME_LOCATION_SHARING_END(from, to, m, msgTime);
        } else if (mType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
            return createChatMsgEntity_INCOME_AUTO_DELETE(from, to, AutoClearMessageData.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TYPE_VOIP$RECORD) {
            return createChatMsgEntity_INCOME_VOIPRECORD(from, to, VoipRecordMeta.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TYPE_EDIT) {
            return createChatMsgEntity_INCOME_EDIT(from, to, EditMessageData.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TM_TYPE_CLEAR_MSG) {
            return createChatMsgEntity_INCOME_DELETE(from, to, DeleteMessageData.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TYPE_RICHTEXT) {
            return createChatMsgEntity_INCOME_RICHTEXT(from, to, RichTextMessageData.fromJson(messageContent), msgTime);
        } else if (mType == MsgType.TM_TYPE_GROUP_VOIP_RECORD) {
            return createChatMsgEntity_INCOME_GROUP_VOIP_RECORD(from, to, GroupVoipRecordMeta.fromJSON(messageContent), msgTime);
        } else if (mType == MsgType.TM_TYPE_MULTI_DELETION) {
            // TM_TYPE_MULTI_DELETION and TYPE_REVOKE below both go to the same factory, so both
            // are stored as TM_TYPE_MULTI_DELETION with an empty recipient.
            return createChatMsgEntity_INCOME_REVOKE(from, messageContent, msgTime);
        } else if (mType == MsgType.TYPE_REVOKE) {
            return createChatMsgEntity_INCOME_REVOKE(from, messageContent, msgTime);
        } else if (mType == MsgType.TYPE_SYSTEAM$INFO) {
            // System info drops the to argument; the factory always sets the recipient to the
            // empty string.
            return createChatMsgEntity_INCOME_SYSTEAMINFO(from, messageContent, msgTime);
        } else if (mType == MsgType.TYPE_LOTTIE) {
            return createChatMsgEntity_INCOME_LOTTIE(from, to, LottieMeta.fromJSON(messageContent), msgTime);
        }

        // Unknown incoming types become text messages holding the raw content.
        return createChatMsgEntity_INCOME_TEXT(from, to, messageContent, msgTime);
    }

    /**
     * 构造 SendMeta 消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_SEND(String from, String to, SendMeta sendMeta, long msgTime) {
        // The SendMeta JSON is only used for identification in the preview, which shows a fixed
        // label for TYPE_SEND.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(sendMeta), MsgType.TYPE_SEND);
    }

    /**
     * 构造 SendMeta 消息 发消息
     */
    public static Message createChatMsgEntity_OUTGO_SEND(SendMeta sendMeta, String fingerPrint) {
        // Reached from the outgoing dispatcher after SendMeta.fromJSON on the stored content.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(sendMeta), MsgType.TYPE_SEND);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造礼物消息（冲送） 收消息
     */
    public static Message createChatMsgEntity_INCOME_GIFT$FOR$SEND(String from, String to, String giftToReceiver, long msgTime) {
        // The gift string is stored as received, with no JSON encoding.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), giftToReceiver, MsgType.TYPE_GIFT$SEND);
    }

    /**
     * 构造礼物消息（冲送） 发消息
     */
    public static Message createChatMsgEntity_OUTGO_GIFT$FOR$SEND(String giftToReceiver, String fingerPrint) {
        // Neither dispatcher calls this; the outgoing path rebuilds gift types as text, so this is
        // reached only by direct calls.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), giftToReceiver, MsgType.TYPE_GIFT$SEND);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造礼物消息（领取） 收消息
     */
    public static Message createChatMsgEntity_INCOME_GIFT$FOR$GET(String from, String to, String giftToSender, long msgTime) {
        // Same as the other gift factory apart from the type constant.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), giftToSender, MsgType.TYPE_GIFT$GET);
    }

    /**
     * 构造礼物消息（领取） 发消息
     */
    public static Message createChatMsgEntity_OUTGO_GIFT$FOR$GET(String giftToSender, String fingerPrint) {
        // Like the other outgoing gift factory, it is reached only through direct calls.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), giftToSender, MsgType.TYPE_GIFT$GET);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造文本消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_TEXT(String from, String to, String messageText, long msgTime) {
        // Only the incoming text factory uses the nine-argument constructor, passing zeros for the
        // four extra values.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), messageText, MsgType.TYPE_TEXT, 0, 0, 0, 0L);
    }

    /**
     * 构造文本消息 发消息
     */
    public static Message createChatMsgEntity_OUTGO_TEXT(String messageText, String fingerPrint) {
        // Text goes out without the pending secondary status that the voice, image, file and
        // short-video factories set.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), messageText, MsgType.TYPE_TEXT);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造语音消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_VOICE(String from, String to, String messageText, long msgTime) {
        // Voice content is normalized so that every voice message is stored in the JSON form that
        // the preview and resend paths read back.
        String content = VoiceMeta.normalizeToJsonStorage(messageText);
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), content, MsgType.TYPE_VOICE);
    }

    /**
     * 构造语音消息 发消息
     */
    public static Message createChatMsgEntity_OUTGO_VOICE(String filePath, long fileSize, long voiceTime, String fingerPrint) {
        // A new recording is described by its file path, size and duration and serialized as a
        // VoiceMeta.
        String content = new Gson().toJson(new VoiceMeta(filePath, fileSize, voiceTime));
        // Media messages start in the pending secondary send state; the image, file and
        // short-video factories pass the same value.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), content, MsgType.TYPE_VOICE, Message.SendStatusSecondary.pending);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * Used for resends: instead of building a VoiceMeta from parts, it normalizes content already
     * stored for an earlier voice message, and then stamps a new time and the given fingerprint.
     */
    static public Message createChatMsgEntity_OUTGO_VOICEFromStoredContent(String storedContent, String fingerPrint) {
        String content = VoiceMeta.normalizeToJsonStorage(storedContent);
        Message resendMessageData = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), content, MsgType.TYPE_VOICE, Message.SendStatusSecondary.pending);
        resendMessageData.setFingerPrintOfProtocal(fingerPrint);
        return resendMessageData;
    }

    /**
     * 构造图片消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_IMAGE(String from, String to, ImageMeta imageMeta, long msgTime) {
        // The image JSON is not read by the preview, which shows only the bracketed image label.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(imageMeta), MsgType.TYPE_IMAGE);
    }

    /**
     * 构造图片消息 发消息
     */
    public static Message createChatMsgEntity_OUTGO_IMAGE(ImageMeta imageMeta, String fingerPrint) {
        // Starts in the pending secondary state, like the other media factories.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(imageMeta), MsgType.TYPE_IMAGE, Message.SendStatusSecondary.pending);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造系统信息 收消息
     */
    public static Message createChatMsgEntity_INCOME_SYSTEAMINFO(String from, String systemInfo, long msgTime) {
        // The recipient is always empty and the text is stored as received; the preview falls back
        // to showing it raw.
        return new Message(from, "", (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), systemInfo, MsgType.TYPE_SYSTEAM$INFO);
    }

    /**
     * 构造大文件消息 收消息(fileJson为了更新本地路径)
     */
    public static Message createChatMsgEntity_INCOME_FILE(String from, String to, FileMeta fileMeta, long msgTime) {
        // The stored path is rewritten to the local file root before saving. When getBaseName
        // yields a name it is appended to the root, which ends with a slash; otherwise the full
        // file name is used. For example, root "/x/files/" and base "a.pdf" give "/x/files/a.pdf".
        String name = ChatFilePaths.getBaseName(fileMeta.getFileName());
        String filePath = ChatFilePaths.getFileRootDirWithSlash() + (name == null ? fileMeta.getFileName() : name);
        // Whatever setFilePath returns is what gets serialized, so the saved JSON holds the local
        // path, not the one sent by the peer.
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(fileMeta.setFilePath(filePath)), MsgType.TYPE_FILE);
    }

    /**
     * 构造文大件消息 发消息
     */
    public static Message createChatMsgEntity_OUTGO_FILE(FileMeta fileMeta, String fingerPrint) {
        // Outgoing files keep the FileMeta as given; only incoming files get their path rewritten.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(fileMeta), MsgType.TYPE_FILE, Message.SendStatusSecondary.pending);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }


    /**
     * 构造短影视 收消息(fileJson为了更新本地路径)
     */
    public static Message createChatMsgEntity_INCOME_SHORTVIDEO(String from, String to, FileMeta fileMeta, long msgTime) {
        // Same path rewrite as incoming files, but under the short-video directory from
        // VideoFileUtils.
        String name = ChatFilePaths.getBaseName(fileMeta.getFileName());
        String filePath = VideoFileUtils.getShortVideoDirWithSlash() + (name == null ? fileMeta.getFileName() : name);
        return new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(fileMeta.setFilePath(filePath)), MsgType.TYPE_SHORTVIDEO);
    }

    /**
     * 构造短影视 发消息
     */
    public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta fileMeta, String fingerPrint) {
        // Short videos share FileMeta with large files; only the type constant and the pending
        // state tell them apart here.
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(fileMeta), MsgType.TYPE_SHORTVIDEO, Message.SendStatusSecondary.pending);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);

        return sumEntity;
    }

    /**
     * 构造 Lottie 消息 收消息
     */
    public static Message createChatMsgEntity_INCOME_LOTTIE(String from, String to, LottieMeta lottieMeta, long msgTime) {
        Message lottieEntity = new Message(from, to, (msgTime <= 0 ? AppUtils.currentTimeMillis() : msgTime), new Gson().toJson(lottieMeta), MsgType.TYPE_LOTTIE);
        // Set on every Lottie message built here, incoming and outgoing, right after construction.
        lottieEntity.lottieShouldPlayOnce = true;
        return lottieEntity;
    }

    /**
     * 构造 Lottie 消息 发消息
     */
    public static Message createChatMsgEntity_OUTGO_LOTTIE(LottieMeta lottieMeta, String fingerPrint) {
        Message sumEntity = new Message(AccountService.getInstance().getCurrentUserId(), MyApplication.getInstance().getString(R.string.text_me), AppUtils.currentTimeMillis(), new Gson().toJson(lottieMeta), MsgType.TYPE_LOTTIE);
        sumEntity.setFingerPrintOfProtocal(fingerPrint);
        // Set after the fingerprint, exactly as in the incoming Lottie factory.
        sumEntity.lottieShouldPlayOnce = true;

        return sumEntity;
    }
}
