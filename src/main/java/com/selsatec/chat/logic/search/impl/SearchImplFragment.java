/*
 * Shows search results for the host activity and starts searches through a DataSourceViewModel
 * scoped to this fragment. The activity calls search and resetSearch; results come back through
 * the ViewModel's LiveData to showResults, which hands each category's batch to a lazily created
 * adapter that appends it. The description area shows a hint at first, then the supported
 * categories once setDescription is called, and is hidden while a search is active.
 */
package com.selsatec.chat.logic.search.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.model.SearchResultGroup;

import java.util.List;

import app.chat.search.SearchCategory;

import app.util.StringUtils;

/**
 * 搜索功能界面“搜索结果列表数据”显示的fragment及其功能的实现类。
 */
public class SearchImplFragment extends BaseFragment
{
    /** 用于显示结果数据列表的View.*/
    private RecyclerView resultList;

    /** 无数据时显示的View。如果本View可见就不显示结果数据View(resultList).*/
    private LinearLayout noDataLayout;

    private LinearLayout descLayout;

    private TextView descText;

    /** 负责结果数据加载到界面的adapter.*/
    private SearchResultListAdapter adapter;

    /** 数据源ViewModel.*/
    private DataSourceViewModel viewModel;

    /**
     * 将搜索结果显示到界面上。
     * 有结果数据则将其显示在结果列表View上，否则显示“无结果”提示界面.
     * @param result 搜索结果数据
     */
    private void showResults(SearchResultGroup result)
    {
        // A null value means the ViewModel found nothing in any category; each non-null value is
        // one category's batch, added after any earlier batches of the same search.
        if (result != null && result.getItems().size() > 0)
        {
            resultList.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);

            // 初始化界面控件
            if(adapter == null)
            {
                //# 初始化搜索结果数据加载到界面的adapter
                adapter = new SearchResultListAdapter(this);
                // The adapter and its layout manager are set up on the first non-empty batch only,
                // so adapter stays null until then and the reset paths check for that.
                resultList.setAdapter(adapter);
                resultList.setLayoutManager(new LinearLayoutManager(getActivity()));
            }

            //** 仅设置（本次）新增的结果数据
            adapter.submitResult(result);
        }
        else
        {
            resultList.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setDescription(String description)
    {
        // An empty description hides the whole description area instead of showing an empty line.
        if(StringUtils.isEmpty(description))
        {
            descLayout.setVisibility(View.GONE);
        }
        else
        {
            descLayout.setVisibility(View.VISIBLE);
            descText.setText(description);
        }
    }

    @Override
    protected void initViews()
    {
        //** 搜索结果列表数据上下滚动时，自动收起软键盘的实现
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs on every scroll state change, including the return to idle, so the keyboard
                // is hidden as soon as the list is dragged.
                WidgetUtils.hideInputMethod(getActivity(), getView());
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(R.layout.search_result_fragment, container, false);

        // 初始化ViewModelProvider
        viewModel = new ViewModelProvider(this).get(DataSourceViewModel.class);
        viewModel.getResults().observe(getViewLifecycleOwner(), result -> showResults((SearchResultGroup) result));

        resultList = view.findViewById(R.id.search_result_fragment_recyclerView);
        noDataLayout = view.findViewById(R.id.search_result_fragment_nodataLL);
        descLayout = view.findViewById(R.id.search_result_fragment_descLL);
        descText = view.findViewById(R.id.search_result_fragment_descTextView);

        // The hint stays until the activity's deferred setDescription call replaces it.
        descText.setText(getString(R.string.search_hint));

        return view;
    }

    /**
     * 清除本Fragment中显示在界面上的数据.
     */
    public void resetSearch()
    {
        if(viewModel != null)
        {
            viewModel.clearKeyword();
        }

        if(adapter != null)
        {
            adapter.clearResults();
        }

        descLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
    }

    /**
     * 搜索功能实现的入口。
     * @param keyword 本次要搜索的关键字
     * @param modules 本次要搜索的数据来源功能模块
     */
    public void search(String keyword, List<SearchCategory> modules)
    {
        //** 新的关键词到来时，清空旧结果
        if (adapter != null)
            adapter.clearResults();

        //** 隐藏描述文本
        descLayout.setVisibility(View.GONE);

        // Clearing the keyword first means the ViewModel never treats this call as a repeat, and
        // results still queued for the old keyword are dropped.
        viewModel.clearKeyword();
        viewModel.search(keyword, modules);
    }
}
