/*
 * Puts layers of overridable single-call methods between AsyncTask's hooks and AsyncLoadTask's
 * defaults, so a subclass can intercept the request or the outcome at any step. The background
 * work runs down a chain ending in fetchData, which hands the raw params to AsyncLoadTask's string
 * conversion and then to sendRequest. On the UI thread, a success and a failure each pass through
 * their own chain before reaching AsyncLoadTask's onResult or onFailed. Overriding a step without
 * calling on cuts off every later step.
 */
package com.selsatec.android.widget;

import android.content.Context;

/**
 * 发起HTTP请求的异步任务：AsyncLoadTask 之上，子类只需实现下面任一个后台请求方法
 * 和任一个成功/失败回调。
 */
public abstract class AsyncHttpTask extends AsyncLoadTask {

    public AsyncHttpTask(Context context) {
        super(context);
    }

    public AsyncHttpTask(Context context, boolean showLoading) {
        super(context, showLoading);
    }

    public AsyncHttpTask(Context context, String loadingMessage) {
        super(context, loadingMessage);
    }

    /** execute 的其它叫法 */
    public void start(Object... params) {
        // All four start methods call execute, so a task instance can be started only once,
        // whichever name is used.
        execute(params);
    }

    public void startTask(Object... params) {
        execute(params);
    }

    public void runTask(Object... params) {
        execute(params);
    }

    public void executeTask(Object... params) {
        execute(params);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return requestServer(params);
    }

    protected Object requestServer(Object... params) {
        return doRequest(params);
    }

    protected Object doRequest(Object... params) {
        return request(params);
    }

    protected Object request(Object... params) {
        return requestData(params);
    }

    protected Object requestData(Object... params) {
        return runInBackground(params);
    }

    protected Object runInBackground(Object[] params) {
        return doWork(params);
    }

    protected Object doWork(Object[] params) {
        return fetchData(params);
    }

    protected Object fetchData(Object... params) {
        // params still hold objects here. The parent turns each one into a string, and a null
        // stays null.
        return super.doInBackground(params);
    }

    @Override
    protected void onResult(Object result) {
        onSuccess(result);
    }

    protected void onSuccess(Object result) {
        onDataFetched(result);
    }

    protected void onDataFetched(Object result) {
        handleResult(result);
    }

    protected void handleResult(Object result) {
        onResponse(result);
    }

    protected void onResponse(Object result) {
        onWorkFinished(result);
    }

    protected void onWorkFinished(Object result) {
        super.onResult(result);
    }

    @Override
    protected void onFailed(Object result) {
        onFailure(result);
    }

    protected void onFailure(Object result) {
        onPostExecuteFailed(result);
    }

    protected void onPostExecuteFailed(Object result) {
        super.onFailed(result);
    }
}
