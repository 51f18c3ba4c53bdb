package app.chat.friend;

import android.content.Context;

import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Loads the local user's friend list from the server (1008-2-7) off the UI thread and hands it
 * to onFriendListLoaded on the UI thread. A failed query hands on nothing. The latch, when given,
 * is counted down once the task is over, whatever its result.
 */
public abstract class FriendListTask extends ListQueryTask {

    public FriendListTask(Context context) {
        this(context, null);
    }

    public FriendListTask(Context context, CountDownLatch latch) {
        super("FriendListTask", context, latch);
    }

    protected abstract void onFriendListLoaded(ArrayList friendList);

    @Override
    protected DataFromServer fetch(Context context) throws Exception {
        return FriendCache.fetchFriendsFromServer(context);
    }

    @Override
    protected ArrayList parse(String json) {
        return HttpRestHelper.parseFriendList(json);
    }

    @Override
    protected void onLoaded(ArrayList list) {
        onFriendListLoaded(list);
    }
}
