/*
 * Handles the cancel button of the connect-timeout alert by hiding the connect-progress dialog
 * shared by the activity of the observer's login task.
 */
package com.selsatec.chat.logic.main.loginimpl;

import android.content.DialogInterface;

/** 取消 */
class ConnectCancelListener implements DialogInterface.OnClickListener {
    final ConnectTimeoutObserver observer;

    ConnectCancelListener(ConnectTimeoutObserver timeoutObserver) {
        observer = timeoutObserver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConnectServerDialog.getInstance(observer.imLoginTask.activity).setShowing(false);
    }

}
