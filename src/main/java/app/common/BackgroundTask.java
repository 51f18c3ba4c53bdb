/*
 * Runs a task in three steps: execute posts onStart to the UI thread, doInBackground then runs
 * through runInBackground, and its result is posted back to the UI thread for onPostExecute.
 */
package app.common;

import app.util.ThreadUtils2;

public abstract class BackgroundTask {

    private void handleResult(Object[] params) {
        final Object result = doInBackground(params);
        ThreadUtils2.runOnUiThread(() -> deliverResult(result));
    }

    private void deliverResult(Object result) {
        onPostExecute(result);
    }

    private void startTask(Object[] params) {
        onStart();
        // onStart finishes before the background work is queued.
        ThreadUtils2.runInBackground(() -> handleResult(params));
    }

    protected abstract Object doInBackground(Object... params);
    protected abstract void onPostExecute(Object result);

    /**
     * 开始执行（在UI线程中）
     */
    public void execute(Object... params) {
        ThreadUtils2.runOnUiThread(() -> this.startTask(params));
    }

    /**
     * 执行之前
     */
    protected void onStart() {
    }

}
