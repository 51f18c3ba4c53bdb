/*
 * Holds one chat group's profile as string fields (id, status, name, owner, notice and who last
 * set it, member counts, avatar file name, a key pair, type and auto-clear time) and answers
 * simple questions about it by comparing fixed codes. A static Observer list, shared by every
 * GroupEntity, carries typing-status events. Callers register with addTypingStatusChangeObs,
 * notifyTypingStatus pushes one event to each registered observer, and removeTypingStatusChangeObs
 * unregisters. update(GroupEntity) copies another instance's fields over this one, so a held
 * instance can be refreshed in place.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import app.util.StringUtils;

/**
 * 群的基本信息。
 */
public class GroupEntity implements Serializable {

	/**
	 * 实时位置共享的临时群类型。
	 */
	public static final String G_TYPE_LIVE_LOCATION_TEMP = "10";

	/**
	 * 世界频道的群id。
	 */
	public static final String DEFAULT_GROUP_ID_FOR_BBS = "-1";

	/**
	 * g_id is what isWorldChat compares with DEFAULT_GROUP_ID_FOR_BBS, so a g_id of "-1" marks the
	 * world channel.
	 */
	protected String g_id;
	protected String g_status;
	protected String g_name;
	protected String g_owner_user_uid;
	protected String g_notice;// 群公告
	protected String max_member_count;
	protected String g_member_count;
	protected String g_owner_name;
	protected String nickname_ingroup;
	/**
	 * myselfIsInGroup treats only the exact value "1" as membership. Null or any other value reads
	 * as not in the group.
	 */
	protected String imIsInGroup;// 保存当前用户在该群里的成员状态
	protected String g_notice_updatetime; // 群公告更新时间
	protected String g_notice_updateuid;
	protected String g_notice_updatenick; // 群公告设置者的昵称
	protected String g_avatar_file_name; // 保存群头像的文件名

	/**
	 * public_key and private_key are copied together by update and checked together by
	 * hasGroupKeys. A group counts as keyed only when both are present.
	 */
	protected String public_key;
	protected String private_key;

	// 消息自动清理时间
	protected Integer autoClearMessageTime = null;

	// 群类型："0" 公开群，"1" 私有群
	protected String g_type = "0";

	// 群头像更新的时间戳
	protected transient long groupImageUpdateTimestamp = 0;
	// typing状态改变将通知这些observer
	protected static transient List<Observer> typingStatusChangeObss = new ArrayList<>();

	/**
	 * Null is ignored, and an observer already in the list (by equals) is not added again. Each
	 * registered observer is therefore notified once per notifyTypingStatus call.
	 */
	public static void addTypingStatusChangeObs(Observer obs) {
		if (obs != null) {
			if (!typingStatusChangeObss.contains(obs)) {
				typingStatusChangeObss.add(obs);
			}
		}
	}

	/**
	 * 判断是否为实时位置共享的临时群。
	 *
	 * @param groupEntity
	 * @return
	 */
	public static boolean isLiveLocationTempGroup(GroupEntity groupEntity) {
		// Null-tolerant: a null group gives false. Otherwise only a g_type of exactly "10"
		// matches.
		return groupEntity != null && G_TYPE_LIVE_LOCATION_TEMP.equals(groupEntity.getG_type());
	}

	/**
	 * 为外部提供一种便捷的方法：通过此方法可以把群typing状态通过伪造update方法来触发obs更新。
	 *
	 * @param gid
	 * @param senderUid
	 * @param nickName
	 * @param isTyping
	 */
	public static void notifyTypingStatus(String gid, String senderUid, String nickName, boolean isTyping) {
		// Observers get update(null, String[]) with {gid, senderUid, nickName, "true"/"false"}. Example:
		// ("42", "1700", "Ann", true) arrives as {"42", "1700", "Ann", "true"}. The
		// Observable argument is always null.
		if (typingStatusChangeObss.size() > 0) {
			String[] typingData = new String[] { gid, senderUid, nickName, String.valueOf(isTyping) };
			// The same array instance is passed to every observer in list order, so an observer
			// that changes its contents changes what later observers receive.
			for (Observer obs : typingStatusChangeObss) {
				obs.update(null, typingData);
			}
		}
	}

	/**
	 * List.remove(Object) is used, so removing an observer that was never added changes nothing.
	 */
	public static void removeTypingStatusChangeObs(Observer obs) {
		if (obs != null) {
			typingStatusChangeObss.remove(obs);
		}
	}

	public Integer getAutoClearMessageTime() {
		return autoClearMessageTime;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getCreate_user_name() {
		return create_user_name;
	}

	public String getG_id() {
		return g_id;
	}

	public String getG_member_count() {
		return g_member_count;
	}

	public String getG_name() {
		return g_name;
	}

	public String getG_notice() {
		return g_notice;
	}

	public String getG_notice_updatenick() {
		return g_notice_updatenick;
	}

	public String getG_notice_updatetime() {
		return g_notice_updatetime;
	}

	public String getG_notice_updateuid() {
		return g_notice_updateuid;
	}

	public String getG_owner_name() {
		return g_owner_name;
	}

	public String getG_owner_user_uid() {
		return g_owner_user_uid;
	}

	public String getG_status() {
		return g_status;
	}

	public String getG_type() {
		return g_type;
	}

	public String getGroupAvatarFileName() {
		return g_avatar_file_name;
	}

	public long getGroupImageUpdateTimestamp() {
		return groupImageUpdateTimestamp;
	}

	public String getImIsInGroup() {
		return imIsInGroup;
	}

	public String getMax_member_count() {
		return max_member_count;
	}

	public String getNickname_ingroup() {
		return nickname_ingroup;
	}

	public String getPrivateKey() {
		return private_key;
	}

	public String getPublicKey() {
		return public_key;
	}

	/**
	 * 是否有群组密钥。
	 * 
	 * @return true表示本对象中公钥和私钥都存在，否则表示没有
	 */
	public boolean hasGroupKeys() {
		// Both keys must be non-empty according to StringUtils.isEmpty(..., true). One key alone
		// gives false.
		return !StringUtils.isEmpty(public_key, true) && !StringUtils.isEmpty(private_key, true);
	}

	/**
	 * Only "0" and "1" are accepted by isPublicGroup and isPrivateGroup. A live-location temp
	 * group with g_type "10" is therefore neither public nor private.
	 */
	public boolean isPrivateGroup() {
		return "1".equals(g_type);
	}

	public boolean isPublicGroup() {
		return "0".equals(g_type);
	}

	public boolean isWorldChat() {
		// Delegates to the static check, so a null g_id gives false.
		return isWorldChat(g_id);
	}

	/**
	 * 判断给定的参数 groupId 是否匹配到 `DEFAULT_GROUP_ID_FOR_BBS`
	 * 
	 * @param groupId 群组ID
	 * @return
	 */
	public static boolean isWorldChat(String groupId) {
		return DEFAULT_GROUP_ID_FOR_BBS.equals(groupId);
	}

	public boolean myselfIsInGroup() {
		return "1".equals(imIsInGroup);
	}

	public void setAutoClearMessageTime(Integer autoClearMessageTime) {
		this.autoClearMessageTime = autoClearMessageTime;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setCreate_user_name(String create_user_name) {
		this.create_user_name = create_user_name;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public void setG_member_count(String g_member_count) {
		this.g_member_count = g_member_count;
	}

	public void setG_name(String g_name) {
		this.g_name = g_name;
	}

	public void setG_notice(String g_notice) {
		this.g_notice = g_notice;
	}

	public void setG_notice_updatenick(String g_notice_updatenick) {
		this.g_notice_updatenick = g_notice_updatenick;
	}

	public void setG_notice_updatetime(String g_notice_updatetime) {
		this.g_notice_updatetime = g_notice_updatetime;
	}

	public void setG_notice_updateuid(String g_notice_updateuid) {
		this.g_notice_updateuid = g_notice_updateuid;
	}

	public void setG_owner_name(String g_owner_name) {
		this.g_owner_name = g_owner_name;
	}

	public void setG_owner_user_uid(String g_owner_user_uid) {
		this.g_owner_user_uid = g_owner_user_uid;
	}

	public void setG_status(String g_status) {
		this.g_status = g_status;
	}

	public void setG_type(String g_type) {
		this.g_type = g_type;
	}

	public void setGroupAvatarFileName(String groupAvatarFileName) {
		this.g_avatar_file_name = groupAvatarFileName;
	}

	public void setGroupImageUpdateTimestamp(long groupImageUpdateTimestamp) {
		this.groupImageUpdateTimestamp = groupImageUpdateTimestamp;
	}

	public void setImIsInGroup(String imIsInGroup) {
		this.imIsInGroup = imIsInGroup;
	}

	public void setMax_member_count(String max_member_count) {
		this.max_member_count = max_member_count;
	}

	public void setNickname_ingroup(String nickname_ingroup) {
		this.nickname_ingroup = nickname_ingroup;
	}

	public void setPrivateKey(String privateKey) {
		this.private_key = privateKey;
	}

	public void setPublicKey(String publicKey) {
		this.public_key = publicKey;
	}

	/**
	 * update(GroupEntity) leaves create_time and create_user_name at their current values.
	 */
	protected String create_time;

	protected String create_user_name;

	/**
	 * 用参数对象的属性覆盖本对象的对应属性（参数为null时不做任何处理）。
	 * 
	 * @param g
	 */
	public void update(GroupEntity g) {
		// A null source leaves every field as it was.
		if (g == null) {
			return;
		}

		// Unlike GroupMemberEntity.update, every listed field is overwritten even when the source
		// value is null, so a partly filled source clears fields here. groupImageUpdateTimestamp
		// is not copied and keeps its current value.
		this.g_id = g.getG_id();
		this.g_status = g.getG_status();
		this.g_name = g.getG_name();
		this.g_owner_user_uid = g.getG_owner_user_uid();
		this.g_notice = g.getG_notice();
		this.max_member_count = g.getMax_member_count();
		this.g_member_count = g.getG_member_count();
		this.g_owner_name = g.getG_owner_name();
		this.nickname_ingroup = g.getNickname_ingroup();
		this.g_notice_updatetime = g.getG_notice_updatetime();
		this.g_notice_updateuid = g.getG_notice_updateuid();
		this.g_notice_updatenick = g.getG_notice_updatenick();
		this.g_avatar_file_name = g.getGroupAvatarFileName();
		this.public_key = g.getPublicKey();
		this.private_key = g.getPrivateKey();
		this.autoClearMessageTime = g.getAutoClearMessageTime();
		this.g_type = g.getG_type();
	}

}
