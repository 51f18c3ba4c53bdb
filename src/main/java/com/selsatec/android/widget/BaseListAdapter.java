/*
 * Base list adapter that keeps one backing list under two field names and resolves it through an
 * overridable chain on every count and item lookup. setListData replaces the list and refreshes
 * the view. getCount and getItem call current(), which takes getListData's result, swaps null for
 * an empty list, and stores it back into both fields.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表适配器基类：数据取自 getListData()（默认 getItems() → getSourceList() → 自带列表），
 * 子类实现 getView，用 inflater 和 layoutId 生成行视图。
 */
public abstract class BaseListAdapter extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected int layoutId;
    /** 当前数据（listData 与 items 为同一列表） */
    protected ArrayList listData = new ArrayList();
    /**
     * This field starts as the very same object as listData. Every assignment in this class sets
     * both fields, so they stay together.
     */
    protected ArrayList items = listData;

    public BaseListAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    protected ArrayList getListData() {
        return getItems();
    }

    protected ArrayList getItems() {
        return getSourceList();
    }

    protected ArrayList getSourceList() {
        return listData;
    }

    public void setListData(ArrayList list) {
        listData = items = list == null ? new ArrayList() : list;
        notifyDataSetChanged();
    }

    public void setItems(ArrayList list) {
        setListData(list);
    }

    /**
     * Writing the resolved list back keeps both fields pointing at what a subclass override
     * returns. A null from an override becomes a fresh empty list, so getCount returns 0.
     */
    private ArrayList current() {
        ArrayList list = getListData();
        listData = items = list == null ? new ArrayList() : list;
        return listData;
    }

    @Override
    public int getCount() {
        return current().size();
    }

    @Override
    public Object getItem(int position) {
        return current().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when items shift.
        return position;
    }
}
