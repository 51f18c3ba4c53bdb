/*
 * Integer processor type codes that add to the framework's set inherited from SysProcessorConst.
 */
package com.selvanor.chat.common.dto.cnst;

import com.selvanor.framework.dto.SysProcessorConst;

/**
 * 业务处理器类型常量
 */

public interface MyProcessorConst extends SysProcessorConst
{
    public final static int PROCESSOR_LOGIC = 1008;

    public final static int PROCESSOR_MOMENTS = 1009;
    public final static int PROCESSOR_CHECK_UPDATE_4A = 1010;
    public final static int PROCESSOR_UPLOAD_BINARY = 1011;//上传二进制文件
    public final static int PROCESSOR_GIFT = 1012;//礼品处理器
    /**
     * PROCESSOR_LOGIN_4ALL and the next constant both equal 1013, so they are the same code.
     */
    public final static int PROCESSOR_LOGIN_4ALL = 1013;//全局登录的处理器
    public final static int PROCESSOR_LOGIN$CHECKUPDATE_4A = 1013;//登录及检查更新的处理器

    //管理员超级操作
    public final static int PROCESSOR_ADMIN = 1014;//全局管理处理器
	public final static int PROCESSOR_FILE = 1015;//用于文件上传和下载
	public final static int PROCESSOR_GROUP_CHAT = 1016;//群聊的处理器

    //下面是电脑登录端IM服务器的协议处理器类型
    public final static int PROCESSOR_PC_LOGIN_CONFIRM = 1019;//电脑端登录IM服务器前的确认处理
}
