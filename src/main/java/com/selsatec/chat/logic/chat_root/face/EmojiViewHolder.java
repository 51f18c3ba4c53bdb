/*
 * Renders the emoji group in the face panel: a full grid of the group's faces, a one-row recent
 * strip built from stored keys, and delete and send buttons that report to clickListener.
 * renderGroup sets up the main grid, its listeners and its decoration, then calls
 * setupRecentPanel. setupRecentPanel builds the recent adapter and runs refreshRecentFaces to fill
 * the strip or hide it. Scroll and layout events on the grid and the enclosing scroll view run
 * updateFaceAlpha, which fades faces lying under the control button area.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiViewHolder extends FaceViewHolder {
    private GridLayoutManager recentLayoutManager;

    /**
     * Replaced on each setupRecentPanel call; refreshRecentFaces writes into whichever adapter is
     * current.
     */
    private FaceListAdapter recentAdapter; // 常用 (Grid)

    /**
     * Keeps repeated renderGroup calls from stacking extra layout and scroll listeners on the same
     * grid.
     */
    private boolean alphaListenersAdded;

    private void onRecentClearClicked(View view) {
        Log.d("FacePanelDebug", "recentClearButton clicked: clear all recent faces");
        // Refreshing right after clearing rebuilds the strip from whatever keys the store now
        // returns.
        RecentFaceStore.clearRecentFaces();
        refreshRecentFaces();
    }

    // Fades out faces covered by the control button area
    private void updateFaceAlpha() {
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // If the control area is not visible, the method returns and every face keeps its current
        // alpha.
        if (controlButtonArea.getVisibility() != View.VISIBLE) {
            return;
        }

        Rect controlButtonRect = new Rect();
        controlButtonArea.getGlobalVisibleRect(controlButtonRect);

        for (int i = lastVisibleItemPosition; i >= firstVisibleItemPosition; i--) {
            View child = layoutManager.findViewByPosition(i);
            if (child == null) {
                continue;
            }
            ImageView iv = child.findViewById(R.id.face_image);
            if (iv == null) {
                continue;
            }
            Rect faceImage=new Rect();
            iv.getGlobalVisibleRect(faceImage);
            float alpha = 1;
            // Alpha falls with the overlap: a 100 x 100 px face covered by a 100 x 25 px slice
            // gives (sqrt 100 + sqrt 25) / (sqrt 100 + sqrt 100) = 15 / 20, so alpha is 0.25, and
            // full cover gives 0.
            if (controlButtonRect.contains(faceImage) || Rect.intersects(controlButtonRect, faceImage)) {
                Rect intersect = new Rect(controlButtonRect);
                intersect.intersect(faceImage);
                alpha = 1 - ((float) ((Math.sqrt(intersect.width()) + Math.sqrt(intersect.height())) / (Math.sqrt(faceImage.height()) + Math.sqrt(faceImage.width()))));
            }

            // Faces outside the area are set back to 1, which clears fading left on recycled item
            // views.
            iv.setAlpha(alpha);
        }
    }

    /**
     * 刷新常用表情区域的显示内容与可见性。
     */
    private void refreshRecentFaces() {
        // The strip holds at most one row, so the span count caps it, for example 8 faces with an
        // 8-column group.
        int maxRecentCount = faceGroup.getSpanCount();
        List<String> storedKeys = RecentFaceStore.loadRecentKeys();
        List<ChatFace> recentFaces = new ArrayList<>();
        List<ChatFace> sourceFaces = faceGroup.getFaces();

        // Keys are walked in stored order and matched against the group's faces; keys with no
        // match are skipped and don't count toward the cap, and a key stored twice adds its face
        // twice.
        for (String key : storedKeys) {
            if (recentFaces.size() >= maxRecentCount) {
                break;
            }
            for (ChatFace face : sourceFaces) {
                if (key.equals(face.getFaceKey())) {
                    recentFaces.add(face);
                    break;
                }
            }
        }

        recentAdapter.setFaces(recentFaces);
        recentAdapter.notifyDataSetChanged();

        // This sets the final visibility of the header, the strip and the clear button.
        boolean hasRecent = !recentFaces.isEmpty();
        recentUseText.setVisibility(hasRecent ? View.VISIBLE : View.GONE);
        recentUseList.setVisibility(hasRecent ? View.VISIBLE : View.GONE);
        recentClearButton.setVisibility(hasRecent ? View.VISIBLE : View.GONE);

        Log.d("FacePanelDebug", "setRecentEmojis: storedKeys=" + storedKeys.size()
                + ", matchedRecentFaces=" + recentFaces.size()
                + ", hasRecent=" + hasRecent
                + ", maxRecentCount=" + maxRecentCount);
    }

    @Override
    public void renderGroup() {
        // These are shown first and hidden again by refreshRecentFaces at the end of
        // setupRecentPanel when no recent face matches.
        recentUseText.setVisibility(View.VISIBLE);
        recentUseList.setVisibility(View.VISIBLE);
        recentClearButton.setVisibility(View.VISIBLE);
        groupName.setVisibility(View.VISIBLE);

        Context context = MyApplication.getInstance().getApplicationContext();

        // A new layout manager is created on each call with the group's column count, and
        // updateFaceAlpha reads it through layoutManager.
        layoutManager = new GridLayoutManager(context, faceGroup.getSpanCount());
        this.groupList.setLayoutManager(layoutManager);

        if (!alphaListenersAdded) {
        this.groupList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateFaceAlpha();
            }
        });

        this.groupList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateFaceAlpha();
            }
        });
            alphaListenersAdded = true;
        }

        // A set call replaces the previous scroll listener, so it needs no guard.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                updateFaceAlpha();
            }
        });

        // 60 dp of bottom padding lets the last rows scroll clear of the list's bottom edge.
        int padding = WidgetUtils.dip2px(groupList.getContext(), 60);
        this.groupList.setPaddingRelative(0, 0, 0, padding);
        adapter = new FaceListAdapter();
        adapter.setClickListener(clickListener);
        adapter.setFaces(faceGroup.getFaces());
        int faceTopSpace = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.chat_input_emoji_top_space);
        int faceLeftSpace = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.chat_input_emoji_left_space);
        // The decoration is added only when none exists, so spacing isn't applied twice.
        if (this.groupList.getItemDecorationCount() == 0) {
            this.groupList.addItemDecoration(new FaceInputView.FaceItemDecoration(faceGroup.getSpanCount(), faceLeftSpace, faceTopSpace), 0);
        }
        this.groupList.setAdapter(adapter);
        this.groupName.setText(itemView.getContext().getString(R.string.chat_all_emojis));
        Log.d("FacePanelDebug", "layoutFaces: group=" + faceGroup.getTitle()
                + ", isEmojiGroup=" + faceGroup.isEmojiGroup()
                + ", columnCount=" + faceGroup.getSpanCount()
                + ", allFaceCount=" + faceGroup.getFaces().size());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onDeleteClicked();
                }

            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onSendClicked();
                }

            }
        });

        // Runs last so that the recent strip can correct the visibility set above.
        this.setupRecentPanel();
    }

    public void setupRecentPanel() {
        recentAdapter = new FaceListAdapter();

        // Recent items get the main grid's horizontal spacing but no top spacing.
        int faceLeftSpace = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.chat_input_emoji_left_space);
        // 为常用区域创建网格布局，列数与全部区域保持一致
        int spanCount = faceGroup.getSpanCount();

        recentLayoutManager = new GridLayoutManager(itemView.getContext(), spanCount);
        recentUseList.setLayoutManager(recentLayoutManager);

        recentAdapter.setClickListener(clickListener);

        if (recentUseList.getItemDecorationCount() == 0) {
            recentUseList.addItemDecoration(new FaceInputView.FaceItemDecoration(spanCount, faceLeftSpace, 0));
        }
        recentUseList.setAdapter(recentAdapter);

        recentClearButton.setOnClickListener(view -> onRecentClearClicked(view));
        // Runs after recentAdapter is created, because it fills that adapter.
        refreshRecentFaces();
    }

    public EmojiViewHolder(View itemView) {
        super(itemView);
    }
}
