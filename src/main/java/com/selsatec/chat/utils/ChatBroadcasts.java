/*
 * Sends, and subscribes to, two in-process notices: a friend's remark changed, and a group was
 * renamed. Each is an Intent with a fixed action and string extras. Senders and receivers must
 * agree on the action constants and extra keys. Receivers register through the matching register
 * method and are removed again with an unregister method.
 */
package com.selsatec.chat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * In-app broadcasts that keep open chat screens in step: a friend's remark changed, a group was
 * renamed. Delivered through LocalBroadcastManager, so they stay inside the app's process.
 */
public abstract class ChatBroadcasts {
    public static final String ACTION_FRIEND_REMARK_CHANGED = "com.selsatec.chat.ACTION_FRIEND_REMARK_CHANGED";
    public static final String ACTION_GROUP_NAME_CHANGED = "com.selsatec.chat.ACTION_GROUP_NAME_CHANGED";

    /**
     * A receiver reads the keys "friend_uid" and "friend_nickname_with_remark".
     */
    public static void sendFriendRemarkChanged(Context context, String friendUid, String friendNicknameWithRemark) {
        Intent intent = new Intent(ACTION_FRIEND_REMARK_CHANGED);
        intent.putExtra("friend_uid", friendUid);
        intent.putExtra("friend_nickname_with_remark", friendNicknameWithRemark);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerFriendRemarkReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_FRIEND_REMARK_CHANGED));
    }

    /**
     * A null receiver is ignored. LocalBroadcastManager.unregisterReceiver removes the receiver
     * from every filter it was registered with, so this method and
     * unregisterGroupNameChangedReceiver have the same effect.
     */
    public static void unregisterFriendRemarkReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /**
     * GroupInfoActivity sends this after a successful rename. Receivers read the "gid" and
     * "newGroupName" extras.
     */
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
}
