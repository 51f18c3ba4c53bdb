package app.chat.friend;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

import app.common.BackgroundTask;
import app.session.ImSessionManager;
import app.util.StringUtils;

/**
 * Fetches the friend requests that came while the user was away (1012-21-9, newest first; each
 * a user whose ex1 is the note and ex10 the request time). After login it counts the ones newer
 * than the last read time into the friend-request badge and puts the newest on the request row
 * of the conversation list.
 */
public class OfflineFriendRequestTask extends BackgroundTask {
    private static final String TAG = "OfflineFriendRequest";
    private final Context context;

    public OfflineFriendRequestTask(Context context) {
        this.context = context;
    }

    public static DataFromServer fetchOfflineRequests(Context context) {
        UserEntity local = MyApplication.getApplication(context).getCoreManager().getLocalUserInfo();
        if (local == null) {
            return DataFromServer.createDefaultFailed();
        }
        return HttpRestHelper.getNoticeSummary(local.getUser_uid());
    }

    @Override
    protected Object doInBackground(Object... params) {
        DataFromServer dfs = fetchOfflineRequests(context);
        if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null) {
            return null;
        }
        try {
            return HttpRestHelper.parseUserList((String) dfs.getReturnValue());
        } catch (Exception e) {
            Log.w(TAG, "friend requests could not be parsed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        ArrayList<UserEntity> requests = (ArrayList<UserEntity>) result;
        if (requests == null || requests.isEmpty()) {
            return;
        }
        long lastReadTime = LoginInfoStore.getFriendReqReadTime(context);
        int unread = 0;
        for (UserEntity ue : requests) {
            if (StringUtils.parseLong(ue.getEx10()) > lastReadTime) {
                unread++;
            }
        }
        UserEntity latest = requests.get(0);
        ImSessionManager core = MyApplication.getApplication(context).getCoreManager();
        core.getAlarmsProvider().addFriendRequestAlarm(latest.getUser_uid(), latest.getNickname(), StringUtils.parseLong(latest.getEx10()), unread, true, true);
        core.getFriendReqBadgeProvider().setCount(unread, true);
    }
}
