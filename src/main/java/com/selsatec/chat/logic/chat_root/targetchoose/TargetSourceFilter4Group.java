/*
 * Fixes TargetSourceFilter's item type to GroupEntity; subclasses decide which groups may be
 * listed.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selvanor.chat.http.logic.dto.GroupEntity;

/**
 * 群聊对象过滤器。
 */
public abstract class TargetSourceFilter4Group extends TargetSourceFilter<GroupEntity>
{
	@Override
	public abstract boolean allow(GroupEntity originalData);
}
