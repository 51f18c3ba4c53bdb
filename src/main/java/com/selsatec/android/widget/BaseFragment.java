/*
 * A base fragment that applies the app language before creation, passes the fragment arguments to
 * a hook, then builds the view and runs the view and listener setup hooks in a fixed order. It
 * also offers helpers that read the session manager and the current user from the application
 * object, and a method that asks a RecyclerView adapter to rebind only the rows currently on
 * screen.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.session.ImSessionManager;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.utils.LocaleUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;

public abstract class BaseFragment extends Fragment{
    private static final String TAG = "BaseFragment";

    /**
     * 获取字符串资源
     * @param id 资源的id
     * @return 资源获取的结果
     */
    public String getResourceText(int id){
        return getResources().getString(id);
    }

    /**
     * 获取当前的Activity对象,为了防止NPE异常，在调用前最好加 isAdded()判断
     * @return
     */
    public Activity getActivityOrNull() {
        return getActivity();
    }

    /**
     * 获取当前的Context对象,为了防止NPE异常，在调用前最好加 isAdded()判断
     * @return
     */
    public Context getContextOrNull() {
        return getContext();
    }

    /**
     * 视图初始化之前需要做的数据初始化工作
     */
    protected void initBeforeCreate() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is applied before super.onCreate, so resources loaded afterwards use it.
        LocaleUtils.applyLanguage(getContext());
        super.onCreate(savedInstanceState);
        initBeforeCreate();
    }


    /**
     * 拦截事件
     *
     * @param ev
     * @return
     */
    public boolean onInterceptTouch(MotionEvent ev) {
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // onArgumentsReceived runs only when arguments were set, and before createView, so the
        // view can use them.
        if (arguments != null) {
            onArgumentsReceived(arguments);
        }
        View createView = createView(inflater, container);
        // initViews and initListeners run before onCreateView returns, when getView still returns
        // null, so subclasses use their own reference to the created view.
        initViews();
        initListeners();
        return createView;
    }

    /**
     * 创建视图的方法
     * @param inflater inflater对象
     * @param container 容器
     * @return
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container);


    /**
     * 获取 {@link ImSessionManager} 信使对象
     * @return {@link ImSessionManager} 信使
     */
    protected ImSessionManager getAppComponent() {
        MyApplication app = MyApplication.getInstance();
        return app.getCoreManager();
    }

    /**
     * 子类重写此方法以接收视图初始化所需的参数。
     * 此方法在视图初始化之前调用，旨在为视图的创建提供必要的数据支持。
     *
     * @param args 用于视图初始化的参数包
     */
    protected void onArgumentsReceived(Bundle args) {
    }



    /**
     * 初始化行为{@link OnClickListener},{@link TextWatcher} 等
     */
    protected void initListeners() {
    }

    /**
     * 视图创建后调用，在这里进行视图的初始化，在initListeners之前调用
     */
    protected void initViews() {
    }

    /**
     * 获取当前登录用户
     * @return 当前登录用户
     */
    protected UserEntity getCurrentUser(){
        // Any exception while reaching the manager or user is logged and null is returned, so
        // callers must handle null.
        UserEntity result = null;
        try {
            MyApplication app = MyApplication.getInstance();
            ImSessionManager manager = app.getCoreManager();
            result = manager.getCurrentUser();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return result;
    }

    /**
     * 刷新列表中的可见项
     * @param layoutManager 列表的布局管理器
     * @param adapter 列表的adapter
     */
    public void refreshVisibleItems(LinearLayoutManager layoutManager, RecyclerView.Adapter adapter){
        try {
            if (layoutManager == null || adapter == null) {
                Log.w(TAG, "无效的参数：layoutManager=" + layoutManager + "， adapter=" + adapter);
                return;
            }

            // 进行列表刷新
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            // Both ends are inclusive: with the first visible row at 4 and the last at 9, the
            // count is 9 - 4 + 1 = 6, covering rows 4 to 9.
            int visibleItemCount = lastVisibleItemPosition - firstVisibleItemPosition + 1;
            // A non-null payload is passed, so the adapter's payload-aware onBindViewHolder
            // receives it; the string itself is not read here.
            adapter.notifyItemRangeChanged(firstVisibleItemPosition, visibleItemCount, "any");
        } catch (Exception e) {
            // Exceptions are only logged, so a failed refresh leaves the list as it was.
            Log.w(TAG, e);
        }
    }


}
