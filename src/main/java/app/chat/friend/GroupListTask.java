package app.chat.friend;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import app.common.BackgroundTask;

/**
 * Loads the local user's groups from the server (1016-25-7) off the UI thread and hands them to
 * onGroupListLoaded on the UI thread. The latch, when given, is counted down once it is over.
 */
public abstract class GroupListTask extends BackgroundTask {
    private static final String TAG = "GroupListTask";
    private final Context context;
    private final CountDownLatch latch;

    public GroupListTask(Context context, CountDownLatch latch) {
        this.context = context;
        this.latch = latch;
    }

    protected abstract void onGroupListLoaded(ArrayList groupList);

    @Override
    protected Object doInBackground(Object... params) {
        try {
            return GroupCache.fetchUserGroups(context);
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
                ArrayList list = HttpRestHelper.parseGroupList((String) dfs.getReturnValue());
                onGroupListLoaded(list != null ? list : new ArrayList());
            } else {
                Log.w(TAG, "group list query failed: " + (dfs != null ? dfs.getReturnValue() : null));
            }
        } catch (Exception e) {
            Log.e(TAG, "group list could not be handled", e);
        } finally {
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
