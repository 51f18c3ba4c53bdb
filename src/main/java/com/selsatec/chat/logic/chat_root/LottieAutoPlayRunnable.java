package com.selsatec.chat.logic.chat_root;

import android.view.View;

import com.selsatec.chat.logic.chat_root.model.Message;

/**
 * Runs after the animation is set. It plays only if the view is still visible and still bound to
 * the same tag.
 */
class LottieAutoPlayRunnable implements Runnable {
    final LottieLoadRunnable loadRunnable;

    @Override
    public void run() {
        View lottieView = loadRunnable.lottieView;
        if (lottieView != null && lottieView.getVisibility() == View.VISIBLE) {
            if (ChatMessageViewHelper.isLottieTagMatching(loadRunnable.lottieView, loadRunnable.tag)) {
                Message msg = loadRunnable.message;
                // The one-shot listener is attached only while lottieShouldPlayOnce is still set.
                // Once the flag is cleared, later runs play without it.
                if (msg != null && msg.lottieShouldPlayOnce) {
                    loadRunnable.lottieView.addAnimatorListener(new LottieAnimationEndListener(this));
                }

                loadRunnable.lottieView.playAnimation();
            }
        }

    }

    LottieAutoPlayRunnable(LottieLoadRunnable loadRunnable) {
        this.loadRunnable = loadRunnable;
    }
}
