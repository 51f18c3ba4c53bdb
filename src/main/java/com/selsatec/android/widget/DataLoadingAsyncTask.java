/*
 * Bridges AsyncLoadTask's background step to an abstract method and adds start() as a name for
 * execute().
 */
package com.selsatec.android.widget;

import android.content.Context;

/**
 * 带可选加载进度框的异步任务：start() 开始，后台执行 doInBackgroundImpl，
 * 其结果在UI线程交给 onPostExecuteImpl（见 AsyncLoadTask）。
 */
public abstract class DataLoadingAsyncTask extends AsyncLoadTask {

    public DataLoadingAsyncTask(Context context, boolean showLoading) {
        super(context, showLoading);
    }

    public void start() {
        execute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The params are forwarded unchanged, so subclasses put their work in doInBackgroundImpl.
        return doInBackgroundImpl(params);
    }

    protected abstract Object doInBackgroundImpl(Object... params);
}
