package app.chat.friend;

import android.content.Context;

import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Loads the local user's groups from the server (1016-25-7) off the UI thread and hands them to
 * onGroupListLoaded on the UI thread. The latch, when given, is counted down once it is over.
 */
public abstract class GroupListTask extends ListQueryTask {

    public GroupListTask(Context context, CountDownLatch latch) {
        super("GroupListTask", context, latch);
    }

    protected abstract void onGroupListLoaded(ArrayList groupList);

    @Override
    protected DataFromServer fetch(Context context) throws Exception {
        return GroupCache.fetchUserGroups(context);
    }

    @Override
    protected ArrayList parse(String json) {
        return HttpRestHelper.parseGroupList(json);
    }

    @Override
    protected void onLoaded(ArrayList list) {
        onGroupListLoaded(list);
    }
}
