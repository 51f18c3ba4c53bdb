/*
 * When notified, shows an alert that cannot be cancelled: its retry button runs the IM login again
 * and its cancel button hides the connect-progress dialog. Both button listeners reach the login
 * task's activity, credentials and observer through this observer's imLoginTask field.
 */
package com.selsatec.chat.logic.main.loginimpl;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;

import java.util.Observable;
import java.util.Observer;

class ConnectTimeoutObserver implements Observer {

    @Override
    public void update(Observable o, Object arg) {
        // Nothing is shown once the activity is null, finishing or destroyed.
        if(!LoginHelper.isActivityAlive(imLoginTask.activity)) {
            return;
        }

        // Not cancelable, so the user must choose retry or cancel.
        AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(imLoginTask.activity).setCancelable(false)
                .setTitle(imLoginTask.getString(R.string.login_form_connect_to_chatserver_timeout_title))
                .setMessage(imLoginTask.getString(R.string.login_form_connect_to_chatserver_timeout_content))
                .setPositiveButton(imLoginTask.getString(R.string.login_form_connect_to_chatserver_timeout_retry)
                        , new ConnectRetryListener(this))
                .setNegativeButton(imLoginTask.getString(R.string.general_cancel)
                        , new ConnectCancelListener(this));
        builder.show();
    }





    final ImLoginTask imLoginTask;

    ConnectTimeoutObserver(ImLoginTask task) {
        imLoginTask = task;
    }

}
