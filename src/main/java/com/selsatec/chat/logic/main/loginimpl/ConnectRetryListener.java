/*
 * Handles the retry button of the connect-timeout alert by starting the IM long-connection login
 * again, with the same user id, token and result observer as the timed-out login task.
 */
package com.selsatec.chat.logic.main.loginimpl;

import android.content.DialogInterface;

// 点击了超时重试功能
class ConnectRetryListener implements DialogInterface.OnClickListener {
    final ConnectTimeoutObserver observer;

    ConnectRetryListener(ConnectTimeoutObserver timeoutObserver) {
        observer = timeoutObserver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 重试登陆
        LoginHelper.login(observer.imLoginTask.activity, observer.imLoginTask.userId, observer.imLoginTask.token
                , observer.imLoginTask.observer);
    }

}
