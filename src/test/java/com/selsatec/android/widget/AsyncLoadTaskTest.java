/*
 * Checks how AsyncLoadTask routes what doInBackground returns. A successful DataFromServer hands
 * its return value to onResult, and a failed one goes to onFailed. Any other value, null included,
 * reaches onResult unchanged, and onFinished follows in each case.
 */
package com.selsatec.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvanor.framework.dto.DataFromServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncLoadTaskTest {

    /** Records which hooks a finished task reached. */
    private static class RecordingTask extends AsyncLoadTask {
        final Object answer;
        final List<String> calls = new ArrayList<>();
        Object resultSeen;

        RecordingTask(Object answer) {
            super(RuntimeEnvironment.getApplication(), false);
            this.answer = answer;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return answer;
        }

        @Override
        protected void onResult(Object result) {
            calls.add("result");
            resultSeen = result;
        }

        @Override
        protected void onFailed(Object result) {
            calls.add("failed");
        }

        @Override
        protected void onFinished(Object result) {
            calls.add("finished");
        }
    }

    /**
     * get blocks until the background work ends, but the result hooks are posted to the main
     * looper, so the looper is idled before calls is read; without that, calls would still be
     * empty.
     */
    private static RecordingTask run(Object answer) throws Exception {
        RecordingTask task = new RecordingTask(answer);
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    /**
     * A reply with only its success flag and return value set.
     */
    private static DataFromServer reply(boolean success, Object value) {
        DataFromServer d = new DataFromServer();
        d.setSuccess(success);
        d.setReturnValue(value);
        return d;
    }

    @Test
    public void successfulServerReplyHandsItsValueToOnResult() throws Exception {
        RecordingTask task = run(reply(true, "{\"ok\":1}"));
        assertEquals("[result, finished]", task.calls.toString());
        assertEquals("{\"ok\":1}", task.resultSeen);
    }

    @Test
    public void failedServerReplyGoesToOnFailedOnly() throws Exception {
        RecordingTask task = run(reply(false, "denied"));
        assertEquals("[failed, finished]", task.calls.toString());
        // onResult never ran, so the failed reply's value was not handed on.
        assertNull(task.resultSeen);
    }

    @Test
    public void plainResultIncludingNullReachesOnResultAsIs() throws Exception {
        // Boolean.FALSE is not a DataFromServer, so it is not read as a failure.
        assertEquals(Boolean.FALSE, run(Boolean.FALSE).resultSeen);
        RecordingTask none = run(null);
        // A null result still takes the onResult path, not onFailed.
        assertEquals("[result, finished]", none.calls.toString());
    }
}
