/*
 * Fixes TargetSourceFilter's item type to GroupMemberEntity; subclasses decide which group members
 * may be listed.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selvanor.chat.http.logic.dto.GroupMemberEntity;

/**
 * 群成员对象过滤器。
 */
public abstract class TargetSourceFilter4GroupMember extends TargetSourceFilter<GroupMemberEntity>
{
	@Override
	public abstract boolean allow(GroupMemberEntity originalData);
}
