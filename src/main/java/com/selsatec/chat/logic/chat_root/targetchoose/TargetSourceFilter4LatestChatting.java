package com.selsatec.chat.logic.chat_root.targetchoose;

import app.alarm.AlarmMessageDto;

/**
 * 最近聊天对象过滤器。
 */
public abstract class TargetSourceFilter4LatestChatting extends TargetSourceFilter<AlarmMessageDto>
{
	/**
	 * 本方法中，返回为真表示对象可以通过筛选，否则拒绝本对象。
	 */
	@Override
	public abstract boolean allow(AlarmMessageDto originalData);
}
