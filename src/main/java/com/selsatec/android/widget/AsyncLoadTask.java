/*
 * Subclasses override sendRequest for the work and onResult, onFailed or onFinished for the
 * outcome; every other hook has a working default. A cancelled task only closes its dialog, so
 * none of the result hooks run. context may be any Context, but the progress dialog appears only
 * for an Activity.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

/**
 * 带加载进度框的异步任务。
 * <p>
 * 后台：doInBackground 默认调用 sendRequest。结束时（UI线程）先关进度框，再走
 * onPostExecuteImpl → onTaskFinished：结果是 DataFromServer 时，成功把其返回值交给 onResult，
 * 失败交给 onFailed（默认提示错误）；其它结果（含 null）原样交给 onResult。最后总会调用 onFinished。
 */
public abstract class AsyncLoadTask extends AsyncTask<Object, Integer, Object> {

    protected Context context;
    private boolean showLoading;
    private String loadingMessage;
    private AProgressDialog progressDialog;

    public AsyncLoadTask(Context context) {
        this(context, true);
    }

    public AsyncLoadTask(Context context, boolean showLoading) {
        this(context, context.getString(R.string.general_loading));
        // The delegated constructor sets showLoading to true, so this line is what actually
        // applies the argument.
        this.showLoading = showLoading;
    }

    public AsyncLoadTask(Context context, String loadingMessage) {
        this.context = context;
        this.loadingMessage = loadingMessage;
        this.showLoading = true;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public Context getContext() {
        return context;
    }

    /** 创建本任务的Activity（context 不是 Activity 时为 null） */
    public Activity getActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    @Override
    protected void onPreExecute() {
        onStart(loadingMessage);
    }

    /** 任务开始（UI线程）：按设置显示进度框 */
    protected void onStart(Object message) {
        Activity activity = getActivity();
        // A non-Activity context or a finishing Activity gets no dialog, and dismissProgress then
        // has nothing to close.
        if (showLoading && activity != null && !activity.isFinishing()) {
            progressDialog = new AProgressDialog(activity, loadingMessage);
            progressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Null params give an empty array. Each element goes through String.valueOf, except a
        // null, which stays null: {5, null} becomes {"5", null}.
        String[] strings = new String[params == null ? 0 : params.length];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = params[i] == null ? null : String.valueOf(params[i]);
        }
        return sendRequest(strings);
    }

    /** 后台请求（非UI线程） */
    protected Object sendRequest(String... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        dismissProgress();
        // The try/finally makes onFinished run even when a result handler throws.
        try {
            onPostExecuteImpl(result);
        } finally {
            onFinished(result);
        }
    }

    @Override
    protected void onCancelled() {
        dismissProgress();
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
                // 窗口已随Activity销毁
            }
        }
        // The field is cleared even when the dialog was no longer showing, so the task holds no
        // dialog reference once it ends.
        progressDialog = null;
    }

    protected void onPostExecuteImpl(Object result) {
        onTaskFinished(result);
    }

    protected void onTaskFinished(Object result) {
        if (result instanceof DataFromServer) {
            DataFromServer data = (DataFromServer) result;
            if (data.isSuccess()) {
                onResult(data.getReturnValue());
            } else {
                onFailed(result);
            }
        } else {
            onResult(result);
        }
    }

    /** 成功的结果（DataFromServer 时为其返回值） */
    protected void onResult(Object result) {
        showSuccessDialog(result);
    }

    protected void showSuccessDialog(Object dataObject) {
    }

    /** 服务端返回失败：默认提示其错误信息 */
    protected void onFailed(Object result) {
        // The cast expects a DataFromServer, which holds for calls coming from onTaskFinished. Its
        // return value becomes the error text, or the general error string when that value is
        // null.
        Object msg = ((DataFromServer) result).getReturnValue();
        if (context != null) {
            Toast.makeText(context, msg != null ? String.valueOf(msg)
                    : context.getString(R.string.general_error), Toast.LENGTH_SHORT).show();
        }
    }

    /** 任务结束（无论成败） */
    protected void onFinished(Object result) {
    }
}
