/*
 * Base screen for search: it builds the layout, lets a subclass fill the list of result
 * categories, and forwards each text change from the input view to the embedded results fragment,
 * which does the actual searching. onInitData depends on its written order: the input view is
 * looked up before listeners are set, and the fragment is created before showModules and the
 * keyword fill, whose deferred work calls into it. Intent extras set the starting keyword, whether
 * each category shows all of its rows, and whether the input keeps focus on entry.
 */
package com.selsatec.chat.logic.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.impl.SearchImplFragment;

import java.util.ArrayList;
import java.util.List;

import app.chat.search.SearchCategory;

import app.util.StringUtils;

/**
 * 搜索功能界面的基类Activity实现。
 */
public abstract class AbstractSearchActivity extends ActivityRoot
{
    /** 显示搜索结果的fragment对象引用.*/
    private SearchImplFragment searchFragment = null;
    /** 定义搜索输入控件对象.*/
    private SearchInputView searchInputView = null;
    /** 本界面要搜索的结果分类模块列表.*/
    private List<SearchCategory> modules = new ArrayList<>();
    /** 进入搜索界面前已有的搜索关键字.*/
    protected String keyword = null;
    /** 本搜索界面是否显示全部的结果（true表示显示，否则仅显示结果分组模块的前3条数据，余下的数据可通过点击“查看更多”查看）.*/
    protected boolean showAllResult = false;
    /** 进入搜索界面时是否自动弹出键盘（true是，否则不自动弹出）.*/
    protected boolean autoFocusSearchInputView = true;

    /**
     * 为false时隐藏软键盘并清除搜索框的焦点，为true时不做处理。
     * @see #onPause()
     * @see #setupInputListeners()
     */
    private void updateFocus(boolean focus)
    {
        // Only the false case acts; true leaves the input view's focus as it is.
        if(!focus)
        {
            //** 隐藏输入法软键盘
            WidgetUtils.hideInputMethod(this, getCurrentFocus());

            //** 清除搜索输入框的焦点，失去光标
            searchInputView.getEditView().clearFocus();
        }
    }

    /**
     * "用户取消了搜索"按钮事件的处理方法。
     */
    private void cancelSearch(View view)
    {
        // Closing the activity is the whole cancel action; the passed view is not used.
        finish();
    }

    private void applyKeyword()
    {
        this.searchInputView.setKeyword(keyword);
    }

    /**
     * 显示本界面支持搜索的结果分类模块名称汇总描述。
     */
    private void showSupportedTypes(StringBuilder builder)
    {
        // The text reads as the search_support string, a space, then the joined category titles.
        String supportTypesDesc = getString(R.string.search_support) + " " + builder;
        searchFragment.setDescription(supportTypesDesc);
    }

    /**
     * 异步将进入界面前已有的关键字填入搜索输入框。
     */
    private void postKeywordToInput()
    {
        if (!TextUtils.isEmpty(keyword))
        {
            // Deferred like the description in showModules, so it runs after the fragment
            // transaction queued earlier in onInitData. An empty or missing keyword leaves the
            // input untouched.
            new Handler().post(() -> applyKeyword());
        }
    }

    /**
     * 初始化关键字输入框相关的各种事件监听器。
     * @see #onInitData(Bundle)
     */
    private void setupInputListeners()
    {
        // Every text change goes to onQueryChanged, which either starts a search or resets the
        // results.
        searchInputView.setOnQueryTextListener(this::onQueryChanged);

        //** 设置搜索框的焦点状态
        updateFocus(autoFocusSearchInputView);
    }

    @Override
    protected void onAfterInit()
    {
        //** 为"取消"按钮点击事件设置回调
        findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener(view -> cancelSearch(view));
    }

    @Override
    protected void onInitData(Bundle savedInstanceState)
    {
        //** 设置根View
        setContentView(R.layout.search_activity);

        //** 上述XML中的输入框控件初始化
        searchInputView = findViewById(R.id.search_input_toolbar_search_input_view);

        //** 初始化关键字输入框相关的各种事件监听器
        setupInputListeners();

        //** 初始化"搜索结果"显示fragment
        showResultFragment();

        //** 加载本界面需要的搜索结果模块
        showModules(modules);

        //** 将keyword的值填充在search框内
        postKeywordToInput();
    }

    protected void onQueryChanged(String s)
    {
        // Blank text resets the fragment instead of searching, so clearing the input empties the
        // list and brings the description back.
        if(!StringUtils.isEmpty(s))
        {
            searchFragment.search(s, modules);
        }
        else
        {
            searchFragment.resetSearch();
        }
    }

    protected void showResultFragment()
    {
        // The new fragment is stored in searchFragment at once, but commit only schedules the
        // transaction, so its views do not exist yet when this returns.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contentLayout, searchFragment = new SearchImplFragment())
                .commit();
    }

    protected abstract void loadModules(List<SearchCategory> modules);

    protected final void showModules(List<SearchCategory> modules)
    {
        // Subclasses append to the passed list, so the categories land in the same list that later
        // searches use.
        loadModules(modules);

        if(modules != null && modules.size() > 0)
        {
            //** 添加结果模块名称汇总描述文本
            StringBuilder builder = new StringBuilder("");
            for (int pos = 0; pos < modules.size(); ++pos)
            {
                SearchCategory module = modules.get(pos);
                // Each category carries showAllResult. Search and the adapter read it to decide
                // whether to cap a group at 3 rows.
                module.setShowAllResult(this.showAllResult);
                builder.append(module.getTitle(this));

                if (pos != modules.size() - 1)
                    builder.append("、");
            }

            // Posted rather than called directly because setDescription uses the fragment's views,
            // which exist only after the committed transaction has run. Example: categories titled
            // A, B and C give the text A、B、C.
            new Handler().post(() -> showSupportedTypes(builder));
        }
    }

    @Override
    protected void initDataFromIntent()
    {
        // A missing keyword extra yields null, which postKeywordToInput skips; missing flags
        // default to capped groups and automatic focus.
        keyword = getIntent().getStringExtra("keyword");
        showAllResult = getIntent().getBooleanExtra("showAllResult", false);
        autoFocusSearchInputView = getIntent().getBooleanExtra("autoFocusSearchInputView", true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        //** onPause被调用就清除搜索输入框内的焦点，以防再次进入本界面时焦点自动处于编辑状态而弹出软键盘
        updateFocus(false);
    }
}
