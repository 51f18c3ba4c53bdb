/*
 * Turns category result batches into one flat RecyclerView list. Each data row's view type is its
 * category's layout resource, and a map from that type to the category lets creation, binding and
 * clicks be handed back to the category. submitResult appends batches; unless a category shows all
 * results, only its first three rows are kept and a see-more row of fixed type 1 follows, pointing
 * back to the category through its state. clearResults empties both the rows and the map.
 */
package com.selsatec.chat.logic.search.impl;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.model.SearchItem;
import com.selsatec.chat.logic.search.model.SearchResultGroup;
import com.selsatec.chat.logic.search.viewholder.SeeMoreViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.chat.search.SearchCategory;

/**
 * 搜索结果列表数据到recycleview中显示时适配器对象的定义。
 */
public class SearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * 本类的TAG，用于调试打印日志的格式化.
     */
    public final static String TAG = SearchResultListAdapter.class.getSimpleName();

    /** viewType到对应结果分类模块的映射，用于创建、绑定各item的view及处理点击.*/
    private final HashMap modulesByViewType = new HashMap();
    /** 结果数据列表实际数据集.*/
    private final List items = new ArrayList();
    /** 本适配器对所属的fragment实例对象引用.*/
    private final Fragment fragment;

    private boolean isValidPosition(int position)
    {
        // Accepts 0 to size minus 1; RecyclerView reports NO_POSITION (-1) for a holder not bound
        // to a row, which this rejects.
        return position >= 0 && position <= items.size() - 1;
    }

    private SearchCategory getModule(int viewType)
    {
        return (SearchCategory) modulesByViewType.get(viewType);
    }

    /**
     * 为指定ViewHolder对象处理View点击事件。
     */
    private void processOnClick(RecyclerView.ViewHolder holder, View view)
    {
        // 检查参数有效性
        final int position = holder.getAdapterPosition();
        if(!isValidPosition(position))
        {
            Log.w(TAG, "processOnClick时，无效的position="+position);
            return;
        }

        // 声明数据项对象
        SearchItem dataItem = (SearchItem)items.get(position);
        if(dataItem == null)
        {
            Log.w(TAG, "processOnClick时，无效的dataItem="+dataItem);
            return;
        }

        // A see-more row holds no payload; its state is the owning category's type, so the header
        // click goes to that category.
        if(holder instanceof SeeMoreViewHolder)
        {
            final int parentViewType = dataItem.getState();

            // 检查参数viewType有效性
            final SearchCategory module = getModule(parentViewType);
            if(module == null)
            {
                Log.w(TAG, "processOnClick时，无效的parentViewType="+parentViewType
                        + "，通过它获取到的module=" + module + "!");
                return;
            }

            // 执行结果集分类模块定义下的“查看更多”按钮点击事件的处理
            module.dispatchHeaderClick(this.fragment, view);
        }
        else
        {
            final int viewType = dataItem.getType();

            // 检查参数viewType有效性
            final SearchCategory module = getModule(viewType);
            if(module == null)
            {
                Log.w(TAG, "processOnClick时，无效的viewType="+viewType
                        + "，通过它获取到的module=" + module + "!");
                return;
            }

            // 转到结果集分类模块dispatchItemClick(...)以执行结果数据项的点击
            module.dispatchItemClick(this.fragment, holder, view, dataItem.getPayload());
        }
    }

    /**
     * 给指定viewHolder的视图控件设置点击监听器。
     */
    private void bindClickListener(RecyclerView.ViewHolder viewHolder, View view)
    {
        // The listener reads the holder's position at click time, so a recycled holder acts on the
        // row it shows now.
        view.setOnClickListener(view1 -> processOnClick(viewHolder, view1));
    }

    /**
     * 追加一个结果分类模块的本批结果数据到列表中.
     * 未设置显示全部结果时，仅加入前3条数据，多于3条时再在末尾加入一条“查看更多”数据项.
     */
    public void submitResult(SearchResultGroup result)
    {
        // An empty or null batch changes nothing, including the type-to-category map.
        if (result.getItems() == null || result.getItems().isEmpty())
        {
            Log.d(SearchResultListAdapter.TAG, "submitSearResult时，查询结果是空的，result.result=" + result.getItems());
            return;
        }

        //** 本批数据插入列表的起始位置
        final int oldItemCount = items.size();

        //** 本批数据所属结果分类模块的viewType
        final int categoryLayoutRes = result.getCategory().getLayoutRes();

        //** 加入本批结果数据（未设置显示全部结果时最多3条）
        for (int pos = 0; pos < result.getItemCount() && (result.getCategory().isShowAllResult() || pos < 3); ++pos)
        {
            // Example: a capped batch of five rows adds rows 0 to 2 here, then one see-more row
            // below; with showAllResult all five are added and no see-more row follows.
            items.add(new SearchItem(
                    //## 数据项的viewType
                    categoryLayoutRes,
                    //## true表示当前数据项是本类别的第一个数据项
                    pos == 0,
                    //## 数据项的内容
                    result.getItems().get(pos)
            ));
        }

        // Exactly three rows add no see-more row, since nothing is hidden.
        if(!result.getCategory().isShowAllResult() && result.getItemCount() > 3)
        {
            SearchItem item = new SearchItem(1, false, null);
            //** “查看更多”数据项的type固定为1，state记录其所属结果分类模块的viewType，以便点击和绑定时找到该模块.
            item.setState(categoryLayoutRes);
            items.add(item);
        }

        //** 记录每个分组类型结果集数据的类型及对应的模块
        modulesByViewType.put(categoryLayoutRes, result.getCategory());

        // Example: with 4 rows already listed, a capped batch of five adds rows 4 to 7, so this
        // reports 4 rows inserted at position 4.
        notifyItemRangeInserted(oldItemCount, items.size() - oldItemCount);
    }

    public void clearResults()
    {
        items.clear();
        modulesByViewType.clear();

        // A full refresh is used because every row is removed at once.
        notifyDataSetChanged();
    }

    public SearchResultListAdapter(Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        //** 基于当前position的数据项，获取到对应的视图类型viewType.
        int viewType = -1;

        // 检查参数有效性
        if(!isValidPosition(position))
        {
            // -1 matches neither a category type nor the see-more type.
            Log.w(TAG, "getItemViewType时，无效的position="+position);
            return viewType;
        }

        // 获取对应数据项让它反馈出自身的viewType
        SearchItem dataItem = (SearchItem)items.get(position);

        if(dataItem != null)
            viewType = dataItem.getType();

        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        //** 基于当前position的数据项，转交给它“所属的结果集分类模块”处理本条数据在viewHolder中的绑定
        SearchItem dataItem = (SearchItem)items.get(position);
        if (dataItem != null)
        {
            // Type 1 is reserved for see-more rows; the holder is a SeeMoreViewHolder because
            // onCreateViewHolder builds one for that type.
            if(dataItem.getType() == 1)
            {
                final int parentViewType = dataItem.getState();
                final SearchCategory parentModule = getModule(parentViewType);
                if(parentModule != null)
                {
                    //** “查看更多”数据项显示它所属结果集分类模块的标题.
                    ((SeeMoreViewHolder)viewHolder).bindDescription(parentModule.getTitle(this.fragment.getContext()));
                }
                else
                {
                    Log.w(TAG, "onBindViewHolder时，无效的parentViewType="+parentViewType
                            + "，通过它获取到的parentModule=" + parentModule + "!");
                }
            }
            else
            {
                final int viewType = dataItem.getType();
                SearchCategory module = getModule(viewType);
                if(module != null)
                {
                    // Binding is delegated with the row payload and its isHighlighted flag.
                    module.bindViewHolder(
                            this.fragment,
                            viewHolder, dataItem.getPayload(),
                            dataItem.isHighlighted());
                }
                else
                {
                    Log.w(TAG, "onBindViewHolder时，无效的viewType="+viewType
                            + "，通过它获取到的module=" + module + "!");
                }
            }
        }
        else
        {
            Log.w(TAG, "onBindViewHolder时，无效的position="+position+"，通过它获取到的dataItem=" + dataItem + "!");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if(viewType == 1)
        {
            //** 特别处理：分类后列表收缩后显示的“更多”按钮
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item_see_more, parent, false);
            SeeMoreViewHolder holder = new SeeMoreViewHolder(view);

            // Each holder gets one listener when it is created; processOnClick resolves clicks to
            // rows later.
            bindClickListener(holder, view);

            return holder;
        }

        //** 基于当前viewType，获取到其对应的结果集分组模块的实现类，并转而交给它处理本界面的实例化
        SearchCategory module = (SearchCategory)modulesByViewType.get(viewType);
        // Any other type is a category layout resource recorded by submitResult, so the category
        // creates the holder for its own layout.
        RecyclerView.ViewHolder holder = module.createViewHolder(this.fragment, parent, viewType);

        bindClickListener(holder, holder.itemView);

        return holder;
    }
}
