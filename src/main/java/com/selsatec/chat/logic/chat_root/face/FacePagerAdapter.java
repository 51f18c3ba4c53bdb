/*
 * Pager adapter with one page per FaceGroup. Each page is a FaceViewHolder, or an EmojiViewHolder
 * for view type 1. Binding hands the click listener and then the group to the holder.
 * getItemViewType returns 1 for the first page and for any emoji group, and 2 for every other
 * group.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

import java.util.List;

public class FacePagerAdapter extends RecyclerView.Adapter<FaceViewHolder> {

    private List faces;
    private FaceInputView.FaceClickListener clickListener;
    @Override
    public void onBindViewHolder(FaceViewHolder holder, int position) {
        // The listener is set before bindGroup because FaceViewHolder.renderGroup copies it into
        // the page's new inner adapter during the bind.
        holder.setClickListener(clickListener);
        FaceGroup faceGroup = (FaceGroup) faces.get(position);
        Log.d("FacePanelDebug", "onBindViewHolder: position=" + position
                + ", holder=" + holder.getClass().getSimpleName()
                + ", group=" + faceGroup.getTitle()
                + ", isEmojiGroup=" + faceGroup.isEmojiGroup()
                + ", faceCount=" + faceGroup.getFaces().size());
        holder.bindGroup(faceGroup);
    }

    @Override
    public FaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_face_page_item_layout, null);
        // Inflating with a null parent leaves no layout params, so the page is given full width
        // and height here.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (viewType == 1) {
            // 表情
            return new EmojiViewHolder(view);
        }
        // 图片
        return new FaceViewHolder(view);
    }

    public void setFaces(List faces) {
        this.faces = faces;
    }

    public void setClickListener(FaceInputView.FaceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return faces.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0位置始终返回1
        if (0 == position) {
            return 1;
        }
        FaceGroup faceGroup = (FaceGroup) faces.get(position);
        if (faceGroup.isEmojiGroup()) {
            return 1;
        } else {
            return 2;
        }
    }
}
