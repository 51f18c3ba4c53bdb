/*
 * Opens the group info screen for a gid. A group entity the caller already holds is shown at once.
 * Otherwise a task queries the server off the UI thread and parses the reply into a GroupEntity.
 * It then opens the screen on the UI thread, or shows a not-found toast when there is no usable
 * result.
 */
package app.chat.friend;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.common.BackgroundTask;

/**
 * Asks the server for a group's info (1016-25-8) and opens the group info screen with it; a
 * group the server does not know ("0") gives a toast.
 */
public class GroupInfoQueryTask extends BackgroundTask {
    private static final String TAG = "GroupInfoQueryTask";
    private final Activity activity;
    private final String gid;

    private GroupInfoQueryTask(Activity activity, String gid) {
        this.activity = activity;
        this.gid = gid;
    }

    /**
     * A given group entity is shown as it is; otherwise the server is asked.
     */
    public static void queryGroupInfo(Activity activity, String gid, GroupEntity group) {
        // A caller's entity is shown as it is, so it may be older than the server's data.
        if (group != null) {
            activity.startActivity(ActivityIntents.getGroupInfoIntent(activity, group));
            return;
        }
        new GroupInfoQueryTask(activity, gid).execute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        UserEntity local = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        // The local uid goes with the query, or null when no local user is loaded.
        DataFromServer dfs = HttpRestHelper.queryGroupInfo(gid, local != null ? local.getUser_uid() : null);
        // A failed query, a null reply or an empty text all give null here, and so the toast.
        if (dfs == null || !dfs.isSuccess() || TextUtils.isEmpty((CharSequence) dfs.getReturnValue())) {
            return null;
        }
        try {
            return HttpRestHelper.parseGroupEntity((String) dfs.getReturnValue());
        } catch (Exception e) {
            Log.w(TAG, "group info could not be parsed: gid=" + gid, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Null stands for a server failure, an empty reply and a parse error alike, so all of them
        // show the same not-found toast.
        if (result == null) {
            WidgetUtils.showToast(activity, activity.getString(R.string.group_info_not_found), WidgetUtils.ToastType.WARN);
            return;
        }
        activity.startActivity(ActivityIntents.getGroupInfoIntent(activity, (GroupEntity) result));
    }
}
