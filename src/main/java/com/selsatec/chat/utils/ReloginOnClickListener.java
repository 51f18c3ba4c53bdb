/*
 * Dialog button listener that logs the user out through LoginActivity.logout, with the context
 * captured at construction, a true flag and no callback; any exception is logged instead of
 * reaching the dialog.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.selsatec.chat.logic.main.LoginActivity;

class ReloginOnClickListener implements android.content.DialogInterface.OnClickListener
{

    ReloginOnClickListener(Context context)
    {
    	this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
        	LoginActivity.logout(context, true, null);
        } 
        catch(Exception e) 
        {
			Log.e(AppUtils.LOG_TAG, e.getMessage(), e);
        }
    }

    final Context context;
}
