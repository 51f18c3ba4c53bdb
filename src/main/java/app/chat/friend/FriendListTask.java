package app.chat.friend;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import app.common.BackgroundTask;

/**
 * Loads the local user's friend list from the server (1008-2-7) off the UI thread and hands it
 * to onFriendListLoaded on the UI thread. A failed query hands on nothing. The latch, when given,
 * is counted down once the task is over, whatever its result.
 */
public abstract class FriendListTask extends BackgroundTask {
    private static final String TAG = "FriendListTask";
    private final Context context;
    private final CountDownLatch latch;

    public FriendListTask(Context context) {
        this(context, null);
    }

    public FriendListTask(Context context, CountDownLatch latch) {
        this.context = context;
        this.latch = latch;
    }

    protected abstract void onFriendListLoaded(ArrayList friendList);

    @Override
    protected Object doInBackground(Object... params) {
        try {
            return FriendCache.fetchFriendsFromServer(context);
        } catch (Exception e) {
            // A failed query still reaches onPostExecute, which counts the latch down.
            Log.e(TAG, "query failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            DataFromServer dfs = (DataFromServer) result;
            if (dfs != null && dfs.isSuccess()) {
                ArrayList list = HttpRestHelper.parseFriendList((String) dfs.getReturnValue());
                onFriendListLoaded(list != null ? list : new ArrayList());
            } else {
                Log.w(TAG, "friend list query failed: " + (dfs != null ? dfs.getReturnValue() : null));
            }
        } catch (Exception e) {
            Log.e(TAG, "friend list could not be handled", e);
        } finally {
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
