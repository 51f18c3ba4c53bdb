/*
 * One page of a grid menu. The page layout is inflated into this FrameLayout, its GridView gets an
 * adapter built through an overridable factory chain, and taps are routed to the tapped item's
 * listener. Each GridItem's listener also carries the item's data, so the data travels with the
 * click handler. GridAdapter binds name and icon into a reusable cell layout by view id.
 * createGridAdapter delegates to createAdapter, which builds the default adapter and loads the
 * items into it.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 网格分页：一页的视图，从给定布局生成，其中 id 为 gridViewId 的 GridView 用 GridAdapter 显示
 * GridItem 集合；点一个格子即以该项的数据调用其 GridItemListener。
 * 子类可覆盖 createGridAdapter（或 createAdapter）换用自己的适配器。
 */
public class GridPager extends FrameLayout {

    /** 格子的点击监听，带着该格子的数据 */
    public static abstract class GridItemListener {
        /**
         * Set once at construction. GridItem.getData reads it from here, so an item has data only
         * through its listener.
         */
        private final Object data;

        public GridItemListener(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }

        /**
         * Receives the data carried by this same listener, which the pager's click handler passes
         * back in.
         */
        public abstract void onItemClick(Object data);
    }

    /** 一个格子：点击监听（及其数据）、文字和图标 */
    public static class GridItem<T> {
        private final GridItemListener listener;
        private final String name;
        private final Drawable icon;

        public GridItem(GridItemListener listener, String name, Drawable icon) {
            this.listener = listener;
            this.name = name;
            this.icon = icon;
        }

        @SuppressWarnings("unchecked")
        public T getData() {
            // With no listener the item has no data and this returns null. The cast is unchecked,
            // so a mismatched type fails where the caller uses the result, not here.
            return listener == null ? null : (T) listener.getData();
        }
    }

    /** 网格适配器：默认每格显示 GridItem 的文字和图标 */
    public static class GridAdapter extends BaseAdapter {
        protected Activity context;
        protected LayoutInflater inflater;
        protected int layoutId, nameViewId, imageViewId;
        /** 与 layoutId、nameViewId 同值 */
        protected int itemLayout, itemTextViewId;
        protected ArrayList<GridItem> items = new ArrayList<GridItem>();

        public GridAdapter(Activity context, int gridItemLayoutId, int gridItemNameViewId, int gridItemImageViewId) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.layoutId = this.itemLayout = gridItemLayoutId;
            this.nameViewId = this.itemTextViewId = gridItemNameViewId;
            this.imageViewId = gridItemImageViewId;
        }

        public ArrayList<GridItem> getItems() {
            return items;
        }

        @SuppressWarnings("unchecked")
        public void setItems(ArrayList items) {
            // The given list is kept as is, not copied, and null becomes an empty list. This does
            // not refresh the grid; callers must call notifyDataSetChanged.
            this.items = items == null ? new ArrayList<GridItem>() : items;
        }

        public void removeItem(int position) {
            // Out-of-range positions are ignored instead of throwing.
            if (position >= 0 && position < items.size()) {
                items.remove(position);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A cell is inflated only when no recycled view is offered. Otherwise the old cell is
            // reused, and its name and icon are overwritten below.
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
            }
            GridItem item = items.get(position);
            View nameView = convertView.findViewById(nameViewId);
            // instanceof is false for null too, so a cell layout without that id, or with another
            // view type there, skips the text.
            if (nameView instanceof TextView) {
                ((TextView) nameView).setText(item.name);
            }
            View imageView = convertView.findViewById(imageViewId);
            if (imageView instanceof ImageView) {
                ((ImageView) imageView).setImageDrawable(item.icon);
            }
            return convertView;
        }
    }

    private final GridView gridView;
    private final GridAdapter gridViewAdapter;

    public GridPager(Activity context, int pageLayoutId, int gridViewId, int gridItemLayoutId,
                     int gridItemNameViewId, int gridItemImageViewId, ArrayList<GridItem<Object>> items) {
        super(context);
        // attachToRoot true makes the page layout a child of this FrameLayout, so findViewById
        // below can search it.
        LayoutInflater.from(context).inflate(pageLayoutId, this, true);
        gridView = findViewById(gridViewId);
        // Called from the constructor, so an override runs before the subclass's own field
        // initializers and can rely only on its parameters.
        gridViewAdapter = createGridAdapter(context, gridItemLayoutId, gridItemNameViewId, gridItemImageViewId, items);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Reads from the adapter's current list, so an item removed with removeItem no longer
            // receives clicks.
            GridItem item = gridViewAdapter.getItems().get(position);
            // A null item, or one without a listener, is ignored. Otherwise onItemClick receives
            // the listener's own data via getData.
            if (item != null && item.listener != null) {
                item.listener.onItemClick(item.getData());
            }
        });
    }

    protected GridAdapter createGridAdapter(Activity context, int gridItemLayoutId, int gridItemNameViewId,
                                            int gridItemImageViewId, ArrayList<GridItem<Object>> items) {
        return createAdapter(context, gridItemLayoutId, gridItemNameViewId, gridItemImageViewId, items);
    }

    protected GridAdapter createAdapter(Activity context, int gridItemLayoutId, int gridItemNameViewId,
                                        int gridItemImageViewId, ArrayList<GridItem<Object>> items) {
        GridAdapter adapter = new GridAdapter(context, gridItemLayoutId, gridItemNameViewId, gridItemImageViewId);
        adapter.setItems(items);
        return adapter;
    }

    public GridAdapter getGridViewAdapter() {
        return gridViewAdapter;
    }
}
