package com.selsatec.chat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * In-app (local) broadcasts telling open chat screens that a group was renamed or a friend's
 * remark changed, so they can update their titles.
 */
public class ChatBroadcasts {

    public static final String ACTION_GROUP_NAME_CHANGED = "com.selsatec.chat.GROUP_NAME_CHANGED";
    public static final String ACTION_FRIEND_REMARK_CHANGED = "com.selsatec.chat.FRIEND_REMARK_CHANGED";

    public static void notifyGroupNameChanged(Context context, String gid, String newGroupName) {
        Intent intent = new Intent(ACTION_GROUP_NAME_CHANGED);
        intent.putExtra("gid", gid);
        intent.putExtra("newGroupName", newGroupName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerGroupNameChangedReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_GROUP_NAME_CHANGED));
    }

    public static void unregisterGroupNameChangedReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    public static void sendFriendRemarkChanged(Context context, String friendUid, String nicknameWithRemark) {
        Intent intent = new Intent(ACTION_FRIEND_REMARK_CHANGED);
        intent.putExtra("friend_uid", friendUid);
        intent.putExtra("friend_nickname_with_remark", nicknameWithRemark);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerFriendRemarkReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_FRIEND_REMARK_CHANGED));
    }

    public static void unregisterFriendRemarkReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
