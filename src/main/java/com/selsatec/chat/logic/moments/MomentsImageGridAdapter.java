/*
 * Shows a list of image URL strings as a RecyclerView grid. Each cell can be forced to a fixed
 * size, and a tap reports the cell's current adapter position to an optional listener.
 * replaceItems copies the caller's list and redraws everything. setItemSize only changes the
 * fields, so the new size applies to cells bound afterwards.
 */
package com.selsatec.chat.logic.moments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.moments.MomentsImageLoader;

import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

public class MomentsImageGridAdapter extends RecyclerView.Adapter<MomentsImageGridAdapter.ImageViewHolder> {

    /**
     * 图片点击监听接口
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.moments_grid_image);
        }
    }

    /**
     * Holds a copy of the list given to replaceItems, so later edits to the caller's list do not
     * show. Each element is cast to String on bind.
     */
    private final List items = new ArrayList();
    private int itemWidth;
    private int itemHeight;
    private OnItemClickListener itemClickListener;

    private void dispatchItemClick(ImageViewHolder holder, View view) {
        // The position is read at tap time, not captured at bind time, so it stays correct after
        // inserts or removals. It is NO_POSITION while the holder is being removed, and then no
        // click is reported.
        int position = holder.getBindingAdapterPosition();
        if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
            itemClickListener.onItemClick(position);
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.moments_image_grid_item, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        // When either size is 0 or less, the inflated layout size is kept. Otherwise the cell's
        // layout params are created or overwritten with the fixed size.
        if (itemWidth > 0 && itemHeight > 0) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams == null) {
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            } else {
                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;
                holder.itemView.setLayoutParams(layoutParams);
            }
        }
        MomentsImageLoader.loadImage(holder.imageView, (String) items.get(position));
        // Set again on every bind because holders are recycled; the lambda holds the holder, not a
        // position.
        holder.itemView.setOnClickListener(view -> dispatchItemClick(holder, view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 替换整组图片数据并整体刷新。
     */
    public void replaceItems(List newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * 设置图片宽高，任一不大于 0 时保持原有布局尺寸。
     */
    public void setItemSize(int width, int height) {
        // Nothing is notified here, so call it before replaceItems or rebinding for visible cells
        // to pick up the size.
        itemWidth = width;
        itemHeight = height;
    }

    /**
     * 设置图片点击监听接口
     */
    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
