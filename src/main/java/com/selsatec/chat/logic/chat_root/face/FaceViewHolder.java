/*
 * View holder for one pager page, showing a FaceGroup as a grid. bindGroup stores the group and
 * calls renderGroup. renderGroup hides the recent-use and control areas, then builds a new
 * GridLayoutManager and a new FaceListAdapter from the group's span count and faces and attaches
 * them. The click listener must be set before bindGroup, because renderGroup copies it into the
 * new adapter at that moment. The fields are protected, so subclasses can read the views that the
 * constructor finds.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

public class FaceViewHolder extends RecyclerView.ViewHolder {
    protected FaceGroup faceGroup;
    protected FaceInputView.FaceClickListener clickListener;
    protected NestedScrollView scrollView;
    protected RecyclerView groupList;
    // 表情类型名称
    protected TextView groupName;
    protected RecyclerView recentUseList; // 最近常用表情列表
    protected TextView recentUseText;  // 最近常用表情文字
    protected ImageView recentClearButton; // 最近常用表情 清空按钮
    protected View controlButtonArea;
    protected ImageView deleteButton;
    protected TextView sendButton;
    protected GridLayoutManager layoutManager;
    protected FaceListAdapter adapter;

    public void renderGroup() {
        recentUseText.setVisibility(View.GONE);
        recentUseList.setVisibility(View.GONE);
        recentClearButton.setVisibility(View.GONE);
        controlButtonArea.setVisibility(View.GONE);
        // A new layout manager on each render, because the span count can differ from that of the
        // group bound before. It is built with the application context.
        layoutManager = new GridLayoutManager(MyApplication.getInstance().getApplicationContext(), faceGroup.getSpanCount());
        groupList.setLayoutManager(layoutManager);
        // A new adapter on each bind means no faces from the page's previous group remain in the
        // list.
        adapter = new FaceListAdapter();
        adapter.setClickListener(clickListener);
        adapter.setFaces(faceGroup.getFaces());

        int top = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.chat_input_emoji_top_space);
        int left = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.chat_input_emoji_left_space);
        // Each render replaces the decoration, so its span count and spacing match the group bound.
        if (groupList.getItemDecorationCount() > 0) {
            groupList.removeItemDecorationAt(0);
        }
        // It is added at index 0, the slot cleared just above, so repeated binds keep the number
        // of decorations the same instead of stacking them. Example: a group with span count 8 is
        // spaced as 8 columns using the left and top dimensions.
        groupList.addItemDecoration(new FaceInputView.FaceItemDecoration(faceGroup.getSpanCount(), left, top), 0);

        groupList.setAdapter(adapter);

        groupName.setText(faceGroup.getTitle());
        // The title text is set, but the name view is hidden.
        groupName.setVisibility(View.GONE);
    }

    public void setClickListener(FaceInputView.FaceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void bindGroup(FaceGroup faceGroup) {
        this.faceGroup = faceGroup;
        renderGroup();
    }

    public FaceViewHolder(View itemView) {
        super(itemView);
        groupList = itemView.findViewById(R.id.face_group_list);
        groupName = itemView.findViewById(R.id.face_group_name);

        recentUseList = itemView.findViewById(R.id.face_recent_use_list);
        recentUseText = itemView.findViewById(R.id.recent_use_text);
        recentClearButton = itemView.findViewById(R.id.recent_clear_button);

        controlButtonArea = itemView.findViewById(R.id.control_button_area);
        controlButtonArea.setVisibility(View.GONE);
        deleteButton = itemView.findViewById(R.id.delete_button);
        // Auto-mirroring flips the delete icon in right-to-left layouts. getDrawable() must not
        // return null here, so the layout has to give the button an image.
        deleteButton.getDrawable().setAutoMirrored(true);
        sendButton = itemView.findViewById(R.id.send_button);
        scrollView = itemView.findViewById(R.id.face_scroll_view);
        // Scrollbars stay visible instead of fading out after scrolling.
        scrollView.setScrollbarFadingEnabled(false);
    }
}
