/*
 * A generic RecyclerView adapter base that holds the item list, the row layout id and an inflater
 * for subclasses, and attaches optional click and long-click listeners to each bound row. The
 * constructor creates the list through createItemList and then registers an observer that sends
 * every notify call to onDataChanged, so a subclass can react to any data change in one place.
 * onCreateViewHolder returns null here, so subclasses build the holders. setItems replaces the
 * whole list and notifies, which in turn reaches onDataChanged.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表adapter基类
 */
public class ARecyclerViewAdapter<T> extends RecyclerView.Adapter {
    /**
     * 列表项上下文
     */
    protected Context context;
    /**
     * 布局加载器
     */
    protected LayoutInflater inflater;
    /**
     * 列表项布局id
     */
    protected int layoutRes;
    /**
     * item点击事件
     */
    protected OnItemClickListener itemListener;
    /**
     * item长按事件
     */
    protected OnItemLongClickListener longItemListener;

    /**
     * 列表数据项
     */
    protected List items = null;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public int getItemCount() {
        // Counts the current list, which is either the one from createItemList or the one from the
        // last setItems call.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when it moves.
        return position;
    }


    /**
     * 默认构造函数
     *
     * @param ctx      上下文
     * @param layout   列表项布局
     * @param listener 列表项点击事件
     */
    public ARecyclerViewAdapter(Context ctx, int layout, OnItemClickListener listener) {
        // Passes no long-click listener, so long presses are not handled by this adapter.
        this(ctx, layout, listener, null);
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // A listener is set only when its callback exists; binding the same holder again replaces
        // the previous listener.
        if (itemListener != null) {
            // The lambdas read the holder's current adapter position when the click happens,
            // so inserts or removals without a rebind still report the right index.
            holder.itemView.setOnClickListener((view) -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    handleItemClick(pos, view);
                }
            });
        }
        if (longItemListener != null) {
            // When the position is gone, false is returned, so the long press is not consumed.
            holder.itemView.setOnLongClickListener((view) -> {
                int pos = holder.getAdapterPosition();
                return pos != RecyclerView.NO_POSITION && handleItemLongClick(pos, view);
            });
        }
    }

    /**
     * 处理item的点击事件
     * @param pos 数据索引
     */
    private void handleItemClick(int pos, View view) {
        itemListener.onItemClick(pos);
    }

    /**
     * 处理item的长按事件
     * @param pos 数据索引
     */
    private boolean handleItemLongClick(int pos, View view) {
        return longItemListener.onItemLongClick(pos);
    }

    /**
     * 列表item点击事件
     *
     */
    public interface OnItemClickListener {
        /**
         * item点击事件回调
         *
         * @param pos item索引
         */
        void onItemClick(int pos);
    }

    /**
     * 列表item长按事件
     *
     */
    public interface OnItemLongClickListener {
        /**
         * item长按事件回调
         *
         * @param pos item索引
         */
        boolean onItemLongClick(int pos);
    }

    /**
     * 校验位置是否有效
     * @param position 数据的索引
     * @return true-校验通过
     */
    public boolean isValidPosition(int position) {
        // The valid range is 0 to size-1; with 3 items, 0, 1 and 2 pass. With an empty list,
        // size-1 is -1, so no position passes.
        return position >= 0 && position <= items.size() - 1;
    }

    protected List createItemList() {
        // Called once from the constructor; a subclass can override it to start with another List.
        return new ArrayList();
    }

    /**
     * 数据变化时回调，供子类重写
     */
    protected void onDataChanged() {
    }

    /**
     * @return 上下文
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return 当前Adapter的列表数据项
     */
    public List getItems() {
        return items;
    }

    protected void observeData() {
        // Every change callback, including the one with a payload, forwards to onDataChanged
        // without the positions.
        this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                onDataChanged();
            }

            @Override
            public void onChanged() {
                onDataChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onDataChanged();
            }
        });
    }

    /**
     * 更换列表数据源
     *
     * @param items
     */
    public void setItems(List items) {
        // The list passed in is stored as it is. notifyDataSetChanged then reaches the observer's
        // onChanged, and so onDataChanged.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * 默认构造函数
     *
     * @param context  上下文
     * @param layout   列表布局
     * @param listener 列表项点击事件
     */
    public ARecyclerViewAdapter(Context context, int layout, OnItemClickListener listener, OnItemLongClickListener longItemListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layout;
        this.itemListener = listener;
        this.longItemListener = longItemListener;
        this.items = createItemList();

        // Registered in the constructor, so onDataChanged fires from the first notify call onward.
        observeData();
    }

    public Object getItem(int rowIndex) {
        // Negative indexes are rejected here; an index past the end reaches List.get, which throws
        // IndexOutOfBoundsException.
        if (rowIndex < 0) {
            throw new IllegalArgumentException("无效的参数,rowIndex=" + rowIndex);
        }
        return items.get(rowIndex);
    }

}
