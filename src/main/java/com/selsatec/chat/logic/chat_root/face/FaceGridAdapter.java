/*
 * Adapter for one grid page of emoji cells. Each cell is a plain square ImageView that shows one
 * FaceEntity image from the page's list. A delete button appears in the last cell, and also in the
 * cell where the whole emoji run ends. offset is the index of the page's first face in the full
 * list. It is added to the cell position and compared with EmojiPageFragment.getFaceCount() to
 * find where the faces end.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.List;

public class FaceGridAdapter extends BaseAdapter {

    private final Context context;
    private List<FaceEntity> faces;
    private int offset;

    public FaceGridAdapter(Context context, List<FaceEntity> pageFaces, int offset) {
        this.context = context;
        this.faces = pageFaces != null ? pageFaces : new ArrayList<FaceEntity>(0);
        this.offset = offset;
    }

    @Override
    public int getCount() {
        // Every page reports 28 cells, indices 0 to 27, however many faces the list holds. Index
        // 27 always shows the delete button.
        return 28;
    }

    @Override
    public Object getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridCellHolder cell_holder;

        if (convertView == null) {
            cell_holder = new GridCellHolder();
            ImageView img = new ImageView(context);
            DisplayMetrics dm = img.getContext().getResources().getDisplayMetrics();
            int height = dm.heightPixels; // height of the device
            int width = dm.widthPixels; // width of the device
            // Seven cells fit across the screen, capped at 120 px. Example: a 720 px wide screen
            // gives 720/7 = 102 px cells with 102/6 = 17 px padding, while 1080 px gives 154,
            // capped to 120 with 20 px padding.
            int cellSize = Math.min(120, width / 7);
            int padding = cellSize / 6;

            System.out.println("表情单元格尺寸(像素), 手机屏幕=" + height +
                    "*" + width + ", 单元格边长=" + cellSize + ", " +
                    "单元格内边距=" + padding);
            img.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            img.setPadding(padding, padding, padding, padding);//设置自身内边间距大小
            img.setBackgroundResource(R.drawable.chat_face_emoji_bg);
            cell_holder.image = img;
            // The holder is stored as the tag so that a recycled convertView gives back its
            // ImageView without a lookup.
            img.setTag(cell_holder);
            convertView = img;
        } else {
            cell_holder = (GridCellHolder) convertView.getTag();
        }
        // Example: with offset 20 and 25 faces in total, positions 0 to 4 show faces 20 to 24 and
        // position 5 (20 + 5 = 25) shows the delete button. Positions 6 to 26 get no image set by
        // this method.
        int faceCount = EmojiPageFragment.getFaceCount();
        // 最后一格或表情结束处显示删除按钮
        if (position == 27 || (position + offset) == faceCount) {
            cell_holder.image.setImageResource(R.drawable.chat_face_emoji_del_btn);
            // The delete cell drops the emoji background that the other cells receive when they
            // are created.
            convertView.setBackgroundDrawable(null);
        } else if (position + offset < faceCount) {
            // faces is indexed by the position within the page, while the check above uses
            // position + offset against the total.
            cell_holder.image.setImageDrawable(faces.get(position).getImage());
        }

        return convertView;
    }

    private static class GridCellHolder {
        ImageView image;
    }
}
