package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.text.TextUtils;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * Opens the group settings screen (GroupInfoActivity) for a group: the given entity, else the
 * cached one, else the group as the server returns it (queryGroupInfo). Started for result 1007:
 * quitting the group answers 2001, which closes the group chat.
 */
public class GroupInfoLauncher {

    public static void open(Activity activity, String gid, GroupEntity group) {
        if (group == null) {
            group = MyApplication.getInstance().getCoreManager().getGroupsProvider().findGroup(gid);
        }
        if (group != null) {
            activity.startActivityForResult(ActivityIntents.getGroupInfoIntent(activity, group), 1007);
            return;
        }
        UserEntity me = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        if (TextUtils.isEmpty(gid) || me == null) {
            return;
        }
        new AsyncLoadTask(activity) {
            @Override
            protected Object sendRequest(String... params) {
                return HttpRestHelper.queryGroupInfo(gid, me.getUser_uid());
            }

            @Override
            protected void onResult(Object result) {
                GroupEntity fetched = result instanceof String ? HttpRestHelper.parseGroupEntity((String) result) : null;
                if (fetched != null) {
                    activity.startActivityForResult(ActivityIntents.getGroupInfoIntent(activity, fetched), 1007);
                }
            }
        }.execute();
    }
}
