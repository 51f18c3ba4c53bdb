/*
 * Integer codes that tag a job with the kind of processing it needs. Any class implementing this
 * interface can use them without qualification.
 */
package com.selvanor.chat.http.logic.dto;

/**
 * 这些ID标识着一个任务属于何种处理类型。
 */
public interface JobDispatchConst {

	/**
	 * The $ inside these names is a legal identifier character. Refer to the constants exactly as
	 * written, e.g. LOGIC_MSG$PUSH.
	 */
	public static final int LOGIC_MGR$PROFILE = 10;
	public static final int LOGIC_MESSAGES = 4;
	public static final int LOGIC_DELETE$FRIEND = 5;
	public static final int LOGIC_ROSTER = 2;
    public static final int LOGIC_REGISTER = 1;
	public static final int LOGIC_PC_LOGIN = 1;
	
	public static final int LOGIC_SNS = 3;
	
	/** 礼物和积分处理 */
	public static final int LOGIC_GIFTANDSCORE = 21;
	public static final int LOGIC_MSG$PUSH = 22;
	public static final int LOGIC_FILE_MGR = 23;
	public static final int LOGIC_GROUP_BASE_MGR = 24;
	public static final int LOGIC_GROUP_QUERY_MGR = 25;
	public static final int LOGIC_COMMON_QUERY_MGR = 26;
	public static final int LOGIC_MOMENTS = 28;
}
