/*
 * Builds a vertical panel holding one horizontally scrolling RecyclerView whose pages snap one at
 * a time, filled at construction with FaceManager.getGroups() through a FacePagerAdapter. Face
 * taps from the adapter go through an inner FaceClickListener to whichever FaceActionListener was
 * last set with setOnFaceInputListener; the field is read at tap time, so the listener may be set
 * after construction.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The face panel's content: one page per registered face group (FaceManager.getGroups), swiped
 * sideways. A tapped face is reported to the FaceActionListener.
 */
public class FaceInputView extends LinearLayout {

    /**
     * Callbacks the page adapter raises; this view acts only on onFaceClick.
     */
    public interface FaceClickListener {
        void onFaceClick(ChatFace face);

        void onFaceLongClick(ChatFace face);

        void onDeleteClicked();

        void onSendClicked();
    }

    /** Spacing of a face grid: left gap on every cell, top gap from the second row on. */
    public static class FaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int left;
        private final int top;

        public FaceItemDecoration(int spanCount, int left, int top) {
            this.spanCount = spanCount;
            this.left = left;
            this.top = top;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // getChildAdapterPosition is -1 (RecyclerView.NO_POSITION) for a view being removed,
            // which falls into the top-gap branch below.
            int position = parent.getChildAdapterPosition(view);
            outRect.left = left;
            // Example with spanCount 7: positions 0 to 6 form the first row and get no top gap,
            // and position 7 onward gets top; every cell gets the left gap.
            outRect.top = position >= 0 && position < spanCount ? 0 : top;
        }
    }

    private final boolean showDeleteButton;
    private FaceActionListener listener;
    private Drawable tabIndicator;
    private int tabIndicatorColor;

    public FaceInputView(Context context, boolean showDeleteButton) {
        super(context);
        this.showDeleteButton = showDeleteButton;
        setOrientation(VERTICAL);
        RecyclerView pager = new RecyclerView(context);
        pager.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // PagerSnapHelper settles each fling on a single whole page, so the horizontal list
        // behaves like a pager.
        new PagerSnapHelper().attachToRecyclerView(pager);
        FacePagerAdapter adapter = new FacePagerAdapter();
        adapter.setFaces(FaceManager.getGroups());
        // Only taps are forwarded; taps that arrive while no listener is set are dropped.
        adapter.setClickListener(new FaceClickListener() {
            @Override
            public void onFaceClick(ChatFace face) {
                if (listener != null) {
                    listener.onFaceSelected(face);
                }
            }

            @Override
            public void onFaceLongClick(ChatFace face) {
            }

            @Override
            public void onDeleteClicked() {
            }

            @Override
            public void onSendClicked() {
            }
        });
        pager.setAdapter(adapter);
        // Height 0 with weight 1 gives the pager all vertical space left in this vertical layout.
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setTabIndicator(Drawable tabIndicator) {
        this.tabIndicator = tabIndicator;
    }

    public void setTabIndicatorColor(int tabIndicatorColor) {
        this.tabIndicatorColor = tabIndicatorColor;
    }

    public void setOnFaceInputListener(FaceActionListener listener) {
        this.listener = listener;
    }
}
