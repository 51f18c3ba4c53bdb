package com.selvanor.chat.im.dto;

/**
 * These numbers travel in the ty field, so changing any value breaks exchange with existing
 * senders. The ranges are not contiguous: content types are 0–13, control and system types are
 * 90–103, plus 20 and 30.
 */
public interface MsgType {

    int TYPE_TEXT = 0;//默认的文本聊天消息类型
    int TYPE_IMAGE = 1;//默认的图片聊天消息类型
    int TYPE_VOICE = 2;//默认的语音聊天消息类型
    int TYPE_GIFT$SEND = 3; //赠送礼物：发送用户所赠送的礼物名
    int TYPE_GIFT$GET = 4;//获取到礼物：接收用户所获得的礼物名
    int TYPE_FILE = 5;//附件类型消息
    int TYPE_SHORTVIDEO = 6;//短视频
    int TYPE_CONTACT = 7;//联系人名片
    int TYPE_LOCATION = 8;//地图类型消息
    int TYPE_VOIP$RECORD = 9;//音视频通话记录
    int TYPE_RICHTEXT = 10;//富文本消息
    int TYPE_LOTTIE = 11;//动画表情
    int TM_TYPE_FACE_REPLY = 12;//表情包回复
    int TM_TYPE_LOCATION_SHARE = 13;//实时位置共享

    //以下是系统消息类型
    int TM_TYPE_GROUP_VOIP_RECORD = 101;//（系统消息：群音视频通话记录）
    int TM_TYPE_LOCATION_SHARE_UPDATEING = 102;//实时位置共享更新中的消息
    int TM_TYPE_LOCATION_SHARE_END = 103;//实时位置共享已结束的消息
    int TM_TYPE_MULTI_DELETION = 99;//多选删除聊天记录(系统消息：发给对方)
    int TM_TYPE_MULTI_DELETIONS = 100;//多选删除聊天记录(系统消息：根据对方指令清除本地聊天记录)
    /**
     * Group auto-clear notices built by parseGroupAutoClearMsg use TYPE_SYSTEAM$INFO, not this
     * value.
     */
    int TM_TYPE_AUTO_CLEAR_MSG = 98;//群聊消息自动清除(系统消息：根据群主设置清除本地聊天记录)
    int TYPE_TYPING = 97;//对方正在输入提示
    int TYPE_DEL_FRIEND = 96;//删除好友
    int TYPE_DEL_CONVERSATION = 95;//删除会话
    int TYPE_READ = 94;//已读



    int TM_TYPE_CLEAR_MSG = 93; // 清除所有聊天记录
    int TYPE_EDIT = 92;//编辑消息(修改已经发送的消息，重新编辑发送)
    int TYPE_REVOKE = 91;//撤回消息
    int TYPE_SYSTEAM$INFO = 90;//系统通知的消息



    int TYPE_SEND = 20;//发送

    //以下是红包消息类型
    int TYPE_REDENVOLOPE = 30;

}
