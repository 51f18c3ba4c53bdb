package com.selvanor.chat.common.dto.cnst;

/**
 * 用户个人级别级无线传输的唯一键定义
 */
public interface UserProtocalsType
{
	//////////////////////////////////用户状态和聊天消息类协议////////////////////////////////////////////
	/**
	 * MT_ONLINE_NOTIVICATION-用户上线的通知
	 */
	public final static int MT01_OF_ONLINE_NOTIVICATION = 1;

	/**
	 * MT_OFFLINE_NOTIVICATION-用户离线的通知
	 */
	public final static int MT02_OF_OFFLINE_NOTIVICATION = 2;
	
	/**
	 * MT_CHATTING_MESSAGE-聊天消息
	 */
	public final static int MT03_OF_CHATTING_MESSAGE = 3;
	
	//////////////////////////////////好友请求类协议////////////////////////////////////////////
	/**
	 * MT_ADD_FRIEND_REQUEST:添加好友请求A->server
	 */
	public final static int MT05_OF_ADD_FRIEND_REQUEST_A$TO$SERVER = 5;

	/**
	 * MT_ADD_FRIEND_REQUEST:添加好友请求响应（错误回复）server->A
	 */
	public final static int MT06_OF_ADD_FRIEND_REQUEST_RESPONSE$FOR$ERROR_SERVER$TO$A = 6;

	/**
	 * MT_ADD_FRIEND_REQUEST_INFO:好友请求信息（server->B)
	 */
	public final static int MT07_OF_ADD_FRIEND_REQUEST_INFO_SERVER$TO$B = 7;

	/**
	 * MT_PROCESS_ADD_FRIEND_REQ:处理好友请求（B->server同意）
	 */
	public final static int MT08_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_AGREE = 8;

	/**
	 * MT_PROCESS_ADD_FRIEND_REQ:处理好友请求（B->server拒绝）
	 */
	public final static int MT09_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_REJECT = 9;
	
	/**
	 * MT_ADD_FRIEND_REQ_FRIEND_INFO:好友信息(server->client)
	 */
	public final static int MT10_OF_PROCESS_ADD$FRIEND$REQ_FRIEND$INFO$SERVER$TO$CLIENT = 10;

	/**
	 * MT_ADD_FRIEND_REQUEST:处理好友请求响应（错误回复）server->B
	 */
	public final static int MT11_OF_PROCESS_ADD$FRIEND$REQ_RESPONSE$FOR$ERROR_SERVER$TO$B = 11;

	/**
	 * MT_PROCESS_ADD_FRIEND_REQ:处理好友请求-server回应A的拒绝请求
	 */
	public final static int MT12_OF_PROCESS_ADD$FRIEND$REQ_SERVER$TO$A_REJECT_RESULT = 12;


	//////////////////////////////////音视频请求和挤线类协议////////////////////////////////////////////
	/**
	 * MT_VIDEO_VOICE_END_CHATTING-视频或语音聊天结束
	 */
	public final static int MT14_OF_VIDEO$VOICE_END$CHATTING = 14;

	/**
	 * MT_VIDEO_VOICE_SWITCH_TO_VOICE_ONLY-切换到语音模式(从视频挤线上A->server）
	 */
	public final static int MT15_OF_VIDEO$VOICE_SWITCH$TO$VOICE$ONLY = 15;

	/**
	 * MT_VIDEO_VOICE_SWITCH_TO_VOICE_AND_VIDEO-切换到视频模式(从视频挤线上A->server）
	 */
	public final static int MT16_OF_VIDEO$VOICE_SWITCH$TO$VOICE$AND$VIDEO = 16;

	/**
	 * 视频或语音请求:发起/回应视频或语音请求（A->server 连接请求 B->server 同意用户A,C->server 忽略用户A）
	 */
	public final static int MT17_OF_VIDEO$VOICE$REQUEST_REQUESTING$FROM$A = 17;

	/**
	 * 视频或语音请求:取消视频或语音请求（A->server）
	 */
	public final static int MT18_OF_VIDEO$VOICE$REQUEST_ABRORT$FROM$A = 18;

	/**
	 * 视频或语音请求:同意视频或语音请求（server-A->B）
	 */
	public final static int MT19_OF_VIDEO$VOICE$REQUEST_ACCEPT$TO$A = 19;
	/**
	 * 视频或语音请求:拒绝视频或语音请求（server->A）
	 */
	public final static int MT20_OF_VIDEO$VOICE$REQUEST_REJECT$TO$A = 20;


	//////////////////////////////////实时语音聊天类协议////////////////////////////////////////////
	/**
	 * 实时语音：发起/回应实时语音请求（A->server 连接请求 B->server 同意用户A,C->server 忽略用户A）
	 */
	public final static int MT31_OF_REAL$TIME$VOICE$REQUEST_REQUESTING$FROM$A = 31;

	/**
	 * 实时语音：取消实时语音请求（A->server）
	 */
	public final static int MT32_OF_REAL$TIME$VOICE$REQUEST_ABRORT$FROM$A = 32;

	/**
	 * 实时语音：同意语音请求（server-A->B）
	 */
	public final static int MT33_OF_REAL$TIME$VOICE$REQUEST_ACCEPT$TO$A = 33;
	/**
	 * 实时语音：拒绝语音请求（server-A->B）
	 */
	public final static int MT34_OF_REAL$TIME$VOICE$REQUEST_REJECT$TO$A = 34;

	/**
	 * 实时语音：实时语音-语音聊天结束
	 */
	public final static int MT35_OF_REAL$TIME$VOICE_END$CHATTING = 35;

	
	//////////////////////////////////群聊聊天类协议////////////////////////////////////////////	
	/**
	 *  临时聊天消息（上行）
	 */
	public final static int MT42_OF_TEMP$CHAT$MSG_A$TO$SERVER = 42;
	
	/**
	 * 临时聊天消息（下行）
	 */
	public final static int MT43_OF_TEMP$CHAT$MSG_SERVER$TO$B = 43;

	/**
	 *  群聊天消息（上行）
	 */
	public final static int MT44_OF_GROUP$CHAT$MSG_A$TO$SERVER = 44;
	
	/**
	 * 群聊天消息（下行）
	 */
	public final static int MT45_OF_GROUP$CHAT$MSG_SERVER$TO$B = 45;
	
	/**
	 *  系统通知/请求/回应（下行） Group System Commands MYSELF被邀请到群
	 */
	public final static int MT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER = 46;
	
	/**
	 * 系统通知/请求/回应（下行） Group System Commands 某人加入到/离开群（所有对象可见）
	 */
	public final static int MT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER = 47;
	
	/**
	 * 系统通知/请求/回应（下行） Group System Commands 群解散
	 */
	public final static int MT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER = 48;
	
	/**
	 * 系统通知/请求/回应（下行） Group System Commands YOU被请出群
	 */
	public final static int MT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER = 49;
	
	/**
	 * 系统通知/请求/回应（下行） Group System Commands SOMEONE被移出群
	 */
	public final static int MT50_OF_GROUP$SYSCMD_SOMEONEB$REMOVED_FROM$SERVER = 50;
	
	/**
	 * 系统通知/请求/回应（下行） Group System Commands 群名称修改
	 */
	public final static int MT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER = 51;
	
	/**
	 * 系统通知/请求/回应（下行） Group System Commands 群自动清理时间修改
	 */
	public final static int MT53_OF_GROUP$SYSCMD_GROUP$AUTOCLEARMESSAGETIME$CHANGED_FROM$SERVER = 53;
	
	/**
	 * 系统通知/请求/回应（下行） Group System Commands 群类型修改
	 */
	public final static int MT54_OF_GROUP$SYSCMD_GROUP$GROUPTYPE$CHANGED_FROM$SERVER = 54;


	/**
	 * 系统通知/请求/回应（下行） Friend System Commands 某人加入到/离开群（所有对象可见）
	 */
	public final static int MT66_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER = 66;

	/**
	 * 系统通知/请求/回应（下行） User System Commands 用户状态改变的系统通知
	 */
	public final static int MT67_OF_USER$SYSCMD_COMMON$INFO_FROM$SERVER = 67;
}
