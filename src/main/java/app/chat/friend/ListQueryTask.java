package app.chat.friend;

import android.content.Context;
import android.util.Log;

import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import app.common.BackgroundTask;

/**
 * Runs one list query off the UI thread and hands the parsed list to onLoaded on the UI thread.
 * A failed query hands on nothing. The latch, when given, is counted down once the task is over,
 * whatever its result.
 */
abstract class ListQueryTask extends BackgroundTask {
    private final String tag;
    private final Context context;
    private final CountDownLatch latch;

    ListQueryTask(String tag, Context context, CountDownLatch latch) {
        this.tag = tag;
        this.context = context;
        this.latch = latch;
    }

    protected abstract DataFromServer fetch(Context context) throws Exception;

    protected abstract ArrayList parse(String json);

    protected abstract void onLoaded(ArrayList list);

    @Override
    protected Object doInBackground(Object... params) {
        try {
            return fetch(context);
        } catch (Exception e) {
            // A failed query still reaches onPostExecute, which counts the latch down.
            Log.e(tag, "query failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            DataFromServer dfs = (DataFromServer) result;
            if (dfs != null && dfs.isSuccess()) {
                ArrayList list = parse((String) dfs.getReturnValue());
                onLoaded(list != null ? list : new ArrayList());
            } else {
                Log.w(tag, "list query failed: " + (dfs != null ? dfs.getReturnValue() : null));
            }
        } catch (Exception e) {
            Log.e(tag, "list could not be handled", e);
        } finally {
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
