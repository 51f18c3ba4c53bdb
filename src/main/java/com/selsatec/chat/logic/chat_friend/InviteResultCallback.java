/*
 * Receives the result of CallManager.inviteUser for the invite page. An error is logged and shown
 * as a toast carrying errMsg, and the page stays open; success logs the invited ids and finishes
 * the activity.
 */
package com.selsatec.chat.logic.chat_friend;

import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;

import java.util.List;

/**
 * TUICommonDefine.Callback 实现，用于 TUICallKit 邀请好友的结果回调。
 */
class InviteResultCallback implements TUICommonDefine.Callback
{

    InviteResultCallback(FriendCallInviteMemberActivity activity, List userIdList)
    {
        this.activity = activity;
        this.list = userIdList;
    }

    @Override
    public void onError(int errCode, String errMsg)
    {
        Log.e("FriendCallInviteMember", "邀请好友失败: errCode=" + errCode + ", errMsg=" + errMsg);
        WidgetUtils.showToast(this.activity, this.activity.getString(R.string.invite_failed_with_reason, errMsg),
                WidgetUtils.ToastType.ERROR);
    }

    @Override
    public void onSuccess()
    {
        Log.d("FriendCallInviteMember", "邀请好友成功: " + String.valueOf(this.list));
        this.activity.finish();
    }

    final FriendCallInviteMemberActivity activity;
    /**
     * The invited uids, used only in the success log.
     */
    final List list;
}
