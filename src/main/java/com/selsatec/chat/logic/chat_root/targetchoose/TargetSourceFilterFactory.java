/*
 * Creates the filters that decide which friends, groups, group members and recent chats may be
 * offered as send targets. Each filter's allow returns true to keep an item and false to drop it.
 * The plain friend and group filters drop the given id only when chatType matches, while the
 * Exclude variants drop it whatever chatType is. The member filter drops the logged-in user, and
 * the recent-chat filter keeps only three message types and rejects one fixed id.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import app.alarm.AlarmMessageDto;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * {@link TargetSourceFilter}工厂。
 * 在本工厂中，您可以建立自己的筛选对象，并实现方法{@link TargetSourceFilter#allow(Object)}。
 */
public abstract class TargetSourceFilterFactory
{
	private final static String LOG_TAG = TargetSourceFilterFactory.class.getSimpleName();
	
	/**
	 * 建立一个好友（联系人）筛选对象：当chatType为0或1时，排除toId对应的好友。
	 * 
	 * @param chatType
	 *            当前聊天类型
	 * @param toId
	 *            当前聊天对象的id
	 */
	public static TargetSourceFilter4Friend createFriendFilter(final int chatType,
			final String toId)
	{
		return new TargetSourceFilter4Friend()
		{
			@Override
			public boolean allow(UserEntity originalData)
			{
				// Example: with chatType 1 and toId "a", the friend whose uid is "a" is rejected.
				// With chatType 2, or with a null toId, every friend passes.
				if ((chatType == 0
						|| chatType == 1)
						&& (toId != null && toId.equals(originalData.getUser_uid())))
				{
					return false;
				} else
					return true;
			}
		};
	}

	/**
	 * 建立一个好友（联系人）筛选对象，排除toId所对应的好友。
	 * 
	 * @param chatType
	 *            仅作为参考而存在的参数，未被使用。
	 * @param toId
	 *            要排除的好友id
	 */
	public static TargetSourceFilter4Friend createFriendExcludeFilter(final int chatType,
			final String toId)
	{
		return new TargetSourceFilter4Friend()
		{
			@Override
			public boolean allow(UserEntity originalData)
			{
				// The comparison starts from the item's uid, so a null toId rejects nothing,
				// because equals(null) is false.
				return !originalData.getUser_uid().equals(toId);
			}
		};
	}
	
	/**
	 * 建立一个群聊筛选对象：当chatType为2时，排除toId对应的群。
	 * 
	 * @param chatType
	 *            当前聊天类型
	 * @param toId
	 *            当前聊天对象的id
	 */
	public static TargetSourceFilter4Group createGroupFilter(final int chatType, final String toId)
	{
		return new TargetSourceFilter4Group()
		{
			@Override
			public boolean allow(GroupEntity originalData)
			{
				// Only chatType 2 applies here; with any other type, or with a null toId, every
				// group passes.
				if (chatType == 2
						&& (toId != null && toId.equals(originalData.getG_id())))
				{
					return false;
				} else
					return true;
			}
		};
	}

	/**
	 * 本筛选对象将过滤掉toId所对应群。
	 * 
	 * @param chatType
	 *            仅作为参考而存在的参数，未被使用。
	 * @param toId
	 *            要排除的群id
	 */
	public static TargetSourceFilter4Group createGroupExcludeFilter(final int chatType, final String toId)
	{
		return new TargetSourceFilter4Group()
		{
			@Override
			public boolean allow(GroupEntity originalData)
			{ 
				Log.e(LOG_TAG, "##################originalData.getG_id()=" + originalData.getG_id() + ", toId=" + toId);
				
				return !originalData.getG_id().equals(toId);
			}
		};
	}
	
	/**
	 * 群成员筛选对象，排除当前登录用户自己。
	 * 
	 * @param context
	 *            context界面
	 */
	public static TargetSourceFilter4GroupMember createGroupMemberFilter(final Context context)
	{
		return new TargetSourceFilter4GroupMember()
		{
			@Override
			public boolean allow(GroupMemberEntity originalData)
			{
				try
				{
					// Any exception while reading the current user or the member's uid is logged
					// as a warning and the member is kept.
					String uid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
					// 自已的排除出去
					if (originalData.getUser_uid().equals(uid))
					{
						return false;
					}
				} catch (Exception e)
				{
					Log.w(LOG_TAG, e);
				}
				return true;
			}
		};
	}
	
	/**
	 * 建立一个最近聊天内容筛选对象。
	 * 
	 * @param chatType
	 *            仅作为参考而存在的参数，未被使用。
	 * @param toId
	 *            仅作为参考而存在的参数，未被使用。
	 */
	public static TargetSourceFilter4LatestChatting createLatestChattingFilter(final int chatType, final String toId)
	{
		return new TargetSourceFilter4LatestChatting()
		{
			/**
			 * 排除id为"100000"的对象，只允许消息类型为8、4、9的对象。
			 */
			@Override
			public boolean allow(AlarmMessageDto originalData)
			{
				// The id check runs first, so an item with this id is rejected even when its
				// message type would pass.
				if ("100000".equals(originalData.getDataId()))
				{
					return false;
				}
				
				// Any message type other than these three constants is rejected.
				return AlarmsProvider.TYPE_GUEST == originalData.getMessageType()
						|| AlarmsProvider.TYPE_FRIEND == originalData.getMessageType()
						|| AlarmsProvider.TYPE_GROUP == originalData.getMessageType();
			}
		};
	}
	
}
