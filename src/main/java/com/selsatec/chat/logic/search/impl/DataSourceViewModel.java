/*
 * Runs searches off the main thread and publishes the results through LiveData. search, called on
 * the main thread, records a new request id and keyword, drops any queued task and posts
 * searchModules to a dedicated HandlerThread. That method queries each category in turn and posts
 * each non-empty list back to the main thread, or a single null when none matched. The id and
 * keyword are checked on both threads, so a newer search or clearKeyword makes older work stop or
 * its results be dropped; onCleared stops the thread.
 */
package com.selsatec.chat.logic.search.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.logic.search.model.SearchResultGroup;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.chat.search.SearchCategory;

import app.util.StringUtils;

/**
 * 管理搜索数据源的ViewModel类。
 */
public class DataSourceViewModel extends ViewModel
{
    private static final String TAG = DataSourceViewModel.class.getSimpleName();

    /**
     * Holds either a SearchResultGroup for one category or null for no matches; each setValue
     * reaches the fragment's observer.
     */
    private MutableLiveData results = null;

    /**
     * Written on the main thread and read by the worker, hence volatile; null means no active
     * search, so any queued results are discarded.
     */
    private volatile String keyword = null;

    //** 控制异步搜索的并发（每个新请求会分配id，旧请求的结果将被丢弃）
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    // 记录当前最新请求ID
    private volatile int currentRequestId = 0;

    //** 异步执行任务的工作线程及其Handler
    private Handler workHandler = null;
    //** 用于把搜索结果从工作线程抛回主线程处理的Handler
    private Handler mainHandler = new Handler();

    private HandlerThread searchThread = null;

    public void clearKeyword()
    {
        keyword = null;
        Log.d(TAG, "✅ 已清除搜索关键字状态");
    }

    /**
     * 在主线程内调用，实际的搜索任务会在工作线程中异步执行.
     */
    public void search(String keyword, List<SearchCategory> modules)
    {
        if(StringUtils.isEmpty(keyword))
        {
            Log.w(TAG, "无效的搜索关键字，k=null !");
            return;
        }

        // Repeating the active keyword is ignored; clearKeyword resets this so the same text can
        // be searched again.
        if(keyword.equals(this.keyword))
        {
            Log.w(TAG, "重复的关键字搜索，本次搜索任务被忽略（k="+keyword+"） !");
            return;
        }

        //** 分配新请求ID
        final int requestId = requestCounter.incrementAndGet();

        currentRequestId = requestId;

        this.keyword = keyword;

        //** 异步开展本次搜索任务（先取消已有任务）
        if(workHandler != null)
        {
            // Removes only searches still waiting in the queue; one already running stops at its
            // next id or keyword check.
            workHandler.removeCallbacksAndMessages(null);
        }
        workHandler.post(()-> this.searchModules(requestId, keyword, modules));
    }

    public MutableLiveData getResults()
    {
        return results;
    }

    private void searchModules(int requestId, String requestKeyword, List<SearchCategory> modules)
    {
        // Example: typing a, then ab, makes request 2 current; request 1, whether it starts after
        // that or is mid-loop, returns here or at one of the later checks.
        if(requestId != currentRequestId || !requestKeyword.equals(this.keyword))
            return;

        boolean foundResult = false;
        for (SearchCategory module : modules)
        {
            // The showAllResult flag is passed on, so each category can limit its own result count.
            List searchResults = module.search(requestKeyword, module.isShowAllResult());

            //** 已有更新的搜索请求或关键字已变化时，就不必往下传递搜索结果了
            if(requestId != currentRequestId || !requestKeyword.equals(keyword))
                return;

            if (searchResults != null && searchResults.size() > 0)
            {
                foundResult = true;

                //** 确保最终回调在主线程，否则UI刷新无法执行
                mainHandler.post(() -> postResults(requestId, requestKeyword, module, searchResults));
            }

            //# 跟上面这种检查原因一样.
            if(requestId != currentRequestId || !requestKeyword.equals(keyword))
                return;
        }

        //** 所有模块都没有结果时，通知界面显示空结果（以null表示）.
        if(requestId == currentRequestId && requestKeyword.equals(this.keyword) && !foundResult)
            mainHandler.post(() -> postEmptyResult(requestId, requestKeyword));
    }

    private void postResults(int requestId, String requestKeyword, SearchCategory category, List<?> items)
    {
        //** 二次检查有效性：确保没被废弃的搜索线程更新过时结果
        if (requestId != currentRequestId || !requestKeyword.equals(this.keyword))
            return;

        //** 更新LiveData
        results.setValue(new SearchResultGroup(category, items));
    }

    private void postEmptyResult(int requestId, String requestKeyword)
    {
        //** 二次检查有效性：确保没被废弃的搜索线程更新过时结果
        if (requestId != currentRequestId || !requestKeyword.equals(this.keyword))
            return;

        //** 更新LiveData为null，界面据此隐藏结果列表并显示无结果提示.
        results.setValue(null);
    }

    public DataSourceViewModel()
    {
        results = new MutableLiveData<>();

        if(workHandler == null)
        {
            //** 初始化搜索操作的执行线程
            searchThread = new HandlerThread("search");
            searchThread.start();
            workHandler = new Handler(searchThread.getLooper());
        }
    }

    @Override
    protected void onCleared()
    {
        super.onCleared();
        Log.i(TAG, "@@@@【搜索功能-DataSourceViewModel】onCleared被调用了！");
        if(searchThread != null)
        {
            searchThread.quit();
        }
    }
}
