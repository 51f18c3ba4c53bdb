/*
 * Maps a group system message decoded by Gson into one flat object whose fields cover invitations,
 * removals, renames, notice and avatar changes, auto-clear settings, owner transfer and dismissal.
 * Any field whose key is absent from the JSON stays null, except sort, which stays 0. The embedded
 * group record arrives as JSON text in groupEntity and becomes a GroupEntity only when
 * parseGroupEntity is called; that method logs failures instead of throwing. toString prints every
 * field, but it shows groupEntity only as present or null.
 */
package com.selvanor.chat.im.dto;

import android.util.Log;

import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GroupSystemMessage {
    private int sort;
    /**
     * Like sort, this is bound by its field name alone, so renaming either field changes its JSON
     * key. Every other field has an annotation that keeps its key fixed.
     */
    private String reason;//原因
    @SerializedName("ownerUid")
    private String ownerUid;//群主userId
    @SerializedName("ownerNickName")
    private String ownerNickName;//群主昵称
    @SerializedName("groupName")
    private String groupName;//群名称
    /**
     * Kept as raw JSON text rather than as a nested object, so Gson expects a string value under
     * this key. Call parseGroupEntity to get the decoded record.
     */
    @SerializedName("groupEntity")
    private String groupEntity; // 群实体信息的 JSON 字符串，包含完整的群信息
    @SerializedName("invited")
    private String invited;
    @SerializedName("beInvited")
    private String beInvited;
    /**
     * Bound to its own key, separate from beRemovedUid. The two are read independently, and
     * neither is filled from the other.
     */
    @SerializedName("removedUid")
    private String removedUid;//被踢人id
    @SerializedName("removedNickName")
    private String removedNickName;//被踢人昵称
    @SerializedName("beRemovedUid")
    private String beRemovedUid;//被踢人id
    @SerializedName("beRemovedNickName")
    private String beRemovedNickName;//被踢人昵称
    @SerializedName("changedByNickName")
    private String changedByNickName;

    /**
     * Separate from groupName; the two keys are read independently, and nothing here copies one
     * into the other.
     */
    @SerializedName("newGroupName")
    private String newGroupName;

    @SerializedName("g_notice")
    private String g_notice;

    @SerializedName("g_avatar_file_name")
    private String g_avatar_file_name;

    /** 群自动清空聊天记录时间 */
    @SerializedName("autoClearMessageTime")
    private String autoClearMessageTime;

    @SerializedName("type")
    private String type;

    /** 转让群主时：原群主昵称 */
    @SerializedName("oldOwnerNickName")
    private String oldOwnerNickName;

    /** 转让群主时：新群主昵称 */
    @SerializedName("newOwnerNickName")
    private String newOwnerNickName;

    /** 转让群主时：新群主uid */
    @SerializedName("newOwnerId")
    private String newOwnerId;

    /**
     * 解散群时：解散操作者的昵称
     */
    @SerializedName("dismissedByNickName")
    private String dismissedByNickName;
    /**
     * 获取 groupEntity 对象（解析 groupEntity JSON 字符串）
     *
     * @return 解析后的 GroupEntity 对象，如果解析失败则返回 null
     */

    public GroupEntity parseGroupEntity() {
        // Null or empty text returns null before any parser is built. A whitespace-only string
        // passes this check and goes on to Gson.
        if (groupEntity == null || groupEntity.isEmpty()) {
            return null;
        }
        try {
            // A new Gson is built on every call and nothing is cached. Repeated calls therefore
            // parse the string again and return distinct GroupEntity objects.
            Gson gson = new Gson();
            return gson.fromJson(groupEntity, GroupEntity.class);
        } catch (Exception e) {
            // Any failure, including JSON whose shape does not fit GroupEntity, is logged with the
            // full raw text and turned into null. Callers must check for null rather than catch an
            // exception.
            Log.e("GroupSystemMessage", "解析 groupEntity JSON 失败: " + groupEntity, e);
            return null;
        }
    }

    public String getAutoClearMessageTime() {
        return autoClearMessageTime;
    }

    public String getBeInvited() {
        return beInvited;
    }

    public String getBeRemovedNickName() {
        return beRemovedNickName;
    }

    public String getBeRemovedUid() {
        return beRemovedUid;
    }

    public String getChangedByNickName() {
        return changedByNickName;
    }

    public String getDismissedByNickName() {
        return dismissedByNickName;
    }

    public String getG_avatar_file_name() {
        return g_avatar_file_name;
    }

    public String getG_notice() {
        return g_notice;
    }

    /**
     * Returns the JSON string as received, not a parsed object.
     */
    public String getGroupEntity() {
        return groupEntity;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getInvited() {
        return invited;
    }

    public String getNewGroupName() {
        return newGroupName;
    }

    /** 转让群主时：新群主uid */
    public String getNewOwnerId() {
        return newOwnerId;
    }

    /** 转让群主时：新群主昵称 */
    public String getNewOwnerNickName() {
        return newOwnerNickName;
    }

    /** 转让群主时：原群主昵称 */
    public String getOldOwnerNickName() {
        return oldOwnerNickName;
    }

    public String getOwnerNickName() {
        return ownerNickName;
    }

    public String getOwnerUid() {
        return ownerUid;
    }

    public String getReason() {
        return reason;
    }

    public String getRemovedNickName() {
        return removedNickName;
    }

    public String getRemovedUid() {
        return removedUid;
    }

    /**
     * Returns 0 when the message carried no sort key.
     */
    public int getSort() {
        return sort;
    }

    public String getType() {
        return type;
    }

    /**
     * Stores the text as given, with no conversion or range check.
     */
    public void setAutoClearMessageTime(String autoClearMessageTime) {
        this.autoClearMessageTime = autoClearMessageTime;
    }

    public void setBeInvited(String beInvited) {
        this.beInvited = beInvited;
    }

    public void setBeRemovedNickName(String beRemovedNickName) {
        this.beRemovedNickName = beRemovedNickName;
    }

    public void setBeRemovedUid(String beRemovedUid) {
        this.beRemovedUid = beRemovedUid;
    }

    public void setChangedByNickName(String changedByNickName) {
        this.changedByNickName = changedByNickName;
    }

    public void setDismissedByNickName(String dismissedByNickName) {
        this.dismissedByNickName = dismissedByNickName;
    }

    public void setG_avatar_file_name(String g_avatar_file_name) {
        this.g_avatar_file_name = g_avatar_file_name;
    }

    public void setG_notice(String g_notice) {
        this.g_notice = g_notice;
    }

    /**
     * Replaces only the raw text. GroupEntity objects already returned by parseGroupEntity are
     * separate and do not change.
     */
    public void setGroupEntity(String groupEntity) {
        this.groupEntity = groupEntity;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setInvited(String invited) {
        this.invited = invited;
    }

    public void setNewGroupName(String newGroupName) {
        this.newGroupName = newGroupName;
    }

    /** 转让群主时：设置新群主uid */
    public void setNewOwnerId(String newOwnerId) {
        this.newOwnerId = newOwnerId;
    }

    /** 转让群主时：设置新群主昵称 */
    public void setNewOwnerNickName(String newOwnerNickName) {
        this.newOwnerNickName = newOwnerNickName;
    }

    /** 转让群主时：设置原群主昵称 */
    public void setOldOwnerNickName(String oldOwnerNickName) {
        this.oldOwnerNickName = oldOwnerNickName;
    }

    public void setOwnerNickName(String ownerNickName) {
        this.ownerNickName = ownerNickName;
    }

    public void setOwnerUid(String ownerUid) {
        this.ownerUid = ownerUid;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRemovedNickName(String removedNickName) {
        this.removedNickName = removedNickName;
    }

    public void setRemovedUid(String removedUid) {
        this.removedUid = removedUid;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints each field with its value, but groupEntity is reduced to a placeholder or "null",
        // so the group JSON never appears in the output.
        return "GroupSystemMessage{" +
                "sort=" + sort +
                ", reason='" + reason + '\'' +
                ", ownerUid='" + ownerUid + '\'' +
                ", ownerNickName='" + ownerNickName + '\'' +
                ", groupName='" + groupName + '\'' +
                ", groupEntity=" + (groupEntity != null ? "JSON字符串" : "null") +
                ", invited='" + invited + '\'' +
                ", beInvited='" + beInvited + '\'' +
                ", removedUid='" + removedUid + '\'' +
                ", removedNickName='" + removedNickName + '\'' +
                ", beRemovedUid='" + beRemovedUid + '\'' +
                ", beRemovedNickName='" + beRemovedNickName + '\'' +
                ", changedByNickName='" + changedByNickName + '\'' +
                ", newGroupName='" + newGroupName + '\'' +
                ", g_notice='" + g_notice + '\'' +
                ", g_avatar_file_name='" + g_avatar_file_name + '\'' +
                ", autoClearMessageTime='" + autoClearMessageTime + '\'' +
                ", type='" + type + '\'' +
                ", oldOwnerNickName='" + oldOwnerNickName + '\'' +
                ", newOwnerNickName='" + newOwnerNickName + '\'' +
                ", newOwnerId='" + newOwnerId + '\'' +
                ", dismissedByNickName='" + dismissedByNickName + '\'' +
                '}';
    }
}
