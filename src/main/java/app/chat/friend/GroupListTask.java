package app.chat.friend;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Loads the local user's group list from the server (GroupCache.fetchUserGroups) without a
 * progress dialog and hands the parsed list to onGroupListLoaded on the UI thread. The latch, when
 * given, is counted down once the task ends, whatever its outcome.
 */
public abstract class GroupListTask extends AsyncLoadTask {

    private final CountDownLatch latch;

    public GroupListTask(Context context, CountDownLatch latch) {
        super(context, false);
        this.latch = latch;
    }

    @Override
    protected Object sendRequest(String... params) {
        return GroupCache.fetchUserGroups(context);
    }

    @Override
    protected void onResult(Object result) {
        ArrayList groups = result instanceof String ? HttpRestHelper.parseGroupList((String) result) : null;
        onGroupListLoaded(groups != null ? groups : new ArrayList());
    }

    @Override
    protected void onFailed(Object result) {
        Log.w("GroupListTask", "group list request failed");
    }

    @Override
    protected void onFinished(Object result) {
        if (latch != null) {
            latch.countDown();
        }
    }

    protected abstract void onGroupListLoaded(ArrayList groupsList);
}
