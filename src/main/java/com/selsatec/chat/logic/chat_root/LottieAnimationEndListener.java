/*
 * Follows one Lottie playback. When it starts and the view still matches its tag, it clears the
 * message's lottieShouldPlayOnce flag, so a later auto-play for that message attaches no new
 * listener.
 */
package com.selsatec.chat.logic.chat_root;

import android.animation.Animator;

class LottieAnimationEndListener implements Animator.AnimatorListener {
    final LottieAutoPlayRunnable autoPlay;

    @Override
    public void onAnimationStart(Animator animator) {
        LottieLoadRunnable loadRunnable = this.autoPlay.loadRunnable;
        if (ChatMessageViewHelper.isLottieTagMatching(loadRunnable.lottieView, loadRunnable.tag)) {
            autoPlay.loadRunnable.message.lottieShouldPlayOnce = false;
        }

    }

    LottieAnimationEndListener(LottieAutoPlayRunnable autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Detaching on end or cancel limits this listener to a single play on a view that may be
        // reused.
        autoPlay.loadRunnable.lottieView.removeAnimatorListener(this);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        autoPlay.loadRunnable.lottieView.removeAnimatorListener(this);
    }
}
