/*
 * Refreshes one friend's profile. It runs the server query off the UI thread and parses the reply
 * into a UserEntity. On the UI thread it replaces the cached friend at the same position, after
 * copying the relation fields over from the old entry. An entity whose uid does not match is
 * dropped. A user not in the friend cache is not stored, but the observer still receives the fresh
 * entity.
 */
package app.chat.friend;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.Observer;

import app.common.BackgroundTask;

/**
 * Fetches a friend's current profile from the server (1008-3-8) and puts it in place of the
 * cached friend entry, keeping what only the friend relation holds (remark, block, auto-clear time) and the live status. The
 * observer, when given, is told with the fresh entity.
 */
public class FriendInfoRefreshTask extends BackgroundTask {
    private static final String TAG = "FriendInfoRefreshTask";
    private final String uid;
    private final Observer observer;

    private FriendInfoRefreshTask(String uid, Observer observer) {
        this.uid = uid;
        this.observer = observer;
    }

    public static void refresh(Context context, String uid, Observer observer) {
        // With no uid no task starts, so the observer is never called.
        if (uid == null || uid.isEmpty()) {
            return;
        }
        new FriendInfoRefreshTask(uid, observer).execute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        DataFromServer dfs = HttpRestHelper.queryFriendInfo(false, null, uid);
        // A failed or empty reply gives null, and onPostExecute then does nothing at all, not even
        // tell the observer.
        if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null) {
            return null;
        }
        try {
            return HttpRestHelper.parseUserEntity((String) dfs.getReturnValue());
        } catch (Exception e) {
            Log.w(TAG, "friend info could not be parsed: uid=" + uid, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        UserEntity fresh = (UserEntity) result;
        // A reply for another uid, or a parse failure, is ignored entirely.
        if (fresh == null || !uid.equals(fresh.getUser_uid())) {
            return;
        }
        FriendCache friends = MyApplication.getInstance().getCoreManager().getFriendCache();
        int index = friends.indexOfFriend(uid);
        if (index != -1) {
            // The cached entry is read at the index indexOfFriend found, in the list getFriendList
            // returns; both must keep the same order.
            UserEntity cached = (UserEntity) friends.getFriendList(null, false).getItem(index);
            fresh.setIs_friend(1);
            fresh.setFriendRemark(cached.getFriendRemark());
            fresh.setFriendMobileNum(cached.getFriendMobileNum());
            fresh.setFriendMoreDesc(cached.getFriendMoreDesc());
            fresh.setBlock(cached.getBlock());
            fresh.setAutoClearMessageTime(cached.getAutoClearMessageTime());
            fresh.setLiveStatus(cached.getLiveStatus());
            // The fresh entity replaces the cached one whole, which is why the relation fields
            // were copied onto it first.
            friends.addFriendAt(index, fresh);
        }
        if (observer != null) {
            observer.update(null, fresh);
        }
    }
}
