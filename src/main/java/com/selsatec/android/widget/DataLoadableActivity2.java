/*
 * Manages a single progress dialog for an Activity and routes a server response to a success or
 * failure hook. With auto-load on (the default), onCreate calls loadInitial, which goes through
 * startLoadWithMessage and showLoading to show the dialog with the default loading text. The
 * progressDialog field is shared: showProgress creates it once and afterwards only changes its
 * message, and dismissProgress clears it. handleResult dismisses the dialog before calling either
 * hook, then passes the response's return value to onLoadSucceeded, which casts it to String for
 * onDataReceived, or to onLoadFailed.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.util.Log;

import app.common.ResponseChecker;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

/**
 * DataLoadableActivity2 可异步加载数据的Activity实现类
 */
public abstract class DataLoadableActivity2 extends ActivityRoot
{
    private static final String TAG = "DataLoadableActivity2";
    
    protected AProgressDialog progressDialog = null;
    
    private boolean autoLoad = true;
    
    protected boolean isResponseValid(DataFromServer data)
    {
        // A null response counts as invalid without reaching ResponseChecker, so handleResult
        // sends it to onLoadFailed with null.
        return (data != null && ResponseChecker.checkResponse(data, this));
    }
    
    /**
     * 创建ProgressDialog
     * @param message
     * @return
     */
    protected AProgressDialog createProgressDialog(String message)
    {
        AProgressDialog dialog = null;
        
        try
        {
            // A null message falls back to the general loading string resource.
            dialog = new AProgressDialog(this, message == null ? getResourceText(R.string.general_data_loading) : message);
            dialog.show();
        }
        catch (Exception e)
        {
            // Any failure while building or showing the dialog is logged and yields null, so
            // showProgress leaves the field null and tries again on its next call.
            Log.w(TAG, e.getMessage(), e);
            return null;
        }
        
        return dialog;
    }
    
    /**
     * 关闭ProgressDialog
     */
    public void dismissProgress()
    {
        // The field is cleared after dismissing, so a later showProgress creates and shows a
        // new dialog.
        if (null != progressDialog)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    /**
     * 是否自动加载
     * 
     * @return boolean
     */
    public boolean isAutoLoad()
    {
        return autoLoad;
    }
    
    /**
     * 加载数据
     */
    public void loadInitial()
    {
        startLoadWithMessage(true, null);
    }
    
    /**
     * 加载失败方法
     * 
     * @param e
     */
    protected void onLoadFailed(Object e)
    {
    	
    }
    
    /**
     * 加载成功方法
     * 
     * @param json
     */
    protected void onLoadSucceeded(Object json)
    {
        // The return value must be a String or null; any other type throws ClassCastException
        // here.
        onDataReceived((String) json);
    }
    
    /**
     * 显示加载窗口
     * 
     * @param message
     */
    protected void showLoading(boolean show, String message)
    {
        // When show is false nothing happens, and an already open dialog is left as it is.
        if (show)
        {
            showProgress(message);
        }
    }
    
    /**
     * 处理异步加载的结果
     * 
     * @param responseData
     */
    protected void handleResult(DataFromServer responseData)
    {
        if (isResponseValid(responseData))
        {
        	System.out.println("--成功");
            dismissProgress();
            onLoadSucceeded(responseData.getReturnValue());
        }
        else
        {
        	System.out.println("--失败");
            dismissProgress();
            // The failure hook gets null when no response arrived; by default it does nothing.
            onLoadFailed(responseData == null ? null : responseData.getReturnValue());
        }
    }
    
    protected abstract void onDataReceived(String responseData);
    
    public void setAutoLoad(boolean autoLoad)
    {
        this.autoLoad = autoLoad;
    }
    
    public void showProgress(String message)
    {
        if (null == progressDialog)
        {
            progressDialog = createProgressDialog(message);
        }
        else
        {
            // Reusing the open dialog avoids stacking a second one; only its text changes, again
            // with the default text for a null message.
            progressDialog.setMessage(message == null ? getResourceText(R.string.general_data_loading) : message);
        }
    }
    
    /**
     * 加载数据
     * 
     * @param showLoading
     *            是否显示加载动画
     * @param message
     *            加载提示文字
     */
    public void startLoadWithMessage(boolean showLoading, String message)
    {
        showLoading(showLoading, message);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (isAutoLoad())
        {
            loadInitial();
        }
    }
    
}
