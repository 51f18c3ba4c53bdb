/*
 * Fixes TargetSourceFilter's item type to UserEntity; subclasses decide which users may be listed.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * 好友（联系人）对象过滤器。
 */
public abstract class TargetSourceFilter4Friend extends TargetSourceFilter<UserEntity>
{
	@Override
	public abstract boolean allow(UserEntity originalData);
}
