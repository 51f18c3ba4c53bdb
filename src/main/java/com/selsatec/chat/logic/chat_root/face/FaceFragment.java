/*
 * Shows a FaceInputView as the fragment's whole view, built new in onCreateView with its height
 * and bottom margin taken from dimension resources. The delete-button flag, the input listener and
 * the tab indicator settings are held on the fragment and read only inside onCreateView. To take
 * effect they must be set before the view is created.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;

public class FaceFragment extends Fragment {
    private boolean showDeleteButton = true;
    private FaceInputView faceInputView;
    private Drawable tabIndicator;
    /**
     * -1 means no colour was chosen, and onCreateView then skips setTabIndicatorColor.
     */
    private int tabIndicatorColor = -1;
    private FaceActionListener inputListener;

    public void setInputListener(FaceActionListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setShowDeleteButton(boolean showDeleteButton) {
        this.showDeleteButton = showDeleteButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // showDeleteButton is passed to the constructor, so calling setShowDeleteButton later
        // changes only views created after that call.
        faceInputView = new FaceInputView(getContext(), showDeleteButton);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.chat_face_input_fragment_height));
        layoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.chat_face_input_bottom_margin); //设置一个底部边距
        faceInputView.setLayoutParams(layoutParams);

        if (tabIndicator != null) {
            faceInputView.setTabIndicator(tabIndicator);
        }

        if (tabIndicatorColor != -1) {
            faceInputView.setTabIndicatorColor(tabIndicatorColor);
        }

        // The listener field is read once here, so a later setInputListener call does not reach a
        // view that already exists.
        faceInputView.setOnFaceInputListener(inputListener);
        return faceInputView;
    }
}
