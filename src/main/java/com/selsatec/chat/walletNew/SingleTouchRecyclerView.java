package com.selsatec.chat.walletNew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The wallet list: a RecyclerView that hands each touch to one row only, so two wallets can't be
 * tapped (and logged in) at the same time.
 */
public class SingleTouchRecyclerView extends RecyclerView {

    public SingleTouchRecyclerView(Context context) {
        this(context, null);
    }

    public SingleTouchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMotionEventSplittingEnabled(false);
    }
}
