/*
 * Splits a fixed horizontal gap evenly across the columns of a grid and adds a top gap to every
 * row after the first.
 */
package com.selsatec.chat.logic.moments;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MomentsImageGridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;

    /**
     * 构造图片宫格间距装饰器。
     *
     * @param spanCount 列数
     * @param spacing 横向和纵向间距，单位 px
     */
    public MomentsImageGridSpacingDecoration(int spanCount, int spacing) {
        // Clamped so the modulo and division below never use 0 and offsets are never negative.
        this.spanCount = Math.max(1, spanCount);
        this.spacing = Math.max(0, spacing);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed report a negative position and get no offsets.
        if (position < 0) {
            return;
        }
        int column = position % spanCount;
        // Each cell gives up spacing*(spanCount-1)/spanCount in total, so all columns keep equal
        // width. Example with spanCount 3 and spacing 9: column 0 gets 0/6, column 1 gets 3/3,
        // column 2 gets 6/0 (left/right), and each inner gap is 6+3=9.
        outRect.left = spacing * column / spanCount;
        outRect.right = spacing * (spanCount - 1 - column) / spanCount;
        // Positions 0 to spanCount-1 form the first row and get no top offset.
        if (position >= spanCount) {
            outRect.top = spacing;
        }
    }
}
